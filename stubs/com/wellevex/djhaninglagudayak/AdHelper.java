package com.wellevex.djhaninglagudayak;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad service, which is not rebuilt here: no ad is loaded, and the ad's
 * layout is hidden so it takes no room.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Restarts the ad session when a screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
