/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with a broadcast carrying the filename, the playlist id or the status
 * name. Every status change is written to private SharedPreferences, so the static helpers can
 * read progress from any context without a running service. The loaded or expanded playlist is
 * kept in a static field shared with the rest of the process, and EXPAND and SAVE work on whatever
 * playlist an earlier LOAD or EXPAND left there. Cancel requests arrive through onStartCommand on
 * the main thread and reach the worker through volatile fields.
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

public class Audio215078_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.LOAD",
			ACTION_CANCEL = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.CANCEL",
			ACTION_EXPAND = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.SAVE",
			EXTRA_FILENAME = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS",
			BROADCAST_ERROR = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String TAG = "Audio215078_PlaylistManager",
			PREF_FILENAME = "com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager",
			PREF_STATUS = "STATUS";
	/**
	 * Static, so it is shared across service instances and stays after the service stops; it is
	 * replaced only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel request and never cleared within this instance, so any LOAD or EXPAND it
	 * handles afterwards reports a cancellation.
	 */
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the read completes and the file is fresh enough; otherwise it
	 * returns null after recording the reason in the status. A cancelled read sets no status here,
	 * and the caller detects it through loader.isCancelled().
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result;

		result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				final long now;

				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age;

					age = now - loader.timestamp;
					// A maxAgeMillisecs of zero or less turns the check off, and a negative age (a
					// timestamp in the future) counts as stale. Example: with the default of one
					// day, 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000, so
					// the result is STALE with a null playlist.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				// Caught before IOException because it is a subclass of it, so a missing file is
				// reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the status last persisted by setStatus, and falls back to UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result;
		SharedPreferences prefs;

		result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist, or a null or empty filename, before creating a store. It sends the
	 * error broadcast in that case and on any write failure; a successful write sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					{
						final Intent broadcast;

						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Persists with commit(), which writes synchronously, so a readStatus call from another
	 * component right afterwards sees the new value. The in-memory field is the value that
	 * broadcastError and the not-loaded broadcast report.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		{
			SharedPreferences prefs;

			prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor;

				editor = prefs.edit();
				if (editor != null) {
					editor.putString(PREF_STATUS, status.name());
					editor.commit();
				}
			}
		}
	}

	/**
	 * Each extra is added only when it is non-null, so receivers must treat the filename and the
	 * playlist id as optional. The status extra is always present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio215078_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the store is left running so the write can finish; otherwise
		// any active read or write is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action;

			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;

				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				{
					final long maxAgeMillisecs;
					final Playlist playlist;

					// Defaults to one day when the extra is absent.
					maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else {
						playlist = loadPlaylist(filename, maxAgeMillisecs);
						// Checked before the result, so a cancellation reports CANCELLED_LOADING
						// even when a playlist was read.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers can fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// Reached for stale, missing or unreadable files, and for a read that
							// produced no playlist; the status extra says which, for example
							// STALE.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				int filesResId;
				final Playlist sourcePlaylist, expandedPlaylist;
				boolean saveAfterExpanding;

				// Expansion starts from the shared current playlist. With no playlist loaded it
				// fails at once with ERROR_EXPANDING and an error broadcast that carries neither a
				// filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId;

					playlistId = sourcePlaylist.id;
					// Each of the four resource ids defaults to 0 and is passed to getStringArray,
					// so the intent must supply all of them.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					{
						final int titlesResId, descriptionsResId, trackTypesResId;
						String filename;
						Resources resources;

						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test. With the flag set, savePlaylist is
						// then called with null and reports ERROR_SAVING after the expansion
						// itself has succeeded.
						saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// A cancel that arrived before this point skips the expander entirely.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							expandedPlaylist = null;
						}
						else if (sourcePlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before expanding, so a
								// cancel request or onDestroy can reach it during the expansion.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files, titles, descriptions, trackTypes;

									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = sourcePlaylist.author;
									expander.description = sourcePlaylist.description;
									expander.info = sourcePlaylist.info;
									expander.artwork = sourcePlaylist.artwork;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									expandedPlaylist = null;
								}
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}

						// An expander cancelled during expand takes precedence over any playlist
						// it returned.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, as on the load path, so receivers
								// read the expanded playlist through getCurrentPlaylist.
								Audio215078_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // not reported above
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				final String filename;

				// SAVING is set here and again inside savePlaylist. The save uses whatever
				// playlist is current, and a null playlist yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action;

			action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker runs queued intents
			// one at a time, so a cancel queued behind a running load or expansion would only be
			// seen after that work had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, which queues it for onHandleIntent,
		// where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
