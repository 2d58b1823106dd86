/*
 * Robolectric tests that drive the Audio215082 screen as a user would, through taps, options and
 * context menus and dialogs. They check the rows, the bound AudioService's state, toasts and the
 * system sound settings. One test runs a nested StreamScreen against a local HttpServer: a live
 * stream's info shows fields parsed from its status page, a remote file's info shows metadata
 * tags, and setting the stream as ringtone is refused. Shuffle and repeat are checked again after
 * a full destroy and reopen, and rotation is checked with a track playing and the info dialog
 * open. A second subclass swaps in a playlist file to check rotation while asset info is read.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Audio215082's jobs, driven as a user drives them: taps on its views, its menus and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio215082Test {
    private final ScreenDriver<Audio215082> driver = new ScreenDriver<>(Audio215082.class);
    private final Services services = driver.services;

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        driver.open();
        // The title is compared with the string resource rather than a literal.
        assertEquals(driver.app.getString(R.string.Audio215082_activity_title), driver.title());
        assertEquals(3, driver.rows());
        assertEquals("Tone A", ScreenDriver.text(driver.row(0), R.id.row_title));
        assertEquals("Two seconds of C (523 Hz).", ScreenDriver.text(driver.row(1), R.id.row_description));
        assertEquals("Tone E", ScreenDriver.text(driver.row(2), R.id.row_title));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsPausePlayAndMoveThroughTheList() throws Exception {
        driver.open();
        driver.playThroughTheControls("Tone A", "Tone C", "Tone E");
    }

    @Test
    public void shuffleAndRepeatFromTheirButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        driver.open();
        // The off tint is kept so the end of the test can check that the indicator returns to it
        // once shuffle is turned off.
        Object off = driver.tint(R.id.indicator_shuffle);
        driver.tap(R.id.indicator_shuffle);
        assertEquals(driver.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        // A single tap on repeat gives single-track repeat and the repeat-one icon.
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, driver.icon(R.id.indicator_repeat));

        // The menu then sets repeat to all tracks and shuffle off; the playlist's own shuffle mode
        // reads SEQUENTIAL.
        driver.choose(R.id.repeat_mode_all);
        driver.choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, services.audioService.getPlaylist().shuffleMode);
        assertEquals(off, driver.tint(R.id.indicator_shuffle));

        driver.controller.pause().stop().destroy();
        driver.open();
        assertEquals(R.drawable.ic_repeat_black_24dp, driver.icon(R.id.indicator_repeat));
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_repeat));
        assertEquals(off, driver.tint(R.id.indicator_shuffle));
        // onPrepareOptionsMenu is called directly so the menu's check marks are set from the
        // restored modes before being read.
        driver.screen.onPrepareOptionsMenu(driver.menu());
        assertTrue(driver.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(driver.menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theMenuStopsGoesToTheCurrentTrackAndSharesWhatPlays() throws Exception {
        driver.open();
        assertNull("the playlist is not expandable: no refresh", driver.menu().findItem(R.id.refresh));
        // Row 1 is played so share has a current track, and its text names Tone C.
        driver.tapRow(1);
        driver.choose(R.id.share);
        assertEquals("Listening to Tone C", driver.shared());
        driver.choose(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stopping leaves the service Stopped, blanks the track title and shows the play button
        // again.
        driver.choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService.getState());
        assertEquals("", driver.text(R.id.track_title));
        assertTrue(driver.shown(R.id.play));
    }

    @Test
    public void theTrackMenuSetsARingtoneAfterThePermissionStepsThenANotificationAndAnAlarmSound() throws Exception {
        driver.open();
        // Only the first sound goes through the permission steps; the notification and alarm
        // sounds below are set straight from the track menu. The row index picks the asset: 1 is
        // tone_c, 2 is tone_e, 0 is tone_a.
        driver.setSoundAfterThePermissionSteps(1, R.string.audio_context_menu_ringtone);
        assertArrayEquals(driver.asset("Audio215082/tone_c.mp3"), driver.sound(RingtoneManager.TYPE_RINGTONE));

        driver.choose(2, R.string.audio_context_menu_notification_sound);
        assertArrayEquals(driver.asset("Audio215082/tone_e.mp3"), driver.sound(RingtoneManager.TYPE_NOTIFICATION));
        driver.choose(0, R.string.audio_context_menu_alarm_sound);
        assertArrayEquals(driver.asset("Audio215082/tone_a.mp3"), driver.sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theTrackMenuSharesATrackAndItsInfoSurvivesARotationWithWhatPlays() throws Exception {
        driver.open();
        // Nothing is playing yet and share goes by the chosen row, so it names Tone E.
        driver.choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", driver.shared());
        driver.tapRow(1);
        // Info is for row 0 while row 1 plays, so the dialog shows Tone A and hides the artist
        // view.
        driver.choose(0, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Two seconds of A (440 Hz).", ScreenDriver.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        Audio215082 screen = driver.rotate();
        // After rotation, row 1 is still the playing track.
        driver.assertPlaying(1, "Tone C");
        // Android shows a managed dialog again after a rotation; Robolectric's activity keeps its dialogs apart.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        View restored = driver.trackInfo();
        assertNotEquals(info, restored);
        assertEquals("Tone A", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("Two seconds of A (440 Hz).", ScreenDriver.text(restored, R.id.description_text));
    }

    /** The screen, its four track arrays holding a live stream and a remote file. */
    public static class StreamScreen extends Audio215082 {
        /**
         * Set by the test before the activity is built; static because Robolectric creates the
         * screen instance, which reads it from getResources.
         */
        static String base;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Entry 0 is a stream whose path starts with a semicolon, entry 1 a plain file;
                // titles, descriptions and types line up by index.
                resources = ScreenDriver.withArrays(super.getResources(), Map.of(
                        R.array.Audio215082_track_files, new String[] {base + "/;stream.mp3", base + "/song.mp3"},
                        R.array.Audio215082_track_titles, new String[] {"Radio", "Song"},
                        R.array.Audio215082_track_descriptions, new String[] {"Live", "A file"},
                        R.array.Audio215082_track_types, new String[] {"stream", "file"}));
            }
            return resources;
        }
    }

    @Test
    public void aLiveStreamShowsItsStatusPageAFileItsTagsAndAStreamIsNoRingtone() throws Exception {
        // In the expected text below, listeners 12, peak 40, max 100, unique 9 and bitrate 128
        // come from the comma fields, and DJ - Song, the part after the last comma, follows the
        // list title.
        HttpServer server = ScreenDriver.statusPage("<html><body>12,1,40,100,9,128,DJ - Song</body></html>");
        StreamScreen.base = ScreenDriver.base(server);
        // Tags are keyed by the file's full URL, so only entry 1 gets an artist and year.
        ShadowMediaMetadataRetriever.addMetadata(StreamScreen.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
        ShadowMediaMetadataRetriever.addMetadata(StreamScreen.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Stopping in finally frees the port even when an assertion above fails.
        try {
            driver.show(Robolectric.buildActivity(StreamScreen.class));
            driver.choose(0, R.string.audio_context_menu_track_info);
            View info = driver.trackInfo();
            assertEquals("Radio\n\nDJ - Song", ScreenDriver.text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbit/s",
                    ScreenDriver.text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
        driver.closeTrackInfo();
        driver.choose(1, R.string.audio_context_menu_track_info);
        View tags = driver.trackInfo();
        assertEquals("Song", ScreenDriver.text(tags, R.id.title_text));
        assertEquals("DJ", ScreenDriver.text(tags, R.id.artist_text));
        assertEquals("2018", ScreenDriver.text(tags, R.id.year_text));
        // The file has no album tag, so that view is hidden.
        assertEquals(View.GONE, tags.findViewById(R.id.album_text).getVisibility());

        // Storage is mounted and write permission granted, so the refusal below comes from the
        // track being a stream, and no ringtone URI gets set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.choose(0, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void leftBeforeThePlayerConnectsItLetsGoOfTheBind() {
        driver.leaveBeforeThePlayerConnects();
    }

    /** The screen, its track files holding a playlist file: it loads its list through its manager. */
    public static class ListFileScreen extends Audio215082 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Only the files array is given: a tone first and a playlist file second.
                resources = ScreenDriver.withArrays(super.getResources(),
                        Map.of(R.array.Audio215082_track_files, new String[] {"tone_a.mp3", "more.m3u"}));
            }
            return resources;
        }
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndThePlaylistReloadsKeepsTheScreen() throws Exception {
        // show takes the builder for the subclass in place of open.
        driver.show(Robolectric.buildActivity(ListFileScreen.class));
        driver.rotateWhileAnAssetsInfoIsRead(0);
    }
}
