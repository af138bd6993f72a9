/*
 * Parses track tags away from the main thread through TrackInfoTask. doInBackground reads the
 * first descriptor given, and onPostExecute passes its result, possibly null, to the listener that
 * was handed to the constructor.
 */
package com.mivorio.dev130378.app146358;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tags of the asset given to execute (and closes it) and hands them to the listener (null when none could be read). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        try {
            final InputStream in = files[0].createInputStream();
            try {
                // Only files[0] is used; the descriptor's own length is passed because an asset
                // descriptor covers a segment of a larger file.
                return TrackInfo.read(in, files[0].getLength());
            } finally {
                in.close();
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
