package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/** Audio215080 as the launcher starts it, with AudioService bound: its own ways through the jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio215080Test {
    private final Services services = new Services();
    private ActivityController<Audio215080> controller;

    /** Taps the screen's entry in the launcher and starts what the tap asks for. */
    private Audio215080 start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String title = launcher.getString(R.string.Audio215080_activity_title);
        shadowOf(list).performItemClick(Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_titles)).indexOf(title));
        controller = Robolectric.buildActivity(Audio215080.class, shadowOf(launcher).getNextStartedActivity()).setup();
        services.run();
        return controller.get();
    }

    private static View row(Audio215080 screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio215080 screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(Audio215080 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    /** A long press on the row opens the track menu; the entry of the group is chosen. */
    private void chooseFromTrackMenu(Audio215080 screen, int index, int group) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        services.run();
    }

    @Test
    public void opensWithItsTonesListedAndHandsThemToTheService() throws Exception {
        Audio215080 screen = start();
        assertEquals("Warm-up Tones", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone D", text(row(screen, 0), R.id.row_title));
        assertEquals("Two seconds of G (784 Hz).", text(row(screen, 2), R.id.row_description));
        assertEquals("Tone F", services.audioService.getPlaylist().getItem(1).title);
        assertEquals("Audio215080", services.audioService.getPlaylist().folder);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowIt() throws Exception {
        Audio215080 screen = start();
        row(screen, 1).performClick();
        services.run();
        AudioService audio = services.audioService;
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone F", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        Services.idle(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Services.idle(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        assertEquals("Tone G", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone D", text(screen, R.id.track_title));
    }

    private static Object tint(Audio215080 screen, int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        Audio215080 screen = start();
        assertNotEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_shuffle));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        Audio215080 next = start();
        assertEquals(tint(next, R.id.play), tint(next, R.id.indicator_shuffle));
        ImageView repeat = (ImageView) next.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    private static String shared(Audio215080 screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        Audio215080 screen = start();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull("no refresh: the playlist is not expandable", menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Nonstop EDM Music", shared(screen));

        row(screen, 2).performClick();
        services.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone G", shared(screen));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone G", shared(screen));
    }

    /** The track-info dialog once its fetch is done. */
    private static View awaitTrackInfo() throws Exception {
        Services.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The tags the player's metadata shadow gives for any asset. */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    @Test
    public void theTrackMenuShowsAnAssetsTagsAndSharesTheTrack() throws Exception {
        tagAssets();
        Audio215080 screen = start();
        chooseFromTrackMenu(screen, 1, 6);
        View info = awaitTrackInfo();
        assertEquals("Tone F", text(info, R.id.title_text));
        assertEquals("Placeholder Tones", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Two seconds of F (698 Hz).", text(info, R.id.description_text));

        chooseFromTrackMenu(screen, 0, 4);
        assertEquals("Listening to Tone D", shared(screen));
    }

    /**
     * What the track menu's info entry does, for a live stream, which the screen's list has none of.
     * Robolectric prepares a managed dialog only when it creates it, so the shown one is dropped.
     */
    private static void askTrackInfo(Audio215080 screen, AudioItem stream) {
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null) {
            shown.dismiss();
        }
        screen.removeDialog(2);
        screen.pendingItem = stream;
        screen.showDialog(3);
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
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Audio215080 screen = start();
            AudioItem down = new AudioItem(base + "/down", "Down", "", Playlist.TrackType.STREAM);
            askTrackInfo(screen, down);
            assertEquals("Down", text(awaitTrackInfo(), R.id.title_text));
            assertEquals(View.GONE, awaitTrackInfo().findViewById(R.id.shoutcast_text).getVisibility());
            askTrackInfo(screen, down);
            assertEquals("Down", text(awaitTrackInfo(), R.id.title_text));
            assertEquals(1, requests[0]);

            page[0] = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
            askTrackInfo(screen, new AudioItem(base + "/live", "Live", "", Playlist.TrackType.STREAM));
            View info = awaitTrackInfo();
            assertEquals("Live\n\nArtist - Song", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbit/s",
                    text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAlarmSoundIsSetAfterTheWriteSettingsAndStorageSteps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio215080 screen = start();
        chooseFromTrackMenu(screen, 2, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Broadcasts results = new Broadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();
        results.await(SetRingtoneService.RINGTONE_SET);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm); InputStream tone = app.getAssets().open("Audio215080/tone_g.mp3")) {
            assertArrayEquals(tone.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoShown() throws Exception {
        tagAssets();
        Audio215080 screen = start();
        chooseFromTrackMenu(screen, 2, 6);
        awaitTrackInfo();
        Audio215080 rotated = controller.recreate().get();
        services.run();
        assertNotSame(screen, rotated);
        assertTrue(rotated.showingTrackInfo);
        // Android shows the dialog again from what the screen restored; Robolectric leaves that to the test.
        rotated.showDialog(2);
        View info = awaitTrackInfo();
        assertEquals("Tone G", text(info, R.id.title_text));
        assertEquals("Placeholder Tones", text(info, R.id.artist_text));
    }
}
