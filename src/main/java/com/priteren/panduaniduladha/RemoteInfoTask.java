/*
 * Fetches a stream server's status page in the background and turns it into StreamInfo.
 * doInBackground derives the page address from the stream url and reads a bounded number of bytes
 * with timeouts. It decodes them using the response charset, then parse() strips the markup and
 * splits the line into numbers and a title. Every failure, from being offline to a malformed page,
 * ends as StreamInfo.empty() and never as an exception.
 */
package com.priteren.panduaniduladha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Asks a live stream's server for its status page, the SHOUTcast "/7.html" at the root of the
 * stream's address. The page holds one line: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title (which may hold commas).
 * A page that can't be had or read gives StreamInfo.empty().
 */
public class RemoteInfoTask extends TrackInfoLoadTask<String> {

    /**
     * Receives a stream's info, or the stream and an error code when its lookup failed.
     */
    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onRemoteError(String streamUrl, int errorCode);
    }

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public RemoteInfoTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // A missing parameter makes statusPageUrl throw, which also ends as empty info.
        String streamUrl = params != null && params.length > 0 ? params[0] : null;
        if (!NetworkUtils.isOnline()) {
            return StreamInfo.empty();
        }
        String page;
        try {
            page = readPage(statusPageUrl(streamUrl));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
        StreamInfo info = parse(page);
        return info != null ? info : StreamInfo.empty();
    }

    /**
     * @return the status page at the root of the stream's server, e.g. http://host:8000/7.html
     */
    static URL statusPageUrl(String streamUrl) throws IOException {
        if (streamUrl == null) {
            throw new IOException("No stream url");
        }
        URL url = new URL(streamUrl);
        // getPort() is -1 when the url has no port, which keeps the protocol's default port. The
        // stream's own path and query are dropped.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends its stream instead of the page to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 fails, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // The limit is checked before each read, so up to MAX_PAGE_BYTES plus 4095 bytes
                // can be kept. A cancel stops the reading, and whatever arrived is still decoded.
                while (!isCancelled() && bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new String(bytes.toByteArray(), charsetOf(connection.getContentType()));
        } finally {
            connection.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // Example: for 'text/html; charset="ISO-8859-1"; x=y', cutting at ';', removing the
            // quotes and trimming gives ISO-8859-1. With no charset, or an unknown one, UTF-8 is
            // used.
            int i = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (i >= 0) {
                String name = contentType.substring(i + 8).split(";")[0].replace("\"", "").trim();
                try {
                    return Charset.forName(name);
                } catch (RuntimeException e) {
                    // Unknown charset: fall through
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Reads a status page: its body, markup removed, must be the comma-separated status line.
     *
     * @return the info, or null when the page is not a status line
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String text = page;
        String lower = text.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        // Only the body content is kept, up to '</body' or to the end of the text; a page without
        // a body tag is used whole.
        if (body >= 0 && lower.indexOf('>', body) >= 0) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = text.substring(start, end >= 0 ? end : text.length());
        }
        // Tags are removed before entities are decoded, so an encoded '&lt;' in the title survives
        // as a literal '<' and is not stripped as markup.
        text = decodeEntities(text.replaceAll("<[^>]*>", "")).trim();

        // The limit of 7 keeps any commas inside the title. Example: '5,1,10,100,8,128,Song, Part
        // 2' gives the title 'Song, Part 2', and six fields with no title give an empty title.
        String[] parts = text.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.totalListeners = Integer.parseInt(parts[4].trim());
            info.bitRate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.setStreamTitle(parts.length > 6 ? parts[6].trim() : "");
        return info;
    }

    private static String decodeEntities(String s) {
        // &amp; is replaced last, so '&amp;lt;' becomes '&lt;' rather than '<'.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }
}
