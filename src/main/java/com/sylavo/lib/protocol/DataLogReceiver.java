/*
 * Base class for data-log readers that adds the logging rate on top of the reading transfer in
 * ReadingReceiver. newInstance picks a subclass by model ID, and each subclass stores the rate it
 * reads from the device's flag area through setDataLogRate during processEEPROMBuffer.
 */
package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {
    private int mDataLogRate;

    public DataLogReceiver(APPAProtocol appaProtocol) {
        super(appaProtocol);
    }

    public static DataLogReceiver newInstance(APPAProtocol protocol) {
        DataLogReceiver receiver = null;

        // The 150B, the 208B/506B group and the AP00xx family each map to one reader; any other
        // model yields null.
        switch (protocol.getModelID()) {
            case APPAProtocol.MODELID_APPA_150B:
                receiver = new DataLogReceiver_150B(protocol);
                break;
            case APPAProtocol.MODELID_APPA_208B:
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                receiver = new DataLogReceiver_506B(protocol);
                break;
            case APPAProtocol.MODELID_APPA_AP0011:
            case APPAProtocol.MODELID_APPA_AP0012:
            case APPAProtocol.MODELID_APPA_AP0013:
            case APPAProtocol.MODELID_APPA_AP0021:
            case APPAProtocol.MODELID_APPA_AP0022:
            case APPAProtocol.MODELID_APPA_AP0023:
            case APPAProtocol.MODELID_APPA_AP0024:
            case APPAProtocol.MODELID_APPA_AP0025:
                receiver = new DataLogReceiver_AP001(protocol);
                break;
            default:
                break;
        }

        return receiver;
    }

    @Override
    public void prepareReceiveEEPROM() {
        super.prepareReceiveEEPROM();
        // Starts at 1 so a rate exists before the flag area is parsed; the AP001 reader keeps this
        // value when no flag entry is valid.
        mDataLogRate = 1;
    }

    public int getDataLogRate() {
        return mDataLogRate;
    }

    public void setDataLogRate(int dataRate) {
        // Negative rates are stored as 0; for example, -5 becomes 0.
        if (dataRate < 0) {
            dataRate = 0;
        }

        mDataLogRate = dataRate;
    }
}
