// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.components;

/**
 * The chart legend. This stand-in never draws a legend, so switching it has no effect.
 */
public class Legend {

    /**
     * MPAndroidChart shows its legend by default.
     */
    public void setEnabled(boolean enabled) {
        // no legend is drawn
    }
}
