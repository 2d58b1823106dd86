/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, and drives a bound AudioService through intents and direct
 * calls. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded or expanded by the PlaylistManager service, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. Playback changes reported by the service arrive through
 * AudioServiceReceiver and update the seek bar, the title line and the play/pause buttons.
 * Per-track context menu actions set a ringtone after two permission steps, share a track, or open
 * a track-info dialog filled by background fetch tasks whose state survives configuration changes
 * through the saved bundle. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the activity's playlist and the service's.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio215081 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids for the legacy showDialog/onCreateDialog/onPrepareDialog flow. Showing
     * GETTING_TRACK_INFO_DIALOG starts a fetch inside onPrepareDialog, and the fetch's completion
     * removes that progress dialog and shows TRACK_INFO_DIALOG with the filled fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Despite the PREF_ prefix, these keys go into the instance-state Bundle in
     * onSaveInstanceState and are read back in onCreate, not into SharedPreferences.
     */
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_STATUS_TEXT = "StatusText";

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes as enum names.
     * setShuffleMode and setRepeatMode write it; loadShuffleMode and loadRepeatMode read it. The
     * list scroll position is stored elsewhere, in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.zenlavo.nonstop.EDM.music2018.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * The activity's playlist; null until it is built in onCreate or delivered by a
     * PlaylistManager broadcast. After onServiceConnected it may be the very same instance the
     * service plays, so changes to its index or modes are seen by both.
     */
    private Playlist playlist = null;

    private static boolean firstRun = true;
    /**
     * Consulted only by isParentReachable, which asks it whether this activity's theme is the
     * "material" one.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    private static final String GA_ACTIVITY_TITLE = "Audio";

    /**
     * True while the track-info dialog is open; set when the fields are filled and the dialog
     * shown, cleared by its OK button or a cancel, and carried across recreation in the bundle.
     */
    boolean showingTrackInfo = false;
    private AudioService audioService = null;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarted marks that bindService
     * has been requested, so onStart binds once and onStop unbinds once.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * When true, the next updateRecyclerAdapter or service connection starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending = false;
    /**
     * Records that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays it and the bundle carries it across recreation.
     */
    private boolean progressPending = false;
    private MenuItem refreshMenuItem = null;
    private SeekBar seekBar = null;

    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    private TextView totalTimeView = null;
    private TextView currentTimeView = null;
    private TextView trackTitleView = null;
    private View trackInfoView = null;
    private CacheLoadTask cacheLoadTask = null;
    private Audio215081.CacheCheckTask cacheCheckTask = null;
    private boolean retainingInstance = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction = false;
    /**
     * Whether the playlist's track list is filled by the PlaylistManager service rather than built
     * directly from the resource arrays; onStop, onRestart and onCreate branch on it.
     */
    private boolean playlistExpandable = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null when no fetch is running.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * The item whose info is being fetched. It is saved to the bundle while set, so a recreated
     * activity reopens the progress dialog and fetches again.
     */
    AudioItem pendingTrackInfoItem = null;
    /**
     * Uri of the last live stream whose HTML fetch returned no info; isNewBadHtml compares against
     * it so the same stream is not fetched again, and the bundle preserves it across recreation.
     */
    volatile String lastBadHtml = null;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can restore the title line; the Stopped and now-playing handlers also compare it with the
     * no_track string.
     */
    private String statusText = null;
    /**
     * Vertical scroll of the track-info dialog, read from the live view when state is saved and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Index passed to AppTitle; computed once in onCreate and used for the share text fallback
     * that names the app.
     */
    int titleIndex = -1;
    private int toolbarColor;
    /**
     * Tints for the controls; applyThemeColors replaces both at the end of onCreate and again when
     * the toolbar swatch is ready, and the shuffle and repeat indicators pick between them by
     * mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Feature switches; each gates both adding the matching context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created on the main thread with the activity, so Runnables posted from fetch callbacks run
     * dialog changes on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Asks the PlaylistManager service to load the saved JSON copy of this playlist, passing
     * maxAgeMillis as the age limit. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.action.LOAD",
                null, Audio215081.this, Audio215081_PlaylistManager.class);
        loadIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                "Audio215081_playlist.json");
        loadIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields from the item and, for streams, the fetched status, then swaps
     * the progress dialog for the info dialog. The work is posted to the handler so it runs on the
     * main thread whichever thread the fetch listener calls from. A null or empty LoadedTrack
     * yields only the item title and an empty status text. Example: item title "Radio" with song
     * title "Song" gives "Radio", two line separators, then "Song".
     */
    private void showTrackInfo(AudioItem item, LoadedTrack loadedTrack) {
        // Cleared before posting, so a state save in between no longer stores the item and the
        // progress dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio215081.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // The empty case is recognised by identity with LoadedTrack.empty(), which is
                    // also what onPrepareDialog passes for a stream whose last fetch failed.
                    if (loadedTrack == null || loadedTrack == LoadedTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the title with the song title and the
                        // status lines.
                        String line = System.getProperty("line.separator");
                        if (loadedTrack.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + loadedTrack.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status picks the online string; then current and unique
                        // listeners, peak, maximum and bitrate follow, one per line, each
                        // formatted by its string resource.
                        trackInfoShoutcast = (loadedTrack.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + line +
                                getString(R.string.metadata_current_listeners, loadedTrack.currentListeners,
                                        loadedTrack.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + line +
                                getString(R.string.metadata_bitrate, loadedTrack.bitrate);
                    }
                    // Blank artist, album and year make onPrepareDialog hide those rows, since a
                    // stream fetch supplies none of them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before this call, because showDialog runs
                    // onPrepareDialog, which reads them to fill the views.
                    Audio215081.this.showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The track-info callback files' way to showTrackInfo. */
    static void onTrackInfoLoaded(Audio215081 audio, AudioItem item, LoadedTrack loadedTrack) {
        audio.showTrackInfo(item, loadedTrack);
    }

    /**
     * The first step of the track-info callbacks, as of showTrackInfo: the fetch is over, so
     * neither a cancel nor a saved state refers to it.
     */
    static void clearPendingTrackInfo(Audio215081 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
    }

    /** The track-info fields are filled: the dialog opens at its top. */
    static void resetTrackInfoScroll(Audio215081 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** No view but the dialog shows the track info, and showDialog(2) prepares it. */
    static void refreshTrackView(Audio215081 audio) {
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the indicator, stores the mode and shows the toast. A
     * null or empty toast shows nothing, which is how the options menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be a different object from the activity's, so it gets the
        // mode too and both lists agree.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // When both references are the same object it was already shuffled above, and
                    // shuffling it again would only reorder it a second time.
                    if (servicePlaylist.isSameInstance(playlist)) {
                        shouldShuffle = false;
                    }
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the mode passed in, regardless of whether a playlist or service
        // was present.
        updateShuffleIndicator(mode);
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a loadShuffleMode right afterwards, as on the
                // next indicator tap or in onPrepareOptionsMenu, already sees the new mode.
                prefsEditor.commit();
            }
        }
        // onClick passes a message such as audio_shuffle_is_on; the menu passes null.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The distinct repeat-one drawable is what tells ONE_TRACK from ALL_TRACKS, since
                // both use the active tint.
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, then updates the
     * indicator, stores the mode and shows the toast when one is given; either target may be
     * missing and is then skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service gets the mode through its own setter rather than a field, unlike the
        // playlist below.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * True only when the uri is non-null and differs from lastBadHtml. Example: with lastBadHtml
     * "a", uri "b" gives true, "a" gives false, and null gives false. onPrepareDialog uses it to
     * skip fetching a stream whose previous fetch returned nothing.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * requestCode is 1, 2 or 3 (ringtone, notification, alarm). The code and index are kept in fields
     * because the answer comes back later through onRequestPermissionsResult. -1 in both means
     * nothing is pending.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // When storage write access is already granted the ringtone is set at once and the pending
        // fields cleared; otherwise the answer arrives later in onRequestPermissionsResult, which
        // reads pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, an explanation dialog comes first: OK launches the system
            // request, while Cancel, another button or a back press clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; both hold the
                                        // same value until the dialog is answered.
                                        ActivityCompat.requestPermissions(Audio215081.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed: the system request goes out directly with the same code
                // the result callback switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Writing a ringtone needs the system write-settings grant, which is given on a settings
     * screen. OK opens that screen for this package with request code 50, and onActivityResult
     * then continues into requestStoragePermission with the stored code and index; Cancel or a
     * back press clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this app's package so the settings screen
                                // opens on this app's switch.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenlavo.nonstop.EDM.music2018"));
                                // 50 is the code onActivityResult checks to resume the ringtone
                                // flow.
                                startActivityForResult(intent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside goes to cancelListener instead, so callers clear pending state in both
     * places.
     */
    private void showConfirmDialog(String message,
                                   final android.content.DialogInterface.OnClickListener buttonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio215081.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Computes the active and inactive tints and applies them to the controls. color -1 derives
     * the active tint from the toolbar theme's primary color; any other value is used as is. The
     * inactive tint is the toolbar theme's secondary color relative to the active one. Called with
     * -1 from onCreate and with the swatch text color from onToolbarSwatchReady.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar_theme attribute, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        // The inactive tint defaults to the active one so the indicators still get a tint when the
        // theme has no toolbar_theme.
        inactiveColor = activeColor;

        // The toolbar theme is looked up again here because the secondary color is needed in both
        // branches above.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator retint them according to the current mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, the device has telephony; each
     * failed check shows a long toast. When all pass, the item, the playlist folder and the type
     * go to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        // Only the MEDIA_MOUNTED state counts; a read-only or absent card takes the no-storage
        // message naming the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder travels with the item, which lets the service locate asset
                        // tracks the same way the track-info asset path is built.
                        Intent intent = new Intent(Audio215081.this, SetRingtoneService.class);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; any other type throws
     * IllegalArgumentException, and the callers pass only these three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Ignores null or empty messages, creates the shared toast on first use, and replaces its text
     * on later calls.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is not found, so it still survives
     * recreation. The view is looked up lazily and cached; playTrack and onStop null the cache so
     * the next call finds the view again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the elapsed-time label.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup and caching, for the total-duration label.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the service is playing and its
     * playlist is this activity's, play otherwise. Example: while the service plays another
     * screen's playlist, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            if (showPause) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            if (showPause) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the event name from the activity title: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        return GA_ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager also yields
     * true.
     */
    private boolean hasPhoneService() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Wi-Fi-only tablets report PHONE_TYPE_NONE, which is what hides and refuses the
            // ringtone option.
            available = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    /**
     * With the menu item available its action view is expanded to show progress and nothing stays
     * pending; otherwise progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a finished or failed expansion is
     * not replayed when the menu is created later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playback state and
     * current index, in the activity's preferences. updateRecyclerAdapter reads listIndex back to
     * restore the scroll; this runs on every onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION is returned for an empty or not yet laid out list, so it is stored as 0.
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeIndex == RecyclerView.NO_POSITION) {
                completeIndex = 0;
            }
            SharedPreferences prefs = Audio215081.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completeIndex);
                    // Playback details are stored only when a playlist exists; the list index is
                    // stored either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes trackIndex current, hands this playlist to the service and asks it to play that index.
     * The play request goes through startService so the service keeps running apart from the
     * binding; if not yet bound the activity binds and onServiceConnected updates the seek bar,
     * otherwise the bar is updated here. With no adapter item at the index or no service, only the
     * playlist index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate, before any click or menu can reach this method.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // The item itself is not sent; it only confirms that the index exists in the list the
        // adapter shows.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestartFlag(false);
                Intent playIntent = new Intent(audioService.getActionPlay(), null, Audio215081.this,
                        audioService.getClass());
                playIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX", trackIndex);
                // TRACK_INDEX tells the service which entry of the playlist it was just given to
                // start.
                startService(playIntent);
                // Dropping the cached title view makes updateSeekBar, which only refreshes the
                // title when that cache is null, take the new now-playing text from the service.
                trackTitleView = null;
                // Binding here covers a click that arrives before the binding from onStart has
                // completed.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * False until the service is connected; it gates the seek bar, the pause button, prev/next
     * routing and every broadcast handled by AudioServiceReceiver.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Carries the service's current track position over to a newly loaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // When the service already holds the activity's current playlist object, no index
                // is carried over; only the playback state below is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different playlist leaves the method entirely, so the service keeps its
                    // own list and the new one is not handed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the item it
                    // is actually playing; otherwise the current item is looked up in the new
                    // list, first as an object and then by uri. Example: index 3 pointing at a
                    // different item triggers the lookup, and a miss in both searches leaves -1.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An invalid or -1 index leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied so the new list reflects whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is switched to the new list even when it had none before, and its start
            // position goes back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The parent class names come from a string array resource rather than being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent is reachable only when this activity's theme is the "material" one.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return GA_ACTIVITY_TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215081_activity_title);
    }

    /**
     * Request code 50 is the return from the write-settings screen. The grant is checked with
     * canWriteSettings rather than taken from resultCode, and the flow continues into the storage
     * step only when both pending fields are still set; without the grant they are cleared. Every
     * result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 set the matching sound type for pendingTrackIndex when the first result is a
     * grant; a refusal or an empty result array sets nothing. The pending fields are cleared after
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array happens when the request was interrupted, so it is
                // treated like a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the screen in a fixed order: toolbar, inflated controls and their listeners, the
     * list, restored state from a recreation, then the playlist source chosen by the
     * PlaylistManager's state, and finally volume, ads, rotation and theme colors. The list must
     * exist before the playlist branch, because updateRecyclerAdapter attaches the adapter to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio215081_activity_title);

        // The stub swaps in the music_controls layout; when inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it rather than
            // overriding it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // play and pause are cached in fields that updatePlayPauseButtons reuses; the other
        // buttons are looked up once just to attach the shared click listener.
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Computed only once per instance, since the field starts at -1.
        if (titleIndex == -1) {
            titleIndex = AppTitle.getTitleIndex(this);
        }

        // The layout must contain this view; later code dereferences recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if we know changes in content do not change layout size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A non-null bundle means the activity is being recreated, so dialog and refresh state
        // come from it rather than defaults.
        boolean isConfigChange = savedInstanceState != null;
        boolean startTrackInfo = false;
        if (isConfigChange) {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            // Either an unfinished fetch or an open info dialog counts as track info to bring
            // back, which changes the age limit passed to loadPlaylist below.
            if (pendingTrackInfoItem != null) {
                startTrackInfo = true;
            } else {
                startTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is written back to the title view right away.
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PREF_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }
        // Never carried over; a recreated activity does not auto-play.
        refreshPending = false;

        // If the manager is already loading or expanding, for example from before a rotation, no
        // new request is sent; its result arrives by broadcast once onStart registers the
        // receiver. Only a fresh launch recomputes the expandable flag, and only an expansion
        // restarts the animation.
        if (Audio215081_PlaylistManager.isLoadingOrExpanding(Audio215081.this)) {
            if (!isConfigChange) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio215081_track_types,
                        R.array.Audio215081_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio215081_PlaylistManager.isExpanding(Audio215081.this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, an expandable list is loaded from its saved copy, and a fixed
            // list is built right here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215081_track_types,
                    R.array.Audio215081_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit passed for the saved copy.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // Track-info state being restored passes 0 instead of one day as the age limit.
                if (showingTrackInfo || startTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The storage key matches the one in expandPlaylist, so both paths describe the
                // same stored playlist; the persisted shuffle and repeat modes are applied before
                // build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio215081.this);
                expander.storageKey = "Audio215081/playlist_692089_672437_215081";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio215081_track_files,
                        R.array.Audio215081_track_titles, R.array.Audio215081_track_descriptions,
                        R.array.Audio215081_track_types);
                filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                filledExpander.shuffleMode = loadShuffleMode();
                filledExpander.repeatMode = loadRepeatMode();
                filledExpander.ownerClassName = Audio215081.this.getClass().getName();
                // The fixed list is complete here, so the adapter is attached without waiting for
                // any broadcast.
                playlist = filledExpander.build();
                updateRecyclerAdapter();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.setupAdLayout(Audio215081.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Runs last so that every control it tints has already been inflated.
        applyThemeColors(-1);
    }

    /**
     * -1 for vibrantColor means no swatch color, so the controls background is left as it is;
     * textColor is always passed on, and -1 there makes applyThemeColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch text color becomes the active tint, and the inactive tint is derived from it.
        applyThemeColors(textColor);
    }

    /**
     * Cancels any running fetch so its listener does not post into a finished activity, and drops
     * the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Binds to the service with the START action and BIND_AUTO_CREATE, then registers the three
     * receivers, and finally updates the seek bar, which stays disabled until the connection
     * arrives. Registering here and unregistering in onStop means broadcasts reach the activity
     * only while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted marks the bind as requested, so a second onStart before onStop does not
        // bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.zenlavo.nonstop.EDM.music2018.audio.action.START", null,
                    Audio215081.this, AudioService.class);
            startIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Before the connection arrives this only disables the seek bar.
        updateSeekBar();
    }

    /**
     * Only for expandable lists, the manager's recorded status decides what happens on return:
     * EXPANDED expands again and SAVED reloads the saved copy with a one-day age limit; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.onActivityRestart();
            // The status is read from the manager's storage, since the work it reports may have
            // finished while the activity was stopped.
            PlaylistStatus status = Audio215081_PlaylistManager.readStatus(Audio215081.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds, unregisters every receiver and forgets cached views so they are looked
     * up again after onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps a possibly older activity copy from
        // being written over a save or expansion still running.
        if (playlistExpandable && !Audio215081_PlaylistManager.isSavingOrExpanding(Audio215081.this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinding is keyed on serviceStarted, so it pairs with exactly one bindService call from
        // onStart or playTrack.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The seekBar is nulled too, which makes progressUpdater stop rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The scroll position and playback index are saved on every pause, ready for
     * updateRecyclerAdapter to restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores everything onCreate reads back. The pending item is written only while a fetch runs,
     * and the dialog scroll is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A recreated activity that finds this item reopens the progress dialog and fetches again.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        bundle.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken at save time from the ScrollView inside the dialog, because
        // trackInfoScrollY is otherwise only updated when new info is shown.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(PREF_PROGRESS_PENDING, progressPending);
        bundle.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(PREF_STATUS_TEXT, statusText);
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the track-info fields into the
     * views; for the progress dialog it starts the fetch for pendingTrackInfoItem. The info views
     * exist only after onCreateDialog has inflated trackInfoView.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // An empty or null title shows the track_has_no_title string instead.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewDelim = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description follow one pattern: heading, divider
                // line and text are all shown when the field is non-empty and all hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDelim != null) viewDelim.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDelim != null) viewDelim.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewDelim = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDelim != null) viewDelim.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDelim != null) viewDelim.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewDelim = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDelim != null) viewDelim.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDelim != null) viewDelim.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewDelim = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDelim != null) viewDelim.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDelim != null) viewDelim.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewDelim = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDelim != null) viewDelim.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied only when a description exists, as it is
                        // the part that makes the dialog long.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll happens after the dialog's views are laid out.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDelim != null) viewDelim.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Three paths: a live stream not seen failing fetches its page through HtmlFetchTask;
            // a live stream whose last fetch failed shows empty info at once; any other track
            // fetches metadata from its asset or uri. No pending item just closes the progress
            // dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String streamUri = item.uri;
                    // Re-storing the same item keeps it available for a state save while the fetch
                    // runs.
                    if (isNewBadHtml(streamUri)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask.HtmlFetchListener listener = new HtmlFetchTask.HtmlFetchListener() {
                            @Override
                            public void taskStarted() {
                            }

                            @Override
                            public void taskFinished(LoadedTrack info) {
                                // A null result records this uri, so a later request for the same
                                // stream skips the fetch and goes straight to empty info.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(streamUri);
                    } else {
                        // The stored failure is reused without any network work; showTrackInfo
                        // still removes the progress dialog.
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    // Metadata for files and assets is read by MetadataFetchTask or AssetInfoTask,
                    // both reporting through this one listener.
                    pendingTrackInfoItem = item;
                    MetadataFetchTask.MetadataFetchListener listener = new MetadataFetchTask.MetadataFetchListener() {
                        @Override
                        public void taskStarted() {
                        }

                        @Override
                        public void taskFinished(LoadedTrack track) {
                            // Values are copied into finals before posting, so the Runnable reads
                            // them on the main thread.
                            final String title = track.title, artist = track.artist;
                            final String album = track.album, year = track.year;
                            // This listener clears and fills the fields itself instead of calling
                            // showTrackInfo, and it keeps the fetched artist, album and year.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio215081.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // An empty fetched title falls back to the playlist item's
                                        // title; the status text stays empty for files.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio215081.this.showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through an AssetFileDescriptor from the app's asset
                    // manager rather than by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackFile = item.uri;
                            // Asset paths are relative to the playlist folder unless the folder is
                            // null or empty, or the playlist is still loading. For example, folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (playlist != null && playlist.folder != null) {
                                if (!"".equals(playlist.folder)) {
                                    trackFile = playlist.folder + "/" + item.uri;
                                }
                            }
                            // Opening the descriptor can fail before the task starts, which is
                            // handled in the catch below.
                            assetInfoTask.execute(getAssets().openFd(trackFile));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the progress dialog removed without showing any info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio215081.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // A remote or file uri is passed to the task as a string.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    }
                }
            } else {
                // Reached for example when the dialog is re-shown after recreation with nothing
                // pending; it closes without fetching.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio215081.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each dialog is created once per id until removeDialog discards it. The info dialog inflates
     * trackInfoView, which onPrepareDialog and onSaveInstanceState read; its OK button and cancel
     * both clear showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because the dialog content is rebuilt from
                // it on every prepare.
                trackInfoView = LayoutInflater.from(Audio215081.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio215081.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // The progress dialog is indeterminate because the fetch gives no progress
                // figures.
                ProgressDialog pd = new ProgressDialog(Audio215081.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling interrupts the running task and removes the dialog; with no task
                // running, the cancel only dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio215081.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. The refresh
     * item is stored so startRefreshAnimation can expand it, and a pending animation is replayed
     * once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown, the share item is always an action with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action the reference is nulled, so the animation methods fall back
        // to progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, stop, refresh, shuffle, repeat and go-to-current-track. Items returning
     * handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String sharingText = "";
                // The now-playing text is used only once the service is prepared, and the no_track
                // placeholder is never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Example: now-playing text "Song A" gives listening_to filled with "Song A";
                    // a linked current item then adds a space and its uri.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Only items with a link get their uri appended.
                        if (audioItem.hasLink()) {
                            if (sharingText.length() > 0) sharingText += " ";
                            sharingText = sharingText + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is formatted
                    // instead, if any.
                    sharingText = formatNowPlaying(playlist.getCurrentItem());
                }
                // Fallback when nothing else produced text: listening_to filled with the app's
                // title.
                if (sharingText.length() == 0) {
                    String appName = AppTitle.getTitle(this, titleIndex);
                    sharingText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as an intent to the service, the same way the stop button does it.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null,
                            Audio215081.this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved first, because the expanded list replaces the adapter's
            // data and updateRecyclerAdapter restores the scroll from it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat cases act only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built in onCreateContextMenu carry the action in the group id and the track index in
        // the item id. An item id of -1 goes straight to the superclass.
        int groupIndex = item.getGroupId();
        int trackIndex = item.getItemId();
        boolean handled = false;
        if (trackIndex != -1) {
            // Group ids pick the action and the item id carries the track index, as encoded by
            // onCreateContextMenu.
            switch (groupIndex) {
                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause, stop and restart act only when the chosen track is the one the service is
                // playing from this playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestartFlag(false);
                            startService(new Intent(audioService.getActionPause(), null,
                                    Audio215081.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Stop uses the same guard as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestartFlag(false);
                            startService(new Intent(audioService.getActionStop(), null,
                                    Audio215081.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Restart seeks the playing track to 0 and resets its cache rank; for a track that
                // is not playing only the rank is reset. The list refreshes when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setRestartFlag(false);
                            audioService.seekTo(0);
                            // Rank reset needs a bound cache service; without one only the seek
                            // happens.
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getEntry(trackIndex), 0);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getEntry(trackIndex), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 12 and 11 download a downloadable, non-stream track, directly through the
                // bound cache service or by an intent when unbound; 11 sets autoplay and 12 does
                // not.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String uriString = audioItem.uri;
                                if (cacheService != null) {
                                    cacheService.downloadFile(uriString, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI",
                                            uriString);
                                    downloadIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as 12 but with autoplay true, so the track plays once downloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String uriString = audioItem.uri;
                                if (cacheService != null) {
                                    cacheService.downloadFile(uriString, false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI",
                                            uriString);
                                    downloadIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY",
                                            true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            cacheService.cancelDownload(uriString);
                        }
                    }
                    handled = true;
                    break;
                // Delete goes through the bound cache service, or an intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteItem(uriString);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI",
                                        uriString);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Storing the item before showDialog is what makes onPrepareDialog start the fetch
                // for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                // Groups 1, 2 and 3 set ringtone, notification and alarm sounds: the
                // write-settings grant is asked first when missing, then storage permission, and
                // setRingtone runs once both are in place.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Shares the chosen track; empty formatted text falls back to the app's name, and
                // a missing item or playlist shows a toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = AppTitle.getTitle(this, titleIndex);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            return handled;
        } else {
            return handled || super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the share text. Example: title "Intro", artist "X" and album "Live" give "Intro (X,
     * Live)", and remote items get a space and the uri appended. Without a title, only the uri is
     * used. The result is wrapped in the listening_to string, or empty with neither, for the
     * app's name.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty, which the final line turns into an empty result.
        String nowPlaying = "";
        if (item != null) {
            boolean useUri = true;
            String title = item.title;
            if (title != null) {
                if (title.length() > 0) {
                    useUri = false;
                }
            }
            if (!useUri) {
                String theArtist = item.artist;
                String theAlbum = item.album;
                String theYear = item.year;
                boolean haveArtist = theArtist != null && theArtist.length() > 0;
                boolean haveAlbum = theAlbum != null && theAlbum.length() > 0;
                boolean haveYear = theYear != null && theYear.length() > 0;
                // The parenthesis lists the present parts in the order artist, album, year, joined
                // by ", ". Example: title "Intro" with only album "Live" gives "Intro (Live)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + theArtist;
                        if (haveAlbum) nowPlaying = nowPlaying + ", " + theAlbum;
                        if (haveYear) nowPlaying = nowPlaying + ", " + theYear;
                    } else if (haveAlbum) {
                        nowPlaying = nowPlaying + theAlbum;
                        if (haveYear) nowPlaying = nowPlaying + ", " + theYear;
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + theYear;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // The uri is appended after a space only for items with a link; a title with
                // nothing else gives just the title.
                if (item.hasLink()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                // Without a title only the uri is used, without the link check; an empty uri
                // leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The wrapping happens here so empty input gives "" and callers can substitute their own
        // fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Builds an empty playlist with the same storage key and persisted modes, hands it to the
     * manager as its current playlist, then asks the manager to fill it from the four resource
     * arrays and save it. The result comes back as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING; both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio215081_PlaylistManager.class);
        // The expander is built without tracks; the resource ids below let the manager add them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio215081.this);
        expander.storageKey = "Audio215081/playlist_692089_672437_215081";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = Audio215081.this.getClass().getName();
        // The manager reads this static current playlist when it handles the intent, so it must be
        // set before startService.
        Audio215081_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio215081_track_files);
        expandIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio215081_track_titles);
        expandIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio215081_track_descriptions);
        expandIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio215081_track_types);
        expandIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                "Audio215081_playlist.json");
        // Saving after expansion is why the EXPANDED handler, unlike the LOADED one, does not call
        // savePlaylist.
        expandIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter the first time, with this activity as click and context listener, and
     * afterwards only swaps in the new playlist. It then restores the saved scroll row and, when a
     * refresh is pending, may start track 0.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView != null) {
            // Creating a new adapter each time would discard the list's state, so later calls
            // reuse the existing one.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio215081.this,
                        Audio215081.this, Audio215081.this, playlist,
                        R.layout.audio_list_row_audio215081));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex is the row saved by saveListPosition; 0 when none was stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            // A pending refresh starts playback only with a connected service and a playlist;
            // otherwise it waits for onServiceConnected.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 is started only when the service is stopped, or paused on another
                // playlist, so playback of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF's name when unset. valueOf returns a
     * constant or throws, so the fallback chain below runs only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        // The fallback prefers the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode: the stored name defaults to SEQUENTIAL, and the fallback
     * chain runs only without preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Refreshes the bar, the times, the title and the buttons from the service. The bar is
     * disabled unless the service is playing this playlist; while playing, progressUpdater is
     * scheduled to run after one second.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is offered only for the list the service plays; another list's position
            // would be meaningless here.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared service; before that the bar
                // just resets to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no position yet and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Only a playing service schedules updates; a paused one leaves the bar where
                    // it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; it captures nothing but the activity.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromTouch) {
                        // Only user drags seek; programmatic setProgress calls also fire this
                        // callback with fromTouch false and are ignored. The time label follows
                        // the drag even when the service plays another list.
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTime(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Placed after the listener so the buttons match the service state whenever the
                // bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Advances the bar and the elapsed time once a second and reschedules itself while the service
     * is playing. The loop ends when playback stops or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling on the bar ties the callbacks to that view, so they stop with
                    // it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Publishes the activity's playlist as the manager's current one and asks it to write the same
     * JSON file that loadPlaylist reads; the resulting PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.action.SAVE",
                null, Audio215081.this, Audio215081_PlaylistManager.class);
        saveIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                "Audio215081_playlist.json");
        // Must precede startService because the manager reads this static value when handling the
        // intent.
        Audio215081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indices, such as NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu; each entry carries the action as its group id and the
     * track index as its item id, matching onContextItemSelected. An invalid index or missing
     * playlist leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                 int trackIndex) {
        // Invalid indices produce no entries, so the selection handler never sees them from here.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs telephony, mirroring the check in setRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int checkId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                // The repeat submenu starts from off and switches to single or all by the stored
                // mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go to the service when it plays this list;
     * otherwise they only move the local index and refresh the list without playing. Shuffle
     * toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Handing over the playlist first makes play act on this list even if the
                    // service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null,
                            Audio215081.this, audioService.getClass());
                    // The current index from the playlist is what the list shows as selected, so
                    // play starts there.
                    playIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null,
                            Audio215081.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null,
                            Audio215081.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Rewind and skip are requests to the service, which then broadcasts the track and
                // state changes.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null,
                            Audio215081.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Without playback of this list, next moves the selection locally with a MANUAL
                // advance reason.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null,
                            Audio215081.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The stored mode, not a view state, decides the toggle: SEQUENTIAL turns shuffle
                // on, anything else turns it off.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle order: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, each
                // with its toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs in the background to bring cache records in line with files on disk and with the
     * service's playback, returning whether any record changed; onPostExecute then refreshes the
     * list. With a service connected it also manages queued downloads and playing statuses;
     * without one it only checks completeness. isCancelled is tested on every track so a cancel
     * from onStop ends the loop soon.
     */
    final class CacheCheckTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedList = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean cacheNextTrack = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the
                    // now-playing item so no track here matches it.
                    AudioItem nowPlayingItem = isPlayingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    for (int trackIndex = 0; (trackIndex < listSize) && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String trackUriString = item.uri;
                            // isCurrentTrack compares items with sameAs, which is what decides
                            // which row keeps a playing status.
                            boolean isCurrentTrack = item.sameAs(nowPlayingItem);
                            if (cacheService.hasItem(trackUriString)) {
                                CacheItem cacheItem = cacheService.getItem(trackUriString);
                                boolean deleteItem = false;
                                // A complete record is marked incomplete when caching is off or
                                // its file is gone; incomplete records are left alone.
                                if (cacheItem.complete) {
                                    if (cacheEnabled) {
                                        boolean fileExists = cacheService != null &&
                                                trackUriString != null && trackUriString.length() > 0 &&
                                                new File(cacheService.getItemPath(trackUriString)).exists();
                                        if (!fileExists) deleteItem = true;
                                    } else {
                                        deleteItem = true;
                                    }
                                }
                                if (deleteItem) {
                                    cacheService.setItemComplete(trackUriString, false);
                                    changedList = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued tracks download without autoplay only when auto-download
                                // is on, and never for streams or non-downloadable items.
                                if (cacheNextTrack && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A leftover PLAYING or STREAMING status on any track that is
                                    // not the one playing is reset to STOPPED.
                                    if (!isPlayingThisList || !isCurrentTrack) {
                                        cacheService.setItemStatus(trackUriString, CacheItem.CacheStatus.STOPPED);
                                        changedList = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its status as it is.
                            if (isPlayingThisList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(trackUriString, CacheItem.CacheStatus.STREAMING);
                                        changedList = true;
                                    } else {
                                        cacheService.setItemStatus(trackUriString, CacheItem.CacheStatus.PLAYING);
                                        changedList = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(trackUriString, CacheItem.CacheStatus.PAUSED);
                                    changedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the completeness check runs, with the same
                    // rules as above.
                    int listSize = playlist.size();
                    for (int trackIndex = 0; (trackIndex < listSize) && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String trackUriString = item.uri;
                            if (cacheService.hasItem(trackUriString)) {
                                CacheItem cacheItem = cacheService.getItem(trackUriString);
                                boolean deleteItem = false;
                                if (cacheItem.complete) {
                                    if (cacheEnabled) {
                                        boolean fileExists = cacheService != null &&
                                                trackUriString != null && trackUriString.length() > 0 &&
                                                new File(cacheService.getItemPath(trackUriString)).exists();
                                        if (!fileExists) {
                                            deleteItem = true;
                                        }
                                    } else {
                                        deleteItem = true;
                                    }
                                }
                                if (deleteItem) {
                                    cacheService.setItemComplete(trackUriString, false);
                                    changedList = true;
                                }
                            }
                        }
                    }
                }
            } else if ((playlist != null) && (cacheService == null)) {
                // the cache service has disappeared
            }
            // Any change sets this flag so the list is redrawn once at the end rather than per
            // track.
            return changedList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result was produced as a boolean by doInBackground; a cancelled task skips the
            // refresh even when records changed.
            Boolean changedList = (Boolean) result;
            if (!isCancelled() && changedList && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, takes the service from the binder, updates the seek bar, starts the blink when
     * paused, reconciles playlists and redraws the indicators from the stored modes. If the
     * service already holds the same non-empty playlist, the activity adopts the service's
     * instance so both share one index and state; if the service's list is null or empty, it
     * receives the activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder holds a reference to the service whose get() returns it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the elapsed-time label blink from the moment of connection.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Only a non-empty service list counts; an empty one is replaced by the
                    // activity's.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's object makes later index and mode changes on
                        // either side visible to both.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setRestartFlag(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        // The service gets this list so a later play or skip acts on what the
                        // screen shows.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setRestartFlag(false);
                    }
                    // A refresh waiting for the connection starts track 0 here.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Indicators come from the stored modes, which were the last ones chosen by the user.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service once bound and asks it for this screen's cache file; on disconnect
     * the flag and any load task are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file name is fixed per screen so each playlist keeps its own records.
            cacheService.requestCache("Audio215081_cache.dat");
        }

        // Disconnect clears the bound flag and forgets the load task; cacheService keeps its
        // reference.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring every one of them unless the service
     * is playing this activity's playlist, so another screen's playback leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so even errors from another list are not
            // shown here.
            if (Audio215081.this.isPlayingCurrentPlaylist()) {
                if ("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.STATE");
                    intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name and is parsed with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Paused shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) blinkController.start();
                            break;
                        // Playing refreshes the seek bar, which restarts the once-a-second
                        // updates, and shows the pause button.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // The blink is stopped and the label forced visible because a stop can
                            // leave it in its hidden phase.
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00 before duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time, shows play and ends the blink.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track
                            // placeholder, which is kept.
                            if (statusText != null &&
                                    !statusText.equals(Audio215081.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list so rows can reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is applied only while the bar exists, which is between
                    // onStart and onStop.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra(
                                "com.zenlavo.nonstop.EDM.music2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.zenlavo.nonstop.EDM.music2018.extra.NOW_PLAYING_TEXT");
                    // Non-empty text is shown, except that while the service is stopped it becomes
                    // "" unless the title is already the no_track placeholder.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(Audio215081.this.getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    } else {
                        // Empty or missing text shows the no_track placeholder.
                        nowPlayingText = Audio215081.this.getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title line; a broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra(
                            "com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; BlinkController decides
     * when it runs, and the state handlers start and stop it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the runs produce INVISIBLE, VISIBLE, INVISIBLE and
                // so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Phase of the blink: true means the next run shows the label.
     */
    private boolean blinkVisible = false;
    /**
     * Cached by onCreate and updatePlayPauseButtons; looked up again only while null.
     */
    private ImageButton play = null;
    private ImageButton pause = null;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, sync it with the service, redraw the list and indicators and hand it to the
     * service when appropriate; LOADED also saves it and refreshes the seek bar. NOT_LOADED
     * triggers an expansion, EXPANDED and ERROR_EXPANDING stop the animation, and other actions
     * and statuses are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the old one. A service without a list counts as playing this one.
                boolean isPlayingThisList = false;
                if (audioService == null) {
                    isPlayingThisList = false;
                } else {
                    if (audioService.getPlaylist() != null) {
                        isPlayingThisList = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        // A service holding no list takes the new one below.
                        isPlayingThisList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager's static current playlist holds the loaded result; null leaves
                // everything unchanged.
                Playlist currentPlaylist = Audio215081_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving right after loading writes the copy with the stored modes applied.
                    savePlaylist();
                    // True here implies a connected service, since only that branch can set it.
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                }
            } else if ("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resources, which
                // also saves it.
                expandPlaylist();
            } else if ("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same order and rules as the LOADED branch, without the save since expansion
                // already saved.
                boolean isPlayingThisList = false;
                if (audioService == null) {
                    isPlayingThisList = false;
                } else {
                    if (audioService.getPlaylist() != null) {
                        isPlayingThisList = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        isPlayingThisList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio215081_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back, so the spinner never stays running.
                stopRefreshAnimation();
            } else if ("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The failing step arrives as a PlaylistStatus name in the STATUS extra; a missing
                // extra is ignored.
                String statusString = intent.getStringExtra(
                        "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only a failed expansion needs handling here, because it is the one that
                    // started the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
