// Stand-in for MPAndroidChart's PieEntry (not served here): one slice of a pie.
package com.github.mikephil.charting.data;

public class PieEntry {

    /** The stand-in chart draws one equal slice per colour, so neither value is kept. */
    public PieEntry(float value, int index) {
    }
}
