/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the playlist in use in a static field that each action reads or replaces. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static getters. Each request ends with a broadcast whose
 * action and extras name the outcome. A cancel intent is caught in onStartCommand, on the main
 * thread, where it sets a flag and tells the active store or expander to stop; the worker checks
 * those signals after its step returns. Expanding can chain into a save when the caller asks for
 * it.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215077_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every service instance and by static callers; LOAD and EXPAND
     * replace it only after a successful step, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the cancel path on the main thread reads these while the worker thread
     * creates and runs them; each load or save replaces the store, so the field refers to the most
     * recent one.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared within this instance, so a later LOAD or
     * EXPAND handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Mirrors the last value given to setStatus and is read when building broadcasts; getStatus
     * reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * IntentService takes a name, which it uses for its worker thread.
     */
    public Audio215077_PlaylistManager() {
        super("Audio215077_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns null when the read is cancelled or fails, or the file is stale, missing or
     * unreadable; the status records the last four. After a cancel the status stays as the caller
     * left it.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before the read starts, so the age is measured from the
                // request time and a slow read does not make the file look older.
                long now = System.currentTimeMillis();

                loader.read(this, filename); // may throw FileNotFound or IOException

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A max age of zero or less turns the check off; a negative age means a
                    // timestamp in the future and is also stale. Example: with the default of one
                    // day, 86,400,000 ms, a file stamped 90,000,000 ms before now gives STALE and
                    // no playlist is built.
                    if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // Playlist is fresh
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets NOT_FOUND, kept apart from ERROR_LOADING, which covers every
                // other I/O failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * whether or not the service is running; with no stored value it returns UNKNOWN. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    /**
     * Seeds the playlist that EXPAND and SAVE act on; nothing is persisted or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only for a non-null playlist and a non-empty filename, ending with SAVED and a
     * PLAYLIST_SAVED broadcast carrying the filename. A null playlist, a null or empty name, or an
     * IOException from the write all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                // SAVING is set here as well as by the SAVE action because EXPAND calls this
                // directly; onDestroy checks this status to leave a running write alone.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistStore(playlist);
                if (loader != null) {
                    try {
                        loader.write(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        // broadcast
                        Intent intent = new Intent();
                        intent.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent);

                        // Returning here keeps the success path from reaching the error status
                        // below.
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes through to SharedPreferences with commit, which is synchronous, so a getStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;

        SharedPreferences sharedPreferences = getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation goes out under this one action, and receivers tell them apart
     * by the STATUS extra. That extra is taken from the current field, so setStatus must be called
     * before this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSavingOrExpanding treats it the same way.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only when no save is underway is a running read or write told to cancel; during SAVING
        // the store is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
            }
        }

        // An expander that has not started or is still running is cancelled so its work does not
        // outlive the service.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { // not started or expanding
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The max age defaults to one day when the extra is absent.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAXAGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // Any of three signals counts as a cancel: the flag from onStartCommand, a
                    // cancelled store, or a cancelled expander left from an earlier EXPAND on this
                    // instance.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist here means stale, missing or unreadable, and the status
                        // set by loadPlaylist goes out in the STATUS extra.
                        if (playlist == null) {
                            // broadcast
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        } else if (playlist != null) {
                            // broadcast
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only on success, so a failed
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // Expand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;

                // EXPAND builds from the current playlist, so a LOAD or setCurrentPlaylist must
                // come first; with none, it fails with ERROR_EXPANDING and no id.
                Playlist seed = currentPlaylist;
                if (seed != null) {
                    playlistId = seed.id;

                    // Each array comes from a string-array resource id passed as an extra, with 0
                    // when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag; an empty filename turns it off here,
                    // and a null name is later turned down by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                    } else if (seed != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the seed's id, title, description, genre,
                            // category and sort order, so the built playlist keeps the seed's
                            // identity and that id reaches the EXPANDED broadcast.
                            expander = new Playlist.PlaylistExpander(seed.id, seed.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = seed.description;
                                expander.genre = seed.genre;
                                expander.category = seed.category;
                                expander.sortOrder = seed.sortOrder;
                                // A cancel() from the main thread during expand is picked up by
                                // the isCancelled check below.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: even when a playlist was built, a cancelled
                    // expander gives CANCELLED_EXPANDING and the playlist is not made current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast and writes the playlist just
                        // made current.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // not reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // Save
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist, so a null current playlist or filename still passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            // Cancel
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private static final String ACTION_LOAD = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.action.CANCEL";

    /**
     * Public so senders and receivers share these keys; savePlaylist and broadcastError write some
     * of the same keys as literal strings, so a change here must be made there too.
     */
    public static final String EXTRA_FILENAME = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAXAGE_MILLISECS = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS";

    // broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the STATUS extra, which tells STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries STATUS, plus FILENAME or PLAYLIST_ID when known.
     */
    public static final String BROADCAST_ERROR = "com.zenlavo.nonstop.EDM.music2018.Audio215077.PlaylistManager.broadcast.ERROR";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent takes queued
            // intents in order and would reach it only after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                // disable loading thread
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }

                // cancel expanding and compiling thread
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still
                // pending.
                stopSelf();
            }
        }

        // The intent is still passed on, so a CANCEL is also queued and reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
