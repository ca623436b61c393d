/*
 * Manages one Bluetooth LE GATT connection and reports its events to a client as Android Messages.
 * connectBTDevice opens the link with mGattCallback, and that callback routes each GATT event into
 * a protected onGatt* hook that subclasses override. Events reach the client through sendMessage
 * as MSG_* codes with Bundle payloads; a disconnect also calls the BTDeviceCallback and then
 * closes the GATT client. Characteristic reads go through readQueue so that only one read is in
 * flight at a time: each completed read starts the next. Without a Messenger the device counts as
 * a background device and its messages are dropped.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class BTDevice
{
    /**
     * Values for Message.what sent through sendMessage: the connected message carries
     * STR_DEVICE_NAME in its Bundle, the error message carries STR_ERROR, and the rest carry no
     * data.
     */
    public static final int MSG_ON_DEVICE_CONNECTED = 0x1001;
    public static final int MSG_ON_DEVICE_DISCONNECTED = 0x1002;
    public static final int MSG_ON_SERVICE_DISCOVERED = 0x1003;
    public static final int MSG_ON_CHARACTERISTIC_READ = 0x1004;
    public static final int MSG_ON_CHARACTERISTIC_WRITE = 0x1005;
    public static final int MSG_ON_DESCRIPTOR_READ = 0x1006;
    public static final int MSG_ON_DESCRIPTOR_WRITE = 0x1007;

    public static final int MSG_ON_ERROR_OCCURRED = 0x2001;

    /**
     * Descriptor that setCharacteristicNotification writes to switch a characteristic's
     * notifications on or off on the remote device.
     */
    public static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = BTDevice.class.getSimpleName();

    /**
     * Values of mConnectionState: connectBTDevice sets CONNECTING, onDeviceConnected sets
     * CONNECTED, and onGattDisconnected sets DISCONNECTED.
     */
    protected static final int STATE_DISCONNECTED = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;

    /**
     * QUEUE_STOP means no characteristic read is in flight, so StartToReadCharacteristic may issue
     * the next one; QUEUE_READING means it must wait for the read callback.
     */
    protected static final int QUEUE_STOP = 0;
    protected static final int QUEUE_READING = 1;
    public static final String STR_DEVICE_NAME = "DeviceName";
    public static final String STR_ERROR = "Error";
    protected Context mContext;
    protected BluetoothGatt mBluetoothGatt;
    protected Messenger mMessenger;
    protected int mReadQueueState = QUEUE_STOP;
    /**
     * Cleared on every disconnect so that the next connection handles its service discovery again.
     */
    private boolean bServiceDiscovered = false;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Characteristics waiting to be read, in FIFO order; they are drained one at a time by
     * StartToReadCharacteristic.
     */
    private Queue<BluetoothGattCharacteristic> readQueue = new ArrayDeque<>();
    protected BTDeviceCallback mCallback;


    /**
     * Returns true when an existing link to the same device is reused or a new attempt has
     * started; the actual connection is reported later through mGattCallback. Returns false for a
     * null device or when a different device is already connected.
     */
    public boolean connectBTDevice( Context context, BluetoothDevice device,
        Messenger messenger, BTDeviceCallback callback)
    {
        if (device == null)
        {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        mContext = context;

        // Already connected: reuse the connection if it is the same device.
        if (mConnectionState == STATE_CONNECTED && mBluetoothGatt != null )
        {
            // Devices are matched by address; a match only rebinds the callback and Messenger and
            // sends the connected message again, without opening a new GATT link.
            if( mBluetoothGatt.getDevice().getAddress().equals(device.getAddress()) )
            {
                mCallback = callback;
                mMessenger = messenger;
                onDeviceConnected();

                return true;
            }
            else
            {
                Log.w(TAG, "The target address is different from the address that has been " +
                    "connected.");
                // The state stays CONNECTED until the disconnect callback arrives, so calling
                // again before then takes this branch again.
                disconnectBTDevice();
                return false;
            }
        }

        // We want to directly connect to the device, so we are setting  the
        // autoConnect parameter to false.
        mCallback = callback;
        mMessenger = messenger;
        // A client still connecting from an earlier call is closed before the new one replaces it.
        if( mBluetoothGatt != null )
        {
            mBluetoothGatt.close();
        }
        // connectGatt returns the client at once; connection progress arrives later in
        // mGattCallback.onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.i(TAG, "Trying to create a new connection.");
        mConnectionState = STATE_CONNECTING;

        return true;
    }

    /**
     * Only asks for the disconnect; closing and releasing mBluetoothGatt happen later in
     * onGattDisconnected. Pending reads are dropped and the in-flight flag is reset, so a later
     * push starts reading immediately.
     */
    public void disconnectBTDevice()
    {
        if( mBluetoothGatt != null )
        {
            mBluetoothGatt.disconnect();
        }

        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
    }

    /**
     * Hook for subclasses; the base class ignores every message.
     */
    public void handleMessage( Message message )
    {

    }

    public boolean isBackgroundDevice()
    {
        return mMessenger == null;
    }

    public final BluetoothGatt getBluetoothGatt()
    {
        return mBluetoothGatt;
    }

    protected boolean isRequiredServiceDiscovered()
    {
        return bServiceDiscovered;
    }


    protected void setDiscoveredServiceFlag( boolean discoveredServiceFlag )
    {
        bServiceDiscovered = discoveredServiceFlag;
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    /**
     * Enables or disables notification delivery locally, then writes the matching value to the
     * remote descriptor. The return value only says whether the write was started; its result
     * arrives in onDescriptorWrite.
     */
    public boolean setCharacteristicNotification(UUID uuidService, UUID uuidCharacteristic,
        boolean enabled)
    {
        BluetoothGattService service = mBluetoothGatt.getService(uuidService);
        if( service == null )
        {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharacteristic);
        if( characteristic == null )
        {
            return false;
        }

        boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // If the local setting fails, the remote descriptor is left untouched.
        if( !result )
        {
            return false;
        }

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
        if( descriptor == null )
        {
            return false;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return mBluetoothGatt.writeDescriptor(descriptor);
    }


    /**
     * Shared by a new connection and by reuse in connectBTDevice, so both paths send the same
     * MSG_ON_DEVICE_CONNECTED with the device name.
     */
    protected void onDeviceConnected()
    {
        Bundle bundle = new Bundle();
        bundle.putString(STR_DEVICE_NAME, mBluetoothGatt.getDevice().getName());
        mConnectionState = STATE_CONNECTED;
        sendMessage(MSG_ON_DEVICE_CONNECTED, bundle);
    }

    /**
     * The connected message goes out before discovery starts; MSG_ON_SERVICE_DISCOVERED follows
     * later from onServicesDiscovered.
     */
    protected void onGattConnected()
    {
        onDeviceConnected();

        // Attempts to discover services after successful connection.
        mBluetoothGatt.discoverServices();
    }


    /**
     * The callback runs before close(), so a handler can still reach the GATT client through
     * getBluetoothGatt. Setting the field to null makes the next connectBTDevice open a fresh
     * client, and the read queue starts empty with no read in flight.
     */
    protected void onGattDisconnected()
    {
        setDiscoveredServiceFlag(false);
        mConnectionState = STATE_DISCONNECTED;
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
        sendMessage(MSG_ON_DEVICE_DISCONNECTED);

        if( mCallback != null )
        {
            mCallback.onDisconnected(this);
        }

        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    protected void onGattServicesDiscovered()
    {
        setDiscoveredServiceFlag(true);
        sendMessage(MSG_ON_SERVICE_DISCOVERED);
    }

    /**
     * The in-flight flag must be cleared first; otherwise StartToReadCharacteristic returns at
     * once and the rest of the queue is never read.
     */
    protected void onGattCharacteristicRead( BluetoothGattCharacteristic characteristic )
    {
        mReadQueueState = QUEUE_STOP;
        StartToReadCharacteristic();
    }

    protected void onGattCharacteristicWrite( BluetoothGattCharacteristic characteristic )
    {

    }

    protected void onGattCharacteristicChanged( BluetoothGattCharacteristic characteristic )
    {

    }

    protected void onGattDescriptorRead( BluetoothGattDescriptor descriptor )
    {

    }

    protected void onGattDescriptorWrite( BluetoothGattDescriptor descriptor )
    {

    }

    /**
     * For example, description "onCharacteristicRead error", a characteristic UUID and error 5
     * give "onCharacteristicRead error: <uuid>, error code: 5.". Every error then disconnects,
     * which in turn runs onGattDisconnected.
     */
    protected void onGattErrorOccurred( String uuid, int error, String description )
    {
        Bundle bundle = new Bundle();
        bundle.putString(STR_ERROR, String.format(Locale.getDefault(),
                "%s: %s, error code: %d.", description, uuid, error));
        sendMessage(MSG_ON_ERROR_OCCURRED, bundle);
        mBluetoothGatt.disconnect();
    }

    /**
     * Queues one characteristic and starts reading right away if no read is in flight.
     */
    protected void pushReadCharacteristicQueue( BluetoothGattCharacteristic characteristic )
    {
        readQueue.add(characteristic);
        StartToReadCharacteristic();
    }

    protected void pushReadCharacteristicQueue( Queue<BluetoothGattCharacteristic> characteristics )
    {
        readQueue.addAll(characteristics);
        StartToReadCharacteristic();
    }

    /**
     * Does nothing while a read is in flight. Otherwise it polls the queue until
     * readCharacteristic accepts one, and an item it rejects is dropped. For example, with queue
     * [A, B, C], if A is rejected and B accepted, the state becomes READING and C waits for B's
     * callback.
     */
    protected void StartToReadCharacteristic()
    {
        if( mReadQueueState == QUEUE_STOP )
        {
            while( true )
            {
                if( readQueue.size() == 0 )
                {
                    return;
                }

                if( mBluetoothGatt.readCharacteristic(readQueue.poll()) )
                {
                    mReadQueueState = QUEUE_READING;
                    return;
                }
            }
        }
    }

    /**
     * The base class always reports no timeout; subclasses may override this.
     */
    public boolean isResponseTimeout()
    {
        return false;
    }

    /**
     * Does nothing for a background device. A null Bundle is allowed; if the receiving side is
     * gone, the RemoteException is printed and the message is lost.
     */
    protected void sendMessage(int what, Bundle data)
    {
        if( mMessenger != null )
        {
            Message message = Message.obtain(null, what, 0, 0);
            try
            {
                message.setData(data);
                mMessenger.send(message);
            }
            catch ( RemoteException e )
            {
                e.printStackTrace();
            }
        }
    }

    protected void sendMessage(int what)
    {
        sendMessage(what, null);
    }



    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Only the connected and disconnected states are handled; status is not checked, and
            // intermediate states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                onGattConnected();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                onGattDisconnected();
                Log.i(TAG, "onConnectionStateChange, State: STATE_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if( status == BluetoothGatt.GATT_SUCCESS )
            {
                // Only the first discovery is handled; later triggers are ignored.
                if( !bServiceDiscovered )
                {
                    onGattServicesDiscovered();
                }
            }
            else
            {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                onGattErrorOccurred(gatt.getDevice().getAddress(), status,
                        "onServicesDiscovered error");
            }
}

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status)
        {
            if( status == BluetoothGatt.GATT_SUCCESS )
            {
                // On success the read queue advances; on failure the device is disconnected
                // through onGattErrorOccurred.
                onGattCharacteristicRead(characteristic);
            }
            else
            {
                Log.e(TAG, "onCharacteristicRead received: " + status);
                onGattErrorOccurred(characteristic.getUuid().toString(), status,
                        "onCharacteristicRead error");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic)
        {
            // Notifications and indications from the remote device arrive here with no status to
            // check.
            onGattCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                onGattCharacteristicWrite(characteristic);
            }
            else
            {
                Log.e(TAG, "onCharacteristicWrite error: " + status);
                onGattErrorOccurred(characteristic.getUuid().toString(), status,
                        "onCharacteristicWrite error");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status)
        {
            if( status == BluetoothGatt.GATT_SUCCESS )
            {
                onGattDescriptorRead(descriptor);
            }
            else
            {
                Log.e(TAG, "onDescriptorRead error: " + status);
                onGattErrorOccurred(descriptor.getUuid().toString(), status,
                        "onDescriptorRead error");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // The checks below only log which mode was written; the hook is called for any
                // successful write.
                byte[] descriptorValue = descriptor.getValue();
                if( Arrays.equals(descriptorValue, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) )
                {
                    Log.i(TAG, "The notification of Descriptor is enabled.");
                }
                else if( Arrays.equals(descriptorValue, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) )
                {
                    Log.i(TAG, "The indication of Descriptor is enabled.");
                }
                else if( Arrays.equals(descriptorValue, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) )
                {
                    Log.i(TAG, "The notification and indication are disabled.");
                }
                onGattDescriptorWrite(descriptor);
            }
            else
            {
                Log.e(TAG, "onDescriptorWrite error: " + status);
                onGattErrorOccurred(descriptor.getUuid().toString(), status,
                        "onDescriptorWrite error");
            }
        }
    };
}
