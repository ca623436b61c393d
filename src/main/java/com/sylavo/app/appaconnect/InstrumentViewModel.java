/*
 * Holds the search list rows for SearchBLEFragment in a ViewModel, so the list outlives the
 * fragment's views. Each add first removes any row with the same address, so the list keeps at
 * most one row per device.
 */
package com.sylavo.app.appaconnect;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * Keeps the instrument search list of SearchBLEFragment across configuration changes. A device
 * that is added again replaces its earlier row.
 */
public class InstrumentViewModel extends ViewModel {
    private final ArrayList<DeviceInformation> mDeviceInformationList = new ArrayList<>();

    public void addDeviceInformationAtFirst(DeviceInformation deviceInformation) {
        // remove relies on DeviceInformation.equals, which compares only deviceAddress. A re-found
        // meter therefore moves to the top rather than showing twice.
        mDeviceInformationList.remove(deviceInformation);
        mDeviceInformationList.add(0, deviceInformation);
    }

    public void addDeviceInformation(DeviceInformation deviceInformation) {
        mDeviceInformationList.remove(deviceInformation);
        mDeviceInformationList.add(deviceInformation);
    }

    public void removeDeviceInformation(String address) {
        // A placeholder with a null name matches the stored row because equality looks only at the
        // address.
        mDeviceInformationList.remove(new DeviceInformation(null, address));
    }

    public DeviceInformation getDeviceInformation(int position) {
        return mDeviceInformationList.get(position);
    }

    public void removeAllDeviceInformation() {
        mDeviceInformationList.clear();
    }

    public int getDeviceInformationCount() {
        return mDeviceInformationList.size();
    }
}
