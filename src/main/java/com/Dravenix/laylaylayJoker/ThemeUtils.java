package com.Dravenix.laylaylayJoker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme. A toolbar theme is reduced to its primary text
 * colour, from which the controls' accent and normal colours follow.
 */
final class ThemeUtils {
    // Material's text opacities for secondary content on dark and on light backgrounds.
    private static final int SECONDARY_ALPHA_ON_DARK = 0xB3;
    private static final int SECONDARY_ALPHA_ON_LIGHT = 0x8A;

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points to, 0 when the theme does not set it.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour that the given theme style gives its content.
     */
    static int resolveTheme(Context context, int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.textColorPrimary});
        // White is used when the style does not set textColorPrimary.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    static int getAccentColor(int themeTextColor) {
        // Keeps the RGB and forces full opacity. For example, 0x8AFFFFFF becomes 0xFFFFFFFF.
        return themeTextColor | 0xFF000000;
    }

    /**
     * The highlight colour at the opacity of secondary content on the theme's background.
     */
    static int getNormalColor(int themeTextColor, int highlightColor) {
        // Light text means a dark background, so white text gets alpha 0xB3.
        int alpha = isLight(themeTextColor) ? SECONDARY_ALPHA_ON_DARK : SECONDARY_ALPHA_ON_LIGHT;
        // Replaces only the alpha. For example, 0xFF2196F3 at alpha 0xB3 becomes 0xB32196F3.
        return (highlightColor & 0x00FFFFFF) | (alpha << 24);
    }

    static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour resource is looked up by its id; an inline colour value is already in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    private static boolean isLight(int color) {
        // The weights are the Rec. 601 luma weights scaled by 1000, so 128000 is brightness 128 of
        // 255. White gives 255000, which counts as light.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
    }
}
