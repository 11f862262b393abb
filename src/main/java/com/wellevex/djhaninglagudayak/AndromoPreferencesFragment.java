package com.wellevex.djhaninglagudayak;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides onCreatePreferences with an empty body and adds nothing else to PreferenceFragmentCompat.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {

    }
}
