/*
 * Tests the failure paths of two loaders through their listeners: a remote track whose metadata
 * read fails, and Shoutcast stats pages that are not HTML, are malformed or cannot be reached.
 * Every callback appends to one results list, and each test waits until the list holds the
 * expected count.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Filled by the listeners in callback order; a test clears it before each task so its indexes
     * start at 0.
     */
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoListener trackListener = new TrackInfoListener() {
        @Override
        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
            // A success is stored as a four-string array and a failure as the string failed, so
            // one list can hold either.
            results.add(new String[]{title, artist, album, year});
        }

        @Override
        public void onTrackInfoFailed() {
            results.add("failed");
        }
    };

    /**
     * An error is stored as its Integer code and loaded info as the object itself; a failed stats
     * read delivers both, the code first.
     */
    private final ShoutcastInfoTask.Listener statsListener = new ShoutcastInfoTask.Listener() {
        @Override
        public void onShoutcastInfoLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onShoutcastInfoError(String uri, int errorCode) {
            results.add(errorCode);
        }
    };

    @Test
    public void anUnreadableRemoteTrackIsReportedAsFailed() throws Exception {
        // The shadow retriever throws for this source, so the loader fails without any server on
        // port 8000.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/none.ogg"), new IllegalArgumentException("404"));
        new RemoteTrackInfoLoader(trackListener).execute("http://localhost:8000/none.ogg");
        host.runUntil(() -> results.size() == 1);
        assertEquals("failed", results.get(0));
    }

    /**
     * A server whose 7.html is the given page.
     */
    private static HttpServer statsPage(String page) throws IOException {
        // Port 0 takes any free port on the loopback address, which is read back below with
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void aBadStatsPageIsAnErrorWithItsCodeAndThenEmptyInfo() throws Exception {
        // A page that is not HTML gives ERROR_NOT_HTML; three fields, or seven fields with a
        // non-numeric first one, give ERROR_BAD_STATS.
        int[] expected = {ShoutcastInfoTask.ERROR_NOT_HTML, ShoutcastInfoTask.ERROR_BAD_STATS, ShoutcastInfoTask.ERROR_BAD_STATS};
        String[] pages = {"ICY 404 Resource Not Found", "<html><body>1,1,2</body></html>", "<html><body>a,1,2,3,4,5,x</body></html>"};
        for (int index = 0; index < pages.length; index++) {
            HttpServer server = statsPage(pages[index]);
            try {
                results.clear();
                // The task gets the stream's URL, yet the server serves only /7.html, so the stats
                // are read from that path on the same host and port.
                new ShoutcastInfoTask(statsListener).execute("http://localhost:" + server.getAddress().getPort() + "/stream");
                host.runUntil(() -> results.size() == 2);
                assertEquals(expected[index], results.get(0));
                // The empty info is one shared object, so identity is what is checked.
                assertSame(ShoutcastInfo.empty(), results.get(1));
            } finally {
                server.stop(0);
            }
        }
        results.clear();
        // Nothing listens on port 1, so the connection fails: ERROR_CONNECTION, then the empty
        // info again.
        new ShoutcastInfoTask(statsListener).execute("http://localhost:1/stream");
        host.runUntil(() -> results.size() == 2);
        assertEquals(ShoutcastInfoTask.ERROR_CONNECTION, results.get(0));
        assertTrue(results.get(1) == ShoutcastInfo.empty());
    }
}
