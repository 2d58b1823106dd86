package com.zenlavo.nonstop.EDM.music2018;

/** Told each time an item of the audio cache changes its status. */
public interface CacheListener {
    void onItemStatus(String url, CacheItem.CacheStatus status);
}
