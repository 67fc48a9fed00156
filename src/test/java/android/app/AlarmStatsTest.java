/*
 * Checks that AlarmStats survives a Parcel round trip. Two entries with distinct values are set in
 * each of six parallel arrays. The parcel is rewound and read back through CREATOR, and the size
 * and every array must match the original.
 */
package android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmStatsTest {
    @Test
    public void comesBackWholeFromParcel() {
        // Each array set below has two elements, matching the size given here.
        AlarmStats stats = new AlarmStats(2);
        stats.setTargetArray(new String[] {"com.example.a", "com.example.b"});
        stats.setTypeArray(new int[] {0, 2});
        stats.setWhenArray(new long[] {1000L, 2000L});
        stats.setIntervalArray(new long[] {0L, 60000L});
        stats.setRunningTimeArray(new long[] {5L, 7L});
        stats.setWakeupNumArray(new int[] {1, 3});
        Parcel parcel = Parcel.obtain();
        stats.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound before CREATOR
        // reads.
        parcel.setDataPosition(0);

        AlarmStats back = AlarmStats.CREATOR.createFromParcel(parcel);
        assertEquals(2, back.getSize());
        assertArrayEquals(stats.getTargetArray(), back.getTargetArray());
        assertArrayEquals(stats.getTypeArray(), back.getTypeArray());
        assertArrayEquals(stats.getWhenArray(), back.getWhenArray());
        assertArrayEquals(stats.getIntervalArray(), back.getIntervalArray());
        assertArrayEquals(stats.getRunningTimeArray(), back.getRunningTimeArray());
        assertArrayEquals(stats.getWakeupNumArray(), back.getWakeupNumArray());
    }
}
