// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.components;

/**
 * The x axis. This stand-in never draws x labels, grid lines or an axis line, so these switches
 * have no effect.
 */
public class XAxis {

    /**
     * MPAndroidChart draws each of these parts by default.
     */
    public void setDrawLabels(boolean enabled) {
        // no labels are drawn
    }

    public void setDrawGridLines(boolean enabled) {
        // no grid lines are drawn
    }

    public void setDrawAxisLine(boolean enabled) {
        // no axis line is drawn
    }
}
