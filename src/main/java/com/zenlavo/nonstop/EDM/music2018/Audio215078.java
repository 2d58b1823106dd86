/*
 * Lists one playlist of audio tracks and controls its playback through a bound AudioService, with
 * per-track actions in a context menu. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by Audio215078_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new list and service playlist. onStart binds the service
 * and registers the receivers, and onStop undoes both. Controls send action intents to the
 * service, and its broadcasts reach AudioServiceReceiver, which updates the seek bar, times, title
 * and buttons. Shuffle and repeat modes persist in shared preferences, and setting a sound passes
 * write-settings and storage permission checks before SetRingtoneService starts.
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

/**
 * Basic audio activity.
 */
public class Audio215078 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one instance serves every instance of this activity; its only use here is the
     * material-theme check in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
    /**
     * -1 until onCreate looks up the app title index. The share actions pass it to
     * AppTitle.getTitle when no track text is available.
     */
    int titleIndex = -1;
    /**
     * The sound action waiting on a permission (1 ringtone, 2 notification, 3 alarm), with its
     * playlist index in the next field; both are -1 when nothing waits. They outlive the trip to
     * the write-settings screen and back through onActivityResult, and are reset to -1 once the
     * request completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; many
     * handlers below call getAdapter on it directly.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Replaced by applyTheme, which onCreate runs. iconColor tints play, pause, prev and next, the
     * title, both times and the shuffle and repeat indicators when active; tintColor tints those
     * indicators when inactive.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The refresh action, held only while the options menu shows it. It is null before the menu is
     * built or when needRefreshAction is false, and showRefreshAction then defers through
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * serviceBound is true from onServiceConnected until onStop or an unexpected disconnect;
     * serviceBinding is set when bindService is called and cleared only in onStop. onStart binds
     * only when both are false, so repeated starts without a stop don't bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until cacheConnection connects. While it is null the download and delete actions fall
     * back to starting AudioCacheService with an action intent, while the cancel and rank actions
     * do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Last text put in the track title bar. It is stored even when the view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up; non-null means a fetch
     * is under way. It is saved as a parcelable, and on recreation its presence makes onCreate
     * load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfo;
    /**
     * URI of the last stream whose status fetch ended with a null track. hasNewHtml refuses to
     * fetch that URI again, so onPrepareDialog shows an empty track for it instead.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True while track info dialog 2 is showing; its OK button and cancel clear it.
     * onSaveInstanceState reads the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every run of the blink runnable. The time view is shown when it was true and
     * hidden when it was false, so successive runs alternate the two.
     */
    private boolean blinkOn = false;
    /**
     * Created without a looper argument, so it binds to the thread that constructs the activity,
     * the main thread. Runnables posted to it switch dialogs and fill the track-info fields on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The activity's playlist: null until built in onCreate or adopted from a manager broadcast,
     * and replaced by the service's own instance in onServiceConnected when the two hold the same
     * playlist.
     */
    private Playlist playlist;
    private int rotation = -1;
    private View trackInfoView;
    /**
     * Content of track info dialog 2, filled by showTrackInfo or by the asset-failure fallback and
     * read by onPrepareDialog. Every one of them is saved and restored under the keys used in
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch behind progress dialog 3; cancelled when that dialog is cancelled and set back to
     * null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When true, the first track plays once the service connects (onServiceConnected) or once the
     * list is rebuilt with a connected service (refreshList). onCreate resets it to false.
     */
    private boolean pendingRefresh = false;
    private CacheLoadTask pendingCacheBinding;
    /**
     * Cancelled and dropped in onStop, so its loop over the playlist stops at the next isCancelled
     * check.
     */
    private CacheStatusTask cacheTask;
    private boolean retained = false;
    /**
     * playlistExpandable means the track list comes through Audio215078_PlaylistManager rather
     * than straight from resources; needRefreshAction keeps the refresh item in the options menu;
     * progressWhenReady means an expand began before that item existed. All three are saved and
     * restored.
     */
    private boolean playlistExpandable = false;
    private boolean needRefreshAction = false;
    private boolean progressWhenReady = false;
    private AudioService audioService;
    /**
     * Polls the service for the playing position once a second. It reschedules itself through the
     * seek bar only while the service reports playing, so a pause or stop ends the loop, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, and the time text shows
                    // 0:00 instead of a formatted position.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Connection to AudioService. onServiceConnected reconciles the activity's playlist with the
     * one the service already holds, so a service that kept playing while the activity was gone
     * keeps its own playlist and current track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder carries a reference to the service object itself, so from here on the
            // activity calls service methods directly as well as sending it intents.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The seek bar was disabled while unbound; now it can read duration and position and
            // start the once-a-second updater.
            updateSeekBar();
            // Paused playback blinks the current time, so a service found paused on connect starts
            // the blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes the activity's playlist, starting at position 0
                // and with the restart flag cleared.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestartFlag(false);
                }
                else
                {
                    // If the service already has the same playlist, use its instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance means index changes made by the service
                        // show in the list; the adapter is switched to that same object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestartFlag(false);
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A play requested before the service was bound starts now, from the first track.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators follow the modes saved in preferences, which getShuffleMode and
            // getRepeatMode read first.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(final ComponentName name) // Called on unexpected disconnect.
        {
            // audioService keeps its last value and serviceBinding stays true, so onStart won't
            // bind again while onStop still unbinds.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Once bound, the cache service is asked for this activity's cache file by name.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio215078_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(final ComponentName name) // Called on unexpected disconnect.
        {
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    /**
     * Blinks the current time while playback is paused: each run flips blinkOn and shows or hides
     * the view. The connection and receiver code start it on Paused and stop it on Preparing,
     * Stopped and Playing, forcing the view visible when it stops.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Order matters here: the controls are inflated before their buttons are looked up, the
     * RecyclerView gets its layout manager before refreshList may attach an adapter, and saved
     * state is read before the playlist branch, which uses showingTrackInfo and the pending fetch
     * to choose the saved playlist's maximum age.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio215078_activity_title);

        // The control bar comes from a stub and is inflated before any control lookup; without it
        // every button below is null and skipped.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking an id
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);

            final View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Cached in fields because updatePlayPauseButtons switches their visibility on every state
        // change.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size doesn't depend on its rows, so adapter changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleIndex == -1)
        {
            titleIndex = AppTitle.getTitleIndex(this);
        }

        // True when the state was saved mid-fetch; it forces the saved playlist's maximum age to 0
        // below.
        boolean startProgressView = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, or the value
            // comes back null, false or 0.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null)
            {
                startProgressView = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title bar text; setTrackTitle looks up the view itself if needed.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // Three paths: with the manager idle and the tracks expandable, a saved copy is requested;
        // with the manager idle and not expandable, the playlist is built here; with the manager
        // busy, the playlist stays null until its LOADED or EXPANDED broadcast arrives.
        if (!Audio215078_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215078_track_types, R.array.Audio215078_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved playlist up to one day old is accepted; with a dialog or fetch to
                // restore, 0 allows no age at all.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || startProgressView)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Not expandable: the four resource arrays give the tracks directly, the saved
                // modes are applied, and the list is filled at once without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio215078/playlist_692089_672437_215078";
                final Playlist.PlaylistExpander builder =
                    expander.addTracks(this, R.array.Audio215078_track_files,
                                           R.array.Audio215078_track_titles,
                                           R.array.Audio215078_track_descriptions,
                                           R.array.Audio215078_track_types);
                // AUTOMATIC load mode, the saved modes and the owner class go into the built
                // playlist, the same settings expandPlaylist seeds the manager with.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // A fresh start during a busy manager recomputes the flags; a recreation keeps the
            // restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio215078_track_types, R.array.Audio215078_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already running shows the refresh progress, deferred through
            // progressWhenReady if the menu isn't built yet.
            if (Audio215078_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // This ensures that the hardware volume keys control the media stream, rather than the ringer stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.setupAdLayout(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 tells applyTheme to take the color from the toolbar theme; onToolbarSwatchReady
        // repeats this with the swatch's accent.
        applyTheme(-1); // -1 means use the toolbar theme's color.
    }


    /**
     * Each entry encodes its action as the group id and the playlist index as the item id, which
     * onContextItemSelected decodes. Only valid indices get entries; track info needs a non-null
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index)
    {
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            final AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony()))
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the playlist index; an id of -1 or an
     * unknown group goes to the base class. Sound groups 1 to 3 first ensure the write-settings
     * permission, then the storage permission, and only then set the sound.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;
        final int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Example: group 1 at index 5 without write-settings access calls
                // requestWriteSettingsPermission(1, 5); after the settings screen,
                // onActivityResult calls requestStoragePermission(1, 5), which ends in
                // setAsSound(5, TYPE_RINGTONE).
                case 1: // Ringtone
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: // Notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: // Alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: // Share
                {
                    if (shareEnabled)
                    {
                        // The share intent is built only when the item exists; otherwise a toast
                        // explains and no activity is started.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String listening = describeItem(audioItem);
                                // describeItem returns empty when the item has neither title nor
                                // URI, so the app title fills in.
                                if (listening.length() == 0)
                                {
                                    listening = getString(R.string.listening_to, AppTitle.getTitle(this, titleIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listening);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: // Track Info
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Showing dialog 3 runs onCreateDialog's progress dialog and then
                            // onPrepareDialog, which starts the fetch for this item.
                            pendingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // Explicitly download, starting playback when done
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Live streams and non-downloadable items are skipped. A bound cache
                            // service downloads directly; otherwise the download goes to
                            // AudioCacheService as an intent with the autoplay extra on. Case 12
                            // below differs only in the last flag and the autoplay extra being
                            // false.
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri, false, true);
                                }
                                else
                                {
                                    final Intent intent =
                                        new Intent("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: // Explicitly download, but not playing when done.
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri, false, false);
                                }
                                else
                                {
                                    final Intent intent =
                                        new Intent("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download
                {
                    // Needs the bound cache service; unlike download and delete, cancel has no
                    // intent fallback.
                    if ((playlist != null) && (cacheService != null))
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: // Play
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: // Play this track now
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: // Pause this track
                {
                    // Acts only on the service's current track of this same playlist; any other
                    // row is ignored without feedback. Stop below uses the same guard.
                    if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(index))))
                    {
                        audioService.startPosition = 0;
                        audioService.setRestartFlag(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: // Stop this track
                {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(index))))
                    {
                        audioService.startPosition = 0;
                        audioService.setRestartFlag(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: // Rewind to the start
                {
                    // Rewind: the playing track of this playlist also seeks the service to 0, and
                    // for any track a bound cache service sets its rank to 0. The list redraws
                    // only when something changed, so with no cache service a non-current row
                    // changes nothing.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index)))
                        {
                            audioService.startPosition = 0;
                            audioService.setRestartFlag(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemRank(playlist.getEntry(index), 0);
                            }
                            changed = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemRank(playlist.getEntry(index), 0);
                                changed = true;
                            }
                        }
                        if (changed)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete download
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                final Intent intent =
                                    new Intent("com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio215078_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Up navigation to the parent is offered only with the material theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * permission is checked again rather than reading resultCode; when granted, the pending sound
     * action moves on to the storage permission, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) &&
                    (pendingItemIndex != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code, 50 included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Controls act through intents to the bound service; with no service, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over this playlist and starts from its current track, or from 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent =
                        new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent =
                        new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent =
                        new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist it rewinds; otherwise only the playlist's
                // cursor moves back and the list redraws, without playing. Next below mirrors this
                // with a MANUAL advance.
                if (isPlaylistPlaying())
                {
                    final Intent intent =
                        new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    final Intent intent =
                        new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode currentMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                switch (currentMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar when shareVisible; refresh stays only when the playlist
     * can be expanded, and a waiting progressWhenReady shows its progress now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            // Show the Share option on the menu bar.
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items leave handled false, so the base class also sees them; the repeat items
     * count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id)
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent =
                        new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll row is saved before expanding so refreshList can return to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text when it is prepared, skipping the
            // no_track placeholder, and appends the current item's URI for link items. Example:
            // text S with a link item at U gives the listening_to text for S, a space, then U.
            // Without a prepared service the playlist's current item is described, and the app
            // title is the last fallback.
            case R.id.share:
            {
                String listening = "";
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        (!(text.equals(getString(R.string.no_track)))))
                    {
                        listening = getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasLink())
                        {
                            if (listening.length() > 0)
                            {
                                listening += " ";
                            }
                            listening += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listening = describeItem(playlist.getCurrentItem());
                }
                if (listening.length() == 0)
                {
                    listening =
                        getString(R.string.listening_to, AppTitle.getTitle(this, titleIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list's scroll row and the playlist's playback state and current track, which
        // refreshList later reads back.
        savePosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track-info fields; dialog 3 starts the fetch whose result
        // replaces it with dialog 2.
        if (id == 2)
        {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // line and text only when its string is non-empty; otherwise all three are hidden so
            // no empty heading remains.
            if ((showingTrackInfo) &&
                (trackInfoView != null))
            {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text, letting the restored offset apply to its full height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null)
            {
                // A stream's status page is fetched unless this URI's last fetch ended with a null
                // track, in which case an empty track is shown straight away.
                if (audioItem.type.isLiveStream())
                {
                    if (hasNewHtml(audioItem.uri))
                    {
                        pendingTrackInfo = audioItem;
                        final HtmlFetchTask.HtmlFetchListener fetchListener =
                            new HtmlFetchTask.HtmlFetchListener()
                            {
                                @Override
                                public void taskStarted()
                                {
                                }

                                @Override
                                public final void taskFinished(final LoadedTrack track)
                                {
                                    showTrackInfo(audioItem, track);
                                }
                            };
                        final HtmlFetchTask htmlTask = new HtmlFetchTask(fetchListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, LoadedTrack.empty());
                    }
                }
                else
                {
                    pendingTrackInfo = audioItem;
                    final MetadataFetchTask.MetadataFetchListener fetchListener =
                        new MetadataFetchTask.MetadataFetchListener()
                        {
                            @Override
                            public void taskStarted()
                            {
                            }

                            @Override
                            public void taskFinished(final LoadedTrack track)
                            {
                                showTrackInfo(audioItem, track);
                            }
                        };
                    // A track stored in the assets is opened here and its descriptor handed to the
                    // task; any other track is fetched by URI.
                    if (audioItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetUri = audioItem.uri;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder, or a playlist still loading, leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null)
                            {
                                if (!"".equals(folder))
                                {
                                    assetUri = folder + "/" + assetUri;
                                }
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            assetTask.execute(afd);
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if (handler != null)
                            {
                                // Posted so the dialog switch happens after onPrepareDialog
                                // returns rather than while dialog 3 is still being prepared.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(fetchListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        trackInfoTitle = getString(R.string.track_has_no_title);
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleId = R.id.shuffle_mode_off;
                }
                final MenuItem subMenuItem = subMenu.findItem(shuffleId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            final SubMenu menuItems = repeatMenu.getSubMenu();
            if (menuItems != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem subMenuItem = menuItems.findItem(subMenuId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds passed to requestPermissions, and the index comes
     * from pendingItemIndex since the callback carries none. A denied or cancelled request does
     * nothing, and the pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear the pending operation.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only for an expandable playlist: the manager's status decides whether to expand again
        // (EXPANDED) or load the saved copy up to a day old (SAVED); other statuses leave the list
        // as it is.
        if (playlistExpandable)
        {
            AdController.onActivityRestart();
            final PlaylistStatus status = Audio215078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys match the reads in onCreate. The dialog's scroll offset is read only while dialog 2
        // shows; otherwise no offset is written and onCreate falls back to 0.
        if (pendingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) &&
            (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds with the START action and player type 0 when neither bound nor binding. The seek
        // bar update at the end only finds a service connected earlier; otherwise the bar stays
        // disabled until onServiceConnected updates it.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind only if not already bound or binding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent bindIntent = new Intent("com.zenlavo.nonstop.EDM.music2018.audio.action.START", null,
                                                 this, AudioService.class);
            bindIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and nulled in onStop, so the next
        // onStart registers a fresh one.
        if (serviceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager to save unless the manager is already
        // saving or expanding.
        if ((playlistExpandable) && (!Audio215078_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even one that never connected, and clears both
        // flags so the next onStart binds again.
        if (serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updateSeekBar read the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int primary, final int accent)
    {
        // -1 means no primary color; the accent still goes to applyTheme, which treats -1 as the
        // toolbar theme's color.
        if (primary != -1)
        {
            toolbarColor = primary;
            final LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
            {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view. Dialog 3 cancels its fetch on
        // cancel and removes itself, so the next showDialog(3) builds it afresh.
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder trackInfoAlertBuilder =
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                trackInfoAlertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int option)
                    {
                        showingTrackInfo = false;
                    }
                });
                trackInfoAlertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoAlertBuilder.create();
                break;
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for an item. For example, title T, artist A and year Y give "T (A,
     * Y)". A link item adds a space and its URI. An item with no title uses only its URI. The
     * result is wrapped in the listening_to string, or empty with neither, for the app's name.
     */
    private String describeItem(final AudioItem item)
    {
        String listening = "";
        if (item != null)
        {
            final String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                listening = itemTitle;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Missing parts drop out with their comma: album B and year Y with no artist give
                // T (B, Y), and only a year gives T (Y).
                if (hasArtist || hasAlbum || hasYear)
                {
                    listening += " (";
                    if (hasArtist)
                    {
                        listening += artist;
                        if (hasAlbum)
                        {
                            listening += ", " + album;
                        }
                        if (hasYear)
                        {
                            listening += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        listening += album;
                        if (hasYear)
                        {
                            listening += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        listening += year;
                    }
                    listening += ")";
                }
                if (item.hasLink())
                {
                    if (listening.length() > 0)
                    {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            }
            else
            {
                final String itemUri = item.uri;
                // No title, so use the item's URI if there is one.
                if ((itemUri != null) && (itemUri.length() > 0))
                {
                    listening = item.uri;
                }
            }
        }
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    private void setAsSound(final int index, final int soundType)
    {
        // Checks made before handing the job to SetRingtoneService: external storage must be
        // mounted, the index valid, the item not a live stream, and a ringtone needs telephony.
        // Each failure shows a toast; the playlist folder travels with the item so the service can
        // find asset tracks.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if ((audioItem != null))
                {
                    if (audioItem.type.isLiveStream())
                    {
                        final String streamOnly = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, streamOnly, Toast.LENGTH_LONG).show();
                    }
                    else if (!(hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        final String noTelephony = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, noTelephony, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String noStorage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, noStorage, Toast.LENGTH_LONG).show();
        }
    }

    private void applyTheme(final int color)
    {
        // -1 takes the primary color of the toolbar theme; with no toolbar theme iconColor keeps
        // its value. tintColor is the theme's secondary color, with iconColor passed in, and
        // equals iconColor without a theme.
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            iconColor = color;
        }
        tintColor = iconColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(iconColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(iconColor);
        }
        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(iconColor);
        }
    }

    private void showChoiceDialog(final String message,
                                  final DialogInterface.OnClickListener okListener,
                                  final DialogInterface.OnCancelListener cancelListener)
    {
        // okListener is attached to both buttons, so each listener passed in switches on the
        // button option to tell OK from Cancel.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no write-settings grant to ask for, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE means
        // none.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestStoragePermission(final int requestCode, final int index)
    {
        // Records the pending action first. Without the storage grant it shows a rationale dialog
        // when the platform asks for one, then requests the permission with the sound kind as
        // request code, finishing in onRequestPermissionsResult; with the grant it sets the sound
        // now and clears the pending action.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public final void onClick(final DialogInterface dialog, final int option)
                                     {
                                         switch (option)
                                         {
                                             case DialogInterface.BUTTON_POSITIVE:
                                             {
                                                 // User clicked OK button
                                                 ActivityCompat.requestPermissions(Audio215078.this,
                                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingRequestCode);
                                                 break;
                                             }
                                             case DialogInterface.BUTTON_NEGATIVE:
                                             // User clicked Cancel button
                                             default:
                                             {
                                                 pendingRequestCode = -1;
                                                 pendingItemIndex = -1;
                                                 break;
                                             }
                                         }
                                     }
                                 }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    // Doesn't match any of the sound types.
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // Asks the user to open the system write-settings page; the answer returns in
        // onActivityResult as request 50. Cancel or dismissal clears the pending action.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int option)
                    {
                        switch (option)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app alone.
                                final Uri uri = Uri.parse("package:" + "com.zenlavo.nonstop.EDM.music2018");
                                grantIntent.setData(uri);
                                startActivityForResult(grantIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            // User clicked the Cancel button
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
            );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, keep the user's shuffle and repeat,
     * update the service and refill the list; LOADED also saves it. NOT_LOADED triggers an expand,
     * and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when a service is bound and holds
                // either no playlist or one the same as the old list.
                boolean playlistMatches = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    playlistMatches = false;
                }
                final Playlist.RepeatMode playlistRepeatMode = Audio215078.this.getRepeatMode();
                final Playlist.ShuffleMode playlistShuffleMode = Audio215078.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio215078_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // The field is assigned first because updateServicePlaylist compares the
                    // service's list with it.
                    updateServicePlaylist(playlist);
                    refreshList();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // The playlist is now up to date, so save it.
                    savePlaylist();

                    // playlistMatches being true implies the service is non-null.
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist resumes the time blink.
                    if ((audioService != null) && isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatches = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    playlistMatches = false;
                }
                final Playlist.RepeatMode playlistRepeatMode = Audio215078.this.getRepeatMode();
                final Playlist.ShuffleMode playlistShuffleMode = Audio215078.this.getShuffleMode();
                final Playlist newPlaylist = Audio215078_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expand is over, so the refresh progress ends whether or not a playlist came
                // back.
                hideRefreshAction();
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The extra must name a PlaylistStatus constant; valueOf throws on any other
                    // text.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Ignores every broadcast unless the service holds this same playlist, so playback of
            // another playlist leaves these controls alone.
            if (isPlaylistPlaying())
            {
                if ("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateName = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.STATE");
                    intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
                    // valueOf needs a state name in the extra; a null or unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing: show the new title and the pause button, stop blinking and
                        // reset progress to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped: progress back to 0:00, play button shown, blinking stopped, and
                        // any title other than the no_track text blanked.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) &&
                                (!(statusText.equals(getString(R.string.no_track)))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: show play and blink the time until another state stops it.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                            break;
                        }
                    }
                    // Rows redraw so the list shows the new state of the playing track.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        final int seekPosition = intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String playingString = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while stopped with a real title showing, the
                    // title is blanked instead.
                    if ((playingString == null) || (playingString.length() == 0))
                    {
                        playingString = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) &&
                             (!(statusText.equals(getString(R.string.no_track))))))
                        {
                            playingString = "";
                        }
                    }
                    setTrackTitle(playingString);
                }
                else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR".equals(action))
                {
                    final String errorMessage = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void setTrackTitle(final String text)
    {
        // Stored even when no view exists, so the text is saved and restored with the activity
        // state.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void showTrackInfo(final AudioItem itemInfo, final LoadedTrack track)
    {
        // Called from the fetch listeners. The task fields are cleared at once so a later cancel
        // doesn't touch a finished task, and the dialog work is posted to the UI thread. Example:
        // a stream item titled R whose track reports song S gets the title R, a blank line, then
        // S.
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // A track is treated as having data only when it is non-null and is not the
                    // object returned by LoadedTrack.empty(); the comparison is by reference. A
                    // file's tags carry no stream status.
                    if ((track != null) && (track != LoadedTrack.empty()) && itemInfo.type.isLiveStream())
                    {
                        final String line_separator = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = itemInfo.title + line_separator + line_separator + track.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = itemInfo.title;
                        }
                        // A non-zero status counts as online; the next lines add current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        String shoutcastStatus = (track.status != 0) ?
                            getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastStatus += line_separator + getString(R.string.metadata_current_listeners,
                                                                      track.currentListeners, track.uniqueListeners);
                        shoutcastStatus += line_separator + getString(R.string.metadata_peak_listeners, track.peakListeners);
                        shoutcastStatus += line_separator + getString(R.string.metadata_max_listeners, track.maxListeners);
                        shoutcastStatus += line_separator + getString(R.string.metadata_bitrate, track.bitrate);

                        trackInfoShoutcast = shoutcastStatus;
                    }
                    else
                    {
                        trackInfoTitle = itemInfo.title;
                        trackInfoShoutcast = "";
                    }
                    // A file's tags; a stream has none, so onPrepareDialog hides those sections.
                    trackInfoArtist = (track != null) ? track.artist : "";
                    trackInfoAlbum = (track != null) ? track.album : "";
                    trackInfoYear = (track != null) ? track.year : "";
                    trackInfoDescription = itemInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose status page failed is not fetched again.
                    if (track == null)
                    {
                        lastTrackInfoHtml = itemInfo.uri;
                    }
                }
            });
        }
    }

    /** The track-info callbacks' way into showTrackInfo. */
    static void onTrackInfoLoaded(final Audio215078 activity, final AudioItem itemInfo, final LoadedTrack track)
    {
        activity.showTrackInfo(itemInfo, track);
    }

    /**
     * The first step of the track-info callbacks, as of showTrackInfo: the fetch is over, so
     * neither a cancel nor a saved state refers to it.
     */
    static void clearPendingTrackInfo(final Audio215078 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackInfo = null;
    }

    /** The track-info fields are filled: the dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio215078 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /** No view but the dialog shows the track info, and showDialog(2) prepares it. */
    static void refreshTrackView(final Audio215078 activity)
    {
    }

    private void updateServicePlaylist(final Playlist newPlaylist)
    {
        // Callers assign the field first, so playlist equals newPlaylist here and the merge runs
        // only when the service holds a different instance. A service list with other content is
        // left untouched; otherwise the playing track's index carries over. Example: the service's
        // index 3 still holds its current item, so 3 is set on the new list; if not, the item is
        // looked up by identity, then by URI.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.beginMerge();
                if (!serviceList.isSameInstance(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())))
                    {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index); // Set to current playing track in the updated playlist.
                    }
                }
                // Make sure the copy we're using has the latest playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFile(final String uri)
    {
        // False when the cache service is unbound or the URI is empty; otherwise whether the file
        // at its cache path exists.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
            new File(cacheService.getItemPath(uri)).exists();
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String status)
    {
        // Sets the mode on both playlists and shuffles each once; a service holding the same
        // instance isn't shuffled twice. The mode is committed to the preferences getShuffleMode
        // reads, and a non-empty status shows as a toast.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle the service playlist if it isn't the same one as the current one.
                if (!((playlist != null) &&
                    (servicePlaylist.isSameInstance(playlist))))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(mode);
        final SharedPreferences prefs =
            getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0))
        {
            showToast(status);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String status)
    {
        // The service gets the mode through its setter and the activity's playlist directly; the
        // saved REPEAT_MODE is what getRepeatMode reads.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);
        final SharedPreferences prefs =
            getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0))
        {
            showToast(status);
        }
    }

    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void showToast(final String message)
    {
        // One Toast is reused, so quick successive messages replace its text rather than queuing
        // several toasts.
        if ((message != null) &&
            (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(final int index)
    {
        // Moves the playlist's cursor, then plays only if the adapter has the row and a service is
        // connected; otherwise the cursor move is the only effect. Nulling the title view makes
        // updateSeekBar refresh the title, and a service not marked bound is bound with the same
        // intent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestartFlag(false);

            final Intent playTrackIntent =
                new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX", index);
            startService(playTrackIntent);

            trackTitleView = null; // Force text update;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void refreshList()
    {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
        // savePosition stored. A pending refresh plays the first track when the service is
        // stopped, or paused on a different playlist; the flag clears once a service and playlist
        // exist.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio215078));
            }
            else
            {
                final AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // The activity's own preferences, the same store savePosition writes listIndex to; 0
            // is used when nothing was saved.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final int savedIndex =
                    prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            if ((pendingRefresh) &&
                (playlist != null) && (audioService != null))
            {
                final boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                        (!(playlistMatches))))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, which means no row is fully visible, for example in
     * an empty list, is stored as 0. The playback state name and current track index, which may be
     * -1, are saved alongside it.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        final int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // Playing here means the service holds a playlist the same as this one, whatever its play
        // state; paused and stopped count too.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private String getSoundTypeName(final int type)
    {
        // Only the three RingtoneManager types used by setAsSound have names; any other throws.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * maxAgeMilliSecs limits how old a saved copy may be.
     */
    private void loadPlaylist(final long maxAgeMilliSecs)
    {
        // The manager gets the file name and age limit; its replies are the manager broadcasts
        // registered in onStart.
        final Intent intent = new Intent("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.LOAD", null,
                                         this, Audio215078_PlaylistManager.class);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", "Audio215078_playlist.json");
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager's current playlist with the storage key, modes and owner but adds no
        // tracks here; the track arrays go by resource id, the result is saved after expanding,
        // and the refresh progress shows until EXPANDED or ERROR_EXPANDING.
        final Intent intent = new Intent("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio215078_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio215078/playlist_692089_672437_215078";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio215078_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215078_track_files);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215078_track_titles);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215078_track_descriptions);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215078_track_types);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", "Audio215078_playlist.json");
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist()
    {
        // The playlist reaches the manager through its static current-playlist slot; the intent
        // carries only the file name.
        final Intent intent = new Intent("com.zenlavo.nonstop.EDM.music2018.Audio215078.PlaylistManager.action.SAVE", null,
                                         this, Audio215078_PlaylistManager.class);
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME", "Audio215078_playlist.json");
        Audio215078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved name gives the mode, SEQUENTIAL when none is saved; the playlist and service
        // fallbacks run only when prefs is null. valueOf throws if the stored name isn't a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs =
            getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs =
            getSharedPreferences("com.zenlavo.nonstop.EDM.music2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        // Shuffle on uses the active icon color; off restores the plain drawable with the inactive
        // tint.
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setRepeatIndicator(final Playlist.RepeatMode mode)
    {
        // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active icon
        // color, OFF and any other mode the inactive tint.
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view as the progress sign; before the menu exists the
        // request waits in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Show it once the menu item exists.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up afresh on every call. The bar is enabled only while the service holds this
        // playlist; a prepared service sets the maximum to the duration, fills both times and
        // starts the updater if playing, and a user drag seeks the service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1)
                    {
                        final String totalTimeString = TimeFormatter.format(duration);
                        setTotalTime(totalTimeString);
                    } else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The updater keeps itself going from here while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser)
                    {
                        // Only user drags seek; progress set by the updater or broadcasts doesn't
                        // reach the service.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar)
                    {
                    }


                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playVisible)
    {
        // Pause shows only when asked for playing and the service holds this playlist; play shows
        // in every other case, so one of the two is visible.
        boolean playing = false;
        if (playVisible && isPlaylistPlaying())
        {
            playing = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(final String uri)
    {
        // True for a non-null URI other than the last stream whose fetch ended with a null track.
        return ((uri != null) && (!(uri.equals(lastTrackInfoHtml))));
    }

    private static String getEventName()
    {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int index)
    {
        // Negative indices are ignored.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags in line with playback; the
     * activity field must be set before execute. It returns a Boolean telling whether anything
     * changed, and onPostExecute redraws the list when it did and the task wasn't cancelled.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio215078 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean result;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                final boolean keepCacheOnExit = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist isn't the service's, a placeholder stands in for the
                    // current item.
                    final AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on each item, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean audioPlaying = item.sameAs(current);
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem matchingItem = activity.cacheService.getItem(uri);
                                // A complete mark is cleared when the cache isn't kept or the file
                                // is gone. Example: keepCacheOnExit true with the cached file
                                // present leaves it; either false or missing clears it.
                                if (matchingItem.complete &&
                                    (!keepCacheOnExit || !activity.isCachedFile(uri)))
                                {
                                    activity.cacheService.setItemComplete(uri, false);
                                    result = true;
                                }
                                final CacheItem.CacheStatus status = matchingItem.status;
                                // Queued items download in the background when auto-download is
                                // on, except streams and non-downloadable items.
                                if (autoDownload &&
                                    (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                    (status == CacheItem.CacheStatus.STREAMING)) &&
                                    ((!playlistPlaying) || (!audioPlaying)))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service sets nothing.
                            if (playlistPlaying &&
                                (audioPlaying))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) &&
                                activity.cacheService.getItem(uri).complete &&
                                (!keepCacheOnExit || !activity.isCachedFile(uri)))
                            {
                                activity.cacheService.setItemComplete(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else
            {
                result = false;
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground returns a boxed boolean on every path, so the cast holds.
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
