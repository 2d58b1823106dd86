/*
 * An AudioService variant for short soundboard clips played on the ring stream. onStartCommand
 * matches each intent's action against fixed strings and hands it to the base class's play, pause,
 * skip, stop, rewind, URL-loading or conditional play/pause operations. The playback-event hooks
 * are empty. onPrepared is where the state becomes Playing, the notification text is refreshed and
 * notifyStateChanged is called. Audio focus is requested as a transient gain that lets other audio
 * duck.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    // A new play request while already playing restarts the sound from the beginning.
    @Override
    final void play(Intent intent) {
        // The rewind to zero happens only when a player exists and allows SEEK_TO in its current
        // state; otherwise base play runs without rewinding.
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.isAllowed(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final int getSoundboardType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        // Clips play on the ring stream, so their loudness follows the device's ringer volume
        // rather than the media volume.
        return AudioManager.STREAM_RING;
    }

    /**
     * These action strings are the same ones compared in onStartCommand; changing one without the
     * other leaves that action unhandled.
     */
    @Override public final String getActionPlay() {
        return "com.zenlavo.nonstop.EDM.music2018.soundboard.action.PLAY";
    }

    @Override public final String getActionPause() {
        return "com.zenlavo.nonstop.EDM.music2018.soundboard.action.PAUSE";
    }

    @Override public final String getActionStop() {
        return "com.zenlavo.nonstop.EDM.music2018.soundboard.action.STOP";
    }

    @Override public final String getActionSkip() {
        return "com.zenlavo.nonstop.EDM.music2018.soundboard.action.SKIP";
    }

    @Override public final String getActionRewind() {
        return "com.zenlavo.nonstop.EDM.music2018.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the strings, does nothing and only returns
        // START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.zenlavo.nonstop.EDM.music2018.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override protected final void onPlaybackStarted() {}
    @Override protected final void onPlaybackPaused() {}
    @Override protected final void onPlaybackStopped() {}
    @Override protected final void onPlaybackCompleted() {}
    @Override protected final void onTrackProgress(String title, long duration) {}
    @Override protected final void onSourceLoaded(String url) {}

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already held. If the request fails the state stays
        // unchanged, so the next request tries again.
        if (focusState != AudioService.AudioFocus.Focused) {
            // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short-lived focus during which other
            // apps may keep playing at lowered volume.
            if (focusManager != null && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = AudioService.AudioFocus.Focused;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // The notification shows the now-playing text followed by the localized playing label in
        // parentheses.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyStateChanged();
    }
}
