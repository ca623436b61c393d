/*
 * Shows the stored recordings as a list and lets the user act on one of them through a dialog menu
 * that opens on tap. The hosting RecordingActivity supplies the list through getRecordInformations
 * and carries out each action by record ID. getActivity() is cast to that type in several places,
 * so the fragment only works inside it. The adapter keeps its own copy of the RecordInfo list. An
 * action that changes data first calls the listener, then patches that copy by list position and
 * calls notifyDataSetChanged instead of reloading. onResume replaces the whole copy with fresh
 * data from the host.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylavo.app.appaconnect.SQLiteDAO.RecordInfo;

import java.util.ArrayList;

// A fragment representing a list of Items.
// Activities containing this fragment MUST implement the
// {@link OnRecordListFragmentInteractionListener}
// interface.
public class RecordListFragment extends Fragment {

    /**
     * Looked up through the activity's view tree rather than through the fragment's own inflated
     * view.
     */
    private ListView listView;
    /**
     * Created once in onActivityCreated and reused on later calls, so its rows last as long as
     * this fragment instance.
     */
    private RecordListAdapter mRecordListAdapter;
    /**
     * Assigned only in onResume; until then every action that goes through the listener is
     * skipped.
     */
    private OnRecordListFragmentInteractionListener mListener;

    /**
     * Actions offered in the item menu; where each appears in the dialog depends on the order
     * createListItemMenu adds it, not on this declaration order.
     */
    private enum MENU_ACTION { SHOW_RECORDING, RENAME, SAVE_CSV_FILE, SHARE_CSV_FILE, DELETE }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecordListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_record_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built only the first time, so a repeated call keeps the rows that were
        // already loaded.
        if(mRecordListAdapter == null)
            mRecordListAdapter = new RecordListAdapter((RecordingActivity) getActivity());

        // Set the adapter
        listView =  getActivity().findViewById(R.id.recordlist_listView);
        listView.setAdapter(mRecordListAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row position is used directly as an index into the adapter's list by every
                // menu action.
                createListItemMenu(position);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-read on every resume so the listener points at the current host activity.
        mListener = (RecordingActivity) getActivity();

        updateRecordInformations();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the adapter's rows: it clears them, then adds whatever the host returns. A null
     * result leaves the list empty but still notifies, so old rows disappear. It does nothing
     * before onResume has set mListener. RecordingActivity also calls it after deleting all
     * recordings.
     */
    public void updateRecordInformations(){
        if(mListener != null)
        {
            mRecordListAdapter.clear();

            ArrayList<SQLiteDAO.RecordInfo> recordInfos = mListener.getRecordInformations();
            if(recordInfos != null){
                mRecordListAdapter.addRecordInformations(recordInfos);
            }
            mRecordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds two parallel lists: acts holds the labels and menuAction holds the matching action at
     * the same index, so the dialog's which index maps back through menuAction. With storage
     * mounted the order is show, share, save, rename, delete, and which 3 is RENAME. When storage
     * is not mounted the save entry is missing, so which 3 is DELETE.
     */
    private void createListItemMenu(final int position){
        RecordingActivity activity = (RecordingActivity) getActivity();
        if(activity != null){

            ArrayList<String> acts = new ArrayList<String>();
            final ArrayList<MENU_ACTION> menuAction = new ArrayList<MENU_ACTION>();

            acts.add(getString(R.string.show_recording));
            menuAction.add(MENU_ACTION.SHOW_RECORDING);

            acts.add(getString(R.string.share_csv_file));
            menuAction.add(MENU_ACTION.SHARE_CSV_FILE);

            // The save entry appears only when external storage is mounted; the removable check
            // picks the SD-card or device-storage wording, but both labels map to SAVE_CSV_FILE.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (Environment.isExternalStorageRemovable()) {
                    acts.add(getString(R.string.save_csv_file_to_sd_card));
                } else {
                    acts.add(getString(R.string.save_csv_file_to_device_storage));
                }
                menuAction.add(MENU_ACTION.SAVE_CSV_FILE);
            }

            acts.add(getString(R.string.rename));
            menuAction.add(MENU_ACTION.RENAME);

            acts.add(getString(R.string.delete));
            menuAction.add(MENU_ACTION.DELETE);

            AlertDialog.Builder menudialog= new AlertDialog.Builder(activity);
            menudialog.setItems(acts.toArray(new String[acts.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (menuAction.get(which)){
                        case SHOW_RECORDING:
                            showRecording(position);
                            break;
                        case RENAME:
                            renameRecording(position);
                            break;
                        case SAVE_CSV_FILE:
                            saveRecordsToExternal_CSVfile(position);
                            break;
                        case SHARE_CSV_FILE:
                            shareRecords_CSVfile(position);
                            break;
                        case DELETE:
                            removeRecord(position);
                            break;
                        default:
                            break;
                    }
                }
            });
            menudialog.show();
        }
    }

    /**
     * Passes the record's ID and time offset to the host, which swaps the list for the detail
     * fragment.
     */
    private void showRecording(int position){
        RecordInfo recordInfo = mRecordListAdapter.getRecord(position);

        RecordingActivity activity = (RecordingActivity) getActivity();
        if(activity != null){
            activity.showRecords(recordInfo.mID, recordInfo.mTimeOffset);
        }
    }

    private void renameRecording(final int position){
        final RecordingActivity activity = (RecordingActivity) getActivity();
        if(activity != null) {

            // A single-line editor, prefilled with the current name so the user can edit it in
            // place.
            final EditText input = new EditText(activity);
            input.setSingleLine();

            String recordName = mRecordListAdapter.getRecord(position).mName;
            input.setText(recordName);

            new AlertDialog.Builder(activity)
                    .setTitle(recordName)					 // 다이얼로그 타이틀
                    .setMessage(activity.getString(R.string.rename_the_recording)) 	 // 다이얼로그 내용
                    .setView(input)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { // OK 버튼 설정
                        public void onClick(DialogInterface dialog, int which) {

                            if(mListener != null){
                                String name = input.getText().toString();
                                // Only an empty string is rejected. The database is updated
                                // through the host before the local row, so the list shows the new
                                // name without a reload.
                                if(!name.equals("")) {
                                    // position was captured when the menu opened and still indexes
                                    // the same row, because nothing reorders the list while the
                                    // dialog is up.
                                    mListener.renameRecord(mRecordListAdapter.getRecord(position).mID, name);
                                    mRecordListAdapter.renameRecord(position, name);
                                    mRecordListAdapter.notifyDataSetChanged();
                                }

                            }
                        }
                    })
                    .show();											// 다이얼로그 생성및 보여주기
        }
    }

    /**
     * Deletes by ID through the host, then removes the local row at position, so every later row
     * shifts up by one; no reload follows.
     */
    private void removeRecord(int position){
        if(mListener != null){
            mListener.removeRecord(mRecordListAdapter.getRecord(position).mID);
            mRecordListAdapter.removeRecordInformation(position);
            mRecordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only forwards the record ID; the host may ask for storage permission first and finish the
     * save later.
     */
    private void saveRecordsToExternal_CSVfile(int position){
        if(mListener != null){
            mListener.saveRecordsToExternal_CSVfile(mRecordListAdapter.getRecord(position).mID);
        }
    }

    private void shareRecords_CSVfile(int position){
        if(mListener != null){
            mListener.shareRecords_CSVfile(mRecordListAdapter.getRecord(position).mID);
        }
    }

    /**
     * Caches the three TextViews of a row so getView does not repeat findViewById on recycled
     * rows.
     */
    static class ViewHolder {

        TextView recordName;
        TextView recordDate;
        TextView recordType;
    }

    /**
     * Row positions equal indices into mRecordList, so every position-based call works on whatever
     * the list holds at that moment.
     */
    static class RecordListAdapter extends BaseAdapter {
        private ArrayList<RecordInfo> mRecordList;
        private LayoutInflater mInflator;
        private RecordingActivity mActivity;

        RecordListAdapter(RecordingActivity activity) {
            super();
            mActivity = activity;
            mRecordList = new ArrayList<RecordInfo>();
            mInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }



        void addRecordInformations(ArrayList<RecordInfo> infos){
            mRecordList.addAll(infos);
        }

        void addRecordInformation(String name, String date, int type, long ID){
            // Adds a row directly, passing -1 as the last RecordInfo constructor argument.
            mRecordList.add(new RecordInfo(name, date, type, ID, -1));
        }

        void removeRecordInformation(int position){
            mRecordList.remove(position);
        }

        RecordInfo getRecord(int position) {
            return mRecordList.get(position);
        }

        void renameRecord(int position, String newName){
            mRecordList.get(position).mName = newName;
        }

        public void clear() {
            mRecordList.clear();
        }

        @Override
        public int getCount() {
            return mRecordList.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecordList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the item ID, so an ID moves with the row when earlier
            // rows are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A new row is inflated only when there is no recycled view; its holder is stored
                // as the tag so the else branch can recover it.
                view = mInflator.inflate(R.layout.listitem_record_info, null);
                viewHolder = new ViewHolder();
                viewHolder.recordName = view.findViewById(R.id.record_name);
                viewHolder.recordDate = view.findViewById(R.id.record_date);
                viewHolder.recordType = view.findViewById(R.id.record_type);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            RecordInfo recordInfo = mRecordList.get(i);

            viewHolder.recordName.setText(recordInfo.mName);
            viewHolder.recordDate.setText(recordInfo.mDate);
            if(mActivity != null) {
                // The host maps type codes 0, 1 and 2 to label strings and any other code to an
                // empty string.
                viewHolder.recordType.setText(mActivity.getRecordTypeString(recordInfo.mType));
            }

            return view;
        }
    }

    // This interface must be implemented by activities that contain this
    // fragment to allow an interaction in this fragment to be communicated
    // to the activity and potentially other fragments contained in that
    // activity.
    public interface OnRecordListFragmentInteractionListener {
        /**
         * Every method identifies a record by its database ID, never by list position; the
         * fragment converts position to ID through the adapter before each call.
         */
        ArrayList<RecordInfo> getRecordInformations();
        void showRecords(long ID, int timeOffsetMS);
        void renameRecord(long ID, String newName);
        void removeRecord(long ID);
        void saveRecordsToExternal_CSVfile(long ID);
        void shareRecords_CSVfile(long ID);
    }

}
