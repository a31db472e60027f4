/*
 * Runs the ECG device self-test and feeds its results to the view. onStart reads the title and
 * device from the intent and grades the signal. It then gets the ECG profile from the BLE manager,
 * registers the status callbacks and starts selfTest(true) on a worker thread. Each status change
 * updates the view on the UI thread and starts another worker that calls selfTest(false) and
 * subscribes to ECG samples. saveResult appends the report to a file, and onStop closes the data
 * stream and the connection.
 */
package com.normezo.test.ui.ecg;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import cn.com.belratro.selftest.R;

import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.ecg.EcgProfile;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.bluetooth.profile.mip.SelfTestStatus;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;

import java.io.FileWriter;
import java.io.IOException;

public class EcgTestPresenter  implements EcgTestContract.Presenter {

	private static final String TAG = "madroid";
	private Activity mContext;
	private Intent mIntent;
	private EcgTestContract.View mView;

	private BtDevice mDevice;
	private EcgProfile mEcgProfile;


	public EcgTestPresenter(Activity context, Intent intent,
			EcgTestContract.View view) {
		mContext = context;
		mIntent = intent;
		mView = view;
		mView.setPresenter(this);
	}

	@Override
	public void initTitle() {
		if (mIntent != null) {
			String title = mIntent.getStringExtra("KEY_TITLE");
			Debug.i(TAG, title);
			mView.setTitle(title);

			mDevice = mIntent.getParcelableExtra("KEY_DEVICE");

			// A missing device only shows a toast, and the RSSI button is left untouched.
			if (mDevice == null) {
				mView.showToast("Device is null!!!");
			} else if (Math.abs(mDevice.signal) >= Keeper.readSignalThreshhold()) {
				mView.showRssi(false,mContext.getString(R.string.failed));
			}else{
				mView.showRssi(true,"");
			}
		}
	}

	@Override
	public void startTest() {
		mEcgProfile = BLEManager.getInstance()
				.getEcgProfile();
		if (mEcgProfile == null) {
			// Without an ECG profile the screen closes at once, and no callbacks or test thread
			// are started.
			mView.showToast("不是ECG设备");
			mContext.finish();
			return;
		}

		// The callbacks are registered before the test thread starts, so status changes raised by
		// the test reach them.
		initTestCallbacks();

		new Thread(new Runnable() {
			@Override
			public void run() {
				mEcgProfile.selfTest(true);
				Debug.i(TAG, "selfTest : ");
			}
		}).start();
	}

	private void initTestCallbacks() {
		mEcgProfile.addSelfTestCallback(new IMipProfile.ISelfTestStatusChangedCallback() {
			@Override
			public void onKeyUp() {
				Debug.i(TAG, "onKeyUp");
			}

			@Override
			public void onStatusChanged(final SelfTestStatus status) {
				Debug.i(TAG, "initTestCallbacks : " + status.toString());
				// View changes go through runOnUiThread, so they happen on the UI thread whatever
				// thread delivers the callback.
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSelfTestStatusChanged(status);
					}
				});
				// Runs on every status change, so each change starts a new data thread.
				openEcgDate();
			}

			@Override
			public void onHrAcValue(int valueX, int valueY, int valueZ) {
				String valueStr="["+valueX+","+valueY+","+valueZ+"]";
				Debug.i(TAG,valueStr);
			}

			@Override
			public void onHrDcValue(int value) {
				Debug.i(TAG,""+value);
			}
		});
	}

	private void onSelfTestStatusChanged(SelfTestStatus status) {
		// A failed flash check gets the write error text. A passing check passes null, which is
		// fine because showFlash ignores the message for ok buttons.
		if (status.isFlashOK()) {
			mView.showFlash(status.isFlashOK(), null);
		} else {
			mView.showFlash(status.isFlashOK(),mContext.getString(R.string.write_err));

		}

		// G-sensor status codes: 2 hardware, 3 noise, 1 read id error
		if (status.getGsensorStatus() == SelfTestStatus.GENSOR_HARDWARE_ERROR) {
			mView.showGsensor(false,mContext.getString(R.string.mip_gsensor_hardware_error));
		} else if (status.getGsensorStatus() == SelfTestStatus.GENSOR_NOISE_ERROR) {
			mView.showGsensor(false,mContext.getString(R.string.mip_gsensor_noise_error));
		} else if (status.getGsensorStatus() == SelfTestStatus.GENSOR_READ_ID_ERROR) {
			mView.showGsensor(false,mContext.getString(R.string.mip_gsensor_read_id_error));
		} else {
			// Any other G-sensor status, including codes not listed here, counts as passing.
			mView.showGsensor(true,"OK");
		}

		mView.showCharger(status.isCharging());

	}

	@Override
	public void openEcgDate(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mEcgProfile != null) {

					Debug.i(TAG, "selfTest : ");
					mEcgProfile.selfTest(false);
					Debug.i(TAG, "selfTest : ");
					boolean res= mEcgProfile.getEcgData(new EcgProfile.OnEcgDataListener() {
						@Override
						public void onNotify(float y) {
							// Each sample goes to the view on the listener's thread, and the chart
							// then queues it for its own thread.
							mView.updateEcgData(y);
						}
					});

					Debug.i(TAG, "openEcgDate : " +res);
				}
			}
		}).start();

	}

	@Override
	public void saveResult(String result) {
		Debug.i(TAG,"saveResult : "+result);
		String selfTestResultPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/EcgSelfTest.txt";
		try {
			// Opened in append mode, so each save adds a record to the end of the file. The inner
			// finally closes the writer even when write throws.
			FileWriter fw =new FileWriter(selfTestResultPath,true);
			try {
				fw.write(result);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			mView.showToast("保存失败！");
			// On failure the screen stays open; only a successful save finishes the activity.
			return;
		}

		mView.showToast("保存成功！");
		mContext.finish();
	}
	@Override
    public void onStart() {
		Debug.i(TAG, "onstart");
        initTitle();
        startTest();
    }

	@Override
    public void onStop() {
		// Null when startTest found no ECG profile. Data is closed before the profile is
		// disconnected and released.
		if(mEcgProfile!=null) {
			mEcgProfile.closeEcgData();
			mEcgProfile.disconnect(false);
			mEcgProfile.close();
		}
    }
}
