package net.mivorio.dev710560.app829175;

/**
 * The statistics a stream server reports: whether the stream is online, its current, total, peak
 * and maximum listeners, its bitrate in kbit/s and its stream name.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamName;

    public ShoutcastInfo(int online, int currentListeners, int totalListeners, int peakListeners,
                         int maxListeners, int bitrate, String streamName) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    /**
     * The one instance that stands for no statistics; callers compare with it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return this.streamName;
    }
}
