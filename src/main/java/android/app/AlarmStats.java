/*
 * Carries statistics for a set of alarms as parallel arrays, where index i of each array describes
 * the same alarm, and moves them between processes through a Parcel. The int constructor allocates
 * every array with the given length. The Parcel constructor rebuilds an instance from what
 * writeToParcel wrote, so the two must handle the fields in the same order. Getters and setters
 * hand out and store the array references themselves, with no copying.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@hide}
 */
public class AlarmStats implements Parcelable {
    
    /**
     * Entry count set only by the constructors; the setters leave it unchanged.
     */
    int mSize;
    String[] arrayTarget;
    int[] arrayType;
    long[] arrayWhen;
    long[] arrayInterval;
    long[] arrayRunningTime;
    int[] arrayWakeupNum;
    
    public AlarmStats(int size)
    {
        mSize = size;
        arrayTarget = new String[size];
        arrayType = new int[size];
        arrayWhen = new long[size];
        arrayInterval = new long[size];
        arrayRunningTime = new long[size];
        arrayWakeupNum = new int[size];
    }
    
    /**
     * Lets the framework rebuild single instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<AlarmStats> CREATOR
    = new Parcelable.Creator<AlarmStats>() {
    public AlarmStats createFromParcel(Parcel in) {
        return new AlarmStats(in);
    }

    public AlarmStats[] newArray(int size) {
        return new AlarmStats[size];
    }
    };

    /**
     * Reads in exactly the order writeToParcel writes: count, targets, types, when, interval,
     * running time, wakeup counts. Reordering either side shifts every later field onto the wrong
     * array.
     */
    public AlarmStats(Parcel in) {
        
        mSize = in.readInt();        
        arrayTarget = in.readStringArray();
        arrayType = in.createIntArray();
        arrayWhen = in.createLongArray();
        arrayInterval = in.createLongArray();
        arrayRunningTime = in.createLongArray();
        arrayWakeupNum = in.createIntArray();

    }

    /**
     * Zero means the flattened form holds no special objects such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public long[] getIntervalArray() {
        return arrayInterval;
    }

    public long[] getRunningTimeArray() {
        return arrayRunningTime;
    }

    public int getSize() {
        return mSize;
    }

    public String[] getTargetArray() {
        return arrayTarget;
    }

    public int[] getTypeArray() {
        return arrayType;
    }

    public int[] getWakeupNumArray() {
        return arrayWakeupNum;
    }

    public long[] getWhenArray() {
        return arrayWhen;
    }

    public void setIntervalArray(long[] arrayInterval) {
        this.arrayInterval = arrayInterval;
    }

    public void setRunningTimeArray(long[] arrayRunningTime) {
        this.arrayRunningTime = arrayRunningTime;
    }
    
    public void setTargetArray(String[] arrayTarget) {
        this.arrayTarget = arrayTarget;
    }
    

    public void setTypeArray(int[] arrayType) {
        this.arrayType = arrayType;
    }

    public void setWakeupNumArray(int[] arrayWakeupNum) {
        this.arrayWakeupNum = arrayWakeupNum;
    }

    public void setWhenArray(long[] arrayWhen) {
        this.arrayWhen = arrayWhen;
    }

    /**
     * The flags argument is not used; the sequence here must mirror the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        
        out.writeInt(mSize);
        out.writeStringArray(arrayTarget);
        out.writeIntArray(arrayType);
        out.writeLongArray(arrayWhen);
        out.writeLongArray(arrayInterval);
        out.writeLongArray(arrayRunningTime);
        out.writeIntArray(arrayWakeupNum);
    }

}
