/*
 * Reads a bundled track's tags off the caller's thread and hands the result to the listener given
 * at construction. A failure while reading gives null. The retriever is released and the
 * descriptor closed whether or not the read succeeds.
 */
package net.mivorio.dev710560.app829175;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its asset file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and any others are ignored.
        AssetFileDescriptor afd = params[0];

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can share one file with other assets, so the start offset and length mark
            // where this track's bytes lie.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release and close each sit in their own try, so a failure in one still lets the
            // other run.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}
