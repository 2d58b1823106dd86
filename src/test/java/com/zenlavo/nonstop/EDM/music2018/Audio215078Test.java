/*
 * Drives Audio215078 through ScreenDriver as a user would: listing and playing its three tones,
 * shuffle and repeat kept across screens, sharing, track info for assets and live streams,
 * ringtone and notification sounds, rotation and leaving early. Nested subclasses swap the
 * screen's track arrays through withArrays or twoStreams, built once on the first getResources
 * call, so anything they read must be set before the activity is built. Stream tests start a local
 * HttpServer for the status page and stop it in finally before the steps that need no server.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Audio215078 as the launcher starts it, with AudioService bound: its jobs as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio215078Test {
    private final ScreenDriver<Audio215078> driver = new ScreenDriver<>(Audio215078.class);
    private final Services services = driver.services;

    @Test
    public void opensWithItsTonesListedAndHandsThemToTheService() throws Exception {
        driver.open();
        assertEquals("Peak-time Tones", driver.title());
        assertEquals(3, driver.rows());
        assertEquals("Tone B", ScreenDriver.text(driver.row(0), R.id.row_title));
        assertEquals("Two seconds of E (330 Hz).", ScreenDriver.text(driver.row(2), R.id.row_description));
        // The service's playlist holds the same titles and this screen's asset folder.
        assertEquals("Low G", services.audioService.getPlaylist().getItem(1).title);
        assertEquals("Audio215078", services.audioService.getPlaylist().folder);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsPausePlayAndMoveThroughTheList() throws Exception {
        driver.open();
        driver.playThroughTheControls("Tone B", "Low G", "Low E");
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKeptForTheNextStartOfAnyAudioScreen() throws Exception {
        driver.open();
        // The tint of shuffle while off, which must differ from the play button's tint.
        Object off = driver.tint(R.id.indicator_shuffle);
        assertNotEquals(driver.tint(R.id.play), off);
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Turned on, shuffle takes the play button's tint.
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        driver.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The first tap on repeat repeats the current song and shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, driver.icon(R.id.indicator_repeat));
        driver.choose(R.id.repeat_mode_all);
        // Choices from the buttons and the menu end up as the service's modes: shuffle on, repeat
        // all.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        driver.choose(R.id.shuffle_mode_off);
        assertEquals(off, driver.tint(R.id.indicator_shuffle));
        // Tears the screen down fully, so the next open must read the modes back from where they
        // were kept.
        driver.controller.pause().stop().destroy();

        driver.open();
        assertEquals(off, driver.tint(R.id.indicator_shuffle));
        // Repeat all shows the plain repeat icon in the active tint.
        assertEquals(R.drawable.ic_repeat_black_24dp, driver.icon(R.id.indicator_repeat));
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_repeat));
        // The other audio screens read the modes from the same place.
        ScreenDriver<Audio215082> other = new ScreenDriver<>(Audio215082.class);
        // onPrepareOptionsMenu is called directly so the menu's check marks come from the kept
        // modes.
        other.open().onPrepareOptionsMenu(other.menu());
        assertTrue(other.menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        driver.open();
        // The refresh item is absent because this playlist cannot be expanded.
        assertNull("no refresh: the playlist is not expandable", driver.menu().findItem(R.id.refresh));
        driver.shareGoToTheCurrentTrackAndStop("Low E");
    }

    @Test
    public void theTrackMenuShowsAnAssetsTagsAndSharesTheTrack() throws Exception {
        ScreenDriver.tagAssets();
        driver.open();
        driver.choose(1, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        assertEquals("Low G", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("2018", ScreenDriver.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // A file has no stream status, so that row is gone.
        assertEquals("a file has no stream status", View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Two seconds of G (392 Hz).", ScreenDriver.text(info, R.id.description_text));

        driver.choose(0, R.string.audio_context_menu_share);
        // Sharing the first row gives the message with its title.
        assertEquals("Listening to Tone B", driver.shared());
    }

    /** The screen, its track arrays holding a live stream. */
    public static class StreamScreen extends Audio215078 {
        /**
         * Static because Robolectric builds the instance; set before the activity is built, since
         * getResources reads it once.
         */
        static String base;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = ScreenDriver.withArrays(super.getResources(), Map.of(
                        R.array.Audio215078_track_files, new String[] {base + "/;stream.mp3"},
                        R.array.Audio215078_track_titles, new String[] {"Radio"},
                        R.array.Audio215078_track_descriptions, new String[] {"Live"},
                        R.array.Audio215078_track_types, new String[] {"stream"}));
            }
            return resources;
        }
    }

    @Test
    public void aLiveStreamShowsItsStatusPageAndIsNoAlarmSound() throws Exception {
        // The page's comma-separated fields appear in the asserts as listeners 7, peak 20, max 50,
        // unique 5 and bitrate 96, with the song last.
        HttpServer server = ScreenDriver.statusPage("<html><body>7,1,20,50,5,96,DJ - Song</body></html>");
        StreamScreen.base = ScreenDriver.base(server);
        try {
            driver.show(Robolectric.buildActivity(StreamScreen.class));
            driver.choose(0, R.string.audio_context_menu_track_info);
            View info = driver.trackInfo();
            // The title row joins the track title and the current song with a blank line.
            assertEquals("Radio\n\nDJ - Song", ScreenDriver.text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 20\nMax listeners: 50\nBitrate: 96 kbit/s",
                    ScreenDriver.text(info, R.id.shoutcast_text));
            assertEquals("Live", ScreenDriver.text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
        driver.closeTrackInfo();
        // Storage is mounted and the permission granted, so the refusal below comes from the
        // live-stream check alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackMenuSetsARingtoneAfterTheWriteSettingsAndStorageStepsThenANotificationSound() throws Exception {
        driver.open();
        driver.setSoundAfterThePermissionSteps(0, R.string.audio_context_menu_ringtone);
        // The ringtone's bytes must equal the first asset's.
        assertArrayEquals(driver.asset("Audio215078/tone_b.mp3"), driver.sound(RingtoneManager.TYPE_RINGTONE));

        driver.choose(2, R.string.audio_context_menu_notification_sound);
        assertArrayEquals(driver.asset("Audio215078/tone_low_e.mp3"), driver.sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rotationKeepsTheTrackInfoShownAndWhatPlays() throws Exception {
        ScreenDriver.tagAssets();
        driver.open();
        driver.tapRow(1);
        driver.choose(2, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        Audio215078 rotated = driver.rotate();
        driver.assertPlaying(1, "Low G");
        // The restored screen knows the track info was showing before rotation.
        assertTrue(rotated.showingTrackInfo);
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View restored = driver.trackInfo();
        // The reshown dialog is a new view holding the third row's title and artist.
        assertNotEquals(info, restored);
        assertEquals("Low E", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(restored, R.id.artist_text));
    }

    @Test
    public void leftBeforeThePlayerConnectsItLetsGoOfTheBind() {
        driver.leaveBeforeThePlayerConnects();
    }

    /** The screen, its track arrays holding two live streams of one server. */
    public static class StreamsScreen extends Audio215078 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Replaces all four arrays with two live streams of one server.
                resources = ScreenDriver.twoStreams(super.getResources(), R.array.Audio215078_track_files, R.array.Audio215078_track_titles,
                        R.array.Audio215078_track_descriptions, R.array.Audio215078_track_types);
            }
            return resources;
        }
    }

    @Test
    public void aStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        // The helper checks that a status page which failed once is not requested again.
        driver.showStreamStatusFetchingAFailedPageOnce(StreamsScreen.class);
    }

    /** The screen, its track files holding a playlist file: it loads its list through its manager. */
    public static class ListFileScreen extends Audio215078 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Only the files array changes: a tone and a playlist file, so the list loads
                // through the playlist manager.
                resources = ScreenDriver.withArrays(super.getResources(),
                        Map.of(R.array.Audio215078_track_files, new String[] {"tone_b.mp3", "more.m3u"}));
            }
            return resources;
        }
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndThePlaylistReloadsKeepsTheScreen() throws Exception {
        driver.show(Robolectric.buildActivity(ListFileScreen.class));
        driver.rotateWhileAnAssetsInfoIsRead(0);
    }
}
