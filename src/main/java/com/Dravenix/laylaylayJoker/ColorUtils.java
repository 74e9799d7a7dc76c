package com.Dravenix.laylaylayJoker;

import android.content.Context;

/**
 * Colour and naming helpers for a screen.
 */
final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The theme's primary colour, the colour of the toolbar.
     */
    static int getThemeColor(Context context) {
        return ThemeUtils.getColorAttr(context, R.attr.colorPrimary);
    }

    /**
     * The name the app is shown under; the theme colour does not change it.
     */
    static String getDisplayName(Context context, int themeColor) {
        // The application label, loaded through the package manager so a string resource is
        // resolved. themeColor is not read.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
