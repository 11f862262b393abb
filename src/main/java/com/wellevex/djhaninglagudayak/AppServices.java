/*
 * Installs, once per process start, a listener on AndromoApplication that passes every visibility
 * change straight to AndromoApplication.dispatchVisibility.
 */
package com.wellevex.djhaninglagudayak;

import android.app.Application;

/**
 * App-wide services set up once per process start.
 */
final class AppServices {

    private AppServices() {
    }

    /**
     * A second call replaces the listener, so only the most recent one receives changes.
     */
    static void init(Application application) {
        // Visibility changes counted by AndromoApplication reach AppVisibility from here on.
        AndromoApplication.visibilityListener = new AndromoApplication.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                AndromoApplication.dispatchVisibility(visible);
            }
        };
    }
}
