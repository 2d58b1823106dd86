package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.media.AudioManager;

/**
 * AudioService's audio focus: asks for it and gives it up, pauses the service when another app
 * takes it and lets the service resume when it comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when granted; durationHint is an AudioManager.AUDIOFOCUS_GAIN* value. */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
        service.focusState = AudioService.AudioFocus.NoFocus;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.AudioFocus.Focused;
            service.playIfPaused(null);
        } else {
            service.focusState = AudioService.AudioFocus.NoFocus;
            // Ducking is left to the system.
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                service.pauseIfPlaying();
            }
        }
    }
}
