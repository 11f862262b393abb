/*
 * Runs in the background: doInBackground builds the status page URL from the stream URL, fetches
 * it with fixed timeouts, reads a bounded amount and parses the body into a StreamInfo. A failure
 * returns null and records a code in errorCode. onPostExecute reads that code on the main thread
 * to report the failure before handing over the empty value. Both url and errorCode are set in the
 * background and read afterwards, so one task serves one request.
 */
package com.wellevex.djhaninglagudayak;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host and port, whose
 * body is "current listeners,status,peak,maximum,unique listeners,bitrate,song title".
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Told on the main thread. On a failure onError comes first, with the stream URI, then
     * onStreamInfo with StreamInfo.empty().
     */
    interface DownloadListener {
        void onStreamInfo(StreamInfo streamInfo);

        /**
         * code is one of the ERROR_ constants.
         */
        void onError(String url, int code);
    }

    // The screens remember the URI of a -1 or -3 failure and do not ask that server again. An
    // I/O failure (-2) may pass, so it is not remembered.
    static final int ERROR_NOT_STATUS_PAGE = -1;
    private static final int ERROR_IO = -2;
    static final int ERROR_HTTP_STATUS = -3;
    // The page is a few hundred bytes; a server that sends the stream itself is read no further.
    private static final int MAX_PAGE_CHARS = 8192;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            // For example http://host:8000/;stream.mp3 gives http://host:8000/7.html.
            URL stream = new URL(url);
            // getPort is -1 when the stream URL gives no port, and the new URL then uses the
            // protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server answers a client that is not a browser with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            // Allows 15 seconds each to connect and to wait for data; a timeout is an IOException
            // and ends as ERROR_IO.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request; any answer other than 200, e.g. 404, gives -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including early returns and failures.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can go past MAX_PAGE_CHARS by up
            // to one buffer less a character, at most 9215 characters.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * "<body>5,1,20,100,4,128,Artist - Song, Live</body>" gives 5 listeners, on air, peak 20,
     * maximum 100, 4 unique, 128 kbps and "Artist - Song, Live": the title keeps its commas.
     * Anything else gives null.
     */
    private static StreamInfo parse(String page) {
        // The tags are found in a lower-cased copy so <BODY> matches too; the indexes are then
        // applied to the original, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // With start at -1, the search runs from 0, but the check below rejects the page anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 stops splitting after the sixth comma; fewer than six fields, e.g.
        // "5,1,20", is not a status page.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            // trim lets "5, 1" parse; a non-number in any of the six fields rejects the whole
            // page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // A page with exactly six fields has no title; the title is not trimmed.
        info.songTitle = fields.length > 6 ? fields[6] : "";
        return info;
    }
}
