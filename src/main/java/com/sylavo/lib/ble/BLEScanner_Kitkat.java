/*
 * Scans with the legacy BluetoothAdapter.startLeScan API and passes each result's device and
 * signal strength to the callback, ignoring the scan record, while the base class times the 6000
 * ms scan and 1000 ms pause.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BLEScanner_Kitkat extends BLEScanner {

    public BLEScanner_Kitkat(BluetoothAdapter adapter, BLEScannerCallback callback) {
        super(adapter, callback);
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mCallback != null) mCallback.onBLEScanResult(device, rssi);
        }
    };

    @Override
    public void scanBLEDevice() {
        if (mBluetoothAdapter == null || mScanning) return;

        if (mBluetoothAdapter.isEnabled()) {
            if (mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                // Start Scanning succeeded, inform to the UI
                if (mCallback != null) mCallback.onBLEStartToScan();
            } else {
                // Returning before super leaves mScanning false and arms no stop or restart task,
                // so the cycle ends.
                return;
            }
        } else {
            // A disabled adapter is reported as BLEState_Disabled and also ends the cycle without
            // timers.
            if (mCallback != null) mCallback.onBLEFailure(BLEState.BLEState_Disabled);
            return;
        }
        super.scanBLEDevice();
    }

    @Override
    public void stopScanningBLEDevice(boolean stopPermanently) {
        // The radio scan stops before the base clears mScanning and schedules any restart.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        super.stopScanningBLEDevice(stopPermanently);
    }

}
