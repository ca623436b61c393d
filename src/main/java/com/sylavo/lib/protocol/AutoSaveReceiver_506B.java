/*
 * Reads the 506B auto-save area: a 2-byte reading count at 0x000E, decoded with
 * popEEPROMBuffer_uint16_Reverse, then up to 40 reads per EEPROM over indexes 0 and 1, each index
 * starting again at 0x0500. getProtocolCMD builds each command from mEEPROMStep and mEEPROMIndex,
 * and processEEPROMBuffer parses the reply and advances them, so the two calls must alternate
 * after prepareReceiveEEPROM sets step -1 and a 128-byte buffer.
 */
package com.sylavo.lib.protocol;

public class AutoSaveReceiver_506B extends AutoSaveReceiver {
    private static final int START_ADDRESS_EEPROM = 0x0500;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 4;
    private static final byte EEPROM_AMOUNT = 2;
    /**
     * 39 full 64-byte reads plus a 4-byte read give 2500 bytes per EEPROM, 5000 bytes across both.
     */
    private static final int MAX_STEPS_ONE_EEPROM = 40;

    private static final int EEPROM_BUFFER_LENGTH = 128;

    private int mEEPROMStep;

    public AutoSaveReceiver_506B(APPAProtocol appaProtocol) {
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
            mEEPROMAddress = 0x000E;
            mReceivingLength = 2;

            cmd = APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            // Read out auto save data
            if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                // Example: step 39 gives 0x0500 + 39*64 = 0x0EC0; the address starts over at
                // 0x0500 when the index moves to 1.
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
            // Get the amount of auto save reading
            Integer amount = mProtocol.popEEPROMBuffer_uint16_Reverse();
            // Leaving the step at -1 makes the next getProtocolCMD request the count again.
            if (amount == null) {
                return;
            }

            setReadingAmount(amount);
            mEEPROMStep = 0;
        } else {
            popReadingFromBuffer();
            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
            } else {
                mEEPROMStep++;
                // After step 39 the index moves from 0 to 1 and the step returns to 0; only the
                // second wrap, to index 2, stops receiving.
                if (mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                    mEEPROMIndex++;
                    mEEPROMStep = 0;
                    if (mEEPROMIndex == EEPROM_AMOUNT) {
                        stopReceiveEEPROM();
                    }
                }
            }
        }
    }
}
