/*
 * Runs one HTTP GET on an AsyncTask worker and reports on the main thread in onPostExecute.
 * doInBackground keeps the stream URL and an error code in fields, moving the code forward as each
 * step passes, so whichever step fails leaves the matching code behind; a null result then makes
 * onPostExecute pass that code to onError.
 */
package com.mivorio.dev130378.app146358;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (7.html, resolved against the stream URL given to execute) of a
 * live stream's server and hands the parsed StreamInfo to its listener. When that fails the listener
 * gets the stream URL and a code instead:
 * -1 the page came (or the URL was malformed) but holds no status line "current,status,peak,max,unique,bitrate,song";
 * -2 the server could not be reached or the read failed (a later try may work);
 * -3 the server answered with an HTTP status other than 200 (it serves no status page).
 * Stations keep the URL for -1 and -3 so that they do not ask that stream's server again.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    public interface FetchListener
    {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int code);
    }

    private static final int TIMEOUT = 15000;

    private final FetchListener listener;
    private String url;
    private int code;

    public StreamInfoTask(FetchListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        url = urls[0];
        // A malformed URL throws before the next code is set, so it reports -1.
        code = -1;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            try {
                // SHOUTcast v1 servers send the stream itself to clients that do not name a browser
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // From here on a connection or read failure reports -2.
                code = -2;
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -3;
                    return null;
                }
                final String page = read(connection.getInputStream());
                // The page has arrived; from here a short line or a non-numeric field reports -1,
                // through the null return or the NumberFormatException catch.
                code = -1;
                // fromHtml strips the page's markup, leaving only the comma-separated status line.
                return parse(Html.fromHtml(page).toString().trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException
    {
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // Copies until read returns -1 (or 0), then decodes the collected bytes as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            page.write(buffer, 0, n);
        }
        in.close();
        return page.toString("UTF-8");
    }

    private static StreamInfo parse(String line)
    {
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Song, Live" gives
        // fields[6] "Song, Live".
        final String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (info != null) {
            listener.onStreamInfo(info);
        } else {
            listener.onError(url, code);
        }
    }
}
