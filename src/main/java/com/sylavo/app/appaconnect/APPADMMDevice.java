/*
 * Drives a Bluetooth multimeter over one custom GATT service: commands go out on a write
 * characteristic and replies come back as notifications on a read characteristic, which
 * APPAProtocol buffers and parses. Requests arrive as Messages in handleMessage, and results leave
 * as Messages whose Bundles use the STR_ keys below. Only one command is outstanding at a time.
 * Each write sets the protocol's waiting flag and a tick counter, a complete reply clears both and
 * often chains the next command, and isResponseTimeout resends on expiry. On top of this run live
 * or continuous readings, downloads of the meter's data log or auto-save memory into a record
 * through SQLiteDAO with a progress notification, timed recording by the app, renaming the device
 * and a firmware upgrade driven by an OTAExecutor.
 */
package com.sylavo.app.appaconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceCallback;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver;
import com.sylavo.lib.protocol.CommonOTAExecutor;
import com.sylavo.lib.protocol.DataLogReceiver;
import com.sylavo.lib.protocol.OTAExecutor;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ReadingReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * A Bluetooth multimeter device.
 * Extends BTDevice and uses APPAProtocol to talk to the instrument.
 */
public class APPADMMDevice extends BTDevice {

    /* Error codes attached to a bundle with the name 'ErrorCode' */
    public static final int ERROR_CODE_DISCONNECTED = 36865;
    /**
     * Sent under STR_ERROR_CODE with MSG_ON_DATA_LOG_ERROR or MSG_ON_AUTO_SAVE_ERROR: disconnected
     * means the link dropped mid-download, and no data means the meter reported zero stored
     * readings.
     */
    public static final int ERROR_CODE_NO_DATA = 36866;

    /* MSG CMD */
    public static final int MSG_GET_DMM_INFORMATION = 12289;
    /**
     * Requests handled by handleMessage; any fields they need are read from the message Bundle
     * under the STR_ keys.
     */
    public static final int MSG_GET_READING = 12290;
    public static final int MSG_GET_READING_CONTINUOUSLY = 12291;
    public static final int MSG_STOP_READING_CONTINUOUSLY = 12292;
    public static final int MSG_GET_DATA_LOG = 12293;
    public static final int MSG_GET_AUTO_SAVE = 12294;
    public static final int MSG_STOP_DOWNLOADING_RECORDING = 12295;
    public static final int MSG_SET_BLUETOOTH_NAME = 12296;
    public static final int MSG_START_RECORD_BY_APP = 12297;
    public static final int MSG_STOP_RECORDING_BY_APP = 12298;
    public static final int MSG_START_OTA_PROCEDURE = 12299;

    /**
     * MSG_ON CMD
     *
     * Attach an error code (Integer) to bundle with the name 'ErrorCode'
     *
     * Attach a model name (String) to bundle with the name 'ModelName'
     * Attach a serial number (String) to bundle with the name 'Serial'
     * Attach a firmware revision (String) to bundle with the name 'FirmwareRevision'
     * Attach a model ID (int) to bundle with the name 'ModelID'
     *
     * Attach a main reading (ReadingInfo) to bundle with the name 'MainReading'
     * Attach a sub reading (ReadingInfo) to bundle with the name 'SubReading'
     *
     * Attach a recording amount (Integer) to bundle with the name 'RecordingAmount'
     * Attach a recording count (Integer) to bundle with the name 'RecordingCount'
     * Attach a recording ID (Long) to bundle with the name 'RecordingID'
     * Attach a data log rate (Integer) to bundle with the name 'DataLogRate'
     */
    public static final int MSG_ON_DMM_INFORMATION = 16385;
    /**
     * Notifications sent back through sendMessage, with the Bundle contents listed above.
     */
    public static final int MSG_ON_DMM_READING = 16386;
    public static final int MSG_ON_WRONG_DEVICE = 16387;
    public static final int MSG_ON_DMM_NAME_CHANGED = 16388;
    public static final int MSG_ON_DMM_DATA_LOG = 16389;
    public static final int MSG_ON_DATA_LOG_ERROR = 16390;
    public static final int MSG_ON_DMM_AUTO_SAVE = 16391;
    public static final int MSG_ON_AUTO_SAVE_ERROR = 16392;
    public static final int MSG_ON_RECORDING_NEW_READING_BY_APP = 16393;
    public static final int MSG_ON_STOP_RECORD_BY_APP = 16394;
    public static final int MSG_ON_DMM_HARMONICS = 16395;
    public static final int MSG_ON_START_UPGRADE = 16396;

    /* A constant name of a binary array with the name STR_BYTE_ARRAY in a bundle. */
    public static final String STR_BYTE_ARRAY = "ByteArray";

    /* Function name */
    public static final String STR_FUNCTION = "Function";

    /* An error code attached to a bundle */
    public static final String STR_ERROR_CODE = "ErrorCode";

    /* Records name */
    public static final String STR_RECORDING_NAME = "RecordName";

    /* DMM information */
    public static final String STR_MODEL_NAME = "ModelName";
    /**
     * Filled from the protocol's last parsed information reply by sendMessage_OnDMMInformation.
     */
    public static final String STR_SERIAL_NUMBER = "Serial";
    public static final String STR_FIRMWARE_REVISION = "FirmwareRevision";
    public static final String STR_MODEL_ID = "ModelID";

    /* Current Main Reading */
    public static final String STR_MAIN_READING = "MainReading";

    /* Current Sub Reading */
    public static final String STR_SUB_READING = "SubReading";

    /* Harmonics */
    public static final String STR_THD = "THD";
    /**
     * THD arrives as a float and the harmonics as a float array, both only in
     * MSG_ON_DMM_HARMONICS.
     */
    public static final String STR_HARMONICS = "Harmonics";

