package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

/** Audio215080 as the launcher starts it, with AudioService bound: its own ways through the jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio215080Test {
    private final ScreenDriver<Audio215080> driver = new ScreenDriver<>(Audio215080.class);
    private final Services services = driver.services;

    /** The tags the player's metadata shadow gives for any asset. */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    @Test
    public void opensWithItsTonesListedAndHandsThemToTheService() throws Exception {
        driver.open();
        assertEquals("Warm-up Tones", driver.title());
        assertEquals(3, driver.rows());
        assertEquals("Tone D", ScreenDriver.text(driver.row(0), R.id.row_title));
        assertEquals("Two seconds of G (784 Hz).", ScreenDriver.text(driver.row(2), R.id.row_description));
        assertEquals("Tone F", services.audioService.getPlaylist().getItem(1).title);
        assertEquals("Audio215080", services.audioService.getPlaylist().folder);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowIt() throws Exception {
        driver.open();
        driver.tapRow(1);
        driver.assertPlaying(1, "Tone F");
        assertEquals("1:00", driver.text(R.id.time_total));
        Services.idle(Duration.ofMillis(3500));
        assertEquals("0:03", driver.text(R.id.time_current));

        driver.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, services.audioService.getState());
        assertTrue(driver.shown(R.id.play));
        Services.idle(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());
        driver.tap(R.id.play);
        driver.assertPlaying(1, "Tone F");
        assertTrue(driver.shown(R.id.time_current));

        driver.tap(R.id.next);
        driver.assertPlaying(2, "Tone G");
        driver.tap(R.id.prev);
        driver.tap(R.id.prev);
        driver.assertPlaying(0, "Tone D");
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        driver.open();
        assertNotEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        driver.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        driver.choose(R.id.repeat_mode_single);
        driver.controller.pause().stop().destroy();

        driver.open();
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, driver.icon(R.id.indicator_repeat));
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        driver.open();
        assertNotNull(driver.menu().findItem(R.id.share));
        assertNull("no refresh: the playlist is not expandable", driver.menu().findItem(R.id.refresh));
        driver.choose(R.id.share);
        assertEquals("Listening to Nonstop EDM Music", driver.shared());

        driver.tapRow(2);
        driver.choose(R.id.share);
        assertEquals("Listening to Tone G", driver.shared());
        driver.choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        driver.choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService.getState());
        assertEquals("", driver.text(R.id.track_title));
        assertTrue(driver.shown(R.id.play));
        driver.choose(R.id.share);
        assertEquals("Listening to Tone G", driver.shared());
    }

    @Test
    public void theTrackMenuShowsAnAssetsTagsAndSharesTheTrack() throws Exception {
        tagAssets();
        driver.open();
        driver.choose(1, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        assertEquals("Tone F", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("2018", ScreenDriver.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Two seconds of F (698 Hz).", ScreenDriver.text(info, R.id.description_text));

        driver.choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone D", driver.shared());
    }

    /** The screen, its track arrays holding two live streams of one server. */
    public static class StreamScreen extends Audio215080 {
        static String base;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = ScreenDriver.withArrays(super.getResources(), Map.of(
                        R.array.Audio215080_track_files, new String[] {base + "/down", base + "/live"},
                        R.array.Audio215080_track_titles, new String[] {"Down", "Live"},
                        R.array.Audio215080_track_descriptions, new String[] {"", ""},
                        R.array.Audio215080_track_types, new String[] {"stream", "stream"}));
            }
            return resources;
        }
    }

    @Test
    public void aStreamsStatusIsShownAndAStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        String[] page = {null};
        int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, page[0] == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        StreamScreen.base = ScreenDriver.base(server);
        try {
            driver.show(Robolectric.buildActivity(StreamScreen.class));
            driver.choose(0, R.string.audio_context_menu_track_info);
            View down = driver.trackInfo();
            assertEquals("Down", ScreenDriver.text(down, R.id.title_text));
            assertEquals(View.GONE, down.findViewById(R.id.shoutcast_text).getVisibility());
            driver.closeTrackInfo();
            driver.choose(0, R.string.audio_context_menu_track_info);
            assertEquals("Down", ScreenDriver.text(driver.trackInfo(), R.id.title_text));
            assertEquals(1, requests[0]);

            driver.closeTrackInfo();
            page[0] = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
            driver.choose(1, R.string.audio_context_menu_track_info);
            View info = driver.trackInfo();
            assertEquals("Live\n\nArtist - Song", ScreenDriver.text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbit/s",
                    ScreenDriver.text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAlarmSoundIsSetAfterTheWriteSettingsAndStorageSteps() throws Exception {
        Application app = driver.app;
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio215080 screen = driver.open();
        driver.choose(2, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Broadcasts results = new Broadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();
        results.await(SetRingtoneService.RINGTONE_SET);
        assertArrayEquals(driver.asset("Audio215080/tone_g.mp3"), driver.sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsTheTrackInfoShown() throws Exception {
        tagAssets();
        driver.open();
        driver.choose(2, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        Audio215080 rotated = driver.rotate();
        assertTrue(rotated.showingTrackInfo);
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View restored = driver.trackInfo();
        assertNotEquals(info, restored);
        assertEquals("Tone G", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(restored, R.id.artist_text));
    }
}
