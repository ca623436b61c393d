/*
 * STAND-IN, NOT THE REAL DEVICE. It plays one Bluetooth LE multimeter on Robolectric's Bluetooth
 * shadows, for the tests and the start command; the real meter is hardware and is not rebuilt.
 * While advertising it is reported to every active scan; it offers the meter's GATT service
 * (0000fff0, notifying characteristic fff1, writable fff2) and answers each command frame the app
 * writes with a frame built from its own settings, split into 20-byte notifications as a BLE link
 * delivers them:
 *   0x55 0x55 <control code> <data length> <data> <checksum = low byte of the sum> 0x0D 0x0A
 * information (0x00), reading (0x01), EEPROM read (0x1A) from a memory image laid out as the
 * receivers of its model read it, harmonics (0x1B), firmware upgrade steps (0xA0..0xA3) answered
 * by accepted (0x7F) or not accepted (0x70). The Bluetooth name command (0x87 0x00 <name>)
 * renames it.
 */
package com.sylavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInMeter {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Time the meter takes to answer, and between two advertisements. */
    public static final long ANSWER_DELAY_MS = 20;
    public static final long ADVERTISING_INTERVAL_MS = 1000;

    public final BluetoothDevice device;
    public final String address;

    // Information
    public String modelName = "STAND-IN METER";
    public String serialNumber = "0000001";
    public int modelId = 2;
    public int firmware = 100;
    // Reading: function, range, then main and sub display: value, unit, scale, status
    // (status: type in the low 5 bits, 0x20 relative, 0x40 hold, 0x80 overload; type 0x1E: empty)
    public int function = 2;
    public int range = 0;
    public int value = 1234, unit = 1, scale = 2, status = 0;
    public int subValue = 0, subUnit = 0, subScale = 0, subStatus = 0x1E;
    // Harmonics: 25 amplitudes, the fundamental first
    public int[] harmonics = new int[25];
    // Memory: each reading {value, unit, scale, function, overload 0/1}
    public int dataLogRate = 1;
    public final List<int[]> dataLog = new ArrayList<>();
    public final List<int[]> autoSave = new ArrayList<>();
    /** False plays a device that is no meter: it offers no meter service. */
    public boolean offersMeterService = true;
    /** Answer to the firmware upgrade steps: accepted or not. */
    public boolean acceptUpgrade = true;
    /** Every command written to the meter, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[]> mMemory = new HashMap<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private boolean mAdvertising;

    public StandInMeter(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public void setName(String name) {
        shadowOf(device).setName(name);
    }

    public String getName() {
        return device.getName();
    }

    public void addDataLogReading(int value, int unit, int scale, int function) {
        dataLog.add(new int[]{value, unit, scale, function, 0});
    }

    public void addAutoSaveReading(int value, int unit, int scale, int function) {
        autoSave.add(new int[]{value, unit, scale, function, 0});
    }

    /* -- Advertising -- */

    private final Runnable mAdvertisement = new Runnable() {
        @Override
        public void run() {
            if (!mAdvertising) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
                ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                    if (scan.scanCallback() != null) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    public void startAdvertising() {
        if (!mAdvertising) {
            mAdvertising = true;
            mHandler.post(mAdvertisement);
        }
    }

    public void stopAdvertising() {
        mAdvertising = false;
        mHandler.removeCallbacks(mAdvertisement);
    }

    /* -- Connection -- */

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** The link breaks without either side asking. */
    public void drop() {
        if (isConnected()) {
            shadowOf(mGatt).notifyDisconnection(address);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        mAppCallback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mNotifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // A device that is no meter offers another service: the battery service
        shadowOf(gatt).addDiscoverableService(offersMeterService ? service : new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).allowCharacteristicNotification(mNotifyCharacteristic);
        shadowOf(gatt).setGattCallback(new Link());
        mHandler.postDelayed(() -> shadowOf(gatt).notifyConnection(address), ANSWER_DELAY_MS);
    }

    /** Passes the GATT events to the app and takes the commands it writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A device confirms a descriptor write later, not inside the call, and the link takes
            // no characteristic write until then.
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            mHandler.postDelayed(() -> {
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                mAppCallback.onDescriptorWrite(gatt, descriptor, status);
            }, ANSWER_DELAY_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            received.add(command);
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
            byte[] answer = answer(command);
            if (answer != null) {
                mHandler.postDelayed(() -> notifyApp(gatt, answer), ANSWER_DELAY_MS);
            }
        }
    }

    private void notifyApp(BluetoothGatt gatt, byte[] frame) {
        if (gatt != mGatt || !shadowOf(gatt).isConnected()) {
            return;
        }
        for (int start = 0; start < frame.length; start += 20) {
            mNotifyCharacteristic.setValue(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 20)));
            mAppCallback.onCharacteristicChanged(gatt, mNotifyCharacteristic);
        }
    }

    /* -- Commands -- */

    private byte[] answer(byte[] command) {
        if ((command[0] & 0xff) == 0x87 && command[1] == 0) {
            setName(new String(command, 2, command.length - 2, StandardCharsets.US_ASCII));
            return null;
        }
        if (command.length < 5 || command[0] != 0x55 || command[1] != 0x55) {
            return null;
        }
        switch (command[2] & 0xff) {
            case 0x00:
                return frame(0x00, information());
            case 0x01:
                return frame(0x01, reading());
            case 0x1A: {
                layOutMemory();
                int address = (command[5] & 0xff) | (command[6] & 0xff) << 8;
                return frame(0x1A, Arrays.copyOfRange(bank(command[4]), address, address + (command[7] & 0xff)));
            }
            case 0x1B: {
                byte[] data = new byte[50];
                for (int i = 0; i < 25; i++) {
                    putLE16(data, i * 2, harmonics[i]);
                }
                return frame(0x1B, data);
            }
            case 0xA0:
            case 0xA1:
            case 0xA2:
            case 0xA3:
                return frame(acceptUpgrade ? 0x7F : 0x70, new byte[0]);
            default:
                return null;
        }
    }

    public static byte[] frame(int controlCode, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) controlCode;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        int sum = 0;
        for (int i = 0; i < data.length + 4; i++) {
            sum += frame[i] & 0xff;
        }
        frame[data.length + 4] = (byte) sum;
        frame[data.length + 5] = 0x0D;
        frame[data.length + 6] = 0x0A;
        return frame;
    }

    private byte[] information() {
        byte[] data = new byte[52];
        byte[] name = modelName.getBytes(StandardCharsets.US_ASCII);
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, data, 0, Math.min(32, name.length));
        System.arraycopy(serial, 0, data, 32, Math.min(16, serial.length));
        putLE16(data, 48, modelId);
        putLE16(data, 50, firmware);
        return data;
    }

    private byte[] reading() {
        byte[] data = new byte[12];
        data[0] = (byte) function;
        data[1] = (byte) range;
        putDisplay(data, 2, value, unit, scale, status);
        putDisplay(data, 7, subValue, subUnit, subScale, subStatus);
        return data;
    }

    private static void putDisplay(byte[] data, int offset, int value, int unit, int scale, int status) {
        putLE24(data, offset, value);
        data[offset + 3] = (byte) (unit << 3 | scale);
        data[offset + 4] = (byte) status;
    }

    /* -- Memory, laid out as the receivers of each model read it -- */

    private byte[] bank(int bank) {
        return mMemory.computeIfAbsent(bank, key -> new byte[0x10000]);
    }

    private void layOutMemory() {
        mMemory.clear();
        byte[] bank0 = bank(0);
        switch (modelId) {
            case 2:
                // amount then rate, little-endian; readings of 5 bytes
                putLE16(bank0, 0x33, dataLog.size());
                putLE16(bank0, 0x35, dataLogRate);
                putReadings(bank0, 0x1400, dataLog, 5);
                putLE16(bank0, 0x31, autoSave.size());
                putReadings(bank0, 0x0040, autoSave, 5);
                break;
            case 4:
            case 6:
            case 0x600:
                // rate then amount, big-endian; readings of 5 bytes
                putBE16(bank0, 0x0A, dataLogRate);
                putBE16(bank0, 0x0C, dataLog.size());
                putReadings(bank0, 0x1000, dataLog, 5);
                putBE16(bank0, 0x0E, autoSave.size());
                putReadings(bank0, 0x0500, autoSave, 5);
                break;
            default:
                // four (rate, amount) entries, unused ones erased (0xFF); readings of 8 bytes in
                // bank 3
                Arrays.fill(bank0, 0x0630, 0x0640, (byte) 0xFF);
                putLE16(bank0, 0x0630, dataLogRate);
                putLE16(bank0, 0x0632, dataLog.size());
                putReadings(bank(3), 0x8000, dataLog, 8);
                break;
        }
    }

    private static void putReadings(byte[] memory, int address, List<int[]> readings, int size) {
        for (int[] reading : readings) {
            putLE24(memory, address, reading[0]);
            memory[address + 3] = (byte) (reading[1] << 3 | reading[2]);
            memory[address + 4] = (byte) (reading[3] | (reading[4] != 0 ? 0x80 : 0));
            address += size;
        }
    }

    private static void putLE16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    private static void putBE16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    private static void putLE24(byte[] data, int offset, int value) {
        putLE16(data, offset, value);
        data[offset + 2] = (byte) (value >> 16);
    }
}
