/*
 * Checks APPAProtocol and its EEPROM receivers by feeding byte frames built with
 * StandInMeter.frame into one protocol object and reading the parsed state back. Every test starts
 * from the fresh protocol and context made in setUp. answer() marks the protocol as waiting,
 * pushes each notification and analyzes the buffer after each push, so its result is the status of
 * the last notification. Reading frames come from reading(), which packs a main and a sub reading
 * with their unit-scale and status bytes. The EEPROM test runs each receiver's command loop
 * against an in-memory image of the meter's banks.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.AutoSaveReceiver;
import com.sylavo.lib.protocol.DataLogReceiver;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.ReadingReceiver;
import com.sylavo.stubs.StandInMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/** The rules of the meters' protocol: frames, EEPROM receivers and reading texts. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private Context mContext;
    private APPAProtocol mProtocol;

    @Before
    public void setUp() {
        // Runs in every setUp ahead of the protocol and before any test asks a ReadingInfo for its
        // texts.
        ProtocolString.setReadingInfo();
        mContext = RuntimeEnvironment.getApplication();
        mProtocol = new APPAProtocol();
    }

    /**
     * Frame code 0x01 with a payload of the function byte and a zero byte, then for the main and
     * then the sub reading three value bytes low first, the unit-scale byte and the status byte.
     * Only 24 bits of each value are written, so -1234 goes in as its low three bytes.
     */
    private static byte[] reading(int function, int value, int unitScale, int status, int subValue, int subUnitScale, int subStatus) {
        return StandInMeter.frame(0x01, new byte[]{(byte) function, 0,
                (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) unitScale, (byte) status,
                (byte) subValue, (byte) (subValue >> 8), (byte) (subValue >> 16), (byte) subUnitScale, (byte) subStatus});
    }

    /**
     * With no notifications the result is STATUS_IDEAL, otherwise the status of the final analyze
     * call, earlier ones being dropped. The waiting flag is set first because a frame that arrives
     * while not waiting is reported as STATUS_GET_EXTRA_DATA and is not taken as the reading, as
     * the second test shows.
     */
    private int answer(byte[]... notifications) {
        mProtocol.setWaitingForResponse(true);
        int status = APPAProtocol.STATUS_IDEAL;
        for (byte[] notification : notifications) {
            mProtocol.pushDataToReceivingBuffer(notification);
            status = mProtocol.analyzeReceivingBuffer();
        }
        return status;
    }

    /**
     * Puts two frames, or a frame and the start of another, into one notification.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void readingFrameSplitOverTwoNotificationsIsParsedWhole() {
        // The low three bits of the unit-scale byte give the decimal places: 2 turns -1234 into
        // -12.34, and 1 turns 500 into 50.0. The bits above them pick the unit, here V and Hz.
        // Status bits 0x40 and 0x20 must read back as hold and relative.
        byte[] frame = reading(2, -1234, 1 << 3 | 2, 0x40 | 0x20, 500, 17 << 3 | 1, 0x01);
        mProtocol.setWaitingForResponse(true);
        // Ten bytes are not a whole frame, so the buffer keeps them and reports STATUS_RECEIVING
        // until the rest arrives.
        mProtocol.pushDataToReceivingBuffer(Arrays.copyOfRange(frame, 0, 10));
        assertEquals(APPAProtocol.STATUS_RECEIVING, mProtocol.analyzeReceivingBuffer());
        mProtocol.pushDataToReceivingBuffer(Arrays.copyOfRange(frame, 10, frame.length));
        assertEquals(APPAProtocol.STATUS_RECEIVED, mProtocol.analyzeReceivingBuffer());
        // A complete answer clears the waiting flag.
        assertFalse(mProtocol.isWaitingForResponse());

        ReadingInfo main = mProtocol.getMainReadingInfo();
        assertEquals("-12.34", main.getReadingString(mContext));
        assertEquals("V", main.getUnitString(mContext));
        assertEquals("DC V", main.getFunctionString(mContext));
        assertTrue(main.isReadingHold());
        assertTrue(main.isReadingRelative());
        ReadingInfo sub = mProtocol.getSubReadingInfo();
        assertEquals("50.0", sub.getReadingString(mContext));
        assertEquals("Hz", sub.getUnitString(mContext));
        assertEquals(ReadingInfo.TYPE_FREQUENCY, sub.getReadingType());

        // a response followed by the start of the next frame in the same notification
        assertEquals(APPAProtocol.STATUS_RECEIVED, answer(concat(frame, Arrays.copyOf(frame, 3))));
        // The protocol is reset before the second mixed notification, in which an empty 0x7F frame
        // ahead of ten bytes of a reading frame must report STATUS_ACCEPTED.
        mProtocol.reset();
        assertEquals(APPAProtocol.STATUS_ACCEPTED, answer(concat(StandInMeter.frame(0x7F, new byte[0]), Arrays.copyOf(frame, 10))));
    }

    @Test
    public void badChecksumExtraDataAndNotAcceptedAreNotTakenAsAnswers() {
        byte[] bad = reading(2, 1234, 1 << 3 | 2, 0, 0, 0, 0x1E);
        // Changing one byte near the end of the frame must make the parser reject it with
        // STATUS_WRONG_START_CODE, keep 1234 out of the main reading and leave the protocol
        // waiting.
        bad[bad.length - 3]++;
        assertEquals(APPAProtocol.STATUS_WRONG_START_CODE, answer(bad));
        assertNotEquals(1234, mProtocol.getMainReadingInfo().getReading());
        assertTrue(mProtocol.isWaitingForResponse());

        // Once not waiting, a well-formed reading frame is reported as STATUS_GET_EXTRA_DATA and
        // 777 never becomes the main reading.
        mProtocol.setWaitingForResponse(false);
        mProtocol.pushDataToReceivingBuffer(reading(3, 777, 2 << 3, 0, 0, 0, 0x1E));
        assertEquals(APPAProtocol.STATUS_GET_EXTRA_DATA, mProtocol.analyzeReceivingBuffer());
        assertNotEquals(777, mProtocol.getMainReadingInfo().getReading());

        // Harmonics are requested through the last control code and then answered with a 50-byte
        // 0x1B frame. With byte 0 at 100 and byte 2 at 10, the expected THD is their ratio, 10 /
        // 100 = 0.1.
        byte[] harmonics = new byte[50];
        harmonics[0] = 100;
        harmonics[2] = 10;
        mProtocol.setLastControlCode(APPAProtocol.APPACMD_CONTROL_CODE_HARMONICS);
        assertEquals(APPAProtocol.STATUS_RECEIVED, answer(StandInMeter.frame(0x1B, harmonics)));
        assertEquals(0.1f, mProtocol.getTHD(), 0.0001f);
        // An empty 0x70 frame is STATUS_NOT_ACCEPTED and drops the harmonics: THD goes back to -1
        // and the array to null.
        assertEquals(APPAProtocol.STATUS_NOT_ACCEPTED, answer(StandInMeter.frame(0x70, new byte[0])));
        assertEquals(-1f, mProtocol.getTHD(), 0f);
        assertNull(mProtocol.getHarmonics());
    }

    @Test
    public void overloadAndReadingWordsReplaceTheNumber() {
        // Status 0x80 marks overload. The main reading shows OL, and the sub reading, negative at
        // -5, shows -OL. The float value of an overloaded reading is 0.
        answer(reading(2, 1234, 1 << 3 | 2, 0x80, -5, 1 << 3, 0x80));
        ReadingInfo main = mProtocol.getMainReadingInfo();
        assertTrue(main.isReadingOL());
        assertEquals("OL", main.getReadingString(mContext));
        assertEquals("-OL", mProtocol.getSubReadingInfo().getReadingString(mContext));
        assertEquals(0f, main.getFloatReading(), 0f);

        // a word code stays a word even with the overload bit
        answer(reading(2, ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD + 43, 1 << 3, 0x80, 0, 0, 0x1E));
        // Word code 43 is expected to print as OL while reporting neither overload nor an
        // available reading.
        main = mProtocol.getMainReadingInfo();
        assertFalse(main.isReadingOL());
        assertFalse(main.isReadingAvailable());
        assertEquals("OL", main.getReadingString(mContext));
        // Offset 2 must give Full and offset 57 an empty text.
        main.setReading(ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD + 2);
        assertEquals("Full", main.getReadingString(mContext));
        main.setReading(ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD + 57);
        assertEquals("", main.getReadingString(mContext));
    }

    @Test
    public void informationFrameGivesModelNameSerialIdAndFirmware() {
        // Information payload of 52 bytes: the model name from byte 0 and the serial number from
        // byte 32, with the rest zero.
        byte[] data = new byte[52];
        System.arraycopy("METER 150B".getBytes(), 0, data, 0, 10);
        System.arraycopy("SN42".getBytes(), 0, data, 32, 4);
        data[48] = 0x00;
        data[49] = 0x06;
        data[50] = (byte) 0x2C;
        data[51] = 0x01;
        assertEquals(APPAProtocol.STATUS_RECEIVED, answer(StandInMeter.frame(0x00, data)));
        assertEquals("METER 150B", mProtocol.getModelName());
        assertEquals("SN42", mProtocol.getSerialNumber());
        // Bytes 48 and 49 hold the model ID low byte first. 0x0600 must map to
        // MODELID_APPA_506B_WRONG_CODE.
        assertEquals(APPAProtocol.MODELID_APPA_506B_WRONG_CODE, mProtocol.getModelID());
        // Bytes 50 and 51, also low first, form 0x012C, which is 300.
        assertEquals("300", mProtocol.getFirmwareRevision());
    }

    /**
     * Writes the same five-byte reading layout as reading(): three value bytes low first,
     * unit-scale 1 << 3 | 2 and status 2. In eight-byte slots the last three bytes stay zero.
     */
    private static void putReading(byte[] memory, int address, int value) {
        memory[address] = (byte) value;
        memory[address + 1] = (byte) (value >> 8);
        memory[address + 2] = (byte) (value >> 16);
        memory[address + 3] = (byte) (1 << 3 | 2);
        memory[address + 4] = 2;
    }

    @Test
    public void eepromReceiversReadAmountRateAndEveryReadingOfTheirModel() {
        // model, data log?, header address, header bytes, rate, amount, bank and address of the
        // readings, reading size
        Object[][] cases = {
                {2, true, 0x33, new int[]{30, 0, 4, 0}, 4, 30, 0, 0x1400, 5},
                {6, true, 0x0A, new int[]{0, 7, 0, 20}, 7, 20, 0, 0x1000, 5},
                {9, true, 0x0630, new int[]{2, 0, 9, 0, 3, 0, 25, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF}, 3, 25, 3, 0x8000, 8},
                {2, false, 0x31, new int[]{13, 0}, 1, 13, 0, 0x0040, 5},
                {0x600, false, 0x0E, new int[]{0, 13}, 1, 13, 0, 0x0500, 5},
        };
        // Each case gets four fresh 64 KiB banks, so nothing carries over between cases. Header
        // bytes always go to bank 0. The header layout differs by model: for model 2 the bytes 30,
        // 0, 4, 0 must give amount 30 and rate 4, while for model 6 the bytes 0, 7, 0, 20 give
        // rate 7 and amount 20.
        for (Object[] c : cases) {
            byte[][] memory = new byte[4][0x10000];
            int header = (int) c[2];
            int[] headerBytes = (int[]) c[3];
            for (int i = 0; i < headerBytes.length; i++) {
                memory[0][header + i] = (byte) headerBytes[i];
            }
            // Reading i goes to the case's bank at address + i × size with value 1000 + i. For
            // example, the third case puts reading 1 at 0x8008 in bank 3.
            int amount = (int) c[5];
            for (int i = 0; i < amount; i++) {
                putReading(memory[(int) c[6]], (int) c[7] + i * (int) c[8], 1000 + i);
            }
            // Only the model ID is set, in bytes 48 and 49, since the receivers are chosen by
            // model.
            byte[] info = new byte[52];
            info[48] = (byte) (int) c[0];
            info[49] = (byte) ((int) c[0] >> 8);
            answer(StandInMeter.frame(0x00, info));
            ReadingReceiver receiver = (boolean) c[1] ? DataLogReceiver.newInstance(mProtocol) : AutoSaveReceiver.newInstance(mProtocol);
            // reads what the receiver asks for from the memory image, as the meter answers
            int[] read = new int[amount];
            // prepareReceiveEEPROM comes before the first getProtocolCMD. The loop runs until the
            // receiver has no command left and returns null.
            receiver.prepareReceiveEEPROM();
            int count = 0;
            byte[] command;
            while ((command = receiver.getProtocolCMD()) != null) {
                // Command byte 4 picks the bank, bytes 5 and 6 give the address low byte first,
                // and byte 7 gives the length. That slice of memory is sent back as a 0x1A frame.
                int address = (command[5] & 0xff) | (command[6] & 0xff) << 8;
                answer(StandInMeter.frame(0x1A, Arrays.copyOfRange(memory[command[4]], address, address + command[7])));
                receiver.processEEPROMBuffer();
                // getReadings must yield only readings not yet collected, because the count has to
                // end equal to the amount.
                for (ReadingInfo reading : receiver.getReadings()) {
                    read[count++] = reading.getReading();
                }
            }
            String name = "model " + c[0] + ((boolean) c[1] ? " data log" : " auto save");
            assertEquals(name, amount, receiver.getReadingAmount());
            assertTrue(name, receiver.isTransmissionCompleted());
            assertEquals(name, amount, count);
            // The last reading must be 1000 + amount - 1, for example 1029 for the first case with
            // 30 readings.
            assertEquals(name, 1000 + amount - 1, read[amount - 1]);
            if (receiver instanceof DataLogReceiver) {
                assertEquals(name, (int) c[4], ((DataLogReceiver) receiver).getDataLogRate());
            }
        }
    }

    @Test
    public void receiversExistOnlyForModelsWithThatMemory() {
        byte[] info = new byte[52];
        // Model 18 has neither receiver, and model 4 has only a data log receiver.
        info[48] = 18;
        answer(StandInMeter.frame(0x00, info));
        assertNull(DataLogReceiver.newInstance(mProtocol));
        assertNull(AutoSaveReceiver.newInstance(mProtocol));
        info[48] = 4;
        answer(StandInMeter.frame(0x00, info));
        assertTrue(DataLogReceiver.newInstance(mProtocol) != null);
        assertNull(AutoSaveReceiver.newInstance(mProtocol));
    }

    @Test
    public void readingTextsFollowScaleTypeLocaleAndTables() {
        // Scale 0 prints the raw 1234. Scale 3 places the point three digits in, giving 1.234.
        ReadingInfo reading = new ReadingInfo(2, 1234, 1, 0, 0);
        assertEquals("1234", reading.getReadingString(mContext));
        reading.setScale(3);
        assertEquals("1.234", reading.getReadingString(mContext));
        // Scale 6 is refused and the scale stays 3, as the German text below still shows three
        // decimals.
        assertFalse(reading.setScale(6));
        Locale locale = Locale.getDefault();
        // The default locale is put back in finally so a failed check cannot leave later tests
        // with a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1,234", reading.getReadingString(mContext));
        } finally {
            Locale.setDefault(locale);
        }
        // Setup readings print no number and count as 0.
        reading.setReadingType(ReadingInfo.TYPE_SETUP);
        assertEquals("", reading.getReadingString(mContext));
        assertEquals(0f, reading.getFloatReading(), 0f);

        // An unknown function index 73 falls back to 0, which has no text.
        reading.setFunctionIndex(73);
        assertEquals(0, reading.getFunctionIndex());
        assertEquals("", reading.getFunctionString(mContext));
        // Unit index 28 is refused while 12 is accepted and prints as kΩ.
        assertFalse(reading.setUnitIndex(28));
        assertTrue(reading.setUnitIndex(12));
        assertEquals("kΩ", reading.getUnitString(mContext));
        reading.setFunctionIndex(61);
        assertTrue(reading.isHarmonicsFunc());
        assertEquals("Flex A harmonics", reading.getFunctionString(mContext));

        // Under TYPE_MAXIMUM_VALUE, word offset 14 is stored as the first word index. Under
        // TYPE_MINIMUM_VALUE it is kept as given.
        reading.setReading(ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD + 14, ReadingInfo.TYPE_MAXIMUM_VALUE);
        assertEquals(ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD, reading.getReading());
        reading.setReading(ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD + 14, ReadingInfo.TYPE_MINIMUM_VALUE);
        assertEquals(ReadingInfo.MINIMUM_INDEX_APPACMD_READING_WORD + 14, reading.getReading());
    }
}
