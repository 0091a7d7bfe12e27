package net.mivorio.dev710560.app829175;

/**
 * The tags of a track. A tag the track doesn't carry is an empty string.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