    /* Range, Main Unit, SubUnit */
    public static final String STR_RANGE = "Range";
    /**
     * Declared for callers but not read or written anywhere in this class.
     */
    public static final String STR_MAIN_UNIT = "MainUnit";
    public static final String STR_SUB_UNIT = "SubUnit";

    /* Download parameters */
    public static final String STR_RECORDING_AMOUNT = "RecordingAmount";
    /**
     * Progress keys for downloads: amount is the total the meter reports, count is how many have
     * arrived so far, and ID is the database record being filled.
     */
    public static final String STR_RECORDING_COUNT = "RecordingCount";
    /**
     * Holds -1 when no record exists, for example in MSG_ON_STOP_RECORD_BY_APP after record
     * creation failed.
     */
    public static final String STR_RECORDING_ID = "RecordingID";
    /**
     * Only added for data log downloads, taken from the DataLogReceiver.
     */
    public static final String STR_DATALOG_RATE = "DataLogRate";
    /**
     * Interval in whole seconds for MSG_START_RECORD_BY_APP; it is multiplied by 1000 before being
     * used as a Handler delay.
     */
    public static final String STR_RECORD_EVERY = "RecordEvery";

    /* Bluetooth name */
    public static final String STR_BLUETOOTH_NAME = "BluetoothName";

    /* Firmware upgrade */
    public static final String STR_FIRMWARE_PATH = "FirmwarePath";

    /* UUID */
    /* Custom: data request + data feedback (data). */
    public static final UUID UUID_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /* Data feedback. */
    public static final UUID UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /* Data request. */
    public static final UUID UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Log tag used by the timeout, resend and renaming messages.
     */
    private static final String TAG = APPADMMDevice.class.getSimpleName();
    /**
     * Number of isResponseTimeout calls a command may wait before it is resent. The real time per
     * tick depends on how often the caller polls.
     */
    private static final int DEFAULT_RESPONSE_TIMEOUT = 2;
    /**
     * Number of resends allowed before a timeout is reported. With a timeout of 2, a silent meter
     * gives 2 ticks, then 3 resends of 2 ticks each, and the 8th call returns true.
     */
    private static final int DEFAULT_MAX_WAITING_RESPONSE_LOOP = 3;
    /**
     * Two-byte header that startWriteBluetoothName puts in front of the name bytes.
     */
    private static final byte[] BLE_SET_BLUETOOTH_NAME_CMD = new byte[]{(byte) 0x87, (byte) 0x00};

    /**
     * Ticks left before the outstanding command counts as timed out; 0 means nothing is being
     * timed.
     */
    private int mWaitingResponse = 0;
    /**
     * Resends already done for the current command. Any complete or OTA reply resets it to 0.
     */
    private int mWaitingResponseLoop = 0;
    /**
     * Becomes true only after the descriptor write that enables notifications on the read
     * characteristic is confirmed. Most write commands refuse to send until then, and it is
     * cleared on disconnect.
     */
    private boolean mTransmissionAvailable = false;

    /**
     * Shared by all commands: it keeps the receive buffer, the waiting-for-response flag, the last
     * control code sent and the parsed readings.
     */
    private APPAProtocol mProtocol = new APPAProtocol();

    /**
     * True from the start of a rename until its characteristic write completes. While it is set, a
     * confirmed notification disable triggers the name write.
     */
    private boolean bIsSettingBluetoothName = false;
    /**
     * While true, every reading or harmonics reply immediately sends the next request, so readings
     * stream without further messages from the client.
     */
    private boolean bGetReadingContinuously = false;

    /**
     * Last notification built. The recording runnable posts it again on every tick.
     */
    private Notification mDownloadNotification = null;
    /**
     * Reused between updates so that one notification changes in place. It is set to null to start
     * a fresh one, because actions added to it accumulate.
     */
    private Notification.Builder mNotificationBuilder = null;
    private int mNotificationID = 0;
    /**
     * Set when a download is requested and cleared once startDownloadReading has created the
     * record and receiver. Until then they make isDownloadRecords true, so replies are routed into
     * the download path.
     */
    private boolean mDataLogDownloadPending = false;
    private boolean mAutoSaveDownloadPending = false;
    /**
     * Non-null exactly while a download is running; it builds the EEPROM read commands and
     * collects the readings. Many paths treat setting it to null as ending the download.
     */
    private ReadingReceiver mReadingReceiver;
    /**
     * Database record currently being filled by a download or app recording; -1 means none.
     */
    private long mRecordsListID = -1;
    private SQLiteDAO mSQLiteDAO = null;
    private String mRecordsListName;

    /**
     * Name command built by startWriteBluetoothName and sent only after notifications are
     * confirmed off.
     */
    private byte[] mSettingNameCmd;
    /**
     * Both stay null unless service discovery found them and notifications could be enabled. Every
     * write method checks the write characteristic first, so a wrong device just ignores commands.
     */
    private BluetoothGattCharacteristic customReadCharacteristic;
    private BluetoothGattCharacteristic customWriteCharacteristic;
    /**
     * Non-null while a firmware upgrade is in progress; it supplies each OTA command and consumes
     * each accept or reject.
     */
    private OTAExecutor mOTAExecutor;

    /**
     * Creates the DAO before the base class connects, so that every GATT callback of this
     * connection already has a database to write to.
     */
    @Override
    public boolean connectBTDevice(Context context, BluetoothDevice device, Messenger messenger, BTDeviceCallback btDeviceCallback) {
        // A new SQLiteDAO for each connection
        mSQLiteDAO = new SQLiteDAO(context);
        return super.connectBTDevice(context, device, messenger, btDeviceCallback);
    }

