/*
 * Process-wide holder of theme colors, using one lazily created instance. setPrimaryColor also
 * derives dark, light and subtle variants by changing HSV value and saturation, while the
 * secondary and title colors are stored as given. Every color is a nullable Integer, and null
 * means not set. Only getInstance is synchronized; the setters and getters are not.
 */
package com.teltarel.rxpharmacy.common;

import android.graphics.Color;

import androidx.annotation.ColorInt;

public class ThemeColors {
    private Integer lightColor;


    private Integer primaryColor;
    private Integer darkColor;
    private Integer titleColor;
    private Integer subtleColor;
    private Integer secondaryColor;

    private ThemeColors() {}


    /**
     * Raises value by 0.22 with a cap of 1 and fixes saturation at 0.9. Example: value 0.9 becomes
     * 1.0.
     */
    private Integer lighten(@ColorInt Integer color) {
        if (color == null) {
            return null;
        }

        float[] hsvValues = new float[3];
        Color.colorToHSV(color, hsvValues);

        hsvValues[2] += 0.22f;

        if (hsvValues[2] > 1f) {
            hsvValues[2] = 1f;
        }

        hsvValues[1] = 0.9f;

        return Color.HSVToColor(hsvValues);
    }

    /**
     * Lowers value by 0.09 with a floor of 0, leaving hue and saturation unchanged. Example: value
     * 0.5 becomes 0.41.
     */
    private Integer darken(@ColorInt Integer color) {
        if (color == null) {
            return null;
        }

        float[] hsvValues = new float[3];
        Color.colorToHSV(color, hsvValues);

        hsvValues[2] -= 0.09f;

        if (hsvValues[2] < 0f) {
            hsvValues[2] = 0f;
        }

        return Color.HSVToColor(hsvValues);
    }

    /**
     * Raises value by 0.04. A result above 1 is set to 0.95.
     */
    private Integer lightenSlightly(@ColorInt Integer color) {
        if (color == null) {
            return null;
        }

        float[] hsvValues = new float[3];
        Color.colorToHSV(color, hsvValues);

        hsvValues[2] += 0.04f;

        if (hsvValues[2] > 1f) {
            hsvValues[2] = 0.95f;
        }

        return Color.HSVToColor(hsvValues);
    }

    private static ThemeColors instance;

    public static synchronized ThemeColors getInstance() {
        if (instance == null) {
            instance = new ThemeColors();
        }

        return instance;
    }

    public Integer getLightColor() {
        return lightColor;
    }

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    public Integer getDarkColor() {
        return darkColor;
    }

    public Integer getSubtleColor() {
        return subtleColor;
    }

    /**
     * A null primary makes all three derived colors null, because each helper returns null for
     * null.
     */
    public void setPrimaryColor(Integer primary) {
        this.primaryColor = primary;
        this.darkColor = darken(primary);
        this.lightColor= lighten(primary);
        this.subtleColor = lightenSlightly(primary);
    }


    /**
     * The bottom navigation is tinted with the pharmacy's secondary color.
     */
    public Integer getNavigationColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }
}
