/*
 * Reads track metadata on the background thread of a TrackInfoLoadTask. It hands the first asset
 * descriptor to a MediaMetadataRetriever and builds the StreamInfo with the inherited
 * readMetadata.
 */
package com.priteren.panduaniduladha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track bundled in the app's assets. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        // A missing descriptor gives an empty StreamInfo instead of an exception.
        if (params == null || params.length == 0 || params[0] == null) {
            return StreamInfo.empty();
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes within the file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // The finally block runs on every path, so the retriever is released and the
            // descriptor closed even after a failure.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
