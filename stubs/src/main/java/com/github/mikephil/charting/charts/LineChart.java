// Stand-in for the MPAndroidChart library (not served here): only what EcgChartFragment uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A line chart: each data set is drawn as a polyline of its entries (x = entry x index,
 * y = value) on a transparent background.
 * <p>
 * The x window is setVisibleXRange's maximum wide (all x values when none is set) and starts at
 * the x index given to moveViewToX (0 at the least). The y range is the set's axis minimum and
 * maximum; an end not set is taken from the entries drawn. Axes, legend, grid background,
 * description and no-data text are not drawn.
 * <p>
 * Data, range and position may change from any thread: those calls redraw with postInvalidate.
 */
public class LineChart extends View {

    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();

    private volatile LineData mData;
    /** the visible x range, 0 for all x values */
    private volatile float mVisibleXRange = 0;
    /** the x index at the left edge */
    private volatile float mViewX = 0;

    private final float mDensity;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * MPAndroidChart fills the area behind the grid when this is true.
     */
    public void setDrawGridBackground(boolean enabled) {
        // no grid background is drawn
    }

    /**
     * MPAndroidChart draws this text on the chart.
     */
    public void setDescription(String desc) {
        // no description is drawn
    }

    /**
     * MPAndroidChart shows this text while the chart has no data.
     */
    public void setNoDataText(String text) {
        // no no-data text is drawn
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(LineData data) {
        mData = data;
        postInvalidate();
    }

    public LineData getData() {
        return mData;
    }

    /**
     * The window shows maxXRange x indices (the scale does not follow the data); minXRange only
     * matters when it is the larger one.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        // MPAndroidChart keeps the user's zoom between the two ranges; this stub fixes the window
        // at the larger one.
        mVisibleXRange = Math.max(minXRange, maxXRange);
        postInvalidate();
    }

    /**
     * Puts xIndex at the left edge; a negative index shows from 0.
     */
    public void moveViewToX(float xIndex) {
        mViewX = xIndex;
        postInvalidate();
    }

    public void notifyDataSetChanged() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float width = right - left;
        float height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }

        LineData data = mData;
        float range = mVisibleXRange;
        float fromX = Math.max(0, mViewX);
        if (data != null && range <= 0) {
            fromX = 0;
            range = Math.max(1, data.getXValCount() - 1);
        }

        int count = data == null ? 0 : data.getDataSetCount();
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < count; i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (set instanceof LineDataSet) {
                drawDataSet(canvas, (LineDataSet) set, fromX, range, left, top, width, height);
            }
        }
        canvas.restore();
    }

    /**
     * Draws the entries of the set inside [fromX, fromX + range] (plus the next one, so the line
     * reaches the right edge).
     */
    private void drawDataSet(Canvas canvas, LineDataSet set, float fromX, float range,
                                float left, float top, float width, float height) {
        List<Entry> entries = set.getEntriesBetween((int) Math.floor(fromX),
                (int) Math.ceil(fromX + range) + 1);
        if (entries.isEmpty()) {
            return;
        }

        float min = mAxisLeft.getAxisMinValue();
        float max = mAxisLeft.getAxisMaxValue();
        // MPAndroidChart, unless auto-scaling is turned on, takes unset ends from all the data;
        // this stub uses only the entries in the window, so the scale follows the scroll.
        if (Float.isNaN(min) || Float.isNaN(max)) {
            float dataMin = Float.MAX_VALUE;
            float dataMax = -Float.MAX_VALUE;
            for (Entry e : entries) {
                dataMin = Math.min(dataMin, e.getVal());
                dataMax = Math.max(dataMax, e.getVal());
            }
            if (Float.isNaN(min)) {
                min = dataMin;
            }
            if (Float.isNaN(max)) {
                max = dataMax;
            }
        }
        // MPAndroidChart also leaves spacing above and below the data by default; here the data's
        // extremes touch the edges.
        if (max <= min) {
            // a flat line, or ends the wrong way round: the line is drawn in the middle
            float mid = (min + max) / 2;
            min = mid - 1;
            max = mid + 1;
        }

        float scaleX = width / range;
        float scaleY = height / (max - min);
        mPath.reset();
        boolean first = true;
        for (Entry e : entries) {
            float x = left + (e.getXIndex() - fromX) * scaleX;
            float y = top + (max - e.getVal()) * scaleY;
            if (first) {
                mPath.moveTo(x, y);
                first = false;
            } else {
                mPath.lineTo(x, y);
            }
        }
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(mPath, mLinePaint);
    }
}
