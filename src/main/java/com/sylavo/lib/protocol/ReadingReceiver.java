/*
 * Collects a bounded batch of readings from the protocol's EEPROM buffer. prepareReceiveEEPROM
 * resets the state, setReadingAmount sets the expected total, and each popReadingFromBuffer call
 * moves entries until the buffer is empty or the total is reached.
 */
package com.sylavo.lib.protocol;

import java.util.ArrayList;

public abstract class ReadingReceiver extends EEPROMReceiver {
    private static final String TAG = ReadingReceiver.class.getSimpleName();


    protected ArrayList<ReadingInfo> mReadingList = new ArrayList<>();
    protected int mReadingAmount;
    protected int mReadingCount;

    public ReadingReceiver(APPAProtocol protocol) {
        super(protocol);
    }

    @Override
    public void prepareReceiveEEPROM() {
        super.prepareReceiveEEPROM();

        mReadingAmount = 0;
        mReadingCount = 0;
        mReadingList.clear();
    }

    public boolean isTransmissionCompleted() {
        // An amount of 0 means no total has been set, so the transfer never counts as completed.
        return mReadingAmount != 0 && mReadingAmount == mReadingCount;
    }

    /**
     * Returns the live list, which the next popReadingFromBuffer call clears.
     */
    public final ArrayList<ReadingInfo> getReadings() {
        return mReadingList;
    }

    public int getReadingAmount() {
        return mReadingAmount;
    }

    public void setReadingAmount(int amount) {
        mReadingAmount = amount;
    }

    public int getReadingCount() {
        return mReadingCount;
    }

    /**
     * Keeps only the latest batch, while mReadingCount keeps growing across calls. Set the amount
     * first: with both at 0, the first popped entry ends the loop.
     */
    public void popReadingFromBuffer() {
        mReadingList.clear();
        ReadingInfo info;
        while ((info = mProtocol.popEEPROMBuffer()) != null) {

            if (mReadingCount == mReadingAmount) {
                break;
            }

            mReadingList.add(info);
            mReadingCount++;
        }
    }
}
