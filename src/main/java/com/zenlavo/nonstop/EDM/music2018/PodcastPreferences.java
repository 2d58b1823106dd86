package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {
    /** STREAM, the one player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
