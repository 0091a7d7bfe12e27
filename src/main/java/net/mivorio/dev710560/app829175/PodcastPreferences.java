package net.mivorio.dev710560.app829175;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Returns STREAM unless another player type has been stored under "player_type".
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
