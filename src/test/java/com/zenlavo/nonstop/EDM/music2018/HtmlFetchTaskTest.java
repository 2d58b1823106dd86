/*
 * Serves a canned status page from a local HTTP server and runs HtmlFetchTask against a stream URL
 * on that server. It checks which page the task requests, that it sends a browser-like user agent,
 * and how the comma-separated status line is split into listener counts, bitrate and title. The
 * handler reads its response code and body from fields each case sets before fetching, and records
 * the path and agent it saw. A bad status code, a page without the numbers, or a stopped server
 * each yield a null track.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** A stream's SHOUTcast status page, 7.html, served by a local server, read as the screens ask. */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * These fields are volatile because the server thread reads code and page and writes path and
     * agent, while the test thread does the reverse.
     */
    private volatile int code;
    private volatile String page;
    private volatile String path;
    private volatile String agent;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private LoadedTrack fetch() throws Exception {
        // One-element arrays let the anonymous listener hand its result back out.
        final LoadedTrack[] result = {null};
        final boolean[] finished = {false};
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.HtmlFetchListener() {
            @Override
            public void taskStarted() {
            }

            @Override
            public void taskFinished(LoadedTrack track) {
                finished[0] = true;
                result[0] = track;
            }
        });
        task.execute(streamUrl);
        // Waits for the background work to finish. The finished callback is delivered on the main
        // looper, so the looper is drained before checking it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished[0]);
        return result[0];
    }

    @Test
    public void readsTheStatusLineBesideTheStreamAndGivesNullWithoutOne() throws Exception {
        code = HttpURLConnection.HTTP_OK;
        // The fields in order are current listeners, status, peak, max, unique and bitrate, then
        // the title. The title keeps its own comma and has &amp; decoded to &.
        page = "<html><body>12,1,40,100,9,128,DJ - Song, Live &amp; Loud</body></html>";
        LoadedTrack track = fetch();
        assertEquals("/7.html", path);
        assertTrue(agent.startsWith("Mozilla"));
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("DJ - Song, Live & Loud", track.getSongTitle());

        page = "<html><body>3,0,5,50,2,64,</body></html>";
        // Nothing after the sixth comma gives an empty title, not null.
        assertEquals("", fetch().getSongTitle());

        code = HttpURLConnection.HTTP_NOT_FOUND;
        assertNull(fetch());

        code = HttpURLConnection.HTTP_OK;
        // Text without the numeric fields gives null.
        page = "<html><body>ICY 401 Service Unavailable</body></html>";
        assertNull(fetch());

        server.stop(0);
        // With the server stopped the connection fails, and the task still finishes, with null.
        assertNull(fetch());
    }
}
