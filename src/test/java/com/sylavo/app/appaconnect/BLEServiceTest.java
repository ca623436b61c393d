/*
 * Drives a firmware upgrade and the BLEFragment calls of the library against StandInMeter objects
 * inside a Robolectric MainActivity. Each upgrade test must call connectAsTheApp first: it sets
 * mMeter and mBLEFragment and hooks a callback into the meter's handler, so the messages that
 * handler is sent land in mReplies. upgrade then writes a firmware file and asks the service to
 * start the procedure. It returns the command byte of each command the meter received afterwards,
 * and the tests compare that list with an exact sequence. The last test builds its own meters and
 * checks scanning, background and handler connections, and disconnection.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.sylavo.lib.ble.BLEFragment;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.stubs.StandInMeter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware upgrade of a meter that the app reads, and the BLEFragment calls of the library.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    /**
     * The StandInMeter, the upgrade bundle and the handler lookup all use this address, so they
     * must match.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; newFile throws if the name
     * already exists, so upgrade can run only once per test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The what codes of the messages sent to the meter's handler, in arrival order; filled only
     * after connectAsTheApp installs its callback.
     */
    private final List<Integer> mReplies = new ArrayList<>();
    private StandInMeter mMeter;
    private BLEFragment mBLEFragment;

    /**
     * Connects the stand-in meter as the app does (tapped in the search list, read continuously),
     * and collects what the meter's handler in the app is sent.
     */
    private void connectAsTheApp() {
        TestHost.prepare();
        mMeter = new StandInMeter(ADDRESS, "METER-1");
        mMeter.startAdvertising();
        MainActivity activity = TestHost.startMainAndTapFirstMeter().get();
        mBLEFragment = (BLEFragment) activity.getSupportFragmentManager().findFragmentByTag(Instrument_FragController.TAG_BLE_FRAGMENT);
        // Returning false lets Handler.dispatchMessage go on to the handler's own handleMessage,
        // so the app still reacts to each message after it is recorded.
        Handler.Callback collect = message -> {
            mReplies.add(message.what);
            return false;
        };
        // Overwrites the private mCallback of android.os.Handler, whatever it held, on the handler
        // that BLEFragment keeps for ADDRESS.
        ReflectionHelpers.setField(mBLEFragment.findBTHandlerByAddress(ADDRESS), "mCallback", collect);
        // More than three new commands within 200 ms shows the meter is being read continuously,
        // not just once.
        int commands = mMeter.received.size();
        TestHost.idle(200);
        assertTrue(mMeter.received.size() > commands + 3);
    }

    private List<Integer> upgrade(int fileSize) throws IOException {
        File firmware = mFolder.newFile("firmware.bin");
        // The file holds fileSize zero bytes; the tests vary only its length.
        Files.write(firmware.toPath(), new byte[fileSize]);
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, ADDRESS);
        bundle.putString(APPADMMDevice.STR_FIRMWARE_PATH, firmware.getPath());
        // Commands sent before this point, during connection and reading, are cut off by the
        // subList below.
        int before = mMeter.received.size();
        mBLEFragment.sendServiceMessage(APPADMMDevice.MSG_START_OTA_PROCEDURE, bundle);
        TestHost.idle(500);
        List<Integer> codes = new ArrayList<>();
        for (byte[] command : mMeter.received.subList(before, mMeter.received.size())) {
            // Masking turns the signed byte into 0–255, so 0xA0, which Java holds as -96, compares
            // equal to the Integer 160 in the expected lists.
            codes.add(command[2] & 0xff);
            // the data length byte counts everything between it and the checksum
            assertEquals(command.length - 5, command[3] & 0xff);
        }
        return codes;
    }

    @Test
    public void firmwareGoesOutInPackagesAndEndsInStartUpgrade() throws Exception {
        connectAsTheApp();
        // Any extra command in the 500 ms window, such as a reading request, breaks this exact
        // comparison.
        assertEquals(List.of(0xA0, 0xA1, 0xA2, 0xA2, 0xA2, 0xA3), upgrade(130));
        assertTrue(mReplies.contains(APPADMMDevice.MSG_ON_START_UPGRADE));
        // Five more seconds of idle time check that the link survives the end of the procedure.
        TestHost.idle(5000);
        assertTrue(mMeter.isConnected());
    }

    @Test
    public void firmwareFileUnderTenBytesStartsNothing() throws Exception {
        connectAsTheApp();
        assertEquals(List.of(), upgrade(9));
        assertFalse(mReplies.contains(APPADMMDevice.MSG_ON_START_UPGRADE));
    }

    @Test
    public void notAcceptedAnswerStopsTheUpgradeAndKeepsTheMeter() throws Exception {
        connectAsTheApp();
        // With acceptUpgrade off, only the first command may go out, no start-upgrade message may
        // reach the handler, and the meter must stay connected.
        mMeter.acceptUpgrade = false;
        assertEquals(List.of(0xA0), upgrade(130));
        assertFalse(mReplies.contains(APPADMMDevice.MSG_ON_START_UPGRADE));
        TestHost.idle(5000);
        assertTrue(mMeter.isConnected());
    }

    @Test
    public void messagesWhileTheBLEFragmentIsDetachedAreDeliveredInOrderOnceAttached() {
        connectAsTheApp();
        FragmentManager manager = mBLEFragment.getParentFragmentManager();
        // commitNow detaches at once, so the value change below happens while the fragment has no
        // view.
        manager.beginTransaction().detach(mBLEFragment).commitNow();
        TestHost.idle(200);
        // After attach the display must show -5.00, the latest of the readings sent meanwhile,
        // which needs the queued messages delivered in order.
        mMeter.value = -500;
        TestHost.idle(200);
        manager.beginTransaction().attach(mBLEFragment).commitNow();
        DMMFragment fragment = (DMMFragment) manager.findFragmentByTag(ADDRESS);
        assertEquals("-5.00", ((TextView) fragment.getView().findViewById(R.id.textView_MainReading)).getText().toString());
    }

    @Test
    public void bleFragmentScansConnectsAndDisconnectsThroughTheService() {
        TestHost.prepare();
        StandInMeter background = new StandInMeter("00:00:00:00:00:01", "METER-1");
        StandInMeter first = new StandInMeter("00:00:00:00:00:02", "METER-2");
        StandInMeter second = new StandInMeter("00:00:00:00:00:03", "METER-3");
        MainActivity activity = TestHost.startMain().get();
        BLEFragment bleFragment = (BLEFragment) activity.getSupportFragmentManager().findFragmentByTag(Instrument_FragController.TAG_BLE_FRAGMENT);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());

        bleFragment.stopDeviceScanning();
        TestHost.idle(0);
        assertTrue(scanner.getActiveScans().isEmpty());
        bleFragment.activateDeviceScan(null);
        TestHost.idle(0);
        assertEquals(1, scanner.getActiveScans().size());
        // A second activate call replaces the running scan instead of adding one, and the new scan
        // carries the service UUID as its first filter.
        bleFragment.activateDeviceScan(StandInMeter.SERVICE.toString());
        TestHost.idle(0);
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(StandInMeter.SERVICE, scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid().getUuid());

        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, background.address);
        bundle.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, APPADMMDevice.class.getName());
        bleFragment.connectDeviceBackground(bundle);
        // asked again while the first attempt is still connecting
        bleFragment.connectDeviceBackground(bundle);
        // Each DMMHandler gets its meter's address before it is handed to connectDevice.
        BLEFragment.BLEHandler[] handlers = new BLEFragment.BLEHandler[2];
        StandInMeter[] meters = {first, second};
        for (int i = 0; i < 2; i++) {
            handlers[i] = new Instrument_FragController.DMMHandler(bleFragment);
            handlers[i].setDeviceAddress(meters[i].address);
            bleFragment.connectDevice(handlers[i]);
        }
        TestHost.idle(200);
        assertTrue(background.isConnected() && first.isConnected() && second.isConnected());
        assertEquals(0, background.received.get(0)[2]);
        // The first GATT opened for the background meter ends closed while the meter still counts
        // as connected.
        assertTrue(shadowOf(shadowOf(background.device).getBluetoothGatts().get(0)).isClosed());

        // An address that is no device only has to be taken without an exception; nothing is
        // asserted about it.
        Bundle noMeter = new Bundle();
        noMeter.putString(BLEService.BUNDLE_DEVICE_ADDRESS, "not an address");
        noMeter.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, APPADMMDevice.class.getName());
        bleFragment.connectDeviceBackground(noMeter);
        TestHost.idle(0);

        bleFragment.disconnectDevice(handlers[0]);
        TestHost.idle(100);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        // disconnectAllDevice drops the remaining handler connection but not the one made by
        // connectDeviceBackground.
        bleFragment.disconnectAllDevice();
        TestHost.idle(100);
        assertFalse(second.isConnected());
        assertTrue(background.isConnected());
    }
}
