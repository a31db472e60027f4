// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.components;

/**
 * A y axis: the value range the chart maps to its height. Without a set minimum or maximum, the
 * chart takes that end from the data. This stand-in never draws the axis itself (no line, labels
 * or grid), so setEnabled has no effect.
 * <p>
 * The values may be set from any thread; the chart reads them when it draws.
 */
public class YAxis {

    /**
     * Which y axis a data set is scaled by: the left one, the only one the chart scales by.
     */
    public enum AxisDependency {
        /**
         * MPAndroidChart also offers RIGHT; this stub has LEFT only.
         */
        LEFT
    }

    private volatile float mAxisMinValue = Float.NaN;
    private volatile float mAxisMaxValue = Float.NaN;

    /**
     * MPAndroidChart draws the axis by default.
     */
    public void setEnabled(boolean enabled) {
        // no axis is drawn
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    /**
     * The set minimum, NaN when none is set.
     */
    public float getAxisMinValue() {
        return mAxisMinValue;
    }

    /**
     * The set maximum, NaN when none is set.
     */
    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }
}
