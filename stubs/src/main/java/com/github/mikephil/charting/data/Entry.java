// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.data;

/**
 * One point of a data set: the value and its x index.
 */
public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
