/*
 * Shows the Bluetooth LE devices found during a search in a list and passes the user's choice on
 * to the main activity's instrument controller. The rows live in the fragment's
 * InstrumentViewModel. The nested adapter only reads and edits them through that model, and it
 * refreshes the ListView after each edit. A flag tracks whether Bluetooth is on: while it is off,
 * the list holds a single gray placeholder row asking the user to turn it on. The flag is saved in
 * the instance state so that onResume can draw that row again. The adapter exists only after
 * onActivityCreated, so device calls made before then are ignored.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * A simple {@link Fragment} subclass listing the Bluetooth LE devices found.
 */
public class SearchBLEFragment extends Fragment {
    /**
     * Bundle key under which onSaveInstanceState keeps mBluetoothEnabled and onActivityCreated
     * reads it back.
     */
    public static final String TAG_BLUETOOTH_ENABLED = "BLUETOOTH_ENABLED";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private ListView listView;
    /**
     * Starts true, so no placeholder row appears until setBluetoothEnabled(false) is called or a
     * restored state says otherwise.
     */
    private boolean mBluetoothEnabled = true;

    InstrumentViewModel mInstrumentViewModel;

    public SearchBLEFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so the device list kept in it outlives
        // recreation of the view and is the single store the adapter reads from.
        super.onCreate(savedInstanceState);
        //Obtener el ViewModel
        mInstrumentViewModel = new ViewModelProvider(this).get(InstrumentViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_btdevice, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built only once; on a later call the existing adapter, still backed by
        // the same ViewModel, is reused.
        if (mLeDeviceListAdapter == null) {
            mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity(), mInstrumentViewModel);
        }

