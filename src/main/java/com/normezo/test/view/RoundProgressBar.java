/*
 * Draws a ring progress indicator. setMax and setProgress keep progress within [0, max] and
 * request a redraw. onDraw fits a circle inside the padded view, strokes a full grey ring, then
 * strokes the progress arc over it. Both paints share one stroke width, converted from dp in the
 * constructor.
 */
package com.normezo.test.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条: 灰色底环上, 从 12 点方向顺时针画出 progress/max 的圆弧
 */
public class RoundProgressBar extends View {

    private static final int DEFAULT_MAX = 100;
    /** ring width in dp */
    private static final float RING_WIDTH_DP = 8f;

    private static final int RING_COLOR = Color.rgb(220, 220, 220);
    private static final int PROGRESS_COLOR = Color.rgb(0x33, 0xb5, 0xe5);

    private int mMax = DEFAULT_MAX;
    private int mProgress = 0;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels, e.g. 16 px at density 2.
        float ringWidth = RING_WIDTH_DP * context.getResources().getDisplayMetrics().density;

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(ringWidth);
        mRingPaint.setColor(RING_COLOR);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(ringWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(PROGRESS_COLOR);
    }

    /**
     * Never 0: callers divide by it.
     */
    public int getMax() {
        return mMax;
    }

    /**
     * A max of 0 or less is ignored and the previous max (100 at first) stays, so getMax never
     * returns 0. The progress is clamped to the new max.
     */
    public void setMax(int max) {
        if (max <= 0) {
            return;
        }
        mMax = max;
        // A smaller max pulls the current progress down to it, e.g. progress 80 with a new max of
        // 50 becomes 50.
        if (mProgress > mMax) {
            mProgress = mMax;
        }
        invalidate();
    }

    /**
     * Clamped to [0, max]; redraws the ring.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > mMax) {
            progress = mMax;
        }
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        float halfStroke = mRingPaint.getStrokeWidth() / 2;
        // Half the stroke is subtracted so the stroke's outer edge stays inside the padded area: a
        // 200 px square with a 16 px stroke gives radius 92.
        float radius = Math.min(width, height) / 2f - halfStroke;
        // When the padding or the stroke is larger than the view, nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        // The float multiply comes first, so 25 of 100 gives 90 degrees rather than 0 from integer
        // division.
        float sweep = 360f * mProgress / mMax;
        if (sweep > 0) {
            // -90 because Canvas angle 0 points to 3 o'clock and angles grow clockwise.
            canvas.drawArc(mOval, -90, sweep, false, mProgressPaint);
        }
    }
}
