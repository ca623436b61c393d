/*
 * Links the Bluetooth layer to the meter screens. BLEFragment reports scan results, service
 * binding and failed connections, SearchBLEFragment reports the chosen row, and each DMMFragment
 * reports user actions by device address. These calls become APPADMMDevice messages sent through
 * BLEFragment. Each meter's DMMHandler passes the device's replies back to onDeviceMessage, which
 * updates the fragment tagged with that address and the SQLite instrument table. Fragments are
 * looked up by tag on each call rather than held. Demo meters use the same fragments but are not
 * sent device messages.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.lib.ble.BLEFragment;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;

import java.util.ArrayList;

/**
 * Owns the instruments of MainActivity: the search list, one DMMFragment (tagged with the device
 * address, in R.id.scroll_Layout) and one DMMHandler per meter, and the demo meters. It listens to
 * BLEFragment, SearchBLEFragment and every DMMFragment, turns their calls into APPADMMDevice
 * messages to BLEService, and routes the device's answers to the meter's fragment and to SQLite.
 */
public class Instrument_FragController implements DMMFragment.OnDMMFragmentInteractionListener,
        SearchBLEFragment.OnSearchBLEFragmentInteractionListener, BLEFragment.OnBLEFragmentInteractionListener {
    /**
     * MainActivity adds the two fragments under these tags, and every lookup here depends on them.
     * Meter fragments are tagged by device address instead.
     */
    static final String TAG_BLE_FRAGMENT = BLEFragment.class.getSimpleName();
    static final String TAG_SEARCH_FRAGMENT = SearchBLEFragment.class.getSimpleName();

    private final MainActivity mActivity;
    private final SQLiteDAO mSQLiteDAO;
    /**
     * This is replaced on each demo start, and isDemo asks whichever controller is current.
     */
    private DemoFragmentController mDemoFragmentController = new DemoFragmentController();
    /**
     * The speed last pushed to the charts, so that applyRefreshSpeed only touches fragments when
     * the setting has changed.
     */
    private int mRefreshSpeed;

    /**
     * Routes one meter's messages to the controller of the activity that shows it now, so that it
     * survives the activity's recreation together with the retained BLEFragment.
     */
    static class DMMHandler extends BLEFragment.BLEHandler {
        /**
         * disconnectDMM sets this before disconnecting. The MSG_ON_DEVICE_DISCONNECTED case then
         * treats the drop as requested: no error is shown and no reconnection is made.
         */
        private boolean mDisconnectRequested = false;
        /**
         * This is true while a data log or auto save download has more records to come. A plain
         * reading that arrives while it is set shows the download has ended.
         */
        private boolean mDownloading = false;

        /**
         * connectDevice creates one handler per connection attempt, including each automatic
         * reconnection.
         */
        DMMHandler(BLEFragment fragment) {
            super(fragment, APPADMMDevice.class.getName());
        }

        @Override
        public void handleMessageWithBuffer(Message msg) {
            // When the fragment is gone or detached from an activity, the message is dropped.
            // Otherwise it goes to the controller of the activity that hosts the fragment now.
            BLEFragment fragment = mBLEFragmentRef.get();
            MainActivity activity = (fragment == null) ? null : (MainActivity) fragment.getActivity();
            if (activity != null) {
                activity.getDMM_FragController().onDeviceMessage(this, msg);
            }
        }
    }

    /**
     * The refresh speed is read once here, and applyRefreshSpeed compares later settings against
     * it.
     */
    Instrument_FragController(MainActivity activity) {
        mActivity = activity;
        mSQLiteDAO = new SQLiteDAO(activity.getApplicationContext());
        mRefreshSpeed = getRefreshSpeed();
    }

    private FragmentManager getFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    private BLEFragment getBLEFragment() {
        return (BLEFragment) getFragmentManager().findFragmentByTag(TAG_BLE_FRAGMENT);
    }

    private SearchBLEFragment getSearchFragment() {
        return (SearchBLEFragment) getFragmentManager().findFragmentByTag(TAG_SEARCH_FRAGMENT);
    }

    private DMMFragment getDMMFragment(String address) {
        Fragment fragment = getFragmentManager().findFragmentByTag(address);
        // A tag that names a non-meter fragment, such as the BLE or search tags, yields null
        // rather than a failed cast.
        return (fragment instanceof DMMFragment) ? (DMMFragment) fragment : null;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    private int getRefreshSpeed() {
        // The preference is stored as a string and parsed. When it has never been set, the speed
        // is 1.
        return Integer.parseInt(getPreferences().getString(SystemReference.PREF_REFRESH_SPEED, "1"));
    }

    void applyRefreshSpeed() {
        int refreshSpeed = getRefreshSpeed();
        // For example, if the setting changes from 1 to 2, every DMMFragment, demo ones included,
        // gets 2. The next resume with the setting still at 2 does nothing.
        if (refreshSpeed != mRefreshSpeed) {
            mRefreshSpeed = refreshSpeed;
            for (Fragment fragment : getFragmentManager().getFragments()) {
                if (fragment instanceof DMMFragment) {
                    ((DMMFragment) fragment).setLineChartRefreshSpeed(refreshSpeed);
                }
            }
        }
    }

    private void showToast(int resId, Object... args) {
        // The args fill the placeholders of the string resource, for example the device name in
        // the connection failure text.
        Toast.makeText(mActivity, mActivity.getString(resId, args), Toast.LENGTH_LONG).show();
    }

    /* -- Search list -- */

    void activateScan() {
        BLEFragment bleFragment = getBLEFragment();
        if (bleFragment != null) {
            // No service filter: every named device is listed.
            bleFragment.activateContinuousDeviceScan(null);
        }
    }

    void showSearchList() {
        SearchBLEFragment searchFragment = getSearchFragment();
        // The scan restarts only when the list goes from hidden to shown. A list that is already
        // visible is left as it is.
        if (searchFragment != null && searchFragment.isHidden()) {
            getFragmentManager().beginTransaction().show(searchFragment).commit();
            activateScan();
        }
    }

    @Override
    public void onBLEDeviceSelected(final DeviceInformation deviceInformation) {
        // The "please turn on Bluetooth" row has no device behind it.
        if (deviceInformation.mModelID == -1) {
            return;
        }
        SearchBLEFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            getFragmentManager().beginTransaction().hide(searchFragment).commit();
        }
        // The list is hidden first, then a meter fragment is added and the connection starts.
        connectInstrument(deviceInformation.deviceAddress, deviceInformation.deviceName);
    }

    @Override
    public void onSearchBLEFragmentHidden() {
        BLEFragment bleFragment = getBLEFragment();
        if (bleFragment != null) {
            // The scan is stopped and the rows are cleared, so the next showSearchList starts from
            // an empty list.
            bleFragment.stopContinuousDeviceScanning();
        }
        SearchBLEFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            searchFragment.removeAllDevice();
        }
    }

    /* -- BLEFragment -- */

    @Override
    public void onBluetoothDisabled() {
        SearchBLEFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            searchFragment.setBluetoothEnabled(false);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        SearchBLEFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            searchFragment.setBluetoothEnabled(true);
        }
    }

    @Override
    public void onGetConnectedDevice(ArrayList<String> addressList) {
        // Meters the service kept connected while no activity showed them get their fragments back.
        for (String address : addressList) {
            if (getDMMFragment(address) == null) {
                // The name comes from the first stored instrument for that address. A meter with
                // no database row is shown under its address.
                SQLiteDAO.Instrument[] instruments = mSQLiteDAO.getInstruments(address);
                connectInstrument(address, (instruments == null) ? address : instruments[0].mName);
            }
        }
    }

    @Override
    public void onRemoteDeviceFound(String deviceAddress, String deviceName) {
        SearchBLEFragment searchFragment = getSearchFragment();
        if (searchFragment == null) {
            return;
        }
        DeviceInformation deviceInformation = new DeviceInformation(deviceName, deviceAddress);
        // For a meter known to the database, its stored name, model and unsupported status replace
        // what the scan gave. An unknown meter keeps model 0 and STATE_SUPPORTED.
        SQLiteDAO.Instrument[] instruments = mSQLiteDAO.getInstruments(deviceAddress);
        if (instruments != null) {
            deviceInformation.deviceName = instruments[0].mName;
            deviceInformation.mModelID = instruments[0].mModel;
            if (instruments[0].mStatus == SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED) {
                deviceInformation.mState = DeviceInformation.STATE_NO_SUPPORT;
            }
        }
        searchFragment.addDevice(deviceInformation);
    }

    @Override
    public void onRemoteDeviceDisappear(String deviceAddress) {
        SearchBLEFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            searchFragment.removeDevice(deviceAddress);
        }
    }

    @Override
    public void onFailToConnectDevice(String deviceAddress, String deviceName) {
        // This removes the fragment that connectInstrument added for the failed attempt.
        removeDMMFragment(deviceAddress);
        showToast(R.string.fail_to_connect, deviceName);
    }

    @Override
    public void onBLEServiceBind() {
        SearchBLEFragment searchFragment = getSearchFragment();
        // The scan starts here only if the list is visible. A hidden list starts it later through
        // showSearchList.
        if (searchFragment != null && !searchFragment.isHidden()) {
            activateScan();
        }
    }

    @Override
    public void onBLERequiredPermissionDenied() {
        // The answer reaches MainActivity.onRequestPermissionsResult, which calls activateScan
        // once the permission is granted.
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.PERMISSIONS_REQUEST_LOCATION);
    }

    /* -- Meters -- */

    private void connectInstrument(String address, String name) {
        // The fragment is tagged with the address so that onDeviceMessage and the DMMFragment
        // callbacks can find it. commit is asynchronous, so early lookups may still return null,
        // and each handler case checks for that.
        DMMFragment fragment = DMMFragment.newInstance(address, name, this, getRefreshSpeed(), false);
        getFragmentManager().beginTransaction().add(R.id.scroll_Layout, fragment, address).commit();
        connectDevice(address, name);
    }

    private void connectDevice(String address, String name) {
        BLEFragment bleFragment = getBLEFragment();
        // The handler carries the address and name. onDeviceMessage reads both back from it, and
        // setDeviceName calls elsewhere change the name it reports.
        DMMHandler handler = new DMMHandler(bleFragment);
        handler.setDeviceAddress(address);
        handler.setDeviceName(name);
        bleFragment.connectDevice(handler);
    }

    private void removeDMMFragment(String address) {
        DMMFragment fragment = getDMMFragment(address);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    private boolean isDemo(String address) {
        return mDemoFragmentController.isDemoDMMFragment(address);
    }

    /**
     * Sends an APPADMMDevice message to the meter; a demo meter has none.
     */
    private void sendDeviceMessage(String address, int what, Bundle bundle) {
        BLEFragment bleFragment = getBLEFragment();
        // Demo addresses, and calls made while the BLEFragment is missing, send nothing. The
        // address is added to each bundle so the service can tell which meter the message is for.
        if (bleFragment != null && !isDemo(address)) {
            bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, address);
            bleFragment.sendServiceMessage(what, bundle);
        }
    }

    void onDeviceMessage(DMMHandler handler, Message msg) {
        String address = handler.getDeviceAddress();
        Bundle bundle = msg.getData();
        DMMFragment fragment = getDMMFragment(address);
        switch (msg.what) {
            case APPADMMDevice.MSG_ON_DMM_INFORMATION: {
                int modelID = bundle.getInt(APPADMMDevice.STR_MODEL_ID);
                // The update returns false when no row exists for the address. In that case the
                // instrument is inserted as supported, under the handler's name.
                if (!mSQLiteDAO.updateInstrumentModelID(address, modelID)) {
                    mSQLiteDAO.addInstrument(address, handler.getDeviceName(), modelID, SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
                }
                if (fragment != null) {
                    fragment.setDeviceModel(modelID);
                    // Once the model is known, continuous readings are requested, unless the
                    // fragment is showing a download.
                    if (!fragment.isDownloadMode()) {
                        sendDeviceMessage(address, APPADMMDevice.MSG_GET_READING_CONTINUOUSLY, new Bundle());
                    }
                }
                break;
            }
            case APPADMMDevice.MSG_ON_DMM_READING:
                if (fragment != null) {
                    // Readings during a download mean that it was cancelled from its notification.
                    if (handler.mDownloading) {
                        handler.mDownloading = false;
                        fragment.switchToReadingMode();
                    }
                    fragment.setMainReading(bundle.getParcelable(APPADMMDevice.STR_MAIN_READING));
                }
                break;
            case APPADMMDevice.MSG_ON_DMM_HARMONICS:
                if (fragment != null) {
                    fragment.setHarmonics(bundle.getFloat(APPADMMDevice.STR_THD), bundle.getFloatArray(APPADMMDevice.STR_HARMONICS));
                }
                break;
            case APPADMMDevice.MSG_ON_DMM_DATA_LOG:
            case APPADMMDevice.MSG_ON_DMM_AUTO_SAVE: {
                int amount = bundle.getInt(APPADMMDevice.STR_RECORDING_AMOUNT);
                int count = bundle.getInt(APPADMMDevice.STR_RECORDING_COUNT);
                // For example, amount 120 with count 45 marks a download in progress and shows "45
                // / 120". At count 120 the flag clears, the fragment returns to readings, and
                // continuous readings are requested again.
                handler.mDownloading = count != amount;
                if (fragment != null) {
                    fragment.setDownloadProgress(amount, count);
                    fragment.setDownloadMsg(count + " / " + amount);
                    if (count == amount) {
                        fragment.switchToReadingMode();
                        sendDeviceMessage(address, APPADMMDevice.MSG_GET_READING_CONTINUOUSLY, new Bundle());
                    }
                }
                break;
            }
            case APPADMMDevice.MSG_ON_DATA_LOG_ERROR:
            case APPADMMDevice.MSG_ON_AUTO_SAVE_ERROR: {
                handler.mDownloading = false;
                // After a disconnection error, readings are not requested again. For any other
                // error code they are.
                boolean disconnected = bundle.getInt(APPADMMDevice.STR_ERROR_CODE) == APPADMMDevice.ERROR_CODE_DISCONNECTED;
                int message = disconnected ? R.string.the_instrument_disconnected : R.string.no_recording_download_process_is_terminated;
                showToast(message);
                if (fragment != null) {
                    fragment.switchToReadingMode();
                    fragment.setErrorMsg(mActivity.getString(message));
                    if (!disconnected) {
                        sendDeviceMessage(address, APPADMMDevice.MSG_GET_READING_CONTINUOUSLY, new Bundle());
                    }
                }
                break;
            }
            case APPADMMDevice.MSG_ON_WRONG_DEVICE:
                // The unsupported status is stored so that the next scan marks this meter
                // STATE_NO_SUPPORT in onRemoteDeviceFound. disconnectDMM then removes its
                // fragment.
                if (!mSQLiteDAO.updateInstrumentStatus(address, SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED)) {
                    mSQLiteDAO.addInstrument(address, handler.getDeviceName(), 0, SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
                }
                showToast(R.string.not_supported_instrument, handler.getDeviceName());
                disconnectDMM(address);
                break;
            case APPADMMDevice.MSG_ON_DMM_NAME_CHANGED:
                // The name is taken from the handler. setBluetoothDeviceName sets it there before
                // it asks the meter to rename itself.
                mSQLiteDAO.updateInstrumentName(address, handler.getDeviceName());
                if (fragment != null) {
                    fragment.setDeviceName(handler.getDeviceName());
                }
                break;
            case APPADMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP:
            case APPADMMDevice.MSG_ON_STOP_RECORD_BY_APP:
                if (fragment != null) {
                    // One flag drives both the fragment's recording mode and the recording icon. A
                    // new reading recorded by the app shows the icon, and a stop hides it.
                    boolean recording = msg.what == APPADMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP;
                    fragment.setRecordingMode(recording);
                    fragment.setRecordingImageVisibility(recording ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            case BTDevice.MSG_ON_DEVICE_DISCONNECTED:
                // A meter that dropped without being asked stays on screen, and is connected again
                // when the reconnection setting is on.
                if (!handler.mDisconnectRequested && fragment != null) {
                    fragment.setErrorMsg(mActivity.getString(R.string.the_instrument_disconnected));
                    if (getPreferences().getBoolean(SystemReference.PREF_RECONNECTION, false)) {
                        // connectDevice is used rather than connectInstrument, so the existing
                        // fragment is kept and a second one is not added.
                        connectDevice(address, handler.getDeviceName());
                    }
                }
                break;
        }
    }

    /* -- DMMFragment -- */

    @Override
    public void stopDownloading(final String deviceAddress) {
        // The fragment returns to reading mode straight away, without waiting for the meter's
        // answer.
        DMMFragment fragment = getDMMFragment(deviceAddress);
        if (fragment != null) {
            fragment.switchToReadingMode();
        }
        sendDeviceMessage(deviceAddress, APPADMMDevice.MSG_STOP_DOWNLOADING_RECORDING, new Bundle());
    }

    @Override
    public void disconnectDMM(final String deviceAddress) {
        // Disconnecting any one demo meter ends demo mode as a whole.
        if (isDemo(deviceAddress)) {
            setDemoMode(false);
            return;
        }
        removeDMMFragment(deviceAddress);
        BLEFragment bleFragment = getBLEFragment();
        DMMHandler handler = (DMMHandler) bleFragment.findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            // The flag is set before the disconnect so that the disconnect message is not taken as
            // an unrequested drop. The handler is then removed so that later lookups by this
            // address find nothing.
            handler.mDisconnectRequested = true;
            bleFragment.disconnectDevice(handler);
            bleFragment.removeBTHandlerByAddress(deviceAddress);
        }
    }

    @Override
    public void stopGettingReading(final String deviceAddress) {
        sendDeviceMessage(deviceAddress, APPADMMDevice.MSG_STOP_READING_CONTINUOUSLY, new Bundle());
    }

    @Override
    public void checkDeviceAvailable(final String deviceAddress) {
        BLEFragment bleFragment = getBLEFragment();
        // A real meter's fragment whose handler is no longer registered is removed. Demo meters
        // have no handler and are excluded.
        if (!isDemo(deviceAddress) && bleFragment != null && bleFragment.findBTHandlerByAddress(deviceAddress) == null) {
            removeDMMFragment(deviceAddress);
        }
    }

    @Override
    public void startDownloadDataLog(final String deviceAddress, final String deviceName) {
        // The recording is named after the device and the localized data log text, joined by a
        // hyphen.
        startDownload(deviceAddress, deviceName + "-" + mActivity.getString(R.string.data_log), APPADMMDevice.MSG_GET_DATA_LOG);
    }

    @Override
    public void startDownloadAutoSave(final String deviceAddress, final String deviceName) {
        startDownload(deviceAddress, deviceName + "-" + mActivity.getString(R.string.auto_save), APPADMMDevice.MSG_GET_AUTO_SAVE);
    }

    private void startDownload(String deviceAddress, String recordName, int what) {
        DMMFragment fragment = getDMMFragment(deviceAddress);
        if (fragment != null) {
            // The fragment enters download mode before the request goes out. Progress messages
            // then switch it back when count equals amount.
            fragment.switchToDownloadMode();
        }
        Bundle bundle = new Bundle();
        bundle.putString(APPADMMDevice.STR_RECORDING_NAME, recordName);
        sendDeviceMessage(deviceAddress, what, bundle);
    }

    @Override
    public void startToRecord(final String deviceAddress, final String recordName) {
        Bundle bundle = new Bundle();
        bundle.putString(APPADMMDevice.STR_RECORDING_NAME, recordName);
        // The record interval comes from the preferences as a string. When it has never been set,
        // it is 1.
        bundle.putInt(APPADMMDevice.STR_RECORD_EVERY, Integer.parseInt(getPreferences().getString(SystemReference.PREF_RECORD_EVERY, "1")));
        sendDeviceMessage(deviceAddress, APPADMMDevice.MSG_START_RECORD_BY_APP, bundle);
    }

    @Override
    public void stopRecording(final String deviceAddress) {
        sendDeviceMessage(deviceAddress, APPADMMDevice.MSG_STOP_RECORDING_BY_APP, new Bundle());
    }

    @Override
    public void updateInstrumentName(final String deviceAddress, final String updatedName) {
        // This is a local rename only: the database and the handler are updated, and the meter is
        // not sent a message.
        mSQLiteDAO.updateInstrumentName(deviceAddress, updatedName);
        BLEFragment.BLEHandler handler = getBLEFragment().findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            handler.setDeviceName(updatedName);
        }
    }

    @Override
    public void setBluetoothDeviceName(final String deviceAddress, final String updatedName) {
        // Unlike updateInstrumentName, the database is not written here. It is updated when the
        // meter answers with MSG_ON_DMM_NAME_CHANGED.
        BLEFragment.BLEHandler handler = getBLEFragment().findBTHandlerByAddress(deviceAddress);
        if (handler != null) {
            handler.setDeviceName(updatedName);
        }
        Bundle bundle = new Bundle();
        bundle.putString(APPADMMDevice.STR_BLUETOOTH_NAME, updatedName);
        sendDeviceMessage(deviceAddress, APPADMMDevice.MSG_SET_BLUETOOTH_NAME, bundle);
    }

    /* -- Demo mode -- */

    void setDemoMode(boolean enabled) {
        if (enabled) {
            // A new controller: the last one still lists the fragments it made.
            mDemoFragmentController = new DemoFragmentController();
            mDemoFragmentController.activateDemoMode(mActivity, this, getRefreshSpeed());
            DemoFragmentController.createDemoRecording(mSQLiteDAO, mActivity);
        } else {
            mDemoFragmentController.deactivateDemoMode();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // All demo fragments found are removed in one transaction. The drawer item is then
            // unchecked, because this path is also reached through disconnectDMM and not only from
            // the menu.
            for (String address : DemoInstrumentData.DEVICE_ADDRESS) {
                Fragment fragment = getFragmentManager().findFragmentByTag(address);
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
            ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_demo).setChecked(false);
        }
    }
}
