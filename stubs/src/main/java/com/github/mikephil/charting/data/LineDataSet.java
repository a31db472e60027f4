// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one line, with its colour and width.
 * <p>
 * Entries are added and cleared from any thread while the chart draws on the main thread, so
 * every access to them holds this set's lock. The chart draws straight segments only: circles,
 * values, cubic curves and highlights are not drawn, and their switches have no effect.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> mEntries = new ArrayList<Entry>();

    private volatile int mColor = Color.BLACK;
    /** in dp */
    private volatile float mLineWidth = 1f;

    /**
     * A null list gives an empty set. The label is not shown: no legend is drawn.
     */
    public LineDataSet(List<Entry> yVals, String label) {
        if (yVals != null) {
            mEntries.addAll(yVals);
        }
    }

    @Override
    public synchronized int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public synchronized void clear() {
        mEntries.clear();
    }

    /**
     * MPAndroidChart's addEntry also updates the set's y minimum and maximum; this stub only
     * appends.
     */
    public synchronized void addEntry(Entry e) {
        if (e != null) {
            mEntries.add(e);
        }
    }

    /**
     * A copy of the entries whose x index lies in [fromXIndex, toXIndex], in their order.
     */
    public synchronized List<Entry> getEntriesBetween(int fromXIndex, int toXIndex) {
        List<Entry> entries = new ArrayList<Entry>();
        for (Entry e : mEntries) {
            if (e.getXIndex() >= fromXIndex && e.getXIndex() <= toXIndex) {
                entries.add(e);
            }
        }
        return entries;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * MPAndroidChart scales the set by the axis chosen here.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
        // every set is scaled by the left axis
    }

    public void setDrawCircles(boolean enabled) {
        // no circles are drawn
    }

    public void setDrawValues(boolean enabled) {
        // no values are drawn
    }

    public void setHighlightEnabled(boolean enabled) {
        // nothing is highlighted
    }

    public void setHighLightColor(int color) {
        // nothing is highlighted
    }

    /**
     * MPAndroidChart draws smooth curves when this is on.
     */
    public void setDrawCubic(boolean enabled) {
        // segments are straight
    }
}
