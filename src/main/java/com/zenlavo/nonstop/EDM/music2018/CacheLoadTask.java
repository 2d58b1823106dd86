package com.zenlavo.nonstop.EDM.music2018;

/**
 * The audio cache's interface, kept by AudioCacheMap and passed on by AudioCacheService. The
 * setters create the entry of a url they don't hold yet.
 */
public interface CacheLoadTask {
    CacheItem getItem(String url);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setItemRank(String url, int rank);

    void setItemStatusAt(String url, int rank, CacheItem.CacheStatus status);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemPath(String url, String path);

    void setItemComplete(String url, boolean state);

    boolean hasItem(String url);

    boolean isCached(String url);

    CacheItem.CacheStatus getItemStatus(String url);

    String getItemPath(String url);

    String getItemFileName(String url);

    String createItemPath(String url);
}
