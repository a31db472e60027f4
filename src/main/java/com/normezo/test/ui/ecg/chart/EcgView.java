/*
 * Draws an ECG paper background sized in real millimetres. The constructor turns the display's dpi
 * into pixels per millimetre for each axis. onDraw fills the paper colour, then lays down the thin
 * and thick grid lines. getGirdWidth and getGirdHeight expose that per-millimetre size, so a chart
 * drawn over the grid can place its samples in the same units.
 */
package com.normezo.test.ui.ecg.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 心电图纸背景: 1 mm 的小格, 每 5 小格一条粗线 (5 mm 的大格)
 * <p>
 * The grid cell is one small square, 1 mm on the screen, so EcgChartFragment's 250 samples per
 * second at speed 50 put 5 samples in a cell (50 mm/s).
 */
public class EcgView extends View {

    private static final float MM_PER_INCH = 25.4f;
    /** small squares per big square */
    private static final int CELLS_PER_BLOCK = 5;

    private static final int PAPER_COLOR = Color.rgb(255, 250, 250);
    private static final int MINOR_LINE_COLOR = Color.rgb(250, 205, 205);
    private static final int MAJOR_LINE_COLOR = Color.rgb(235, 130, 130);

    private final float mGirdWidth;
    private final float mGirdHeight;

    private final Paint mMinorPaint = new Paint();
    private final Paint mMajorPaint = new Paint();

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels per millimetre, e.g. an xdpi of 254 gives 10 px per cell; the two axes are kept
        // apart because xdpi and ydpi can differ.
        mGirdWidth = dm.xdpi / MM_PER_INCH;
        mGirdHeight = dm.ydpi / MM_PER_INCH;

        mMinorPaint.setColor(MINOR_LINE_COLOR);
        mMinorPaint.setStrokeWidth(1);
        mMajorPaint.setColor(MAJOR_LINE_COLOR);
        // Thick lines are at least 2 px, growing to 1.5 px per density unit on denser screens,
        // e.g. 3 px at density 2.
        mMajorPaint.setStrokeWidth(Math.max(2, dm.density * 1.5f));
    }

    /**
     * Width of one small grid square (1 mm) in px.
     */
    public float getGirdWidth() {
        return mGirdWidth;
    }

    /**
     * Height of one small grid square (1 mm) in px.
     */
    public float getGirdHeight() {
        return mGirdHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(PAPER_COLOR);

        // minor lines first, so the major lines cover them where they cross
        drawLines(canvas, width, height, false, mMinorPaint);
        drawLines(canvas, width, height, true, mMajorPaint);
    }

    /**
     * Draws the vertical and horizontal lines of every block border (major) or of every other
     * cell border (minor).
     */
    private void drawLines(Canvas canvas, int width, int height, boolean major, Paint paint) {
        for (int i = 0; i * mGirdWidth <= width; i++) {
            // Indexes 0, 5, 10 and so on are block borders. The major pass draws only those and
            // the minor pass only the rest, so no line is drawn twice.
            if ((i % CELLS_PER_BLOCK == 0) == major) {
                float x = i * mGirdWidth;
                canvas.drawLine(x, 0, x, height, paint);
            }
        }
        for (int i = 0; i * mGirdHeight <= height; i++) {
            if ((i % CELLS_PER_BLOCK == 0) == major) {
                float y = i * mGirdHeight;
                canvas.drawLine(0, y, width, y, paint);
            }
        }
    }
}
