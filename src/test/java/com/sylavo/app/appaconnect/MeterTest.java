/*
 * Runs each meter job end to end. setUp starts the service through TestHost, sets a StandInMeter
 * advertising at ADDRESS and opens the database. Each test then starts MainActivity, taps the
 * meter and works the DMMFragment tagged with that address. The helpers look that fragment up
 * again on every call, so they keep working after it is recreated and throw once it has been
 * removed. Meter-side settings such as function or log readings are set before connect, and later
 * changes are followed by idle time. Results are checked on screen, in SQLiteDAO, in toasts and in
 * the commands the meter received.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylavo.lib.ble.BLEFragment;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The meter jobs through MainActivity, Instrument_FragController, BLEService and APPADMMDevice,
 * with the stand-in meter at the other end of the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Kept from TestHost.prepare so cancelFromNotification can deliver intents to the same
     * BLEService.
     */
    private ServiceController<BLEService> mService;
    private StandInMeter mMeter;
    /**
     * Set by connect or by tests that start MainActivity themselves; lifecycle steps such as pause
     * and resume go through it.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private SQLiteDAO mDAO;

    @Before
    public void setUp() {
        mService = TestHost.prepare();
        mMeter = new StandInMeter(ADDRESS, "METER-1");
        mMeter.startAdvertising();
        mDAO = new SQLiteDAO(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mDAO.close();
    }

    /**
     * Leaves mController and mActivity set for the helpers below; returns the meter's fragment, or
     * null if none was added.
     */
    private DMMFragment connect() {
        mController = TestHost.startMainAndTapFirstMeter();
        mActivity = mController.get();
        return fragment();
    }

    private DMMFragment fragment() {
        return (DMMFragment) mActivity.getSupportFragmentManager().findFragmentByTag(ADDRESS);
    }

    /**
     * Throws a NullPointerException if the fragment is gone or has no view, and ClassCastException
     * if id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) fragment().getView().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return fragment().getView().findViewById(id).getVisibility();
    }

    /** Picks an entry of the meter's menu, as a user would. */
    private void menu(int label) {
        // The menu opens from the fragment's more button and the entry is picked by its shown
        // text, so label must be the string resource the dialog lists.
        fragment().getView().findViewById(R.id.moreButton).performClick();
        TestHost.pickDialogEntry(mActivity.getString(label));
    }

    private float lastChartValue() {
        // The chart series come from the fragment's saved state under YSeries and XSeries; an
        // empty series makes the index below -1 and throws.
        Bundle state = new Bundle();
        fragment().onSaveInstanceState(state);
        float[] ySeries = state.getFloatArray("YSeries");
        return ySeries[ySeries.length - 1];
    }

    @Test
    public void tappedMeterGetsAFragmentIsStoredAndReadsContinuously() {
        connect();

        assertFalse(TestHost.searchList(mActivity).isShown());
        assertNotNull(fragment());
        // The fragment must sit directly inside scroll_Layout.
        assertEquals(R.id.scroll_Layout, ((View) fragment().getView().getParent()).getId());
        BLEFragment bleFragment = (BLEFragment) mActivity.getSupportFragmentManager().findFragmentByTag(Instrument_FragController.TAG_BLE_FRAGMENT);
        assertTrue(bleFragment.findBTHandlerByAddress(ADDRESS) instanceof Instrument_FragController.DMMHandler);
        assertTrue(mMeter.isConnected());
        // APPADMMDevice asked for the information first
        assertEquals(0, mMeter.received.get(0)[2]);
        SQLiteDAO.Instrument instrument = mDAO.getInstruments(ADDRESS)[0];
        assertEquals(2, instrument.mModel);
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED, instrument.mStatus);
        // More than ten new commands in 1000 ms shows continuous reading is running.
        int commands = mMeter.received.size();
        TestHost.idle(1000);
        assertTrue(mMeter.received.size() > commands + 10);
    }

    @Test
    public void wrongDeviceAndConnectFailureRemoveTheFragmentAndSaySo() {
        // Without the meter service the connection is dropped, the instrument is stored as not
        // supported and the toast names the meter.
        mMeter.offersMeterService = false;
        connect();
        TestHost.idle(100);
        assertNull(fragment());
        assertFalse(mMeter.isConnected());
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED, mDAO.getInstruments(ADDRESS)[0].mStatus);
        assertEquals(mActivity.getString(R.string.not_supported_instrument, "METER-1"), ShadowToast.getTextOfLatestToast());

        // A selection whose address is no device goes through the same controller path and must
        // end with the fail-to-connect toast naming GHOST.
        mActivity.getDMM_FragController().onBLEDeviceSelected(new DeviceInformation("GHOST", "not an address"));
        TestHost.idle(100);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("not an address"));
        assertEquals(mActivity.getString(R.string.fail_to_connect, "GHOST"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveReadingShowsValueFunctionAndUnitAndMovesTheChart() {
        connect();
        // With no value set, the meter reads 12.34, and the last chart point follows it.
        assertEquals("12.34", text(R.id.textView_MainReading));
        assertEquals("V", text(R.id.textView_MainUnit));
        assertEquals("DC V", text(R.id.textView_MainFunction));
        assertEquals(12.34f, lastChartValue(), 0.001f);

        // The change shows within 200 ms: -500 on the meter side is expected as -5.00 on screen
        // and -5 in the chart.
        mMeter.value = -500;
        TestHost.idle(200);
        assertEquals("-5.00", text(R.id.textView_MainReading));
        assertEquals(-5f, lastChartValue(), 0.001f);
    }

    @Test
    public void harmonicsFunctionShowsTotalHarmonicDistortion() {
        mMeter.function = 57;
        mMeter.harmonics[0] = 1000;
        mMeter.harmonics[2] = 30;
        mMeter.harmonics[4] = 40;
        connect();
        // The expected 5.0 % matches sqrt(30² + 40²) / 1000 = 50 / 1000.
        assertEquals("5.0", text(R.id.textView_MainReading));
        assertEquals("%", text(R.id.textView_MainUnit));
        assertEquals("Harmonics", text(R.id.textView_MainFunction));
        // In this function the last command sent carries 0x1B as its third byte.
        assertEquals(0x1B, mMeter.received.get(mMeter.received.size() - 1)[2]);

        // After stopGettingReading, 1000 ms without a new command shows that polling has stopped.
        mActivity.getDMM_FragController().stopGettingReading(ADDRESS);
        TestHost.idle(100);
        int commands = mMeter.received.size();
        TestHost.idle(1000);
        assertEquals(commands, mMeter.received.size());

        // a reading of another function puts the live window back on the x axis
        fragment().setMainReading(new ReadingInfo(2, 1234, 1, 2, 0));
        Bundle state = new Bundle();
        fragment().onSaveInstanceState(state);
        assertEquals(state.getFloatArray("YSeries").length, state.getFloatArray("XSeries").length);
    }

    @Test
    public void recordingByAppStoresAReadingEveryNSecondsUntilStopped() {
        // PREF_RECORD_EVERY is stored as a string; "2" becomes the record's mTimeOffset of 2.
        TestHost.preferences().edit().putString(SystemReference.PREF_RECORD_EVERY, "2").commit();
        connect();
        menu(R.string.start_to_record);
        TestHost.answerDialog("bench");
        assertEquals(View.VISIBLE, visibility(R.id.recordingImage));
        // At one reading every 2 s, 5 s of recording is expected to store 2 readings; the 3 s idle
        // after stopping shows none is added later.
        TestHost.idle(5000);
        menu(R.string.stop_recording);
        TestHost.idle(3000);

        assertEquals(View.INVISIBLE, visibility(R.id.recordingImage));
        SQLiteDAO.RecordInfo record = mDAO.getRecordLists(-1).get(0);
        assertEquals("bench", record.mName);
        assertEquals(SQLiteDAO.LIST_TYPE_APP_RECORDED, record.mType);
        assertEquals(2, record.mTimeOffset);
        assertEquals(2, mDAO.getListReading(record.mID).size());
    }

    @Test
    public void dataLogDownloadBecomesARecordingOfItsReadings() {
        // dataLogRate 5 becomes the record's mTimeOffset.
        mMeter.dataLogRate = 5;
        mMeter.addDataLogReading(100, 1, 2, 2);
        mMeter.addDataLogReading(-250, 1, 2, 2);
        mMeter.addDataLogReading(4321, 4, 3, 12);
        connect();
        menu(R.string.download_data_log);
        // Download mode is on right after the menu pick and off again once the three entries are
        // stored, after which live reading resumes at 12.34.
        assertTrue(fragment().isDownloadMode());
        TestHost.idle(500);

        assertFalse(fragment().isDownloadMode());
        assertEquals("12.34", text(R.id.textView_MainReading));
        SQLiteDAO.RecordInfo record = mDAO.getRecordLists(-1).get(0);
        // Record names join the meter name with the log kind, here METER-1-Data log.
        assertEquals("METER-1-Data log", record.mName);
        assertEquals(SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, record.mType);
        assertEquals(5, record.mTimeOffset);
        java.util.ArrayList<com.sylavo.lib.protocol.ReadingInfo> readings = mDAO.getListReading(record.mID);
        assertEquals(3, readings.size());
        // Entries keep their order; the third, added with 4321, reads as 4.321 in DC mA.
        assertEquals(-250, readings.get(1).getReading());
        assertEquals("4.321", readings.get(2).getReadingString(mActivity));
        assertEquals("DC mA", readings.get(2).getFunctionString(mActivity));
    }

    @Test
    public void dataLogAskedForWhileRecordingGetsItsOwnRecording() {
        mMeter.addDataLogReading(100, 1, 2, 2);
        mMeter.addDataLogReading(-250, 1, 2, 2);
        connect();
        menu(R.string.start_to_record);
        TestHost.answerDialog("bench");
        TestHost.idle(2500);
        // The data log is asked for through the controller while the recording keeps running.
        mActivity.getDMM_FragController().startDownloadDataLog(ADDRESS, "METER-1");
        TestHost.idle(500);

        // The download becomes a record of its own: the data log is the first list and the bench
        // recording the second, with two readings each.
        SQLiteDAO.RecordInfo dataLog = mDAO.getRecordLists(-1).get(0);
        assertEquals("METER-1-Data log", dataLog.mName);
        assertEquals(2, mDAO.getListReading(dataLog.mID).size());
        assertEquals(2, mDAO.getListReading(mDAO.getRecordLists(-1).get(1).mID).size());
    }

    @Test
    public void meterDisconnectedWhileItsDownloadWaitsIsRemoved() {
        // Unlike connect, this passes 0 and does no idling before the menu picks, so the
        // disconnect arrives while the download request still waits.
        mController = TestHost.startMainAndTapFirstMeter(0);
        mActivity = mController.get();
        // asked for before the meter can take commands
        menu(R.string.download_data_log);
        menu(R.string.disconnect);
        TestHost.idle(100);
        assertNull(fragment());
        assertFalse(mMeter.isConnected());
    }

    @Test
    public void emptyDataLogIsShownAsErrorAndLeavesNoRecording() {
        connect();
        menu(R.string.download_data_log);
        TestHost.idle(500);
        // An empty data log ends download mode with the error toast and stores nothing, so
        // getRecordLists returns null rather than an empty list.
        assertFalse(fragment().isDownloadMode());
        assertEquals(mActivity.getString(R.string.no_recording_download_process_is_terminated), ShadowToast.getTextOfLatestToast());
        assertNull(mDAO.getRecordLists(-1));
    }

    @Test
    public void autoSaveDownloadBecomesARecordingOfItsReadings() {
        mMeter.addAutoSaveReading(1500, 1, 2, 1);
        mMeter.addAutoSaveReading(1499, 1, 2, 1);
        connect();
        menu(R.string.download_auto_save);
        TestHost.idle(500);

        assertFalse(fragment().isDownloadMode());
        SQLiteDAO.RecordInfo record = mDAO.getRecordLists(-1).get(0);
        assertEquals("METER-1-Auto save", record.mName);
        assertEquals(SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, record.mType);
        assertEquals(2, mDAO.getListReading(record.mID).size());
    }

    @Test
    public void downloadStopsFromTheMenuAndNotificationsCancelDownloadAndRecording() {
        // A hundred entries keep the download running long enough to stop it part way.
        for (int i = 0; i < 100; i++) {
            mMeter.addDataLogReading(i, 1, 0, 2);
        }
        connect();
        menu(R.string.download_data_log);
        TestHost.idle(100);
        menu(R.string.stop_downloading);
        assertFalse(fragment().isDownloadMode());
        TestHost.idle(300);
        // The entries received before the stop are kept as a record, fewer than 100.
        assertTrue(mDAO.getListReading(mDAO.getRecordLists(-1).get(0).mID).size() < 100);
        assertEquals("12.34", text(R.id.textView_MainReading));

        menu(R.string.download_data_log);
        TestHost.idle(100);
        // The second download is cancelled through the notification's action instead of the menu.
        cancelFromNotification();
        assertFalse(fragment().isDownloadMode());
        assertEquals("12.34", text(R.id.textView_MainReading));

        menu(R.string.start_to_record);
        TestHost.answerDialog("bench");
        TestHost.idle(1500);
        // The same notification action also ends an app recording and hides its icon.
        cancelFromNotification();
        assertEquals(View.INVISIBLE, visibility(R.id.recordingImage));
    }

    private void cancelFromNotification() {
        // Takes the first notification and its first action, so it depends on that notification
        // being the active download or recording.
        android.app.NotificationManager manager = (android.app.NotificationManager) mActivity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        android.content.Intent intent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Delivers the action's saved intent to the same BLEService as a start command, with flags
        // 0 and start id 1.
        mService.withIntent(intent).startCommand(0, 1);
        TestHost.idle(300);
    }

    @Test
    public void renamedMeterIsStoredAndShown() {
        connect();
        menu(R.string.rename);
        TestHost.answerDialog("Bench meter");
        // The new name is shown and stored for ADDRESS without any idle time.
        assertEquals("Bench meter", text(R.id.textView_DmmName));
        assertEquals("Bench meter", mDAO.getInstruments(ADDRESS)[0].mName);
    }

    @Test
    public void bluetoothNameIsWrittenToTheMeter() {
        connect();
        // Unlike rename, this writes the name to the meter itself as well as to the database.
        mActivity.getDMM_FragController().setBluetoothDeviceName(ADDRESS, "NEW-NAME");
        TestHost.idle(100);
        assertEquals("NEW-NAME", mMeter.getName());
        assertEquals("NEW-NAME", mDAO.getInstruments(ADDRESS)[0].mName);
    }

    @Test
    public void lineChartTogglesAndFollowsTheRefreshSpeed() {
        connect();
        menu(R.string.hide_line_chart);
        assertEquals(View.GONE, visibility(R.id.DMMchart));
        menu(R.string.show_line_chart);
        assertEquals(View.VISIBLE, visibility(R.id.DMMchart));

        // A refresh speed of "2" takes effect on pause and resume and is expected to give 31 x
        // entries.
        TestHost.preferences().edit().putString(SystemReference.PREF_REFRESH_SPEED, "2").commit();
        mController.pause().resume();
        Bundle state = new Bundle();
        fragment().onSaveInstanceState(state);
        assertEquals(31, state.getFloatArray("XSeries").length);
    }

    @Test
    public void disconnectFromTheMenuRemovesTheMeter() {
        connect();
        menu(R.string.disconnect);
        TestHost.idle(100);
        assertNull(fragment());
        assertFalse(mMeter.isConnected());
    }

    @Test
    public void droppedMeterIsConnectedAgainWhenReconnectionIsOn() {
        TestHost.preferences().edit().putBoolean(SystemReference.PREF_RECONNECTION, true).commit();
        connect();
        mMeter.drop();
        TestHost.idle(0);
        // Right after the drop the reading line shows the disconnected text; within 500 ms the
        // link is back and live values return.
        assertEquals(mActivity.getString(R.string.the_instrument_disconnected), text(R.id.textView_MainReading));
        TestHost.idle(500);
        assertTrue(mMeter.isConnected());
        assertEquals("12.34", text(R.id.textView_MainReading));
    }

    @Test
    public void droppedMeterIsRemovedOnResumeWhenReconnectionIsOff() {
        connect();
        mMeter.drop();
        TestHost.idle(500);
        assertFalse(mMeter.isConnected());
        // With reconnection off, the fragment of a dropped meter stays until the activity resumes,
        // and only then is removed.
        assertNotNull(fragment());
        mController.pause().resume();
        TestHost.idle(0);
        assertNull(fragment());
    }

    @Test
    public void meterStillConnectedGetsItsFragmentBackInANewActivity() {
        connect();
        menu(R.string.start_to_record);
        TestHost.answerDialog("bench");
        // Destroying the activity leaves the meter connected, so the connection outlives it in the
        // service.
        mController.pause().stop().destroy();
        TestHost.idle(100);
        assertTrue(mMeter.isConnected());

        mController = TestHost.startMain();
        mActivity = mController.get();
        // The new activity gets the fragment back within 1500 ms, with the live reading and the
        // recording icon still on.
        TestHost.idle(1500);
        assertNotNull(fragment());
        assertEquals("12.34", text(R.id.textView_MainReading));
        assertEquals(View.VISIBLE, visibility(R.id.recordingImage));
    }

    @Test
    public void sharedScreenIsAPngServedByTheProvider() throws Exception {
        connect();
        menu(R.string.share_screen_section);
        // The share intent is the next activity started; its content must begin with the PNG
        // signature, byte 0x89 followed by PNG.
        String png = TestHost.sharedContent(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("\u0089PNG", png.substring(0, 4));
    }
}
