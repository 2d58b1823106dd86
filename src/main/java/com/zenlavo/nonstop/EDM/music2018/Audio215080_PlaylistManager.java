/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The working playlist lives in a static field shared by
 * all three actions: LOAD fills it from a file, EXPAND builds a new one from it plus string-array
 * resources, and SAVE writes it out. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so the static is* helpers can poll progress from other components. CANCEL is
 * acted on at once in onStartCommand, which flags the running store or expander and stops the
 * service.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215080_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE act on whatever LOAD, EXPAND or
	 * setCurrentPlaylist left here, and it is null until one of them sets it.
	 */
	private static Playlist currentPlaylist;

    /**
     * These fields are volatile because they are written on the worker thread in onHandleIntent
     * and read or changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so every later request handled by this same instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio215080_PlaylistManager() {
		super("Audio215080_PlaylistManager");
 	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the read finished without cancel or failure and is young
	 * enough. Otherwise it returns null and status records why: STALE, NOT_FOUND or ERROR_LOADING.
	 * A cancelled read leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		fileStore = new Playlist.PlaylistStore();
		if (fileStore != null) {
			try {
				// now is taken before the read, so time spent reading does not count toward the
				// age. With the default one-day limit of 86,400,000 ms, a file stamped 25 hours
				// ago has age 90,000,000 and is STALE.
				long now = System.currentTimeMillis();
				fileStore.read(this, filename);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					long age = now - fileStore.timestamp;
					// A limit of zero or less turns the age check off; a negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

    /**
     * Reads the status last stored by setStatus, or UNKNOWN when none has been stored, so callers
     * outside the running service can see its progress.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		fileStore = new Playlist.PlaylistStore(playlist);
		if (fileStore == null) {
			return;
		}
		try {
            fileStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preferences copy in step; commit writes synchronously, so a later
	 * readStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null) {
	    		edit.putString("STATUS", newStatus.name());
	    		edit.commit();
	    	}
    	}
    }

    /**
     * The STATUS extra is taken from the status already set, so callers must call setStatus before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.ERROR");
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

    static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; outside SAVING, an active read or write is told to
		// cancel, and a pending or running expansion is cancelled too.
		boolean saving = status == PlaylistStatus.SAVING;
		if (!saving && fileStore != null) {
			if (fileStore.isReading() || fileStore.isWriting()) {
				fileStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);                
                final String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra the limit defaults to one day.
				final long maxAge = intent.getLongExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked three ways: the CANCEL flag, the store flagged by
					// onStartCommand, or an expander left from an earlier EXPAND in this instance.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else {
						if (playlist != null) {                                            
							if (playlist != null) {
								// loaded
								Intent loaded = new Intent();
								loaded.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loaded.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						} else {
							// Reached when loadPlaylist returned null, so the STATUS extra carries
							// the reason it set.
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS", status.name());
                            notLoaded.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
				// Read once so the whole expansion works from one playlist even if the static is
				// replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
					
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this check too; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources rs = getResources();
							if (rs != null) {
								// The expander is stored in the field before it runs so that
								// onStartCommand or onDestroy can cancel it mid-expansion.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = rs.getStringArray(filesResId);
									String[] titles = rs.getStringArray(titlesResId);
									String[] descriptions = rs.getStringArray(descriptionsResId);
									String[] trackTypes = rs.getStringArray(typesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.category = sourcePlaylist.category;
                                    expander.artwork = sourcePlaylist.artwork;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander may have been cancelled from the main thread while expand ran,
					// and that outcome wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
	                        expanded.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expanded);
						}

						// The save runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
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
			} else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at this moment; when none is set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing, onStartCommand() handles cancellation

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after queued work,
			// which is why cancellation is handled here.
			if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so onHandleIntent receives CANCEL later and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
