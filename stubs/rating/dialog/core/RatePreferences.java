package rating.dialog.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rating-prompt library's preference access: the counters live in the
 * "android_rate_pref_file" preferences.
 */
public final class RatePreferences {

    private static final String PREF_FILE = "android_rate_pref_file";

    private RatePreferences() {
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREF_FILE, 0).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE, 0).getInt("android_rate_launch_times", 0);
    }
}
