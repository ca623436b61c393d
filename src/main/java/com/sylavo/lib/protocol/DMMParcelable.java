/*
 * Carries four strings (name, address, reading and unit) between Android components as a
 * Parcelable. writeToParcel writes them in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Adding or reordering a field therefore
 * means changing both methods together.
 */
package com.sylavo.lib.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class DMMParcelable implements Parcelable {
    private String mName;
    private String mAddress;
    private String mReading;
    private String mUnit;

    /**
     * Reading and unit are also left null here, as they are with the two-argument constructor.
     */
    public DMMParcelable() {
        mName = null;
        mAddress = null;
    }

    public DMMParcelable(String address, String name) {
        mName = name;
        mAddress = address;
    }

    /**
     * Reads in writeToParcel's order; a mismatch would shift values into the wrong fields.
     */
    public DMMParcelable(Parcel in) {
        mName = in.readString();
        mAddress = in.readString();
        mReading = in.readString();
        mUnit = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeString(mReading);
        dest.writeString(mUnit);
    }

    /**
     * Android looks up this static field by name to rebuild objects from a Parcel.
     */
    public static final Creator<DMMParcelable> CREATOR = new Creator<DMMParcelable>() {
        @Override
        public DMMParcelable createFromParcel(Parcel source) {
            return new DMMParcelable(source);
        }

        @Override
        public DMMParcelable[] newArray(int size) {
            return new DMMParcelable[size];
        }
    };

    public String getDMMName() {
        return mName;
    }

    public void setDMMName(String name) {
        mName = name;
    }

    public String getBLEAddress() {
        return mAddress;
    }

    public void setBLEAddress(String address) {
        mAddress = address;
    }

    public String getReading() {
        return mReading;
    }

    public void setReading(String reading) {
        mReading = reading;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }
}
