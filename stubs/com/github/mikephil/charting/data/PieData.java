// Stand-in for MPAndroidChart's PieData (not served here): holds the pie's one data set.
package com.github.mikephil.charting.data;

public class PieData {

    private PieDataSet mDataSet;

    public void setDataSet(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }
}
