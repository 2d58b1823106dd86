package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from the theme: the toolbar theme (R.attr.toolbar_theme) gives the
 * colours of the music controls.
 */
final class ThemeUtils {
    /** The resource an attribute of the context's theme names, or 0 when the theme has none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context themed by the given style. */
    static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour, that of active controls. */
    static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, that of inactive controls, or the fallback. */
    static int getSecondaryColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute of the context's theme holds, or 0. */
    static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
