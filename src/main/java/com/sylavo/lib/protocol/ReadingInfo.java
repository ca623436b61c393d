/*
 * Holds one decoded meter reading as indices into lookup tables (function, unit, scale and reading
 * type), plus the raw integer reading and hold/relative flags. The raw reading also carries its
 * own kind: Integer.MAX_VALUE and MIN_VALUE mark positive and negative overload, values at or
 * above MINIMUM_INDEX_APPACMD_READING_WORD select a word from a resource table, and anything else
 * is a number divided by the chosen power of ten. The three resource tables must be filled before
 * the setters and string getters that read them are called. Instances are passed through Parcel.
 */
package com.sylavo.lib.protocol;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ReadingInfo implements Parcelable {

    /**
     * Readings at or above this value are not numbers but word offsets, found by subtracting this
     * value from the reading.
     */
    public static final int MINIMUM_INDEX_APPACMD_READING_WORD = 7340031;

    /**
     * Labels indexed by reading type, with 31 entries for indices 0 to 30. setReadingType rejects
     * any index at or past its length, and getTypeString reads it directly.
     */
    public static final String[] APPACMD_READING_TYPE = {
            "Measuring data",
            "Frequency",
            "Cycle",
            "Duty",
            "Index stamp of Memory func.",
            "Unused",
            "Saved value of Memory func.",
            "Unused",
            "Saved value of Data Logging",
            "Recording rate of Data Logging",
            "Relative result (Δ)",
            "Relative result (%)",
            "Relative value",
            "Maximum value",
            "Minimum Value",
            "Average Value",
            "Maximum Value of Peak Hold",
            "Minimum Value of Peak Hold",
            "dBm",
            "dB",
            "Value that is hold by Auto Hold",
            "Setup",
            "Index stamp of Data Logging",
            "Maximum Value of Data Logging",
            "Minimum Value of Data Loggging",
            "Unused",
            "Value that is hold",
            "Output Current",
            "Percentage of Output Current (0-20mA)",
            "Percentage of Output Current (4-20mA)",
            "Invalid Reading (Calibrating offset)",
    };

    public static final int TYPE_MEASURING_DATA = 0;
    public static final int TYPE_FREQUENCY = 1;
    public static final int TYPE_CYCLE = 2;
    public static final int TYPE_DUTY = 3;
    public static final int TYPE_INDEX_STAMP_MEMORY = 4;
    public static final int TYPE_UNUSED_1 = 5;
    public static final int TYPE_SAVED_VALUE_MEMORY = 6;
    public static final int TYPE_UNUSED_2 = 7;
    public static final int TYPE_SAVED_VALUE_DATALOG = 8;
    public static final int TYPE_RATE_DATALOG = 9;
    public static final int TYPE_RELATIVE_RESULT_DELTA = 10;
    public static final int TYPE_RELATIVE_RESULT_PERCENTAGE = 11;
    public static final int TYPE_RELATIVE_VALUE = 12;
    public static final int TYPE_MAXIMUM_VALUE = 13;
    public static final int TYPE_MINIMUM_VALUE = 14;
    public static final int TYPE_AVERAGE_VALUE = 15;
    public static final int TYPE_PEAK_MAX_VALUE = 16;
    public static final int TYPE_PEAK_MIN_VALUE = 17;
    public static final int TYPE_DBM = 18;
    public static final int TYPE_DB = 19;
    public static final int TYPE_HOLD_VALUE_AUTOHOLD = 20;
    public static final int TYPE_SETUP = 21;
    public static final int TYPE_INDEX_STAMP_DATALOG = 22;
    public static final int TYPE_MAXIMUM_VALUE_DATALOG = 23;
    public static final int TYPE_MINIMUM_VALUE_DATALOG = 24;
    public static final int TYPE_UNUSED_3 = 25;
    public static final int TYPE_HOLD_VALUE = 26;

    // alias of TYPE_HOLD_VALUE
    public static final int TYPE_OUTPUT_CURRENT = TYPE_HOLD_VALUE;
    public static final int TYPE_PERCENTAGE_OUTPUT_CURRENT_0_20_mA = TYPE_HOLD_VALUE;
    public static final int TYPE_PERCENTAGE_OUTPUT_CURRENT_4_20_mA = TYPE_HOLD_VALUE;

    /**
     * Matches the last label of APPACMD_READING_TYPE, at index 30.
     */
    public static final int TYPE_INVALID_VALUE_CAL_OFFSET = 30;

    /**
     * Android string resource IDs indexed by function index, where an entry of 0 means no label.
     * It has no initializer, so it must be assigned before setFunctionIndex or getFunctionString
     * runs.
     */
    public static int[] APPACMD_FUNCTION_RESOURCE;
    /**
     * Resource IDs indexed by unit index, where 0 means no label. It must be assigned before
     * setUnitIndex or getUnitString runs.
     */
    public static int[] APPACMD_UNIT_RESOURCE;
    /**
     * Resource IDs indexed by the reading minus MINIMUM_INDEX_APPACMD_READING_WORD, where 0 means
     * no label.
     */
    public static int[] APPACMD_READING_WORD_RESOURCE;

    /**
     * Divisor for each scale index. The scale index is also the number of decimals printed, so
     * index 3 divides by 1000 and shows three digits after the point.
     */
    public static final int[] APPACMD_SCALE = {1, 10, 100, 1000, 10000, 100000};

    /*
     *   Parcelable implementation
     */
    @Override
    public int describeContents() {
        return 0;
    }

    private int mFunctionIndex = 0;
    private int mReading = 0;
    private int mUnitIndex = 0;
    private int mScaleIndex = 0;
    private int mReadingType = 0;
    private boolean mReadingIsHold = false;
    private boolean mReadingIsRelative = false;

    public ReadingInfo() {

    }

    /**
     * Stores the values as given with no range checks, unlike the setters. Both flags start false.
     */
    public ReadingInfo(int functionIndex, int reading, int unitIndex, int scaleIndex, int readingType) {
        mFunctionIndex = functionIndex;
        mReading = reading;
        mUnitIndex = unitIndex;
        mScaleIndex = scaleIndex;
        mReadingType = readingType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The booleans come back from
     * ints, and any nonzero int is true.
     */
    public ReadingInfo(Parcel in) {
        mFunctionIndex = in.readInt();
        mReading = in.readInt();
        mUnitIndex = in.readInt();
        mScaleIndex = in.readInt();
        mReadingType = in.readInt();
        mReadingIsHold = in.readInt() != 0;
        mReadingIsRelative = in.readInt() != 0;
    }

    /**
     * Copies field by field. Every field is a primitive, so the copy shares no mutable state with
     * obj.
     */
    public ReadingInfo(ReadingInfo obj) {
        mFunctionIndex = obj.mFunctionIndex;
        mReading = obj.mReading;
        mUnitIndex = obj.mUnitIndex;
        mScaleIndex = obj.mScaleIndex;
        mReadingType = obj.mReadingType;
        mReadingIsHold = obj.mReadingIsHold;
        mReadingIsRelative = obj.mReadingIsRelative;
    }

    /**
     * The write order must stay in step with the Parcel constructor, or values will be read into
     * the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFunctionIndex);
        dest.writeInt(mReading);
        dest.writeInt(mUnitIndex);
        dest.writeInt(mScaleIndex);
        dest.writeInt(mReadingType);
        dest.writeInt(mReadingIsHold ? 1 : 0);
        dest.writeInt(mReadingIsRelative ? 1 : 0);
    }

    public static final Parcelable.Creator<ReadingInfo> CREATOR = new Parcelable.Creator<ReadingInfo>() {
        public ReadingInfo createFromParcel(Parcel in) {
            return new ReadingInfo(in);
        }

        public ReadingInfo[] newArray(int size) {
            return new ReadingInfo[size];
        }
    };

    /* function index */
    public int getFunctionIndex() {
        return mFunctionIndex;
    }

    public void setFunctionIndex(int functionIndex) {
        // Indices at or past the table length fall back to 0 instead of failing.
        mFunctionIndex = (functionIndex >= APPACMD_FUNCTION_RESOURCE.length) ? 0 : functionIndex;
    }

    /**
     * Returns an empty string when there is no context or when the table entry is 0; otherwise it
     * looks up the resource label.
     */
    public String getFunctionString(Context context) {
        if (context == null) {
            return "";
        }

        if (APPACMD_FUNCTION_RESOURCE[mFunctionIndex] == 0) {
            return "";
        }

        return context.getString(APPACMD_FUNCTION_RESOURCE[mFunctionIndex]);
    }

    public boolean isHarmonicsFunc() {
        // True only for function indices 0x39, 0x3b and 0x3d.
        return mFunctionIndex == 0x39 || mFunctionIndex == 0x3b || mFunctionIndex == 0x3d;
    }

    /**
     * Replaces the reading with the overload marker of the same sign. A negative reading becomes
     * Integer.MIN_VALUE, shown as -OL. A zero or positive reading becomes Integer.MAX_VALUE, shown
     * as OL.
     */
    public void setReadingOL() {
        if (mReading < 0) {
            mReading = Integer.MIN_VALUE;
        } else {
            mReading = Integer.MAX_VALUE;
        }
    }

    /* unit */

    public int getUnitIndex() {
        return mUnitIndex;
    }

    /**
     * Returns false and keeps the old index when unitIndex is at or past the table length.
     */
    public boolean setUnitIndex(int unitIndex) {
        if (unitIndex >= APPACMD_UNIT_RESOURCE.length) {
            return false;
        }

        mUnitIndex = unitIndex;

        return true;
    }

    public String getUnitString(Context context) {
        if (context == null) {
            return "";
        }

        if (APPACMD_UNIT_RESOURCE[mUnitIndex] == 0) {
            return "";
        }

        return context.getString(APPACMD_UNIT_RESOURCE[mUnitIndex]);
    }

    /* scale */

    public int getScaleIndex() {
        return mScaleIndex;
    }

    /**
     * Rejects indices at or past APPACMD_SCALE.length (6), so valid scales run from 0 to 5.
     */
    public boolean setScale(int scaleIndex) {
        if (scaleIndex >= APPACMD_SCALE.length) {
            return false;
        }

        mScaleIndex = scaleIndex;

        return true;
    }


    public int getReadingType() {
        return mReadingType;
    }

    /**
     * With 31 labels, this accepts indices up to 30.
     */
    public boolean setReadingType(int readingType) {
        if (readingType >= APPACMD_READING_TYPE.length) {
            return false;
        }

        mReadingType = readingType;

        return true;
    }

    public void setReadingIsHold(boolean value) {
        mReadingIsHold = value;
    }

    public boolean isReadingHold() {
        return mReadingIsHold;
    }

    public void setReadingIsRelative(boolean value) {
        mReadingIsRelative = value;
    }

    public boolean isReadingRelative() {
        return mReadingIsRelative;
    }

    public String getTypeString() {
        return APPACMD_READING_TYPE[mReadingType];
    }

    public int getReading() {
        return mReading;
    }

    public void setReading(int reading) {
        mReading = reading;
    }

    /**
     * The readingType argument is used only for the remap below and is not stored, so
     * setReadingType must be called separately. For example, with TYPE_MAXIMUM_VALUE a reading of
     * MINIMUM_INDEX_APPACMD_READING_WORD + 14 becomes MINIMUM_INDEX_APPACMD_READING_WORD, so
     * getReadingString looks up word offset 0 instead of 14.
     */
    public void setReading(int reading, int readingType) {
        mReading = reading;

        // for these types, reading word 14 is shown as the first reading word
        if ((readingType == TYPE_RELATIVE_RESULT_PERCENTAGE ||
                readingType == TYPE_MAXIMUM_VALUE ||
                readingType == TYPE_HOLD_VALUE_AUTOHOLD) &&
                mReading == (MINIMUM_INDEX_APPACMD_READING_WORD + 14)) {
            mReading = MINIMUM_INDEX_APPACMD_READING_WORD;
        }
    }

    /**
     * Returns false for either overload marker and for word readings, so only plain numeric
     * readings count as available.
     */
    public boolean isReadingAvailable() {
        if (mReading == Integer.MAX_VALUE) {
            return false;
        }

        if (mReading == Integer.MIN_VALUE) {
            return false;
        }

        if (mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {
            return false;
        }

        return true;
    }

    public boolean isReadingOL() {
        if (mReading == Integer.MAX_VALUE) {
            return true;
        }

        if (mReading == Integer.MIN_VALUE) {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 for setup readings, overload and word readings, so callers cannot tell these from
     * a true zero without isReadingAvailable. Otherwise a reading of 12345 at scale index 2 gives
     * 123.45.
     */
    public float getFloatReading() {
        if (mReadingType == TYPE_SETUP) {
            return 0;
        }

        if (mReading == Integer.MAX_VALUE) {
            return 0;
        }

        if (mReading == Integer.MIN_VALUE) {
            return 0;
        }

        if (mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {
            return 0;
        }


        return (float) mReading / APPACMD_SCALE[mScaleIndex];
    }

    /**
     * Checks run in order: a setup reading gives an empty string, then the overload markers are
     * handled, then word readings, and finally plain numbers.
     */
    public String getReadingString(Context context) {
        if (mReadingType == TYPE_SETUP) {
            return "";
        }

        if (mReading == Integer.MAX_VALUE) {
            return "OL";
        }

        if (mReading == Integer.MIN_VALUE) {
            return "-OL";
        }


        if (mReading >= MINIMUM_INDEX_APPACMD_READING_WORD) {
            // This is the word offset. Offsets past the end of the table give an empty string.
            int index = mReading - MINIMUM_INDEX_APPACMD_READING_WORD;
            if (index >= APPACMD_READING_WORD_RESOURCE.length) {
                return "";
            }

            if (context == null) {
                return "";
            }

            if (APPACMD_READING_WORD_RESOURCE[index] == 0) {
                return "";
            }

            return context.getString(APPACMD_READING_WORD_RESOURCE[index]);
        }

        double reading = mReading;
        double scale = APPACMD_SCALE[mScaleIndex];
        double value = reading / scale;

        // The inner format builds a pattern such as %1.2f for scale index 2, so a reading of 12345
        // prints as 123.45 using the default locale's decimal separator.
        return String.format(String.format(Locale.getDefault(), "%%1.%df", mScaleIndex), value);
    }
}
