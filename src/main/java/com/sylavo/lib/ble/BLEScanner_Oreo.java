/*
 * Scans through BluetoothLeScanner using settings built once and reused, with a filter on one
 * advertised service UUID when one was given. On Android O and later only results whose data is
 * complete reach the callback; earlier versions forward every result. The base class times the
 * scan and pause cycle.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.List;
import java.util.Vector;

public class BLEScanner_Oreo extends BLEScanner {

    private ParcelUuid mFilteredUUID;
    private Vector<ScanFilter> mBLEScanFilters;
    private ScanSettings mBLEScanSettings;

    public BLEScanner_Oreo(BluetoothAdapter adapter, BLEScannerCallback callback, ParcelUuid filteredUUID) {
        super(adapter, callback);
        mFilteredUUID = filteredUUID;
    }

    private void buildBLEScan() {
        // One time initialize scan filter and scan settings here
        if (mBLEScanFilters == null && mFilteredUUID != null) {
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setServiceUuid(mFilteredUUID);
            mBLEScanFilters = new Vector<>();
            mBLEScanFilters.add(scanFilterBuilder.build());
        }
        if (mBLEScanSettings == null) {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            // A report delay of 0 asks for each result as soon as it is found, so results arrive
            // through onScanResult rather than onBatchScanResults.
            scanSettingsBuilder.setReportDelay(0);
            mBLEScanSettings = scanSettingsBuilder.build();
        }
    }

    @Override
    public void scanBLEDevice() {
        if (mBluetoothAdapter == null || mScanning) return;

        if (mBluetoothAdapter.isEnabled()) {
            // isEnabled is checked first because getBluetoothLeScanner returns null while
            // Bluetooth is off.
            buildBLEScan();
            mBluetoothAdapter.getBluetoothLeScanner().startScan( mBLEScanFilters,
                    mBLEScanSettings, mScanCallback );
            // Start Scanning succeeded, inform to the UI
            if (mCallback != null) mCallback.onBLEStartToScan();
        } else {
            if (mCallback != null) mCallback.onBLEFailure(BLEState.BLEState_Disabled);
            return;
        }
        super.scanBLEDevice();
    }

    @Override
    public void stopScanningBLEDevice(boolean stopPermanently) {
        if (mBluetoothAdapter != null) {
            BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // The scanner is null if Bluetooth was turned off meanwhile; the base still clears
            // state and schedules any restart.
            if ( bleScanner != null) {
                bleScanner.stopScan(mScanCallback);
            }
        }
        super.stopScanningBLEDevice(stopPermanently);
    }


    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // getDataStatus exists only from Android O, hence the version check; from O on,
            // results still marked truncated or incomplete are skipped.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && result.getDataStatus() == ScanResult.DATA_COMPLETE) ) {
                if (mCallback != null) mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // The same completeness rule is applied to each batched result.
            for (ScanResult scanResult : results) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && scanResult.getDataStatus() == ScanResult.DATA_COMPLETE) ) {
                    if (mCallback != null) {
                        mCallback.onBLEScanResult(scanResult.getDevice(), scanResult.getRssi());
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

}
