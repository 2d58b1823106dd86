package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;

/**
 * The app's name, which the screens share when they have nothing else to share.
 */
final class AppTitle {
    /** The string resource of the app's name. */
    static int getTitleIndex(Context context) {
        return R.string.app_name;
    }

    static String getTitle(Context context, int titleIndex) {
        return context.getString(titleIndex);
    }
}
