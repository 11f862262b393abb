/*
 * Static helpers that read colours and resource ids from a context's theme, and screen size from
 * its resources. All colour look-ups go through one private resolveColor, which reads a single
 * attribute and recycles the TypedArray.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups shared by the screens and layout managers.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme lacks it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; resourceId stays 0
        // when that value is a literal rather than a resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * Lays themeResId over the context's theme, so the colour helpers then read that theme's
     * attributes.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        // Falls back to opaque black when the theme lacks the attribute.
        return resolveColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or primaryColor when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int primaryColor) {
        return resolveColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    public static int resolveColor(Context context, int attr) {
        // Falls back to 0, which is fully transparent, when the attribute is missing.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled and must be recycled, even when getColor throws.
            a.recycle();
        }
    }

    public static boolean isTablet(Context context) {
        // The smallest width is counted in dp and ignores rotation, so the answer is the same in
        // both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // The current display width in pixels, which changes with rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
