/*
 * Displays the self-test results and a live ECG trace, and passes lifecycle events and save clicks
 * to the presenter. On creation it puts a chart fragment into the chart container, and its view
 * binds the status buttons. The presenter calls the show methods to set each button's text and its
 * ok or fail color. It also streams samples through updateEcgData into the chart. Resume starts
 * the presenter and then the chart's redraw loop, and destroy stops them in the reverse order.
 */
package com.normezo.test.ui.ecg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.ui.ecg.chart.EcgChartFragment;

import java.util.Date;

public class EcgTestFragment extends Fragment implements EcgTestContract.View, View.OnClickListener {

	private static final String TAG = "EcgTestFragment";
	/**
	 * Created in onCreate, so updateEcgData, onResume and onDestroy rely on onCreate having run.
	 */
	private EcgChartFragment mChart;

	/**
	 * Set only through setPresenter, so it must be set before resume, destroy or a save click.
	 */
	private EcgTestContract.Presenter mPresenter;

	private TextView mTitle;

	private Button mBtnCharger;

	private Button mBtnFlash;

	private Button mBtnGsensor;

	private Button mTestRssiBtn;

	private Button mSaveBtn;

	public static EcgTestFragment newInstance() {
		return new EcgTestFragment();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChart = new EcgChartFragment();
		// The transaction uses the activity's fragment manager, so R.id.chart is looked up in the
		// activity's views. commitAllowingStateLoss lets the commit go through even after the
		// state was saved.
		addFragment(mChart, R.id.chart);
	}

	protected void addFragment(Fragment fragment, int contentId) {
		if (fragment != null) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(contentId, fragment, fragment.getClass().getSimpleName())
					.commitAllowingStateLoss();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ecg, container, false);
		initView(root);
		return root;
	}


    private void initView(View view) {
		mTitle=(TextView) view.findViewById(R.id.title);
		mBtnCharger=(Button) view.findViewById(R.id.charger_state);
		mBtnFlash=(Button) view.findViewById(R.id.flash_state);
		mBtnGsensor=(Button) view.findViewById(R.id.gsensor_state);
		mSaveBtn=(Button) view.findViewById(R.id.save_test_btn);
		mSaveBtn.setOnClickListener(this);
		mTestRssiBtn=(Button) view.findViewById(R.id.rssi_state);


	}

	/**
	 * Used when a check fails with a message. The one-argument form below falls back to the
	 * generic failed text.
	 */
	public void setFailBtnUI(Button btn, String txt) {
		btn.setText(txt);
		btn.setBackgroundColor(getResources().getColor(R.color.test_fail));
	}

	public void setFailBtnUI(Button btn) {
		btn.setText(R.string.failed);
		btn.setBackgroundColor(getResources().getColor(R.color.test_fail));
	}

	public void setOkBtnUI(Button btn) {
		btn.setText(R.string.ok);
		btn.setBackgroundColor(getResources().getColor(R.color.test_ok));
	}

	@Override
	public void setTitle(String title) {
		mTitle.setText(title);
	}



	private String getResult(){


		// Builds one record from the title and the current texts of the flash, G-sensor and
		// charger buttons, so it reflects whatever the show methods last set. The trailing blank
		// line separates records that are appended to the same file.
		String log=mTitle.getText()+"",flash="\nFLASH："+mBtnFlash.getText()+"\n",
				readGsensor="G-sensor："+mBtnGsensor.getText()+"\n",
				charger="charger："+mBtnCharger.getText()+"\n",
				time="Date:"+new Date().toString()+"\n\n";



		log= log+flash+readGsensor+charger+time;

		return log;
	}

	@Override
	public void showGsensor(boolean isOK, String msg) {
		if (isOK) {
			setOkBtnUI(mBtnGsensor);
		} else {
			setFailBtnUI(mBtnGsensor, msg);
		}

	}

	@Override
	public void showFlash(boolean isOk, String msg) {
		if (isOk) {
			setOkBtnUI(mBtnFlash);
		} else {
			setFailBtnUI(mBtnFlash, msg);
		}

	}

	@Override
	public void showRssi(boolean isOK, String msg) {
		if (isOK) {
			setOkBtnUI(mTestRssiBtn);
		} else {
			setFailBtnUI(mTestRssiBtn, msg);
		}
	}

	@Override
	public void showCharger(boolean isOk) {
		if (isOk) {
			setOkBtnUI(mBtnCharger);
		} else {
			setFailBtnUI(mBtnCharger);
		}
	}

	@Override
    public void updateEcgData(float value) {
		// Called from the presenter's data thread. addData only queues a message for the chart's
		// own thread.
		mChart.addData(value);
	}

	@Override
	public void showToast(String toast) {
		Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void setPresenter(EcgTestContract.Presenter presenter) {
		// A null presenter is ignored, and any earlier presenter is kept.
		if (presenter != null) {
			mPresenter = presenter;
		}

	}

    @Override
    public void onResume() {
        super.onResume();
		// Reruns the presenter's title and test setup on every resume, then starts the chart's
		// periodic redraw.
		mPresenter.onStart();
		mChart.startUpdate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Chart redraws stop before the presenter closes the ECG link.
		mChart.stopUpdate();
		mPresenter.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case  R.id.save_test_btn:
				mPresenter.saveResult(getResult());
				break;

			default:
				break;
		}
	}
}
