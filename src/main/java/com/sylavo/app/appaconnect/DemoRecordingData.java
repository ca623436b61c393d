package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

/**
 * The recordings that demo mode adds: one of each type (recorded by app, data log, auto save),
 * with the time offset in seconds between readings and the readings themselves.
 */
public class DemoRecordingData {
    public static final String[] demoInstrumentName = {DemoInstrumentData.DEVICE_NAME[0], DemoInstrumentData.DEVICE_NAME[0], DemoInstrumentData.DEVICE_NAME[1]};
    public static final int[] recordType = {SQLiteDAO.LIST_TYPE_APP_RECORDED, SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE};
    public static final int[] timeOffset = {1, 10, 0};
    // ReadingInfo(function, reading, unit, scale, reading type): AC A (9) in mA (4), DC V (2) in V (1)
    public static final ReadingInfo[][] readings = {
            {new ReadingInfo(9, 2300, 4, 3, 0), new ReadingInfo(9, 2260, 4, 3, 0), new ReadingInfo(9, 2255, 4, 3, 0), new ReadingInfo(9, 2280, 4, 3, 0), new ReadingInfo(9, 2300, 4, 3, 0)},
            {new ReadingInfo(2, 1234, 1, 2, 0), new ReadingInfo(2, 1236, 1, 2, 0), new ReadingInfo(2, 1229, 1, 2, 0), new ReadingInfo(2, 1240, 1, 2, 0)},
            {new ReadingInfo(9, 2000, 4, 3, 0), new ReadingInfo(9, 2505, 4, 3, 0), new ReadingInfo(9, 2608, 4, 3, 0)}
    };
}
