/*
 * Shows the app settings screen: a toolbar with an optional logo and an Up button, hosting a
 * preference fragment that loads the settings from an XML resource. The fragment listens to each
 * preference it looks up. It keeps the summary of the two list preferences equal to the label of
 * the chosen value, both when it is created and after each change.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG_PREFS_FRAGMENT = PrefsFragement.class.getSimpleName();

    private PrefsFragement fragment_prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //-----------------------ToolBar----------------------------------
        int resource = getResources().getIdentifier("drawable_logo", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable named drawable_logo exists, and in that case
        // the default toolbar with its title is kept.
        if (resource != 0) {
            Drawable drawable = getResources().getDrawable(resource);

            getSupportActionBar().setBackgroundDrawable(drawable);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //-----------------------Fragment----------------------------------
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a restore the FragmentManager recreates the fragment itself, so it is added only
        // on a fresh start and is otherwise found again by its tag; adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            fragment_prefs = new PrefsFragement();
            fragmentManager.beginTransaction().add(R.id.content_setting, fragment_prefs, TAG_PREFS_FRAGMENT).commit();
        } else {
            fragment_prefs = (PrefsFragement) fragmentManager.findFragmentByTag(TAG_PREFS_FRAGMENT);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public static class PrefsFragement extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
        SwitchPreference reconnectionPrefs;
        ListPreference recordEveryPrefs;
        ListPreference refreshSpeedPrefs;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences are loaded here rather than in onCreatePreferences, which is empty.
            // The keys from SystemReference must exist in that XML for findPreference to return
            // them.
            addPreferencesFromResource(R.xml.fragment_settings);
            final Activity activity = getActivity();
            if (activity != null) {
                reconnectionPrefs = findPreference(SystemReference.PREF_RECONNECTION);
                reconnectionPrefs.setOnPreferenceChangeListener(this);

                recordEveryPrefs = findPreference(SystemReference.PREF_RECORD_EVERY);
                recordEveryPrefs.setOnPreferenceChangeListener(this);
                // Shows the label of the saved choice straight away, because onPreferenceChange
                // only updates summaries on later edits.
                recordEveryPrefs.setSummary(recordEveryPrefs.getEntry());

                refreshSpeedPrefs = findPreference(SystemReference.PREF_REFRESH_SPEED);
                refreshSpeedPrefs.setOnPreferenceChangeListener(this);
                refreshSpeedPrefs.setSummary(refreshSpeedPrefs.getEntry());
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The switch preference gets no summary update. For list preferences, the new value is
            // mapped to its index and that entry's label becomes the summary. Returning true lets
            // the new value be saved.
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                CharSequence[] entries = listPref.getEntries();
                int selectedIndex = listPref.findIndexOfValue((String) newValue);
                listPref.setSummary(entries[selectedIndex]);
            }
            return true;
        }
    }
}
