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
            ScanFilter.Builder mScanFilterBuilder = new ScanFilter.Builder();
            mScanFilterBuilder.setServiceUuid(mFilteredUUID);
            mBLEScanFilters = new Vector<>();
            mBLEScanFilters.add(mScanFilterBuilder.build());
        }
        if (mBLEScanSettings == null) {
            ScanSettings.Builder mScanSettingsBuilder = new ScanSettings.Builder();
            mScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            mScanSettingsBuilder.setReportDelay(0);
            mBLEScanSettings = mScanSettingsBuilder.build();
        }
    }

    @Override
    public void scanBLEDevice() {
        if (mBluetoothAdapter == null || mScanning) return;

        if (mBluetoothAdapter.isEnabled()) {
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
            BluetoothLeScanner mBLELunarScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if ( mBLELunarScanner != null) {
                mBLELunarScanner.stopScan(mScanCallback);
            }
        }
        super.stopScanningBLEDevice(stopPermanently);
    }


    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if ((Build.VERSION.SDK_INT < 26) || (
                    Build.VERSION.SDK_INT >= 26 && result.getDataStatus() == ScanResult.DATA_COMPLETE) ) {
                if (mCallback != null) mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult scanResult : results) {
                if ((Build.VERSION.SDK_INT < 26) || (
                        Build.VERSION.SDK_INT >= 26 && scanResult.getDataStatus() == ScanResult.DATA_COMPLETE) ) {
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
