/*
 * Base class for firmware upgrades over the protocol. Subclasses produce each command through
 * getProtocolCMD, take each reply's result in processOTAResponse, and update the package counts
 * that the getters expose as progress.
 */
package com.sylavo.lib.protocol;

import java.io.File;

/**
 * Commands to upgrade firmware with file in local storage.
 */
public abstract class OTAExecutor {
    protected APPAProtocol mProtocol;
    protected File mFirmwareFile;

    protected int mEEPROMAddress;
    protected byte mReceivingLength;

    /**
     * Both counts start at 0; a subclass sets the amount from the firmware size and raises the
     * sent count for each acknowledged package.
     */
    protected int mPackageAmount;
    protected int mSentPackageCount;

    public OTAExecutor(APPAProtocol protocol, File firmware) {
        mProtocol = protocol;
        mFirmwareFile = firmware;

        mSentPackageCount = 0;
        mPackageAmount = 0;
    }

    public int getPackageAmount() {
        return mPackageAmount;
    }

    public int getSentPackageCount() {
        return mSentPackageCount;
    }

    public abstract byte[] getProtocolCMD();

    public abstract void processOTAResponse(boolean result);

    public abstract boolean isTransmissionCompleted();
}
