/*
 * Describes the app build and the device API level for any event it is attached to. It has no
 * setters, so every instance gives the same payload on a given device.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.os.Build;

import java.util.HashMap;

public class AndroidContext extends SelfDescribingContext {


    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        // The package name, flavor and build type are fixed literals, not read from the build, so
        // they must be edited by hand if those change.
        schemaContent.put("appPackageName", "com.teltarel.medicap");
        schemaContent.put("appBuildFlavor",  "medicap");
        schemaContent.put("appBuildType",  "release");
        schemaContent.put("androidApiLevel", Build.VERSION.SDK_INT);

        return schemaContent;
    }

    @Override
    protected String getSchemaName() {
        return "android";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
