/*
 * Keeps one process-wide foreground flag; onForeground sets it and onBackground clears it, and
 * because it is static every reader sees the same value.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;

/**
 * Whether the app is in the foreground, as AndromoApplication reports it.
 */
final class AppVisibility {

    static boolean foreground;

    private AppVisibility() {
    }

    static void onForeground() {
        foreground = true;
    }

    static void onBackground(Context context) {
        foreground = false;
    }
}
