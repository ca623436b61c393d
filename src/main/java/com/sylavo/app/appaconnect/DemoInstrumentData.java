/*
 * Fixed data for the simulated instruments shown in demo mode. The arrays are parallel: index i of
 * each describes demo device i, and DEMO_VALUE[i] is the sequence of raw readings cycled for that
 * device.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.APPAProtocol;

public class DemoInstrumentData {
    public static final String[] DEVICE_ADDRESS = {"FF:00:AA:55:00", "FF:00:AA:55:01"};
    public static final String[] DEVICE_NAME = {"HT77C", "HT77C"};
    public static final int[] DEVICE_ID = {APPAProtocol.MODELID_APPA_AP004, APPAProtocol.MODELID_APPA_AP004};
    public static final int[] FUNCTION_INDEX = {9, 9};
    public static final int[] SCALE_INDEX = {3, 3};
    public static final int[] UNIT_INDEX = {4, 4};
    public static final int[][] DEMO_VALUE = {{2300, 2260, 2255, 2255, 2265, 2280, 2300, 2300, 2304, 2310, 2305, 2300, 2299, 2300, 2300}, {2000, 2505, 2608, 2608, 2550, 2300, 2000, 2000, 1992, 1985, 1991, 2000, 2001, 2000, 2000}};
}
