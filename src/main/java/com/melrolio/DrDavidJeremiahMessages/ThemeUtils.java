package com.melrolio.DrDavidJeremiahMessages;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr, 0 when it gives none. */
    static int getColorAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource id the theme gives attr, 0 when it gives none. */
    static int getResourceAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // 0 is never a valid resource id, so it stands for "none".
        int resId = values.getResourceId(0, 0);
        // The value is read before recycle, because a recycled TypedArray must not be used again.
        values.recycle();
        return resId;
    }

    /** The theme's primary text colour, the one readable on its toolbar colour. */
    static int getPrimaryColor(Context context) {
        return getColorAttribute(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when it gives none. */
    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The context with the theme laid over its own. */
    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // A colour state list gives its default colour.
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // For a colour state list this gives its default colour; fallback is used when the theme
        // leaves attr unset.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
