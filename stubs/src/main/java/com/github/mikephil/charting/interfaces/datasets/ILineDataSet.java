// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.interfaces.datasets;

/**
 * A line data set as its users see it.
 */
public interface ILineDataSet {

    /**
     * MPAndroidChart's interface declares many more methods.
     */
    int getEntryCount();

    void clear();
}
