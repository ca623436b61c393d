/*
 * Picks the model-specific receiver that reads auto-save readings out of the meter's EEPROM.
 * newInstance maps the protocol's model ID to the 150B or 506B subclass, which then runs the read
 * through alternating getProtocolCMD and processEEPROMBuffer calls.
 */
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
            case APPAProtocol.MODELID_APPA_150B:
                receiver = new AutoSaveReceiver_150B(protocol);
                break;
            case APPAProtocol.MODELID_APPA_506B:
            case APPAProtocol.MODELID_APPA_506B_WRONG_CODE:
                receiver = new AutoSaveReceiver_506B(protocol);
                break;
        }

        // Models not listed in the switch get null, so callers must check the result before use.
        return receiver;
    }
}
