/*
 * Gives the accent colour used to tell the app's themes apart, and the title shown under a theme.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;

/**
 * The screens' theme colour and the title they stand under.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The theme's accent colour, which tells the app's themes apart.
     */
    public static int getIndex(Context context) {
        // Themes that share an accent colour give the same index.
        return ThemeUtils.getColorFromAttr(context, R.attr.colorAccent);
    }

    /**
     * The title to name the app by under the theme of the given accent colour: the app's name.
     */
    public static String getTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
