/*
 * Reads the AP00xx data log from EEPROM index 3. The 16-byte flag read at 0x0630 holds four
 * rate/count pairs of 2 bytes each; processEEPROMBuffer keeps the last pair that is present and
 * not -1, then switches to 64-byte data reads from 0x8000 for at most 500 steps. The
 * popReadingFromBuffer override skips 3 bytes after each reading and stops at the announced count.
 * The caller alternates getProtocolCMD and processEEPROMBuffer after prepareReceiveEEPROM.
 */
package com.sylavo.lib.protocol;

public class DataLogReceiver_AP001 extends DataLogReceiver {
    private static final int START_ADDRESS_EEPROM = 0x8000;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 64;
    /**
     * Every one of the 500 reads is 64 bytes because the last length equals the full length: 32000
     * bytes in all, with step 499 at 0x8000 + 499*64 = 0xFCC0.
     */
    private static final int MAX_STEPS_ONE_EEPROM = 500;

    private static final int EEPROM_BUFFER_LENGTH = 128;

    private int mEEPROMStep;

    public DataLogReceiver_AP001(APPAProtocol appaProtocol) {
        super(appaProtocol);
    }

    @Override
    public void prepareReceiveEEPROM() {
        super.prepareReceiveEEPROM();

        mEEPROMIndex = 0;
        mEEPROMStep = -1;

        // Create output buffer for EEPROM data
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        byte[] cmd = null;

        if (mEEPROMStep == -1) {
            // Read out EEPROM item flag
            mEEPROMIndex = 0;
            mEEPROMAddress = 0x0630;
            mReceivingLength = 16;

            cmd = APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            // Read out data log data
            if (mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                mEEPROMAddress = START_ADDRESS_EEPROM + mEEPROMStep * MAX_LENGTH_ONE_COMMAND;
                mReceivingLength = mEEPROMStep == (MAX_STEPS_ONE_EEPROM - 1) ?
                        LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND;
                startReceiveEEPROM();

                cmd = APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
            } else {
                stopReceiveEEPROM();
            }
        }

        return cmd;
    }

    @Override
    public void processEEPROMBuffer() {
        if (mEEPROMStep == -1) {
            // The last valid entry of all 4 gives the data log rate and amount
            for (int i = 0; i < 4; i++) {
                // Get the rate of data log
                Integer dataRate = mProtocol.popEEPROMBuffer_Integer(2);
                // Get the amount of data log reading
                Integer amount = mProtocol.popEEPROMBuffer_Integer(2);

                // Entries that read as -1 are skipped, so later valid entries overwrite earlier
                // ones; if entries 0 and 1 are valid and entries 2 and 3 are -1, entry 1's values
                // remain.
                if (amount == null || dataRate == null ||
                        amount == -1 ||
                        dataRate == -1) {
                    continue;
                }

                setDataLogRate(dataRate);
                setReadingAmount(amount);
            }

            // Unlike the other readers, the step advances even when no entry was valid, which
            // leaves the rate at the 1 set by prepareReceiveEEPROM.
            mEEPROMStep = 0;
            // All data reads are sent to EEPROM index 3.
            mEEPROMIndex = 3;
        } else {
            popReadingFromBuffer();
            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else {
                mEEPROMStep++;
                // No further EEPROM follows, so the wrap stops receiving.
                if (mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                    mEEPROMStep = 0;

                    // When get to the end of current data log, stop receiving
                    stopReceiveEEPROM();
                }
            }
        }
    }

    @Override
    public void popReadingFromBuffer() {
        // The list holds only this reply's readings, while mReadingCount keeps the running total
        // across replies.
        mReadingList.clear();
        ReadingInfo reading = mProtocol.popEEPROMBuffer();
        // The count check stops at the announced amount even if the buffer holds more readings.
        while (reading != null && mReadingCount != mReadingAmount) {
            // Pop the reserved bytes
            mProtocol.popEEPROMBuffer(3);

            mReadingList.add(reading);
            mReadingCount++;

            reading = mProtocol.popEEPROMBuffer();
        }
    }
}
