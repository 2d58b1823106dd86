package com.zenlavo.nonstop.EDM.music2018;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service. The screens bind it, hand it their Playlist and send it their actions; it
 * plays the playlist's items through a ManagedMediaPlayer, moves through the list by its repeat and
 * shuffle modes, holds audio focus and a notification while it plays, and tells its state by
 * broadcasts. The hooks (onPlayback*, onTrackProgress, onSourceLoaded) are what a subclass such as
 * SoundboardService may turn off; the playback itself does not depend on them.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.zenlavo.nonstop.EDM.music2018";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY", ACTION_PAUSE = PREFIX + ".audio.action.PAUSE",
            ACTION_STOP = PREFIX + ".audio.action.STOP", ACTION_SKIP = PREFIX + ".audio.action.SKIP",
            ACTION_REWIND = PREFIX + ".audio.action.REWIND", ACTION_URL = PREFIX + ".audio.action.URL",
            ACTION_PAUSE_IF_PLAYING = PREFIX + ".audio.action.PAUSE_IF_PLAYING",
            ACTION_PLAY_IF_PAUSED = PREFIX + ".audio.action.PLAY_IF_PAUSED",
            EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX", EXTRA_STATE = PREFIX + ".extra.STATE",
            EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM", EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION", EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE",
            BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED", BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    private static final String CHANNEL = "playback";

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NoFocus, Focused }

    PlaybackState playbackState = PlaybackState.Stopped;
    ManagedMediaPlayer player;
    AudioFocus focusState = AudioFocus.NoFocus;
    AudioFocusHelper focusManager;
    /** Where the next track that is prepared starts, in ms; the screens set 0, its beginning. */
    int startPosition;
    /** Set by a pause that an interruption asked for, so that playIfPaused resumes; cleared by the screens' own actions. */
    private boolean restartFlag;
    private Playlist playlist;
    /** The item in the player, null when stopped. */
    private AudioItem currentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getActionPlay().equals(action)) {
                play(intent);
            } else if (getActionPause().equals(action)) {
                pause(true);
            } else if (getActionSkip().equals(action)) {
                skip();
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionRewind().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                loadUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusManager.abandonFocus();
        super.onDestroy();
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    /** The next track. */
    public String getActionSkip() {
        return ACTION_SKIP;
    }

    /** The previous track. */
    public String getActionRewind() {
        return ACTION_REWIND;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The list the service moves through from now on; what plays goes on playing. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRestartFlag(boolean restart) {
        restartFlag = restart;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is in the player, ready: its position and duration are known. */
    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The track plays from the network, not from the app's assets. */
    boolean isStreaming() {
        return currentItem != null && currentItem.hasLink();
    }

    /** In ms, -1 when no track is ready. */
    int getPosition() {
        return player != null && player.isAllowed(ManagedMediaPlayer.Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown, as for a live stream. */
    int getDuration() {
        return player != null && player.isAllowed(ManagedMediaPlayer.Operation.GET_POSITION) ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (player != null && player.isAllowed(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * Plays the playlist's item at TRACK_INDEX, or its current item, or its first. The item that
     * already plays goes on; a paused one resumes.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (!item.sameAs(currentItem)) {
            playItem(item);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /** explicit: the user asked, so only a new play resumes; an interruption's pause lets playIfPaused resume. */
    void pause(boolean explicit) {
        if (playbackState == PlaybackState.Playing && player.isAllowed(ManagedMediaPlayer.Operation.PAUSE)) {
            player.pause();
            restartFlag = !explicit;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            notifyStateChanged();
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (restartFlag && playbackState == PlaybackState.Paused) {
            restartFlag = false;
            resume();
        }
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the stream at the intent's data URL. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            playItem(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), "", Playlist.TrackType.STREAM));
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        restartFlag = false;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        notifyStateChanged();
        focusManager.abandonFocus();
        stopForeground(true);
        stopSelf();
    }

    /** 0 for this player; a subclass tells itself apart, so its notification is its own. */
    int getSoundboardType() {
        return 0;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** Asks for audio focus where the service has none; called as a track starts playing. */
    void requestAudioFocus() {
        if (focusState != AudioFocus.Focused && focusManager != null && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocus.Focused;
        }
    }

    /** The track is prepared and playing. */
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
        notifyStateChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (playbackState == PlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed(null);
        return true;
    }

    protected void onPlaybackStarted() {
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackPaused() {
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onPlaybackStopped() {
    }

    /** The track ended: the next one plays as the playlist's modes say; with none, the service stops. */
    protected void onPlaybackCompleted() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        }
    }

    protected void onTrackProgress(String title, long duration) {
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
    }

    protected void onSourceLoaded(String url) {
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Also the playlist's copy of the state, which the screens' rows and saved state read. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** The ongoing notification, with the text; tapping it opens the app. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startForeground(1 + getSoundboardType(), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name)).setContentText(text)
                .setContentIntent(launch == null ? null : PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true).build());
    }

    void notifyStateChanged() {
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, playbackState.name()).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new ManagedMediaPlayer();
        player.setAudioStreamType(getStreamType());
        player.setOnPreparedListener(mediaPlayer -> {
            requestAudioFocus();
            if (startPosition > 0) {
                player.seekTo(startPosition);
                startPosition = 0;
            }
            player.start();
            onTrackProgress(getNowPlayingText(), player.getDuration());
            onPrepared(mediaPlayer);
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setPlaybackState(PlaybackState.Preparing);
        notifyStateChanged();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(Playlist.assetPath(playlist != null ? playlist.folder : null, item.uri));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(item.uri);
            }
            onSourceLoaded(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(e);
        }
    }

    private void resume() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
        notifyStateChanged();
    }

    /** Stops, then tells the screens that the track could not be played. */
    private void failed(Exception cause) {
        String title = getNowPlayingText();
        if (cause != null) {
            cause.printStackTrace();
        }
        stop();
        sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
