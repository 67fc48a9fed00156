// Stand-in for MPAndroidChart's Legend (not served here); the stand-in chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
