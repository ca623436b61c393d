package com.sylavo.app.appaconnect;

/**
 * One row of the instrument search list: a meter found by the scan, or the "please turn on
 * Bluetooth" row. Two rows are equal when they stand for the same device address.
 */
public class DeviceInformation {
    public static final int STATE_SUPPORTED = 0;
    public static final int STATE_NO_SUPPORT = 1;

    public String deviceName;
    public String deviceAddress;
    public int mModelID;
    public int mState = STATE_SUPPORTED;

    public DeviceInformation(String name, String address) {
        deviceName = name;
        deviceAddress = address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInformation && deviceAddress.equals(((DeviceInformation) o).deviceAddress);
    }

    @Override
    public int hashCode() {
        return deviceAddress.hashCode();
    }
}
