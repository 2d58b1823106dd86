package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that manages a Playlist held in memory on behalf of client Activities.  Uses the
 * IntentService framework to run load, expand and save requests one at a time.  Results are
 * reported through broadcast Intents, and the current status is also kept in shared preferences.
 *
 * @see         android.app.IntentService
 * @see         Playlist
 */
public class Audio215082_PlaylistManager extends IntentService
{
    // store used for loading and saving Playlists; volatile because cancel requests arrive on
    // another thread
    private volatile Playlist.PlaylistStore loader;

    /**
     * Kept in a field so cancel requests and onDestroy, which run off the worker thread, can stop
     * a running expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    // set when a cancel request arrives, checked after loading or expanding
    private volatile boolean cancelled;

    // stores the Playlist manipulated by this service (loaded, expanded, saved)
    private static Playlist currentPlaylist;

    // current service status, also written to shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Default constructor; names the IntentService worker thread.
     */
    public Audio215082_PlaylistManager()
    {
        // IntentService handles queued requests one at a time on a worker thread with this name.
        super("Audio215082_PlaylistManager");
    }


    // GET STATUS -- read the last stored status (to inform client Activity)
    //
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must match the preferences name used in setStatus, or readers only ever see UNKNOWN.
        SharedPreferences prefs =
                context.getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // Only setStatus writes this key, always as an enum name; renaming or removing a
                // PlaylistStatus constant makes valueOf throw for a value already stored.
                status =
                        PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // GET CURRENT -- allow the current Playlist to be retrieved by client Activity
    static Playlist getCurrentPlaylist()
    {
        // Static, so the Playlist outlives a service instance and is shared with Activities in the
        // same process.
        return currentPlaylist;
    }

