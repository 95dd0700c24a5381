package com.melrolio.DrDavidJeremiahMessages;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's /7.html page, whose body is
 * "current,status,peak,max,unique,bitrate,song title" (the title may contain commas).
 * An unreadable body goes to onBadHtml with the stream url; an IO error gives ShoutcastInfo.empty().
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards.
     */
    private String streamUrl;

    public ShoutcastTrackInfoTask(Callback callback) {
        super(callback);
    }

    /**
     * @return the info, ShoutcastInfo.empty() on an IO error, null when the body could not be read
     */
    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Only the first param is read; calling execute with no params throws here.
        streamUrl = params[0];
        String html;
        try {
            html = fetch(streamUrl);
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
        return parse(html);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        // null means the body was unreadable; empty() is not null, so an IO error still goes to
        // onPostExecute.
        if (result == null) {
            callback.onBadHtml(streamUrl);
        } else {
            super.onPostExecute(result);
        }
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // The server sends the stream itself instead of the page unless the client reads as a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            return Playlist.PlaylistLoader.readText(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the text between &lt;body&gt; and &lt;/body&gt;, or the whole text when it has no body.
     * @return null when the text does not hold the seven fields
     */
    static ShoutcastInfo parse(String html) {
        String body = html;
        // The lower-cased copy is used only to find the tags; the substring comes from html, so
        // the title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start >= 0 && end > start) {
            body = html.substring(start + "<body>".length(), end);
        }

        // A limit of 7 keeps later commas in the title: "5,1,9,100,7,128,A, B" gives the title "A,
        // B".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
