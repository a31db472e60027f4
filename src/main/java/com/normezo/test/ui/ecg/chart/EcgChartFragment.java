/*
 * Draws a scrolling ECG trace on a line chart over a grid background, doing all chart work on a
 * dedicated handler thread. addData queues each sample, and the thread appends it under a rising
 * index. A self-repeating update every 150 ms rescales the y axis, keeps the last xMaxCount points
 * in view and clears the data at the point limit. calculateChart derives the visible sample count
 * and the y range from the grid size, speed and rate. It reruns on first layout, on focus gain,
 * after setter calls and on landscape changes.
 */
package com.normezo.test.ui.ecg.chart;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.normezo.test.utils.Debug;

import java.util.List;

public class EcgChartFragment extends Fragment {

	private static final String TAG = "EcgChartFragment";

	private static final int UPDATE_CHART_DURATION = 150;
	private static final int MAX_CHART_POINT = 30000;

	private LineChart mChart;

	private EcgView mEcgLayout = null;
	private TextView mSpeedText;
	private TextView mRateText;
	private int sampleRate = 250;
	private int speed = 25;

	private int rate = 20;
	/**
	 * Next x label. It is changed only on the chart thread and reset to 0 by clearData.
	 */
	private int index = 0;

	private Handler mHandler;
    /**
     * Written by startUpdate and stopUpdate on the caller's thread, and read on the chart thread
     * to skip redraws.
     */
    private boolean isFinish;


	private static final int MSG_UPDATE_CHART = 0;

	private static final int MSG_ADD_DATA = 1;

	private static final int MSG_CLEAR_DATA = 2;

	private LineData mChartData;
	private ILineDataSet mDataSet;

	private int xGirdLineNum;
	private int yGirdLineNum;
	private float xMaxCount;
	private float yValueRange;

	public EcgChartFragment() {
		// Required empty public constructor
	}

