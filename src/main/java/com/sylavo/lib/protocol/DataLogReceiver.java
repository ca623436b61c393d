package com.sylavo.lib.protocol;

public abstract class DataLogReceiver extends ReadingReceiver {
    private int mDataLogRate;

    public DataLogReceiver(APPAProtocol appaProtocol) {
        super(appaProtocol);
    }

    public static DataLogReceiver newInstance(APPAProtocol protocol) {
        DataLogReceiver receiver = null;

        switch (protocol.getModelID()) {
            case 2:
                receiver = new DataLogReceiver_150B(protocol);
                break;
            case 4:
            case 6:
            case 1536:
                receiver = new DataLogReceiver_506B(protocol);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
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
        mDataLogRate = 1;
    }

    public int getDataLogRate() {
        return mDataLogRate;
    }

    public void setDataLogRate(int dataRate) {
        if (dataRate < 0) {
            dataRate = 0;
        }

        mDataLogRate = dataRate;
    }
}
