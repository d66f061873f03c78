package ru.aldenix.radio05.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import ru.aldenix.radio05.R;

/**
 * The preferences the app reads, stored in the default shared preferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
