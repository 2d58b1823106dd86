package com.zenlavo.nonstop.EDM.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a screen's services under Robolectric, which runs no service of its own: a
 * screen's bindService to AudioService connects it to one real AudioService, and run() hands each
 * intent the screen started to its service, as Android would: AudioService's to that one, any
 * other's (a playlist manager, SetRingtoneService) to a new instance of its class. The player
 * shadow knows every track as a minute long. The binder holds the service weakly, as the system
 * holds it strongly: a test keeps its Services in a field.
 */
final class Services {
    static final int TRACK_LENGTH = 60000;
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class);
    final AudioService audioService = audio.create().get();
    private int startId;

    Services() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
    }

    /**
     * Delivers the started intents, and what they post to the main thread, until none is left. An
     * IntentService's work on its own thread is waited for, with the broadcasts it sends.
     */
    void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle(Duration.ZERO);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(Duration.ZERO)) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = type == AudioService.class ? audio : Robolectric.buildService(type).create();
            service.withIntent(intent).startCommand(0, ++startId);
            await(() -> !(service.get() instanceof IntentService) || shadowOf(service.get()).isStoppedBySelf());
        }
    }

    /** Runs the main thread until the condition holds, as work on other threads comes to an end. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(Duration.ZERO); !done.getAsBoolean(); idle(Duration.ZERO)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Lets the main thread's clock run on, as the time a track plays. */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
