/*
 * Runs one stats lookup as an AsyncTask. doInBackground fetches the stats page from the stream's
 * own host and port, keeps the body in html and a code in error, then parse turns the body into a
 * StreamInfo. onPostExecute runs on the main thread and hands the result to the callback. On
 * failure it passes html and error to onError and still delivers the empty instance.
 */
package nl.brinebex.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's stats page, /7.html on the stream's server, whose body is one line
 * "current,status,peak,max,unique,bitrate,song title".
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * A failed lookup calls onError and then onStreamInfo with StreamInfo.empty().
     */
    interface Callback {
        void onStreamInfo(StreamInfo info);

        /**
         * error is -1 when the page can't be had (html is null) and -3 when it can't be read.
         */
        void onError(String html, int error);
    }

    private final Callback callback;
    private String html;
    private int error;

    StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the stream's protocol, host and port and replaces only the path; a stream url
            // without a port passes -1, which keeps the protocol's default port.
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer /7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as unreachable, and html stays null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reading stops early once the task is cancelled; AsyncTask then calls onCancelled
            // instead of onPostExecute, so the callback hears nothing.
            while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, n);
            }
            in.close();
            html = out.toString("UTF-8");
        } catch (IOException | RuntimeException ex) {
            error = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        StreamInfo info = parse(html);
        if (info == null) {
            // By this point html is set, so onError receives the body that failed to parse.
            error = -3;
        }
        return info;
    }

    /**
     * Null when the body holds no such line.
     */
    static StreamInfo parse(String html) {
        // The tags are found in a lower-cased copy but cut from the original text, and start + 6
        // skips the six characters of <body>.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: a body of 12,1,40,100,30,128,Song,
        // Part 2 gives the title "Song, Part 2", 12 current listeners, status 1, peak 40, limit
        // and max 100, and bitrate 128.
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.listenerLimit = Integer.parseInt(fields[3].trim());
            info.maxListeners = info.listenerLimit;
            // fields[4], the unique listeners, is not shown
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.onStreamInfo(info);
        } else {
            callback.onError(html, error);
            // The lookup still ends: the track is shown without stats.
            callback.onStreamInfo(StreamInfo.empty());
        }
    }
}
