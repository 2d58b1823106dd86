/*
 * Drives the audio services through Robolectric the way the screens do. A three-track playlist is
 * registered with the media player shadow, the service is created and bound so it can be handed
 * that playlist, and then intents carrying an action and a track index are started on it. After
 * each intent the main looper is drained so the state and now-playing broadcasts arrive. A
 * Broadcasts receiver built with each test instance records every state, text and error broadcast,
 * and the assertions read its latest values. The ringtone tests instead serve bytes from a local
 * HTTP server and wait for the worker thread's result broadcast; one of them counts media-store
 * rows through a map-backed provider.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AudioService, SoundboardService and SetRingtoneService, sent the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that each track reports to the player shadow. Running playFor for
     * this span takes a track to its end.
     */
    private static final int LENGTH = 60000;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built with each test instance, so its lists start empty in every test and keep the order in
     * which the broadcasts arrived.
     */
    private final Broadcasts broadcasts = new Broadcasts(AudioService.BROADCAST_STATE_CHANGED,
            AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR);

    /** Three tracks "One", "Two", "Three" of a minute each, which the player shadow knows. */
    private Playlist threeTracks() {
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "track" + i + ".mp3").getPath();
            // Registering media info under the same path the playlist entry carries lets the
            // shadow prepare the file instead of failing on an unknown source. The second argument
            // is the preparation delay, which is zero here.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        // The three file types make every entry a plain file, and the descriptions are left null.
        return new Playlist.PlaylistExpander("Audio215082/playlist", "Test")
                .expand(files, new String[] {"One", "Two", "Three"}, new String[3], new String[] {"file", "file", "file"}).build();
    }

    /** Created and bound as a screen binds it, and handed the screen's playlist. */
    private static <T extends AudioService> T bind(ServiceController<T> controller, Playlist playlist) {
        T service = controller.create().get();
        // The binder's serviceRef yields the service typed as AudioService, so setPlaylist works
        // for subclasses such as SoundboardService too. The playlist is set before the first play
        // intent, as happens after a screen binds.
        AudioService bound = (AudioService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
        bound.setPlaylist(playlist);
        return service;
    }

    private static void send(ServiceController<?> controller, String action, int index) {
        // startCommand(0, 1) passes flags 0 and start id 1. Callers pass index -1 for actions that
        // take no track.
        controller.withIntent(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index)).startCommand(0, 1);
        // Idling runs whatever the service posted to the main looper, such as the player callbacks
        // and broadcast delivery, so assertions see the settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(ServiceController<?> controller, int index) {
        send(controller, AudioService.ACTION_PLAY, index);
    }

    private static void playFor(Duration duration) {
        // Advances the main looper's clock, so the player shadow's position moves by this much and
        // completion fires once a track's full length has passed.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The track at the index plays, and the last broadcasts said so. */
    private void assertPlaying(AudioService service, int index, String title) {
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        // Only the last value counts, because earlier broadcasts such as Preparing stay in the
        // list.
        assertEquals("Playing", last(broadcasts.extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE)));
        assertEquals(title, last(broadcasts.extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT)));
    }

    private static String last(List<String> values) {
        // Throws an index error if the action was never broadcast, which fails the test.
        return values.get(values.size() - 1);
    }

    @Test
    public void playsTrackTwoThenSkipAndRewindMoveByTheRepeatMode() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, threeTracks());
        play(controller, 1);
        // Preparing then Playing, with nothing before them, means a play on a fresh service sends
        // exactly these two state changes.
        assertEquals(List.of("Preparing", "Playing"), broadcasts.extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertPlaying(service, 1, "Two");
        // The notification is checked only by count, through the notification manager shadow.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).size() > 0);

        send(controller, AudioService.ACTION_SKIP, -1);
        assertPlaying(service, 2, "Three");
        // Before any repeat mode is set, skipping on the last track stays on Three instead of
        // wrapping.
        send(controller, AudioService.ACTION_SKIP, -1);
        assertPlaying(service, 2, "Three");
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(controller, AudioService.ACTION_SKIP, -1);
        assertPlaying(service, 0, "One");
        // Under ALL_TRACKS, rewinding from index 0 wraps back to index 2.
        send(controller, AudioService.ACTION_REWIND, -1);
        assertPlaying(service, 2, "Three");
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, rewinding from index 2 moves to the previous track, index 1.
        send(controller, AudioService.ACTION_REWIND, -1);
        assertPlaying(service, 1, "Two");
    }

    @Test
    public void playIfPausedResumesOnlyWhatAnInterruptionPaused() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, threeTracks());
        play(controller, 0);
        // PAUSE_IF_PLAYING stands for an interruption, and PLAY_IF_PAUSED resumes what it paused.
        send(controller, AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        send(controller, AudioService.ACTION_PLAY_IF_PAUSED, -1);
        assertPlaying(service, 0, "One");

        // A plain PAUSE is not undone by PLAY_IF_PAUSED: the state stays Paused, and the last
        // broadcast still says Paused.
        send(controller, AudioService.ACTION_PAUSE, -1);
        send(controller, AudioService.ACTION_PLAY_IF_PAUSED, -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", last(broadcasts.extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE)));
        // After a plain pause, only an explicit play resumes the track.
        play(controller, 0);
        assertPlaying(service, 0, "One");
    }

    @Test
    public void theLastTrackEndsInStopUnlessRepeatAllWraps() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, threeTracks());
        play(controller, 2);
        // Running the full 60000 ms lets the last track, index 2, complete.
        playFor(Duration.ofMillis(LENGTH));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", last(broadcasts.extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE)));
        // Once playback stops at the end of the list, no item is current.
        assertNull(service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS set, completing index 2 moves on to index 0, which keeps playing.
        play(controller, 2);
        playFor(Duration.ofMillis(LENGTH));
        assertPlaying(service, 0, "One");
    }

    @Test
    public void aTrackThePlayerCannotOpenStopsWithAnError() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        Playlist playlist = threeTracks();
        // The shadow throws this IOException when the first entry's source is set. The test
        // expects that failure to be reported as the audio_error string formatted with the track
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getEntry(0)), new IOException("unreadable"));
        AudioService service = bind(controller, playlist);
        play(controller, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The whole list must equal a one-element list, so exactly one error broadcast is
        // expected.
        assertEquals(List.of(app.getString(R.string.audio_error, "One")),
                broadcasts.extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheSound() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class);
        SoundboardService service = bind(controller, threeTracks());
        // The play action string comes from the service itself rather than from the AudioService
        // constant.
        String play = service.getActionPlay();
        send(controller, play, 0);
        playFor(Duration.ofMillis(3000));
        // After 3000 ms of looper time the shadow reports position 3000.
        assertEquals(3000, service.getPosition());
        send(controller, play, 0);
        // A second play of the same index while it is playing seeks back to 0 and stays started.
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    private Intent ringtone(String uri, String type) {
        // The type must name a Playlist.TrackType constant such as STREAM, FILE or ASSET; valueOf
        // throws on any other string.
        AudioItem item = new AudioItem(uri, "Tone", "", Playlist.TrackType.valueOf(type));
        // The folder and the ringtone type travel as extras beside the item.
        return new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio215082").putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setRingtoneCopiesTheTrackAndSetsItButRefusesALiveStream() throws Exception {
        byte[] tone = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The content length is exactly the five bytes, so the copy can be compared byte for
            // byte.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        Broadcasts results = new Broadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        try {
            // A STREAM item is refused: the service reports ERROR, and no default ringtone is set.
            Robolectric.buildService(SetRingtoneService.class, ringtone(url, "STREAM")).create().startCommand(0, 1);
            // await polls for up to ten seconds, because the service does its work off the main
            // thread.
            results.await(SetRingtoneService.ERROR);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

            Robolectric.buildService(SetRingtoneService.class, ringtone(url, "FILE")).create().startCommand(0, 1);
            // The FILE item at the same URL is downloaded and set, which RINGTONE_SET signals.
            results.await(SetRingtoneService.RINGTONE_SET);
        } finally {
            // The server is stopped before the check, because the copy is read through the content
            // resolver, not over HTTP.
            server.stop(0);
        }
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must resolve to a stored copy holding the served bytes.
        try (InputStream copy = app.getContentResolver().openInputStream(set)) {
            assertArrayEquals(tone, copy.readAllBytes());
        }
    }

    /** The media store's rows: those SetRingtoneService inserts, less those it deletes. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are keyed by their own URI: the insert URI with an id appended.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Each id is the number of rows held plus one. For example, the first insert into a
            // table URI gets /1 appended.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        /**
         * Reports one row deleted only when exactly that row URI is held; deleting by any other
         * URI changes nothing.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return rows.remove(uri) != null ? 1 : 0; }
        /**
         * Queries return no cursor, so only the service's inserts and deletes are recorded.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void setRingtoneLeavesNoMediaStoreRowForAMissingAssetOrAFileTheServerDoesNotHave() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the media-store URIs the service writes to
        // reach this provider.
        MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No context is created, so every path answers 404 and the FILE download fails.
        server.start();
        Broadcasts results = new Broadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        try {
            // A missing asset and a file the server cannot provide are each expected to end in
            // ERROR.
            for (Intent intent : new Intent[] {ringtone("missing.mp3", "ASSET"),
                    ringtone("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3", "FILE")}) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
                results.await(SetRingtoneService.ERROR);
                // Clearing between runs keeps the second await from matching the first run's
                // ERROR.
                results.received.clear();
            }
        } finally {
            server.stop(0);
        }
        // Any row the service inserted for either failure must have been deleted again.
        assertTrue(media.rows.isEmpty());
    }
}
