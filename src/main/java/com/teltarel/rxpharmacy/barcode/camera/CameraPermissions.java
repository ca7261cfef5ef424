package com.teltarel.rxpharmacy.barcode.camera;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Camera checks shared by the screens that take pictures.
 */
public class CameraPermissions {

    /**
     * True when the device has any camera, front or back.
     */
    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA alone would miss devices whose only camera faces the front or is
        // external.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
