/*
 * Builds the fixed-layout command frames sent to a meter and decodes the frames it sends back into
 * model information, two display readings, harmonic amplitudes and an EEPROM byte stream. The
 * caller appends incoming bytes with pushDataToReceivingBuffer and then calls
 * analyzeReceivingBuffer. That method realigns on the two-byte start code, checks the length and
 * checksum, and dispatches on the control code to fill the shared fields read by the getters. A
 * frame is decoded only while mWaitingForResponse is set, so the caller sets it and
 * mLastControlCode before sending a request. EEPROM replies are queued in a ring buffer that
 * createEEPROMBuffer must allocate first and the pop methods drain.
 */
package com.sylavo.lib.protocol;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class APPAProtocol {

    public static final int MODELID_APPA_150 = 1;
    public static final int MODELID_APPA_150B = 2;
    public static final int MODELID_APPA_208 = 3;
    public static final int MODELID_APPA_208B = 4;
    public static final int MODELID_APPA_506 = 5;
    public static final int MODELID_APPA_506B = 6;
    public static final int MODELID_APPA_AP0011 = 9;
    public static final int MODELID_APPA_AP0012 = 10;
    public static final int MODELID_APPA_AP0013 = 11;
    public static final int MODELID_APPA_AP0021 = 12;
    public static final int MODELID_APPA_AP0022 = 13;
    public static final int MODELID_APPA_AP0023 = 14;
    public static final int MODELID_APPA_AP0024 = 15;
    public static final int MODELID_APPA_AP0025 = 20;
    public static final int MODELID_APPA_AP0031 = 16;
    public static final int MODELID_APPA_AP0032 = 17;

    public static final int MODELID_APPA_506B_WRONG_CODE = 0x600;
    public static final int MODELID_APPA_AP004 = 18;
    public static final int MODELID_APPA_AP006 = 19;

    /**
     * Number of 16-bit harmonic amplitudes carried in a harmonics reply; index 0 holds the
     * fundamental.
     */
    public static final int MAX_HARMONICS_ORDER = 25;

    public ReadingInfo getMainReadingInfo() {
        return mMainReading;
    }

    public ReadingInfo getSubReadingInfo() {
        return mSubReading;
    }

    public boolean isWaitingForResponse() {
        return mWaitingForResponse;
    }

    public void setWaitingForResponse(boolean waitingForResponse) {
        this.mWaitingForResponse = waitingForResponse;
    }

    /**
     * Set by the caller before a request goes out and cleared by analyzeReceivingBuffer once a
     * reply frame has been decoded; while false, incoming frames are discarded.
     */
    private boolean mWaitingForResponse;

    private static final String TAG = APPAProtocol.class.getSimpleName();
    /**
     * Status of the last analysis, also returned by analyzeReceivingBuffer; starts at, and reset()
     * restores, STATUS_IDEAL.
     */
    private int mCommunicationStatus = STATUS_IDEAL;
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_RECEIVING = 2;
    public static final int STATUS_WRONG_START_CODE = 3;
    public static final int STATUS_WRONG_DATA_LENGTH = 4;
    public static final int STATUS_WRONG_CONTROL_CODE = 5;
    public static final int STATUS_GET_EXTRA_DATA = 6;
    public static final int STATUS_ACCEPTED = 7;
    public static final int STATUS_NOT_ACCEPTED = 8;
    public static final int STATUS_IDEAL = -1;

    private static final int RECEIVING_BUFFER_LENGTH = 512;
    private static final byte APPACMD_START_CODE = 0x55;
    public static final int APPACMD_CONTROL_CODE_INFORMATION = 0;
    public static final int APPACMD_CONTROL_CODE_READING = 0x01;
    public static final int APPACMD_CONTROL_CODE_INDEX = 0x02;
    public static final int APPACMD_CONTROL_CODE_CALIBRATION = 0x10;
    public static final int APPACMD_CONTROL_CODE_GET_PROTOCOL_VERSION = 0x03;
    public static final int APPACMD_CONTROL_CODE_ENTER_OTA_MODE = 0xA0;
    public static final int APPACMD_CONTROL_CODE_SEND_OTA_INFO = 0xA1;
    public static final int APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE = 0xA2;
    public static final int APPACMD_CONTROL_CODE_START_UPGRADE = 0xA3;

    public static final int APPACMD_CONTROL_CODE_READ_EEPROM = 0x1A;

    public static final int APPACMD_CONTROL_CODE_HARMONICS = 0x1B;

    public static final int APPACMD_CONTROL_CODE_COMMAND_NOT_ACCEPTED = 0x70;
    public static final int APPACMD_CONTROL_CODE_COMMAND_ACCEPTED = 0x7F;

    /**
     * Count of the trailer bytes that follow the checksum in received frames; outgoing frames
     * built here have no trailer.
     */
    private static final int APPACMD_0D0A_LENGTH = 2;
    /**
     * Smallest frame without trailer: two start bytes, control code, parameter length byte and
     * checksum.
     */
    private static final int APPACMD_MINI_COMMAND_LENGTH = 5;
    private static final int APPACMD_READING_FORMAT_LENGTH = 5;
    private static final int APPACMD_PARAMETER_LENGTH_INDEX = 3;
    private static final int APPACMD_PARAMETER_INDEX = 4;
    public static final int APPACMD_MAX_OTA_PACKAGE_LENGTH = 64;

    /**
     * Fixed request with no parameters; its last byte, 0xAA, is 0x55 + 0x55 + 0 + 0, the value
     * calculateChecksum gives for the first four bytes.
     */
    private static final byte[] APPACMD_READ_INFORMATION = {APPACMD_START_CODE, APPACMD_START_CODE,
            APPACMD_CONTROL_CODE_INFORMATION, 0, (byte) 0xAA};

    /**
     * Same layout as the information request; 0x55 + 0x55 + 0x01 = 0xAB gives the checksum.
     */
    private static final byte[] APPACMD_READ_READING = {APPACMD_START_CODE, APPACMD_START_CODE,
    APPACMD_CONTROL_CODE_READING, 0, (byte) 0xAB};

    public static final byte OTA_TARGET_BLE = 0;
    public static final byte OTA_TARGET_MCU = 1;
    public static final byte OTA_TARGET_EEPROM = 2;

    /**
     * Template with a parameter length of 4 (bank, two address bytes, length) plus a checksum
     * slot; createEEPROMCMD fills bytes 4 to 8.
     */
    private static final byte[] APPACMD_READ_EEPROM = {APPACMD_START_CODE, APPACMD_START_CODE,
            (byte) APPACMD_CONTROL_CODE_READ_EEPROM, 0x04, 0, 0, 0, 0, 0};

    /**
     * Checksum 0xC5 is 0x55 + 0x55 + 0x1B.
     */
    private static final byte[] APPACMD_READ_HARMONICS = {APPACMD_START_CODE, APPACMD_START_CODE,
            (byte) APPACMD_CONTROL_CODE_HARMONICS, 0, (byte) 0xC5};

    /**
     * Checksum 0x4A is the low byte of 0x55 + 0x55 + 0xA0 = 0x14A.
     */
    private static final byte[] APPACMD_ENTER_OTA_MODE = {APPACMD_START_CODE, APPACMD_START_CODE,
            (byte) APPACMD_CONTROL_CODE_ENTER_OTA_MODE, 0, 0x4A};

    /**
     * Template with 13 parameter bytes (bank plus three 32-bit little-endian values) and a
     * checksum at index 17, filled by createOTAInfoCMD.
     */
    private static final byte[] APPACMD_SEND_OTA_INFO = {APPACMD_START_CODE, APPACMD_START_CODE,
            (byte) APPACMD_CONTROL_CODE_SEND_OTA_INFO, 13, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Only the three-byte header; createSendFirmwarePackageCMD copies it into a new array sized
     * for the payload.
     */
    private static final byte[] APPACMD_SEND_FIRMWARE_PACKAGE = {
            APPACMD_START_CODE, APPACMD_START_CODE,
            (byte) APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE};

    /**
     * One parameter byte of value 1; checksum 0x4F is the low byte of 0x55 + 0x55 + 0xA3 + 1 + 1 =
     * 0x14F.
     */
    private static final byte[] APPACMD_START_UPGRADE = {
            APPACMD_START_CODE, APPACMD_START_CODE,
            (byte) APPACMD_CONTROL_CODE_START_UPGRADE, 1, 1, 0x4F};

    /**
     * Returns the static array itself, not a copy.
     */
    public static byte[] getReadInformationCMD() {
        return APPACMD_READ_INFORMATION;
    }

    public static byte[] getReadReadingCMD() {
        return APPACMD_READ_READING;
    }

    public static byte[] getReadHarmonicsCMD() {
        return APPACMD_READ_HARMONICS;
    }

    static byte[] createEEPROMCMD(byte bank, int addr, byte length) {
        // Writes into the shared static template and returns that same array, so each call
        // overwrites the bytes returned by the previous call.
        byte[] cmd = APPACMD_READ_EEPROM;
        cmd[4] = bank;
        cmd[5] = (byte) (addr & 0xff);
        // Only the low 16 bits of addr are sent, least significant byte first.
        cmd[6] = (byte) ((addr >> 8) & 0xff);
        cmd[7] = length;
        // The checksum covers bytes 0 to 7 and goes in the last slot.
        cmd[8] = calculateChecksum(cmd, 8);

        return cmd;
    }



    /**
     * Both getters return the shared static arrays themselves.
     */
    public static byte[]  getEnterOTAModeCMD() { return APPACMD_ENTER_OTA_MODE; }
    public static byte[]  getStartUpgradeCMD() { return APPACMD_START_UPGRADE; }

    static byte[]  createOTAInfoCMD(byte bank, int version, int address, int length) {
        // Like createEEPROMCMD, this fills the shared template in place and returns that same
        // array.
        byte[] cmd = APPACMD_SEND_OTA_INFO;
        cmd[4] = bank;
        // Version, address and length are each sent as four little-endian bytes; for example,
        // address 0x08001000 becomes 00 10 00 08.
        cmd[5] = (byte) (version & 0xff);
        cmd[6] = (byte) ((version >> 8) & 0xff);
        cmd[7] = (byte) ((version >> 16) & 0xff);
        cmd[8] = (byte) ((version >> 24) & 0xff);
        cmd[9] = (byte) (address & 0xff);
        cmd[10] = (byte) ((address >> 8) & 0xff);
        cmd[11] = (byte) ((address >> 16) & 0xff);
        cmd[12] = (byte) ((address >> 24) & 0xff);
        cmd[13] = (byte) (length & 0xff);
        cmd[14] = (byte) ((length >> 8) & 0xff);
        cmd[15] = (byte) ((length >> 16) & 0xff);
        cmd[16] = (byte) ((length >> 24) & 0xff);

        cmd[17] = calculateChecksum(cmd, 17);

        return cmd;
    }

    /**
     * Builds a new frame each call: header, a length byte of payload plus 5, bank, a 32-bit
     * little-endian address, the payload at index 9 and a checksum. A 64-byte payload gives a
     * 74-byte frame with cmd[3] = 69 and the checksum at index 73; payloads over 64 bytes throw.
     */
    static byte[] createSendFirmwarePackageCMD(byte bank, int addr, byte[] data) throws IllegalArgumentException {
        int packageLength = data.length;
        if(packageLength > APPACMD_MAX_OTA_PACKAGE_LENGTH) throw new IllegalArgumentException();

        // Five bytes for header, length byte and checksum, plus five for bank and address.
        int cmdLength = packageLength + 5 + 5;
        int checksumIndex = cmdLength - 1;
        byte[] cmd = new byte[cmdLength];

        System.arraycopy(APPACMD_SEND_FIRMWARE_PACKAGE, 0, cmd, 0, APPACMD_SEND_FIRMWARE_PACKAGE.length);

        cmd[3] = (byte) (packageLength + 5);
        cmd[4] = bank;
        cmd[5] = (byte) (addr & 0xff);
        cmd[6] = (byte) ((addr >> 8) & 0xff);
        cmd[7] = (byte) ((addr >> 16) & 0xff);
        cmd[8] = (byte) ((addr >> 24) & 0xff);

        System.arraycopy(data, 0, cmd, 9, data.length);
        cmd[checksumIndex] = calculateChecksum(cmd, checksumIndex);

        return cmd;
    }


    /**
     * Adds the first bufferLength bytes as unsigned values and keeps the low 8 bits; for example,
     * 0x55 + 0x55 + 0x01 + 0x00 = 0xAB.
     */
    public static byte calculateChecksum(byte[] buffer, int bufferLength) {
        int checksum = 0;
        for (int i = 0; i < bufferLength; i++) {
            checksum += buffer[i] & 0xff;
        }
        checksum = checksum & 0xff;
        return (byte) checksum;
    }

    /**
     * Clears parsing, identity and pointer state; mHarmonics, the EEPROM array and the two
     * ReadingInfo objects are left as they are.
     */
    public void reset() {
        mBufferPtr = 0;
        mCommunicationStatus = STATUS_IDEAL;
        mLastControlCode = -1;
        mStrModelName = "";
        mModelID = 0;
        mStrSerialNumber = "";
        mStrFirmwareRevision = "";

        mFunctionIndex = 0;
        mRangeIndex = 0;

        mEEPROMPtr = 0;
        mEEPROMEnd = 0;

        mWaitingForResponse = false;
    }

    public int getLastControlCode() {
        return mLastControlCode;
    }

    public void setLastControlCode(int controlCode) {
        this.mLastControlCode = controlCode;
    }

    public final String getModelName() {
        return mStrModelName;
    }

    public final String getSerialNumber() {
        return mStrSerialNumber;
    }

    public final String getFirmwareRevision() {
        return mStrFirmwareRevision;
    }

    public final int getModelID() {
        return mModelID;
    }

    /**
     * The top bit is masked off and indexes past the resource table fall back to 0; for example,
     * 0x85 becomes 5 if the table has more than five entries. Both displays get the same index.
     */
    public void setFunctionIndex(byte index) {
        index = (byte) (index & 0x7F);
        if (index >= ReadingInfo.APPACMD_FUNCTION_RESOURCE.length) {
            index = 0;
        }
        mFunctionIndex = index;

        mMainReading.setFunctionIndex(index);
        mSubReading.setFunctionIndex(mFunctionIndex);
    }

    public int getRange() {
        return mRangeIndex;
    }

    public APPAProtocol() {
        reset();
    }

    /**
     * On overflow, both the buffered bytes and the new data are dropped; for example, 500 buffered
     * bytes plus a 20-byte chunk exceeds 512 and empties the buffer.
     */
    public void pushDataToReceivingBuffer(byte[] data) {
        if (data.length + mBufferPtr > RECEIVING_BUFFER_LENGTH) {
            //there's no more room for received message.
            Log.e(TAG, "Receiving Buffer overflow.");
            mBufferPtr = 0;

        } else {
            System.arraycopy(data, 0, mReceivingBuffer, mBufferPtr, data.length);
            mBufferPtr += data.length;
        }
    }

    /**
     * Handles every complete frame now in the buffer and returns the status of the last decoded
     * response. If the buffer ends partway through a frame, or is left non-empty, the status of a
     * response decoded earlier in the same call is returned instead of STATUS_RECEIVING.
     */
    public int analyzeReceivingBuffer() {
        int responseStatus = STATUS_RECEIVING;
        //handle buffered commands while at least a minimal command is available
        while (mBufferPtr >= APPACMD_MINI_COMMAND_LENGTH + APPACMD_0D0A_LENGTH) {
            //check start code
            boolean bFoundStartCode = false;
            // Looks for the first pair of start bytes and shifts it to index 0, so every index
            // used below is relative to the frame start.
            for (int i = 0; i < mBufferPtr - 1; i++) {
                if (mReceivingBuffer[i] == APPACMD_START_CODE
                        && mReceivingBuffer[i + 1] == APPACMD_START_CODE) {
                    //is it at the head of buffer?
                    if (i != 0) {
                        System.arraycopy(mReceivingBuffer, i, mReceivingBuffer, 0, mBufferPtr - i);
                        mBufferPtr -= i;
                    }
                    bFoundStartCode = true;
                    break;
                }
            }

            if (!bFoundStartCode) {
                // No start pair anywhere means none of the buffered bytes can begin a frame, so
                // all of them are discarded.
                mBufferPtr = 0;
                Log.e(TAG, "Wrong Start Code.");
                return mCommunicationStatus = STATUS_WRONG_START_CODE;
            }

            // Frame length is parameter count plus 5 plus the two-byte trailer; a reading reply
            // with 12 parameter bytes spans 19 bytes and has its checksum at index 16.
            int dataLength = mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] & 0xff;
            int commandLength = dataLength + APPACMD_MINI_COMMAND_LENGTH + APPACMD_0D0A_LENGTH;
            if (mBufferPtr < commandLength) {
                //message is not complete; a response handled before it is still reported.
                return mCommunicationStatus = responseStatus;
            }

            // The checksum sits just before the trailer and covers every byte before it.
            if (calculateChecksum(mReceivingBuffer, commandLength - 1 - APPACMD_0D0A_LENGTH) !=
                    mReceivingBuffer[commandLength - 1 - APPACMD_0D0A_LENGTH]) {
                //wrong checksum detected: the frame is not decoded and only its first 3 bytes are dropped.
                Log.e(TAG, "Wrong Checksum, " +
                        "Calculated checksum: " +
                        Integer.toHexString(calculateChecksum(mReceivingBuffer, commandLength - 1 - APPACMD_0D0A_LENGTH)) +
                        ", Received Checksum: " +
                        Integer.toHexString(mReceivingBuffer[commandLength - 1 - APPACMD_0D0A_LENGTH]));

                // Dropping only 3 bytes keeps the rest in the buffer, so the start-code scan in
                // the next pass can find a frame that began inside the bad one; 3 also marks the
                // frame as not to be decoded.
                commandLength = 3;
            }

            // An unrequested frame is still removed from the buffer, and mWaitingForResponse is
            // left unchanged.
            if (!mWaitingForResponse) {
                //no request is pending for this message.
                Log.e(TAG, "Get extra data!!!!");
                mCommunicationStatus = STATUS_GET_EXTRA_DATA;
            } else if (commandLength != 3) {
                switch (mReceivingBuffer[APPACMD_CONTROL_CODE_INDEX]) {

                    case APPACMD_CONTROL_CODE_READ_EEPROM: {
                        // Appends the parameter bytes to the EEPROM ring buffer, which must
                        // already exist.
                        pushEEPROMBuffer(mReceivingBuffer, APPACMD_PARAMETER_INDEX, dataLength);
                        mCommunicationStatus = STATUS_RECEIVED;

                        break;
                    }
                    case APPACMD_CONTROL_CODE_HARMONICS: {
                        // The array is reused between replies and created again only after a
                        // NOT_ACCEPTED reply has set it to null.
                        if(mHarmonics == null || mHarmonics.length != MAX_HARMONICS_ORDER) {
                            mHarmonics = new int[MAX_HARMONICS_ORDER];
                        }

                        byte[] input = new byte[4];
                        // Reads 25 unsigned 16-bit little-endian values from index 4 onward, two
                        // bytes each; bytes 0x10 0x27 give 10000.
                        for (int i = 0, bufferPtr = APPACMD_PARAMETER_INDEX ; i < MAX_HARMONICS_ORDER; i++, bufferPtr += 2) {

                            input[0] = mReceivingBuffer[bufferPtr];
                            input[1] = mReceivingBuffer[bufferPtr + 1];
                            input[2] = 0;
                            input[3] = 0;
                            mHarmonics[i] = byteArrayToInt(input);
                        }


                        mCommunicationStatus = STATUS_RECEIVED;

                        break;
                    }

                    case APPACMD_CONTROL_CODE_READING: {

                        // Parameter layout: function byte, range byte, then two 5-byte display
                        // entries, each a 3-byte little-endian signed value, a unit/scale byte and
                        // a status byte.
                        setFunctionIndex(mReceivingBuffer[APPACMD_PARAMETER_INDEX]);

                        mRangeIndex = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 1];

                        byte[] sig = new byte[4];
                        // A status type of 0x1E leaves the main display unchanged; otherwise the
                        // main reading is rebuilt.
                        if((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x1F) != 0x1E) {
                            sig[0] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 2];
                            sig[1] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 3];
                            sig[2] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 4];
                            // Sign-extends the 24-bit value: F0 D8 FF becomes 0xFFFFD8F0, which is
                            // -10000.
                            sig[3] = (sig[2] & 0x80) == 0 ? 0 : (byte)0xFF;
                            mMainReading.setReading(byteArrayToInt(sig), mModelID);

                            // Overload flag is bit 7 of the status byte; the reading is marked
                            // only when its value is below 0x700000.
                            if((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x80) != 0) { //check if main display is Overloaded
                                if(mMainReading.getReading() < 0x700000) {
                                    mMainReading.setReadingOL();
                                }
                            }

                            // Unit index is the top five bits and scale the low three bits; for
                            // example, 0x2B gives unit 5 and scale 3.
                            mMainReading.setUnitIndex((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 5] >> 3) & 0x1F);
                            mMainReading.setScale(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 5] & 7);
                            mMainReading.setReadingType(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x1f);
                            mMainReading.setReadingIsHold((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x40) == 0x40);
                            mMainReading.setReadingIsRelative((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x20) == 0x20);

                        }
                        // Same decoding for the sub display at offsets 7 to 11, skipped when its
                        // type is 0x1E.
                        if((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 11] & 0x1F) != 0x1E) {
                            sig[0] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 7];
                            sig[1] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 8];
                            sig[2] = mReceivingBuffer[APPACMD_PARAMETER_INDEX + 9];
                            sig[3] = (sig[2] & 0x80) == 0 ? 0 : (byte)0xFF;

                            mSubReading.setReading(byteArrayToInt(sig), mModelID);
                            if((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 11] & 0x80) != 0) { //check if sub display is Overloaded
                                if(mSubReading.getReading() < 0x700000) {
                                    mSubReading.setReadingOL();
                                }
                            }
                            mSubReading.setUnitIndex((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 10] >> 3) & 0x1F);
                            mSubReading.setScale(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 10] & 7);
                            mSubReading.setReadingType(mReceivingBuffer[APPACMD_PARAMETER_INDEX + 11] & 0x1f);
                            // hold and relative flags are taken from the main display status byte
                            mSubReading.setReadingIsHold((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x40) == 0x40);
                            mSubReading.setReadingIsRelative((mReceivingBuffer[APPACMD_PARAMETER_INDEX + 6] & 0x20) == 0x20);
                        }

                        mCommunicationStatus = STATUS_RECEIVED;
                        break;
                    }
                    case APPACMD_CONTROL_CODE_INFORMATION: {
                        // Model name is 32 bytes and serial number 16 bytes; trim strips the
                        // padding and any characters at or below space.
                        mStrModelName = new String(mReceivingBuffer, APPACMD_PARAMETER_INDEX, 32).trim();
                        mStrSerialNumber = new String(mReceivingBuffer, APPACMD_PARAMETER_INDEX + 32, 16).trim();

                        byte[] input = new byte[4];
                        // Model ID is the unsigned 16-bit little-endian value at frame bytes 52
                        // and 53, just after the serial number.
                        input[0] = mReceivingBuffer[52];
                        input[1] = mReceivingBuffer[53];
                        input[2] = 0;
                        input[3] = 0;
                        mModelID = byteArrayToInt(input);

                        //this firmware_vers is only 0~65535. int is enough for use.
                        input[0] = mReceivingBuffer[54];
                        input[1] = mReceivingBuffer[55];
                        input[2] = 0;
                        input[3] = 0;
                        // The revision string is the decimal form of the value; bytes 0x2C 0x01
                        // give "300".
                        mStrFirmwareRevision = Integer.toString(byteArrayToInt(input));

                        mCommunicationStatus = STATUS_RECEIVED;
                        break;
                    }

                    case APPACMD_CONTROL_CODE_COMMAND_ACCEPTED:
                        mCommunicationStatus = STATUS_ACCEPTED;
                        break;

                    case APPACMD_CONTROL_CODE_COMMAND_NOT_ACCEPTED:
                        // Dropping the harmonics after a refused harmonics request makes getTHD
                        // return -1 and getHarmonics return null.
                        if(mLastControlCode == APPACMD_CONTROL_CODE_HARMONICS && mHarmonics != null) mHarmonics = null;
                        mCommunicationStatus = STATUS_NOT_ACCEPTED;
                        break;

                    default:
                        Log.e(TAG, "Wrong Control Code.");
                        mCommunicationStatus = STATUS_WRONG_CONTROL_CODE;
                        break;

                }
                // Only a decoded frame ends the wait; frames that were unrequested or had a bad
                // checksum leave it set.
                mWaitingForResponse = false;
                responseStatus = mCommunicationStatus;
            }

            // Moves the remaining bytes to the front so the next pass starts at index 0.
            if (mBufferPtr > commandLength) {
                System.arraycopy(mReceivingBuffer, commandLength, mReceivingBuffer, 0, mBufferPtr - commandLength);
            }
            mBufferPtr -= commandLength;

            // When the buffer is now empty, the status of this frame is returned, including
            // STATUS_GET_EXTRA_DATA for an unrequested one.
            if (mBufferPtr == 0) {
                return mCommunicationStatus;
            }
        }

        //waiting for more data, unless a response was handled before it.
        return mCommunicationStatus = responseStatus;
    }

    /**
     * Square root of the summed squares of orders 2 to 25 divided by the fundamental; with
     * fundamental 1000 and two harmonics of 30 and 40, the result is sqrt(2500) / 1000 = 0.05.
     * Returns -1 with no data.
     */
    public float getTHD() {
        if(mHarmonics == null) return -1;

        long sqrs = 0;
        // Squares are summed as long, so the products cannot overflow int.
        for(int i = 1 ; i < mHarmonics.length ; i++) sqrs += (long) mHarmonics[i] * mHarmonics[i];

        double thd = Math.sqrt(sqrs);
        thd /= mHarmonics[0];

        // Any ratio above 1 is reported as 0.99.
        return (float) thd > 1 ? 0.99f : (float) thd;
    }

    /**
     * Each amplitude is divided by the fundamental, so index 0 is always 1.0; the result is null
     * when no harmonics are held.
     */
    public float[] getHarmonics() {
        if(mHarmonics == null) return null;

        float[] harmonics = new float[mHarmonics.length];
        for(int i = 0 ; i < harmonics.length ; i++) harmonics[i] = (float) mHarmonics[i] / mHarmonics[0];

        return harmonics;
    }

    private ReadingInfo mMainReading = new ReadingInfo(), mSubReading = new ReadingInfo();
    private byte[] mReceivingBuffer = new byte[RECEIVING_BUFFER_LENGTH];
    private int mBufferPtr;

    private int mFunctionIndex;
    private int mRangeIndex;
    private int mLastControlCode;

    private byte[] mEEPROMBuffer = null;

    private int[] mHarmonics = null;
    private int mEEPROMPtr = 0, mEEPROMEnd = 0;

    private String mStrModelName;
    private int mModelID;
    private String mStrSerialNumber;
    private String mStrFirmwareRevision;

    /**
     * Allocates one slot more than requested and reallocates only when the size changes; the
     * pointers are reset either way.
     */
    public void createEEPROMBuffer(int length) {
        length += 1; // Keep one zero unit to prevent pointer overflow

        if(mEEPROMBuffer == null || mEEPROMBuffer != null && mEEPROMBuffer.length != length) mEEPROMBuffer = new byte[length];
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
    }

    /**
     * Bytes stored between read pointer and write end, counting the wrap; with 9 slots, Ptr 7 and
     * End 2, it is 9 - 7 + 2 = 4.
     */
    private int getEEPROMBufferLength() {
        if (mEEPROMEnd < mEEPROMPtr) {
            return mEEPROMBuffer.length - mEEPROMPtr + mEEPROMEnd;
        } else {
            return mEEPROMEnd - mEEPROMPtr;
        }
    }

    /**
     * Appends bytes data[start] to data[start + length - 1] at mEEPROMEnd and wraps at the array
     * end. It returns false and stores nothing when the source range is short or there is not
     * enough free room.
     */
    private boolean pushEEPROMBuffer(byte[] data, int start, int length) {
        if(start + length > data.length) {
            Log.e(TAG, "length is more than the total length of Buffer:" + length);
            return false;
        }

        if(mEEPROMBuffer.length - getEEPROMBufferLength() < length) {
            Log.e(TAG, "There is no enough room of EEPROM buffer, buffer size:" + (mEEPROMBuffer.length - getEEPROMBufferLength()) + "Data length: " + length);
            return false;
        }

        for(int i = start ; i < start + length ; i++) {
            if(mEEPROMPtr == mEEPROMEnd + 1) {
                Log.e(TAG, "Buffer is full, mEEPROMPtr:" + mEEPROMPtr + ", mEEPROMEnd: " + mEEPROMEnd);
                return false;
            }
            mEEPROMBuffer[mEEPROMEnd++] = data[i];
            if(mEEPROMEnd == mEEPROMBuffer.length) mEEPROMEnd = 0;

            // Only logs; the data is still stored.
            if(getEEPROMBufferLength() > 70) Log.e(TAG, "data is too long: " + getEEPROMBufferLength());
        }

        Log.d(TAG, "Buffer Length: " + getEEPROMBufferLength());

        return true;
    }

    /**
     * Returns null without consuming anything when fewer than length bytes are stored; otherwise
     * it removes the bytes in FIFO order, wrapping the read pointer.
     */
    public byte[] popEEPROMBuffer(int length) {
        if(getEEPROMBufferLength() < length) return null;

        byte[] result = new byte[length];

        for(int i = 0 ; i < length ; i++) {
            result[i] = mEEPROMBuffer[mEEPROMPtr++];
            if(mEEPROMPtr == mEEPROMBuffer.length) mEEPROMPtr = 0;
        }

        return result;
    }

    /**
     * Reads 1 to 4 little-endian bytes as a signed int, extending the top bit of the last byte;
     * bytes 0x34 0x82 give 0xFFFF8234, which is -32204. A length outside 1 to 4 returns null
     * without consuming.
     */
    public Integer popEEPROMBuffer_Integer(int length) {
        if(length > 4 || length < 1) return null;

        byte[] buf = popEEPROMBuffer(length);
        if(buf == null) return null;

        byte[] return_value = new byte[4];
        return_value[0] = buf[0];
        if(length < 2) {
            return_value[1] = (byte)((return_value[0] & 0x80) == 0 ? 0 : 0xFF);
        } else {
            return_value[1] = buf[1];
        }

        if (length < 3) {
            return_value[2] = (byte) ((return_value[1] & 0x80) == 0 ? 0 : 0xFF);
        }

        else {
            return_value[2] = buf[2];
        }

        if (length < 4) {
            return_value[3] = (byte) ((return_value[2] & 0x80) == 0 ? 0 : 0xFF);
        }

        else {
            return_value[3] = buf[3];
        }

        return byteArrayToInt(return_value);
    }

    /**
     * Reads two bytes as an unsigned big-endian value, so 0x12 0x34 gives 0x1234, which is 4660.
     */
    public Integer popEEPROMBuffer_uint16_Reverse() {
        byte[] buf = popEEPROMBuffer(2);
        if(buf == null) return null;

        byte[] return_value = new byte[4];

        return_value[0] = buf[1];
        return_value[1] = buf[0];
        return_value[2] = 0;
        return_value[3] = 0;

        return byteArrayToInt(return_value);
    }

    /**
     * Consumes one 5-byte entry laid out like a display entry in a reading reply, except that the
     * low seven bits of the last byte give the function index; null if fewer than five bytes are
     * stored.
     */
    public ReadingInfo popEEPROMBuffer() {
        byte[] buf = popEEPROMBuffer(5);
        if(buf == null) return null;

        ReadingInfo ri = new ReadingInfo();

        byte[] return_value = new byte[4];
        return_value[0] = buf[0];
        return_value[1] = buf[1];
        return_value[2] = buf[2];
        return_value[3] = (byte)((return_value[2] & 0x80) == 0 ? 0 : 0xFF);
        // Uses the single-argument setReading, without a model ID, unlike the reading reply path.
        ri.setReading(byteArrayToInt(return_value));

        if((buf[4] & 0x80) != 0) { //check if the reading is Overloaded
            if(ri.getReading() < 0x700000) {
                ri.setReadingOL();
            }
        }

        ri.setUnitIndex((buf[3] >> 3) & 0x1F);
        ri.setScale(buf[3] & 7);
        ri.setFunctionIndex(buf[4] & 0x7F);

        return ri;
    }

    /**
     * Expects exactly four bytes, least significant first.
     */
    private int byteArrayToInt(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }


}
