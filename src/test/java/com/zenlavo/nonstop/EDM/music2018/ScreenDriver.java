package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Drives an audio screen as a user does: a tap on its launcher entry starts it, with AudioService
 * bound (Services); then taps on its views, its toolbar menu, a row's long-press menu and dialogs.
 */
class ScreenDriver<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final Services services = new Services();
    final Class<A> type;
    ActivityController<? extends A> controller;
    A screen;

    ScreenDriver(Class<A> type) {
        this.type = type;
    }

    /** The screen as a tap on its launcher entry starts it: the entry that names the screen's class. */
    A open() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(type.getName());
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(entry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return show(Robolectric.buildActivity(type, started));
    }

    A show(ActivityController<? extends A> started) throws Exception {
        controller = started.setup();
        screen = controller.get();
        services.run();
        return screen;
    }

    /** A rotation: the screen is made again from what it saved. */
    A rotate() throws Exception {
        controller.recreate();
        screen = controller.get();
        services.run();
        return screen;
    }

    /** The screen left at once, before its bind to the player connects: the bind goes with it. */
    void leaveBeforeThePlayerConnects() {
        controller = Robolectric.buildActivity(type).create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
    }

    /**
     * A rotation while the row's asset is read for its track info and the playlist file is loaded
     * anew: the restored "getting track info" dialog asks for the asset before the list is back.
     */
    @SuppressWarnings("deprecation")
    void rotateWhileAnAssetsInfoIsRead(int index) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        choose(index, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Android shows the dialog again from what the screen saved; Robolectric leaves that to the test.
        screen.showDialog(3);
        ShadowPausedAsyncTask.overrideExecutor(null);
        services.run();
        assertEquals(3, rows());
    }

    View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    String title() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    void tapRow(int index) throws Exception {
        row(index).performClick();
        services.run();
    }

    /** The toolbar's options menu; a tap on an entry, also one of a submenu. */
    Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void choose(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        services.run();
    }

    /** A long press on the row, then a tap on the entry of its context menu. */
    void choose(int index, int title) throws Exception {
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
        services.run();
    }

    /** The track-info dialog's view, once the fetch behind the "getting track info" dialog is done. */
    View trackInfo() throws Exception {
        Services.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Closes the track-info dialog for good. Android prepares a managed dialog each time it shows
     * it; Robolectric's activity only when it makes it, so the next info makes a new one.
     */
    @SuppressWarnings("deprecation")
    void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, services.audioService.getState());
        assertEquals(index, services.audioService.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    /**
     * A tap on the second of the screen's three rows plays it, the times and the seek bar follow;
     * then the controls: pause (the time blinks), play, next, and previous twice.
     */
    void playThroughTheControls(String... titles) throws Exception {
        tapRow(1);
        assertPlaying(1, titles[1]);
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
        assertPlaying(1, titles[1]);
        assertTrue(services.audioService.getPosition() >= 3000);
        assertTrue(shown(R.id.time_current));

        tap(R.id.next);
        assertPlaying(2, titles[2]);
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying(0, titles[0]);
    }

    /**
     * The toolbar menu: share names the app while no track was played, then the third row's track once it plays and after stop; go to the current
     * track says there is none; stop stops and clears the title.
     */
    void shareGoToTheCurrentTrackAndStop(String third) throws Exception {
        choose(R.id.share);
        assertEquals("Listening to Nonstop EDM Music", shared());

        tapRow(2);
        choose(R.id.share);
        assertEquals("Listening to " + third, shared());
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audioService.getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        choose(R.id.share);
        assertEquals("Listening to " + third, shared());
    }

    /** The tags the player's metadata shadow gives for any asset: an artist and a year. */
    static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    /**
     * The track menu's entry for a sound, chosen while the app may not write settings: the user
     * confirms, the screen opens the write-settings screen for the app's package, the user allows
     * it there and comes back, then grants the storage permission that the screen asks for.
     */
    void setSoundAfterThePermissionSteps(int index, int title) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(index, title);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings screen gives no result; the screen asks whether it may write settings now.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();
    }

    /** The text that the share the screen started sends. */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    Object tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The sound set as ringtone, notification or alarm sound. */
    byte[] sound(int type) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes();
        }
    }

    byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** A SHOUTcast server's status page, 7.html, with the given body; the server's base URL. */
    static HttpServer statusPage(String body) throws Exception {
        return statusPage(new String[] {body}, new int[1]);
    }

    /** A status page with the body the test puts in page[0], none (404) while it is null; requests[0] counts the fetches. */
    static HttpServer statusPage(String[] page, int[] requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(page[0] == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, page[0] == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The base URL of the status-page server that a test's stream screen lists its streams on. */
    static String streamBase;

    /** Resources whose track arrays list the two live streams base/down, "Down", and base/live, "Live". */
    static Resources twoStreams(Resources real, int files, int titles, int descriptions, int types) {
        return withArrays(real, Map.of(files, new String[] {streamBase + "/down", streamBase + "/live"},
                titles, new String[] {"Down", "Live"}, descriptions, new String[] {"", ""}, types, new String[] {"stream", "stream"}));
    }

    /**
     * The track info of a screen that lists twoStreams(): Down's status page fails, and the info
     * shows the title alone; asked again, it comes without a second fetch. Live's page gives its
     * song and status.
     */
    void showStreamStatusFetchingAFailedPageOnce(Class<? extends A> streamScreen) throws Exception {
        String[] page = {null};
        int[] requests = {0};
        HttpServer server = statusPage(page, requests);
        streamBase = base(server);
        try {
            show(Robolectric.buildActivity(streamScreen));
            choose(0, R.string.audio_context_menu_track_info);
            View down = trackInfo();
            assertEquals("Down", text(down, R.id.title_text));
            assertEquals(View.GONE, down.findViewById(R.id.shoutcast_text).getVisibility());
            closeTrackInfo();
            choose(0, R.string.audio_context_menu_track_info);
            assertEquals("Down", text(trackInfo(), R.id.title_text));
            assertEquals(1, requests[0]);

            closeTrackInfo();
            showLiveStatus(page);
        } finally {
            server.stop(0);
        }
    }

    /** The track info of the second row, the stream Live, once its status page gives a song and a status. */
    View showLiveStatus(String[] page) throws Exception {
        page[0] = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        choose(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Live\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        return info;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A screen's resources with some string arrays replaced, as a screen subclass's getResources()
     * gives them: track arrays that hold what the app's own don't, such as a live stream.
     */
    static Resources withArrays(Resources real, Map<Integer, String[]> arrays) {
        Resources resources = new Resources(ScreenDriver.class.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        resources.setImpl(real.getImpl());
        return resources;
    }
}
