package rating.dialog.core;

import android.content.Context;

/**
 * Stand-in for the rating-prompt library's manager, which no registry serves: it holds the
 * settings the app gives it and never shows a prompt.
 */
public class RateManager {

    public static class Options {
        public int textResId;
    }

    private static RateManager instance;

    public final Context context;
    public final Options options = new Options();
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    private RateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RateManager getInstance(Context context) {
        if (instance == null) {
            instance = new RateManager(context);
        }
        return instance;
    }
}
