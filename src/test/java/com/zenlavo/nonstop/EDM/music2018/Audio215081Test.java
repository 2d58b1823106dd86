/*
 * Robolectric tests for the Audio215081 screen, whose track list is a tone plus a playlist file
 * that its playlist manager expands into two more rows. They check the expanded list and the
 * playlist handed to the bound AudioService, and that the manager saves the list and loads it on
 * the next start. They also check that refresh rebuilds the playlist without stopping the playing
 * track, along with shuffle, repeat, sharing, track info, notification sound and rotation. A
 * private tagAssets gives every asset one set of metadata tags, and a nested StreamScreen swaps
 * the track arrays for two live streams.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


/**
 * Audio215081 as the launcher starts it, with AudioService bound: its own ways through the jobs.
 * Its tracks are a tone and a playlist file, which its playlist manager expands into two more.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio215081Test {
    /**
     * Prefix of the playlist manager's broadcast actions; the first test appends PLAYLIST_LOADED
     * and PLAYLIST_EXPANDED to it.
     */
    private static final String MANAGER = "com.zenlavo.nonstop.EDM.music2018.Audio215081.PlaylistManager.broadcast.";
    private final ScreenDriver<Audio215081> driver = new ScreenDriver<>(Audio215081.class);
    private final Services services = driver.services;

    private String rowTitle(int index) {
        return ScreenDriver.text(driver.row(index), R.id.row_title);
    }

    @Test
    public void opensWithThePlaylistFileExpandedSavesItAndReloadsItOnTheNextStart() throws Exception {
        // Registered before the first open so broadcasts from both starts are recorded, in order,
        // in one list.
        Broadcasts broadcasts = new Broadcasts(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
        driver.open();
        assertEquals("Cool-down Tones", driver.title());
        assertEquals(3, driver.rows());
        assertEquals("Tone B", rowTitle(0));
        // Row 0 is the listed tone; rows 1 and 2 are the tracks the playlist file expanded into,
        // giving three rows from two entries.
        assertEquals("Tone Low A", rowTitle(1));
        assertEquals("Tone High C", rowTitle(2));
        assertEquals("Tone High C", services.audioService.getPlaylist().getItem(2).title);
        assertEquals("Audio215081", services.audioService.getPlaylist().folder);
        // After the first start the manager's stored status is SAVED, which is what the second
        // start reloads from.
        assertEquals(PlaylistStatus.SAVED, Audio215081_PlaylistManager.readStatus(driver.app));
        // Exactly one of the two watched actions arrives during the first start.
        assertEquals(1, broadcasts.received.size());
        driver.controller.pause().stop().destroy();

        driver.open();
        // Index 1 is the first watched broadcast of the second start, and it is the load action.
        assertEquals(MANAGER + "PLAYLIST_LOADED", broadcasts.received.get(1).getAction());
        assertEquals(3, driver.rows());
        assertEquals("Tone Low A", rowTitle(1));
        assertEquals("Audio215081", services.audioService.getPlaylist().folder);
    }

    @Test
    public void theMenusRefreshExpandsThePlaylistAgainAndThePlayingTrackGoesOn() throws Exception {
        driver.open();
        assertNotNull(driver.menu().findItem(R.id.refresh));
        // Row 2 is playing when refresh runs, so the check below shows that playback keeps its
        // index and track across the rebuilt playlist.
        driver.tapRow(2);
        Playlist before = services.audioService.getPlaylist();
        driver.choose(R.id.refresh);
        Playlist after = services.audioService.getPlaylist();
        // Refresh hands the service a new Playlist object, still of three items.
        assertNotSame(before, after);
        assertEquals(3, after.size());
        driver.assertPlaying(2, "Tone High C");
        assertEquals(PlaylistStatus.SAVED, Audio215081_PlaylistManager.readStatus(driver.app));
        // After refresh the menu item's action view is collapsed again.
        assertFalse(driver.menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowIt() throws Exception {
        driver.open();
        driver.playThroughTheControls("Tone B", "Tone Low A", "Tone High C");
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        driver.open();
        assertNotEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        driver.choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_shuffle));
        // Two taps on the repeat button: the first turns on single-track repeat, the second moves
        // on to all tracks.
        driver.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        driver.controller.pause().stop().destroy();

        driver.open();
        // After the restart, shuffle is read from the playlist itself; repeat all shows as the
        // play button's tint and the plain repeat icon.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getPlaylist().shuffleMode);
        assertEquals(driver.tint(R.id.play), driver.tint(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, driver.icon(R.id.indicator_repeat));
        // On the restored screen, shuffle is turned off through the button and repeat through the
        // menu.
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        driver.choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, services.audioService.getRepeatMode());
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        driver.open();
        driver.shareGoToTheCurrentTrackAndStop("Tone High C");
    }

    /** The tags the player's metadata shadow gives for any asset. */
    private static void tagAssets() {
        // The lambda returns the key asset for every file descriptor and offset, so whichever
        // asset the screen opens, the metadata shadow answers with the same title and album.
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
        // The title comes from the tags, Low A, not from the row's Tone Low A, and the description
        // names both tones the playlist file expanded into.
        assertEquals("Low A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Cool-down Tones", ScreenDriver.text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Two seconds each of a low A (220 Hz) and a high C (1047 Hz).", ScreenDriver.text(info, R.id.description_text));

        // The info dialog is closed before the next context menu choice.
        driver.closeTrackInfo();
        driver.choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone High C", driver.shared());
    }

    /** The screen, its track arrays holding two live streams of one server. */
    public static class StreamScreen extends Audio215081 {
        /**
         * Built on the first call and reused afterwards, so every lookup during the screen's life
         * sees the same swapped arrays.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = ScreenDriver.twoStreams(super.getResources(), R.array.Audio215081_track_files, R.array.Audio215081_track_titles,
                        R.array.Audio215081_track_descriptions, R.array.Audio215081_track_types);
            }
            return resources;
        }
    }

    @Test
    public void aStreamsStatusIsShownAndAStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        driver.showStreamStatusFetchingAFailedPageOnce(StreamScreen.class);
    }

    @Test
    public void aNotificationSoundIsSetAfterTheWriteSettingsAndStorageSteps() throws Exception {
        driver.open();
        driver.setSoundAfterThePermissionSteps(2, R.string.audio_context_menu_notification_sound);
        // Row 2 came from the playlist file, yet the sound set is its asset under the screen's
        // folder, tone_high_c.mp3.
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
        // The rotated screen still lists three rows, so the expanded list is kept rather than cut
        // back to the files array's two entries.
        assertEquals(3, driver.rows());
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View restored = driver.trackInfo();
        assertNotEquals(info, restored);
        assertEquals("Low A", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("Cool-down Tones", ScreenDriver.text(restored, R.id.album_text));
    }

    @Test
    public void leftBeforeThePlayerConnectsItLetsGoOfTheBind() {
        driver.leaveBeforeThePlayerConnects();
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndThePlaylistReloadsKeepsTheScreen() throws Exception {
        // The plain screen is used, as its own track list already includes the playlist file that
        // expands on load.
        driver.open();
        driver.rotateWhileAnAssetsInfoIsRead(0);
    }
}
