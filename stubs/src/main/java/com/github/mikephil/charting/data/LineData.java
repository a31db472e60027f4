// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data sets of a line chart and its x values (labels).
 * <p>
 * It is filled from any thread while the chart draws on the main thread: the set list is
 * copy-on-write and the x value list is synchronized.
 */
public class LineData {

    private final List<ILineDataSet> mDataSets = new CopyOnWriteArrayList<ILineDataSet>();
    private final List<String> mXVals = Collections.synchronizedList(new ArrayList<String>());

    public LineData() {
    }

    /**
     * Null when there is no set at that index.
     */
    public ILineDataSet getDataSetByIndex(int index) {
        try {
            return mDataSets.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void addDataSet(ILineDataSet set) {
        if (set != null) {
            mDataSets.add(set);
        }
    }

    /**
     * The live list of x values: clearing it clears the chart's x values.
     */
    public List<String> getXVals() {
        return mXVals;
    }

    public void addXValue(String xVal) {
        mXVals.add(xVal);
    }

    public int getXValCount() {
        return mXVals.size();
    }

    /**
     * Adds the entry to the set at dataSetIndex; nothing happens when there is no such set.
     */
    public void addEntry(Entry e, int dataSetIndex) {
        // MPAndroidChart also updates the data's y minimum and maximum here; this stub only adds
        // the entry.
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set instanceof LineDataSet) {
            ((LineDataSet) set).addEntry(e);
        }
    }
}
