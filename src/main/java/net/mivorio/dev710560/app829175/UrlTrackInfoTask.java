/*
 * Looks up the tags of the URL passed as the first parameter. doInBackground returns them, or null
 * on failure, and onPostExecute hands that result to the listener.
 */
package net.mivorio.dev710560.app829175;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            // The header-map overload is the one that accepts network URLs; here the map is empty.
            retriever.setDataSource(params[0], new HashMap<String, String>());

            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on success and on failure. A failed release is only
                // logged, so the result already chosen still stands.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}
