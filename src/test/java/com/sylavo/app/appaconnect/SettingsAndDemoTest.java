/*
 * Tests settings and demo mode by driving MainActivity through its navigation drawer under
 * Robolectric, each test first calling TestHost.prepare. The settings test builds SettingActivity
 * from the intent the drawer item started, changes preferences through its fragment, and checks
 * both the summaries shown and the values stored. It then checks that a demo meter opened
 * afterwards charts the point count of the chosen refresh speed. The demo test checks the two
 * moving meters, that they survive pause and resume, the demo recordings list, and both ways of
 * leaving demo mode.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDemoTest {

    /**
     * Selecting a drawer item posts work to the main looper, such as fragment transactions and
     * activity starts, so idle(0) runs it before the caller asserts anything.
     */
    private static void drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        TestHost.idle(0);
    }

    /** What the list preference's dialog does with the entry the user picks. */
    private static void choose(ListPreference preference, String value) {
        // The value is stored only when the change listener accepts it, so the listener and
        // summary update run as they would from the real dialog.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void settingsShowTheirChoiceAndStoreItUnderTheKeysTheAppReads() {
        TestHost.prepare();
        MainActivity main = TestHost.startMain().get();
        drawer(main, R.id.nav_settings);
        // Robolectric only records the intent the drawer started, so the test builds
        // SettingActivity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        SettingActivity.PrefsFragement fragment = (SettingActivity.PrefsFragement) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content_setting);

        ListPreference recordEvery = fragment.findPreference(SystemReference.PREF_RECORD_EVERY);
        ListPreference refreshSpeed = fragment.findPreference(SystemReference.PREF_REFRESH_SPEED);
        // With nothing stored yet, the summaries show the default entries.
        assertEquals("1 s", recordEvery.getSummary());
        assertEquals("Normal", refreshSpeed.getSummary());
        // Choosing "5" should then show "5 s", and choosing "2" should show "Fast".
        choose(recordEvery, "5");
        choose(refreshSpeed, "2");
        ((SwitchPreference) fragment.findPreference(SystemReference.PREF_RECONNECTION)).performClick();

        assertEquals("5 s", recordEvery.getSummary());
        assertEquals("Fast", refreshSpeed.getSummary());
        // Values are stored as strings under the same keys the app reads, and a null default makes
        // a missing entry fail the check.
        assertEquals("5", TestHost.preferences().getString(SystemReference.PREF_RECORD_EVERY, null));
        assertEquals("2", TestHost.preferences().getString(SystemReference.PREF_REFRESH_SPEED, null));
        assertTrue(TestHost.preferences().getBoolean(SystemReference.PREF_RECONNECTION, false));

        // a meter shown from now on charts the 30 + 1 points of the fast refresh speed
        drawer(main, R.id.nav_demo);
        Bundle state = new Bundle();
        // Each meter fragment is tagged with its device address, and saving its state into an
        // empty Bundle exposes the chart's "XSeries" array.
        main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[0]).onSaveInstanceState(state);
        assertEquals(31, state.getFloatArray("XSeries").length);
    }

    @Test
    public void demoModeShowsTwoMovingMetersAndRecordingsUntilItIsLeft() {
        TestHost.prepare();
        ActivityController<MainActivity> controller = TestHost.startMain();
        MainActivity main = controller.get();
        drawer(main, R.id.nav_demo);
        // Demo meters are tagged with the DemoInstrumentData addresses, as real meters are tagged
        // with theirs.
        Fragment first = main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[0]);
        assertTrue(first instanceof DMMFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[1]) instanceof DMMFragment);
        TextView reading = first.getView().findViewById(R.id.textView_MainReading);
        String before = reading.getText().toString();
        // Idling 500 ms lets the demo's posted updates run, so the main reading text must change.
        TestHost.idle(500);
        assertNotEquals(before, reading.getText().toString());

        // Demo meters have no Bluetooth device behind them, and stay when the activity resumes.
        controller.pause().resume();
        // Runs anything the resume posted, so a removal of the fragment would show before isAdded
        // is checked.
        TestHost.idle(0);
        assertTrue(first.isAdded());

        drawer(main, R.id.nav_recordings);
        RecordingActivity recordings = Robolectric.buildActivity(RecordingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list has one row per entry in DemoRecordingData.recordType.
        assertEquals(DemoRecordingData.recordType.length, ((ListView) recordings.findViewById(R.id.recordlist_listView)).getCount());

        // Selecting the demo item again, while it is active, removes both demo fragments.
        drawer(main, R.id.nav_demo);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[0]));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[1]));

        // A demo meter's disconnect leaves demo mode.
        drawer(main, R.id.nav_demo);
        // The second meter's more button opens a list dialog, and choosing disconnect there also
        // removes the first meter and unchecks the demo item.
        main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[1]).getView().findViewById(R.id.moreButton).performClick();
        TestHost.pickDialogEntry(main.getString(R.string.disconnect));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DemoInstrumentData.DEVICE_ADDRESS[0]));
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_demo).isChecked());
    }
}
