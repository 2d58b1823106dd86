/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes one out. Each outcome is
 * sent as a broadcast: loaded, not loaded, expanded, saved, or error. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through readStatus and the is* helpers. A successful load or expand is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so either needs an earlier LOAD, EXPAND
 * or setCurrentPlaylist. CANCEL is handled in onStartCommand so that it reaches a job already
 * running.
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

public class Audio215081_PlaylistManager extends IntentService {

	/**
	 * Store used by the latest load or save. It is volatile because the worker thread writes it
	 * while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set through setStatus. broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so a playlist loaded or expanded by one service instance is still there for later
	 * instances and for callers of the getter.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. The preferences name and key must match
	 * the ones setStatus writes, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = "com.zenlavo.nonstop.EDM" +
				".music2018.Audio215081.PlaylistManager";
		String statusKey = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusKey)) {
			String statusName = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPAND counts as saving here because it may end by saving when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				status == PlaylistStatus.EXPANDING;
	}

	public Audio215081_PlaylistManager() {
		super("Audio215081_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore takes
	 * effect while the worker is still busy, and the queued copy is ignored later in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final String CANCEL = "com.zenlavo.nonstop.EDM" +
					".music2018.Audio215081.PlaylistManager.action.CANCEL";
			if (CANCEL.equals(action)) {
				cancelled = true;
				// Stop the current PlaylistStore if there is one
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				// Stop the current PlaylistExpander if there is one
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop once the queue is done; onDestroy then flags any store
				// or expander still at work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel the current PlaylistStore if there is one
		// unless we're in the process of saving
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isReading() || playlistFile.isWriting()) {
				playlistFile.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		// Stop the current PlaylistExpander if there is one
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.zenlavo.nonstop.EDM" +
					".music2018.Audio215081.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String LOAD_FILENAME = "com.zenlavo.nonstop.EDM" +
						".music2018.PlaylistManager.extra.FILENAME";
				String LOAD_MAX_AGE_MILLISECS = "com.zenlavo.nonstop.EDM" +
						".music2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
				// A maximum age of zero or less turns off the staleness check.
				String filename = intent.getStringExtra(LOAD_FILENAME);
				// The maximum age defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING and sends an error
				// broadcast without a filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the read. Any of the three flags turns the
					// result into CANCELLED_LOADING, even when a playlist was read in full.
					if (cancelled ||
							((playlistFile != null) && playlistFile.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								String PLAYLIST_LOADED = "com.zenlavo.nonstop.EDM" +
										".music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_LOADED";
								String PLAYLIST_LOADED_FILENAME = "com.zenlavo.nonstop.EDM" +
										".music2018.PlaylistManager.extra.FILENAME";
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load. At that point the status is FRESH, set inside
								// loadPlaylist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(PLAYLIST_LOADED_FILENAME, filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							String PLAYLIST_NOT_LOADED = "com.zenlavo.nonstop.EDM" +
									".music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
							String PLAYLIST_NOT_LOADED_STATUS = "com.zenlavo.nonstop.EDM" +
									".music2018.PlaylistManager.extra.STATUS";
							String PLAYLIST_NOT_LOADED_FILENAME = "com.zenlavo.nonstop.EDM" +
									".music2018.PlaylistManager.extra.FILENAME";
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(PLAYLIST_NOT_LOADED_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(PLAYLIST_NOT_LOADED_FILENAME, filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if (("com.zenlavo.nonstop.EDM" +
					".music2018.Audio215081.PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String sourceId = null;
				// Takes one copy of the shared playlist, so the rest of this job works on a single
				// source.
				Playlist sourcePlaylist = currentPlaylist;
				// currentPlaylist might not have been loaded yet
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					sourceId = sourcePlaylist.id;
					final String EXPAND_FILES_RES_ID = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.FILES_RES_ID";
					final String EXPAND_TITLES_RES_ID = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.TITLES_RES_ID";
					final String EXPAND_DESCRIPTIONS_RES_ID = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
					final String EXPAND_TRACK_TYPES_RES_ID = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
					int filesResId = intent.getIntExtra(EXPAND_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID, 0);
					final String EXPAND_FILENAME = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.FILENAME";
					String filename = intent.getStringExtra(EXPAND_FILENAME);
					final String SAVE_AFTER_EXPAND = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING after the expanded broadcast has already been sent.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPAND, false)) {
						saveAfterExpanding = true;
					}
					Resources res = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null &&
							(res = getResources()) != null) {
						// Stored in the field before expanding so that a CANCEL or onDestroy on
						// the main thread can reach it during expand.
						playlistExpander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							playlistExpander.title = sourcePlaylist.title;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlist = playlistExpander
									.expand(files, titles,
											descriptions, trackTypes)
									.build();
						}
					}
					// Check whether the expansion was cancelled
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								String PLAYLIST_EXPANDED = "com.zenlavo.nonstop.EDM" +
										".music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
								final String EXPANDED_ID = "com.zenlavo.nonstop.EDM" +
										".music2018.PlaylistManager.extra.PLAYLIST_ID";
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before any save, so a later SAVE intent writes the expanded
								// playlist.
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra(EXPANDED_ID, playlist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // not reported above
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
			} else if (("com.zenlavo.nonstop.EDM" +
					".music2018.Audio215081.PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String SAVE_FILENAME = "com.zenlavo.nonstop.EDM" +
						".music2018.PlaylistManager.extra.FILENAME";
				// SAVE always writes the shared playlist. If nothing has been loaded yet, the save
				// fails with ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(SAVE_FILENAME);
				savePlaylist(playlist, filename);
			} else if (("com.zenlavo.nonstop.EDM" +
					".music2018.Audio215081.PlaylistManager.action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null, with the reason left in status, when the file is stale (STALE), missing
	 * (NOT_FOUND) or failed (ERROR_LOADING). A cancelled read also returns null but leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() &&
						!playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with the default of 86400000 ms and a timestamp two days old, age
					// is 172800000, which is more than the maximum, so the file is STALE. A
					// timestamp in the future gives a negative age and is also STALE, while a
					// maximum of 0 or less accepts any age.
					if (maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Shared by SAVE and by EXPAND with saving. A null playlist, or a null or empty filename, is
	 * reported as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Sets SAVING again because the EXPAND path arrives here with status EXPANDED, and
			// onDestroy must not cancel this store while it writes.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					String PLAYLIST_SAVED = "com.zenlavo.nonstop.EDM" +
							".music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_SAVED";
					final String SAVED_FILENAME = "com.zenlavo.nonstop.EDM" +
							".music2018.PlaylistManager.extra.FILENAME";
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(SAVED_FILENAME, filename);
					sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first, then the preferences. commit writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String PREFS_NAME = "com.zenlavo.nonstop.EDM" +
				".music2018.Audio215081.PlaylistManager";
		final String STATUS = "STATUS";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the error status first. The filename and
	 * playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		String PLAYLIST_ERROR = "com.zenlavo.nonstop.EDM" +
				".music2018.Audio215081.PlaylistManager.broadcast.ERROR";
		final String ERROR_STATUS = "com.zenlavo.nonstop.EDM" +
				".music2018.PlaylistManager.extra.STATUS";
		final String ERROR_FILENAME = "com.zenlavo.nonstop.EDM" +
				".music2018.PlaylistManager.extra.FILENAME";
		final String ERROR_PLAYLIST_ID = "com.zenlavo.nonstop.EDM" +
				".music2018.PlaylistManager.extra.PLAYLIST_ID";
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(PLAYLIST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(ERROR_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(ERROR_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(ERROR_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}
}