	public static EcgChartFragment newInstance() {
		return new EcgChartFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleMessage();

		// Replaces the field default of 25 before any calculateChart call.
		speed = 50;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ecg_chart, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mEcgLayout = (EcgView) view.findViewById(R.id.ecg_background);
		mChart = (LineChart) view.findViewById(R.id.chart_ecg);
		mSpeedText = (TextView) view.findViewById(R.id.speed);
		mRateText = (TextView) view.findViewById(R.id.rate);

		ViewTreeObserver vto = mEcgLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so it handles only the first layout, when the grid
				// view first has its measured size.
				mEcgLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				calculateChart();
			}
		});

		vto.addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				if (hasFocus) {
					calculateChart();
				}
			}
		});

		initChart();
	}



	public void setSpeed(int speed) {
		this.speed = speed;
		calculateChart();
		mChart.invalidate();
	}

	public void setRate(int rate) {
		this.rate = rate;
		calculateChart();
		mChart.invalidate();
	}

	/**
	 * Must run before addData or startUpdate, since both post to mHandler. The thread lives until
	 * onDestroy quits its looper.
	 */
	private void handleMessage() {

		HandlerThread thread = new HandlerThread("chart");
		thread.start();
		mHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case MSG_UPDATE_CHART:
					if (!isFinish) {
						updateView();
					}
					break;
				case MSG_ADD_DATA:
					addData(index++, (float) msg.obj);
					break;
				case MSG_CLEAR_DATA:
					clearData();
					break;
				default:
					break;
				}
			}
		};
	}

	public void addData(float value) {
		Message msg = Message.obtain();
		msg.what = MSG_ADD_DATA;
		msg.obj = value;
		mHandler.sendMessage(msg);
	}

	public void calculateChart() {

		Debug.i(TAG, "height:" + mEcgLayout.getHeight() + "; gird height:" + mEcgLayout.getGirdHeight());

		// The count of whole grid cells across and down. For example, a width of 815 with cells 20
		// wide gives 40.
		xGirdLineNum = (int) (mEcgLayout.getMeasuredWidth() / mEcgLayout.getGirdWidth());
		yGirdLineNum = (int) (mEcgLayout.getMeasuredHeight() / mEcgLayout.getGirdHeight());

		// Integer division runs first: with sampleRate 250 and speed 50, 250/50 = 5, and 40 grid
		// columns give 200 visible samples.
		xMaxCount = sampleRate / speed * xGirdLineNum;

		// Also integer division: 30 grid rows at rate 20 give a range of 1, and fewer than 20 rows
		// give 0.
		yValueRange = (yGirdLineNum / rate);

		Debug.i(TAG, "width:" + mEcgLayout.getMeasuredWidth() + "; height:" + mEcgLayout.getMeasuredHeight());

		Debug.i(TAG, "xGirdLineNum:" + xGirdLineNum + "; yGirdLineNum:" + yGirdLineNum);
		Debug.i(TAG, "xMaxCount:" + xMaxCount + "; yValueRange:" + yValueRange);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Debug.i(TAG, "onConfigurationChanged");

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Reruns calculateChart on the chart thread half a second later. Only a change to
			// landscape triggers it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					calculateChart();
				}
			}, 500);
		}
	}

	private void initChart() {
		mChart.setDrawGridBackground(false);
		mChart.setDescription("");

		mChart.setNoDataText("");
		mChart.getAxisLeft().setEnabled(false);
		mChart.getAxisRight().setEnabled(false);

		mChart.getLegend().setEnabled(false);

		// A fresh LineData has no data sets, so the check below adds the single set, at index 0,
		// that every later entry goes to.
		mChart.setData(new LineData());

		mChart.getXAxis().setDrawLabels(false);
		mChart.getXAxis().setDrawGridLines(false);
		mChart.getXAxis().setDrawAxisLine(false);

		mChartData = mChart.getData();

		if (mChartData != null) {
			mDataSet = mChartData.getDataSetByIndex(0);

			if (mDataSet == null) {
				mDataSet = createSet();
				mChartData.addDataSet(mDataSet);
			}
		}
	}

	private LineDataSet createSet() {

		LineDataSet set = new LineDataSet(null, "");
		set.setLineWidth(2f);
		set.setDrawCircles(false);
		set.setDrawValues(true);
		set.setHighlightEnabled(false);
		set.setDrawCubic(false);
		set.setColor(Color.BLACK);
		set.setHighLightColor(Color.rgb(190, 190, 190));
		set.setAxisDependency(YAxis.AxisDependency.LEFT);

		return set;
	}

	private void clearData() {
		index = 0;
		// Entries and x labels are both emptied, so labels and entry indices restart together from
		// 0.
		mDataSet.clear();
		List<String> xValues = mChart.getData().getXVals();
		xValues.clear();
		mChart.setVisibleXRange(xMaxCount, xMaxCount);
		mChart.notifyDataSetChanged();
		Log.i(TAG, "run: clear data");

	}

	private void addData(int x, float y) {
		if (mChartData != null) {
			if (mDataSet == null) {
				mDataSet = createSet();
				mChartData.addDataSet(mDataSet);
				Log.e(TAG, "data set  not null");
			} else {
				mDataSet = mChartData.getDataSetByIndex(0);
			}

			// Adds one x label and one entry per sample. The entry's x index is the current entry
			// count, so it matches the label position while both lists grow together.
			mChartData.addXValue("" + x);
			mChartData.addEntry(new Entry(y, mDataSet.getEntryCount()), 0);
		}

	}

	private void updateView() {
		// Drops any queued redraw, so only the one scheduled below stays pending and a single loop
		// runs even if startUpdate is called again.
		mHandler.removeMessages(MSG_UPDATE_CHART);

		// fixed centre of the y axis
		float mid = 7.3487215F;
		// The range is widened by 1 on each side: with a yValueRange of 1, the axis spans mid-1.5
		// to mid+1.5.
		mChart.getAxisLeft().setAxisMaxValue(mid + yValueRange /2 + 1);
		mChart.getAxisLeft().setAxisMinValue(mid - yValueRange /2 - 1);

		mChart.setVisibleXRange(xMaxCount, xMaxCount);
		// Scrolls so the last xMaxCount samples are in view. For example, 1000 labels with
		// xMaxCount 200 start the view at 800.
		mChart.moveViewToX(mChartData.getXValCount() - xMaxCount);
		mChart.notifyDataSetChanged();

        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CHART, UPDATE_CHART_DURATION);
		// The clear is queued behind any samples already waiting, so it does not run immediately.
		if (mDataSet.getEntryCount() >= MAX_CHART_POINT) {
			mHandler.sendEmptyMessage(MSG_CLEAR_DATA);
		}
		Debug.i(TAG, "update chart :" + mDataSet.getEntryCount());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		// ends the chart thread started in onCreate
		mHandler.getLooper().quit();
	}

	public void startUpdate() {
		isFinish = false;
		// The first redraw comes after 150 ms. Each redraw then schedules the next one until a
		// message finds isFinish set.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CHART, UPDATE_CHART_DURATION);
	}

	public void stopUpdate() {
		isFinish = true;
		// Also removes queued samples, not only redraws, so samples sent before the stop are
		// dropped.
		mHandler.removeCallbacksAndMessages(null);
	}
}
