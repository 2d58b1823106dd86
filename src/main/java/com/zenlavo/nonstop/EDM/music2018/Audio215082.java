/*
 * Drives a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar for a bound AudioService. The playlist is either built directly
 * from string-array resources in onCreate or requested from the PlaylistManager service, whose
 * LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts reach PlaylistManagerReceiver, which installs
 * the new Playlist, syncs it into the service and redraws the list. Playback news flows back
 * through AudioServiceReceiver, which acts only while the service plays this screen's playlist.
 * onStart binds the service and registers the receivers, and onStop undoes both, so the playlist,
 * audioService and cached view fields are shared by the callbacks in between. Context-menu actions
 * cover caching, playback, a track-info dialog fed by background fetch tasks, and setting a track
 * as a ringtone, notification or alarm sound after a write-settings step and then a
 * storage-permission step.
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

/**
 * Implements the adapter's listener interfaces, so a row tap arrives at onItemClick, which plays
 * that row, and a long press arrives at onCreateContextMenu with the row's playlist index.
 */
public class Audio215082
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

  /**
   * Request codes that travel through requestPermissions and permissionRequestCode;
   * onRequestPermissionsResult and requestStoragePermissionFor map each one back to a
   * RingtoneManager type, for example 2 to TYPE_NOTIFICATION.
   */
  private final static int PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE = 1;
  private final static int PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
  private final static int PERMISSION_REQUEST_WRITE_SETTINGS_ALARM = 3;

  /**
   * Used by isParentReachable to test whether the activity's theme is a "material" one.
   */
  private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
  private static boolean initialized = true;

  /**
   * -1 means no title chosen yet; onCreate fills it from AppTitle, and the share actions pass it
   * to AppTitle.getTitle when a track gives no text.
   */
  int titleIndex = -1;

  /**
   * Last text given to setTrackTitle; it is saved and restored with instance state and compared
   * with the no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * The pending ringtone action, kept across the confirm dialog, the system settings screen and
   * the permission callback; -1 in both fields means nothing is pending, and every outcome resets
   * them.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private Toast toast = null;
  /**
   * Both tints are replaced by applyToolbarColors from onCreate; the inactive tint marks shuffle
   * and repeat indicators that are off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private int toolbarColor;
  /**
   * Set true on connect and false on disconnect or in onStop; playTrack binds again when it is
   * false.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared only in onStop, so it stays true after the
   * connection arrives and tells onStop that there is a binding to undo.
   */
  private boolean serviceStarting = false;
  /**
   * Each flag gates one context-menu entry and its handler; shareMenuEnabled gates the share item
   * of the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on every blink tick; a tick shows the time when it is true and hides it otherwise, so
   * ticks alternate.
   */
  private boolean blinkOn = false;
  /**
   * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
   * resets it to false.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Cancelled and dropped in onStop.
   */
  private Audio215082.CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private MenuItem refreshItem;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and restored
   * with instance state.
   */
  private boolean needRefresh;
  /**
   * True when the track resources describe a playlist that PlaylistManager must load or expand;
   * onRestart and onStop act only when it is set.
   */
  private boolean playlistExpandable;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * applies it once refreshItem is found.
   */
  private boolean progressWhenReady;

  /**
   * Created during construction of the activity, so posts to it run on the activity's thread;
   * fetch-task callbacks use it for all dialog and view work.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display recorded in onCreate, or -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Reconciles the two playlists on every connect: an empty service playlist receives ours, a
   * matching one replaces ours, and a different one is left playing untouched.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName classname, IBinder service) {
      // The binder carries a reference to the running service; the activity then calls the service
      // directly instead of only through intents.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A paused track blinks its time.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // audioService is re-checked after the cast because the reference taken from the binder may
      // be null.
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setRestartFlag(false);
        } else {
          // Adopting the service's instance brings its current index and playback state into the
          // UI, and the adapter is pointed at the same object so its rows match the service.
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.startPosition = 0;
            audioService.setRestartFlag(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(svcPlaylist);
          }
        }
        // A refresh that arrived before the service connected starts playback here, once there is
        // a service to play on.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      serviceBound = false;
    }
  };

  /**
   * On connect the cache service is asked for CACHE_FILENAME; on disconnect the cache load task is
   * dropped together with the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName classname, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.requestCache(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      cacheServiceBound = false;
      cacheLoadTask = null;
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible; startTimeBlink and
   * stopTimeBlink start and stop the ticks.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once per second and reschedules itself only while the service
   * reports playing, so a pause or stop ends the loop without extra bookkeeping.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      int n;
      if (audioService != null) {
        if (seekBar != null) {
          n = audioService.getPosition();
          // -1 means the service has no position; the label then reads "0:00".
          if (n != -1) {
            seekBar.setProgress(n);
            setCurrentTime(TimeFormatter.format(n));
          } else {
            seekBar.setProgress(n);
            setCurrentTime("0:00");
          }
          // postDelayed on the seek bar ties the next poll to that view; onStop drops the seekBar
          // field, and the next updateSeekBar looks it up again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item. It is the title, then artist, album and year in
   * parentheses, joined by ", " with blanks skipped. For example, title "Intro", artist "DJ" and
   * album "Live" give "Intro (DJ, Live)"; with only the album set it is "Intro (Live)". A titled
   * item whose hasLink is true also gets its URL after a space. The result is wrapped in
   * listening_to; a null item, or one with neither title nor URL, gives an empty string, for the
   * app's name.
   */
  private String describeTrack(final AudioItem item) {
    String title;
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.hasLink()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
      } else {
        // Fall back to the track's URL when it has no title.
        title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
      }
    } else {
      title = "";
    }
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * Second step of the ringtone chain. The type and index are stored first so the asynchronous
   * permission callback can find them. With storage permission already granted the action runs at
   * once and the pending state is cleared; otherwise a rationale dialog is shown when the platform
   * asks for one, or the permission is requested directly, and onRequestPermissionsResult
   * continues with type as the request code.
   */
  private void requestStoragePermissionFor(final int type, final int index) {
    permissionRequestCode = type;
    permissionRequestIndex = index;
    if (ContextCompat
        .checkSelfPermission(this, storagePermission) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this, storagePermission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                              switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still equals the type passed in, so the
                                // result callback maps it back to the same RingtoneManager type.
                                ActivityCompat
                                    .requestPermissions(Audio215082.this,
                                        new String[] {storagePermission},
                                        permissionRequestCode);
                                break;

                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                // Cancel, or any other button, abandons the action; clearing both
                                // fields keeps onActivityResult from resuming it later.
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                final DialogInterface dialog) {
                              permissionRequestCode = -1;
                              permissionRequestIndex = -1;
                            }
                          });
      } else {
        // No rationale needed: the request goes straight out with type as its code.
        ActivityCompat
            .requestPermissions(this, new String[] {storagePermission},
                                type);
      }
    } else {
      // Already granted: the request code selects the RingtoneManager type; a code outside the
      // three constants does nothing, and the pending state is cleared either way.
      switch (type) {
      case PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE:
        setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION:
        setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_REQUEST_WRITE_SETTINGS_ALARM:
        setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      permissionRequestCode = -1;
      permissionRequestIndex = -1;
    }
  }

  /**
   * Asks PlaylistManager to load the playlist from its JSON file, passing maxAge in milliseconds
   * as the extra's name states; onCreate passes one day, or 0 while restoring track info. The
   * reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
   * which triggers expandPlaylist.
   */
  private void startPlaylistLoad(final long maxAge) {
    final Intent svc = new Intent(
        "com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.LOAD",
        null,
        this,
        Audio215082_PlaylistManager.class
      );
    svc.putExtra(
        "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
        "Audio215082_playlist.json"
      );
    svc.putExtra(
        "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge
      );
    startService(svc);
  }

  /**
   * Set to null when the cache service disconnects.
   */
  private CacheLoadTask cacheLoadTask;

  /**
   * Fills the track-info strings for a playlist item, with stream statistics when a LoadedTrack is
   * given. A nonzero status selects the online text. For example, an item titled "Radio" with song
   * title "Tune" gives "Radio", two line separators, then "Tune". Artist, album and year are
   * cleared because this path has no file tags, and the description always comes from the item.
   */
  private void setTrackInfoFields(final AudioItem item,
                                  final LoadedTrack track) {
    final String sep = System.getProperty("line.separator");

    // LoadedTrack.empty() is compared by identity, so passing it is treated the same as passing
    // null and clears the stream section.
    if (track != null && track != LoadedTrack.empty()) { // show shoutcast metadata
      if (track.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + sep + sep + track.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = (track.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                           sep +
                           getString(R.string.metadata_current_listeners,
                                     track.currentListeners,
                                     track.uniqueListeners) + sep +
                           getString(R.string.metadata_peak_listeners,
                                     track.peakListeners) + sep +
                           getString(R.string.metadata_max_listeners,
                                     track.maxListeners) + sep +
                           getString(R.string.metadata_bitrate,
                                     track.bitrate);
    } else { // flush shoutcast metadata
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends a fetch: the task and pending item are cleared at once, and the dialog swap is posted to
   * handler so it runs on the activity's thread whatever thread calls this.
   */
  void onTrackInfoLoaded(final AudioItem item,
                             final LoadedTrack track) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      // removeDialog discards the wait dialog so a later showDialog builds it anew; showDialog for
      // the info dialog then runs onPrepareDialog, which reads the fields set just before.
      handler.post(new Runnable() {
                     @Override
                     public void run() {
                       removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                       setTrackInfoFields(item, track);
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(DIALOG_SHOW_TRACK_INFO);
                       hasNewHtml(item.uri);
                     }
                   });
    }
  }

  /**
   * SEQUENTIAL and unknown modes restore the plain shuffle icon with the inactive tint; SHUFFLE
   * keeps the current drawable and only switches to the active tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {
    final ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (img != null) {
      switch (shuffle) {
      case SEQUENTIAL:
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the screen's playlist and to the service's, updates the indicator,
   * stores the mode name under PREF_PLAYLIST_MODE so getShuffleMode returns it later, and shows
   * msg when it is not empty.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffle,
                               final String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() :
                           null;
    // When the service holds the very same object, it was already shuffled above; the
    // isSameInstance test keeps it from being reordered a second time.
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !svcPlaylist.isSameInstance(playlist) : true)) {
        svcPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffle);
    // commit writes the preference synchronously, so getShuffleMode sees the new value at once.
    final SharedPreferences prefs =
        getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) showToast(msg);
  }

  /**
   * OFF and unknown modes show the repeat icon with the inactive tint; ONE_TRACK switches to the
   * repeat-one icon and ALL_TRACKS keeps the repeat icon, both with the active tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    final ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
    if (img != null) {
      switch (repeatMode) {
      case OFF:
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the repeat mode on the service first, then on the local playlist, updates the indicator
   * and stores the mode name under PREF_REPEAT_MODE for getRepeatMode; msg is shown when not
   * empty.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                             final String msg) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    final SharedPreferences prefs =
        getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) showToast(msg);
  }

  /**
   * Both buttons share clickListener, so it must switch on the button id; dismissal by back or
   * outside touch goes to cancelListener instead of a button.
   */
  private void showConfirmDialog(final String promptText,
                                 final DialogInterface.OnClickListener clickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(promptText)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button is shown only when showPause is true and the service plays this screen's
   * playlist. For example, showPause true while the service plays another list still shows play.
   * The buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(final boolean showPause) {
    boolean enabled = showPause && isPlayingCurrentPlaylist();

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (enabled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (enabled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Asks the cache service for the item's local path and checks that the file exists; without a
   * bound cache service or a URL the answer is false.
   */
  private boolean isCachedFile(final String url) {
    boolean isCached = false;
    if (audioCacheService != null && url != null && url.length() > 0) {
      String filePath = audioCacheService.getItemPath(url);
      isCached = new File(filePath).exists();
    }
    return isCached;
  }

  /**
   * Saved and restored with instance state; volatile because it may be read off the activity's
   * thread.
   */
  volatile String lastHtml;

  /**
   * True when uri is non-null and differs from lastHtml; while lastHtml is null, any non-null uri
   * counts as new.
   */
  private boolean hasNewHtml(final String uri) {
    boolean isNew = false;
    if (uri != null) {
      if (!uri.equals(lastHtml)) {
        isNew = true;
      }
    }
    return isNew;
  }

  /**
   * First step of the ringtone chain when the app cannot write system settings. OK opens the
   * system write-settings screen with request code 50, and onActivityResult re-checks the
   * permission and continues with the storage step; Cancel or dismissal clears the pending action.
   */
  private void requestWriteSettingsPermission(final int type,
                                              final int index) {
    permissionRequestCode = type;
    permissionRequestIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's entry.
                            intent.setData(Uri.parse("package:com.zenlavo.nonstop.EDM.music2018"));
                            startActivityForResult(
                                intent,
                                50
                                );
                            break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                          permissionRequestCode = -1;
                          permissionRequestIndex = -1;
                        }
                      });
  }

  /**
   * Hands pls to the service while carrying over the service's current track. When the service's
   * list is a different instance but the same playlist, the current index is located in pls and
   * copied over, and the service's playback state is copied too; the new list is then installed in
   * the service. A service playing some other playlist is left alone.
   */
  private void syncPlaylistWithService(final Playlist pls) {
    if (audioService != null && pls != null) {
      final Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.beginMerge();
        // If the UI's playlist is the one being played, keep its current index;
        // otherwise carry the service's current track over to the new playlist.
        if (!svcPlaylist.isSameInstance(playlist)) {
          // A service playlist that is not the same playlist as pls makes the method return here,
          // before setPlaylist.
          if (!svcPlaylist.isSamePlaylist(pls)) {
            return;
          }
          // The service's index is trusted only if the item at it is still the service's current
          // item; otherwise the item is searched in pls, first as an item and then by URI. For
          // example, a track that moved from index 3 to 5 is found at 5.
          int currentTrackIndex = svcPlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 ||
              !AudioItem.areSame(svcPlaylist.getItem(currentTrackIndex),
                                 audioService.getCurrentItem())) {
            AudioItem currItem = audioService.getCurrentItem();
            if (currItem != null) {
              currentTrackIndex = pls.indexOf(currItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = pls.indexOfUri(currItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // An index of -1, or one outside pls, leaves pls's current index as it was.
          if (pls.isValidIndex(currentTrackIndex)) {
            pls.setCurrentIndex(currentTrackIndex);
          }
        }
        // Copying the state lets savePosition store the service's actual state with the new list.
        pls.playbackState = audioService.getState();
      }
      // startPosition 0 makes the next play of the new list start from the beginning of a track.
      audioService.setPlaylist(pls);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reuses one Toast, replacing its text on each call, instead of creating a new one per message;
   * null or empty messages show nothing.
   */
  private void showToast(final String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Starts SetRingtoneService for the item at index with the RingtoneManager type, after checking
   * in order: external storage mounted, a playlist, a valid item, not a live stream, and for
   * ringtones a phone device. Each failed check shows its own long toast and starts nothing. The
   * service's answer arrives as a broadcast for SetRingtoneReceiver.
   */
  private void setAsRingtoneOrSound(final int index,
                                    final int type) {
    final String state = Environment.getExternalStorageState();
    // The media-mounted check comes first, so no other check runs without storage.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // getTypeName names the sound type in the message; it throws for any type other than the
          // three RingtoneManager types the callers pass.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream,
                                     getTypeName(type)),
                           Toast.LENGTH_LONG).show();
          } else {
            boolean ok = true;
            // Only ringtones need a phone radio; notification and alarm sounds go ahead on other
            // devices.
            if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
              ok = false;
            }
            if (ok) {
              // The playlist folder is sent along with the item, since the item's URI may be
              // relative to it.
              final Intent intent =
                  new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_FOLDER",
                              playlist.folder);
              intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast
              .makeText(this,
                        R.string
                            .error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up on first use; onStop does not drop this one.
   */
  private void setTotalTime(final String timeString) {
    if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setText(timeString);
  }

  /**
   * Recomputes the active and inactive tints and applies them to the controls. contentColor -1
   * means none was supplied: the toolbar theme's primary color is used, and without such a theme
   * activeColor keeps its previous value. The inactive tint is the theme's secondary color, or
   * equals the active one when there is no theme.
   */
  private void applyToolbarColors(final int contentColor) {
    if (contentColor == -1) {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      activeColor = contentColor;
    }
    // Starts equal to the active tint so that, with no toolbar theme, indicators are tinted like
    // the other controls.
    this.inactiveColor = activeColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }
    // Play, pause, previous, next and both time labels take the active tint.
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) text.setTextColor(activeColor);
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) text.setTextColor(activeColor);
    ImageView btn = (ImageView)findViewById(R.id.prev);
    if (btn != null) btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView)findViewById(R.id.next);
    if (btn != null) btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    // The indicators are reset to the inactive tint; updateModeIndicators sets the tint for the
    // current mode.
    btn = (ImageView)findViewById(R.id.indicator_shuffle);
    if (btn != null) btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView)findViewById(R.id.indicator_repeat);
    if (btn != null) btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    text = (TextView)findViewById(R.id.time_total);
    if (text != null) text.setTextColor(activeColor);
  }

  /**
   * Looks the label up on first use; the blink controller toggles this same view.
   */
  private void setCurrentTime(final String timeString) {
    if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(timeString);
  }

  /**
   * Plays the row at index: sets the current index, takes the item from the adapter, and only with
   * both an item and a service installs the playlist in the service and sends the play intent with
   * the track index. An unbound service is bound again so the connection callback refreshes the
   * seek bar; a bound one refreshes it here.
   */
  private void playTrack(final int index) {
    AudioItem item;

    if (playlist != null) playlist.setCurrentIndex(index);
    // The item comes from the adapter, not from playlist, so a missing adapter means nothing
    // plays.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setRestartFlag(false);
      // The play request goes through startService even though the service object is at hand, so
      // it also starts the service.
      final Intent intent = new Intent(
        audioService.getActionPlay(), null, this, audioService.getClass()
      );
      intent.putExtra(
        "com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX", index
      );
      startService(intent);
      // Dropping the cached title view makes updateSeekBar fetch the new now-playing text through
      // setTrackTitle.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Always gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Label used inside toast messages; any type other than the three RingtoneManager constants
   * throws IllegalArgumentException.
   */
  private String getTypeName(final int type) {
    switch (type) {
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);

    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);

    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);

    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the title still reaches saved
   * instance state.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * Asks PlaylistManager to rebuild the playlist from the track resource arrays. A Playlist built
   * without tracks but with the storage key and the stored modes is published as the manager's
   * current playlist, then EXPAND is sent with the resource ids and SAVE_AFTER_EXPANDING set.
   * Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    final Intent svc = new Intent(
      "com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio215082_PlaylistManager.class
    );
    // storageKey and ownerClassName match those used in onCreate, so both paths build a playlist
    // under the same identity.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio215082/playlist_692089_672437_215082";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The manager reads this published playlist, so it must be set before startService.
    Audio215082_PlaylistManager.setCurrentPlaylist(expander.build());
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID",
                 R.array.Audio215082_track_files);
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID",
                 R.array.Audio215082_track_titles);
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                 R.array.Audio215082_track_descriptions);
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                 R.array.Audio215082_track_types);
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                 "Audio215082_playlist.json");
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svc);
    // Shows progress now, or on the next menu build when the refresh item does not exist yet.
    showRefreshAction();
  }

  /**
   * Stores the first fully visible row in the activity's own preferences, separate from the
   * COMPONENT_NAME file; refreshList scrolls back to it. With a playlist it also stores the
   * playback state name and the current index.
   */
  private void savePosition() {
    if (layoutManager != null) {
      // NO_POSITION, such as an empty list, is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) index = 0;
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Reads the stored repeat mode, defaulting to OFF. While preferences are available the result is
   * never null, so the fallback to the playlist, the service or OFF only runs without them. A
   * stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs =
        getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);
    if (prefs != null) {
      String repeatModeName = prefs.getString(PREF_REPEAT_MODE,
                                              Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else if (audioService != null) repeatMode = audioService.getRepeatMode();
      else repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and
   * fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs =
        getSharedPreferences(COMPONENT_NAME, MODE_PRIVATE);
    if (prefs != null) {
      String playlistModeName = prefs.getString(PREF_PLAYLIST_MODE,
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Compares with isSamePlaylist rather than identity, so a reloaded copy of the same list still
   * counts; most UI updates and every AudioServiceReceiver action depend on this test.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below API 23 (M) writing settings needs no runtime grant, so the answer is true; from M on it
   * asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canDo = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canDo = Settings.System.canWrite(this);
    }
    return canDo;
  }

  /**
   * Forcing the label visible keeps it from staying hidden when the blink stops on an off tick.
   */
  private void stopTimeBlink() {
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, meaning no phone radio,
   * gives false.
   */
  private boolean isPhoneDevice() {
    final TelephonyManager telephony =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null ||
        telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view as a progress display; without the item,
   * progressWhenReady defers this to onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears any deferred request, so a later menu build does not show progress.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Zeroes the seek bar and the current-time label, looking the bar up when it was dropped.
   */
  private void resetProgressDisplay() {
    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Rebuilds the seek bar state from the service. The bar is enabled only while the service plays
   * this screen's playlist; a prepared track sets the maximum, position, total time and, while
   * playing, the polling runnable. The change listener is installed on every call, and the play
   * and pause buttons are updated last.
   */
  private void updateSeekBar() {

    // Looked up on every call because onStop drops the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // With no service or another playlist playing, the bar is only disabled and the buttons are
      // left as they are.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // An unprepared track has no duration, so only the progress is zeroed.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
          int n = audioService.getPosition();
          if (n != -1) {
            seekBar.setProgress(n);
            setCurrentTime(TimeFormatter.format(n));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          n = audioService.getDuration();
          if (n != -1) {
            setTotalTime(TimeFormatter.format(n));
          } else setTotalTime("0:00");
          // Starts the once-per-second poll; progressRunnable keeps it going only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Replaced on each call, so only one listener is active on the bar.
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar,
                                          final int progress,
                                          final boolean fromUser) {
              // fromUser filters out progress set by the poll or by broadcasts, which would
              // otherwise seek the track to where it already is.
              if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {}
            @Override
            public void onStopTrackingTouch(final SeekBar bar) {}
            }
        );
        // The buttons follow the service's playing state, which matters after a reconnect while
        // the service kept playing.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows the current playlist: the adapter is created on first use, otherwise handed the new
   * playlist. The list then scrolls to the row stored by savePosition. A pending refresh with a
   * service starts track 0 when the service is stopped, or paused on a different playlist, and the
   * flag is cleared either way.
   */
  private void refreshList() {
    SharedPreferences prefs;
    int listIndex = 0;

    if (recyclerView != null) {
      // The adapter gets this activity as its context and both listeners, plus the row layout.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
          new AudioListAdapter(this,
                               this,
                               this,
                               playlist,
                               R.layout.audio_list_row_audio215082)
        );
      } else {
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // Without a service the flag stays set, and onServiceConnected plays track 0 later.
      if (refreshPending && playlist != null && audioService != null) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Publishes the playlist to PlaylistManager and asks it to save to the JSON file; the
   * PLAYLIST_SAVED reply leads to no action in PlaylistManagerReceiver.
   */
  private void savePlaylist() {
    final Intent svc = new Intent(
      "com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.action.SAVE",
      null,
      this,
      Audio215082_PlaylistManager.class
    );
    svc.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                 "Audio215082_playlist.json");
    // The manager saves the published object, so it must be set before startService.
    Audio215082_PlaylistManager.setCurrentPlaylist(playlist);
    startService(svc);
  }

  private void startTimeBlink() {
    if (blinkController != null) blinkController.start();
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Reconciles cache-service entries with the playlist off the UI thread and returns Boolean true
   * when any entry changed; onPostExecute then redraws the list.
   */
  final class CacheSyncTask
          extends AsyncTask {
    /**
     * doInBackground dereferences this field without a null check, so it must be assigned before
     * execute.
     */
    Audio215082 audio;

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean listUpdated = false;
      // Without a playlist or a cache service nothing is touched and the result is false.
      if (audio.playlist != null && audio.audioCacheService != null) {
        boolean removeOldFiles = CachePreferences.isCacheEnabled();
        boolean cacheNewFiles = CachePreferences.isAutoDownloadEnabled();
        if (audio.audioService != null) {
          boolean isSamePlaylist =
            audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in as the current
          // item, so no row is treated as current.
          AudioItem currentItem = isSamePlaylist ?
                                  audio.audioService.getCurrentItem() :
                                  AudioItem.empty();
          int i = 0, n = audio.playlist.size();

          while (i < n && !isCancelled()) {
            AudioItem item = audio.playlist.getItem(i++);
            if (item != null) {
              String urlItem = item.uri;
              boolean isCurrentTrack = item.sameAs(currentItem);
              if (audio.audioCacheService.hasItem(urlItem)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(urlItem);
                // A complete entry is marked incomplete unless caching is enabled and its file
                // exists. For example, a complete entry whose file was deleted is marked
                // incomplete.
                if (cacheItem.complete &&
                    !(removeOldFiles && audio.isCachedFile(urlItem))) {
                  audio.audioCacheService.setItemComplete(urlItem, false);
                  listUpdated = true;
                }
                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                // With auto-download on, queued entries are downloaded, but only for downloadable
                // items that are not live streams.
                if (cacheNewFiles && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audio.audioCacheService.downloadFile(item.uri, false, false);
                  }
                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                            cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                           !(isSamePlaylist && isCurrentTrack)) {
                  // A PLAYING or STREAMING status left on a track that is not current is reset to
                  // STOPPED.
                  audio.audioCacheService.setItemStatus(
                      urlItem, CacheItem.CacheStatus.STOPPED
                    );
                  listUpdated = true;
                }
              }
              // The current track's status is set from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and left alone otherwise.
              if (isSamePlaylist && isCurrentTrack) {
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    audio.audioCacheService
                        .setItemStatus(urlItem, CacheItem.CacheStatus.STREAMING);
                    listUpdated = true;
                  } else {
                    audio.audioCacheService
                        .setItemStatus(urlItem, CacheItem.CacheStatus.PLAYING);
                    listUpdated = true;
                  }
                } else if (audio.audioService.isPaused()) {
                  audio.audioCacheService
                      .setItemStatus(urlItem, CacheItem.CacheStatus.PAUSED);
                  listUpdated = true;
                }
              }
            }
          }
        } else {
          // Without a service no status is known, so only the completeness check runs.
          int i = 0, n = audio.playlist.size();

          while (i < n && !isCancelled()) {
            AudioItem item = audio.playlist.getItem(i++);
            if (item != null) {
              String urlItem = item.uri;
              if (audio.audioCacheService.hasItem(urlItem)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(urlItem);
                if (cacheItem.complete &&
                    !(removeOldFiles && audio.isCachedFile(urlItem))) {
                  audio.audioCacheService.setItemComplete(urlItem, false);
                  listUpdated = true;
                }
              }
            }
          }
        }
      }
      // Autoboxed to Boolean, which onPostExecute unboxes.
      return listUpdated;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(final Object result) {
      // A cancelled task does not redraw.
      if (!isCancelled()) {
        final boolean updateList = ((Boolean)result).booleanValue();
        if (updateList) {
          if (audio.recyclerView != null) {
            RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Updates the controls from AudioService broadcasts: state changes, seek position, now-playing
   * text and errors. TRACK_CHANGED is registered but leads to no action.
   */
  public class AudioServiceReceiver
          extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action;
      action = intent.getAction();
      // Every broadcast is dropped while the service plays another playlist or no service is
      // known, so another screen's playback does not change these controls.
      if (isPlayingCurrentPlaylist()) {
        if ("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED".equals(action)) {
          final String stateString =
              intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.STATE");
          intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
          // valueOf throws on a missing or unknown state name.
          AudioService.PlaybackState state =
              AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
          // Preparing shows the pause button and a zeroed clock before the track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          // Stopped blanks the title unless it already reads no_track.
          case Stopped:
            resetProgressDisplay();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;

          // Paused shows the play button and starts the blinking time.
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;

          default:
            break;
          }
          // Redraws every row so each row's state follows the new playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED".equals(action)) {
          // The position extra defaults to 0 when absent.
          if (seekBar != null) {
            int currentPosition =
                intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.SEEK_POSITION", 0);
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
        } else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying =
              intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track; non-empty text is blanked while the service is stopped and
          // the title does not already read no_track.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              if (audioService.getState() ==
                  AudioService.PlaybackState.Stopped &&
                  statusText != null  &&
                  !statusText.equals(getString(R.string.no_track))) {

                nowPlaying = "";
              }
            }
          }
          setTrackTitle(nowPlaying);
        } else if (!"com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED".equals(action) &&
                   "com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR".equals(action)) {
          // Only ERROR reaches this branch; a null message leaves the title unchanged.
          String msg = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE");
          if (msg != null) setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
          extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Registered in onStart for the SetRingtoneService result actions; onReceive makes no UI change
   * for either action.
   */
  public class SetRingtoneReceiver
          extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles PlaylistManager replies: LOADED and EXPANDED install the manager's playlist,
   * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides refresh
   * progress.
   */
  public class PlaylistManagerReceiver
          extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action;
      action = intent.getAction();
      if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the list shown
        // until now; an empty service counts as a match.
        boolean isSamePlaylist = audioService != null && (
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist))
          );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        // The stored modes override whatever the loaded playlist carried.
        Playlist pls = Audio215082_PlaylistManager.getCurrentPlaylist();
        if (pls != null) {
          playlist = pls;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffle;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIndicators();
          // Saving after a load writes the list back with the modes just applied.
          savePlaylist();
          // When the service was playing the old list, or had none, it receives the new instance
          // directly.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() ==
              AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      } else if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                     .equals(action)) {
        // No stored playlist to load, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                     .equals(action)) {
        // Same handling as LOADED, except that the manager already saves after expanding and no
        // seek-bar or blink update follows.
        boolean isSamePlaylist = audioService != null && (
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist))
          );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist pls = Audio215082_PlaylistManager.getCurrentPlaylist();
        if (pls != null) {
          playlist = pls;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffle;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIndicators();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Progress is hidden even when the manager published no playlist.
        hideRefreshAction();
      } else if (!"com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_SAVED"
                      .equals(action) &&
                 "com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.ERROR"
                      .equals(action)) {
        // Only the ERROR action reaches here; PLAYLIST_SAVED needs no handling.
        String statusName =
            intent.getStringExtra(
              "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS"
            );
        if (statusName != null) {
          // valueOf throws on an unknown status name; statuses other than ERROR_EXPANDING are
          // ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * The group id selects the action and the item id carries the playlist position, as set up in
   * onCreateContextMenu. Every handled group returns true, even when its action was skipped
   * for lack of a playlist or service. Unknown groups and an item id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id carries the playlist index set in onCreateContextMenu.
    final int pos = item.getItemId();
    boolean result = false;
    if (pos != -1) {
      Intent intent = null;
      switch (item.getGroupId()) {
      // Download with autoplay: through the bound cache service, or else by starting it with a
      // DOWNLOAD intent; downloadable non-live items only.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false, true);
            } else {
              final Intent svc = new Intent(
                "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class
              );
              svc.putExtra(
                "com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", audioItem.uri
              );
              svc.putExtra(
                "com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", true
              );
              startService(svc);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      // Same as 11 but without autoplay.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false, false);
            } else {
              final Intent svc = new Intent(
                "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class
              );
              svc.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", audioItem.uri);
              svc.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", false);
              startService(svc);
            }
          }
        }
        break;

      // For the current track of the playing playlist, playback restarts at 0 and the cache rank
      // is reset; for any other row only the rank is reset, and only with a cache service. The
      // list redraws when anything changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist =
              playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrentItem = isSamePlaylist && playlist.isCurrentIndex(pos);
          boolean refresh = false;
          if (isSamePlaylist && isCurrentItem) {
            audioService.startPosition = 0;
            audioService.setRestartFlag(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemRank(playlist.getEntry(pos), 0);
            }
            refresh = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemRank(playlist.getEntry(pos), 0);
              refresh = true;
            }
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;

      // Pause is sent only when the row is the current track of the playlist the service plays.
      case 16:
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist =
              playlist.isSamePlaylist(audioService.getPlaylist());
          if (isSamePlaylist && playlist.isCurrentIndex(pos)) {
            audioService.startPosition = 0;
            audioService.setRestartFlag(false);
            startService(
              new Intent(audioService.getActionPause(),
                         null,
                         this,
                         audioService.getClass())
              );
          }
        }
        break;

      // Stop follows the same rule as pause in group 16.
      case 17:
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist =
              playlist.isSamePlaylist(audioService.getPlaylist());
          if (isSamePlaylist && playlist.isCurrentIndex(pos)) {
            audioService.startPosition = 0;
            audioService.setRestartFlag(false);
            startService(
              new Intent(audioService.getActionStop(),
                         null,
                         this,
                         audioService.getClass())
              );
          }
        }
        break;

      // Groups 14 and 15 both play the row.
      case 14:
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Stores the item and shows the wait dialog; onPrepareDialog for that dialog starts the
      // fetch.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingInfoItem = audioItem;
            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
          }
        }
        break;

      // Groups 1 to 3 start the ringtone chain: the write-settings step first when
      // canWriteSettings is false, otherwise the storage step.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionFor(PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE, pos);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE, pos);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionFor(PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION, pos);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION, pos);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionFor(PERMISSION_REQUEST_WRITE_SETTINGS_ALARM, pos);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_ALARM, pos);
          }
        }
        break;

      // Cancelling a download needs a bound cache service; without one nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Deletes the cached file through the bound cache service, or by starting it with a DELETE
      // intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              final Intent svc = new Intent(
                "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class
              );
              svc.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", audioItem.uri);
              startService(svc);
            }
          }
        }
        break;

      // Shares the row's text; an empty describeTrack result falls back to the app title.
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              String msg = describeTrack(audioItem);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to,
                                AppTitle.getTitle(this, titleIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this,
                             R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
            }
          } else {
            Toast
                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          if (intent != null) startActivity(intent);
        }
        break;

      default:
        return super.onContextItemSelected(item);
      }
      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Request 50 returns from the write-settings screen. The permission is re-read rather than taken
   * from resultCode, and a pending action resumes with the storage step only if still granted.
   */
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
          requestStoragePermissionFor(permissionRequestCode, permissionRequestIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles taps on the player controls; a tap on a view with no handled id does nothing.
   */
  @Override
  public void onClick(final View v) {
    if (v != null) {
      final int id = v.getId();
      // Play installs this playlist in the service and plays its current index, or 0 without a
      // playlist, with player type 0.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          final Intent intent = new Intent(
            audioService.getActionPlay(), null, this, audioService.getClass()
          );
          intent.putExtra(
            "com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0
          );
          intent.putExtra(
            "com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0
          );
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // With the service on this playlist, previous and next go to the service; otherwise only
        // the local current index moves and the list redraws.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Sets up the controls and list, restores track-info and menu state, then obtains the playlist.
   * If PlaylistManager is idle, an expandable playlist is loaded through it and any other one is
   * built at once from the resource arrays; if the manager is busy, its broadcast will deliver the
   * playlist and only refresh progress is shown.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio215082_activity_title);

    // Inflates the controls layout into the stub; a failed inflation hides the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields for updatePlayPauseButtons; the others are only wired to
    // onClick.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton btn = (ImageButton)findViewById(R.id.prev);
    if (btn != null) btn.setOnClickListener(this);

    btn = (ImageButton)findViewById(R.id.next);
    if (btn != null) btn.setOnClickListener(this);

    btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null) btn.setOnClickListener(this);

    btn = (ImageButton)findViewById(R.id.indicator_repeat);
    if (btn != null) btn.setOnClickListener(this);

    // The layout must provide R.id.recycler; no null check follows.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // A titleIndex already set is kept; only -1 is replaced.
    if (titleIndex == -1) titleIndex = AppTitle.getTitleIndex(this);

    // True when a track-info fetch or dialog is being restored.
    boolean isLoadingResources = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending item or open info dialog makes onCreate load with age 0 below.
      isLoadingResources = pendingInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text into the view right away.
      if (statusText != null) setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;

    // A busy manager will answer with a broadcast, so no second request is sent.
    if (!Audio215082_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio215082_track_types,
                                                 R.array.Audio215082_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 0 is passed instead while track info is being restored.
        startPlaylistLoad(!showingTrackInfo && !isLoadingResources ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A non-expandable playlist needs no manager: it is built from the four resource arrays
        // and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio215082/playlist_692089_672437_215082";
        Playlist.PlaylistExpander tracks =
            expander.addTracks(this, R.array.Audio215082_track_files, R.array.Audio215082_track_titles,
                                R.array.Audio215082_track_descriptions, R.array.Audio215082_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // After a recreation the flags were restored from the bundle; only a fresh start computes
      // them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio215082_track_types,
                                                   R.array.Audio215082_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio215082_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // AdController fills the ad container from the layout.
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdController.setupAdLayout(this, layout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    // -1 means no content color yet; onToolbarSwatchReady reapplies the colors with the real one.
    applyToolbarColors(-1);
  }

  /**
   * Track-info dialog state, saved in onSaveInstanceState, restored in onCreate and rendered by
   * onPrepareDialog; showingTrackInfo marks the dialog as open.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingInfoItem;

  /** The first step of onTrackInfoLoaded: the fetch is over. */
  void clearPendingTrackInfo() {
    infoTask = null;
    pendingInfoItem = null;
  }

  /** The info dialog opens at its top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** This screen shows no playlist dialog over the info dialog. */
  void dismissPlaylistDialog() {}
  /**
   * Managed dialog ids used with showDialog and removeDialog.
   */
  static final int DIALOG_SHOW_TRACK_INFO = 2;
  static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
  private View trackInfoView;
  /**
   * The running metadata fetch; cancelled when the wait dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * The storage permission checked and requested by requestStoragePermissionFor.
   */
  private final static String storagePermission =
      Manifest.permission.WRITE_EXTERNAL_STORAGE;

  /**
   * Builds the two track-info dialogs; other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dlg;

    switch (id) {
    // Indeterminate wait dialog; cancelling it stops the fetch and discards the dialog.
    case DIALOG_WAIT_FOR_TRACK_INFO:
      final ProgressDialog progress = new ProgressDialog(this);
      dlg = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
          }
        }
      });
      break;
    // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll.
    case DIALOG_SHOW_TRACK_INFO:
      final LayoutInflater inflater =
          LayoutInflater.from(Audio215082.this);
      trackInfoView =
          inflater.inflate(R.layout.audio_track_info, null);
      dlg = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                                  final int which) {
                // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops filling the
                // view and the flag is saved as closed.
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
          )
          .create();
      break;
    default:
      dlg = super.onCreateDialog(id);
    }
    return dlg;
    }

  /**
   * Builds the options menu: share is shown as an action with its icon or removed, and refresh is
   * kept only when needRefresh, applying any deferred progress now that refreshItem exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else menu.removeItem(R.id.share);

    // A removed refresh item leaves refreshItem null, so showRefreshAction then only records the
    // request.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) showRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running info fetch and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
  }

  /**
   * Handles the options menu; items it does not mark as handled go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    String msg;
    Intent intent;
    boolean result;

    result = false;
    switch (item.getItemId()) {
    // The list position is saved before the playlist is rebuilt.
    case R.id.refresh:
      savePosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
      }
      result = true;
      break;

    // The shuffle items change the mode but leave result false, so the superclass also sees them.
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
      result = true;
      break;

    // Shares the service's now-playing text plus the item's link when the service is prepared,
    // otherwise describeTrack of the current item, and finally the app title when both give
    // nothing.
    case R.id.share:
      msg = "";
      // The no_track placeholder is not shared as a title.
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          msg = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasLink()) {
          if (msg.length() > 0) msg += " ";
          msg += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        msg = describeTrack(playlist.getCurrentItem());
      }
      if (msg.length() == 0) {
        msg = getString(R.string.listening_to,
                        AppTitle.getTitle(this, titleIndex));
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, msg);
      startActivity(intent);
      result = true;
      break;

      }
    if (result == false) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Saves the list position every time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  /**
   * Fills a managed dialog each time it is shown; for the wait dialog this is where the fetch
   * starts.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    // Each section hides its heading, line and text when its value is empty, and shows and fills
    // them otherwise.
    case DIALOG_SHOW_TRACK_INFO:
      if (showingTrackInfo && trackInfoView != null) {
        TextView text;
        View heading, line;

        text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text.setText(trackInfoTitle);
          } else {
            text.setText(getString(R.string.track_has_no_title));
          }
        }
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scroll =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Posted so the scroll is applied after the text has been laid out.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }
      break;

    // Starts the fetch for pendingInfoItem. A live stream fetches its page with HtmlFetchTask when
    // hasNewHtml says so and otherwise shows the item alone; a file reads its tags with
    // AssetInfoTask for assets or MetadataFetchTask otherwise. With no pending item the wait
    // dialog is removed.
    case DIALOG_WAIT_FOR_TRACK_INFO:
      final AudioItem audioItem = pendingInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (hasNewHtml(audioItem.uri)) {
            pendingInfoItem = audioItem;
            final HtmlFetchTask.HtmlFetchListener listener =
                new HtmlFetchTask.HtmlFetchListener() {
                  @Override
                  public void taskFinished(final LoadedTrack track) {
                    onTrackInfoLoaded(audioItem, track);
                  }
                  @Override
                  public void taskStarted() {}
                };
            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
            infoTask = htmlTask;
            htmlTask.execute(audioItem.uri);
          } else { // no html, flush shoutcast metadata display
            onTrackInfoLoaded(audioItem, LoadedTrack.empty());
          }
        } else { // just show audio metadata
          // Tag results replace the title only when they carry one; the description always comes
          // from the item.
          pendingInfoItem = audioItem;
          final MetadataFetchTask.MetadataFetchListener listener =
              new MetadataFetchTask.MetadataFetchListener() {
                @Override
                public void taskFinished(final LoadedTrack track) {
                  final String title = track.title, artist = track.artist;
                  final String album = track.album, year = track.year;
                  infoTask = null;
                  pendingInfoItem = null;
                  // Posted because taskFinished may run off the activity's thread, and dialogs
                  // must be changed on it.
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ?
                                         title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                      }
                    });
                  }
                }
                @Override
                public void taskStarted() {}
              };
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;
            try {
              String url = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A playlist folder prefixes the asset path; for example folder "tracks" and uri
              // "a.mp3" open "tracks/a.mp3".
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              assetTask.execute(getAssets().openFd(url));
            } catch (final IOException e) {
              // An asset that cannot be opened still shows the dialog with the item's own title
              // and description.
              e.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    setTrackInfoFields(audioItem, LoadedTrack.empty());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            infoTask = fetchTask;
            fetchTask.execute(audioItem.uri);
          }
        }
      } else {
        // Posted so the dialog is removed after it has finished showing.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Checks the submenu entries for the stored shuffle and repeat modes before the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem item, sub;
    SubMenu submenu;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        sub = submenu.findItem(getShuffleMode() ==
                               Playlist.ShuffleMode.SEQUENTIAL ?
                               R.id.shuffle_mode_off :
                               R.id.shuffle_mode_on);

        if (sub != null) sub.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF: id = R.id.repeat_mode_off; break;
        case ONE_TRACK: id = R.id.repeat_mode_single; break;
        case ALL_TRACKS: id = R.id.repeat_mode_all; break;
        default: id = R.id.repeat_mode_off; break;
        }
        sub = submenu.findItem(id);

        if (sub != null) sub.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Group ids pick the action and the item id carries index, as onContextItemSelected expects. An
   * invalid index adds nothing; a null item gets the generic header and no info entry; the
   * ringtone entry also needs a phone device.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu,
                                       final int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String permissions[],
                                         final int[] grantResults) {
    // requestCode is the PERMISSION_REQUEST_WRITE_SETTINGS_* value passed to requestPermissions,
    // and permissionRequestIndex carries the track index. Only one permission is requested, so only
    // the first result is checked.
    switch (requestCode) {
    case PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtoneOrSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtoneOrSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case PERMISSION_REQUEST_WRITE_SETTINGS_ALARM:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtoneOrSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending action is cleared for every request code, including those passed on to the
    // superclass.
    permissionRequestCode = -1;
    permissionRequestIndex = -1;
  }

  /**
   * For an expandable playlist, an EXPANDED status runs the expansion again. SAVED reloads with
   * the one-day age limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdController.onActivityRestart();
      PlaylistStatus status = Audio215082_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (status == PlaylistStatus.SAVED) startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration-change restart in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info and menu state under the keys onCreate reads back; the pending item is
   * written only when present.
   */
  @Override
  public void onSaveInstanceState(final Bundle out) {
    super.onSaveInstanceState(out);
    if (pendingInfoItem != null) out.putParcelable("GettingTrackInfo", pendingInfoItem);
    out.putString("LastBad7Html", lastHtml);
    out.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live view only while the dialog is open; otherwise the
    // key is omitted.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        out.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    out.putString("TrackInfoTitle", trackInfoTitle);
    out.putString("TrackInfoAlbum", trackInfoAlbum);
    out.putString("TrackInfoArtist", trackInfoArtist);
    out.putString("TrackInfoYear", trackInfoYear);
    out.putString("TrackInfoShoutcast", trackInfoShoutcast);
    out.putString("TrackInfoDescription", trackInfoDescription);
    out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    out.putBoolean("NeedRefreshAction", needRefresh);
    out.putBoolean("PlaylistIsExpandable", playlistExpandable);
    out.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService unless a binding is already requested, registers the three receivers once
   * each, and refreshes the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Read again on each start so a changed preference takes effect.
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceStarting stays true until onStop, so repeated starts do not bind twice.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.zenlavo.nonstop.EDM.music2018.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);
      intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    IntentFilter filter;

    // The null checks keep a receiver from being registered twice; onStop nulls them after
    // unregistering.
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      filter = new IntentFilter("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215082.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
    }
    // Shows the state the service kept while the screen was stopped.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds,
   * unregisters the receivers and drops cached views so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable &&
        !Audio215082_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // serviceStarting, not serviceBound, decides the unbind, so a bind that never connected is
    // undone too.
    if (serviceStarting) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Clearing the title view makes updateSeekBar reload the now-playing text after a restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A color of -1 means no toolbar color, so the controls keep their background; the tints are
   * reapplied from contentColor either way.
   */
  @Override
  protected void onToolbarSwatchReady(final int color,
                                      final int contentColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(contentColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Supplies the main layout for the superclass to install.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Keys in the COMPONENT_NAME preferences file that hold the repeat and shuffle mode names.
   */
  protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

  protected final static String COMPONENT_NAME =
      "com.zenlavo.nonstop.EDM.music2018.AudioActivity";
  @Override
  public String[] getParentClassNamesArray() {
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected boolean isDetailActivity() { return false; }
  /**
   * Reachable only when the theme checker reports a "material" theme.
   */
  @Override
  protected boolean isParentReachable() {
    return Audio215082.parentChecker.hasTheme(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio215082_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public void onItemClick(final int index) {
    if (index >= 0) {
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * File name the cache service is asked to load when it connects.
   */
  private static final String CACHE_FILENAME =
      "Audio215082_cache.dat";
}
