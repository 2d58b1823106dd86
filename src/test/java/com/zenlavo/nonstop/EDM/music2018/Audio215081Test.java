package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

/**
 * Audio215081 as the launcher starts it, with AudioService bound: its own ways through the jobs.
 * Its tracks are a tone and a playlist file, which its playlist manager expands into two more.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio215081Test {
    private static final String MANAGER = "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.";
    private final ScreenDriver<Audio215081> driver = new ScreenDriver<>(Audio215081.class);
    private final Services services = driver.services;

    private String rowTitle(int index) {
        return ScreenDriver.text(driver.row(index), R.id.row_title);
    }

    @Test
    public void opensWithThePlaylistFileExpandedSavesItAndReloadsItOnTheNextStart() throws Exception {
        Broadcasts broadcasts = new Broadcasts(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
        driver.open();
        assertEquals("Cool-down Tones", driver.title());
        assertEquals(3, driver.rows());
        assertEquals("Tone B", rowTitle(0));
        assertEquals("Tone Low A", rowTitle(1));
        assertEquals("Tone High C", rowTitle(2));
        assertEquals("Tone High C", services.audioService.getPlaylist().getItem(2).title);
        assertEquals("Audio215081", services.audioService.getPlaylist().folder);
        assertEquals(PlaylistStatus.SAVED, Audio215081_PlaylistManager.readStatus(driver.app));
        assertEquals(1, broadcasts.received.size());
        driver.controller.pause().stop().destroy();

        driver.open();
        assertEquals(MANAGER + "PLAYLIST_LOADED", broadcasts.received.get(1).getAction());
        assertEquals(3, driver.rows());
        assertEquals("Tone Low A", rowTitle(1));
        assertEquals("Audio215081", services.audioService.getPlaylist().folder);
    }

    @Test
    public void theMenusRefreshExpandsThePlaylistAgainAndThePlayingTrackGoesOn() throws Exception {
        driver.open();
        assertNotNull(driver.menu().findItem(R.id.refresh));
        driver.tapRow(2);
        Playlist before = services.audioService.getPlaylist();
        driver.choose(R.id.refresh);
        Playlist after = services.audioService.getPlaylist();
        assertNotSame(before, after);
        assertEquals(3, after.size());
        driver.assertPlaying(2, "Tone High C");
        assertEquals(PlaylistStatus.SAVED, Audio215081_PlaylistManager.readStatus(driver.app));
        assertFalse(driver.menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowIt() throws Exception {
        driver.open();
        driver.tapRow(1);
        driver.assertPlaying(1, "Tone Low A");
        assertEquals("1:00", driver.text(R.id.time_total));
        Services.idle(Duration.ofMillis(2500));
        assertEquals("0:02", driver.text(R.id.time_current));

        driver.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, services.audioService.getState());
        assertTrue(driver.shown(R.id.play));
        Services.idle(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());
        driver.tap(R.id.play);
        driver.assertPlaying(1, "Tone Low A");
        assertTrue(driver.shown(R.id.time_current));

        driver.tap(R.id.next);
        driver.assertPlaying(2, "Tone High C");
        driver.tap(R.id.prev);
        driver.tap(R.id.prev);
        driver.assertPlaying(0, "Tone B");
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        driver.open();
        assertNotEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        driver.choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        driver.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        driver.controller.pause().stop().destroy();

        driver.open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getPlaylist().shuffleMode);
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, driver.icon(R.id.indicator_repeat));
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        driver.choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, services.audioService.getRepeatMode());
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        driver.open();
        driver.choose(R.id.share);
        assertEquals("Listening to Nonstop EDM Music", driver.shared());

        driver.tapRow(1);
        driver.choose(R.id.share);
        assertEquals("Listening to Tone Low A", driver.shared());
        driver.choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        driver.choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService.getState());
        assertEquals("", driver.text(R.id.track_title));
        assertTrue(driver.shown(R.id.play));
        driver.choose(R.id.share);
        assertEquals("Listening to Tone Low A", driver.shared());
    }

    /** The tags the player's metadata shadow gives for any asset. */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cool-down Tones");
    }

    @Test
    public void theTrackMenuShowsAListedAssetsTagsAndSharesTheTrack() throws Exception {
        tagAssets();
        driver.open();
        driver.choose(1, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        assertEquals("Low A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Cool-down Tones", ScreenDriver.text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Two seconds each of a low A (220 Hz) and a high C (1047 Hz).", ScreenDriver.text(info, R.id.description_text));

        driver.closeTrackInfo();
        driver.choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone High C", driver.shared());
    }

    /** The screen, its track arrays holding two live streams of one server. */
    public static class StreamScreen extends Audio215081 {
        static String base;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = ScreenDriver.withArrays(super.getResources(), Map.of(
                        R.array.Audio215081_track_files, new String[] {base + "/down", base + "/live"},
                        R.array.Audio215081_track_titles, new String[] {"Down", "Live"},
                        R.array.Audio215081_track_descriptions, new String[] {"", ""},
                        R.array.Audio215081_track_types, new String[] {"stream", "stream"}));
            }
            return resources;
        }
    }

    @Test
    public void aStreamsStatusIsShownAndAStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        String[] page = {null};
        int[] requests = {0};
        HttpServer server = ScreenDriver.statusPage(page, requests);
        StreamScreen.base = ScreenDriver.base(server);
        try {
            Audio215081 screen = driver.show(Robolectric.buildActivity(StreamScreen.class));
            driver.choose(0, R.string.audio_context_menu_track_info);
            View down = driver.trackInfo();
            assertEquals("Down", ScreenDriver.text(down, R.id.title_text));
            assertEquals(View.GONE, down.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(StreamScreen.base + "/down", screen.lastBadHtml);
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
    public void aNotificationSoundIsSetAfterTheWriteSettingsAndStorageSteps() throws Exception {
        driver.open();
        driver.setSoundThroughThePermissionSteps(2, R.string.audio_context_menu_notification_sound);
        assertArrayEquals(driver.asset("Audio215081/tone_high_c.mp3"), driver.sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rotationKeepsTheTrackInfoShownAndTheList() throws Exception {
        tagAssets();
        driver.open();
        driver.choose(2, R.string.audio_context_menu_track_info);
        View info = driver.trackInfo();
        Audio215081 rotated = driver.rotate();
        assertTrue(rotated.showingTrackInfo);
        assertEquals(3, driver.rows());
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View restored = driver.trackInfo();
        assertNotEquals(info, restored);
        assertEquals("Low A", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("Cool-down Tones", ScreenDriver.text(restored, R.id.album_text));
    }
}
