/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM, so
 * callers always get a PlayerType.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type saved under "player_type", STREAM when none (or an unknown one) is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());

        try {
            // valueOf is case sensitive and throws for any name that no constant has.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
