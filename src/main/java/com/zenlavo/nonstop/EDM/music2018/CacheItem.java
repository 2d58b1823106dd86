package com.zenlavo.nonstop.EDM.music2018;

/**
 * One entry of the audio cache, keyed by its url. complete is true once the file at path has been
 * downloaded to the end; rank is the saved play position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String url;
    public String path = "";
    public boolean complete;
    public CacheStatus status = CacheStatus.NONE;
    public int rank;

    public CacheItem(String url) {
        this.url = url;
    }

    /** The shared "no entry" item; callers only read it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
