package com.zenlavo.nonstop.EDM.music2018;

/**
 * The offline cache's switches. The app has no setting for them and its callers hand them no
 * Context, so their values are fixed here, at build time: caching is on.
 */
final class CachePreferences {
    private CachePreferences() {
    }

    static boolean isEnabled() {
        return true;
    }

    /** Cached files are kept: a screen drops an entry whose file is gone. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** A queued track is downloaded when a screen finds it. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
