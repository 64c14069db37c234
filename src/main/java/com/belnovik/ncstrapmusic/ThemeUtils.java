/*
 * Reads theme attributes: resource ids, colours resolved through TypedArray, and a themed wrapper
 * context.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme or style an attribute names, or 0 when the theme does not set it.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved, so an attribute that points to a style gives that style's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapWithTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the active colour at half its opacity.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            // The attribute is looked up a second time through getColorFromAttr, which resolves
            // colour state lists as well.
            return getColorFromAttr(context, android.R.attr.textColorSecondary);
        }
        // Keeps the colour's RGB and halves its alpha, rounding down: 0xFF336699 becomes
        // 0x7F336699, and a colour with alpha 0 stays fully transparent.
        return (activeColor & 0x00FFFFFF) | (((activeColor >>> 24) / 2) << 24);
    }

    public static int getColorFromAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An attribute the theme does not set gives 0, which is a fully transparent colour.
            return array.getColor(0, 0);
        } finally {
            // The TypedArray is recycled in finally, so it is returned even when reading the
            // colour throws.
            array.recycle();
        }
    }
}
