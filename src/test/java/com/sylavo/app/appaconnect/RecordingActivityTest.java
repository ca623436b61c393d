/*
 * Drives RecordingActivity in Robolectric against the app database, which setUp opens through
 * SQLiteDAO and tearDown closes. Each test stores recordings with record(), starts the activity
 * with start(), and then works it through the item menu of the recording list, the options menu
 * and dialogs via TestHost. Afterwards it checks both the rows shown and what the DAO holds. Rows
 * are read by asking the list adapter for a new view, so no layout pass is needed.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    private static final String DATE = "Mon Jan 05 10:20:30 UTC 2026";

    private SQLiteDAO mDAO;
    private RecordingActivity mActivity;

    @Before
    public void setUp() {
        ProtocolString.setReadingInfo();
        mDAO = new SQLiteDAO(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mDAO.close();
    }

    /** A recording of DC V readings of 1.00, 1.01, ... V. */
    private long record(String name, int type, int timeOffset, int readings) {
        // Returns the new record ID so tests can query the DAO for it afterwards.
        long id = mDAO.createNewRecord(name, type, timeOffset, DATE);
        for (int i = 0; i < readings; i++) {
            mDAO.attachRecordReading(id, new ReadingInfo(2, 100 + i, 1, 2, 0));
        }
        return id;
    }

    private ListView list(int id) {
        return mActivity.findViewById(id);
    }

    private String row(int listId, int position, int textId) {
        ListView list = list(listId);
        // A null convertView makes the adapter build the row view afresh, and the text is read
        // from the child with the given ID.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /**
     * Kept so a test can recreate the same activity later.
     */
    private ActivityController<RecordingActivity> mController;

    private void start() {
        mController = Robolectric.buildActivity(RecordingActivity.class).setup();
        mActivity = mController.get();
        // Idling once lets work posted during setup finish before any check.
        TestHost.idle(0);
    }

    /** Taps a recording and picks an entry of its menu. */
    private void menu(int position, int label) {
        // The position doubles as the item ID. The tap opens the recording's menu, where the entry
        // whose text matches the given label is picked.
        list(R.id.recordlist_listView).performItemClick(null, position, position);
        TestHost.pickDialogEntry(mActivity.getString(label));
    }

    @Test
    public void openingListsTheRecordingsAndClearsTheNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before start must be gone once the activity opens.
        manager.notify(1, new Notification());
        record("first", SQLiteDAO.LIST_TYPE_APP_RECORDED, 1, 1);
        record("second", SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, 5, 1);
        start();

        assertEquals(2, list(R.id.recordlist_listView).getCount());
        // Newest first: the record made last sits at position 0, and its data-log type reads Data
        // log.
        assertEquals("second", row(R.id.recordlist_listView, 0, R.id.record_name));
        assertEquals("Data log", row(R.id.recordlist_listView, 0, R.id.record_type));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void showRecordingListsItsReadingsWithTheirTimeOffsets() {
        record("log", SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, 75, 3);
        start();
        menu(0, R.string.show_recording);

        assertEquals(3, list(R.id.records_listView).getCount());
        // Row 1 is the second reading, one 75-second step in, so it shows 75 s as 0:01:15 with a
        // leading space. Row 2 is 102 at two decimals, printed 1.02 followed by the unit V.
        assertEquals(" 0:01:15", row(R.id.records_listView, 1, R.id.records_timeoffset));
        assertEquals("1.02V", row(R.id.records_listView, 2, R.id.records_reading));

        // After recreation the opened recording and its offsets must still be on screen.
        mActivity = mController.recreate().get();
        TestHost.idle(0);
        assertEquals(" 0:01:15", row(R.id.records_listView, 1, R.id.records_timeoffset));
    }

    @Test
    public void homeLeavesARecordingForTheListOnlyOnce() {
        record("log", SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, 75, 3);
        start();
        menu(0, R.string.show_recording);
        // Home from an open recording goes back to the list. A second home, with no recording
        // open, must not finish the activity.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        TestHost.idle(0);
        assertTrue(list(R.id.recordlist_listView).isShown());
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        TestHost.idle(0);
        assertFalse(mActivity.isFinishing());

        // the same after deleting all recordings from an open recording
        menu(0, R.string.show_recording);
        deleteAll();
        assertTrue(list(R.id.recordlist_listView).isShown());
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        TestHost.idle(0);
        assertFalse(mActivity.isFinishing());
    }

    private void deleteAll() {
        // Confirms the delete-all dialog through its positive button, then idles so the list can
        // refresh.
        shadowOf(mActivity).clickMenuItem(R.id.action_delete_all_recordings);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
    }

    @Test
    public void renameRefusesAnEmptyName() {
        long id = record("old", SQLiteDAO.LIST_TYPE_APP_RECORDED, 1, 1);
        start();
        menu(0, R.string.rename);
        // An empty answer must leave the stored name unchanged, while a real name reaches both the
        // database and the row.
        TestHost.answerDialog("");
        assertEquals("old", mDAO.getRecordLists(id).get(0).mName);

        menu(0, R.string.rename);
        TestHost.answerDialog("new");
        assertEquals("new", mDAO.getRecordLists(id).get(0).mName);
        assertEquals("new", row(R.id.recordlist_listView, 0, R.id.record_name));
    }

    @Test
    public void deleteRemovesOneRecordingAndDeleteAllTheRest() {
        long first = record("first", SQLiteDAO.LIST_TYPE_APP_RECORDED, 1, 2);
        record("second", SQLiteDAO.LIST_TYPE_APP_RECORDED, 1, 2);
        record("third", SQLiteDAO.LIST_TYPE_APP_RECORDED, 1, 2);
        start();
        // Position 2 is the oldest record, first, because the list is newest first. Deleting it
        // removes its list entry and its readings.
        menu(2, R.string.delete);
        assertEquals(2, list(R.id.recordlist_listView).getCount());
        assertNull(mDAO.getRecordLists(first));
        assertNull(mDAO.getListReading(first));

        deleteAll();
        assertEquals(0, list(R.id.recordlist_listView).getCount());
        // getRecordLists(-1) asks for every record, and null means none are left.
        assertNull(mDAO.getRecordLists(-1));
    }

    @Test
    public void csvIsSavedOnceStoragePermissionIsGranted() throws Exception {
        // The save runs only after the write permission is granted, and the file lands in the
        // app's external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record("bench", SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, 0, 2);
        start();
        menu(0, R.string.save_csv_file_to_device_storage);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        File[] files = mActivity.getExternalFilesDir(null).listFiles();
        assertEquals(1, files.length);
        // Three lines: the header and one per reading.
        assertEquals(3, Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8).size());
        assertEquals(mActivity.getString(R.string.csv_file_saved, files[0].getName()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedCsvReadsBackThroughTheProvider() throws Exception {
        record("bench", SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, 0, 2);
        start();
        menu(0, R.string.share_csv_file);
        // The share intent's content is read back through the provider. Auto-save recordings carry
        // no time column.
        String csv = TestHost.sharedContent(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("\"Index\",\"Function\",\"Reading\",\"Unit\"\n\"1\",\"DC V\",\"1.00\",\"V\"\n\"2\",\"DC V\",\"1.01\",\"V\"\n", csv);
    }
}
