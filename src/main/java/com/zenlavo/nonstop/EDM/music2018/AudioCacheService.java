/*
 * Keeps an in-memory audio cache map and coordinates three helper services: AudioCacheSaver writes
 * the map to a file, AudioCacheLoader reads one back, and FileDownloader fetches item files.
 * Requests arrive through onStartCommand actions or a bound ServiceBinder. Results come back as
 * broadcasts caught by three inner receivers registered in onCreate, and each outcome is
 * re-broadcast under AudioCache actions. Loads and saves are tracked by file name, so only replies
 * for the file in flight are acted on; switching files with requestCache saves the current map
 * first and loads the new file when that save ends. The CacheLoadTask methods forward to the map
 * and return empty values once onDestroy has cleared it.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zenlavo.nonstop.EDM.music2018.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoadTask itself so bound clients can query and update items through the service;
 * each such call forwards to whichever map the cache field holds at that moment.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
        private final Handler handler = new Handler();
    /**
     * Name of the file the current map was loaded from. It stays empty until a LOADED reply
     * matches; while it is empty, requestCache loads directly and onDestroy skips its final save.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save started by requestCache ends; it is cleared when a load for it
     * starts or completes.
     */
    private String pendingFileName = "";
    /**
     * Target of every delegating method. It is replaced by the map decoded from a LOADED reply and
     * set to null in onDestroy, which is why each delegate checks for null.
     */
    private CacheLoadTask cache = new AudioCacheMap();
        private AudioCacheLoaderReceiver loaderReceiver;
        private boolean loading;
        /**
         * File of the load in flight, empty when there is none; loader replies for any other name
         * are ignored, and loadCache will not restart a load for the same name.
         */
        private String loadingFileName;
        private AudioCacheSaverReceiver saverReceiver;
        private boolean saving;
        /**
         * File of the save in flight, empty when there is none; saver replies for other names are
         * ignored, and saveCache will not start a second save of the same name.
         */
        private String savingFileName;
    /**
     * External listener that receives every item status change right after the STATUS_CHANGE
     * broadcast goes out.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Hands each binding client a ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A fresh map replaces a missing one or the shared EMPTY_CACHE, so the listener below is
        // never attached to that shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE)
            this.cache = new AudioCacheMap();
        // Each status change on the map is broadcast as STATUS_CHANGE first and then passed to the
        // external listener if one is set; the loader receiver attaches the same listener again
        // when a loaded map replaces this one.
        this.cache.setListener(new CacheListener() {
            @Override
            public void onItemStatus(final String url, CacheStatus status) {
                AudioCacheService.this.broadcastStatus(url, status);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onItemStatus(url, status);
            }
        });
        // Each receiver is created and registered only when absent, and each filter lists the
        // reply actions of one helper service.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                registerAppReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // Saver state is reset together with registration, so no earlier save name can
                // block saveCache.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * From TIRAMISU on, a context-registered receiver for non-system broadcasts needs an export
     * flag; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's reply to that save is
        // not handled here. Clearing savingFileName first keeps the guard in saveCache from
        // skipping the final save when a save of the same file is still in flight.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Does nothing when no file has been loaded, because loadedFileName is then empty.
        saveCache(this.loadedFileName);
        // Detaching the listener and nulling the map make every delegate return its empty value
        // from here on.
        if (this.cache != null)
            this.cache.setListener(null);
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM trigger no work beyond starting the service. SAVE_CACHE and
        // LOAD_CACHE take the FILENAME extra, and DOWNLOAD and DELETE take the item URL from
        // FROM_URI.
        final String action = intent.getAction();
        if (!action.equals("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.START")) {
            if (action.equals("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                // A null or empty FILENAME falls back to the default cache file name; for example,
                // LOAD_CACHE with no extra loads that default file.
                filename = filename == null || filename.length() == 0 ? "com.zenlavo.nonstop.EDM.music2018_cache.dat" : filename;
                saveCache(filename);
            } else if (action.equals("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                filename = filename == null || filename.length() == 0 ? "com.zenlavo.nonstop.EDM.music2018_cache.dat" : filename;
                loadCache(filename);
            } else if (!action.equals("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD")) {
                    final String url = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI");
                    // Both flags default to false when the extras are absent.
                    final boolean overwrite = intent.getBooleanExtra("com.zenlavo.nonstop.EDM.music2018.extra.OVERWRITE", false);
                    final boolean autoplay = intent.getBooleanExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", false);
                    downloadFile(url, overwrite, autoplay);
                } else if (action.equals("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DELETE")) {
                    String url = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI");
                    deleteItem(url);
                }
            }
        }
        // The system does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra and records the file name;
     * the result comes back through AudioCacheSaverReceiver. A null or empty name, a null map, or
     * a name already being saved skips the call, so a repeat request for a file whose save is in
     * flight is dropped.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
            this.saving = true;
            this.savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    @Override
    public final CacheItem getItem(final String url) {
        return this.cache != null ? this.cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * These setters do nothing once the map is null; every status change made through them reaches
     * the listener attached in onCreate or after a load.
     */
    @Override
    public final void setItemRank(final String url, int rank) {
        if (this.cache != null)
            this.cache.setItemRank(url, rank);
    }

    @Override
    public final void setItemStatusAt(final String url, int rank, CacheStatus status) {
        if (this.cache != null)
            this.cache.setItemStatusAt(url, rank, status);
    }

    @Override
    public final void setItemStatus(final String url, CacheStatus status) {
        if (this.cache != null)
            this.cache.setItemStatus(url, status);
    }

    @Override
    public final void setItemPath(final String url, final String path) {
        if (this.cache != null)
            this.cache.setItemPath(url, path);
    }

    @Override
    public final void setItemComplete(final String url, boolean state) {
        if (this.cache != null)
            this.cache.setItemComplete(url, state);
    }

    /**
     * Returns true when a download was started or the item was found already present, and false
     * otherwise.
     */
    public final boolean downloadFile(final String url, boolean overwrite, final boolean autoplay) {
        if (this.cache != null) {
            if (url != null && url.length() > 0) {
                // A download runs when overwrite is requested, when the URL is not cached, or when
                // its recorded file is missing. For example, a cached URL whose file was removed
                // from storage is downloaded again even with overwrite false.
                if (overwrite || !this.cache.isCached(url) || !(new File(this.cache.getItemPath(url))).exists()) {
                    // With caching disabled in CachePreferences nothing is queued, and control
                    // falls through to return false.
                    if (CachePreferences.isEnabled()) {
                        // QUEUED is set before the downloader starts, so listeners see the item
                        // queued before FileDownloader reports DOWNLOADING.
                        this.cache.setItemStatus(url, CacheStatus.QUEUED);
                        File base = new File(this.cache.getCacheDirPath());
                        // The cache directory is created if needed, because the downloader writes
                        // straight to the path made by createItemPath.
                        base.mkdirs();
                        String path = this.cache.createItemPath(url);
                        this.cache.setItemPath(url, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", url);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH", this.cache.getItemPath(url));
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", autoplay);
                        // The downloader always receives OVERWRITE as false; the caller's flag
                        // only decides, above, whether a download starts at all.
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.OVERWRITE", false);
                        ArrayList<String> unwantedTypes = new ArrayList<>();
                        unwantedTypes.add("text/html");
                        intent.putStringArrayListExtra("com.zenlavo.nonstop.EDM.music2018.extra.UNACCEPTABLE_MIME_TYPES", unwantedTypes);
                        this.startService(intent);
                        return true;
                    }
                } else {
                    // The item is cached and its file exists, so the status goes to READY and
                    // ALREADY_IN_CACHE carries the existing path and the autoplay flag.
                    this.cache.setItemStatus(url, CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", url);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH", this.cache.getItemPath(url));
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(broadcast);
                    return true;
                }
            }

            // Reached for a null or empty URL and when caching is disabled.
            return false;
        } else {
            return false;
        }
    }

    /**
     * The status travels as its enum name, so receivers compare strings; the URL goes in the FILE
     * extra, not FROM_URI.
     */
    final void broadcastStatus(final String url, final CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.STATUS", status.name());
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILE", url);
        this.sendBroadcast(broadcast);
    }

    @Override
    public final boolean hasItem(final String url) {
        if (this.cache != null)
            return this.cache.hasItem(url);

        return false;
    }

    @Override
    public final boolean isCached(final String url) {
        if (this.cache != null)
            return this.cache.isCached(url);

        return false;
    }

    @Override
    public final CacheStatus getItemStatus(final String url) {
        if (this.cache != null)
            return this.cache.getItemStatus(url);

        return CacheStatus.NONE;
    }

    @Override
    public final String getItemPath(final String url) {
        if (this.cache != null)
            return this.cache.getItemPath(url);

        return "";
    }

    @Override
    public final String getItemFileName(final String url) {
        if (this.cache != null)
            return this.cache.getItemFileName(url);

        return "";
    }

    @Override
    public final String createItemPath(final String url) {
        if (this.cache != null)
            return this.cache.createItemPath(url);

        return "";
    }

    /**
     * Starts AudioCacheLoader for the file and records it as the load in flight; the decoded map
     * arrives through AudioCacheLoaderReceiver. It uses the same guards as saveCache: a null or
     * empty name, no map, or the same name already loading. Starting a load for the pending file
     * clears pendingFileName.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFileName = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }

    /**
     * There are three cases, decided by loadedFileName. With nothing loaded, the file is loaded at
     * once. With the same file loaded, only a pending request is cleared. With a different file
     * loaded, that file becomes pending and the current map is saved. Example: with a.dat loaded,
     * requestCache("b.dat") saves a.dat, and the SAVED reply for a.dat starts loading b.dat. An
     * empty name is ignored.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (this.loadedFileName != null && this.loadedFileName.length() != 0) {
                if (!filename.equals(this.loadedFileName)) {
                    // The current cache is saved first; the pending file is loaded once saving ends.
                    this.pendingFileName = filename;
                    // If a save of this same file is already in flight, saveCache skips, and the
                    // pending file is still loaded when that earlier save ends.
                    saveCache(this.loadedFileName);
                } else {
                    this.pendingFileName = "";
                }
            } else {
                this.loadCache(filename);
            }
        }
    }

    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL sent to FileDownloader; any other
     * status, QUEUED included, is left as it is. The CANCELLED status is set later, when the
     * downloader's reply arrives.
     */
    public final void cancelDownload(final String url) {
        if (this.cache != null)
            if (url != null && url.length() > 0) {
                CacheStatus status = this.cache.getItemStatus(url);
                if (status != CacheStatus.QUEUED) {
                    if (status == CacheStatus.DOWNLOADING) {
                        Intent cancel = new Intent("com.zenlavo.nonstop.EDM.music2018.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                        cancel.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", url);
                        this.startService(cancel);
                    }

                }
            }
    }

    /**
     * Returns true once caching is enabled and the URL is cached, before the asynchronous delete
     * finishes and even when the recorded path is empty; otherwise it returns false.
     */
    public final boolean deleteItem(final String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            if (CachePreferences.isEnabled() && this.cache.isCached(url)) {
                final String path = this.cache.getItemPath(url);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // On success the item is marked incomplete and READY, and DELETED
                                // carries the URL and the former path; because the file is gone, a
                                // later downloadFile for this URL starts a new download.
                                if (result) {
                                    AudioCacheService.this.cache.setItemComplete(url, false);
                                    AudioCacheService.this.cache.setItemStatus(url, CacheStatus.READY);
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.DELETED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", url);
                                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH", path);
                                    AudioCacheService.this.sendBroadcast(broadcast);
                                } else {
                                    // On failure, ERROR carries a message naming the path, with
                                    // the same extras used for downloader errors.
                                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.ERROR");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE", message);
                                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILE", url);
                                    AudioCacheService.this.sendBroadcast(broadcast);
                                }

                            }
                        };
                        (new FileDeleteTask(callback)).execute(path);
                    } else {
                        // A recorded file that is already gone is handled as deleted: the item is
                        // reset the same way, but no DELETED broadcast is sent.
                        this.cache.setItemComplete(url, false);
                        this.cache.setItemStatus(url, CacheStatus.READY);
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Shared by loader and saver cancellations; the receiver tells which file from the FILENAME
     * extra.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
    }

    /**
     * A generic ERROR with an empty FILE extra and no message, used when there are no specifics to
     * report.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILE", "");
        this.sendBroadcast(broadcast);
    }

    /**
     * Handles replies from AudioCacheLoader. Each reply is acted on only when its FILENAME equals
     * loadingFileName, so replies for an earlier or different load are dropped; every handled
     * outcome clears the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = filename;
                    // The decoded map replaces the current one whole, so changes made to the old
                    // map while the load ran are not carried over.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUDIO_CACHE");
                    if (filename.equals(AudioCacheService.this.pendingFileName))
                        AudioCacheService.this.pendingFileName = "";

                    // The replacement map needs the status listener too, or status changes would
                    // no longer be broadcast or forwarded.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public void onItemStatus(final String url, CacheStatus status) {
                            AudioCacheService.this.broadcastStatus(url, status);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onItemStatus(url, status);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver replies matched on savingFileName. SAVED, CANCELLED and ERROR each
     * clear the save and then start loading any pending file, so a file switch from requestCache
     * goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    Intent done = new Intent();
                    done.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.SAVED");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    done.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(done);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    // loadCache already clears the pending name when it starts; resetting it here
                    // also covers the case where loadCache skipped because that name was already
                    // loading.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Maps FileDownloader replies onto item statuses and re-broadcasts them under AudioCache
     * actions. Replies for URLs the current map does not hold are ignored, for example after a
     * load has replaced the map during a download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // This check stands apart from the chain below; an intent carries one action, so at
            // most one branch runs.
            if ("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && AudioCacheService.this.cache.hasItem(url)) {
                    String path = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH");
                    AudioCacheService.this.cache.setItemStatus(url, CacheStatus.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", url);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            if ("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && AudioCacheService.this.cache.hasItem(url)) {
                    String path = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH");
                    // Completion is recorded before the DOWNLOADED status, and that status change
                    // is what drives the STATUS_CHANGE broadcast and the listener.
                    AudioCacheService.this.cache.setItemComplete(url, true);
                    AudioCacheService.this.cache.setItemStatus(url, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", url);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TO_PATH", path);
                    broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI");
                // A cancellation only updates the status; the status listener supplies the
                // broadcast.
                if (url != null && url.length() > 0 && AudioCacheService.this.cache.hasItem(url))
                    AudioCacheService.this.cache.setItemStatus(url, CacheStatus.CANCELLED);
            } else if ("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI");
                if (url != null && url.length() > 0 && AudioCacheService.this.cache.hasItem(url)) {
                    AudioCacheService.this.cache.setItemStatus(url, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE");
                    // With a message, ERROR carries it along with the URL; without one, the
                    // generic error goes out with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenlavo.nonstop.EDM.music2018.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILE", url);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }
}
