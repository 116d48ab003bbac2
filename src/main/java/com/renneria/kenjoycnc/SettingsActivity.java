/*
 * Loads the preference screen and, only while the activity is in the foreground, listens to the
 * default shared preferences so that any changed key calls GcodeToolsSettings.reset(). The
 * listener is registered in onResume and removed in onPause, so those two calls must stay paired.
 */
package com.renneria.kenjoycnc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;

/**
 * Shows the preferences in res/xml/preferences.xml. A change makes GcodeToolsSettings reread tool
 * size, picture limit and dpi on its next use.
 */
public class SettingsActivity extends PreferenceActivity {

    // Kept in a field: SharedPreferences holds its listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every changed key triggers the reset, not only the keys GcodeToolsSettings reads.
            GcodeToolsSettings.reset();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause. Changes written while the activity is paused are
        // not seen by this listener.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(changeListener);
    }
}
