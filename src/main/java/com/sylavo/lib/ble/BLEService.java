/*
 * Runs a started and bound Android service that manages Bluetooth LE scanning and connections to
 * several devices for one client, talking to it through Messenger messages. Requests arrive at
 * IncomingHandler, from bound clients or forwarded from start intents, and are dispatched to the
 * connect, disconnect and scan methods; replies go back through sendServiceMessage to the
 * messenger recorded by MSG_SERVICE_BOUND. Connected devices are BTDevice objects kept in
 * arrayBTDevice, created by reflection from a class name and found by their GATT device address.
 * Scan results feed ScannedDeviceList, which reports new devices and, when a scan stops, those not
 * seen again. A one-second polling runnable and a Bluetooth state receiver drive disconnects, and
 * the service stops itself once no devices remain and continuous scanning is off.
 */
package com.sylavo.lib.ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class BLEService extends Service implements  BLEScanner.BLEScannerCallback{

    private final static String TAG = BLEService.class.getSimpleName();

    /**
     * Every incoming request, from binding clients, from onStartCommand and from the timeout poll,
     * goes through this one messenger, so all of them run one after another on the handler's
     * thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Devices that are connected or connecting; each is identified by the address of its GATT
     * device. Set to null in onDestroy.
     */
    private ArrayList<BTDevice> arrayBTDevice;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * When true, emptying the device list does not stop the service, stopScan passes false to the
     * scanner, and a Bluetooth STATE_ON broadcast restarts scanning with mUUIDString.
     */
    private boolean mScanContinuously = false;

    /**
     * Set only by MSG_SERVICE_BOUND; while it is null, sendServiceMessage drops every reply.
     */
    private Messenger mClientMessenger;

    private static final int DEFAULT_CHECK_RESPONSE_INTERVAL = 1000;

    private ScannedDeviceList mScannedDeviceList = new ScannedDeviceList();
    private BLEScanner mBLEScanner;

    /**
     * Service UUID filter of the scanner last built on Lollipop or later, or null for no filter;
     * compared in startScan and reused when Bluetooth comes back on.
     */
    private String mUUIDString;

    private BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener();

    @Override
    public void onCreate() {
        super.onCreate();

        // The device list is created here, before the connection poll is started below, because
        // the poll iterates it.
        if(arrayBTDevice == null){
            arrayBTDevice = new ArrayList<BTDevice>();
        }

        // Schedules the first timeout check one DEFAULT_CHECK_RESPONSE_INTERVAL (1000 ms) after
        // creation; the runnable reposts itself from then on.
        startConnectionCheck();

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateListener, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
            if (deviceAddress != null) {
                Message msg = intent.getParcelableExtra(EXTRA_MESSAGE);
                mMessenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Teardown runs in the reverse order of onCreate: the poll is cancelled first so it cannot
        // run over the list after it is nulled, then every device is disconnected, then the
        // receiver is unregistered.
        stopConnectionCheck();
        if(arrayBTDevice != null){
            for(BTDevice btDevice : arrayBTDevice) {
                btDevice.disconnectBTDevice();
            }
            arrayBTDevice = null;
        }
        unregisterReceiver(mBluetoothStateListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.  The Bluetooth adapter is at the very basic level
     * of Bluetooth implementation.  Interaction with the adapter is typically required in order to get results
     * connection to a peer, or sending data to a peer, regardless of the transport that is used.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, the BluetoothManager is used to get an instance to the BluetoothAdapter.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if (mBluetoothAdapter == null){
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device. The connection result is reported asynchronously.
     * If the connection attempt fails, BLEService.MSG_CONNECT_FAILURE message is
     * sent in callback.
     *
     * @param   address The device address of the destination device.
     * @param   clientMessenger The client is used to send and receive message service from a host
     */
    public void connect(final String address, final Messenger clientMessenger, final String btDeviceClassName) {

        // A client that skipped MSG_INITIALIZE_BLE gets one initialization attempt here.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter not initialized.");
            if(!initialize()){
                sendServiceMessage(BLEService.MSG_BLUETOOTH_DISABLED, null);
                return;
            }
        }

        if(!mBluetoothAdapter.isEnabled()){
            sendServiceMessage(BLEService.MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        stopScan();
        // The device leaves the scanned list so that it is not reported as disappeared when it
        // stops advertising after the connection.
        mScannedDeviceList.removeDevice(address);

        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, address);

        BluetoothDevice device = null;

        try {
            // getRemoteDevice throws IllegalArgumentException for an address that is not a
            // well-formed Bluetooth address, which is reported as an immediate connection failure.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, "Address is invalid.");
            // The connection attempt failed immediately.
            sendServiceMessage(BLEService.MSG_CONNECT_FAILURE, bundle);
            return;
        }

        BTDevice btDevice = findBTDeviceByAddress(address);
        if(btDevice == null){
            try {
                @SuppressWarnings("unchecked")
                final Class<? extends BTDevice> btDeviceClass = (Class<? extends BTDevice>) Class.forName(btDeviceClassName);
                btDevice = btDeviceClass.newInstance();
                arrayBTDevice.add(btDevice);
            } catch (ClassNotFoundException e) {
                // The BT Device class is not found and needs to be handled.
                Log.e(TAG, "BTDevice Class is not found. Can't create BTDevice object.");
                sendServiceMessage(BLEService.MSG_CONNECT_FAILURE, bundle);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                sendServiceMessage(BLEService.MSG_CONNECT_FAILURE, bundle);
                return;
            } catch (InstantiationException e) {
                e.printStackTrace();
                sendServiceMessage(BLEService.MSG_CONNECT_FAILURE, bundle);
                return;
            }
        }

        // The device was added to the list before this call, so a false result must remove it
        // again; that removal also drops a reused device that was already tracked.
        boolean status =  btDevice.connectBTDevice(this, device, clientMessenger, mBTDeviceCallback);
        if(!status){
            arrayBTDevice.remove(btDevice);
            sendServiceMessage(BLEService.MSG_CONNECT_FAILURE, bundle);
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     *
     * @param address The device address of the destination device
     */
    public void disconnect(String address) {
        BTDevice btDevice = findBTDeviceByAddress(address);
        if(btDevice != null) {
            Log.i(TAG, "Disconnecting BT Device.");
            btDevice.disconnectBTDevice();
            arrayBTDevice.remove(btDevice);
        }

        if(arrayBTDevice.size() == 0 && !mScanContinuously) {
            stopSelf();
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection of every foreground BT Device.
     */
    public void disconnectForeground() {
        // Removal goes through the iterator so the loop stays valid while the list shrinks;
        // devices that report themselves as background devices are kept.
        for(Iterator<BTDevice> iterator = arrayBTDevice.iterator(); iterator.hasNext(); ) {
            BTDevice btDevice = iterator.next();
            if(!btDevice.isBackgroundDevice()){
                iterator.remove();
                btDevice.disconnectBTDevice();
            }
        }

        // The service stops only when no background devices remain either.
        if(arrayBTDevice.size() == 0 && !mScanContinuously) {
            stopSelf();
        }
    }

    /**
     * Disconnects and removes every device, then stops the service unless continuous scanning
     * keeps it alive. It is also called when Bluetooth turns off.
     */
    public void disconnectAll() {
        // Always taking the first element avoids iterating a list that is being shrunk in the
        // loop.
        while(arrayBTDevice.size() != 0) {
            BTDevice btDevice = arrayBTDevice.get(0);
            btDevice.disconnectBTDevice();
            arrayBTDevice.remove(btDevice);
        }

        if(!mScanContinuously) {
            stopSelf();
        }
    }

    /**
     * Linear search comparing each device's GATT device address with deviceAddress; returns null
     * for a null address, after onDestroy, or when nothing matches.
     */
    private BTDevice findBTDeviceByAddress(String deviceAddress) {
        if(deviceAddress == null || arrayBTDevice == null)
            return null;

        for(BTDevice btDevice : arrayBTDevice) {
            if(btDevice.getBluetoothGatt().getDevice().getAddress().equals(deviceAddress)) {
                return btDevice;
            }
        }

        return null;
    }
    private Handler mConnectionHandler = new Handler();
    private Runnable mConnectionRunnable;

    /**
     * Guarded by mConnectionRunnable so that a second call does not start a second polling chain.
     */
    private void startConnectionCheck(){

        if(mConnectionRunnable == null){

            mConnectionRunnable = new ConnectionRunnable();

            mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
        }
    }

    /**
     * Cancels the pending post and clears the field, which is what lets startConnectionCheck start
     * a new chain later.
     */
    private void stopConnectionCheck(){

        if(mConnectionRunnable != null){

            mConnectionHandler.removeCallbacks(mConnectionRunnable);
            mConnectionRunnable = null;
        }
    }

    /**
     * Polls every device once per second. A device whose response has timed out is not removed
     * here: a MSG_DISCONNECT_DEVICE for its address is queued on mMessenger, so the removal
     * happens in a later handler pass instead of while this loop walks arrayBTDevice.
     */
    class ConnectionRunnable implements Runnable {

        @Override
        public void run() {

            for(BTDevice btDevice: arrayBTDevice){

                if(btDevice.isResponseTimeout()){

                    Message message = Message.obtain(null, MSG_DISCONNECT_DEVICE, 0, 0);
                    Bundle bundle = new Bundle();

                    bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, btDevice.getBluetoothGatt().getDevice().getAddress());
                    message.setData(bundle);
                    message.replyTo = null;

                    try {
                        mMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reposts the runnable through the field rather than this, so the chain continues only
            // under the reference stopConnectionCheck removes.
            mConnectionHandler.postDelayed(BLEService.this.mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
        }
    }

    // Callback interface call from BTDevice
    private final BTDeviceCallback mBTDeviceCallback = new BTDeviceCallback(){

        @Override
        public void onDisconnected(BTDevice btDevice) {
            BTDevice btDeviceDisconnect = BLEService.this.findBTDeviceByAddress(btDevice.getBluetoothGatt().getDevice().getAddress());
            if(btDeviceDisconnect != null){
                Log.i(TAG,"Disconnecting BT Device.");
                arrayBTDevice.remove(btDeviceDisconnect);
            }

            if((arrayBTDevice == null || arrayBTDevice.size() == 0) && !mScanContinuously) {
                stopSelf();
            }
        }
    };


    /**
     * Handler of incoming messages from clients.
     */
    static class IncomingHandler extends Handler {

        private final WeakReference<BLEService> mBLEServiceRef;

        IncomingHandler(BLEService bleService) {

            mBLEServiceRef = new WeakReference<>(bleService);
        }

        @Override
        public void handleMessage(Message msg) {
            // data is read before the switch because several cases pass bundle values on; getData
            // returns an empty Bundle rather than null when none was set.
            Bundle data = msg.getData();

            BLEService bleService = mBLEServiceRef.get();
            if (bleService == null)
                return;

            switch (msg.what) {
                case MSG_SERVICE_BOUND:
                    // Records the reply messenger of the binding client; every later outgoing
                    // message goes to it.
                    bleService.mClientMessenger = msg.replyTo;
                    break;

                case MSG_INITIALIZE_BLE:
                    if (!bleService.initialize())
                        bleService.sendServiceMessage(BLEService.MSG_INITIALIZE_FAILURE, null);
                    break;

                case MSG_CONNECT_DEVICE: {
                    // replyTo is handed to the device as its client messenger; the background case
                    // below passes null instead.
                    bleService.connect(data.getString(BUNDLE_DEVICE_ADDRESS), msg.replyTo, data.getString(BUNDLE_BTDEVICE_CLASS_NAME));
                    break;
                }

                case MSG_CONNECT_DEVICE_BACKGROUND: {
                    bleService.connect(data.getString(BUNDLE_DEVICE_ADDRESS), null, data.getString(BUNDLE_BTDEVICE_CLASS_NAME));
                    break;
                }
                case MSG_DISCONNECT_DEVICE:{
                    bleService.disconnect(data.getString(BUNDLE_DEVICE_ADDRESS));
                    break;
                }

                case MSG_DISCONNECT_ALL_FOREGROUND_DEVICE:{
                    bleService.disconnectForeground();
                    break;
                }

                case MSG_DISCONNECT_ALL_DEVICE:{
                    bleService.disconnectAll();
                    break;
                }

                case MSG_GET_DEVICE_CONNECTED:{
                    // Reuses the incoming bundle and stores the address list under
                    // BUNDLE_DEVICE_ADDRESS, the same key that holds a single address in other
                    // messages.
                    data.putStringArrayList(BUNDLE_DEVICE_ADDRESS, bleService.getDeviceAddressList());
                    bleService.sendServiceMessage(MSG_DEVICE_CONNECTED_LIST, data);
                    break;
                }

                case MSG_ACTIVATE_SCAN:
                case MSG_ACTIVATE_CONTINUOUS_SCAN:
                {
                    // The continuous flag is set before startScan, so it is already in effect if
                    // startScan fails and the Bluetooth STATE_ON broadcast later restarts the
                    // scan.
                    bleService.mScanContinuously = msg.what == MSG_ACTIVATE_CONTINUOUS_SCAN;
                    if(data != null) {
                        bleService.startScan(data.getString(BUNDLE_TARGETED_SERVICE));
                    }
                    break;
                }
                case MSG_STOP_SCAN:
                case MSG_STOP_CONTINUOUS_SCAN:
                {
                    // Only the continuous stop clears the flag, and it does so before stopScan so
                    // that stopScan passes true to the scanner; a plain stop keeps continuous mode
                    // on.
                    if(msg.what == MSG_STOP_CONTINUOUS_SCAN) {
                        bleService.mScanContinuously = false;
                    }
                    bleService.stopScan();
                    break;
                }

                default: {
                    // Any other message code is passed to the BTDevice matching its
                    // BUNDLE_DEVICE_ADDRESS and is dropped when no device matches.
                    if (data != null) {
                        String deviceAddress = data.getString(BUNDLE_DEVICE_ADDRESS);
                        if (deviceAddress != null) {
                            BTDevice btDevice = bleService.findBTDeviceByAddress(deviceAddress);
                            if(btDevice != null){
                                btDevice.handleMessage(msg);
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Sends messages back to the client
     * @param what : The messages code
     *
     */
    protected void sendServiceMessage(int what, Bundle data) {

        if (mClientMessenger == null)
            return;

        // Message.obtain takes a pooled message with arg1 and arg2 set to zero; a null data bundle
        // leaves the message without data.
        Message msg = Message.obtain(null, what, 0, 0);
        if(data != null)
            msg.setData(data);
        try {
            mClientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list of the GATT device addresses of all tracked devices, in list order.
     */
    ArrayList<String> getDeviceAddressList() {
        ArrayList<String> addressList = new ArrayList<>();

        for (Iterator<BTDevice> iterator = arrayBTDevice.iterator(); iterator.hasNext(); ) {
            BTDevice btDevice = iterator.next();
            addressList.add(btDevice.getBluetoothGatt().getDevice().getAddress());
        }

        return addressList;
    }

    /**
     * On Android M and later the ACCESS_FINE_LOCATION permission is required, and the adapter must
     * already be initialized and enabled. targetedService must be null or a string that
     * UUID.fromString accepts. An existing scanner is reused when the requested service matches
     * mUUIDString; otherwise it is stopped and replaced before scanning starts.
     */
    private void startScan(String targetedService) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                sendServiceMessage(BLEService.MSG_PERMISSION_DENIED, null);
                return;
            }
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            sendServiceMessage(BLEService.MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        // A scan for another targeted service needs a scanner with that filter
        if (mBLEScanner != null && !TextUtils.equals(targetedService, mUUIDString)) {
            mBLEScanner.stopScanningBLEDevice(true);
            mBLEScanner = null;
        }
        if (mBLEScanner == null){
            // Below Lollipop the scanner is built without a service filter and mUUIDString is left
            // unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBLEScanner = new BLEScanner_Kitkat(mBluetoothAdapter, this);
            }else{
                mUUIDString = targetedService;
                ParcelUuid uuid = null;
                if (targetedService != null) {
                    uuid = new ParcelUuid(UUID.fromString(targetedService));
                }
                mBLEScanner = new BLEScanner_Oreo(mBluetoothAdapter, this, uuid);
            }
        }

        mBLEScanner.scanBLEDevice();
    }

    /**
     * Does nothing before the first scan. Clearing the scanned list means every device is reported
     * again as newly found on the next scan.
     */
    private void stopScan() {
        if(mBLEScanner == null) {
            return;
        }

        mBLEScanner.stopScanningBLEDevice(!mScanContinuously);
        mScannedDeviceList.removeAll();
    }

    /**
     * Detects devices that stopped advertising, and runs only while the scanner still reports
     * scanning. Example: the first cycle finds A and B, nothing is flagged so nothing is removed,
     * then both are flagged. In the next cycle only A is seen, which clears its flag; at the stop
     * B is removed and reported with MSG_DEVICE_DISAPPEAR, and A is flagged again.
     */
    private void checkIfScannedDeviceExist() {
        if (!mBLEScanner.isScanning()) {
            return;
        }

        ArrayList<String> baseDeviceAddresses = mScannedDeviceList.removeDeviceFoundPreviously();
        for(String deviceAddress : baseDeviceAddresses) {
            Log.i(TAG, deviceAddress);
            Bundle bundle = new Bundle();
            bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddress);
            sendServiceMessage(BLEService.MSG_DEVICE_DISAPPEAR, bundle);
        }

        mScannedDeviceList.setFoundPreviouslyFlag();
    }

    @Override
    public void onBLEStartToScan() {

    }

    @Override
    public void onBLEFailure(BLEScanner.BLEState state) {
        // Only the disabled state is reported to the client; other failure states are ignored.
        if (state == BLEScanner.BLEState.BLEState_Disabled) {
            sendServiceMessage(BLEService.MSG_BLUETOOTH_DISABLED, null);
        }
    }

    @Override
    public void onBLEStopScanning() {
        checkIfScannedDeviceExist();
    }

    @Override
    public void onBLEScanResult(BluetoothDevice device, int rssi) {
        String deviceName = device.getName();

        // Results with an RSSI of exactly 127, or from devices with no name or an empty name, are
        // dropped before reaching the list.
        if (rssi == 127 || deviceName == null || deviceName.length() <= 0) {
            return;
        }

        //add scanned device to list and report its name/address to the client.
        if (mScannedDeviceList.addScannedDevice(device.getAddress())) {
            Bundle bundle = new Bundle();
            bundle.putString(BLEService.BUNDLE_DEVICE_NAME, deviceName);
            bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, device.getAddress());
            sendServiceMessage(BLEService.MSG_REMOTE_DEVICE_FOUND, bundle);
        }
    }

    /**
     * Keeps scanning and connections in step with the adapter state: turning on restarts a
     * continuous scan with the last filter and reports MSG_BLUETOOTH_ENABLED, while turning off
     * stops the scanner, forgets scanned devices, disconnects every device and reports
     * MSG_BLUETOOTH_DISABLED. The transitional states do nothing.
     */
    private class BluetoothStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                case BluetoothAdapter.STATE_ON: {
                    if (mScanContinuously) {
                        BLEService.this.startScan(mUUIDString);
                    }
                    sendServiceMessage(BLEService.MSG_BLUETOOTH_ENABLED, null);
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_ON: {

                    break;
                }
                case BluetoothAdapter.STATE_OFF: {
                    try {
                        // mBLEScanner is null when no scan has been started yet; the resulting
                        // NullPointerException is only logged so the rest of the teardown still
                        // runs.
                        mBLEScanner.stopScanningBLEDevice(true);
                    } catch (NullPointerException e) {
                        Log.i(TAG, e.toString());
                    }
                    // The devices are reported again when Bluetooth is back
                    mScannedDeviceList.removeAll();
                    BLEService.this.disconnectAll();
                    sendServiceMessage(BLEService.MSG_BLUETOOTH_DISABLED, null);
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_OFF:
            }
        }
    }

    /**
     * Addresses seen in the current scan session, each with a flag that setFoundPreviouslyFlag
     * sets at the end of a scan cycle and that seeing the device again clears; no address is
     * stored twice.
     */
    private class ScannedDeviceList {
        private ArrayList<ScannedDeviceInfo> mScannedDevices;

        ScannedDeviceList() {
            mScannedDevices = new ArrayList<>();
        }

        /**
         * Returns false for a known address after clearing its flag, and true for an unknown one.
         * An unknown address is stored only while the scanner is scanning, so a result arriving
         * after scanning has stopped is still reported but not tracked for disappearance.
         */
        boolean addScannedDevice(String deviceAddress) {
            for (ScannedDeviceInfo scannedDeviceInfo : mScannedDevices) {
                if (scannedDeviceInfo.mDeviceAddress.equals(deviceAddress)) {
                    scannedDeviceInfo.mFoundPreviously = false;
                    return false;
                }
            }

            if (mBLEScanner.isScanning()) {
                mScannedDevices.add(new ScannedDeviceInfo(deviceAddress));
            }

            return true;
        }

        /**
         * Removes and returns the addresses still flagged, i.e. not seen since the last
         * setFoundPreviouslyFlag; an empty list means every device reappeared.
         */
        ArrayList<String> removeDeviceFoundPreviously() {
            ArrayList<String> result = new ArrayList<>();

            for (Iterator<ScannedDeviceInfo> it = mScannedDevices.iterator(); it.hasNext(); ) {
                ScannedDeviceInfo scannedDeviceInfo = it.next();
                if (scannedDeviceInfo.mFoundPreviously) {
                    result.add(scannedDeviceInfo.mDeviceAddress);
                    it.remove();
                }
            }

            return result;
        }

        /**
         * Removes every entry with the given address; with no duplicates stored, that is at most
         * one.
         */
        void removeDevice(String deviceAddress) {
            for(Iterator<ScannedDeviceInfo> it = mScannedDevices.iterator(); it.hasNext();){
                ScannedDeviceInfo scannedDeviceInfo = it.next();
                if(scannedDeviceInfo.mDeviceAddress.equals(deviceAddress)) {
                    it.remove();
                }
            }
        }

        void removeAll() {
            mScannedDevices.clear();
        }

        void setFoundPreviouslyFlag() {
            for (ScannedDeviceInfo scannedDeviceInfo : mScannedDevices) {
                scannedDeviceInfo.mFoundPreviously = true;
            }
        }

        private class ScannedDeviceInfo {
            String mDeviceAddress;
            boolean mFoundPreviously;

            ScannedDeviceInfo(String deviceAddress) {
                mDeviceAddress = deviceAddress;
                mFoundPreviously = false;
            }

            @Override
            public boolean equals(Object o) {
                try {
                    // Two entries are equal when their addresses are equal; a null argument makes
                    // the cast value null, the address comparison then throws
                    // NullPointerException, and the result is false.
                    ScannedDeviceInfo oScannedDeviceInfo = (ScannedDeviceInfo) o;
                    return mDeviceAddress.equals(oScannedDeviceInfo.mDeviceAddress);
                } catch (NullPointerException e) {
                    return false;
                }
            }
        }
    }

    // BLE Service Command
    /******* Incoming messages */
    public static final int MSG_SERVICE_BOUND = 0x101;
    public static final int MSG_INITIALIZE_BLE = 0x102;
    public static final int MSG_CONNECT_DEVICE = 0x103;
    public static final int MSG_CONNECT_DEVICE_BACKGROUND = 0x104;
    public static final int MSG_DISCONNECT_DEVICE = 0x105;
    public static final int MSG_DISCONNECT_ALL_FOREGROUND_DEVICE = 0x106;
    public static final int MSG_DISCONNECT_ALL_DEVICE = 0x107;
    public static final int MSG_GET_DEVICE_CONNECTED = 0x108;
    public static final int MSG_ACTIVATE_SCAN = 0x301;
    public static final int MSG_ACTIVATE_CONTINUOUS_SCAN = 0x302;
    public static final int MSG_STOP_SCAN = 0x303;
    public static final int MSG_STOP_CONTINUOUS_SCAN = 0x304;

    /******* Outgoing messages */
    public static final int MSG_INITIALIZE_FAILURE = 0x201;
    public static final int MSG_CONNECT_FAILURE = 0x202;
    public static final int MSG_DEVICE_CONNECTED_LIST = 0x203;
    public static final int MSG_BLUETOOTH_ENABLED = 0x204;
    public static final int MSG_BLUETOOTH_DISABLED = 0x205;
    public static final int MSG_PERMISSION_DENIED = 0x206;
    public static final int MSG_REMOTE_DEVICE_FOUND = 0x401;
    public static final int MSG_DEVICE_DISAPPEAR = 0x402;

    // Bundle key values: Device Address, Device Name, BTDevice class name, Targeted Service (UUID)
    public static final String BUNDLE_DEVICE_ADDRESS = "BLEDeviceAddress";
    public static final String BUNDLE_DEVICE_NAME = "BLEDeviceName";
    public static final String BUNDLE_BTDEVICE_CLASS_NAME = "BTDeviceClassName";
    public static final String BUNDLE_TARGETED_SERVICE = "BLETargetedService";

    public static final String EXTRA_DEVICE_ADDRESS = "ExtraDeviceAddress";
    public static final String EXTRA_MESSAGE = "ExtraMessage";
}
