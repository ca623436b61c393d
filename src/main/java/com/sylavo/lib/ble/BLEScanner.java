/*
 * Timing logic shared by the platform scanners: scanBLEDevice arms a stop after SCAN_PERIOD, the
 * stop task notifies the callback and calls stopScanningBLEDevice(false), and that posts a restart
 * after STOP_SCAN_PERIOD, which calls the overridden scanBLEDevice again. Scanning thus cycles
 * 6000 ms on and 1000 ms off until stopScanningBLEDevice(true) is called or no callback is set.
 * Subclasses start or stop the radio scan and then call these methods.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class BLEScanner {

    public interface BLEScannerCallback {
        void onBLEStartToScan();
        void onBLEStopScanning();
        void onBLEFailure(BLEState state);
        void onBLEScanResult(BluetoothDevice device, int rssi);
    }

    public enum BLEState {
        BLEState_OK,
        BLEState_Disabled
    }

    protected BluetoothAdapter mBluetoothAdapter;
    protected boolean mScanning = false;

    private static final long SCAN_PERIOD = 6000;
    private static final long STOP_SCAN_PERIOD = 1000;

    /**
     * A Handler built without a looper uses the constructing thread's looper, so both tasks run on
     * that thread.
     */
    private Handler mScanningHandler = new Handler();
    private Runnable mStopScanRunnable, mStartScanRunnable;

    protected BLEScannerCallback mCallback;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public BLEScanner(BluetoothAdapter adapter, BLEScannerCallback callback) {
        mBluetoothAdapter = adapter;
        mCallback = callback;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void scanBLEDevice() {
        // Subclasses reach this only after their radio scan started, so mScanning true means the
        // stop task is armed.
        if (mScanning) return;
        // Stops scanning after a pre-defined scan period.
        if (mStopScanRunnable == null) mStopScanRunnable = new StopScanRunnable();
        mScanningHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        mScanning = true;
    }

    public void stopScanningBLEDevice(boolean stopPermanently) {
        // Both tasks are removed so a stop cannot fire during the pause and a pending restart
        // cannot fire after a permanent stop.
        mScanningHandler.removeCallbacks(mStartScanRunnable);
        mScanningHandler.removeCallbacks(mStopScanRunnable);
        mScanning = false;
        // Unless stopped permanently, scanning restarts after a short pause
        if (!stopPermanently) {
            if (mStartScanRunnable == null) mStartScanRunnable = new StartScanRunnable();
            mScanningHandler.postDelayed(mStartScanRunnable, STOP_SCAN_PERIOD);
        }
    }

    private class StartScanRunnable implements Runnable {
        @Override
        public void run() {
            scanBLEDevice();
        }
    }

    class StopScanRunnable implements Runnable {
        @Override
        public void run() {
            if (mCallback != null) {
                // onBLEStopScanning is reported only when a scan was running; the cycle then
                // restarts.
                if ((mBluetoothAdapter != null) && (mScanning)) {
                    mCallback.onBLEStopScanning();
                }
                stopScanningBLEDevice(false);
            } else {
                // With no callback the cycle ends instead of restarting.
                stopScanningBLEDevice(true);
            }
        }
    }

}