        // The list is looked up in the activity's view hierarchy, so the fragment's layout must
        // already be attached when this runs.
        listView = getActivity().findViewById(R.id.listView);
        listView.setAdapter(mLeDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row from the ViewModel by position, and the controller receives that
                // same DeviceInformation, even when it is the placeholder row shown while
                // Bluetooth is off.
                final DeviceInformation device = mLeDeviceListAdapter.getDevice(position);
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    Instrument_FragController dmm_FragController = activity.getDMM_FragController();
                    if (dmm_FragController != null) {
                        dmm_FragController.onBLEDeviceSelected(device);
                    }
                }
            }
        });
        // Only the flag is restored here, because the rows themselves survive in the ViewModel;
        // onResume then adds the placeholder again if the flag is false.
        if (savedInstanceState != null) {
            mBluetoothEnabled = savedInstanceState.getBoolean(TAG_BLUETOOTH_ENABLED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_BLUETOOTH_ENABLED, mBluetoothEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mBluetoothEnabled) {
            showNoBluetooth();
        }
    }

    /**
     * Replaces every row with one placeholder whose name is the turn-on-Bluetooth message. Its
     * STATE_NO_SUPPORT state makes the adapter append it rather than put it first, and makes
     * getView draw it gray.
     */
    private void showNoBluetooth() {
        final Activity activity = getActivity();
        if (activity != null) {
            removeAllDevice();
            String noBluetoothSupport = activity.getString(R.string.please_turn_on_bluetooth);
            DeviceInformation deviceInformation = new DeviceInformation(noBluetoothSupport, "0");
            deviceInformation.mModelID = -1;
            deviceInformation.mState = DeviceInformation.STATE_NO_SUPPORT;
            mLeDeviceListAdapter.addDevice(deviceInformation);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the hide transition is reported; showing the fragment again sends nothing to the
        // controller.
        if (hidden) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                Instrument_FragController dmm_FragController = mainActivity.getDMM_FragController();
                if (dmm_FragController != null) {
                    dmm_FragController.onSearchBLEFragmentHidden();
                }
            }
        }
    }


    /**
     * Acts only on a change of state: turning Bluetooth back on clears the placeholder row, and
     * turning it off swaps the list for the placeholder. Repeating the current state leaves the
     * rows untouched. The flag is stored last, which is possible because showNoBluetooth and
     * removeAllDevice do not read it.
     */
    public void setBluetoothEnabled(boolean enable) {
        if (enable) {
            if (!mBluetoothEnabled) {
                removeAllDevice();
            }
        } else {
            if (mBluetoothEnabled) {
                showNoBluetooth();
            }
        }
        mBluetoothEnabled = enable;
    }

    /**
     * A device arriving while the flag is false means Bluetooth is on again, so the placeholder is
     * cleared before the device is added. Before onActivityCreated the adapter is null and the
     * device is dropped.
     */
    public void addDevice(DeviceInformation deviceInformation) {
        if (mLeDeviceListAdapter != null) {
            if (!mBluetoothEnabled) {
                setBluetoothEnabled(true);
            }
            mLeDeviceListAdapter.addDevice(deviceInformation);
        }
    }

    /**
     * Removes by address through the ViewModel; with no adapter yet, nothing happens.
     */
    public void removeDevice(String address) {
        if (mLeDeviceListAdapter != null) {
            mLeDeviceListAdapter.removeDevice(address);
        }
    }

    public void removeAllDevice() {
        if (mLeDeviceListAdapter != null) {
            mLeDeviceListAdapter.clear();
        }
    }

    /**
     * ListView items data adapter
     */
    static class LeDeviceListAdapter extends BaseAdapter {

        private LayoutInflater mInflator;
        /**
         * Holds the rows the adapter shows, and the adapter keeps none of its own, so each edit
         * below calls notifyDataSetChanged to make the ListView read them again.
         */
        private InstrumentViewModel mInstrumentViewModel;
        private SQLiteDAO mSQLiteDAO;

        /**
         * Wraps a device with a flag. Two wrappers are equal when their DeviceInformation objects
         * are equal, and a null argument or a null device yields false through the caught
         * NullPointerException.
         */
        private static class DeviceInfo {
            public DeviceInformation mDeviceInformation;
            public boolean mfoundByPrevious;

            DeviceInfo(DeviceInformation deviceInformation) {
                mDeviceInformation = deviceInformation;
                mfoundByPrevious = false;
            }

            /**
             * Shallow copy: the new wrapper shares the same DeviceInformation object as the
             * source.
             */
            DeviceInfo(DeviceInfo deviceInfo) {
                mDeviceInformation = deviceInfo.mDeviceInformation;
                mfoundByPrevious = deviceInfo.mfoundByPrevious;
            }

            @Override
            public boolean equals(Object anObject) {
                try {
                    DeviceInfo another = (DeviceInfo) anObject;
                    return this.mDeviceInformation.equals(another.mDeviceInformation);
                } catch (NullPointerException e) {
                    return false;
                }
            }
        }

        public LeDeviceListAdapter(Context context, InstrumentViewModel instrumentViewModel) {
            super();
            mSQLiteDAO = new SQLiteDAO(context);
            this.mInstrumentViewModel = instrumentViewModel;
            mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Devices in STATE_SUPPORTED go to the top so that connectable instruments come first; any
         * other state, such as the placeholder, is appended at the end.
         */
        public void addDevice(DeviceInformation deviceInformation) {
            //把能支持连接的蓝牙设备置顶
            if (deviceInformation.mState == DeviceInformation.STATE_SUPPORTED) {
                mInstrumentViewModel.addDeviceInformationAtFirst(deviceInformation);
            } else {
                mInstrumentViewModel.addDeviceInformation(deviceInformation);
            }

            notifyDataSetChanged();
        }

        public void removeDevice(String address) {
            mInstrumentViewModel.removeDeviceInformation(address);
            notifyDataSetChanged();
        }

        public DeviceInformation getDevice(int position) {
            return mInstrumentViewModel.getDeviceInformation(position);
        }

        public void clear() {
            mInstrumentViewModel.removeAllDeviceInformation();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mInstrumentViewModel.getDeviceInformationCount();
        }

        @Override
        public Object getItem(int i) {
            return mInstrumentViewModel.getDeviceInformation(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its ID, so IDs shift whenever rows are removed or a
            // supported device is inserted at the top.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row already carries its ViewHolder as its tag, so only a fresh row is
            // inflated and has its TextView looked up.
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(android.R.id.text1);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final DeviceInformation deviceInformation = mInstrumentViewModel.getDeviceInformation(position);
            String deviceName = deviceInformation.deviceName;

            viewHolder.deviceName.setText(deviceName);

            // Connectable devices are drawn black and every other state gray, which is how the
            // placeholder row looks disabled.
            if (deviceInformation.mState == DeviceInformation.STATE_SUPPORTED) {
                viewHolder.deviceName.setTextColor(Color.BLACK);
            } else {
                viewHolder.deviceName.setTextColor(Color.GRAY);
            }

            return view;
        }
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRSSI;
    }

    /**
     * Declares the same two calls this fragment makes on the activity's Instrument_FragController:
     * a row being chosen and the fragment being hidden.
     */
    public interface OnSearchBLEFragmentInteractionListener {
        void onBLEDeviceSelected(final DeviceInformation deviceInformation);
        void onSearchBLEFragmentHidden();
    }
}
