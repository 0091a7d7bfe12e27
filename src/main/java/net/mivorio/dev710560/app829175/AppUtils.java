package net.mivorio.dev710560.app829175;

import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The title string titleId names, or the app's name when titleId is -1.
     */
    public static String getAppName(Context context, int titleId) {
        return context.getString(titleId != -1 ? titleId : R.string.app_name);
    }
}
