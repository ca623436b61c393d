/*
 * Runs MainActivity's device search against advertising StandInMeter objects and instruments
 * stored through SQLiteDAO, and reads the search list's rows via TestHost. One test follows the
 * scan as devices advertise, stop advertising and as Bluetooth goes off and on. setBluetooth both
 * flips the shadow adapter and sends the state-change broadcast the activity is expected to react
 * to. The other test checks that a denied location permission is requested and that scanning
 * starts only after it is granted.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.stubs.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Idling lets the broadcast reach its receivers before the caller checks the list.
        TestHost.idle(0);
    }

    @Test
    public void scanListsNamedMetersWithStoredNamesUnsupportedLastAndFollowsBluetooth() {
        TestHost.prepare();
        SQLiteDAO dao = new SQLiteDAO(RuntimeEnvironment.getApplication());
        // Stored as not supported under its own name, while it advertises as OTHER.
        dao.addInstrument("00:00:00:00:00:02", "Not a meter", 0, SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
        dao.addInstrument("00:00:00:00:00:03", "Bench meter", 2, SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
        new StandInMeter("00:00:00:00:00:02", "OTHER").startAdvertising();
        StandInMeter fresh = new StandInMeter("00:00:00:00:00:01", "METER-1");
        fresh.startAdvertising();
        new StandInMeter("00:00:00:00:00:03", "METER-3").startAdvertising();
        // A device with no advertised name must not appear, which is why four devices give three
        // rows.
        new StandInMeter("00:00:00:00:00:04", null).startAdvertising();
        ListView list = TestHost.searchList(TestHost.startMain().get());
        TestHost.idle(1500);

        assertEquals(3, list.getCount());
        // The order of the first two rows is not fixed, so they are compared as a set. The stored
        // name Bench meter replaces the advertised METER-3.
        assertEquals(new HashSet<>(Arrays.asList("METER-1", "Bench meter")),
                new HashSet<>(Arrays.asList(TestHost.rowText(list, 0), TestHost.rowText(list, 1))));
        assertEquals("Not a meter", TestHost.rowText(list, 2));
        TextView last = list.getAdapter().getView(2, null, list).findViewById(android.R.id.text1);
        // The unsupported instrument comes last and is drawn in gray.
        assertEquals(Color.GRAY, last.getCurrentTextColor());

        fresh.stopAdvertising();
        // After a device stops advertising and the longer idle passes, its row is dropped.
        TestHost.idle(15000);
        assertEquals(2, list.getCount());
        assertEquals("Bench meter", TestHost.rowText(list, 0));

        setBluetooth(false);
        // With Bluetooth off the list holds one prompt row. Once it is back on, the rescan shows
        // the two devices again.
        assertEquals(1, list.getCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_turn_on_bluetooth), TestHost.rowText(list, 0));
        setBluetooth(true);
        TestHost.idle(1500);
        assertEquals(2, list.getCount());
        dao.close();
    }

    @Test
    public void missingLocationPermissionIsAskedForAndScanningStartsOnceGranted() {
        TestHost.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // With location denied, the activity must ask for it and list nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new StandInMeter("00:00:00:00:00:01", "METER-1").startAdvertising();
        MainActivity activity = TestHost.startMain().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals(0, TestHost.searchList(activity).getCount());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting the permission and reporting the result starts the scan, which finds the one
        // advertising meter.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idle(1500);
        assertTrue(TestHost.searchList(activity).getCount() == 1);
    }
}
