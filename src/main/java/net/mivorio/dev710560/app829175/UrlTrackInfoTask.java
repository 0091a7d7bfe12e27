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
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            retriever.setDataSource(params[0], new HashMap<String, String>());

            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}
