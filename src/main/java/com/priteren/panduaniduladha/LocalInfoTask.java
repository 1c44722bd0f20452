/*
 * Started with one uri string: on the worker thread it picks a MediaMetadataRetriever data source
 * by the uri's scheme, passes the retriever to the inherited readMetadata, and always calls the
 * inherited release. An empty input or any runtime failure yields StreamInfo.empty() in place of
 * an error.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the metadata of a track given by its uri: a file path, a file or content uri, or a
 * remote http(s) file.
 */
public class LocalInfoTask extends TrackInfoLoadTask<String> {

    public LocalInfoTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // Only the first parameter is used; any others are ignored.
        String uri = params != null && params.length > 0 ? params[0] : null;
        if (uri == null || uri.length() == 0) {
            return StreamInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            Context context = AndromoApplication.getContext();
            // http and https use the overload that takes headers, here an empty map; other schemes
            // such as file or content are opened through the application context; a plain path, or
            // any uri when there is no context, uses the path overload.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (scheme != null && context != null) {
                retriever.setDataSource(context, Uri.parse(uri));
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
