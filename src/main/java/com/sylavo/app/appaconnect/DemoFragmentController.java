/*
 * Drives demo mode. activateDemoMode adds one DMMFragment per entry in DemoInstrumentData to the
 * activity's scroll layout. A Handler loop then pushes a new simulated reading to every fragment
 * every 500 ms until deactivateDemoMode removes it. The shared mDemoIndex steps through the
 * DEMO_VALUE rows in lockstep for all devices. createDemoRecording separately seeds the database
 * with sample records from DemoRecordingData.
 */
package com.sylavo.app.appaconnect;

import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//This class control all the demo DMM Fragment inside the MainActivity scrollLayout container
public class DemoFragmentController {
    /**
     * Filled once by createDMMFragment in the same order as DemoInstrumentData.DEVICE_ADDRESS, so
     * position i pairs with demo device i.
     */
    private ArrayList<DMMFragment> mFragmentList = new ArrayList<>();
    private int mDemoIndex;
    private MainActivity mActivity;
    private static final int TIME_INTERVAL = 500;

    private Handler mDynamicDemoHandler = new Handler();
    private Runnable mDynamicDemoRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the loop without reposting when no activity has been set.
            if(mActivity == null){
                return;
            }

            for(int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++){
                DMMFragment fragment = mFragmentList.get(i);
                if(fragment != null){
                    ReadingInfo rd = new ReadingInfo();
                    rd.setFunctionIndex(DemoInstrumentData.FUNCTION_INDEX[i]);
                    rd.setScale(DemoInstrumentData.SCALE_INDEX[i]);
                    rd.setUnitIndex(DemoInstrumentData.UNIT_INDEX[i]);
                    // one step per tick for all devices
                    if(i == 0) mDemoIndex++;
                    // Wraps to 0 when the index reaches the length of this device's row; both rows
                    // hold 15 values, so after index 14 the next tick shows index 0.
                    if(mDemoIndex == DemoInstrumentData.DEMO_VALUE[i].length){
                        mDemoIndex = 0;
                    }
                    // activateDemoMode resets the index to 0 and the first tick increments it
                    // before use, so the first values shown are 2260 and 2505.
                    rd.setReading(DemoInstrumentData.DEMO_VALUE[i][mDemoIndex]);
                    fragment.setMainReading(rd);
                }
            }
            // Reposts itself, so the loop keeps running until deactivateDemoMode or
            // activateDemoMode removes the callback.
            mDynamicDemoHandler.postDelayed(this, TIME_INTERVAL);
        }
    };

    static void createDemoRecording(SQLiteDAO dao, MainActivity act){
        for(int i = 0; i < DemoRecordingData.demoInstrumentName.length; i++){
            String recordType = "";
            switch (DemoRecordingData.recordType[i]){
                case SQLiteDAO.LIST_TYPE_APP_RECORDED:
                    recordType = act.getString(R.string.recorded_by_app);
                    break;
                case SQLiteDAO.LIST_TYPE_DMM_DATA_LOG:
                    recordType = act.getString(R.string.data_log);
                    break;
                case SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE:
                    recordType = act.getString(R.string.auto_save);
                    break;
            }
            String recordName = String.format(Locale.getDefault(), "%s-%s", DemoRecordingData.demoInstrumentName[i], recordType);

            Date date = Calendar.getInstance().getTime();
            // Each record is dated 100232 ms after the previous one, so i = 2 gets now plus 200464
            // ms and every record has a distinct time.
            date.setTime(date.getTime() + ((long)i * 100232));
            SimpleDateFormat sdf = new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);

            // Readings are attached, one call each, under the ID returned for the new record.
            long recordID = dao.createNewRecord(recordName, DemoRecordingData.recordType[i], DemoRecordingData.timeOffset[i], sdf.format(date));

            for(int j = 0; j < DemoRecordingData.readings[i].length; j++){
                dao.attachRecordReading(recordID, DemoRecordingData.readings[i][j]);
            }
        }
    }

    void activateDemoMode(MainActivity act, DMMFragment.OnDMMFragmentInteractionListener listener, int lineChartRefreshSpeedIndex){
        mActivity = act;
        if(mActivity == null){
            return;
        }
        // Clearing pending callbacks first keeps a repeated activation from running two loops at
        // once.
        mDynamicDemoHandler.removeCallbacks(mDynamicDemoRunnable);
        // Fragments are created only on the first activation; later calls reuse them.
        if(mFragmentList.size() == 0){
            createDMMFragment(listener, lineChartRefreshSpeedIndex);
        }
        mDemoIndex = 0;
        mDynamicDemoHandler.post(mDynamicDemoRunnable);
    }

    void deactivateDemoMode(){
        mDynamicDemoHandler.removeCallbacks(mDynamicDemoRunnable);
    }

    void createDMMFragment(DMMFragment.OnDMMFragmentInteractionListener listener, int lineChartRefreshSpeedIndex){
        if(mActivity == null){
            return;
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // All demo fragments are added in one transaction, each tagged by its address, and
        // committed together at the end.
        FragmentTransaction ft = fm.beginTransaction();
        for(int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++){
            DMMFragment fragment = DMMFragment.newInstance(DemoInstrumentData.DEVICE_ADDRESS[i], DemoInstrumentData.DEVICE_NAME[i], listener, lineChartRefreshSpeedIndex, false);
            if(fragment != null){
                ft.add(R.id.scroll_Layout, fragment, DemoInstrumentData.DEVICE_ADDRESS[i]);
                ft.show(fragment);
                fragment.setDeviceModel(DemoInstrumentData.DEVICE_ID[i]);
                mFragmentList.add(fragment);
            }
        }
        ft.commit();
    }

    /**
     * Demo fragments are recognised only by matching one of the fixed demo addresses.
     */
    boolean isDemoDMMFragment(String address){
        for(int i = 0; i < DemoInstrumentData.DEVICE_ADDRESS.length; i++){
            if(DemoInstrumentData.DEVICE_ADDRESS[i].equals(address)){
                return true;
            }
        }
        return false;
    }
}
