package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v1 tag of an asset track. The listener gets null when the asset cannot be read.
 */
public class AssetMetadataTask extends BaseMetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            // The stream covers only the asset's own byte range.
            InputStream in = descriptor.createInputStream();
            try {
                long length = descriptor.getLength();
                if (length > TrackInfo.ID3V1_SIZE)
                    in.skip(length - TrackInfo.ID3V1_SIZE);
                return TrackInfo.fromId3v1(readTail(in, TrackInfo.ID3V1_SIZE));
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