    @Override
    protected void onGattDisconnected() {
        // Handles a link lost during a download. An unfinished download gets an interrupted
        // notification and an error message, and if nothing at all arrived, its empty record is
        // deleted. The receiver is cleared only afterwards, because the notification and
        // sendDownloadErrorMessage both read it.
        if (mReadingReceiver != null) {
            if (!mReadingReceiver.isTransmissionCompleted()) {
                if (mReadingReceiver.getReadingCount() == 0)
                    mSQLiteDAO.removeRecord(mRecordsListID);
                createDownloadNotification(true);
                sendDownloadErrorMessage(ERROR_CODE_DISCONNECTED);
            }
            mReadingReceiver = null;
        }
        // Clears everything tied to this connection, so that a reconnect starts from a fresh
        // protocol state with no timers, streams or records.
        stopRecording();
        mTransmissionAvailable = false;
        bGetReadingContinuously = false;
        mRecordsListID = -1;
        mProtocol.reset();
        super.onGattDisconnected();
    }

    /**
     * Accepts the device only if the custom service and both characteristics exist and
     * notifications on the read characteristic can be requested. Otherwise it clears the
     * characteristics, which turns later commands into no-ops, and reports MSG_ON_WRONG_DEVICE.
     * The first command is not sent here but after the descriptor write is confirmed.
     */
    @Override
    protected void onGattServicesDiscovered() {
        BluetoothGattService customService = getBluetoothGatt().getService(UUID_CUSTOM_SERVICE);
        if (customService != null) {
            customReadCharacteristic = customService.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);
            customWriteCharacteristic = customService.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);
            if (customReadCharacteristic != null && customWriteCharacteristic != null) {
                setDiscoveredServiceFlag(true);
                if (!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
                    customReadCharacteristic = null;
                    customWriteCharacteristic = null;
                    sendMessage(MSG_ON_WRONG_DEVICE);
                }
            } else {
                customReadCharacteristic = null;
                customWriteCharacteristic = null;
                sendMessage(MSG_ON_WRONG_DEVICE);
            }
        } else {
            sendMessage(MSG_ON_WRONG_DEVICE);
        }
    }

    /**
     * A read and a notification carry reply bytes the same way, so both go through
     * processCharacteristic before the base class sees them.
     */
    @Override
    protected void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        processCharacteristic(characteristic);
        super.onGattCharacteristicRead(characteristic);
    }

    @Override
    protected void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        processCharacteristic(characteristic);
        super.onGattCharacteristicRead(characteristic);
    }

    /**
     * During a rename the only write in flight is the name command, so its completion is taken as
     * the end of the rename.
     */
    @Override
    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        if (bIsSettingBluetoothName)
            endWriteBluetoothName();
        super.onGattCharacteristicWrite(characteristic);
    }

    /**
     * Confirms the notification state of the read characteristic. Enabling it opens transmission
     * and asks for meter information as the first command. Disabling it is only expected during a
     * rename, and it releases the pending name write.
     */
    @Override
    protected void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            byte[] descriptorValue = descriptor.getValue();
            if (Arrays.equals(descriptorValue, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mTransmissionAvailable = true;
                writeDmmInformationCMD();
            } else if (Arrays.equals(descriptorValue, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) && bIsSettingBluetoothName)
                writeBluetoothName();
        }
    }

    /**
     * Check time out from APPA DMM
     *
     * @return true if response time out
     */
    @Override
    public boolean isResponseTimeout() {
        // Detect waiting for response
        if (mWaitingResponse == 0)
            return false;

        // Each call counts down one tick. Expiry resends the same command up to
        // DEFAULT_MAX_WAITING_RESPONSE_LOOP times before reporting a timeout.
        mWaitingResponse--;
        // Resend the last command once the response timer runs out
        if (mWaitingResponse == 0) {
            Log.e(TAG, "Time out: " + mWaitingResponseLoop + ", Last Control Code: " + mProtocol.getLastControlCode());
            // Report a timeout once mWaitingResponseLoop reaches DEFAULT_MAX_WAITING_RESPONSE_LOOP
            if (mWaitingResponseLoop == DEFAULT_MAX_WAITING_RESPONSE_LOOP) {
                mWaitingResponseLoop = 0;
                return true;
            } else {
                mWaitingResponseLoop++;
                Log.e(TAG, "Resend command " + mProtocol.getModelName());
                // The waiting flag is cleared first because every write method refuses to send
                // while the protocol still waits for a reply.
                mProtocol.setWaitingForResponse(false);
                // Resend last control code
                switch (mProtocol.getLastControlCode()) {
                    case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS:
                        writeHarmonicsCMD();
                        break;
                    case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:
                        writeReadingReceivingCMD();
                        break;
                    case APPAProtocol.APPACMD_CONTROL_CODE_READING:
                        writeReadingCMD();
                        break;
                    case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION:
                        writeDmmInformationCMD();
                        break;
                }
                // Report a timeout if the command could not be resent
                return mWaitingResponse == 0;
            }
        }
        return false;
    }

    @Override
    public boolean isBackgroundDevice() {
        // Keeps the device counted as busy while a download is pending or running, or while the
        // app is recording, even if the base class would not.
        return super.isBackgroundDevice() || isDownloadRecords() || isRecordingByApp();
    }

    /**
     * True from the moment a download is requested until its receiver is dropped.
     */
    private boolean isDownloadRecords() {
        return mDataLogDownloadPending || mAutoSaveDownloadPending || mReadingReceiver != null;
    }

    /**
     * Adds the parsed model name, serial number, firmware revision and model ID to a bundle that
     * may already hold the raw bytes, then sends it.
     */
    private void sendMessage_OnDMMInformation(Bundle bundle) {
        bundle.putString(STR_MODEL_NAME, mProtocol.getModelName());
        bundle.putString(STR_SERIAL_NUMBER, mProtocol.getSerialNumber());
        bundle.putString(STR_FIRMWARE_REVISION, mProtocol.getFirmwareRevision());
        bundle.putInt(STR_MODEL_ID, mProtocol.getModelID());
        sendMessage(MSG_ON_DMM_INFORMATION, bundle);
    }

    /**
     * Central reply handler. It passes the raw bytes on, feeds them to the protocol's buffer and
     * acts only when analyzeReceivingBuffer reports a complete reply. Partial frames fall through
     * the switch and keep the timeout running.
     */
    private void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        Bundle bundle = new Bundle();
        if (characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            byte[] value = characteristic.getValue();
            bundle.putByteArray(STR_BYTE_ARRAY, characteristic.getValue());
            // Forward the raw bytes to the activity layer
            sendMessage(MSG_ON_CHARACTERISTIC_READ, bundle);

            mProtocol.pushDataToReceivingBuffer(value);
            // RECEIVED and GET_EXTRA_DATA end a normal command, while ACCEPTED and NOT_ACCEPTED
            // only matter for OTA commands. Any other status does nothing here.
            int response = mProtocol.analyzeReceivingBuffer();
            switch (response) {
                case APPAProtocol.STATUS_RECEIVED:
                case APPAProtocol.STATUS_GET_EXTRA_DATA:
                    // A complete response was received
                    mWaitingResponseLoop = 0;
                    mWaitingResponse = 0;
                    // In download mode, EEPROM replies go to the receiver and return early. Any
                    // other reply lets a download that was requested while a command was
                    // outstanding start now, since startDownloadReading returns early while the
                    // protocol still waits.
                    if (isDownloadRecords()) {
                        switch (mProtocol.getLastControlCode()) {
                            case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION:
                                sendMessage_OnDMMInformation(bundle);
                                break;
                            case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:
                                processReadEEPROMCMD();
                                return;
                        }
                        if (mDataLogDownloadPending || mAutoSaveDownloadPending)
                            startDownloadReading();
                    } else {
                        // In normal mode, each reply may chain the next request. When the main
                        // reading is in a harmonics function, continuous mode switches to
                        // harmonics requests, and a harmonics reply with THD -1 or no array
                        // switches back to plain readings.
                        switch (mProtocol.getLastControlCode()) {
                            case APPAProtocol.APPACMD_CONTROL_CODE_INFORMATION:
                                sendMessage_OnDMMInformation(bundle);
                                break;
                            case APPAProtocol.APPACMD_CONTROL_CODE_READING:
                                bundle.putParcelable(STR_MAIN_READING, mProtocol.getMainReadingInfo());
                                bundle.putParcelable(STR_SUB_READING, mProtocol.getSubReadingInfo());
                                if (bGetReadingContinuously) {
                                    if (mProtocol.getMainReadingInfo().isHarmonicsFunc())
                                        writeHarmonicsCMD();
                                    else
                                        writeReadingCMD();
                                }
                                sendMessage(MSG_ON_DMM_READING, bundle);
                                break;
                            case APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS:
                                float[] harmonics = mProtocol.getHarmonics();
                                float thd = mProtocol.getTHD();
                                if (thd == -1 || harmonics == null) {
                                    if (bGetReadingContinuously)
                                        writeReadingCMD();
                                } else {
                                    bundle.putFloat(STR_THD, thd);
                                    bundle.putFloatArray(STR_HARMONICS, harmonics);
                                    sendMessage(MSG_ON_DMM_HARMONICS, bundle);
                                    if (bGetReadingContinuously)
                                        writeHarmonicsCMD();
                                }
                                break;
                            // An EEPROM reply arriving after the receiver was dropped (download
                            // stopped by the user) just resumes the reading stream if it is on.
                            case APPAProtocol.APPACMD_CONTROL_CODE_READ_EEPROM:
                                if (bGetReadingContinuously)
                                    writeReadingCMD();
                                break;
                            // Any other completed control code restarts readings without checking
                            // continuous mode.
                            default:
                                writeReadingCMD();
                                break;
                        }
                        // A firmware upgrade asked for while this answer was pending starts now
                        if (mOTAExecutor != null)
                            writeOTACMD();

                    }
                    break;
                // Only the four OTA control codes are handled; an accept or reject for any other
                // code leaves the timeout running.
                case APPAProtocol.STATUS_ACCEPTED:
                    // OTA command succeeded
                    switch (mProtocol.getLastControlCode()) {
                        case APPAProtocol.APPACMD_CONTROL_CODE_ENTER_OTA_MODE:
                        case APPAProtocol.APPACMD_CONTROL_CODE_SEND_OTA_INFO:
                        case APPAProtocol.APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE:
                        case APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE:
                            mWaitingResponseLoop = 0;
                            mWaitingResponse = 0;
                            processOTAProcedure(true);
                            break;
                    }
                    break;
                case APPAProtocol.STATUS_NOT_ACCEPTED:
                    // OTA command failed
                    switch (mProtocol.getLastControlCode()) {
                        case APPAProtocol.APPACMD_CONTROL_CODE_ENTER_OTA_MODE:
                        case APPAProtocol.APPACMD_CONTROL_CODE_SEND_OTA_INFO:
                        case APPAProtocol.APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE:
                        case APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE:
                            mWaitingResponseLoop = 0;
                            mWaitingResponse = 0;
                            processOTAProcedure(false);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The executor records the outcome and chooses the next command. A successful START_UPGRADE
     * ends the procedure and reports MSG_ON_START_UPGRADE. Every other outcome, including a
     * failure, asks the executor for another command, and nothing is sent if it returns null.
     */
    private void processOTAProcedure(boolean success) {
        if (mOTAExecutor != null) {
            mOTAExecutor.processOTAResponse(success);
            if (success && mProtocol.getLastControlCode() == APPAProtocol.APPACMD_CONTROL_CODE_START_UPGRADE) {
                mOTAExecutor = null;
                sendMessage(MSG_ON_START_UPGRADE);
            } else {
                writeOTACMD();
            }
        }
    }

    /**
     * Handles one block of the meter's memory. Zero stored readings ends the download with
     * ERROR_CODE_NO_DATA, deletes the empty record and disconnects when there is no client
     * messenger. Otherwise it stores the block, reports progress and either finishes or requests
     * the next block.
     */
    private void processReadEEPROMCMD() {
        if (mReadingReceiver != null) {
            mReadingReceiver.processEEPROMBuffer();
            if (mReadingReceiver.getReadingAmount() == 0) {
                createDownloadNotification(true);
                sendDownloadErrorMessage(ERROR_CODE_NO_DATA);
                mReadingReceiver = null;
                mSQLiteDAO.removeRecord(mRecordsListID);
                mRecordsListID = -1;
                if (mMessenger == null)
                    disconnectBTDevice();
            } else {
                ArrayList<ReadingInfo> readings = mReadingReceiver.getReadings();
                // A block that yields no readings only updates the record's time offset, and only
                // for data logs, using the data log rate.
                if (readings.size() == 0) {
                    if (mReadingReceiver instanceof DataLogReceiver)
                        mSQLiteDAO.updateRecordTimeOffset(mRecordsListID, ((DataLogReceiver) mReadingReceiver).getDataLogRate());
                } else
                    mSQLiteDAO.attachRecordReading(mRecordsListID, readings);
                Bundle bundle = new Bundle();
                bundle.putLong(STR_RECORDING_ID, mRecordsListID);
                bundle.putInt(STR_RECORDING_AMOUNT, mReadingReceiver.getReadingAmount());
                bundle.putInt(STR_RECORDING_COUNT, mReadingReceiver.getReadingCount());
                if (mReadingReceiver instanceof DataLogReceiver) {
                    bundle.putInt(STR_DATALOG_RATE, ((DataLogReceiver) mReadingReceiver).getDataLogRate());
                    sendMessage(MSG_ON_DMM_DATA_LOG, bundle);
                } else if (mReadingReceiver instanceof AutoSaveReceiver) {
                    sendMessage(MSG_ON_DMM_AUTO_SAVE, bundle);
                }
                // A completed transfer gets the final notification; otherwise the progress
                // notification is updated in place, for example "40 / 100" with the bar at 40 of
                // 100.
                createDownloadNotification(mReadingReceiver.isTransmissionCompleted());
                if (mReadingReceiver.isTransmissionCompleted()) {
                    mReadingReceiver = null;
                    // Checked after the receiver is cleared, so the device disconnects only if the
                    // base class, a pending download or an app recording still counts it as
                    // background.
                    if (isBackgroundDevice()) {
                        disconnectBTDevice();
                    }
                } else {
                    writeReadingReceivingCMD();
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case APPADMMDevice.MSG_GET_DMM_INFORMATION:
                writeDmmInformationCMD();
                break;
            case APPADMMDevice.MSG_GET_READING:
                // Taking a reading abandons any running download on this side; the meter is simply
                // not asked for further blocks.
                if (mReadingReceiver != null)
                    mReadingReceiver = null;
                writeReadingCMD();
                break;
            case APPADMMDevice.MSG_GET_READING_CONTINUOUSLY:
                if (mReadingReceiver != null)
                    mReadingReceiver = null;
                bGetReadingContinuously = true;
                writeReadingCMD();
                break;
            // Only stops the chaining; a reply already awaited is still delivered once.
            case APPADMMDevice.MSG_STOP_READING_CONTINUOUSLY:
                bGetReadingContinuously = false;
                break;
            case APPADMMDevice.MSG_GET_DATA_LOG:
                startDownloadDataLog(bundle.getString(STR_RECORDING_NAME));
                break;
            case APPADMMDevice.MSG_GET_AUTO_SAVE:
                startDownloadAutoSave(bundle.getString(STR_RECORDING_NAME));
                break;
            // Sent by the Cancel action of the download notification. It drops the download and
            // resumes continuous readings. If an EEPROM reply is still awaited, this
            // writeReadingCMD is refused and the late reply restarts the stream through the
            // non-download path.
            case APPADMMDevice.MSG_STOP_DOWNLOADING_RECORDING:
                mReadingReceiver = null;
                bGetReadingContinuously = true;
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(mNotificationID);
                writeReadingCMD();
                break;
            // A null name in the bundle throws in startWriteBluetoothName when the name is
            // measured.
            case APPADMMDevice.MSG_SET_BLUETOOTH_NAME:
                startWriteBluetoothName(bundle.getString(STR_BLUETOOTH_NAME));
                break;
            case APPADMMDevice.MSG_START_RECORD_BY_APP:
                startToRecord(bundle.getString(STR_RECORDING_NAME), bundle.getInt(STR_RECORD_EVERY));
                break;
            case APPADMMDevice.MSG_STOP_RECORDING_BY_APP:
                stopRecording();
                break;
            // Stops continuous mode so that no chained command keeps the protocol busy. The first
            // OTA command is sent now if the protocol is idle, or else after the pending reply
            // arrives.
            case APPADMMDevice.MSG_START_OTA_PROCEDURE:
                bGetReadingContinuously = false;
                mOTAExecutor = new CommonOTAExecutor(mProtocol, new File(bundle.getString(STR_FIRMWARE_PATH)));
                writeOTACMD();
                break;
        }
    }

    @Override
    public void disconnectBTDevice() {
        // An unfinished download is marked as ended in its notification before the link is closed.
        if (mReadingReceiver != null)
            createDownloadNotification(true);
        super.disconnectBTDevice();
    }

    /**
     * Unlike the other write methods, this one does not check mTransmissionAvailable; it is first
     * called right after that flag is set. Byte 2 of each command is stored as the last control
     * code, which routes the reply and any resend.
     */
    private void writeDmmInformationCMD() {
        if (customWriteCharacteristic != null && !mProtocol.isWaitingForResponse()) {
            byte[] command = APPAProtocol.getReadInformationCMD();
            mProtocol.setLastControlCode(command[2]);
            customWriteCharacteristic.setValue(command);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            mProtocol.setWaitingForResponse(true);
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
        }
    }

    /**
     * Sends one reading request and starts the timeout. It returns false without sending if the
     * characteristics are missing, transmission is not open or another reply is awaited.
     */
    private boolean writeReadingCMD() {
        if (customWriteCharacteristic != null && mTransmissionAvailable && !mProtocol.isWaitingForResponse()) {
            byte[] command = APPAProtocol.getReadReadingCMD();
            mProtocol.setLastControlCode(command[2]);
            customWriteCharacteristic.setValue(command);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            mProtocol.setWaitingForResponse(true);
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
            return true;
        }
        return false;
    }

    /**
     * Same guards and bookkeeping as writeReadingCMD, for the harmonics request.
     */
    private boolean writeHarmonicsCMD() {
        if (customWriteCharacteristic != null && mTransmissionAvailable && !mProtocol.isWaitingForResponse()) {
            byte[] command = APPAProtocol.getReadHarmonicsCMD();
            mProtocol.setLastControlCode(command[2]);
            customWriteCharacteristic.setValue(command);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            mProtocol.setWaitingForResponse(true);
            mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
            return true;
        }
        return false;
    }

    /**
     * Sends the receiver's next EEPROM read command. It returns false if there is no receiver, if
     * the receiver returns null or if the link is busy.
     */
    private boolean writeReadingReceivingCMD() {
        if (customWriteCharacteristic != null && mReadingReceiver != null && mTransmissionAvailable && !mProtocol.isWaitingForResponse()) {
            byte[] command = mReadingReceiver.getProtocolCMD();
            if (command != null) {
                mProtocol.setLastControlCode(command[2]);
                customWriteCharacteristic.setValue(command);
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
                return true;
            }
        }
        return false;
    }

    /**
     * The executor supplies each step; a null command sends nothing and leaves no timeout running.
     */
    private void writeOTACMD() {
        if (customWriteCharacteristic != null && mOTAExecutor != null && mTransmissionAvailable && !mProtocol.isWaitingForResponse()) {
            byte[] command = mOTAExecutor.getProtocolCMD();
            if (command != null) {
                // The OTA control codes (0xA0 to 0xA3) do not fit a signed byte
                mProtocol.setLastControlCode(command[2] & 0xff);
                customWriteCharacteristic.setValue(command);
                mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
                mProtocol.setWaitingForResponse(true);
                mWaitingResponse = DEFAULT_RESPONSE_TIMEOUT;
            }
        }
    }

    /**
     * Renaming takes three steps: notifications are turned off here, onGattDescriptorWrite sends
     * the name once the off state is confirmed, and onGattCharacteristicWrite ends the rename.
     * Each char becomes one byte keeping only its low 8 bits, so "DMM1" gives a 6-byte command of
     * the 2 header bytes plus 4 name bytes.
     */
    private void startWriteBluetoothName(String newName) {
        if (customReadCharacteristic != null) {
            bIsSettingBluetoothName = true;
            if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, false)) {
                Log.i(TAG, "Set Characteristic Notification disabled successfully.");
            }
            mSettingNameCmd = new byte[BLE_SET_BLUETOOTH_NAME_CMD.length + newName.length()];
            mSettingNameCmd[0] = BLE_SET_BLUETOOTH_NAME_CMD[0];
            mSettingNameCmd[1] = BLE_SET_BLUETOOTH_NAME_CMD[1];
            for (int idx = 0; idx < newName.length(); idx++)
                mSettingNameCmd[BLE_SET_BLUETOOTH_NAME_CMD.length + idx] = (byte) newName.charAt(idx);
        }
    }

    /**
     * Writes the prepared name command. Its completion is caught by onGattCharacteristicWrite
     * while bIsSettingBluetoothName is still true.
     */
    private void writeBluetoothName() {
        if (mSettingNameCmd != null) {
            customWriteCharacteristic.setValue(mSettingNameCmd);
            mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
            Log.i(TAG, "Set Bluetooth Name...");
        }
    }

    /**
     * Clears the rename flag and reports the change with no bundle.
     */
    private void endWriteBluetoothName() {
        bIsSettingBluetoothName = false;
        sendMessage(MSG_ON_DMM_NAME_CHANGED, null);
    }

    /**
     * An empty or null name becomes "NoName". Without an open link, the download stays pending
     * until the first completed reply, such as the information reply sent once notifications are
     * enabled, calls startDownloadReading.
     */
    private void startDownloadDataLog(String recordName) {
        if (recordName == null || recordName.equals("")) {
            mRecordsListName = "NoName";
        } else {
            mRecordsListName = recordName;
        }
        bGetReadingContinuously = false;
        mDataLogDownloadPending = true;
        if (mTransmissionAvailable)
            startDownloadReading();
        else
            Log.i(TAG, "Data Log download is pending....");
    }

    /**
     * Same as startDownloadDataLog but marks an auto-save download as pending.
     */
    private void startDownloadAutoSave(String recordName) {
        if (recordName == null || recordName.equals("")) {
            mRecordsListName = "NoName";
        } else {
            mRecordsListName = recordName;
        }
        bGetReadingContinuously = false;
        mAutoSaveDownloadPending = true;
        if (mTransmissionAvailable)
            startDownloadReading();
        else
            Log.i(TAG, "Auto Save download is pending....");
    }

    /**
     * Runs only when a download is pending and no reply is awaited; otherwise it is retried from
     * processCharacteristic. If both kinds are pending, the record is created as a data log.
     */
    private void startDownloadReading() {
        if ((!mDataLogDownloadPending && !mAutoSaveDownloadPending) || mProtocol.isWaitingForResponse()) {
            return;
        }
        // A recording by the app ends before the download's record takes its place
        stopRecording();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
        if (mDataLogDownloadPending) {
            mRecordsListID = mSQLiteDAO.createNewRecord(mRecordsListName, SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, 0, simpleDateFormat.format(calendar.getTime()));
        }
        else {
            mRecordsListID = mSQLiteDAO.createNewRecord(mRecordsListName, SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, 0, simpleDateFormat.format(calendar.getTime()));
        }
        // A failed record creation is reported as MSG_ON_DATA_LOG_ERROR for both kinds and leaves
        // the pending flags set.
        if (mRecordsListID == -1) {
            sendMessage(MSG_ON_DATA_LOG_ERROR);
            return;
        }
        // Reuses the record ID as notification ID and PendingIntent request code, so each record's
        // notification and Cancel intent stay separate.
        mNotificationID = (int) mRecordsListID;
        // A new notification, without the title and Cancel action of an earlier one
        mNotificationBuilder = null;
        // Called while the pending flags are still set, because they choose the notification title
        // before the receiver exists.
        createDownloadNotification(false);

        bGetReadingContinuously = false;
        // An existing receiver is kept. If both flags are set, the auto-save receiver is the one
        // that ends up assigned.
        if (mReadingReceiver == null) {
            if (mDataLogDownloadPending) {
                mReadingReceiver = DataLogReceiver.newInstance(mProtocol);
            }
            if (mAutoSaveDownloadPending) {
                mReadingReceiver = AutoSaveReceiver.newInstance(mProtocol);
            }
        }
        if (mReadingReceiver != null) {
            mReadingReceiver.prepareReceiveEEPROM();
        }
        // From here on, only the non-null receiver keeps isDownloadRecords true.
        mDataLogDownloadPending = false;
        mAutoSaveDownloadPending = false;
        writeReadingReceivingCMD();

        Log.i(TAG, "Start download reading....");
    }

    /**
     * Does nothing while a builder exists. From Android O on, it registers the low-importance
     * "DownloadID" channel before building; older versions use the default lights instead.
     */
    private void createNotificationBuilder() {
        if (mNotificationBuilder != null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("DownloadID", mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            mNotificationBuilder = new Notification.Builder(mContext, "DownloadID");
        } else {
            mNotificationBuilder = new Notification.Builder(mContext);
            mNotificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        mNotificationBuilder.setSmallIcon(R.mipmap.app_icon)
                .setAutoCancel(false);
    }

    /**
     * A new builder, or any final state, sets the title: auto save takes precedence over data log,
     * and the title is empty if neither applies. A new in-progress notification also gets a Cancel
     * action that sends MSG_STOP_DOWNLOADING_RECORDING for this device to BLEService. When
     * bDownloadCompleted is true, mReadingReceiver must be non-null.
     */
    private void createDownloadNotification(boolean bDownloadCompleted) {
        if (mNotificationBuilder == null || bDownloadCompleted) {
            String title = (mDataLogDownloadPending || mReadingReceiver instanceof DataLogReceiver) ? mContext.getString(R.string.downloading_data_log) : "";
            title = (mAutoSaveDownloadPending || mReadingReceiver instanceof AutoSaveReceiver) ? mContext.getString(R.string.downloading_auto_save) : title;
            createNotificationBuilder();
            mNotificationBuilder.setContentTitle(title + " - " + mRecordsListName);
            if (!bDownloadCompleted) {
                final String deviceAddress = mBluetoothGatt.getDevice().getAddress();
                final Message message = Message.obtain(null, MSG_STOP_DOWNLOADING_RECORDING, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddress);
                message.setData(bundle);
                Intent intent = new Intent(mContext, BLEService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(BLEService.EXTRA_DEVICE_ADDRESS, deviceAddress);
                intent.putExtra(BLEService.EXTRA_MESSAGE, message);
                PendingIntent pendingIntent = PendingIntent.getService(mContext, mNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(mContext, android.R.drawable.ic_notification_clear_all), mContext.getString(android.R.string.cancel), pendingIntent).build();
                    mNotificationBuilder.addAction(action);
                } else {
                    mNotificationBuilder.addAction(android.R.drawable.ic_notification_clear_all, mContext.getString(android.R.string.cancel), pendingIntent);
                }
            }
        }
        // There are three final states: finished shows count and amount with a full bar, an amount
        // of 0 shows that no recording exists, and anything else shows that the instrument
        // disconnected. Each one can be dismissed and opens MainActivity when tapped.
        if (bDownloadCompleted) {
            if (mReadingReceiver.isTransmissionCompleted()) {
                mNotificationBuilder.setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount() + "  " + mContext.getString(R.string.download_completely))
                        .setAutoCancel(true);
                Intent notifyIntent = new Intent(mContext, MainActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(notifyPendingIntent);
                mNotificationBuilder.setProgress(mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), false);
            } else if (mReadingReceiver.getReadingAmount() == 0) {
                mNotificationBuilder.setProgress(0, 0, true)
                        .setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount() + "  " + mContext.getString(R.string.no_recording_download_process_is_terminated))
                        .setAutoCancel(true);
                Intent notifyIntent = new Intent(mContext, MainActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(notifyPendingIntent);
            } else {
                mNotificationBuilder.setProgress(0, 0, true)
                        .setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount() + "  " + mContext.getString(R.string.the_instrument_disconnected))
                        .setAutoCancel(true);
                Intent notifyIntent = new Intent(mContext, MainActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationBuilder.setContentIntent(notifyPendingIntent);
            }
        } else if (mReadingReceiver != null) {
            mNotificationBuilder.setContentText(mReadingReceiver.getReadingCount() + " / " + mReadingReceiver.getReadingAmount());
            mNotificationBuilder.setProgress(mReadingReceiver.getReadingAmount(), mReadingReceiver.getReadingCount(), false);
        }

        mDownloadNotification = mNotificationBuilder.build();
        NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(mNotificationID, mDownloadNotification);
    }

    /**
     * Picks the data log or auto-save error message by receiver type and sends nothing once the
     * receiver is null, so callers must call it before clearing the receiver.
     */
    private void sendDownloadErrorMessage(int code) {
        if (mReadingReceiver == null)
            return;
        int message = (mReadingReceiver instanceof DataLogReceiver) ? MSG_ON_DATA_LOG_ERROR : MSG_ON_AUTO_SAVE_ERROR;
        Bundle bundle = new Bundle();
        bundle.putLong(STR_RECORDING_ID, mRecordsListID);
        bundle.putInt(STR_RECORDING_AMOUNT, mReadingReceiver.getReadingAmount());
        bundle.putInt(STR_RECORDING_COUNT, mReadingReceiver.getReadingCount());
        bundle.putInt(STR_ERROR_CODE, code);
        sendMessage(message, bundle);
    }

    /* -- Recording by App -- */

    private Handler mRecordByAppHandler = new Handler();
    /**
     * The runnable is non-null exactly while the app is recording; stopRecording clears it.
     */
    private Runnable mRecordByAppRunnable;
    /**
     * Delay in milliseconds between samples, set by startToRecord; 5 seconds becomes 5000.
     */
    private int mRecordByAppInterval = 1;

    private boolean isRecordingByApp() {
        return mRecordByAppRunnable != null;
    }

    /**
     * Always starts a fresh builder so no Cancel action left from a download carries over. Tapping
     * opens MainActivity, and Cancel sends MSG_STOP_RECORDING_BY_APP for this device to
     * BLEService. The result is kept in mDownloadNotification for the runnable to post again.
     */
    private void createRecordByAppNotification() {
        mNotificationBuilder = null;
        createNotificationBuilder();
        String title = mContext.getString(R.string.recording_readings);
        mNotificationBuilder.setContentTitle(title + " - " + mRecordsListName)
                .setSmallIcon(R.mipmap.app_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(false);

        Intent notifyIntent = new Intent(mContext, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, mNotificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(notifyPendingIntent);

        final String deviceAddress = mBluetoothGatt.getDevice().getAddress();
        final Message message = Message.obtain(null, MSG_STOP_RECORDING_BY_APP, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddress);
        message.setData(bundle);

        Intent intent = new Intent(mContext, BLEService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(BLEService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(BLEService.EXTRA_MESSAGE, message);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, mNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(mContext, android.R.drawable.ic_notification_clear_all), mContext.getString(android.R.string.cancel), pendingIntent).build();
            mNotificationBuilder.addAction(action);
        } else {
            mNotificationBuilder.addAction(android.R.drawable.ic_notification_clear_all, mContext.getString(android.R.string.cancel), pendingIntent);
        }
        mDownloadNotification = mNotificationBuilder.build();
        NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(mNotificationID, mDownloadNotification);
    }

    /**
     * Refused while already recording or while a download is pending or running. A failed record
     * creation is reported as a stop with ID -1. The first sample is taken one interval after
     * start, and an interval of 0 seconds reposts with no delay.
     */
    private void startToRecord(String recordName, int everyNSec) {
        if (mRecordByAppRunnable == null && !isDownloadRecords()) {
            mRecordByAppInterval = everyNSec * 1000;
            mRecordsListName = recordName;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
            mRecordsListID = mSQLiteDAO.createNewRecord(mRecordsListName, SQLiteDAO.LIST_TYPE_APP_RECORDED, everyNSec, simpleDateFormat.format(calendar.getTime()));
            if (mRecordsListID == -1) {
                Bundle bundle = new Bundle();
                bundle.putLong(STR_RECORDING_ID, mRecordsListID);
                sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);
                return;
            }
            mNotificationID = (int) mRecordsListID;
            createRecordByAppNotification();

            mRecordByAppRunnable = new RecordingRunnable();
            mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
        }
    }

    /**
     * Only acts while recording: it cancels the next sample, reports the stop with the record ID,
     * removes the notification and forgets the record.
     */
    private void stopRecording() {
        if (mRecordByAppRunnable != null) {
            mRecordByAppHandler.removeCallbacks(mRecordByAppRunnable);
            mRecordByAppRunnable = null;
            Bundle bundle = new Bundle();
            bundle.putLong(STR_RECORDING_ID, mRecordsListID);
            sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mNotificationID);
            mRecordsListID = -1;
        }
    }

    /**
     * Each tick stores whatever main reading the protocol parsed last, since it sends no request
     * of its own. Recording therefore samples the live stream and repeats a value if no new
     * reading arrived. It then reports the new sample, posts the notification again and
     * reschedules itself. A record ID of -1 ends the chain.
     */
    private class RecordingRunnable implements Runnable {
        @Override
        public void run() {
            if (mRecordsListID != -1) {
                ReadingInfo reading = mProtocol.getMainReadingInfo();
                mSQLiteDAO.attachRecordReading(mRecordsListID, reading);
                Bundle bundle = new Bundle();
                bundle.putLong(STR_RECORDING_ID, mRecordsListID);
                sendMessage(MSG_ON_RECORDING_NEW_READING_BY_APP, bundle);
                NotificationManager notifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.notify(mNotificationID, mDownloadNotification);
                mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
            }
        }
    }

}
