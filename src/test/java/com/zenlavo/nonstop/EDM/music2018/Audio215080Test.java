/*
 * Robolectric tests that open the Audio215080 screen through a ScreenDriver and check what a user
 * sees and what reaches the bound AudioService. They cover the three tone rows, the playlist
 * handed over, shuffle and repeat kept across a second start, the options and track menus, setting
 * an alarm sound, and rotation. Each test gets its own driver, whose services field exposes the
 * bound service for checks after the screen acts. Two nested subclasses override getResources so
 * the same screen runs against two live streams or against a files array holding a playlist file;
 * tests hand those classes to the driver instead of opening the plain screen.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;


/** Audio215080 as the launcher starts it, with AudioService bound: its own ways through the jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio215080Test {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh driver and no
     * screen left over from another test.
     */
    private final ScreenDriver<Audio215080> driver = new ScreenDriver<>(Audio215080.class);
    /**
     * Read after the screen has bound, so the playlist and modes checked below are the ones the
     * screen passed to the service.
     */
    private final Services services = driver.services;

    @Test
    public void opensWithItsTonesListedAndHandsThemToTheService() throws Exception {
        driver.open();
        assertEquals("Warm-up Tones", driver.title());
        assertEquals(3, driver.rows());
        assertEquals("Tone D", ScreenDriver.text(driver.row(0), R.id.row_title));
        assertEquals("Two seconds of G (784 Hz).", ScreenDriver.text(driver.row(2), R.id.row_description));
        // Row and playlist line up by index: playlist item 1 is the second row, Tone F, and the
        // playlist's folder is the screen's class name.
        assertEquals("Tone F", services.audioService.getPlaylist().getItem(1).title);
        assertEquals("Audio215080", services.audioService.getPlaylist().folder);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowIt() throws Exception {
        driver.open();
        driver.playThroughTheControls("Tone D", "Tone F", "Tone G");
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        driver.open();
        // Tint is how the test reads shuffle state: it differs from the play button's while
        // shuffle is off, and equals it once shuffle is on, as after the restart below.
        assertNotEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The menu replaces the button's single-track repeat with all tracks, while shuffle from
        // the button stays on.
        driver.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        // Single repeat is chosen last before the screen is paused, stopped and destroyed, so the
        // second open must show the repeat-one icon rather than the all-tracks setting checked
        // above.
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
        driver.shareGoToTheCurrentTrackAndStop("Tone G");
    }

    @Test
    public void theTrackMenuShowsAnAssetsTagsAndSharesTheTrack() throws Exception {
        ScreenDriver.tagAssets();
        driver.open();
        driver.choose(1, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        // Title and description match Tone F's row; artist and year are filled, while the album
        // and stream-status views are hidden rather than left empty.
        assertEquals("Tone F", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("2018", ScreenDriver.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Two seconds of F (698 Hz).", ScreenDriver.text(info, R.id.description_text));

        // The share goes by the row chosen, row 0, so it names Tone D and not the Tone F whose
        // info was just shown.
        driver.choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone D", driver.shared());
    }

    /** The screen, its track arrays holding two live streams of one server. */
    public static class StreamScreen extends Audio215080 {
        /**
         * Built on the first call and reused afterwards, so every lookup during the screen's life
         * sees the same swapped arrays.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = ScreenDriver.twoStreams(super.getResources(), R.array.Audio215080_track_files, R.array.Audio215080_track_titles,
                        R.array.Audio215080_track_descriptions, R.array.Audio215080_track_types);
            }
            return resources;
        }
    }

    @Test
    public void aStreamsStatusIsShownAndAStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        // The driver builds the subclass, so the four track arrays come from twoStreams rather
        // than the screen's own resources.
        driver.showStreamStatusFetchingAFailedPageOnce(StreamScreen.class);
    }

    @Test
    public void anAlarmSoundIsSetAfterTheWriteSettingsAndStorageSteps() throws Exception {
        driver.open();
        driver.setSoundAfterThePermissionSteps(2, R.string.audio_context_menu_alarm_sound);
        assertArrayEquals(driver.asset("Audio215080/tone_g.mp3"), driver.sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsTheTrackInfoShown() throws Exception {
        ScreenDriver.tagAssets();
        driver.open();
        driver.choose(2, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        Audio215080 rotated = driver.rotate();
        // The flag survives the rotation on the new instance, which is what lets the dialog be
        // shown again.
        assertTrue(rotated.showingTrackInfo);
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View restored = driver.trackInfo();
        // The view differs from the one before rotation, yet it is filled with Tone G's title and
        // the same artist.
        assertNotEquals(info, restored);
        assertEquals("Tone G", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(restored, R.id.artist_text));
    }

    @Test
    public void leftBeforeThePlayerConnectsItLetsGoOfTheBind() {
        driver.leaveBeforeThePlayerConnects();
    }

    /** The screen, its track files holding a playlist file: it loads its list through its manager. */
    public static class ListFileScreen extends Audio215080 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Only the track files array is given here: a tone first and a playlist file
                // second, which the screen loads through its playlist manager.
                resources = ScreenDriver.withArrays(super.getResources(),
                        Map.of(R.array.Audio215080_track_files, new String[] {"tone_d.mp3", "more.m3u"}));
            }
            return resources;
        }
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndThePlaylistReloadsKeepsTheScreen() throws Exception {
        // show takes the builder for the subclass in place of open, so the screen starts with the
        // playlist file in its track list.
        driver.show(Robolectric.buildActivity(ListFileScreen.class));
        driver.rotateWhileAnAssetsInfoIsRead(0);
    }
}
