package net.mivorio.dev710560.app829175;

/** Stand-in for the app's ad wrapper options: the ad network can't be had here, so no ad shows. */
public final class AdOptions
{
    private AdOptions() {}

    public enum Slot
    {
        DEFAULT
    }
}
