/*
 * Locale and time zone are pinned to US and UTC in setUp and put back in tearDown, since CSV
 * dates, times and decimal marks depend on them. Fragment tests start MainActivity through
 * TestHost, add a DMMFragment with commitNow and read the chart range back through
 * onSaveInstanceState. Database tests share one SQLiteDAO that setUp opens and tearDown closes.
 * CSV tests write a file into the cache directory and read its lines back.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The rules under the jobs: the chart's y range, the meter menu, SQLite and the CSV files. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String DATE = "Mon Jan 05 10:20:30 UTC 2026";

    /**
     * Captured when the test object is built, before setUp changes them, so tearDown can restore
     * them.
     */
    private final Locale mLocale = Locale.getDefault();
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private SQLiteDAO mDAO;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ProtocolString.setReadingInfo();
        mDAO = new SQLiteDAO(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mDAO.close();
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mTimeZone);
    }

    /** A meter fragment in MainActivity; a demo address keeps it without a Bluetooth device. */
    private DMMFragment meterFragment(MainActivity activity, int modelID) {
        String address = DemoInstrumentData.DEVICE_ADDRESS[0];
        DMMFragment fragment = DMMFragment.newInstance(address, "METER", activity.getDMM_FragController(), 1, false);
        // commitNow attaches the fragment and builds its view at once, so setDeviceModel and the
        // menu button work straight after.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.scroll_Layout, fragment, address).commitNow();
        fragment.setDeviceModel(modelID);
        return fragment;
    }

    private static float[] yRange(DMMFragment fragment) {
        Bundle state = new Bundle();
        // The range is read from the fragment's saved state under the keys MinPlotY and MaxPlotY.
        fragment.onSaveInstanceState(state);
        return new float[]{state.getFloat("MinPlotY"), state.getFloat("MaxPlotY")};
    }

    @Test
    public void chartYRangeMovesOnlyWhenReadingsLeaveTheirBand() {
        TestHost.prepare();
        DMMFragment fragment = meterFragment(TestHost.startMain().get(), 2);
        // A first reading of 5.00 V must open a range from 3.9 to 6.1.
        fragment.setMainReading(new ReadingInfo(2, 500, 1, 2, 0));
        float[] range = yRange(fragment);
        assertEquals(3.9f, range[0], 0.001f);
        assertEquals(6.1f, range[1], 0.001f);

        // 5.50 lies inside the band, so the top stays at 6.1. 5.60 does not, so the top moves to
        // 6.7 while the bottom stays at 3.9.
        fragment.setMainReading(new ReadingInfo(2, 550, 1, 2, 0));
        assertEquals(6.1f, yRange(fragment)[1], 0.001f);
        fragment.setMainReading(new ReadingInfo(2, 560, 1, 2, 0));
        assertEquals(6.7f, yRange(fragment)[1], 0.001f);
        assertEquals(3.9f, yRange(fragment)[0], 0.001f);

        // a new function starts a flat window around its first reading
        fragment.setMainReading(new ReadingInfo(10, 25000, 3, 3, 0));
        range = yRange(fragment);
        assertEquals(14f, range[0], 0.001f);
        assertEquals(36f, range[1], 0.001f);
    }

    private static List<String> menuEntries(DMMFragment fragment) {
        // Taps the more button and reads each entry of the latest dialog's list as text.
        fragment.getView().findViewById(R.id.moreButton).performClick();
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add((String) items.getItemAtPosition(i));
        }
        return entries;
    }

    @Test
    public void meterMenuOffersTheDownloadsItsModelHas() {
        TestHost.prepare();
        MainActivity activity = TestHost.startMain().get();
        DMMFragment fragment = meterFragment(activity, 2);
        String dataLog = activity.getString(R.string.download_data_log);
        String autoSave = activity.getString(R.string.download_auto_save);
        // Model 2 offers both downloads, model 9 only the data log and model 18 neither. In
        // download mode the menu holds exactly stop and disconnect.
        assertEquals(true, menuEntries(fragment).containsAll(List.of(dataLog, autoSave)));
        fragment.setDeviceModel(9);
        assertEquals(List.of(true, false), List.of(menuEntries(fragment).contains(dataLog), menuEntries(fragment).contains(autoSave)));
        fragment.setDeviceModel(18);
        assertEquals(List.of(false, false), List.of(menuEntries(fragment).contains(dataLog), menuEntries(fragment).contains(autoSave)));
        fragment.switchToDownloadMode();
        assertEquals(List.of(activity.getString(R.string.stop_downloading), activity.getString(R.string.disconnect)), menuEntries(fragment));
    }

    @Test
    public void recordsNeedAKnownTypeANameADateAndNoNegativeOffset() {
        // Each call breaks one rule: type 3, a negative offset, an empty name or an empty date.
        // Each must return -1 and store nothing.
        assertEquals(-1, mDAO.createNewRecord("name", 3, 0, DATE));
        assertEquals(-1, mDAO.createNewRecord("name", 0, -1, DATE));
        assertEquals(-1, mDAO.createNewRecord("", 0, 0, DATE));
        assertEquals(-1, mDAO.createNewRecord("name", 0, 0, ""));
        assertNull(mDAO.getRecordLists(-1));
        mDAO.removeAllRecord();

        long first = mDAO.createNewRecord("first", 1, 0, DATE);
        long second = mDAO.createNewRecord("second", 2, 0, DATE);
        mDAO.attachRecordReading(first, new ReadingInfo(2, 1, 1, 0, 0));
        // getRecordLists(-1) lists every record newest first, so second comes before first.
        assertEquals(List.of(second, first), List.of(mDAO.getRecordLists(-1).get(0).mID, mDAO.getRecordLists(-1).get(1).mID));
        mDAO.removeAllRecord();
        assertNull(mDAO.getRecordLists(-1));
        // Removing all records also removes their readings.
        assertNull(mDAO.getListReading(first));
    }

    @Test
    public void instrumentsKeepNameModelAndStatusAndOldDatabasesAreUpgraded() {
        mDAO.addInstrument("A", "meter", 0, SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
        // Setting a model ID marks the instrument as supported.
        mDAO.updateInstrumentModelID("A", 6);
        SQLiteDAO.Instrument instrument = mDAO.getInstruments("A")[0];
        assertEquals(6, instrument.mModel);
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED, instrument.mStatus);
        // Renaming an unknown address returns false and adds nothing.
        assertEquals(false, mDAO.updateInstrumentName("B", "none"));
        assertNull(mDAO.getInstruments("B"));
        // The DAO is closed before its file is deleted and rebuilt as an old database.
        mDAO.close();

        // a version 1 database has no status column; its instruments become supported
        File file = RuntimeEnvironment.getApplication().getDatabasePath("MySQLite.db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE InstrumentTable (BTAddress TEXT, Name TEXT, Model INTEGER)");
        old.execSQL(SQLiteDAO.RECORD_LIST_TABLE_CREATE_SQL_STRING);
        old.execSQL(SQLiteDAO.RECORD_DATA_TABLE_CREATE_SQL_STRING);
        ContentValues values = new ContentValues();
        values.put("BTAddress", "C");
        values.put("Name", "old meter");
        values.put("Model", 2);
        old.insert("InstrumentTable", null, values);
        // Version 1 is set by hand so the next SQLiteDAO opens the file as an upgrade.
        old.setVersion(1);
        old.close();
        mDAO = new SQLiteDAO(RuntimeEnvironment.getApplication());
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED, mDAO.getInstruments("C")[0].mStatus);
    }

    private List<String> csv(long id) throws Exception {
        // The provider names the file, and CreateFile writes the CSV for that record into the
        // cache directory.
        CSVFileContentProvider provider = new CSVFileContentProvider(mDAO, id, RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), provider.getFileName());
        provider.CreateFile(file);
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private long record(String name, int type, int timeOffset) {
        long id = mDAO.createNewRecord(name, type, timeOffset, DATE);
        // Two DC V readings at two decimals: 1.00 and 1.50 V.
        mDAO.attachRecordReading(id, new ReadingInfo(2, 100, 1, 2, 0));
        mDAO.attachRecordReading(id, new ReadingInfo(2, 150, 1, 2, 0));
        return id;
    }

    @Test
    public void csvColumnsFollowTheRecordType() throws Exception {
        // App recordings carry a date and a time, each row advancing by the offset: the second row
        // is 2 s after the record's 10:20:30.
        assertEquals(List.of("\"Index\",\"Date\",\"Time\",\"Function\",\"Reading\",\"Unit\"",
                        "\"1\",\"1/5/26\",\"10:20:30\",\"DC V\",\"1.00\",\"V\"",
                        "\"2\",\"1/5/26\",\"10:20:32\",\"DC V\",\"1.50\",\"V\""),
                csv(record("by app", SQLiteDAO.LIST_TYPE_APP_RECORDED, 2)));
        // Data-log rows show the reading's seconds as index × offset: 0 and 5.
        assertEquals(List.of("\"Index\",\"Time (s)\",\"Function\",\"Reading\",\"Unit\"",
                        "\"1\",\"0\",\"DC V\",\"1.00\",\"V\"",
                        "\"2\",\"5\",\"DC V\",\"1.50\",\"V\""),
                csv(record("log", SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, 5)));
        assertEquals(List.of("\"Index\",\"Function\",\"Reading\",\"Unit\"",
                        "\"1\",\"DC V\",\"1.00\",\"V\"",
                        "\"2\",\"DC V\",\"1.50\",\"V\""),
                csv(record("saved", SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, 0)));
    }

    @Test
    public void csvFileNameComesFromNameAndDateAndDecimalCommaSwitchesTheSeparator() throws Exception {
        long id = record("bench/1:a", SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, 0);
        // Slash and colon in the name turn into underscores, and the record's date and time are
        // appended with underscores.
        assertEquals("bench_1_a_2026_01_05_10_20_30.csv",
                new CSVFileContentProvider(mDAO, id, RuntimeEnvironment.getApplication()).getFileName());
        // With a decimal comma the separator switches to a semicolon, so 1.50 becomes 1,00 in the
        // first row and fields are split by semicolons.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("\"1\";\"DC V\";\"1,00\";\"V\"", csv(id).get(1));
    }
}