    // SET CURRENT -- allow the current Playlist to be set by a client Activity
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    // IS EXPANDING -- convenience routine to verify PlaylistStatus
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // IS LOADING OR EXPANDING -- convenience routine to verify PlaylistStatus
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // IS SAVING OR EXPANDING -- convenience routine to verify PlaylistStatus
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels any load or expand still in progress before the service shuts down.
     */
    @Override
    public void onDestroy()
    {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            // The cancel mode is set only while the store is actually reading or writing.
            if (loader.isReading() || loader.isWriting())
            {
                loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        // Called after the cancels are requested.
        super.onDestroy();
    }

    /**
     * Request handler for the IntentService lifecycle.  Handles the load, expand and save actions;
     * results are sent as broadcast Intents.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.EXPAND".equals(action))
            {
                // Set before the playlist is checked, so a client polling status sees EXPANDING
                // even for a request that then fails.
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the static field, so a client replacing the current
                // Playlist mid-expand does not change what is expanded here.
                Playlist sourcePlaylist = currentPlaylist;

                boolean saveAfterExpand = false;

                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null)
                {
                    String sourceId = sourcePlaylist.id;

                    // An absent extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; all four ids must be supplied.
                    int filesResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                            ".extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                            ".extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                            ".extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                            ".extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                            ".extra.FILENAME");

                    // if a file is specified and the playlist is to be saved, this is done after
                    // the expand
                    if (!"".equals(filename))
                    {
                        // A null filename also passes this test; savePlaylist then reports
                        // ERROR_SAVING.
                        saveAfterExpand =
                                intent.getBooleanExtra
                                        ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Catches a cancel that arrived before expanding began.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources r = getResources();

                            if (r != null)
                            {
                                expander =
                                        new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                                if (expander != null)
                                {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] types =
                                            r.getStringArray(trackTypesResId);

                                    expander.author = sourcePlaylist.author;
                                    expander.category = sourcePlaylist.category;
                                    expander.description = sourcePlaylist.description;
                                    expander.artwork = sourcePlaylist.artwork;

                                    // blocking call; the expander is kept in a field so it can be cancelled
                                    expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // A cancel during build() takes precedence over whatever the expander
                    // returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // This is the id of the Playlist before expanding, so clients can match
                        // the error to their request.
                        broadcastError(null, sourceId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null)
                            {
                                Intent expandedPlaylistIntent = new Intent();

                                expandedPlaylistIntent.setAction
                                        ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast" +
                                                ".PLAYLIST_EXPANDED");

                                expandedPlaylistIntent.addCategory
                                        (Intent.CATEGORY_DEFAULT);

                                // the expanded playlist becomes the current one
                                currentPlaylist =
                                        expandedPlaylist;

                                // Only the id is broadcast; clients fetch the Playlist itself
                                // through getCurrentPlaylist.
                                expandedPlaylistIntent.putExtra
                                        ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                                                        ".extra.PLAYLIST_ID",
                                                expandedPlaylist.id);

                                sendBroadcast
                                        (expandedPlaylistIntent);
                            }

                            // savePlaylist moves the status from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpand)
                            {
                                // save after the expanded broadcast has been sent
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (status != PlaylistStatus.CANCELLED_EXPANDING) // not reported above
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourceId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current Playlist: the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename =
                        intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                                ".extra.FILENAME");

                // max age accepted for a saved Playlist (defaults to one day)
                long maxAgeMillisecs = intent.getLongExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                        ".extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing filename fails without creating a store.
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFilename, null);
                }
                else
                {
                    Playlist loadedPlaylist =
                            loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns and wins over a result, so a
                    // playlist read just before a cancel is dropped and never becomes current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFilename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent loadedPlaylistIntent = new Intent();

                            loadedPlaylistIntent.setAction
                                    ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast" +
                                            ".PLAYLIST_LOADED");

                            loadedPlaylistIntent.addCategory
                                    (Intent.CATEGORY_DEFAULT);

                            // the loaded playlist becomes the current one
                            currentPlaylist = loadedPlaylist;

                            // The loaded broadcast identifies the Playlist by filename, not by id.
                            loadedPlaylistIntent.putExtra
                                    ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                                                    ".extra.FILENAME",
                                            playlistFilename);

                            sendBroadcast(loadedPlaylistIntent);
                        }
                    }
                    else
                    {
                        // nothing was loaded: the saved playlist was stale, missing or unreadable
                        Intent notLoadedPlaylistIntent = new Intent();

                        notLoadedPlaylistIntent.setAction
                                ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast" +
                                        ".PLAYLIST_NOT_LOADED");

                        notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Tells clients why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH when
                        // toPlaylist gave null.
                        notLoadedPlaylistIntent.putExtra
                                ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                                                ".extra.STATUS",
                                        status.name());

                        notLoadedPlaylistIntent.putExtra
                                ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager" +
                                                ".extra.FILENAME",
                                        playlistFilename);

                        sendBroadcast(notLoadedPlaylistIntent);
                    }
                }
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current when the request is handled, not when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra
                        ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist loadedPlaylist = null;

        // Kept in a field so a cancel request or onDestroy on another thread can reach the read in
        // progress.
        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // Taken before the header is read, so the read's own duration does not add to the
                // age.
                long loadTime =
                        System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled() || loader.isFailed())
                {
                    // cancelled or failed; nothing is loaded
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // With a max age of 86,400,000 and a file stamped 90,000,000 ms before
                    // loadTime, loadAge is 90,000,000 and the Playlist is STALE.
                    long loadAge =
                            loadTime - loader.timestamp;

                    // a saved Playlist older than the max age (or dated in the future) is stale;
                    // a max age of zero or less accepts any age
                    if (maxAgeMilliseconds > 0 && (loadAge < 0 || loadAge > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is set even if toPlaylist returns null; the caller then sends
                        // PLAYLIST_NOT_LOADED.
                        loadedPlaylist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfex)
            {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else
        {
            // Needed because the expand path arrives with EXPANDED; onDestroy lets a store finish
            // only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any store left from a load, so cancel and onDestroy now reach this write.
            loader =
                    new Playlist.PlaylistStore(playlist);

            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);

                    // SAVED is set only when write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedPlaylistIntent = new Intent();

                    savedPlaylistIntent.setAction
                            ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast" +
                                    ".PLAYLIST_SAVED");

                    savedPlaylistIntent.addCategory
                            (Intent.CATEGORY_DEFAULT);

                    savedPlaylistIntent.putExtra
                            ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                                    filename);

                    sendBroadcast(savedPlaylistIntent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        // keep the status in memory and in shared preferences for clients
        status = playlistStatus;

        SharedPreferences prefs =
                getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());

                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction
                ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.ERROR");

        errorIntent.addCategory
                (Intent.CATEGORY_DEFAULT);

        // Carries the status at send time, so each caller calls setStatus before broadcastError.
        errorIntent.putExtra
                ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS",
                        status.name());

        if (filename != null)
        {
            errorIntent.putExtra
                    ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                            filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra
                    ("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Handles cancel requests immediately, before they are queued: sets the cancelled flag, stops
     * the loader and expander and stops the service.  All other requests go to onHandleIntent.
     *
     * @param intent  the request
     * @param flags   start flags
     * @param startId id of this start request
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.CANCEL".equals(action))
            {
                // Only ever set to true in this class, so later expand or load requests handled by
                // the same service instance report as cancelled.
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stops the service; onDestroy then cancels the store and expander again if they
                // are still active.
                stopSelf();
            }
        }

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
