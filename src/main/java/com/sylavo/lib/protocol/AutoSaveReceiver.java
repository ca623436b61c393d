package com.sylavo.lib.protocol;

/**
 * EEPROM receiver for WKT150B/WKT506B to read out auto save readings.
 */
public abstract class AutoSaveReceiver extends ReadingReceiver {

    public AutoSaveReceiver(APPAProtocol appaProtocol) {
        super(appaProtocol);
    }

    public static AutoSaveReceiver newInstance(APPAProtocol protocol) {
        AutoSaveReceiver receiver = null;

        switch (protocol.getModelID()) {
            case 2:
                receiver = new AutoSaveReceiver_150B(protocol);
                break;
            case 6:
            case 1536:
                receiver = new AutoSaveReceiver_506B(protocol);
                break;
        }

        return receiver;
    }
}
