/*
 * LinearLayout that clips what its onDraw draws to a rounded rectangle, with a corner radius of 5
 * dp converted to pixels for the screen density.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class RoundedLinearLayout extends LinearLayout {

    private float cornerRadius;

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCornerRadius(context);

    }

    private void initCornerRadius(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // DENSITY_DEFAULT is 160, so a 480 dpi screen gives a factor of 3 and a radius of 15 px.
        float dpiFactor = ((float) dpi) / DisplayMetrics.DENSITY_DEFAULT;

        cornerRadius = 5 * dpiFactor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path roundedRect = new Path();
        RectF rectF = new RectF(canvas.getClipBounds());

        roundedRect.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip is set before super.onDraw, so what that call draws stays inside the rounded
        // corners.
        canvas.clipPath(roundedRect);
        super.onDraw(canvas);
    }


}
