/*
 * Opens an HTTP connection to the first URL passed in, reads track info from the response body,
 * and passes the result to the listener in onPostExecute. The stream is closed before the
 * connection is disconnected, even when reading fails, and any IOException yields null instead.
 */
package com.mivorio.dev130378.app146358;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the ID3 tags of the audio file at the URL given to execute and hands them to the listener (null when none could be read). */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                final InputStream in = connection.getInputStream();
                try {
                    // The content length is -1 when the server sends none, and it is passed on as
                    // is.
                    return TrackInfo.read(in, connection.getContentLength());
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
