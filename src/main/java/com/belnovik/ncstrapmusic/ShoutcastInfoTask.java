/*
 * Loads a Shoutcast server's stats off a stream address. doInBackground asks the same host and
 * port for /7.html, reads the whole page, cuts out what lies between the body tags and has
 * ShoutcastInfo parse it. Any failure is noted in errorCode and gives null. onPostExecute reports
 * that code first, then always calls onShoutcastInfoLoaded, with ShoutcastInfo.empty() in place of
 * null. uri and errorCode are written by doInBackground and read by onPostExecute.
 */
package com.belnovik.ncstrapmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats of a stream's server from its /7.html page. A bad page is reported as an
 * error with its code, then as empty info, so the screen's dialog still closes.
 */
public class ShoutcastInfoTask extends ImageLoadTask<String, ShoutcastInfo> {

    /**
     * The page's body holds no stats line.
     */
    public static final int ERROR_BAD_STATS = -1;
    /**
     * The server could not be reached.
     */
    public static final int ERROR_CONNECTION = -2;
    /**
     * The page is not an HTML page with a body.
     */
    public static final int ERROR_NOT_HTML = -3;

    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);

        void onShoutcastInfoError(String uri, int errorCode);
    }

    private final Listener listener;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Protocol, host and port are kept from the stream's address, while its path and query
            // are replaced by /7.html. A port of -1, for an address without one, leaves the
            // protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the stats page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String page;
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The body is read to the end and decoded as UTF-8 before any tags are looked for.
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            // The tags are found in a lower-cased copy so that <BODY> matches as well, and the
            // text is then cut from the original page.
            String lower = page.toLowerCase();
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            // A page with no body tag, or whose closing tag is missing or comes before the opening
            // tag, is reported as not HTML.
            if (start < 0 || end < start) {
                errorCode = ERROR_NOT_HTML;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page.substring(start + "<body>".length(), end));
            if (info == null) {
                errorCode = ERROR_BAD_STATS;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // 0 means no error, since every error code is negative.
        if (errorCode != 0) {
            listener.onShoutcastInfoError(uri, errorCode);
        }
        listener.onShoutcastInfoLoaded(info != null ? info : ShoutcastInfo.empty());
    }
}
