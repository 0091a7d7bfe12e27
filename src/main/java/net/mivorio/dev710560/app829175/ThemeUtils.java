package net.mivorio.dev710560.app829175;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the attribute names in the context's theme, 0 when it names none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }

        return 0;
    }

    /**
     * The theme (style resource) the attribute names, 0 when it names none.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }

        return 0;
    }

    /**
     * The context styled with the theme on top of its own.
     */
    public static Context themeFor(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int textColorFor(Context themed) {
        return attrColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, a tint of its primary one; defaultColor when the theme has
     * none.
     */
    public static int tintFor(Context themed, int defaultColor) {
        return attrColor(themed, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int attrColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});

        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
