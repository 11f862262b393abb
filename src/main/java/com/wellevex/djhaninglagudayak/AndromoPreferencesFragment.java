package com.wellevex.djhaninglagudayak;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() with an empty body and adds nothing else to PreferenceFragmentCompat.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {

    }
}
