package com.Dravenix.laylaylayJoker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's host and port. Its body
 * holds comma-separated values: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title.
 */
public class ShoutcastInfoTask extends BlinkTask<String> {
    /**
     * The lookup's outcome. An error names the stream's URL and a code (-1 the reply is not a
     * status page, -2 the server could not be read, -3 the status page holds too few values), and
     * is followed by onTrackLoaded with StreamInfo.empty(), so every lookup ends in onTrackLoaded.
     */
    public interface AudioLoadCallback {
        void onTrackLoaded(StreamInfo streamInfo);

        void onLoadError(String url, int code);
    }

    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_SHORT_STATUS = -3;

    private final AudioLoadCallback callback;
    private String url;
    /**
     * Set only on paths that return null, and read by onPostExecute.
     */
    int errorCode;

    public ShoutcastInfoTask(AudioLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port. getPort gives -1 when the URL has no
            // port, and -1 keeps the protocol's default port.
            URL status_page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status_page.openConnection();
            // The server sends its stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each time out after 10 s. SocketTimeoutException is an
            // IOException, so a timeout ends as ERROR_IO.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // Lines are joined without separators. Once the task is cancelled, reading stops
                // and the text read so far is still parsed.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    html.append(line);
                }
            } finally {
                reader.close();
                connection.disconnect();
            }
            return parse(html.toString());
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
    }

    /**
     * The StreamInfo of a status page, null with errorCode set when it is not a valid one.
     */
    StreamInfo parse(String html) {
        // The tags are matched case-insensitively, using their first occurrence.
        int body_start = html.toLowerCase().indexOf("<body>");
        int body_end = html.toLowerCase().indexOf("</body>");
        if (body_start < 0 || body_end < body_start) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // The limit of 7 keeps commas inside the song title. For example, "3,1,9,50,7,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] values = html.substring(body_start + "<body>".length(), body_end).split(",", 7);
        if (values.length < 7) {
            errorCode = ERROR_SHORT_STATUS;
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            // Unique listeners (values[4]) are not read. listenerCapacity copies maxListeners.
            info.listenerCapacity = info.maxListeners;
            info.bitrate = Integer.parseInt(values[5].trim());
            info.streamTitle = values[6].trim();
            return info;
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // The error is reported first; onTrackLoaded then still runs, with the empty info.
        if (streamInfo == null) {
            callback.onLoadError(url, errorCode);
            streamInfo = StreamInfo.empty();
        }
        callback.onTrackLoaded(streamInfo);
    }
}
