// Stand-in for the TextDrawable library's ColorGenerator (not served here): picks a colour at
// random from a fixed palette.
package com.amulyakhare.textdrawable.util;

import java.util.Random;

public class ColorGenerator {

    /** Material design 500 colours. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3,
            0xff009688, 0xff4caf50, 0xffff9800, 0xff795548, 0xff607d8b});

    private final Random mRandom = new Random();
    private final int[] mColors;

    private ColorGenerator(int[] colors) {
        mColors = colors;
    }

    public int getRandomColor() {
        return mColors[mRandom.nextInt(mColors.length)];
    }
}
