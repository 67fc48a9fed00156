// Stand-in for MPAndroidChart's PieDataSet (not served here): the slices' colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Integer> mColors = new ArrayList<>();

    public PieDataSet(List<PieEntry> entries, String label) {
    }

    /** Values are never drawn by the stand-in chart. */
    public void setDrawValues(boolean enabled) {
    }

    /** The stand-in chart draws the slices without gaps. */
    public void setSliceSpace(float space) {
    }

    public void setColors(int... colors) {
        mColors.clear();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    public List<Integer> getColors() {
        return mColors;
    }
}
