/*
 * Preference fragment whose onCreatePreferences adds nothing, so its screen holds no preferences.
 */
package com.priteren.panduaniduladha;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
