package net.mivorio.dev710560.app829175;

/**
 * Hears the result of a track's tag lookup, on the main thread; null when the tags could not be
 * read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
