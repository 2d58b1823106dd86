package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Audio215082's jobs, driven as a user drives them: taps on its views, its menus and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio215082Test {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private ActivityController<? extends Audio215082> controller;
    private Audio215082 screen;

    /** The screen as a tap on its launcher entry starts it. */
    private void open() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).clearNextStartedActivities();
        show(Robolectric.buildActivity(Audio215082.class, started));
    }

    private void show(ActivityController<? extends Audio215082> started) throws Exception {
        controller = started.setup();
        screen = controller.get();
        services.run();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    /** The toolbar's options menu; a tap on an entry, also one of a submenu. */
    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        services.run();
    }

    /** A long press on the row, then a tap on the entry of its context menu. */
    private void choose(int index, int title) throws Exception {
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
        services.run();
    }

    /** The track-info dialog, once the fetch behind the "getting track info" dialog is done. */
    private Dialog trackInfo() throws Exception {
        Services.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, services.audioService.getState());
        assertEquals(index, services.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private byte[] sound(int type) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open("Audio215082/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio215082_activity_title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("Two seconds of C (523 Hz).", text(row(1), R.id.row_description));
        assertEquals("Tone E", text(row(2), R.id.row_title));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsPausePlayAndMoveThroughTheList() throws Exception {
        open();
        row(1).performClick();
        services.run();
        assertPlaying(1, "Tone C");
        assertEquals("1:00", text(R.id.time_total));
        Services.idle(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
        assertTrue("the time of a playing track stays", shown(R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, services.audioService.getState());
        assertTrue(shown(R.id.play));
        Services.idle(Duration.ofMillis(500));
        assertFalse("the time of a paused track blinks", shown(R.id.time_current));
        tap(R.id.play);
        assertPlaying(1, "Tone C");
        assertTrue(services.audioService.getPosition() >= 3000);

        tap(R.id.next);
        assertPlaying(2, "Tone E");
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying(0, "Tone A");
    }

    private Object filter(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromTheirButtonsAndTheMenuAreShownAndKeptForTheNextStart() throws Exception {
        open();
        Object off = filter(R.id.indicator_shuffle);
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, services.audioService.getPlaylist().shuffleMode);
        assertEquals(off, filter(R.id.indicator_shuffle));

        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(filter(R.id.play), filter(R.id.indicator_repeat));
        assertEquals(off, filter(R.id.indicator_shuffle));
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theMenuStopsGoesToTheCurrentTrackAndSharesWhatPlays() throws Exception {
        open();
        assertNull("the playlist is not expandable: no refresh", menu().findItem(R.id.refresh));
        row(1).performClick();
        services.run();
        choose(R.id.share);
        assertEquals("Listening to Tone C", shared());
        choose(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService.getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theTrackMenuSetsARingtoneAfterThePermissionStepsThenANotificationAndAnAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(1, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        services.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();
        assertArrayEquals(asset("tone_c.mp3"), sound(RingtoneManager.TYPE_RINGTONE));

        choose(2, R.string.audio_context_menu_notification_sound);
        assertArrayEquals(asset("tone_e.mp3"), sound(RingtoneManager.TYPE_NOTIFICATION));
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertArrayEquals(asset("tone_a.mp3"), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theTrackMenuSharesATrackAndItsInfoSurvivesARotationWithWhatPlays() throws Exception {
        open();
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());
        row(1).performClick();
        services.run();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Two seconds of A (440 Hz).", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        controller.recreate();
        screen = controller.get();
        services.run();
        assertPlaying(1, "Tone C");
        // Android shows a managed dialog again after a rotation; Robolectric's activity keeps its dialogs apart.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotEquals(info, restored);
        assertEquals("Tone A", text(restored.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Two seconds of A (440 Hz).", text(restored.getWindow().getDecorView(), R.id.description_text));
    }

    /** The screen, its four track arrays holding a live stream and a remote file. */
    public static class StreamScreen extends Audio215082 {
        static String base;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = new Resources(getClassLoader()) {
                    @Override
                    public String[] getStringArray(int id) {
                        if (id == R.array.Audio215082_track_files) return new String[] {base + "/;stream.mp3", base + "/song.mp3"};
                        if (id == R.array.Audio215082_track_titles) return new String[] {"Radio", "Song"};
                        if (id == R.array.Audio215082_track_descriptions) return new String[] {"Live", "A file"};
                        if (id == R.array.Audio215082_track_types) return new String[] {"stream", "file"};
                        return super.getStringArray(id);
                    }
                };
                resources.setImpl(super.getResources().getImpl());
            }
            return resources;
        }
    }

    @Test
    public void aLiveStreamShowsItsStatusPageAFileItsTagsAndAStreamIsNoRingtone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,DJ - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        StreamScreen.base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaMetadataRetriever.addMetadata(StreamScreen.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
        ShadowMediaMetadataRetriever.addMetadata(StreamScreen.base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        try {
            show(Robolectric.buildActivity(StreamScreen.class));
            choose(0, R.string.audio_context_menu_track_info);
            View info = trackInfo().getWindow().getDecorView();
            assertEquals("Radio\n\nDJ - Song", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbit/s",
                    text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
        // Android prepares a managed dialog each time it shows it; Robolectric's activity only when it makes it.
        screen.removeDialog(2);
        choose(1, R.string.audio_context_menu_track_info);
        View tags = trackInfo().getWindow().getDecorView();
        assertEquals("Song", text(tags, R.id.title_text));
        assertEquals("DJ", text(tags, R.id.artist_text));
        assertEquals("2018", text(tags, R.id.year_text));
        assertEquals(View.GONE, tags.findViewById(R.id.album_text).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
