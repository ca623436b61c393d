/*
 * Streams a firmware file to the device as numbered packages through a fixed handshake. mOTAStep
 * moves from -2 (enter OTA mode) to -1 (send file info), then from 0 upward with one firmware
 * package per step. The caller must alternate getProtocolCMD with processOTAResponse, which
 * advances the step only when the reply check passes. Once every package is acknowledged,
 * getProtocolCMD closes the file and returns the start-upgrade command. A failed check, a read
 * error or an early end of file resets the step and zeroes the package count, after which
 * getProtocolCMD returns null, so a new executor is needed to try again.
 */
package com.sylavo.lib.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CommonOTAExecutor extends OTAExecutor {
    /**
     * -2 is the entry state, and processOTAResponse is the only place that advances it.
     */
    private int mOTAStep = -2;
    private FileInputStream mFileStream;

    public CommonOTAExecutor(APPAProtocol protocol, File firmware) {
        super(protocol, firmware);

        try{
            mFileStream = new FileInputStream(mFirmwareFile);
            long fileSize = mFirmwareFile.length();

            // Make sure the firmware file is correct
            if (fileSize < 10) {
                closeFirmwareFile();
                mFileStream = null;
                mPackageAmount = 0;
            } else {
                // Rounds up so that a final partial package is counted; a file one byte longer
                // than a whole number of packages needs one more package.
                mPackageAmount = (int) Math.ceil((double) fileSize / APPAProtocol.APPACMD_MAX_OTA_PACKAGE_LENGTH);
            }
        } catch (FileNotFoundException e) {
            mFileStream = null;
            mPackageAmount = 0;
        }
    }

    @Override
    public byte[] getProtocolCMD() {
        byte[] cmd = null;

        if (mOTAStep == -2) {
            // Enter OTA upgrade mode
            if (mPackageAmount == 0) {
                resetOTAProcedure();
                return null;
            }
            cmd = APPAProtocol.getEnterOTAModeCMD();
        } else if (mOTAStep == -1) {
            // Inform peripheral device OTA firmware information
            long fileSize = mFirmwareFile.length();
            if (mPackageAmount == 0) {
                resetOTAProcedure();
                return null;
            }

            cmd = APPAProtocol.createOTAInfoCMD(
                    (byte) 1,
                    (int) fileSize,
                    64,
                    mPackageAmount);
        } else if (mOTAStep >= 0 && mSentPackageCount < mPackageAmount) {
            // Send firmware
            try {
                // A fresh zero-filled buffer is used for each package, so a short final read
                // leaves the tail as zeros and the whole buffer is still sent.
                byte[] fw = new byte[APPAProtocol.APPACMD_MAX_OTA_PACKAGE_LENGTH];
                int byteCount = mFileStream.read(fw);
                // End of stream is accepted only at the last package index; earlier, it means the
                // file holds fewer packages than were counted, so the transfer aborts.
                if (byteCount == -1 && mSentPackageCount != (mPackageAmount - 1)) {
                    resetOTAProcedure();
                    return null;
                }

                // Packages are numbered from 1, so the first package sent carries 1.
                cmd = APPAProtocol.createSendFirmwarePackageCMD(
                        (byte) 1, mSentPackageCount + 1, fw);
            } catch (IOException e) {
                resetOTAProcedure();
                return null;
            }
        } else if (mSentPackageCount == mPackageAmount) {
            // The stream is closed before the start-upgrade command because no more firmware is
            // read.
            closeFirmwareFile();
            cmd = APPAProtocol.getStartUpgradeCMD();
        } else {
            resetOTAProcedure();
        }

        return cmd;
    }

    @Override
    public void processOTAResponse(boolean check) {
        if (!check) {
            resetOTAProcedure();
            return;
        }

        if (mOTAStep == -2) {
            mOTAStep = -1;
        } else if (mOTAStep == -1) {
            mOTAStep = 0;
        } else if (mOTAStep >= 0) {
            mOTAStep++;
            // After the start-upgrade reply the step still grows, but the count stays capped at
            // mPackageAmount.
            if (mSentPackageCount != mPackageAmount) {
                mSentPackageCount++;
            }
        }
    }

    @Override
    public boolean isTransmissionCompleted() {
        // Also true after a reset or for a rejected file, because both counts are then 0.
        return mSentPackageCount == mPackageAmount;
    }

    private void resetOTAProcedure() {
        mOTAStep = -2;
        mPackageAmount = 0;
        mSentPackageCount = 0;
        closeFirmwareFile();
    }

    private void closeFirmwareFile() {
        try {
            if (mFileStream != null) mFileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
