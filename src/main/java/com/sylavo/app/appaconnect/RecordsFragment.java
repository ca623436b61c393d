/*
 * Shows the readings of one stored record list in a ListView, one row per reading. The host
 * activity is cast to RecordingActivity and supplies the readings through
 * OnRecordsFragmentInteractionListener. The fragment fetches them again whenever it resumes or is
 * pointed at a different list ID. Each row's label is either a 1-based index or an elapsed time
 * computed from the row position and the list's time offset. The list ID and time offset are kept
 * in fields and carried across recreation through the saved instance state.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

public class RecordsFragment extends Fragment
{
	public interface OnRecordsFragmentInteractionListener
	{
		/**
		 * Returns the readings stored under the given list ID; a null result leaves the adapter
		 * empty.
		 */
		public ArrayList<ReadingInfo> getRecords(long listID);
	}
	
    private final static String VAR_RECORD_LIST_ID= "RecordListID";
    private final static String VAR_TIME_OFFSET= "TimeOffset";

    private OnRecordsFragmentInteractionListener mListener;


    private ListView listView;
    private RecordsAdapter mRecordsAdapter;
    /**
     * -1 means no list has been selected yet.
     */
    private long mRecordListID= -1;
    private int mTimeOffset = 0;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static RecordsFragment newInstance(long recordListID, int timeOffset)
    {
    	// The values are set on fields rather than passed as arguments, so they survive recreation
    	// only through onSaveInstanceState.
    	RecordsFragment fragment = new RecordsFragment();

        fragment.mRecordListID= recordListID;
        fragment.mTimeOffset= timeOffset;
        return fragment;
    }
    
    public RecordsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the offset is restored here; the list ID is restored later, in onActivityCreated.
        if (savedInstanceState != null)
            mTimeOffset= savedInstanceState.getInt(VAR_TIME_OFFSET);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_records, container, false);
    }
   
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
    
	    // The adapter is built once per instance with the offset known at that moment; later
	    // offset changes reach it through setRecordListID.
	    if (mRecordsAdapter == null)
	    	mRecordsAdapter= new RecordsAdapter((RecordingActivity)getActivity(), mTimeOffset);
	
	    // The list view is looked up through the activity, so this fragment's layout must already
	    // be attached to the activity's view hierarchy.
	    listView= getActivity().findViewById(R.id.records_listView);
	    listView.setAdapter(mRecordsAdapter);

	    if (savedInstanceState != null)
	    {
	    	mRecordListID= savedInstanceState.getLong(VAR_RECORD_LIST_ID);
	    }
	}
   
	@Override
	public void onResume()
	{
		super.onResume();
	
		// The listener is assigned only here, so addRecords does nothing before the first
		// onResume. Because this runs after onActivityCreated, the adapter exists when addRecords
		// uses it.
		mListener= (RecordingActivity)getActivity();
		addRecords();
	}

	@Override
   public void onSaveInstanceState(Bundle outState)
   {
  	   super.onSaveInstanceState(outState);

  	   outState.putLong(VAR_RECORD_LIST_ID, mRecordListID);
  	   outState.putInt(VAR_TIME_OFFSET, mTimeOffset);
   }

    public void addRecords()
    {
    	if (mListener != null)
    	{
    		// Clearing does not notify the list itself; the refresh comes from the adapter's
    		// addRecords when the fetched list is non-null.
    		mRecordsAdapter.clear();
    		mRecordsAdapter.addRecords(mListener.getRecords(mRecordListID));
    	}
    }
    
    public void setRecordListID(long id, int timeOffset)
    {
    	// Passing the current ID again is ignored, so a new offset sent with the same ID is not
    	// applied.
    	if (mRecordListID != id)
    	{
    		mRecordListID= id;
    		mTimeOffset= timeOffset;
    		if (mRecordsAdapter != null)
    			mRecordsAdapter.mTimeOffset= timeOffset;
	    	addRecords();
    	}
    }
    
    static class ViewHolder
    {
		TextView records_timeOffset;
    	TextView records_reading;
    }
    
    static class RecordsAdapter extends BaseAdapter
    {
    	private LayoutInflater mInflator;
        private RecordingActivity mActivity;
        private ArrayList<ReadingInfo> mRecordList;
        private SQLiteDAO mSQLiteDAO;
        private int mTimeOffset;
        
        public RecordsAdapter(RecordingActivity activity, int timeOffset)
    	{
    		super();

    		mRecordList = new ArrayList<ReadingInfo>();
    		mTimeOffset = 0;
    		mActivity= activity;
    		mSQLiteDAO= new SQLiteDAO(activity);
    		mTimeOffset= timeOffset;
    		mInflator= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

        public void addRecords(ArrayList<ReadingInfo> recordList)
        {
        	if (recordList != null)
        	{
        		mRecordList.addAll(recordList);
        		this.notifyDataSetChanged();
        	}
        }
        
        public ReadingInfo getRecord(int position)
        {
        	return mRecordList.get(position);
        }
        
        public void clear()
        {
        	mRecordList.clear();
        }
        
        @Override
        public int getCount()
        {
            return mRecordList.size();
        }
        

        @Override
        public Object getItem(int position)
        {
            return mRecordList.get(position);
        }
        
		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item ID, so IDs are not stable across reloads.
			return position;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
		    // General ListView optimization code.
        	ViewHolder viewHolder;
		    // Reuse existing row views
		    if (convertView == null)
		    {
		        // The row is inflated without a parent, so its layout params come from the list
		        // when it is attached.
		        convertView= mInflator.inflate(R.layout.listitem_records_item, null);
		        viewHolder = new ViewHolder();
		        viewHolder.records_timeOffset= convertView.findViewById(R.id.records_timeoffset);
		        viewHolder.records_reading= convertView.findViewById(R.id.records_reading);
		        convertView.setTag(viewHolder);
		    }
		    else
		        viewHolder= (ViewHolder)convertView.getTag();
		    
		    ReadingInfo record= mRecordList.get(position);
		    // Example: position 3 gives the label "4". With a time offset of 25 it becomes 3*25 =
		    // 75 seconds, formatted as " 0:01:15".
		    String timeString= Integer.toString(position + 1);
		    if (mTimeOffset != 0 && mTimeOffset != 254)
		    	timeString= secondFormat(position * mTimeOffset);
		    viewHolder.records_timeOffset.setText(timeString);
		    // The reading text and the unit text are joined with no separator.
		    viewHolder.records_reading.setText(record.getReadingString(mActivity) + record.getUnitString(mActivity));

		    return convertView;
        }
        
        private String secondFormat(int second)
        {
			// Splits the seconds into hours, minutes and seconds. Hours are padded to width 2 with
			// a space and do not wrap at 24, so 90061 gives "25:01:01".
			int ss= second%60;
			int mm= (second%3600)/60;
			int hh= second/3600;
			return String.format(Locale.getDefault(), "%2d:%02d:%02d", hh, mm, ss);
        }
    }
}
