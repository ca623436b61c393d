/*
 * Hosts the recording list and the detail view for one recording, and serves as the data layer
 * behind both: every listener call ends in SQLiteDAO. The list fragment is added once, on first
 * creation. Showing a recording hides the list and adds RecordsFragment in a back-stack
 * transaction, and back or the home button pops that transaction to bring the list back.
 * mListHidden tracks which of the two is on screen and is saved, together with mTargetedRecordID,
 * across recreation. CSV export writes a file through CSVFileContentProvider, either to external
 * storage after a permission check on API 23 and up, or to a cache path shared through a content
 * URI.
 */
package com.sylavo.app.appaconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.sylavo.app.appaconnect.SQLiteDAO.RecordInfo;
import com.sylavo.lib.protocol.ReadingInfo;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class RecordingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        RecordListFragment.OnRecordListFragmentInteractionListener, RecordsFragment.OnRecordsFragmentInteractionListener,
        ActivityCompat.OnRequestPermissionsResultCallback{

    private static final String LIST_HIDDEN_STATUS = "ListHiddenStatus";
    private static final String LIST_TARGETED_RECORD_ID = "ListTargetedRecordID";
    /**
     * Request code echoed back to onRequestPermissionsResult to identify this storage request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;

    /**
     * Back-stack entry name, also used to pop the detail view when all recordings are deleted.
     */
    private static final String BACK_STACK_SHOW_RECORDS = "ShowRecordsFragment";
    /**
     * Tags let both fragments be found again after the activity is recreated.
     */
    private static final String TAG_RECORD_LIST_FRAGMENT = RecordListFragment.class.getSimpleName();
    private static final String TAG_RECORDS_FRAGMENT = RecordsFragment.class.getSimpleName();

    /**
     * True while RecordsFragment is shown over the hidden list; it decides whether the home button
     * acts as back.
     */
    private Boolean mListHidden = false;
    /**
     * Record whose CSV save is waiting for the permission result.
     */
    private long mTargetedRecordID;
    private SQLiteDAO mSQLiteDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProtocolString.setReadingInfo();

        setContentView(R.layout.activity_recording);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The logo is looked up by resource name at runtime; when no resource has that name the
        // call returns 0 and the default title bar stays.
        int iconId = getResources().getIdentifier("drawable_logo", "drawable", getPackageName());
        if (iconId != 0) {
            Drawable iconDrawable = getResources().getDrawable(iconId);
            getSupportActionBar().setBackgroundDrawable(iconDrawable);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSQLiteDAO = new SQLiteDAO(getApplicationContext());

        FragmentManager fm = getSupportFragmentManager();
        // The list is added only on first creation; on recreation the fragment manager restores
        // it, and adding it again would create a duplicate.
        if(savedInstanceState == null) {
            RecordListFragment recordListFragment = new RecordListFragment();
            fm.beginTransaction().add(R.id.content_recording, recordListFragment, TAG_RECORD_LIST_FRAGMENT).commit();
        }else{
            mListHidden = savedInstanceState.getBoolean(LIST_HIDDEN_STATUS);
            mTargetedRecordID = savedInstanceState.getLong(LIST_TARGETED_RECORD_ID);

            // If the list was hidden behind a detail view it is hidden again. If it cannot be
            // found, the flag is cleared so the home button is not treated as back.
            if(mListHidden){
                RecordListFragment recordListFragment = (RecordListFragment)fm.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);
                if(recordListFragment != null){
                    fm.beginTransaction().hide(recordListFragment).commit();
                }else{
                    mListHidden = false;
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening this screen removes every notification the app has posted.
        notificationManager.cancelAll();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LIST_HIDDEN_STATUS, mListHidden);
        outState.putLong(LIST_TARGETED_RECORD_ID, mTargetedRecordID);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The default back handling pops the detail transaction when there is one, which makes
            // the list visible again, so the flag is cleared.
            super.onBackPressed();
            mListHidden = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mSQLiteDAO == null)
            return false;
        // The menu, which holds delete-all, is inflated only when the DAO returns a non-null list.
        // Each invalidateOptionsMenu call reruns this check.
        ArrayList<RecordInfo> recordInfo = mSQLiteDAO.getRecordLists(-1);
        if(recordInfo != null)
            getMenuInflater().inflate(R.menu.menu_recordinglist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button works as back only while the detail view is shown; otherwise the event
        // falls through to the superclass.
        if (id == android.R.id.home && mListHidden) {
            super.onBackPressed();
            mListHidden = false;
            return true;
        }

        if (id == R.id.action_delete_all_recordings) {

            String title = getString(R.string.delete_all_recordings);
            String description = getString(R.string.warning_delete_all_recordings);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(description)
                    .setPositiveButton(getString(R.string.delete), (dialog, which) -> {
                        // After all records are deleted, an open detail fragment is removed and
                        // the list is shown. The back-stack entry is popped inclusively so that
                        // back cannot bring the detail view back.
                        mSQLiteDAO.removeAllRecord();

                        FragmentManager fm = getSupportFragmentManager();
                        RecordListFragment recordListFragment = (RecordListFragment) fm.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);
                        RecordsFragment recordsFragment = (RecordsFragment) fm.findFragmentByTag(TAG_RECORDS_FRAGMENT);

                        if (recordsFragment != null) {
                            fm.beginTransaction().remove(recordsFragment).show(recordListFragment).commit();
                            fm.popBackStack(BACK_STACK_SHOW_RECORDS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            mListHidden = false;
                        }

                        recordListFragment.updateRecordInformations();

                        // Rebuilds the options menu, since it depends on what the database now
                        // holds.
                        invalidateOptionsMenu();
                    })
                    .setNegativeButton(getString(R.string.cancel), null).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // No navigation item has its own action; every selection only closes the drawer.
        switch (id){
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public ArrayList<RecordInfo> getRecordInformations() {
        // Uses the same -1 argument as onCreateOptionsMenu, so the list and the menu check read
        // the same query.
        return mSQLiteDAO.getRecordLists(-1);
    }

    @Override
    public void showRecords(long ID, int timeOffsetMS) {
        FragmentManager fm = getSupportFragmentManager();
        RecordListFragment recordListFragment = (RecordListFragment)fm.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);
        RecordsFragment recordsFragment = (RecordsFragment) fm.findFragmentByTag(TAG_RECORDS_FRAGMENT);

        // An existing RecordsFragment is pointed at the new record instead of being replaced.
        if(recordsFragment == null)
            recordsFragment = RecordsFragment.newInstance(ID, timeOffsetMS);
        else
            recordsFragment.setRecordListID(ID, timeOffsetMS);

        mListHidden = true;

        // Hiding instead of removing keeps the list fragment alive. addToBackStack lets back undo
        // the hide and the add together.
        fm.beginTransaction().hide(recordListFragment).
                add(R.id.content_recording, recordsFragment, TAG_RECORDS_FRAGMENT).addToBackStack(BACK_STACK_SHOW_RECORDS).commit();
    }

    @Override
    public void renameRecord(long ID, String newName) {
        // Only the database is updated here; the list fragment renames its own copy.
        mSQLiteDAO.updateRecordName(ID, newName);
    }

    @Override
    public void removeRecord(long ID) {
        mSQLiteDAO.removeRecord(ID);

        // The options menu is rebuilt because whether it is inflated depends on the records left.
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            // On a grant, the save is retried for the ID stored by checkStoragePermission; a
            // denial drops the request with no message.
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                    saveRecordsToExternal_CSVfile(mTargetedRecordID);
                }
            }
        }
    }
    /**
     * On OK it opens this app's page in the system settings so the user can grant storage access
     * by hand.
     */
    void createPermissionExplanationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name))
                .setMessage(getString(R.string.no_storage_permission))
                .setPositiveButton(R.string.ok, (dialog, which) -> {

                    Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                    myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myAppSettings);

                })
                .show();
    }

    /**
     * Below API 23 it returns true at once. When write access is missing and no rationale is due,
     * it requests permission, stores ID for the retry and returns false so the caller stops. In
     * the rationale case it shows the explanation dialog instead, and also returns false.
     */
    private boolean checkStoragePermission(final long ID){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(writePermissionCheck != PackageManager.PERMISSION_GRANTED){
                // Should we show an explanation?
                boolean review = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                if (!review) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    mTargetedRecordID = ID;
                    return false;
                } else {
                    createPermissionExplanationDialog();
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void saveRecordsToExternal_CSVfile(long ID) {

        if(!checkStoragePermission(ID)){
            return;
        }

        CSVFileContentProvider contentProvider = new CSVFileContentProvider(mSQLiteDAO, ID, this);

        File newFilePath;

        // From API 29 the file goes to the app-specific external folder. Below that it goes into
        // an app_dir subfolder of public storage, which must be mounted and writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            newFilePath = getExternalFilesDir(null);
        }else{
            File extStorageDir = Environment.getExternalStorageDirectory();

            String state = Environment.getExternalStorageState();

            boolean writable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (extStorageDir.canWrite()) {
                    writable = true;
                }
            }

            if (!writable) {
                return;
            }

            newFilePath = new File(extStorageDir.getAbsolutePath() + File.separator + getString(R.string.app_dir));
            if(newFilePath != null && !newFilePath.exists()){
                // The folder is created when missing; if that fails the save stops without a
                // message.
                if(!newFilePath.mkdirs()){
                    return;
                }
            }
        }

        File newFile = new File(newFilePath, contentProvider.getFileName());

        // An old file with the same name is deleted so CreateFile starts from nothing.
        if(newFile != null && newFile.exists()){
            newFile.delete();
        }

        try {
            if(contentProvider.CreateFile(newFile)) {
                // The toast appears only when CreateFile returns true; exceptions are only logged.
                String strSaved = String.format(getString(R.string.csv_file_saved), contentProvider.getFileName());
                Toast.makeText(this, strSaved, Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shareRecords_CSVfile(long ID) {
        CSVFileContentProvider contentProvider = new CSVFileContentProvider(mSQLiteDAO, ID, this);

        // The file is written at the path CachedFileProvider gives for its name, and the shared
        // URI uses the same name under SystemReference's authority.
        String fullPath = CachedFileProvider.getFullFilePath(this, contentProvider.getFileName());
        File newFile= new File(fullPath);
        if(newFile != null && newFile.exists()){
            newFile.delete();
        }

        try {
            if(contentProvider.CreateFile(newFile)) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("application/csv");

                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + contentProvider.getFileName()));

                // The chooser lets the user pick the receiving app each time.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_csv_file)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<ReadingInfo> getRecords(long ID) {
        // Called by RecordsFragment to load the readings of one record by ID.
        return mSQLiteDAO.getListReading(ID);
    }

    /**
     * Maps stored type codes to labels, so 1 gives the data_log string; any other code outside 0
     * to 2 gives an empty string.
     */
    public String getRecordTypeString(int type){
        switch(type) {
            case SQLiteDAO.LIST_TYPE_APP_RECORDED:
                return getString(R.string.record_by_app);
            case SQLiteDAO.LIST_TYPE_DMM_DATA_LOG:
                return getString(R.string.data_log);
            case SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE:
                return getString(R.string.auto_save);
        }
        return "";
    }

}
