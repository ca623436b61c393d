package com.sylavo.app.appaconnect;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.sylavo.lib.ble.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import java.time.Duration;

/**
 * Robolectric as the app's host: a phone with Bluetooth LE switched on and the permissions
 * granted, and BLEService bound for real when the app binds it.
 */
final class TestHost {
    private TestHost() {
    }

    static ServiceController<BLEService> prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.get().onBind(null));
        return service;
    }

    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller;
    }

    /** Starts MainActivity and, once the scan has listed it, taps the first meter, as a user would. */
    static ActivityController<MainActivity> startMainAndTapFirstMeter() {
        return startMainAndTapFirstMeter(500);
    }

    /** The same, leaving the meter the given time after the tap to connect. */
    static ActivityController<MainActivity> startMainAndTapFirstMeter(long afterTap) {
        ActivityController<MainActivity> controller = startMain();
        idle(1500);
        ListView list = searchList(controller.get());
        list.performItemClick(list, 0, 0);
        idle(afterTap);
        return controller;
    }

    static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks the entry of the latest list dialog whose text is the given string, as a user would. */
    static void pickDialogEntry(String wanted) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (wanted.equals(items.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no entry " + wanted);
    }

    /** Types into the latest input dialog and confirms it. */
    static void answerDialog(String input) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The content of the stream that a share intent, inside its chooser, offers. */
    static String sharedContent(Intent chooser) throws IOException {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SystemReference.getProviderAuthority(), uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static ListView searchList(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }
}
