/*
 * Runs the same load, expand and cancel cases against each of the five playlist managers. It
 * reaches them through their intents, their broadcast names and, by reflection, their static
 * current playlist. Each manager is an IntentService subclass whose getResources is overridden to
 * answer the test's array ids from a shared map, so EXPAND reads whatever files, titles,
 * descriptions and types the test placed there. A local HTTP server serves an M3U, a PLS and a
 * file that never answers until released. The test waits on Broadcasts for each result and reads
 * the status stored in SharedPreferences.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

/** Each playlist manager, started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action, broadcast and preference names all start with this package prefix followed by the
     * screen name.
     */
    private static final String P = "com.zenlavo.nonstop.EDM.music2018.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /** The R.array ids the EXPAND intents carry; the managers' resources answer them with these arrays. */
    private static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The first element names the screen and labels the run. The supplier builds a fresh
        // manager each time one is needed.
        return Arrays.asList(new Object[][] {
            {"Audio215077", (Supplier<IntentService>) () -> new Audio215077_PlaylistManager() {
                // Each call to getResources answers array ids from ARRAYS, which the test fills
                // before each EXPAND.
                @Override public Resources getResources() { return PlaylistTest.withArrays(ARRAYS); } }},
            {"Audio215078", (Supplier<IntentService>) () -> new Audio215078_PlaylistManager() {
                @Override public Resources getResources() { return PlaylistTest.withArrays(ARRAYS); } }},
            {"Audio215080", (Supplier<IntentService>) () -> new Audio215080_PlaylistManager() {
                @Override public Resources getResources() { return PlaylistTest.withArrays(ARRAYS); } }},
            {"Audio215081", (Supplier<IntentService>) () -> new Audio215081_PlaylistManager() {
                @Override public Resources getResources() { return PlaylistTest.withArrays(ARRAYS); } }},
            {"Audio215082", (Supplier<IntentService>) () -> new Audio215082_PlaylistManager() {
                @Override public Resources getResources() { return PlaylistTest.withArrays(ARRAYS); } }},
        });
    }

    private final String screen;
    private final Class<?> managerClass;
    private final Supplier<IntentService> manager;
    private ServiceController<IntentService> controller;
    private final Context app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    public PlaylistManagerTest(String screen, Supplier<IntentService> manager) throws Exception {
        this.screen = screen;
        // The class is looked up from the screen label, so each label must match a class named
        // label_PlaylistManager.
        managerClass = Class.forName(P + screen + "_PlaylistManager");
        this.manager = manager;
        // The controller is built with a null intent; each start supplies its own intent.
        controller = ServiceController.of(manager.get(), null);
    }

    @Before
    public void setUp() throws Exception {
        // The five broadcast actions are built per screen from the same prefix pattern.
        String broadcast = P + screen + ".PlaylistManager.broadcast.";
        broadcasts = new Broadcasts(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while a /slow.m3u request is held open.
        server.setExecutor(Executors.newCachedThreadPool());
        // The M3U gives one entry with an EXTINF title and a relative path, and one absolute URL
        // with no title.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:61,First Song\nsongs/first.mp3\nhttp://127.0.0.1:9/second.mp3\n");
        // The PLS gives a single entry with length -1.
        serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1:9/live\nTitle1=Live Radio\nLength1=-1\nNumberOfEntries=1\n");
        server.createContext("/slow.m3u", exchange -> {
            try {
                // The handler blocks until tearDown releases the latch, so an expand's fetch of
                // this file cannot finish before the cancel.
                release.await();
            } catch (InterruptedException ignored) {
            }
            // The exchange is closed without sending any response headers.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The current playlist is static, so it is cleared before each test to keep an earlier
        // test's playlist from carrying over.
        setCurrentPlaylist(null);
        controller.create();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets any held slow requests end before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with the given name, whatever its parameters, and
        // invokes it with no instance, so the method must be static.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private String storedStatus() {
        // STATUS is the manager's last recorded state, stored in a preference file named after the
        // screen.
        return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void start(String action, Intent extras) {
        // Cleared before each start, so await can only find broadcasts from this command.
        broadcasts.received.clear();
        controller.withIntent(new Intent(P + screen + ".PlaylistManager.action." + action).putExtras(extras)).startCommand(0, 1);
    }

    private Intent await(String name) throws InterruptedException {
        return broadcasts.await(P + screen + ".PlaylistManager.broadcast." + name);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS sets how old a saved file may be and still load.
        return new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private String saved(long timestamp) {
        // A minimal saved playlist with one ASSET item titled A, carrying the given timestamp.
        return "{\"timestamp\":" + timestamp + ",\"id\":\"" + screen + "/playlist\",\"title\":\"Saved\","
                + "\"items\":[{\"uri\":\"a.ogg\",\"title\":\"A\",\"type\":\"ASSET\"}]}";
    }

    @Test
    public void loadGivesAFreshFileAndReportsAStaleMissingOrBrokenOne() throws Exception {
        // No file has been written yet, so the status is NOT_FOUND.
        start("LOAD", load(DateUtils.DAY_IN_MILLIS));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file two days old against a one-day limit is STALE, and nothing becomes current.
        writeFile(saved(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        start("LOAD", load(DateUtils.DAY_IN_MILLIS));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(currentPlaylist());

        // A broken file must not leave LOADING behind, or the screen never asks again.
        writeFile("not a playlist");
        start("LOAD", load(DateUtils.DAY_IN_MILLIS));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", storedStatus());

        // A file one second old is fresh, so it loads, and the loaded playlist's folder matches
        // the screen.
        writeFile(saved(System.currentTimeMillis() - 1000));
        start("LOAD", load(DateUtils.DAY_IN_MILLIS));
        await("PLAYLIST_LOADED");
        assertEquals("FRESH", storedStatus());
        assertEquals("A", currentPlaylist().getItem(0).title);
        assertEquals(screen, currentPlaylist().folder);
    }

    /** The arrays and the track-less seed a screen hands its manager before EXPAND. */
    private Intent expand(String... files) throws Exception {
        String[] types = {"file", "stream", "asset"};
        ARRAYS.put(1, files);
        ARRAYS.put(2, new String[] {"Songs", "Radio", "Intro"});
        ARRAYS.put(3, new String[] {"songs", "radio", "intro"});
        // copyOf cuts the types to the number of files. One file gets just file; three files get
        // file, stream and asset in that order.
        ARRAYS.put(4, Arrays.copyOf(types, files.length));
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.storageKey = screen + "/playlist_692089_672437";
        // The seed has a storage key but no tracks. EXPAND fills it in and reports that key as the
        // playlist id.
        setCurrentPlaylist(seed.build());
        // Resource ids 1 to 4 are the keys just placed in ARRAYS.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesThePlaylistFilesAndSavesWhatALaterLoadGives() throws Exception {
        // The three files are read as types file, stream and asset, in that order.
        Intent intent = expand(base + "/list.m3u", base + "/radio.pls", "intro.ogg");
        start("EXPAND", intent);
        assertEquals(screen + "/playlist_692089_672437", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        assertEquals("SAVED", storedStatus());
        Playlist expanded = currentPlaylist();
        // Four items: two from the M3U, one from the PLS, and the asset itself.
        assertEquals(4, expanded.size());
        assertEquals("First Song", expanded.getItem(0).title);
        // The relative path in the M3U resolves against the list's own URL.
        assertEquals(base + "/songs/first.mp3", expanded.getItem(0).uri);
        // With no EXTINF title, the file name becomes the title.
        assertEquals("second.mp3", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertEquals("Live Radio", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertTrue(expanded.getItem(3).isAsset());

        // Clearing the current playlist means the later LOAD must read back the file that EXPAND
        // saved.
        setCurrentPlaylist(null);
        start("LOAD", load(DateUtils.DAY_IN_MILLIS));
        await("PLAYLIST_LOADED");
        Playlist loaded = currentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        // The uri, title and type of every item must survive the save and load.
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // The cancel's disconnect races the worker's fetch of the slow file: each run, with a new
        // manager as after a stop, cancels a little later once the manager holds its expander.
        Field expander = Arrays.stream(managerClass.getDeclaredFields())
                .filter(field -> field.getType() == Playlist.PlaylistExpander.class).findFirst().get();
        expander.setAccessible(true);
        // Twenty runs, each cancelling 50 microseconds later than the one before, from 0 up to
        // 950, spread the cancel over different points of the fetch.
        for (int run = 0; run < 20; run++) {
            if (run > 0) {
                // Each run after the first builds and creates a fresh manager from the supplier.
                controller = ServiceController.of(manager.get(), null).create();
            }
            start("EXPAND", expand(base + "/slow.m3u"));
            // Spins until the worker has set the expander, so the cancel only comes once there is
            // a fetch to stop.
            while (expander.get(controller.get()) == null) {
                Thread.onSpinWait();
            }
            LockSupport.parkNanos(run * 50000L);
            start("CANCEL", new Intent());
            // The cancel is reported as an ERROR broadcast with status CANCELLED_EXPANDING, and
            // the same status is stored.
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", storedStatus());
        }
    }
}
