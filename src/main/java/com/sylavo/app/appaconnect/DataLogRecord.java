/*
 * Parcelable holder for a data log, keeping its amount, recording rate and reading array so it can
 * be passed between Android components. Values written to the Parcel are read back in the same
 * order by the Parcel constructor, which CREATOR calls.
 */
package com.sylavo.app.appaconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylavo.lib.protocol.ReadingInfo;

public class DataLogRecord implements Parcelable{
    private int mAmount;
    private int mRecordingRate;
    private ReadingInfo[] mReading;

    public DataLogRecord(){}
    public DataLogRecord(int amount, int rate, ReadingInfo[] readingsArray) {
        mAmount = amount;
        mRecordingRate = rate;
        // Each reading is copied through ReadingInfo's copy constructor; a null array throws here
        // when its length is read.
        mReading = new ReadingInfo[readingsArray.length];
        for(int i = 0; i < mReading.length; i++){
            mReading[i] = new ReadingInfo(readingsArray[i]);
        }
    }

    public DataLogRecord(Parcel in) {
        // Read order must match writeToParcel: amount, then rate, then the typed array.
        mAmount = in.readInt();
        mRecordingRate = in.readInt();
        mReading = in.createTypedArray(ReadingInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mAmount);
        out.writeInt(mRecordingRate);
        out.writeTypedArray(mReading, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataLogRecord> CREATOR = new Creator<DataLogRecord>() {
        public DataLogRecord createFromParcel(Parcel in) {
            return new DataLogRecord(in);
        }

        public DataLogRecord[] newArray(int size) {
            return new DataLogRecord[size];
        }
    };
}
