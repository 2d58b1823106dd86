/*
 * Preference fragment whose final onCreatePreferences does nothing, so it shows no preferences and
 * subclasses cannot supply any through that method.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	// Intentionally empty.
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
