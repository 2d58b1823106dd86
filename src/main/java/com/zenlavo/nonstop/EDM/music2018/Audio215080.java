/*
 * Runs one screen of an audio player: a RecyclerView playlist, play, pause, previous and next
 * buttons, shuffle and repeat toggles, a seek bar with time labels, a context menu for each track,
 * and a track-info dialog. In onStart it binds to AudioService and registers receivers for
 * playback, ringtone and playlist-manager broadcasts; onStop undoes both. A fixed playlist is
 * built at once from resource arrays. An expandable one is loaded or expanded by the
 * Audio215080_PlaylistManager service and arrives by broadcast. The `playlist` field is compared
 * with the service's list through isPlaylistActive(), which decides whether controls and incoming
 * broadcasts act on playback. Shuffle and repeat modes live in shared preferences, and setting a
 * ringtone, notification or alarm sound runs through the write-settings and then the storage
 * permission before a service is started.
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

public class Audio215080 extends AndromoActivity implements View.OnClickListener,
              AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * One helper shared by every instance; isParentReachable() asks it whether the "material" theme
   * is in use.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  /**
   * Tint for the play, pause, previous and next icons and the time and title texts, and for the
   * shuffle and repeat icons while those modes are on. applyToolbarColors() overwrites this
   * initial value from the theme or the toolbar swatch.
   */
  private int toolbarTint = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat icons while a mode is off, so on and off can be told apart. It
   * starts equal to toolbarTint and may then be replaced by the theme's secondary color.
   */
  private int indicatorTint = 0xdfffffff;
  /**
   * Last swatch color from onToolbarSwatchReady(), used as the background of the music controls
   * box.
   */
  private int swatchColor;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list this screen shows. It is null until an expandable playlist arrives by broadcast.
   * After binding it may be the very instance the service plays, in which case changes to it reach
   * the service directly.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects; the shown code reads it nowhere else.
   */
  private CacheLoadTask pendingLoader;
  /**
   * Background cache reconciliation; onStop() cancels it so it does not outlive the visible
   * screen.
   */
  private Audio215080.CacheSyncTask cacheTask;
  /**
   * True between onServiceConnected and a disconnect or onStop(). playTrackAt() uses it to decide
   * between binding and only refreshing the seek bar.
   */
  private boolean serviceBound = false;
  /**
   * Set whenever bindService() has been requested with playbackConnection. onStop() unbinds only
   * when this is set, and onStart() skips binding while it is still set, so the binding is
   * requested once per start.
   */
  private boolean serviceStarting = false;
  private boolean cacheBound;
  private boolean playlistExpandable;
  /**
   * When true, playback of track 0 starts as soon as both a playlist and the service are present.
   * Whichever of onServiceConnected() or refreshList() sees both first consumes it and sets it
   * back to false.
   */
  private boolean reloadPending;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Index used by AppTitle for the share fallback text; -1 means it has not been read yet, and
   * onCreate() reads it once.
   */
  int titleIndex = -1;
  /**
   * One reusable toast, so a new shuffle or repeat message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * URI of the last live stream whose page could not be fetched. isNewHtml() compares against it
   * so that stream is not fetched again, and it survives recreation under the "LastBad7Html" key.
   * volatile makes a write from any thread visible to the UI thread.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3), read by
   * onPrepareDialog(3) to start the fetch, cleared by showTrackInfo(), and saved so a rotation
   * during the fetch restarts it.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled and in
   * onDestroy(), and cleared once results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Last text passed to setTrackTitle(); it is saved in the bundle and shown again on recreation.
   */
  private String statusText;
  /**
   * Sound request waiting for a permission: type 1 is ringtone, 2 notification, 3 alarm (the same
   * numbers as the context-menu groups and the permission request codes), with pendingIndex as the
   * track. -1 in either means nothing is waiting.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Feature switches for the context menu and the toolbar share item. All are true here, so every
   * action is offered (the ringtone only on phone hardware).
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Whether the refresh menu item is kept. It is true for expandable playlists, which can be
   * re-expanded from their sources.
   */
  private boolean refreshNeeded;

  /**
   * Refreshed from preferences in every onStart().
   */
  private PlayerType playerType = PlayerType.STREAM;

  private AudioService audioService;
  private AudioCacheService cacheService;
  private SeekBar seekBar;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The refresh menu item whose action view is expanded while a playlist expansion runs. It is
   * null before the menu exists or when refresh is not offered.
   */
  private MenuItem refreshItem;

  /**
   * True from onRetainCustomNonConfigurationInstance() until the next onPause().
   */
  private boolean retainingConfig;
  /**
   * Records that a refresh began while refreshItem was still null, so onCreateOptionsMenu() can
   * start the progress view once the item exists. It is also saved across recreation.
   */
  private boolean refreshing;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the UI thread. Fetch callbacks use it to touch
   * dialogs and views whatever thread they run on.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Binding to AudioService. On connect it reconciles the two playlists: it adopts the service's
   * list when both hold the same tracks, hands ours over when the service has none, then starts a
   * pending reload and refreshes the mode icons.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
        // The binder carries a reference to the service object itself, so the service's methods
        // are called directly rather than through intents.
        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        serviceBound = true;  // Important: set this *before* updating seek bar.
        updateSeekBar();
        // A paused service shows as a blinking current-time label.
        if (audioService.getState() ==
                          AudioService.PlaybackState.Paused)
        {
          startBlinking();
        }

        if (playlist != null && audioService != null)
        {
          // Replace our play list with the one in the service.
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with a non-empty list keeps its own list; ours is handed over only when it
          // has none or an empty one.
          if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
            // Same tracks: take the service's instance, so the screen and the service share one
            // current index and playback state, and point the adapter at it.
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              playlist = servicePlaylist;
              // Start position and restart flag are reset on every hand-off of a playlist to the
              // service in this class.
              audioService.startPosition = 0;
              audioService.setRestartFlag(false);

              // Update the track list.
              AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
              if (adapter != null)
              {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else
          {
            // The service has nothing to play, so it receives this screen's list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestartFlag(false);
          }

          // A reload requested before the service existed starts playback from the first track now
          // that both sides are ready.
          if (reloadPending)
          {
            playTrackAt(0);
            reloadPending = false;
          }
        }

        // Update the shuffle and repeat buttons
        updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
        // audioService is left set, so calls on it after a disconnect still reach the old object.
        serviceBound = false;
      }
    };

  /**
   * Binding to the cache service. Once connected, it loads the cache index stored under this
   * screen's own file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;

      cacheService.loadCache("Audio215080_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Each run flips the current-time label between visible and invisible; BlinkController decides
   * when runs happen. stopBlinking() forces the label back to visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Copies the service position into the seek bar and the time label, then reposts itself after
   * 1000 ms while the service is playing. The loop ends by itself on pause or stop, and
   * updateSeekBar() starts it again.
   */
  private Runnable progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService != null && seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          // -1 means the service has no position yet, so the label falls back to "0:00".
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(formatTime(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    };

  /**
   * Builds the share text for an item. With no title, the URI is used, or an empty string when
   * there is none. Otherwise the title is followed by whatever of artist, album and year exist.
   * For example, "Song", artist "A" and year "1999" give "Song (A, 1999)"; only album "B" gives
   * "Song (B)". URL items get " " and the URI appended. The result is wrapped in the
   * listening_to string, or empty with neither title nor URI, for the app's name.
   */
  private String describeTrack(AudioItem item)
  {
    String trackText = "";
    // No title: the URI alone becomes the text. A null item, or one with neither title nor URI,
    // yields an empty string.
    if (item == null || item.title == null || item.title.length() == 0)
    {
      if (item != null && item.uri != null
                       && item.uri.length() > 0)
      {
        trackText = item.uri;
      }
    }
    else
    {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean haveArtist = artist != null && artist.length() > 0;
      boolean haveAlbum = album != null && album.length() > 0;
      boolean haveYear = year != null && year.length() > 0;

      if (!haveArtist && !haveAlbum && !haveYear)
      {
        trackText = item.title;
      }
      else
      {
        trackText = item.title + " (";
        // Artist comes first, then album, then year, each joined by ", ": artist "A", album "B",
        // year "1999" give "Song (A, B, 1999)".
        if (haveArtist)
        {
          trackText += artist;
          if (haveAlbum)
          {
            trackText += ", " + album;
          }
          if (haveYear)
          {
            trackText += ", " + year;
          }
        }
        else if (haveAlbum)
        {
          trackText += album;
          if (haveYear)
          {
            trackText = trackText + ", " + year;
          }
        }
        else
        {
          // Only a year is present, giving for example "Song (1999)".
          trackText = trackText + year;
        }
        trackText += ")";
      }

      if (item.hasLink())
      {
        if (trackText.length() > 0) trackText += " ";
        trackText += item.uri;
      }
    }
    String message = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    return message;
  }

  /**
   * Each menu item's group id names the action and its item id carries the track index;
   * onContextItemSelected() decodes both. An invalid index leaves the menu empty, and a null item
   * still gets a header and the sound and share items, but no track-info item.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone is offered only on devices with a phone radio; setSound() checks the same
      // thing again.
      if (ringtoneEnabled && hasPhoneHardware())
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
   * Negative indexes, such as a click outside any row, are ignored.
   */
  @Override
  public void onItemClick(int index)
  {
    if (index >= 0)
    {
      playTrackAt(index);

      eventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Records the request, then makes sure storage writes are allowed. If they are not, it asks for
   * the permission with the sound type as the request code, so onRequestPermissionsResult() can
   * finish the job. If they already are, the sound is set at once and the request is cleared.
   */
  private void setSoundWithPermission(int type, int index)
  {
    pendingType = type;
    pendingIndex = index;
    // Checked on every call, so a permission revoked in system settings is asked for again.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // True after the user has denied the permission once; an explanation dialog is then shown
      // before the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                   new DialogInterface.OnClickListener()
                     {
                       @Override
                       public final void onClick(DialogInterface dialog,
                                                 int which)
                       {
                         switch (which)
                         {
                           case DialogInterface.BUTTON_POSITIVE:
                             // pendingType (1 to 3) doubles as the request code, so it must stay
                             // within the codes handled in onRequestPermissionsResult().
                             ActivityCompat.requestPermissions(Audio215080.this,
                                             new String[]{Manifest.permission.
                                                                  WRITE_EXTERNAL_STORAGE},
                                             pendingType);
                             break;
                           // Cancel (the same listener serves both buttons) drops the request.
                           default:
                             pendingType = -1;
                             pendingIndex = -1;
                             break;
                         }
                       }
                     },
                   new DialogInterface.OnCancelListener()
                     {
                       @Override
                       public final void onCancel(DialogInterface dialog)
                       {
                         pendingType = -1;
                         pendingIndex = -1;
                       }
                     });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
      }
    }
    else
    {
      // Maps menu type 1, 2 or 3 to the RingtoneManager constant; any other type sets nothing.
      switch (type)
      {
        case 1:
          setSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          // Do nothing
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Routes by request code, the sound type given in setSoundWithPermission(), and uses the saved
   * pendingIndex as the track. A denial or an empty result array sets nothing. The request is
   * cleared in every case, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1 :  // Ringtone
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2 :  // Notification
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3 :  // Alarm
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Marks that a configuration change is retaining the instance; onPause() clears the mark again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is at most `age` ms
   * old. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver, and the latter triggers expandPlaylist().
   */
  private void loadPlaylist(long age)
  {
    Intent intent = new Intent(
      "com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.LOAD",
      null, this, Audio215080_PlaylistManager.class);
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                    "Audio215080_playlist.json");
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    age);
    startService(intent);
  }

  /**
   * Final step of every info fetch. It clears the fetch state, then on the UI thread closes the
   * progress dialog, fills the trackInfo* fields from the item and the loaded tags or stream
   * status, and opens dialog 2, which onPrepareDialog() fills from those fields.
   */
  void showTrackInfo(final AudioItem item, final LoadedTrack info)
  {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      // Posting keeps all dialog and field work on the UI thread even when a fetch task calls back
      // from elsewhere.
      handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            // Dialog 3 is the indeterminate progress dialog created in onCreateDialog().
            removeDialog(3);  // Get rid of the progress bar

            // LoadedTrack.empty() is compared by reference, so it stands for "no metadata", just
            // like null. A file's tags carry no stream status.
            if (info == null
                || info == LoadedTrack.empty() || !item.type.isLiveStream())
            {
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            }
            else
            {
              // Platform line separator, so title and status lines break the same way on any
              // device.
              String delim = System.getProperty("line.separator");

              // For a stream, the item title is followed by a blank line and the song now playing:
              // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
              if (info.getSongTitle().length() > 0)
              {
                trackInfoTitle = item.title + delim + delim + info.getSongTitle();
              }
              else
              {
                trackInfoTitle = item.title;
              }

              String shoutcastData;
              // Any nonzero status reads as online; the listener counts and the bitrate follow on
              // separate lines.
              shoutcastData = info.status != 0 ?
                getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
              shoutcastData += delim;
              shoutcastData += getString(R.string.metadata_current_listeners,
                                         info.currentListeners,
                                         info.uniqueListeners);
              shoutcastData += delim;
              shoutcastData += getString(R.string.metadata_peak_listeners,
                                         info.peakListeners);
              shoutcastData += delim;
              shoutcastData += getString(R.string.metadata_max_listeners,
                                         info.maxListeners);
              shoutcastData += delim;
              shoutcastData += getString(R.string.metadata_bitrate, info.bitrate);

              trackInfoShoutcast = shoutcastData;
            }

            // Artist, album and year are a file's tags; a stream has none, so onPrepareDialog()
            // hides those sections.
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoDescription = item.description;

            // Fresh results open scrolled to the top; only a restored dialog reuses a saved scroll
            // offset.
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);  // case 2 is in onCreateDialog().

            isNewHtml(item.uri);
          }
        });
    }
  }    // End of showTrackInfo().

  /**
   * False for a null URI or for the URI whose page fetch failed last. For example, with
   * lastBadHtml "X", the item "X" gets false and onPrepareDialog() shows empty info without
   * fetching again.
   */
  private boolean isNewHtml(String uri)
  {
    boolean isNew = uri != null && !uri.equals(lastBadHtml);
    return isNew;
  }

  /**
   * The first step of the track-info callbacks, as of showTrackInfo(): the fetch is over, so
   * neither a cancel nor a saved state refers to it.
   */
  void clearPendingTrackInfo()
  {
    trackInfoTask = null;
    pendingItem = null;
  }

  /** The track-info fields are filled: the dialog opens at its top. */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /** No view but the dialog shows the track info, and showDialog(2) prepares it. */
  void refreshTrackView()
  {
  }

  // True if the cached file for the given URI exists on disk.
  private boolean isCachedFilePresent(String uri)
  {
    // Null service, null or empty URI all give false before the cache is asked for a path.
    return cacheService != null && uri != null && uri.length() > 0
           && new File(cacheService.getItemPath(uri)).exists();
  }

  /**
   * One listener serves both OK and Cancel, so it must switch on `which`; the cancel listener
   * covers back presses and outside touches.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    // Display a confirmation dialog.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
                               .create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while audio plays and this screen's
   * playlist is the service's; playback of another list leaves play showing.
   */
  private void updatePlayPauseButtons(boolean audioIsPlaying)
  {
    boolean showPauseButton = audioIsPlaying && isPlaylistActive();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPauseButton)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPauseButton)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Shuffle on keeps the current drawable and gets toolbarTint; off or unknown restores the
   * shuffle drawable with indicatorTint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator =
      (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      // An unknown mode is drawn the same as SEQUENTIAL.
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(
                                  getResources().
                                  getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(
                                  getResources().
                                  getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
          break;
      } 
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list, reshuffles when turning it
   * on, updates the icon, stores the mode name under PLAYLIST_MODE and shows the toast when text
   * is given. loadShuffleMode() reads the same preferences file and key.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    // The service's list may be a separate instance with the same tracks, so it is updated on its
    // own.
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // A list shared with the service was already shuffled above. Shuffling it again here would
        // reorder it twice, so only a separate instance, or any service list when ours is null, is
        // shuffled.
        if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // commit() writes synchronously, so the icon update and a loadShuffleMode() right after
    // already see the new value.
    SharedPreferences prefs = getSharedPreferences(
      "com.zenlavo.nonstop.EDM.music2018.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * Repeat off or unknown uses the plain repeat drawable with indicatorTint. ONE_TRACK switches to
   * the repeat-one drawable, and ALL_TRACKS uses the plain one; both end with toolbarTint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator =
      (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(
                                  getResources().
                                  getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(
                                  getResources().
                                  getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(
                                  getResources().
                                  getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                                                            R.attr.
                                                            colorPrimary));
          repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(
                                  getResources().
                                  getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
          break;
      } 
    }
  }

  /**
   * Same pattern as setShuffleMode(): service, this screen's list, icon, the REPEAT_MODE
   * preference, then an optional toast. No reordering is involved, so the service is updated
   * unconditionally.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
      "com.zenlavo.nonstop.EDM.music2018.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * Icons follow the stored preferences, not the current list, so they match what
   * loadShuffleMode() and loadRepeatMode() will apply next.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(loadShuffleMode());
    updateRepeatIcon(loadRepeatMode());
  }

  /**
   * The central test for whether this screen controls playback: it needs a bound service, a
   * playlist, and the same tracks in both. Buttons, the seek bar and AudioServiceReceiver all
   * depend on it.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null
           && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  static String formatTime(int seconds)
  {
    return TimeFormatter.format(seconds);
  }

  /**
   * Only the three RingtoneManager types reach this from setSound(); anything else throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE :
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION :
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM :
        return getString(R.string.alarm_sound);
      default :
        throw new IllegalArgumentException("Invalid type: " +
                                           soundType);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist and a valid item exist, the item
   * is not a live stream, and a ringtone has phone hardware. Each failure shows a long toast.
   * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type; that
   * service reports back to SetRingtoneReceiver.
   */
  private void setSound(int index, int type)
  {
    String extState = Environment.getExternalStorageState();
    // The sound file is written to external storage, so nothing is attempted while it is unmounted
    // or read-only.
    if (!Environment.MEDIA_MOUNTED.equals(extState))
    {
      String message = getString(R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    else
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          // A live stream has no file to copy, so it cannot become a sound.
          if (item.type.isLiveStream())
          {
            String message =
              getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
          {
            // Only the ringtone needs phone hardware; notification and alarm sounds are allowed
            // without it.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          }
          else
          {
            // Create an intent for the sound service
            Intent intent = new Intent(this,
                                       SetRingtoneService.class);

            // Put the selected track in the intent
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_ITEM",
                            item);

            // Put the name of the folder with the audio files in the intent
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

            // Put the ringtone type in the intent
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_TYPE",
                            type);

            // Start the service
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }

      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
  }    // End of setSound().

  /**
   * Shown when the app may not write system settings. OK opens the system's write-settings screen
   * for this package with request code 50, and onActivityResult() then repeats the attempt. Cancel
   * or a back press drops the pending request.
   */
  private void requestWriteSettings(final int type, final int index)
  {
    pendingType = type;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
               new DialogInterface.OnClickListener()
                 {
                   @Override
                   public final void onClick(DialogInterface dialog,
                                             int which)
                   {
                     switch (which)
                     {
                       case DialogInterface.BUTTON_POSITIVE:
                         // The package URI makes the settings screen open directly on this app's
                         // entry.
                         Intent intent = new Intent(Settings.
                                                          ACTION_MANAGE_WRITE_SETTINGS);
                         intent.setData(Uri.parse(
                           "package:com.zenlavo.nonstop.EDM.music2018"));
                         startActivityForResult(intent, 50);
                         break;
                       default:
                         pendingType = -1;
                         pendingIndex = -1;
                         break;
                     }
                   }
                 },
               new DialogInterface.OnCancelListener()
                 {
                   @Override
                   public final void onCancel(DialogInterface dialog)
                   {
                     pendingType = -1;
                     pendingIndex = -1;
                   }
                 });
  }

  // Hands the new playlist to the audio service, keeping the current track.
  private void syncServicePlaylist(Playlist newList)
  {
    // Nothing changes without a bound service or a new list.
    if (audioService != null && newList != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // beginMerge() is called before the comparison and the index lookup that follow.
        Playlist.beginMerge();
        // When the service's list is the very instance this screen held, the index lookup is
        // skipped and only the playback state is copied below.
        if (!servicePlaylist.isSameInstance(playlist))
        {
          // A service busy with an unrelated playlist keeps it; the early return leaves the
          // service untouched.
          if (!servicePlaylist.isSamePlaylist(newList))
          {
            return;
          }
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it still points at the item being played.
          // Otherwise the playing item is searched for in the new list, first as an item and then
          // by URI. For example, if the item at index 3 moved to index 5, indexOf() finds 5.
          if (currentTrackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                 audioService.getCurrentItem()))
          {
            AudioItem selectedItem = audioService.getCurrentItem();
            if (selectedItem != null)
            {
              currentTrackIndex = newList.indexOf(selectedItem);
              if (currentTrackIndex == -1)
              {
                currentTrackIndex = newList.indexOfUri(selectedItem.uri);
              }
            }
            else
            {
              currentTrackIndex = -1;
            }
          }
          // A failed search (-1) leaves the new list's own current index in place.
          if (newList.isValidIndex(currentTrackIndex))
          {
            newList.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new list takes over the service's state, so list rows keep showing playing or
        // paused.
        newList.playbackState = audioService.getState();
      }
      // The new list always goes to the service unless the early return above was taken.
      audioService.setPlaylist(newList);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // Created once and reused, so successive messages replace each other instead of stacking up.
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

  /**
   * Views are looked up lazily and cached; onStop() nulls some of them so they are found again.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * Used when playback pauses; stopBlinking() ends it.
   */
  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Stopping also forces the label visible, so it is never left hidden halfway through a blink.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Also caches the seek bar when it was not yet found.
   */
  private void resetSeekBar()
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
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    String title = getString(R.string.Audio215080_activity_title);
    return title;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Decodes the group id (action) and item id (track index). Every recognised group counts as
   * handled, even when its feature is switched off or its preconditions fail, so super sees only
   * unknown groups. Groups 11 to 19 cover downloading, playback and cache actions for the same
   * index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    // The item id carries the track index; -1 is passed to super. Groups 1, 2, 3, 4 and 6 match
    // those added in onCreateContextMenu().
    int index = item.getItemId();
    if (index != -1)
    {
      switch (item.getGroupId())
      {
        case 1 :  // Ringtone
        {
          // With the feature switched off the selection is swallowed without any action.
          if (ringtoneEnabled)
          {
            // Write-settings access is needed first; setSoundWithPermission() then checks storage
            // access.
            if (canWriteSettings())
            {
              setSoundWithPermission(1, index);
            }
            else
            {
              requestWriteSettings(1, index);
            }
          }
          handled = true;
        }
        break;
        case 2 :  // Notification
        {
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(2, index);
            }
            else
            {
              requestWriteSettings(2, index);
            }
          }
          handled = true;
        }
        break;
        case 3 :  // Alarm
        {
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(3, index);
            }
            else
            {
              requestWriteSettings(3, index);
            }
          }
          handled = true;
        }
        break;
        case 4 :  // Share
        {
          if (shareEnabled)
          {
            // Get the current playlist and the selected track
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null)
              {
                // An item with neither title nor URI is shared as "listening to" followed by the
                // app title.
                String trackText = describeTrack(audioItem);
                if (trackText.length() == 0)
                {
                  trackText = getString(R.string.listening_to,
                                        AppTitle.getTitle(this, titleIndex));
                }

                // Share the message.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist,
                             Toast.LENGTH_LONG).show();
            }

            // Start the activity.
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          handled = true;
        }
        break;
        case 6 :  // Track info
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              audioItem.type.isLiveStream();
              // onPrepareDialog(3) reads pendingItem and starts the matching fetch task.
              pendingItem = audioItem;
              showDialog(3);  // case 3 below
            }
          }
          handled = true;
        }
        break;
        case 11 :  // Download and play
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              // Only downloadable, non-stream items are fetched. The autoplay flag is the only
              // difference between groups 11 and 12.
              if (audioItem.isDownloadable()
                  && !audioItem.type.isLiveStream())
              {
                // With the cache service bound it is called directly; otherwise an intent starts
                // it with the URI and the autoplay flag.
                if (cacheService != null)
                {
                  cacheService.downloadFile(audioItem.uri,
                                            false, true);
                }
                else
                {
                  Intent intent =
                    new Intent(
                      "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(),
                      AudioCacheService.class);
                  String uri = audioItem.uri;
                  intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", uri);
                  intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", true);
                  startService(intent);
                }

                eventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          handled = true;
        }
        break;
        case 12 :  // Download without playing
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              if (audioItem.isDownloadable()
                  && !audioItem.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.downloadFile(audioItem.uri,
                                            false, false);
                }
                else
                {
                  Intent intent =
                    new Intent(
                      "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(),
                      AudioCacheService.class);
                  String uri = audioItem.uri;
                  intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", uri);
                  intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          handled = true;
        }
        break;
        case 13 :  // Cancel download
        {
          // Cancelling needs a bound cache service; without one nothing happens.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          handled = true;
        }
        break;
        case 14 :
        {
          // Groups 14 and 15 both play the chosen track, as a row click does.
          playTrackAt(index);

          eventName();
          getActivityTitleForAnalytics();

          handled = true;
        }
        break;
        case 15 :
        {
          playTrackAt(index);

          eventName();
          getActivityTitleForAnalytics();

          handled = true;
        }
        break;
        case 16 :  // Pause
        {
          // Pause and stop act only when the chosen index is the current track of the playlist the
          // service plays; any other row is ignored.
          if (audioService != null && playlist != null)
          {
            boolean albumPlaying = playlist.isSamePlaylist(
                               audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index);
            if (albumPlaying)
            {
              audioService.startPosition = 0;
              audioService.setRestartFlag(false);
              Intent intent = new Intent(
                  audioService.getActionPause(),
                  null, this,
                                         audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
        }
        break;
        case 17 :  // Stop
        {
          if (audioService != null && playlist != null)
          {
            boolean albumPlaying = playlist.isSamePlaylist(
                               audioService.getPlaylist()) &&
                                 playlist.isCurrentIndex(index);
            if (albumPlaying)
            {
              audioService.startPosition = 0;
              audioService.setRestartFlag(false);
              Intent intent = new Intent(
                  audioService.getActionStop(),
                  null, this,
                                         audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
        }
        break;
        case 18 :  // Rewind
        {
          if (audioService != null && playlist != null)
          {
            boolean albumPlaying = playlist.isSamePlaylist(
                                         audioService.getPlaylist()) &&
                                   playlist.isCurrentIndex(index);
            // The track's rank in the cache is reset whether or not it is playing, provided the
            // cache service is bound. The adapter is refreshed only when something changed.
            boolean changed = false;
            if (albumPlaying)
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
            else if (cacheService != null)
            {
              // Resets the cache rank of a track that is not playing.
              cacheService.setItemRank(playlist.getEntry(index), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter =
                playlistView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
        }
        break;
        case 19 :  // Delete
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              // Falls back to a DELETE intent to the cache service when it is not bound.
              if (cacheService != null)
              {
                cacheService.deleteItem(audioItem.uri);
              }
              else
              {
                Intent intent =
                  new Intent(
                    "com.zenlavo.nonstop.EDM.music2018.AudioCache.action.DELETE",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
                String uri = audioItem.uri;
                intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FROM_URI", uri);
                startService(intent);
              }
            }
          }
          handled = true;
        }
        break;
      }
    }

    // Only unrecognised groups, or the -1 id, reach the base class.
    if (!handled)
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so the answer is always
   * true there.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
   * phone.
   */
  private boolean hasPhoneHardware()
  {
    boolean hasPhone = true;
    TelephonyManager manager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
      hasPhone = manager.getPhoneType() !=
                                   TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * Code 50 returns from the write-settings screen; success repeats the pending sound request,
   * which then moves on to the storage permission. Every result is also passed to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data)
  {
    switch (requestCode)
    {
      case 50 :  // Permission to write system settings
        {
          // Check if permission was granted.
          if (canWriteSettings())
          {
            // A request dropped in the meantime is not repeated.
            if (pendingType != -1 && pendingIndex != -1)
            {
              // Repeat the attempt to set the ringtone.
              setSoundWithPermission(pendingType, pendingIndex);
            }
          }
          else
          {
            pendingType = -1;
            pendingIndex = -1;
          }
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      // The index is stored in the list first, so the service sees it as current when the playlist
      // is handed over.
      playlist.setCurrentIndex(index);
    }

    // Get the track
    AudioItem selectedItem = null;
    // The item is taken from the adapter, so an index the adapter cannot resolve starts nothing.
    // Without a service, only the list's current index changes.
    AudioListAdapter adapter = (AudioListAdapter)playlistView.
                                                          getAdapter();
    if (adapter != null)
    {
      selectedItem = (AudioItem)(adapter.getItem(index));
    }
    if (selectedItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setRestartFlag(false);

        // Create an intent for the playback service.
        Intent intent = new Intent(
          audioService.getActionPlay(),
                                   null, this,
                                   audioService.getClass());
        intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX", index);

        // Start the playback service.
        startService(intent);

        // Clearing the cached view makes the next updateSeekBar() set the title to the service's
        // now-playing text.
        trackTitleView = null;

        // An unbound service is bound with the same intent; once bound, only the seek bar is
        // refreshed.
        if (!serviceBound)
        {
          serviceStarting = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateSeekBar();
        }
      }
    }
  }    // End of playTrackAt().

  /**
   * Handles the music-control buttons and the two mode indicators. Play, pause and stop need a
   * bound service. Previous and next send commands only while this playlist is active; otherwise
   * they move the selection in this screen's list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
        case R.id.play:
          if (audioService != null)
          {
            // Play always hands this screen's list to the service, so it may replace a different
            // list the service was playing.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Create an intent for the playback service.
            Intent intent = new Intent(
              audioService.getActionPlay(),
                                       null, this,
                                       audioService.getClass());
            // Without a playlist the service is asked for track 0.
            int trackIndex = 0;
            if (playlist != null)
            {
              trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventName();
            getActivityTitleForAnalytics();
          }
        break;

        case R.id.pause:
          if (audioService != null)
          {
            Intent intent = new Intent(
              audioService.getActionPause(),
                                       null, this,
                                       audioService.getClass());
            startService(intent);
          }
        break;

        case R.id.stop:
          if (audioService != null)
          {
            Intent intent = new Intent(
              audioService.getActionStop(),
                                       null, this,
                                       audioService.getClass());
            startService(intent);
          }
        break;

        case R.id.prev:
          // With the playlist active the service handles the rewind; otherwise only the
          // highlighted row moves.
          if (isPlaylistActive())
          {
            Intent intent = new Intent(
              audioService.getActionRewind(),
                                       null, this,
                                       audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.
                                                        getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlaylistActive())
          {
            Intent intent = new Intent(
              audioService.getActionSkip(),
                                       null, this,
                                       audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.
                                                        getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.indicator_shuffle:
          {
            // The toggle is based on the stored mode, not on the list, because the list may be
            // null.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
          }
          break;

        case R.id.indicator_repeat:
          {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming each new mode.
            switch (repeatMode)
            {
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
          break;
      }
    }
  }    // End of onClick().

  /**
   * Only expandable playlists are revisited. A playlist the manager had expanded is expanded
   * again, and a saved one is reloaded if it is under a day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdController.onActivityRestart();

      PlaylistStatus status =
        Audio215080_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // One day, the maximum age of the saved playlist that
        // is loaded.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }    // End of onRestart().

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * The stored mode wins. valueOf() either returns a constant or throws on an unknown name, so the
   * fallbacks apply only when no preferences object comes back: the list's mode, then the
   * service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences(
      "com.zenlavo.nonstop.EDM.music2018.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // The default name makes a first run read SEQUENTIAL.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                   Playlist.ShuffleMode.
                                                 SEQUENTIAL.name()));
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

  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences(
      "com.zenlavo.nonstop.EDM.music2018.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.
                                                 OFF.name()));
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

  //======================================================================
  // List view maintenance routines
  //======================================================================

  private void saveListPosition()
  {
    // Stores the first fully visible row, with NO_POSITION turned into 0, plus the playback state
    // and current track. These go in this activity's own preferences, not the file shared with the
    // mode settings. refreshList() scrolls back to the stored row.
    if (layoutManager != null)
    {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) pos = 0;

      // getPreferences() is private to this activity class; the shuffle and repeat keys live in
      // the named file instead.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", pos);

          // Store the last playback state.
          if (playlist != null)
          {
            // Playback state is stored by enum name.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter on the first call and afterwards swaps in the current list. It then
   * scrolls to the saved row and, when a reload is pending, starts playback from track 0.
   */
  private void refreshList()
  {
    if (playlistView != null)
    {
      // The adapter receives this activity for both item clicks and context menus.
      if (playlistView.getAdapter() == null)
      {
        playlistView.setAdapter(new AudioListAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio215080));
      }
      else
      {
        AudioListAdapter adapter = (AudioListAdapter)playlistView.
                                                                  getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);

        // Scroll the list to the right position
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(index);
        }
      }

      // Start playback of the reloaded playlist.
      if (reloadPending && playlist != null && audioService != null)
      {
        boolean albumPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist. A pause on this very list is left alone, and the pending
        // flag is cleared either way.
        if (audioService.isStopped()
            || audioService.isPaused() && !albumPlaying)
        {
          playTrackAt(0);
        }
        reloadPending = false;
      }
    }
  }    // End of refreshList().

  /**
   * Builds an empty playlist carrying the storage key and the stored modes, registers it with the
   * manager, then asks the manager to fill it from the four resource arrays and to save it
   * afterwards. The filled list returns by a PLAYLIST_EXPANDED broadcast, and the refresh spinner
   * runs until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(
      "com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.EXPAND",
      null, this.getApplicationContext(), Audio215080_PlaylistManager.class);

    // Initialize and set the playlist filler object.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The key identifies this playlist's stored data and must match the one used when the list is
    // built in onCreate().
    expander.storageKey = "Audio215080/playlist_692089_672437_215080";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The manager reads this registered instance while handling the EXPAND intent below.
    Audio215080_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio215080_track_files);
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio215080_track_titles);
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio215080_track_descriptions);
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio215080_track_types);
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                    "Audio215080_playlist.json");
    // Saving afterwards lets later starts load the JSON file instead of expanding again.
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
    startService(intent);

    // Set the menu item appearance.
    showRefreshAction();
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(
      "com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.action.SAVE",
      null, this, Audio215080_PlaylistManager.class);
    intent.putExtra("com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.FILENAME",
                    "Audio215080_playlist.json");
    // The list is registered with the manager before the SAVE intent, which names only the file.
    Audio215080_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  //======================================================================
  // Activity lifecycle routines
  //======================================================================

  @Override
  protected void setContentView()
  {
    // Supplies the layout to the base class.
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the controls, wires the buttons to onClick(), sets up the list and restores the
   * track-info and refresh state. It then obtains a playlist three ways: build it here when fixed,
   * ask the manager to load it when expandable, or wait when the manager is already busy. Finally
   * it sets the media volume stream, the ad area and the colors.
   */
  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);

    // Set up the toolbar.
    setToolbarTitle(R.string.Audio215080_activity_title);

    // Set up all the button clicks
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The controls come from a ViewStub. If inflation yields no view, the stub is hidden and the
    // button lookups below find nothing.
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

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

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator =
      (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator =
      (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    // Set up the list.
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    // Row changes never resize the RecyclerView itself.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (titleIndex == -1)
    {
      titleIndex = AppTitle.getTitleIndex(this);
    }

    // Get the saved state to see if we were displaying a track info report.
    boolean gettingTrackInfo = false;
    // Restores the track-info dialog fields, the status line and the refresh flags saved by
    // onSaveInstanceState().
    if (state != null)
    {
      showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      lastBadHtml = state.getString("LastBad7Html");
      pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
      // True when a fetch was running or the info dialog was open; either way the saved-playlist
      // age limit is lifted below.
      gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

      statusText = state.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      // The key names differ from the field names; onSaveInstanceState() writes the same keys.
      refreshing = state.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }

    // Set up the playlist.
    boolean loadingOrExpanding = Audio215080_PlaylistManager.isLoadingOrExpanding(this);
    // Any reload flag from a previous run is cleared before the playlist path is chosen.
    reloadPending = false;
    // The manager is not loading or expanding. Expandable playlists are loaded asynchronously and
    // arrive by broadcast; fixed ones are built here from the resource arrays and shown at once.
    if (!loadingOrExpanding)
    {
      // Whether the playlist can be expanded is decided from the track-types and track-files
      // arrays.
      playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio215080_track_types,
                                            R.array.Audio215080_track_files);
      if (playlistExpandable)
      {
        // Expandable playlists keep the refresh menu item.
        refreshNeeded = true;

        // A maximum age of 0 is used while a track info dialog is being restored; otherwise the
        // limit is one day.
        long age = 0L;
        if (!showingTrackInfo && !gettingTrackInfo)
        {
          age = DateUtils.DAY_IN_MILLIS;
        }
        loadPlaylist(age);
      }
      else
      {
        // Build the playlist from the activity resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio215080/playlist_692089_672437_215080";
        // Fixed playlists get the same key and mode settings as expandPlaylist() uses, but are
        // filled synchronously from the resources.
        Playlist.PlaylistExpander filled = expander.addTracks(this,
                   R.array.Audio215080_track_files,
                   R.array.Audio215080_track_titles,
                   R.array.Audio215080_track_descriptions,
                   R.array.Audio215080_track_types);
        filled.loadMode = Playlist.LoadMode.AUTOMATIC;
        filled.shuffleMode = loadShuffleMode();
        filled.repeatMode = loadRepeatMode();
        filled.ownerClassName = getClass().getName();
        // The list is ready at once, so the adapter can be created immediately.
        playlist = filled.build();

        refreshList();
      }
    }
    else
    {
      // While the manager is busy the playlist arrives later by broadcast. Without saved state,
      // expandability is worked out again, since it was not restored.
      if (state == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio215080_track_types,
                                        R.array.Audio215080_track_files);
        refreshNeeded = playlistExpandable;
      }
      // A running expansion shows the refresh progress view, or marks it to start once the menu
      // exists.
      if (Audio215080_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // Let the volume keys adjust the media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad area is handed to AdController.
    final LinearLayout adLayout = (LinearLayout)
      findViewById(R.id.contentAdLayout);
    AdController.setupAdLayout(this, adLayout);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
                       getDefaultDisplay();
    if (display != null)
    {
      // The rotation at creation time is recorded.
      lastRotation = display.getRotation();
    }

    // Set the colors of the controls.
    applyToolbarColors(-1);
  }

  /**
   * Expands the refresh item's action view when the item exists. Otherwise it sets `refreshing`,
   * and onCreateOptionsMenu() calls this again once the item has been created.
   */
  private void showRefreshAction()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshing = false;
    }
    else
    {
      refreshing = true;
    }
  }

  /**
   * Collapses the refresh view when there is one and always clears the pending-start flag.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshing = false;
  }

  /**
   * Shows or removes the share item depending on shareMenuEnabled, and keeps the refresh item only
   * when refreshNeeded, starting its progress view if a refresh is already under way. The base
   * class adds its own items.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    // Add the options menu.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      // `refreshing` is set either by showRefreshAction() before the menu existed or by restored
      // state.
      if (refreshing)
      {
        // Refreshing has started, so start the progress view in the menu.
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class receives the inflater and a false flag along with the menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a fetch still running, so its callback finds no dialog to show, and drops the service
   * reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /**
   * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Make sure the appropriate item in the shuffle submenu is checked.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null)
      {
        MenuItem child = submenu.findItem(loadShuffleMode() ==
                                          Playlist.ShuffleMode.SEQUENTIAL
                                          ? R.id.shuffle_mode_off
                                          : R.id.shuffle_mode_on);
        if (child != null)
        {
          child.setChecked(true);
        }
      }
    }

    // Make sure the appropriate item in the repeat mode submenu is checked.
    shuffleMenu = menu.findItem(R.id.repeat_mode);
    if (shuffleMenu != null)
    {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null)
      {
        int itemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Each repeat mode maps to its submenu item; OFF is also the starting value.
        switch (repeatMode)
        {
          case OFF:         itemId = R.id.repeat_mode_off;     break;
          case ONE_TRACK:   itemId = R.id.repeat_mode_single;  break;
          case ALL_TRACKS:  itemId = R.id.repeat_mode_all;     break;
        }
        MenuItem child = submenu.findItem(itemId);
        if (child != null)
        {
          child.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Sharing builds a "listening to" message from the service's now-playing text when the service
   * is prepared, otherwise from this screen's current item, and falls back to the app title. The
   * shuffle items leave `handled` false, so super sees them too. The repeat items count as handled
   * only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      // The share button on the toolbar.
      case R.id.share:
        {
          String trackText = "";
          // A prepared service is preferred, since its text reflects what is actually playing,
          // including stream titles.
          if (audioService != null && audioService.isPrepared())
          {
            String nowPlayingText = audioService.getNowPlayingText();
            // The "no track" placeholder text is never shared as a title.
            if (nowPlayingText != null && nowPlayingText.length() > 0
                && !nowPlayingText.equals(getString(R.string.no_track)))
            {
              trackText = getString(R.string.listening_to, nowPlayingText);
            }
            // A linked item adds its URI after the text.
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasLink())
            {
              if (trackText.length() > 0) trackText += " ";
              trackText += currentItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            // With no prepared service, the highlighted track of this screen's list is described
            // instead.
            trackText = describeTrack(playlist.getCurrentItem());
          }
          // Empty text at this point means neither source gave a title.
          if (trackText.length() == 0)
          {
            trackText = getString(R.string.listening_to,
                                  AppTitle.getTitle(this, titleIndex));
          }

          // Share the message.
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, trackText);
          startActivity(intent);

          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        break;
      case R.id.shuffle_mode_off:
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.refresh:
        {
          // Call this before every call of expandPlaylist().
          saveListPosition();

          // Expand the playlist.
          expandPlaylist();

          eventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;
      // Stop is passed to the service whenever it is bound, whatever list it plays.
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(
            audioService.getActionStop(),
                                     null, this,
                                     audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // This action only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
                       Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }

    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }    // End of onOptionsItemSelected().

  /**
   * Dialog 2 shows track info in an inflated layout and dialog 3 is the progress dialog shown
   * during a fetch. Both are created once and then refreshed through onPrepareDialog() on every
   * showDialog().
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;
    switch(id)
    {
      case 2:  // Display of track info
      {
        LayoutInflater layoutInflater =
          LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog() and onSaveInstanceState() can reach the text views
        // and the scroll position.
        trackInfoView =
          layoutInflater.inflate(R.layout.audio_track_info, null);

        result = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog,
                                        int whichButton)
              {
                // Closing the dialog clears the flag, so a later recreation does not open it
                // again.
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
          .create();
      }
      break;

      case 3:  // Get track info progress bar
      {
        // Cancelling it stops the fetch and removes the dialog.
        final ProgressDialog dialog = new ProgressDialog(this);
        result = dialog;
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.
                                           OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              // Get rid of the AsyncTask that was getting the info.
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;

                // Get rid of the dialog
                removeDialog(3);
              }
            }
          });
      }
      break;
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }    // End of onCreateDialog().

  /**
   * For dialog 2, fills the title and shows or hides the artist, album, year, stream and
   * description sections depending on whether their text is empty. For dialog 3, starts the fetch
   * that matches the item: a page fetch for streams, asset tags for bundled files, metadata for
   * anything else. Each showDialog(3) therefore starts a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // The detailed track info dialog.
      if (showingTrackInfo &&
          trackInfoView != null)
      {
        // Nothing is filled unless the dialog is meant to be showing and its view exists.
        TextView titleTextView = (TextView)trackInfoView.
                  findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          // An empty or null title shows the "track has no title" string.
          if (trackInfoTitle != null
              && trackInfoTitle.length() > 0)
          {
            titleTextView.setText(trackInfoTitle);
          }
          else
          {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView =
          trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView =
          trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView =
          (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown or hidden together, so an empty field
        // leaves no empty heading behind.
        if (trackInfoArtist != null
            && trackInfoArtist.length() > 0)
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.GONE);
          if (artistTextView != null)
            artistTextView.setVisibility(View.GONE);
        }

        View albumHeadingView =
                  trackInfoView.findViewById(R.id.album_heading);
        View albumLineView =
                  trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView =
                  (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null
            && trackInfoAlbum.length() > 0)
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.GONE);
          if (albumTextView != null)
            albumTextView.setVisibility(View.GONE);
        }

        View yearHeadingView =
          trackInfoView.findViewById(R.id.year_heading);
        View yearLineView =
          trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView =
          (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null
            && trackInfoYear.length() > 0)
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.GONE);
          if (yearTextView != null)
            yearTextView.setVisibility(View.GONE);
        }

        View shoutcastHeadingView =
          trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView =
          trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView =
          (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        // Stream status is set only for live streams with loaded info, so for files this section
        // stays hidden.
        if (trackInfoShoutcast != null
            && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null)
            shoutcastTextView.setVisibility(View.GONE);
        }

        View descriptionHeadingView =
          trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView =
          trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView =
          (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null
            && trackInfoDescription.length() > 0)
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            ScrollView scrollView = (ScrollView)trackInfoView.
                              findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              final ScrollView scroller = scrollView;
              // Posting waits until the newly set text has been laid out, so the saved offset can
              // be reached.
              scroller.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        }
        else
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Launch the AsyncTask (if any) that will get the track info.
      final AudioItem item = pendingItem;
      // No pending item (for example, after a cancel) means there is nothing to fetch, and the
      // progress dialog is removed below.
      if (item != null)
      {
        // Live streams are described by their web page, and only if the last page fetch for the
        // same URI did not fail.
        if (item.type.isLiveStream())
        {
          // A stream whose page failed last time goes straight to showTrackInfo() with empty info.
          if (isNewHtml(item.uri))
          {
            pendingItem = item;
            HtmlFetchTask.HtmlFetchListener htmlListener = new HtmlFetchTask.HtmlFetchListener()
              {
                public void taskStarted()
                {
                }

                public void taskFinished(LoadedTrack info)
                {
                  // No track means the page could not be had.
                  if (info == null)
                  {
                    error();
                    return;
                  }
                  showTrackInfo(item, info);
                }

                public void error()
                {
                  // The failure is remembered, so the next request for this stream does not fetch
                  // again.
                  lastBadHtml = item.uri;
                  showTrackInfo(item, null);
                }
              };
            HtmlFetchTask fetchTask = new HtmlFetchTask(htmlListener);
            trackInfoTask = fetchTask;
            fetchTask.execute(item.uri);
          }
          else
          {
            // The empty object is treated like null by showTrackInfo(), giving the item title with
            // no status.
            showTrackInfo(item, LoadedTrack.empty());
          }
        }
        else
        {
          // Files and bundled assets are described by their tags through MetadataFetchListener.
          pendingItem = item;
          MetadataFetchTask.MetadataFetchListener metadataListener = new MetadataFetchTask.MetadataFetchListener()
            {
              public void taskStarted()
              {
              }

              public void taskFinished(LoadedTrack info)
              {
                showTrackInfo(item, info);
              }
            };
          // Bundled assets are opened through the AssetManager and passed to the task as a file
          // descriptor.
          if (item.isAsset())
          {
            // Use the AssetInfoTask to get the metadata.
            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
            trackInfoTask = assetTask;
            try
            {
              // Determine the path to the audio asset.
              String name = item.uri;
              // With folder "music" and name "a.mp3" the path is "music/a.mp3"; with no folder it
              // is "a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              // Assets live under the playlist folder when one is set. An empty or null folder, or
              // a playlist still loading, means the name is the full path.
              String path = folder != null && !"".equals(folder)
                            ? folder + "/" + name : name;
              assetTask.execute(getAssets().openFd(path));
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the fetch state is cleared and showTrackInfo() is
              // posted with null, so the dialog still appears with the item title and description.
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      showTrackInfo(item, null);
                    }
                  });
              }
            }
          }
          else
          {
            MetadataFetchTask fetchTask =
              new MetadataFetchTask(metadataListener);
            trackInfoTask = fetchTask;
            fetchTask.execute(item.uri);
          }
        }
      }
      else if (handler != null)
      {
        // Removal is posted rather than done inside onPrepareDialog() for the same dialog.
        handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(3);
            }
          });
      }
    }
  }    // End of onPrepareDialog().

  /**
   * Saves what onCreate() restores: an unfinished fetch item, the failed stream URI, the dialog
   * fields and scroll offset, the refresh flags and the status line.
   */
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    // Stored only while a fetch is in progress; onCreate() restarts it from this item.
    if (pendingItem != null)
    {
      state.putParcelable("GettingTrackInfo", pendingItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is open; otherwise the key is absent
    // and onCreate() defaults to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    // Keeps a refresh spinner running across recreation.
    state.putBoolean("StartProgressWhenActionReady", refreshing);
    state.putBoolean("NeedRefreshAction", refreshNeeded);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds to AudioService unless a bind is already requested, registers the
   * three broadcast receivers, and refreshes the seek bar. onStop() reverses the binding and the
   * receivers.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Read the player type preference.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service.
    if (!serviceBound && !serviceStarting)
    {
      // Set before bindService(), so onStop() unbinds even if the connection has not arrived yet.
      serviceStarting = true;
      Intent intent = new Intent(
        "com.zenlavo.nonstop.EDM.music2018.audio.action.START", null,
        this, AudioService.class);
      // Player type 0 is passed, as the play button also does.
      intent.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up the broadcast receivers.
    if (audioServiceReceiver == null)
    {
      // A receiver is created and registered only when none exists, so repeated starts do not
      // register twice.
      IntentFilter intentFilter = new IntentFilter(
        "com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
        "com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
       "com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Updates at once if the service is already bound; otherwise onServiceConnected() does it.
    updateSeekBar();
  }    // End of onStart().

  /**
   * Saves the scroll row and playback state every time the screen loses focus, so a later
   * refreshList() restores them.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    // Save the current list position.
    saveListPosition();

    // A retain started before this pause no longer counts.
    retainingConfig = false;
  }

  /**
   * Saves an expandable playlist unless the manager is busy with it, cancels cache work, unbinds,
   * unregisters the receivers and drops views that are looked up again. The service itself keeps
   * running if it was started with startService().
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Skipping the save while the manager saves or expands keeps two writers from working on the
    // same file at once.
    if (playlistExpandable &&
        !Audio215080_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Get rid of the cache task.
    if (cacheTask != null)
    {
      // Cancelled tasks skip the adapter refresh in onPostExecute().
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Disconnect from the player.
    if (serviceStarting)
    {
      // The service reference stays set, so calls to audioService while stopped still reach the
      // old object.
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    // Remove the broadcast receivers.
    if (audioServiceReceiver != null)
    {
      // Each receiver is nulled after unregistering, so onStart() registers a fresh one.
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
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

    // Make sure the now playing string is reloaded next start.
    trackTitleView = null;
    // A null seekBar makes updateSeekBar() look it up again, and keeps the POSITION_CHANGED
    // handler from touching a stale view.
    seekBar = null;

    // Set the menu icon appearance.
    hideRefreshAction();
  }  // End of onStop().

  /**
   * A swatch of -1 leaves the controls' background unchanged; the text color is applied in every
   * case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    // Only a real swatch replaces the background.
    if (swatch != -1)
    {
      swatchColor = swatch;

      // Set the background color of the music controls box.
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(swatchColor);
      }
    }

    // Set the color of the playback controls.
    applyToolbarColors(textColor);
  }

  /**
   * With -1 the toolbar theme's primary color becomes the tint; any other value is used as given.
   */
  private void applyToolbarColors(int textColor)
  {
    // -1 means: take the color from the toolbar theme.
    if (textColor == -1)
    {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                                                         themeResId));
      }
    }
    else
    {
      toolbarTint = textColor;
    }
    // indicatorTint falls back to the main tint when the theme lookup gives no resource id (0).
    indicatorTint = toolbarTint;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      // Derived from the toolbar theme's secondary color, with toolbarTint passed along.
      indicatorTint = ThemeUtils.getSecondaryColor(
        ThemeUtils.getThemedContext(this, themeResId), toolbarTint);
    }

    // Play, pause, previous, next and the time and title texts get toolbarTint; the two mode
    // indicators get indicatorTint.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(toolbarTint);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
    {
      currentView.setTextColor(toolbarTint);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
    {
      totalView.setTextColor(toolbarTint);
    }
  }

  /**
   * With this playlist active, it enables the bar, sets its maximum and position from the service,
   * shows both times and the title, starts the one-second updater while playing, installs the drag
   * listener and syncs play/pause. Otherwise the bar is disabled and cannot seek another playlist.
   */
  private void updateSeekBar()
  {
    // Looked up again on every call because onStop() nulls the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Seeking is possible only while the service plays this very list.
      if (audioService != null && isPlaylistActive())
      {
        seekBar.setEnabled(true);
        // An unprepared service has no duration yet, so the bar sits at 0 with its old maximum.
        if (audioService.isPrepared())
        {
          // Configure the max value.
          seekBar.setMax(audioService.getDuration());

          // Set the track title.
          if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

          // Set the current time.
          int currentTime = audioService.getPosition();
          // -1 means the service knows no position, so the bar and label show zero.
          if (currentTime != -1)
          {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          // Set the length.
          int totalTime = audioService.getDuration();
          if (totalTime != -1)
          {
            String str = TimeFormatter.format(totalTime);
            setTotalTime(str);
          }
          else
          {
            setTotalTime("0:00");
          }

          // Schedule the track time updates.
          if (audioService.isPlaying())
          {
            // One delayed run starts the self-reposting updater loop.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every call; only user drags seek, since fromUser is false
        // for programmatic updates.
        seekBar.setOnSeekBarChangeListener(new SeekBar.
                                                            OnSeekBarChangeListener()
          {
            @Override
            public final void onProgressChanged(SeekBar view,
                                                int progress,
                                                boolean fromUser)
            {
              // Handle the user moving the seek bar knob.
              if (fromUser && audioService != null)
              {
                // The label follows the knob even when the seek itself is not sent.
                if (isPlaylistActive())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTime(formatTime(progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar view)
            {
              // Do nothing.
            }

            @Override
            public final void onStopTrackingTouch(SeekBar view)
            {
              // Do nothing.
            }
          });
        // Play/pause is synced only on the active path, so the buttons keep their last state
        // otherwise.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Disable the UI components.
        seekBar.setEnabled(false);
      }
    }
  }  // End of updateSeekBar().

  /**
   * Records the text in statusText so the status line survives recreation, then shows it once the
   * title view is found.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Receives the outcome of SetRingtoneService; both the success and the error broadcast are
   * currently ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    // Called when we receive a broadcast from the SetRingtoneService.
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Only the two registered actions are compared, and neither leads to any action.
      String action = intent.getAction();
      if ("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Do nothing.
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.ERROR".equals(action))
      {
        // Do nothing.
      }
    }
  }  // End of SetRingtoneReceiver class.

  /**
   * Reacts to the playlist manager. A loaded or expanded list replaces this screen's list, keeps
   * the stored modes, is synced into the service and shown. A missing saved list starts an
   * expansion, and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    // Called when we receive a broadcast from the PlaylistManager.
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The action decides which stage of loading or expanding has finished.
      String action = intent.getAction();
      if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action))
      {
        // Taken before `playlist` is replaced: true when the service had no list or the same
        // tracks as the old list, meaning the service should follow the new one.
        boolean oldAlbumPlaying = audioService != null
                                 && (audioService.getPlaylist() == null
                                     || audioService.getPlaylist().isSamePlaylist(playlist));
        // The stored modes override whatever the loaded file held.
        Playlist.RepeatMode repeatMode =
          loadRepeatMode();
        Playlist.ShuffleMode shuffleMode =
          loadShuffleMode();
        Playlist loadedList = Audio215080_PlaylistManager.getCurrentPlaylist();
        // A null list leaves everything unchanged.
        if (loadedList != null)
        {
          // Take over the loaded playlist.
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist() keeps the current track; it does nothing when the service plays
          // an unrelated list.
          syncServicePlaylist(playlist);

          // Let the list adapter know about the new playlist.
          refreshList();

          // Update the shuffle and repeat buttons
          updateModeIcons();

          // Save the new playlist.
          savePlaylist();

          // A service that was following this screen gets the new instance directly.
          if (oldAlbumPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Set up the seek bar.
          updateSeekBar();
          // A paused track of this playlist blinks again after the list is replaced.
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
      {
        // Trigger expanding the playlist.
        expandPlaylist();
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
      {
        // As with the loaded case, the check runs before `playlist` changes. Unlike that case, the
        // expanded list is not saved here, since the expand request already asked for saving.
        boolean oldAlbumPlaying = audioService != null
                                   && (audioService.getPlaylist() == null
                                       || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode =
          loadRepeatMode();
        Playlist.ShuffleMode shuffleMode =
          loadShuffleMode();
        Playlist expandedList = Audio215080_PlaylistManager.getCurrentPlaylist();

        // Whatever the manager returns, the spinner stops below.
        if (expandedList != null)
        {
          // Take over the expanded playlist.
          playlist = expandedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          // Update the shuffle and repeat buttons
          updateModeIcons();

          if (oldAlbumPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Set the menu item appearance.
        hideRefreshAction();
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action))
      {
        // Do nothing.
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.Audio215080.PlaylistManager.broadcast.ERROR"
               .equals(action))
      {
        // The status name is mapped back to a PlaylistStatus; only ERROR_EXPANDING changes
        // anything.
        String statusStr = intent.getStringExtra(
          "com.zenlavo.nonstop.EDM.music2018.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // valueOf() throws for a name that is not a PlaylistStatus constant.
          PlaylistStatus status =
            PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_EXPANDING:
              // Set the menu item appearance.
              hideRefreshAction();
            break;
            default:
            break;
          }
        }
      }
    }
  }  // End of PlaylistManagerReceiver class.

  /**
   * Always returns "audio_event".
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Ignores every broadcast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }  // End of AudioCacheServiceReceiver class.

  /**
   * Keeps the controls in step with AudioService: state changes update the buttons, blinking and
   * list rows, position and now-playing broadcasts update the bar and title, and errors show their
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    // Called when we receive a broadcast from the AudioService.
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about a different playlist are dropped before any action is read, so the UI
      // never reflects another list's playback.
      if (!isPlaylistActive())
      {
        return;
      }

      if ("com.zenlavo.nonstop.EDM.music2018.broadcast.STATE_CHANGED".equals(action))
      {
        // Update the UI.
        String stateName = intent.
          getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.STATE");
        intent.getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.PLAYER_TYPE", 0);
        // valueOf() throws if the state extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state =
          AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // While preparing, the title shows the now-playing text, pause is visible and the time
          // is reset to zero.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          break;
          // On stop the bar and time are reset and the title is blanked, unless it already shows
          // the "no track" text.
          case Stopped:
          {
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // The "no track" text is kept; any other title is cleared.
            if (statusText != null && !statusText.equals(
                                          getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
          }
          break;
          // Playing resyncs the whole seek bar, which also restarts the one-second updater.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
          break;
          // Pausing shows play and blinks the frozen time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
          break;
          default:
          break;
        }

        // Update the list.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        // List rows show per-track state, so every state change redraws them.
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.POSITION_CHANGED".
                                   equals(action))
      {
        // No seek bar (after onStop()) means the position is ignored.
        if (seekBar != null)
        {
          int seekPosition = intent.
            getIntExtra("com.zenlavo.nonstop.EDM.music2018.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(formatTime(seekPosition));
        }
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.NOW_PLAYING_TEXT_CHANGED".
                                   equals(action))
      {
        String text = intent.
          getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track". A real title that arrives while the service is stopped
        // and something other than "no track" is shown becomes blank instead.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else
        {
          // A real title is otherwise shown as it is.
          if (audioService != null)
          {
            if (audioService.getState() ==
                                 AudioService.PlaybackState.Stopped &&
                (statusText != null && !statusText.equals(
                 getString(R.string.no_track))))
            {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.zenlavo.nonstop.EDM.music2018.broadcast.ERROR".equals(action))
      {
        // A null message leaves the title as it is.
        String message = intent.
          getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }  // End of onReceive().
  }  // End of AudioServiceReceiver class.

  /**
   * The window color is left to the base class defaults.
   */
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
   * Parent activities come from the activity_000_classes resource array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    String[] fixedResult = getResources().
                           getStringArray(R.array.activity_000_classes);
    return fixedResult;
  }

  /**
   * The parent counts as reachable only when the helper reports the "material" theme.
   */
  @Override
  protected boolean isParentReachable()
  {
    boolean reachable = themeHelper.hasTheme(this,
                                                       "material");
    return reachable;
  }

  /**
   * This screen always shows a toolbar.
   */
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Reconciles the cache service's records with the playlist and playback in the background. It
   * clears "complete" for files that caching no longer allows or that are missing, resumes queued
   * downloads, marks stale playing or streaming entries as stopped, and sets the current track's
   * status. The `activity` field must be set before execute(). It returns Boolean true when
   * anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Read throughout doInBackground(); a null here throws there.
     */
    Audio215080 activity;

    /**
     * The preference reads and cache-service calls below all run off the UI thread.
     */
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changed;
      // Without a playlist or a bound cache service nothing can be reconciled, and the result is
      // false.
      if (activity.playlist != null &&
          activity.cacheService != null)
      {
        // Both preferences are read once per run, so a change during the loop takes effect on the
        // next run.
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences
                                       .isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.
            playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // isCurrent is used only together with isCurrentPlaylist, so the item picked when the
          // list is not current never affects the result.
          AudioItem selectedItem = isCurrentPlaylist
                             ? activity.audioService.getCurrentItem()
            : AudioItem.empty();
          int listSize = activity.playlist.size();
          changed = false;
          // Cancellation is checked before each item, so onStop() ends the loop early.
          for (int ii = 0; ii < listSize && !isCancelled(); ii++)
          {
            AudioItem item = activity.playlist.getItem(ii);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.sameAs(selectedItem);
              // Items without a cache record skip the checks below but can still receive the
              // current-track status.
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService
                                                      .getItem(uri);
                // A file counts as downloaded only if caching is enabled and the file exists.
                // Either one failing clears the downloaded flag.
                if (cacheItem.complete
                    && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                {
                  // Mark the item as not downloaded.
                  activity.cacheService.setItemComplete(uri, false);
                  changed = true;
                }

                // Resume queued downloads if needed.
                CacheItem.CacheStatus status = cacheItem.status;
                // Only queued, downloadable, non-stream items are resumed, and only with
                // auto-download on; downloadFile() is called without autoplay.
                if (autoDownload
                    && status == CacheItem.CacheStatus.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.downloadFile(item.uri, false,
                                                            false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.
                                                     PLAYING
                          || status == CacheItem.CacheStatus.
                                                     STREAMING)
                         && (!isCurrentPlaylist || !isCurrent))
                {
                  // A playing or streaming mark on anything but the track now playing in this list
                  // is stale and becomes STOPPED.
                  activity.cacheService.setItemStatus(
                                                     uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }

              // The current track's status follows the service: streaming or playing while it
              // plays, paused while paused. It is counted as a change every time.
              if (isCurrentPlaylist && isCurrent)
              {
                // Determine whether the current track is playing or paused.
                if (activity.audioService.isPlaying())
                {
                  // Streaming and playing are told apart by whether the service is streaming.
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemStatus(
                      uri, CacheItem.CacheStatus.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(
                      uri, CacheItem.CacheStatus.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  // A stopped service leaves the current track's status as set above.
                  activity.cacheService.setItemStatus(
                    uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }    // End of main loop.
        }
        else
        {
          // No audio service, so use the GUI playlist.
          int listSize = activity.playlist.size();
          // Without a service no entry can be playing, so only the downloaded flags are checked.
          changed = false;
          for (int ii = 0; ii < listSize && !isCancelled(); ii++)
          {
            AudioItem item = activity.playlist.getItem(ii);
            if (item != null)
            {
              String uri = item.uri;
              // The same rule as above: a complete record counts only with caching on and the file
              // present.
              if (activity.cacheService.hasItem(uri)
                  && activity.cacheService.getItem(uri).complete
                  && !(cacheEnabled && activity.isCachedFilePresent(uri)))
              {
                activity.cacheService.setItemComplete(uri, false);
                changed = true;
              }
            }
          }  // End of main loop.
        }
      }
      else
      {
        // No playlist or cache service gives false, so onPostExecute() does nothing.
        changed = false;
      }
      return changed;
    }  // End of doInBackground().

    /**
     * Redraws the list only when the task finished uncancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      // doInBackground() always returns a Boolean, so the cast holds.
      Boolean changedObject = (Boolean)result;
      if (!isCancelled() && changedObject.booleanValue() &&
          activity.playlistView != null)
      {
        RecyclerView.Adapter adapter =
          activity.playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }  // End of onPostExecute().

    /**
     * Nothing to undo on cancel; onPostExecute() is not called for a cancelled task.
     */
    @Override
    protected final void onCancelled()
    {
      // Do nothing.
    }
  }  // End of CacheSyncTask class.

}  // End of Audio215080 class.
