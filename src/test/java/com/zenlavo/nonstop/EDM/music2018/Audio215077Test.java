/*
 * Drives Audio215077 through ScreenDriver as a user would: playing its three tones, track info
 * with genre and URL rows, sharing, alarm sounds, rotation and leaving early. BrokenScreen and
 * ListFileScreen swap its track arrays through ScreenDriver.withArrays on the first getResources
 * call. The stream test points streamBase at a local HttpServer before building the screen and
 * stops the server in finally before checking the missing asset.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Audio215077 as the launcher starts it, with AudioService bound: its jobs as a user drives them.
 * Its track info runs through its own helpers and shows a genre and the track's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio215077Test {
    private final ScreenDriver<Audio215077> driver = new ScreenDriver<>(Audio215077.class);
    private final Services services = driver.services;

    @Test
    public void opensWithItsTonesAndATapPlaysThemThroughTheControls() throws Exception {
        driver.open();
        assertEquals("Encore Tones", driver.title());
        assertEquals(3, driver.rows());
        // The playlist handed to the bound service carries this screen's asset folder.
        assertEquals("Audio215077", services.audioService.getPlaylist().folder);
        driver.playThroughTheControls("Low C", "Low F", "High A");
    }

    /** ScreenDriver's tags for any asset (an artist and a year), and a genre. */
    private static void tagAssets() {
        ScreenDriver.tagAssets();
        // Adds the genre under the same "asset" key, so each asset read gets it with
        // ScreenDriver's tags.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Chiptune");
    }

    /**
     * This screen reuses the year and description rows for the genre and the track's URL, so their
     * headings read "Genre" and "URL".
     */
    private static void assertGenreAndUrl(View info, String url) {
        assertEquals("Genre", ScreenDriver.text(info, R.id.year_heading));
        assertEquals("Chiptune", ScreenDriver.text(info, R.id.year_text));
        assertEquals("URL", ScreenDriver.text(info, R.id.description_heading));
        assertEquals(url, ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void theTrackMenuShowsAnAssetsTagsWithItsGenreAndUrl() throws Exception {
        tagAssets();
        driver.open();
        driver.choose(2, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        assertEquals("High A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Placeholder Tones", ScreenDriver.text(info, R.id.artist_text));
        // Rows with nothing to show are gone: assets are tagged without an album and a file has no
        // stream status.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertGenreAndUrl(info, "tone_high_a.mp3");
    }

    /** The screen, its track arrays holding two live streams, Down and Live, and an asset that isn't there. */
    public static class BrokenScreen extends Audio215077 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once, so every caller sees the same swapped arrays.
            if (resources == null) {
                // Read at the first getResources call, so streamBase must be set before the
                // activity is built.
                String base = ScreenDriver.streamBase;
                resources = ScreenDriver.withArrays(super.getResources(), Map.of(
                        R.array.Audio215077_track_files, new String[] {base + "/down", base + "/live", "missing.mp3"},
                        R.array.Audio215077_track_titles, new String[] {"Down", "Live", "Missing"},
                        R.array.Audio215077_track_descriptions, new String[] {"", "", ""},
                        R.array.Audio215077_track_types, new String[] {"stream", "stream", "asset"}));
            }
            return resources;
        }
    }

    @Test
    public void aStreamWhosePageFailsIsToldOnceThenShownAloneAStreamsStatusAndAMissingAssetsUrl() throws Exception {
        // One-element arrays let the server and the test share the page it serves and the count of
        // requests it got.
        String[] page = {null};
        int[] requests = {0};
        HttpServer server = ScreenDriver.statusPage(page, requests);
        ScreenDriver.streamBase = ScreenDriver.base(server);
        try {
            driver.show(Robolectric.buildActivity(BrokenScreen.class));
            driver.choose(0, R.string.audio_context_menu_track_info);
            // The fetch runs off the main thread, so the test waits for the failure toast.
            Services.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure no info dialog follows.
            assertNull("no info follows", ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
            // A second try shows the stream's info while the server has still seen one request, so
            // the failed page is not fetched again.
            driver.choose(0, R.string.audio_context_menu_track_info);
            View down = driver.trackInfo();
            assertEquals("Down", ScreenDriver.text(down, R.id.title_text));
            assertEquals(1, requests[0]);

            driver.closeTrackInfo();
            // The live stream's description row shows its URL.
            View live = driver.showLiveStatus(page);
            assertEquals(ScreenDriver.streamBase + "/live", ScreenDriver.text(live, R.id.description_text));
        } finally {
            // Stopped even when an assertion fails; the missing-asset part after it needs no
            // server.
            server.stop(0);
        }
        driver.closeTrackInfo();
        driver.choose(2, R.string.audio_context_menu_track_info);
        View missing = driver.trackInfo();
        assertEquals("Missing", ScreenDriver.text(missing, R.id.title_text));
        // With no tags read the genre row is hidden, while the URL row still shows the asset's
        // file name.
        assertEquals("missing.mp3", ScreenDriver.text(missing, R.id.description_text));
        assertEquals(View.GONE, missing.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        driver.open();
        driver.shareGoToTheCurrentTrackAndStop("High A");
    }

    @Test
    public void anAlarmSoundIsSetAfterTheWriteSettingsAndStorageSteps() throws Exception {
        driver.open();
        driver.setSoundAfterThePermissionSteps(0, R.string.audio_context_menu_alarm_sound);
        // The alarm sound's bytes must equal the asset's, so the whole copy reached the media
        // store.
        assertArrayEquals(driver.asset("Audio215077/tone_low_c.mp3"), driver.sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsTheTrackInfoShownAndWhatPlays() throws Exception {
        tagAssets();
        driver.open();
        driver.tapRow(1);
        driver.choose(1, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        // After rotation the second row still plays and the restored screen knows its track info
        // was loaded.
        Audio215077 rotated = driver.rotate();
        driver.assertPlaying(1, "Low F");
        assertTrue(rotated.trackInfoLoaded);
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View restored = driver.trackInfo();
        // A new view shows the dialog was rebuilt, yet it holds the same track's title, genre and
        // URL.
        assertNotEquals(info, restored);
        assertEquals("Low F", ScreenDriver.text(restored, R.id.title_text));
        assertGenreAndUrl(restored, "tone_low_f.mp3");
    }

    @Test
    public void leftBeforeThePlayerConnectsItLetsGoOfTheBind() {
        driver.leaveBeforeThePlayerConnects();
    }

    /** The screen, its track files holding a playlist file: it loads its list through its manager. */
    public static class ListFileScreen extends Audio215077 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // Only the files array changes: a tone and a playlist file, so the list loads
                // through the playlist manager.
                resources = ScreenDriver.withArrays(super.getResources(),
                        Map.of(R.array.Audio215077_track_files, new String[] {"tone_low_c.mp3", "more.m3u"}));
            }
            return resources;
        }
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndThePlaylistReloadsKeepsTheScreen() throws Exception {
        driver.show(Robolectric.buildActivity(ListFileScreen.class));
        // Rotates while the first row's info is still being read.
        driver.rotateWhileAnAssetsInfoIsRead(0);
    }
}
