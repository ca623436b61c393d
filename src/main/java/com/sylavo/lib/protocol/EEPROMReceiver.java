/*
 * Holds the shared state for a chunked EEPROM read. Subclasses set the index, address and length
 * for each command and call startReceiveEEPROM or stopReceiveEEPROM, which only flip the flag that
 * isReceiving reports; prepareReceiveEEPROM clears that flag before a new transfer.
 */
package com.sylavo.lib.protocol;

public abstract class EEPROMReceiver {
    protected APPAProtocol mProtocol;
    protected byte mEEPROMIndex;
    protected int mEEPROMAddress;
    protected byte mReceivingLength;
    private boolean mReceiving;

    public EEPROMReceiver(APPAProtocol appaProtocol) {
        mProtocol = appaProtocol;
    }

    public void prepareReceiveEEPROM() {
        mReceiving = false;
    }

    public void startReceiveEEPROM() {
        mReceiving = true;
    }

    public void stopReceiveEEPROM() {
        mReceiving = false;
    }

    public boolean isReceiving() {
        return mReceiving;
    }

    public abstract byte[] getProtocolCMD();

    public abstract void processEEPROMBuffer();
}
