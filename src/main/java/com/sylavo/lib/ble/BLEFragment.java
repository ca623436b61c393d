/*
 * Retained headless fragment that starts and binds a Bluetooth LE service and talks to it only
 * through Messenger messages. Requests go out through sendServiceMessage, which drops them while
 * the service is unbound. Foreground device connections are kept as BLEHandler objects in a list
 * and background requests as bundles, and both are sent to the service once onServiceConnected
 * runs. Service-wide events come back to BLEServiceHandler, which forwards them to the listener.
 * Each device's own messages go to its BLEHandler, which buffers them while the fragment is
 * detached.
 */
package com.sylavo.lib.ble;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class BLEFragment extends Fragment {

    private final static String TAG = BLEFragment.class.getSimpleName();

    /**
     * Set by newInstance or setInteractionListener; while null, BLEServiceHandler drops every
     * service event and onServiceConnected skips onBLEServiceBind.
     */
    private OnBLEFragmentInteractionListener mListener;

    public interface OnBLEFragmentInteractionListener {

        void onBluetoothDisabled();

        void onBluetoothEnabled();

        void onGetConnectedDevice(ArrayList<String> addressList);

        void onRemoteDeviceFound(String deviceAddress, String deviceName);

        void onRemoteDeviceDisappear(String deviceAddress);

        void onFailToConnectDevice(String deviceAddress, String deviceName);

        void onBLEServiceBind();

        void onBLERequiredPermissionDenied();

    }

    /**
     * Set from the host's feature check in onStart; while false, connectDevice,
     * connectDeviceBackground and the activate calls return at once.
     */
    private boolean bBLEAvailable = false;

    /**
     * Foreground device handlers; connectDevice adds one only when no entry has its address, and
     * entries leave on a connect failure, a disconnected message, or a background request for the
     * same address.
     */
    private ArrayList<BLEHandler> arrayBTHandler = new ArrayList<>();

    /**
     * Set by the activate calls and cleared by the stop calls; onDestroy reads it to stop scanning
     * before unbinding.
     */
    private boolean bScanning = false;

    /**
     * Background connect requests made before the service was bound, held until onServiceConnected
     * sends them.
     */
    private ArrayList<Bundle> arrayBTBundle = new ArrayList<>();

    /**
     * Turns service-wide events arriving through mBLEServiceMessenger into listener calls; it
     * holds the fragment weakly, and setBLEFragment re-points it when the retained fragment
     * rebinds or restarts.
     */
    private static final class BLEServiceHandler extends Handler {

        WeakReference<BLEFragment> mBLEFragmentRef;

        BLEServiceHandler (BLEFragment fragment) {
            setBLEFragment(fragment);
        }

        void setBLEFragment(BLEFragment fragment) {
            mBLEFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            BLEFragment fragment;
            // Events are dropped while the fragment is detached, unlike device messages, which
            // BLEHandler buffers; a collected fragment leaves the listener null, so the event is
            // dropped as well.
            if ((fragment = mBLEFragmentRef.get()) != null && fragment.isDetached()) return;

            OnBLEFragmentInteractionListener listener = null;
            if (fragment != null) listener = fragment.mListener;

            if (listener == null) return;

            switch (msg.what) {
                case BLEService.MSG_INITIALIZE_FAILURE:
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    return;
                case BLEService.MSG_REMOTE_DEVICE_FOUND:
                    listener.onRemoteDeviceFound(
                            bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS),
                            bundle.getString(BLEService.BUNDLE_DEVICE_NAME) );
                    break;
                case BLEService.MSG_DEVICE_DISAPPEAR:
                    listener.onRemoteDeviceDisappear(
                            bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS) );
                    break;
                case BLEService.MSG_CONNECT_FAILURE:
                    // An address with no listed handler gives no listener call; removing a failed
                    // handler matters because connectDevice ignores any handler whose address is
                    // already listed, so a retry for that address is sent instead of skipped.
                    if (fragment != null) {
                        BLEHandler handler = fragment.findBTHandlerByAddress(
                                bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
                        if (handler == null) break;
                        listener.onFailToConnectDevice(
                                handler.getDeviceAddress(), handler.getDeviceName() );
                        fragment.arrayBTHandler.remove(handler);
                    }
                    break;
                case BLEService.MSG_DEVICE_CONNECTED_LIST:
                    listener.onGetConnectedDevice(
                            bundle.getStringArrayList(BLEService.BUNDLE_DEVICE_ADDRESS) );
                    break;
                case BLEService.MSG_BLUETOOTH_ENABLED:
                    listener.onBluetoothEnabled();
                    break;
                case BLEService.MSG_BLUETOOTH_DISABLED:
                    listener.onBluetoothDisabled();
                    break;
                case BLEService.MSG_PERMISSION_DENIED:
                    listener.onBLERequiredPermissionDenied();
                    break;
                default:
                    // Unknown codes reach Handler's default, which does nothing.
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Base for per-device handlers: a Messenger around it is sent as replyTo with
     * MSG_CONNECT_DEVICE, so that device's messages arrive here, and subclasses act on them in
     * handleMessageWithBuffer.
     */
    public static abstract class BLEHandler extends Handler {

        private LinkedList<Message> pendingMessageList = new LinkedList<>();

        /**
         * Holds the class name given to the constructor plus the device address and name; copies
         * of it are what the service receives.
         */
        private Bundle mBTBundle = new Bundle();

        protected final WeakReference<BLEFragment> mBLEFragmentRef;

        public BLEHandler(BLEFragment fragment, String className) {
            mBLEFragmentRef = new WeakReference<>(fragment);
            mBTBundle.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, className);
        }

        public String getDeviceName() {
            return mBTBundle.getString( BLEService.BUNDLE_DEVICE_NAME );
        }

        public void setDeviceName(String deviceName) {
            mBTBundle.putString( BLEService.BUNDLE_DEVICE_NAME, deviceName);
        }

        public String getDeviceAddress() {
            String address = mBTBundle.getString( BLEService.BUNDLE_DEVICE_ADDRESS );
            // An unset address becomes "" so callers such as findBTHandlerByAddress can call
            // equals without a null check.
            if (address == null) address = "" ;
            return address ;
        }

        public void setDeviceAddress(String address) {
            mBTBundle.putString( BLEService.BUNDLE_DEVICE_ADDRESS, address );
        }

        protected Bundle getBTBundle() {
            // A copy, so later setDeviceName or setDeviceAddress calls do not alter a bundle
            // already handed to a message.
            return new Bundle(mBTBundle);
        }

        @Override
        public void handleMessage(Message msg) {
            BLEFragment fragment = mBLEFragmentRef.get();
            if (fragment == null) return;

            // Messages received while detached are buffered, as copies kept in arrival order,
            // until the next onStart
            if (fragment.isDetached()) {
                // The copy is needed because the looper recycles the original message once
                // handleMessage returns.
                pendingMessageList.add(Message.obtain(msg));
            } else {
                if (msg.what == BTDevice.MSG_ON_DEVICE_DISCONNECTED) {
                    // The handler leaves the fragment's list before the subclass sees the
                    // disconnect, so a connectDevice for the same address made from
                    // handleMessageWithBuffer is not skipped as a duplicate.
                    fragment.removeDevice(this);
                }
                handleMessageWithBuffer(msg);
            }
        }

        /**
         * Drains the buffer oldest first; onStart calls this only when the service is already
         * bound.
         */
        void processPendingMessage() {
            while (pendingMessageList.isEmpty() == false) {
                handleMessageWithBuffer(pendingMessageList.poll());
            }
        }

        public abstract void handleMessageWithBuffer(Message msg) ;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public final ArrayList<BLEHandler> getBTHandlerList() {
        return arrayBTHandler;
    }

    /**
     * Linear scan returning the first handler whose address equals the argument; a null argument
     * matches nothing because getDeviceAddress never returns null.
     */
    public BLEHandler findBTHandlerByAddress(String address) {
        for (BLEHandler btHandler : arrayBTHandler) {
            if (btHandler.getDeviceAddress().equals(address)) {
                return btHandler;
            }
        }
        return null;
    }

    public void removeBTHandlerByAddress(String address) {
        arrayBTHandler.remove(findBTHandlerByAddress(address));
    }

    /**
     * Runs once the bind completes and sends the fragment's queued state to the service in a fixed
     * order.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A non-null boundLeService is what every other method treats as bound.
            boundLeService = new Messenger(iBinder);
            // The handler survives in the retained fragment, so on rebinding only its weak
            // reference is renewed and the same messenger is reused.
            if (mBLEServiceHandler == null) {
                mBLEServiceHandler = new BLEServiceHandler(BLEFragment.this);
            } else {
                mBLEServiceHandler.setBLEFragment(BLEFragment.this);
            }
            if (mBLEServiceMessenger == null) {
                mBLEServiceMessenger = new Messenger(mBLEServiceHandler);
            }

            // The bound message carries the event messenger as replyTo and the initialize request
            // follows; only after both are device requests sent.
            sendServiceMessage( BLEService.MSG_SERVICE_BOUND, null, mBLEServiceMessenger );
            sendServiceMessage( BLEService.MSG_INITIALIZE_BLE, null);

            // Register the devices that were added before the service was bound
            if (arrayBTHandler.size() != 0) {
                for (BLEHandler btHandler : arrayBTHandler) {
                    sendServiceMessage( BLEService.MSG_CONNECT_DEVICE,
                            btHandler.getBTBundle(),
                            new Messenger(btHandler) );
                }
            }

            if (arrayBTBundle.size() != 0) {
                for (Iterator<Bundle> iterator = arrayBTBundle.iterator(); iterator.hasNext();) {
                    Bundle bundle = iterator.next();
                    sendServiceMessage( BLEService.MSG_CONNECT_DEVICE_BACKGROUND,
                            bundle,
                            null);
                    // Removing through the iterator sends each queued background request once and
                    // leaves the list empty.
                    iterator.remove();
                }
            }

            // The answer arrives as MSG_DEVICE_CONNECTED_LIST and reaches onGetConnectedDevice.
            sendServiceMessage( BLEService.MSG_GET_DEVICE_CONNECTED, null);

            if (mListener != null)
                mListener.onBLEServiceBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the messenger is cleared; listed handlers stay, and the next onStart or
            // connectDevice rebinds because boundLeService is null.
            boundLeService = null;
        }
    };

    private BLEServiceHandler mBLEServiceHandler;
    public Messenger mBLEServiceMessenger, boundLeService;

    /**
     * The listener is kept only in a field; setInteractionListener replaces it, for example when a
     * new host activity takes over the retained fragment.
     */
    public static BLEFragment newInstance(OnBLEFragmentInteractionListener listener) {
        BLEFragment fragment = new BLEFragment();
        fragment.mListener = listener;
        return fragment;
    }

    public void setInteractionListener(OnBLEFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the handler list, pending bundles and bound messenger
        // across host re-creation, so onCreate, and with it startService, runs once per instance.
        setRetainInstance(true);
        startService();
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            // A host without the LE feature leaves bBLEAvailable false and nothing is bound; with
            // no host the previous value is kept.
            bBLEAvailable = hostActivity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE);
        }
        if (bBLEAvailable) {
            // The first start binds and lets onServiceConnected send everything; later starts,
            // with the binding alive, deliver what each handler buffered while detached.
            if (boundLeService == null) {
                bindService();
            } else {
                for (BLEHandler handler : arrayBTHandler) {
                    handler.processPendingMessage();
                }
            }
            if (mBLEServiceHandler != null) {
                // Re-points the service handler at this instance after a host change.
                mBLEServiceHandler.setBLEFragment(BLEFragment.this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Scanning is stopped and foreground devices are dropped before unbinding, because
        // sendServiceMessage needs boundLeService.
        if (boundLeService != null) {
            if (bScanning) {
                stopContinuousDeviceScanning();
            }
            disconnectAllForegroundDevice();
            Activity hostActivity = getActivity();
            if (hostActivity != null) {
                // Unbinds through the application context, the same context bindService used.
                hostActivity.getApplicationContext().unbindService(mServiceConnection);
            }
            // Cleared here because an explicit unbind does not trigger onServiceDisconnected.
            boundLeService = null;
        }
    }

    public boolean isBLEAvailable() {
        return bBLEAvailable;
    }

    /**
     * Starting the service as well as binding keeps it running after unbind until it is stopped.
     */
    public void startService() {
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            final Intent intent = new Intent(hostActivity, BLEService.class);
            hostActivity.getApplicationContext().startService(intent);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the binding result arrives later
     * in mServiceConnection.
     */
    private void bindService() {
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            final Intent intent = new Intent(hostActivity, BLEService.class);
            hostActivity.getApplicationContext().bindService(
                    intent, mServiceConnection, Context.BIND_AUTO_CREATE );
        }
    }

    // BLE Service
    public void connectDevice(BLEHandler btHandler) {
        if (! bBLEAvailable ) return;

        // A handler whose address is already listed is ignored; otherwise it is listed first, so
        // if the service is still unbound, onServiceConnected sends its request after binding.
        BLEHandler findHandler = null;
        for (BLEHandler oldHandler : arrayBTHandler) {
            if (oldHandler.getDeviceAddress().equals(btHandler.getDeviceAddress()))
                findHandler = oldHandler;
        }
        if (findHandler == null) {
            arrayBTHandler.add(btHandler);
            if (boundLeService == null) {
                bindService();
            } else {
                sendServiceMessage( BLEService.MSG_CONNECT_DEVICE,
                        btHandler.getBTBundle(),
                        new Messenger(btHandler) );
            }
        }
    }

    // BLE Service
    public void connectDeviceBackground(Bundle btBundle) {
        if (! bBLEAvailable ) return;
        startService();
        // Any foreground handler with this address leaves the list first, so the address is
        // tracked only as a background request and a later connectDevice for it is not skipped.
        removeBTHandlerByAddress(btBundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
        if (boundLeService == null) {
            // Queued for onServiceConnected, which sends it and then discards it.
            arrayBTBundle.add(btBundle);
            bindService();
        } else {
            sendServiceMessage( BLEService.MSG_CONNECT_DEVICE_BACKGROUND, btBundle, null );
        }
    }

    public void disconnectAllForegroundDevice() {
        sendServiceMessage( BLEService.MSG_DISCONNECT_ALL_FOREGROUND_DEVICE, null );
    }

    public void disconnectAllDevice() {
        // Sends one disconnect per handler without changing the list; handlers leave it later,
        // such as when their disconnected message arrives.
        for (BLEHandler btHandler : arrayBTHandler) {
            disconnectDevice(btHandler);
        }
    }

    // BLE Service
    public void disconnectDevice(BLEHandler btHandler) {
        if (btHandler != null) {
            Bundle bundle = btHandler.getBTBundle();
            sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, bundle);
        }
    }

    // BLE Service
    public void activateDeviceScan(String filteredAdvertiseBLEServiceUuid) {
        if (! bBLEAvailable ) return;
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_TARGETED_SERVICE, filteredAdvertiseBLEServiceUuid);
        sendServiceMessage( BLEService.MSG_ACTIVATE_SCAN, bundle);
        bScanning = true;
    }

    // BLE Service
    public void activateContinuousDeviceScan(String filteredAdvertiseBLEServiceUuid) {
        if (! bBLEAvailable ) return;
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_TARGETED_SERVICE, filteredAdvertiseBLEServiceUuid);
        sendServiceMessage( BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN, bundle );
        bScanning = true;
    }

    // BLE Service
    public void stopDeviceScanning() {
        if (! bBLEAvailable && !bScanning) return;
        sendServiceMessage( BLEService.MSG_STOP_SCAN, null );
        bScanning = false;
    }

    public void stopContinuousDeviceScanning() {
        if (! bBLEAvailable ) return;
        sendServiceMessage( BLEService.MSG_STOP_CONTINUOUS_SCAN, null );
        bScanning = false;
    }

    public void sendServiceMessage(int messageType, Bundle bundle, Messenger replyTo) {
        // Returns quietly while unbound, so a request made before binding is lost unless
        // connectDevice or connectDeviceBackground queued it.
        if (boundLeService == null) return;

        // The message has no local target because it is delivered through the service's Messenger;
        // arg1 and arg2 are always 0.
        Message msg = Message.obtain(null, messageType, 0, 0);
        msg.setData(bundle);
        msg.replyTo = replyTo;
        try {
            boundLeService.send(msg);
        } catch (RemoteException e) {
            // A failed send is only printed; callers get no signal.
            e.printStackTrace();
        }
    }

    public void sendServiceMessage(int messageType, Bundle bundle) {
        sendServiceMessage(messageType,bundle, null);
    }

    private void removeDevice(BLEHandler btHandler) {
        // Called from BLEHandler.handleMessage when a device reports it disconnected.
        arrayBTHandler.remove(btHandler);
    }

}
