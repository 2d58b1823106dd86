/*
 * Robolectric tests for AudioCacheService covering download, rejection of an HTML answer, cancel,
 * delete, and saving then loading its item cache. setUp starts a loopback HttpServer with three
 * paths (a short audio file, an HTML page and a slow stream) and registers a receiver that
 * collects the cache's six broadcast actions. send delivers an action intent to the service under
 * test, and any further services the code starts are parcelled and delivered by
 * deliverStartedServices. await repeats that delivery and idles the main looper until a condition
 * holds or ten seconds pass. Tests then read results from the broadcasts' extras, the files on
 * disk and the service's item getters.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its own intents. The test plays the system's part: each service
 * the code starts gets its intent, parcelled as the binder would, and the main looper runs the
 * broadcasts the background threads send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix on which the action, broadcast and extra names are built.
     */
    private static final String PKG = "com.zenlavo.nonstop.EDM.music2018.";
    /**
     * Filled in setUp with each index cast to a byte, wrapping every 256: index 300 holds 44, so a
     * byte-for-byte compare catches shifted or cut-off data.
     */
    private static final byte[] TONE = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, built on that class's first start and reused after.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Only touched on the test thread, as the receiver runs when await idles the main looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's pool threads and read on the test thread, hence volatile; it holds
     * the Accept header of the latest request handled by answer.
     */
    private volatile String acceptHeader;
    /**
     * Shared by send and deliverStartedServices so each start command gets its own rising id,
     * starting from 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the slow stream handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> answer(exchange, "audio/mpeg", TONE));
        // HTML under an .mp3 path, for the test where the content type, not the name, must make
        // the download fail.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/stream.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body with no size given; 500 chunks of 1024 bytes sent 20
            // ms apart take about ten seconds, long enough to cancel mid-download.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    body.write(TONE, 0, 1024);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The downloader hung up.
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these six AudioCache broadcasts are collected.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(PKG + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered as not exported, so broadcasts from other apps cannot reach the list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Every answered request overwrites it, so after a single download it holds that
        // download's header.
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent, so the response is not chunked.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> startCacheService() {
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private void send(ServiceController<AudioCacheService> service, String action, String extra, String value) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The extra key is prefixed the same way as the action, and each command gets the next
        // start id.
        service.withIntent(intent.putExtra(PKG + "extra." + extra, value)).startCommand(0, ++startId);
    }

    /** Each service the code started gets its intent; one instance a class stays, as the system keeps it. */
    private void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Writing and reading the intent through a Parcel gives a copy whose extras were
            // marshalled as between processes, so an extra that cannot round-trip fails here too.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The copy's extras are read with the class loader of AudioCacheMap so its parcelled
            // classes can be found.
            copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            String name = intent.getComponent().getClassName();
            // The first start of a class builds and creates its service; later starts reuse it.
            if (!started.containsKey(name))
                started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            // Each started intent becomes one start command on that class's single instance.
            started.get(name).withIntent(copy).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Checks every 10 ms for up to 10 seconds; each pass first hands over started services and
        // runs queued main-looper work, which includes received broadcasts.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    private Intent awaitBroadcast(String name) throws Exception {
        // One-element array so the lambda can set the result.
        Intent[] found = new Intent[1];
        await(() -> {
            // The whole list is scanned on each pass and the last match kept, so a name broadcast
            // more than once yields its latest intent.
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(PKG + "AudioCache.broadcast." + name))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    private File download(ServiceController<AudioCacheService> service, String url) throws Exception {
        send(service, "DOWNLOAD", "FROM_URI", url);
        // The saved file is found through the TO_PATH extra of the DOWNLOADED broadcast.
        return new File(awaitBroadcast("DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
    }

    @Test
    public void downloadEndsWithTheFileOnDiskTheItemCompleteAndTheBroadcast() throws Exception {
        ServiceController<AudioCacheService> service = startCacheService();
        String url = url("/tone.mp3");
        File file = download(service, url);
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.get().isCached(url));
        assertEquals(file.getPath(), service.get().getItemPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.get().getItemStatus(url));
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithNoFileLeft() throws Exception {
        ServiceController<AudioCacheService> service = startCacheService();
        String url = url("/page.mp3");
        send(service, "DOWNLOAD", "FROM_URI", url);
        Intent error = awaitBroadcast("ERROR");
        // The error names the URL in extra FILE, and its message carries the refused content type.
        assertEquals(url, error.getStringExtra(PKG + "extra.FILE"));
        assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.get().getItemStatus(url));
        assertFalse(service.get().isCached(url));
        // The item still has a path, but no file is left there.
        assertFalse(new File(service.get().getItemPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
        ServiceController<AudioCacheService> service = startCacheService();
        String url = url("/stream.mp3");
        send(service, "DOWNLOAD", "FROM_URI", url);
        // Waiting for DOWNLOADING makes the cancel hit a download that is running.
        awaitBroadcast("DOWNLOADING");
        service.get().cancelDownload(url);
        // The status is polled rather than checked at once, because the change can arrive after
        // cancelDownload returns.
        await(() -> service.get().getItemStatus(url) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(service.get().isCached(url));
        assertFalse(new File(service.get().getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        ServiceController<AudioCacheService> service = startCacheService();
        String url = url("/tone.mp3");
        File file = download(service, url);
        // Deleting reports the same path the download wrote to, and the item goes back to READY.
        send(service, "DELETE", "FROM_URI", url);
        assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.get().isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, service.get().getItemStatus(url));
    }

    @Test
    public void aSavedCacheLoadsWithTheSameItemsInANewService() throws Exception {
        ServiceController<AudioCacheService> first = startCacheService();
        // Item a gets a path, the complete flag and PAUSED status at rank 42; item b gets only a
        // QUEUED status.
        first.get().setItemPath("http://host/a.mp3", "/music/a.mp3");
        first.get().setItemComplete("http://host/a.mp3", true);
        first.get().setItemStatusAt("http://host/a.mp3", 42, CacheItem.CacheStatus.PAUSED);
        first.get().setItemStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);
        send(first, "SAVE_CACHE", "FILENAME", "Audio215082_cache.dat");
        awaitBroadcast("SAVED");
        // Destroyed before the second service is created, so the second service's items can only
        // come from the file.
        first.destroy();

        ServiceController<AudioCacheService> second = startCacheService();
        send(second, "LOAD_CACHE", "FILENAME", "Audio215082_cache.dat");
        awaitBroadcast("LOADED");
        CacheItem a = second.get().getItem("http://host/a.mp3");
        assertEquals("/music/a.mp3", a.path);
        assertTrue(a.complete);
        assertEquals(CacheItem.CacheStatus.PAUSED, a.status);
        assertEquals(42, a.rank);
        assertEquals(CacheItem.CacheStatus.QUEUED, second.get().getItemStatus("http://host/b.mp3"));
        // b was saved without a completed file, so it is not cached after loading.
        assertFalse(second.get().isCached("http://host/b.mp3"));
    }

    @Test
    public void aMissingCacheFileLoadsAsAnEmptyCache() throws Exception {
        ServiceController<AudioCacheService> service = startCacheService();
        service.get().setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
        // Loading a file that no test here saves clears the item set just before, leaving the
        // cache empty.
        send(service, "LOAD_CACHE", "FILENAME", "Audio215080_cache.dat");
        awaitBroadcast("LOADED");
        assertFalse(service.get().hasItem("http://host/a.mp3"));
    }
}
