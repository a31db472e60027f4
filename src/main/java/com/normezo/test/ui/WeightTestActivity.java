/*
 * Runs a Bluetooth weight device's self-test screen and turns the profile's callbacks into
 * on-screen pass/fail results. onCreate fetches the shared WeightProfile, registers callbacks that
 * post messages to a main-looper Handler, and starts the device self-test on a background thread.
 * The handler then paints the flash/MCU result, the light-sensor reading and the live weight with
 * its unit. Button taps toggle the LED, open a QR screen, start a firmware upgrade, or append the
 * results to a text file and disconnect. A device disconnect event closes the screen.
 */
package com.normezo.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.Constant;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.weight.IWeightProfile;
import com.normezo.test.bluetooth.profile.weight.WeightAdvData;
import com.normezo.test.bluetooth.profile.weight.WeightProfile;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.FileUtils;
import com.normezo.test.utils.Utils;
import com.normezo.test.view.ButtonAnimation;

import de.greenrobot.event.EventBus;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

public class WeightTestActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "WeightTest";
	/**
	 * Firmware versions are compared as plain strings, character by character: below
	 * VERSION_SUPPORT_TEST_MODE the mode switch is disabled, and at or below VERSION_TOO_OLD the
	 * upgrade button is also marked red.
	 */
	private static final String VERSION_SUPPORT_TEST_MODE = "V0.3.9";
	private static final String VERSION_TOO_OLD = "V0.1.9";

	/**
	 * Self-test status codes sent by the device in byte 1 of a status result; any other code
	 * leaves both flash and MCU shown as NG.
	 */
	private static final int TEST_OK = 0;
	private static final int TEST_MCU_OK_FLASH_FAIL = 1;
	private static final int TEST_MCU_FAIL_FLASH_OK = 2;
	private static final int TEST_MCU_FAIL_FLASH_FAIL = 3;
	/**
	 * Value of byte 0 of a self-test result, which picks how the remaining bytes are read.
	 */
	private static final byte RESULT_TYPE_TEST_STATUS = 0;
	private static final byte RESULT_TYPE_TEST_LED_VALUE = 1;

	private static final int REQUEST_FW_UPGRADE_WEIGHT = 2008;

	/**
	 * Message ids used to move callback data onto the main thread through mHandler.
	 */
	private final int MSG_UPDATE_WEIGHT_DEVICE_RESULT = 0x1015;
	private final int MSG_UPDATE_WEIGHT_VALUE_RESULT = 0x1016;
	private final int MSG_UPDATE_WEIGHT_DEVICE_LED_RESULT = 0x1017;

	private WeightProfile mWeightProfile;
	private Button mUnitKGBtn;
	private Button mUnitJinBtn;
	private Button mUnitPoundBtn;

	private Button mWeightTestValueBtn;
	private Button mWeightTestFlashBtn;
	private Button mWeightTestMcuBtn;
	private Button mWeightTestLedBtn;
	private Button mGenQRCodeBtn;
	private Button mWeightUpgradeBtn;

	private MyHandler mHandler;
	/**
	 * Local LED state; flipped by each tap and forced to false after a weight reading arrives.
	 */
	private boolean mIsLedOpen = true;
	private BtDevice mDevice;
	private TextView mLightSensor_txt;
	/**
	 * Latched: once set true it is never reset for this screen.
	 */
	private boolean mIsLightSensorOk;
	private int mLastLight;
	private static final int LIGHT_SENSOR_OK_THRESHOLD = 100;
	private TextView mTestModeTxt;
	private int mCurMode;
	private Switch mTestModeSwitch;
	private View mContentArea;
	private String mTitle;
	private String mFwVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without a profile, none of the setup below can run, so the screen closes at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weight_test_activity);
		mWeightProfile = BLEManager.getInstance().getWeightProfile();
		if (mWeightProfile == null) {
			finish();
			return;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			mDevice = intent.getParcelableExtra("KEY_DEVICE");
			mTitle = intent.getStringExtra("KEY_TITLE");
			mFwVersion = intent.getStringExtra("KEY_FW_VERSION");
		} else {
			// With no intent, the version defaults to the first test-mode version, so the switch
			// stays enabled and the upgrade button disabled.
			mFwVersion = VERSION_SUPPORT_TEST_MODE;
		}

		// Order matters: mCurMode must be read before findViews paints the mode, mHandler must
		// exist before callbacks post to it, and the views must be found before setupViews changes
		// them.
		getCurUserMode();
		initHandler();
		initCallBacks();
		findViews();
		setupViews();
		EventBus.getDefault().register(this);

		// Runs off the UI thread: the self test is first ended and then started again, so a self
		// test left running earlier does not carry over.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// end any pending self test, then start a new one
				mWeightProfile.__selfTest(false);
				Debug.i(TAG, "before selftest");
				mWeightProfile.__selfTest(true);
				Debug.i(TAG, "after selftest");
			}
		}).start();
	}

	private void getCurUserMode() {
		mCurMode = mWeightProfile.getUserMode();
	}

	/**
	 * Called by EventBus for a device disconnect; registration happens in onCreate and is undone
	 * in onDestroy.
	 */
	public void onEvent(EventDeviceDisconnect event) {
		finish();
	}

	private void findViews() {
		TextView titleTxt = (TextView) findViewById(R.id.test_device_title);
		titleTxt.setText(mTitle);
		mContentArea = findViewById(R.id.content);
		mUnitKGBtn = (Button) findViewById(R.id.unit_kg);
		mUnitJinBtn = (Button) findViewById(R.id.unit_jin);
		mUnitPoundBtn = (Button) findViewById(R.id.unit_pound);
		mWeightTestValueBtn = (Button) findViewById(R.id.weight_value_btn);
		// Result buttons are disabled; they only carry result text, which saveWeightResult later
		// reads back.
		mWeightTestValueBtn.setEnabled(false);
		mWeightTestFlashBtn = (Button) findViewById(R.id.weight_flash_btn);
		Debug.i(TAG, "find flash btn:" + mWeightTestFlashBtn);
		mWeightTestFlashBtn.setEnabled(false);

		mWeightTestLedBtn = (Button) findViewById(R.id.weight_led_btn);
		mWeightTestLedBtn.setOnClickListener(this);
		mWeightTestMcuBtn = (Button) findViewById(R.id.weight_mcu_btn);
		mWeightTestMcuBtn.setEnabled(false);
		mGenQRCodeBtn = (Button) findViewById(R.id.gen_qrcode_btn);
		mGenQRCodeBtn.setOnClickListener(this);
		findViewById(R.id.scan_again_btn).setOnClickListener(this);
		findViewById(R.id.fw_weight_upgrade_btn).setOnClickListener(this);
		mLightSensor_txt = (TextView) findViewById(R.id.weight_light_sensor_value_btn);

		mWeightUpgradeBtn = (Button) findViewById(R.id.fw_weight_upgrade_btn);

		mTestModeTxt = (TextView) findViewById(R.id.weight_test_mode_btn);
		mTestModeSwitch = (Switch) findViewById(R.id.weight_test_mode_switch);
		// Painted before the listener is attached, so the initial setChecked does not send a mode
		// change to the device.
		updateCurModeUI();
		mTestModeSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						Debug.i(TAG, "set1， mode = " + mCurMode);
						if (isChecked) {
							mCurMode = Constant.WEIGHT_USER_MODE;
							mWeightProfile
									.setUserMode(Constant.WEIGHT_USER_MODE);
						} else {
							mCurMode = Constant.WEIGHT_TEST_MODE;
							mWeightProfile
									.setUserMode(Constant.WEIGHT_TEST_MODE);
						}

						// The mode is read back from the profile, so the UI shows what the profile
						// reports rather than what was requested.
						getCurUserMode();
						Debug.i(TAG, "set2， mode = " + mCurMode);

						updateCurModeUI();
					}
				});
	}

	private void setupViews() {
		Debug.i(TAG, "fw:" + mFwVersion);
		// Example: firmware "V0.3.5" sorts below "V0.3.9", so test mode is unavailable; "V0.1.5"
		// also sorts at or below "V0.1.9" and gets the red upgrade prompt.
		if (VERSION_SUPPORT_TEST_MODE.compareTo(mFwVersion) > 0) {
			Debug.i(TAG, VERSION_SUPPORT_TEST_MODE + " > fw");
			if (VERSION_TOO_OLD.compareTo(mFwVersion) >= 0) {
				mWeightUpgradeBtn.setBackgroundColor(getResources().getColor(
						R.color.test_fail));
				mWeightUpgradeBtn.setText(R.string.need_upgrade_fw);
			}
			mTestModeSwitch.setEnabled(false); // no test mode when fw < 3.9
		} else {
			Debug.i(TAG, VERSION_SUPPORT_TEST_MODE + " <= fw");
			// Firmware at or above the test-mode version gets its upgrade button disabled.
			mWeightUpgradeBtn.setEnabled(false); // do not support upgrade
		}
	}

	/**
	 * User mode shows the switch on, a normal label and a blue content area; any other mode value
	 * is painted as test mode with a white background.
	 */
	private void updateCurModeUI() {
		if (mCurMode == Constant.WEIGHT_USER_MODE) {
			mTestModeSwitch.setChecked(true);
			mTestModeTxt.setText(R.string.user_mode);
			mTestModeTxt.setBackgroundColor(getResources().getColor(
					R.color.normal));
			mContentArea.setBackgroundColor(getResources().getColor(
					android.R.color.holo_blue_light));
		} else {
			mTestModeTxt.setText(R.string.test_mode);
			mTestModeSwitch.setChecked(false);
			mTestModeTxt.setBackgroundColor(getResources().getColor(
					R.color.test_fail));
			mContentArea.setBackgroundColor(getResources().getColor(
					android.R.color.white));
		}
	}

	private static class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}
	}

	private void initHandler() {
		final WeakReference<WeightTestActivity> mActivity = new WeakReference<WeightTestActivity>(
				this);
		// Bound to the main looper, so every case below updates views on the UI thread whatever
		// thread sent the message.
		mHandler = new MyHandler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_WEIGHT_DEVICE_RESULT:
					int result = msg.arg1;
					Debug.i(TAG, "Device result: " + result);
					boolean flashOk = false;
					boolean mcuOk = false;
					// Example: code 2 (TEST_MCU_FAIL_FLASH_OK) gives flash OK and MCU NG; failing
					// parts also get a shake-style animation.
					if (result == TEST_OK) {
						flashOk = true;
						mcuOk = true;
					} else if (result == TEST_MCU_OK_FLASH_FAIL) {
						flashOk = false;
						mcuOk = true;
					} else if (result == TEST_MCU_FAIL_FLASH_OK) {
						flashOk = true;
						mcuOk = false;
					} else if (result == TEST_MCU_FAIL_FLASH_FAIL) {
						flashOk = false;
						mcuOk = false;
					}

					if (flashOk) {
						Debug.i(TAG, "set flash ok");
						Debug.i(TAG,
								"set flash btn:"
										+ String.valueOf(mWeightTestFlashBtn));
						mWeightTestFlashBtn.setText("OK");
						mWeightTestFlashBtn.setBackgroundColor(getResources()
								.getColor(R.color.test_ok));
					} else {
						Debug.i(TAG, "set flash fail");
						mWeightTestFlashBtn.setText("NG");
						mWeightTestFlashBtn.setBackgroundColor(getResources()
								.getColor(R.color.test_fail));
						mWeightTestFlashBtn.startAnimation(ButtonAnimation
								.buildAnim());
					}

					if (mcuOk) {
						mWeightTestMcuBtn.setText("OK");
						mWeightTestMcuBtn.setBackgroundColor(getResources()
								.getColor(R.color.test_ok));
					} else {
						mWeightTestMcuBtn.setText("NG");
						mWeightTestMcuBtn.setBackgroundColor(getResources()
								.getColor(R.color.test_fail));
						mWeightTestMcuBtn.startAnimation(ButtonAnimation
								.buildAnim());
					}

					break;

				case MSG_UPDATE_WEIGHT_VALUE_RESULT:
					final WeightAdvData weightData = (WeightAdvData) msg.obj;
					showWeightValue(weightData);
					break;

				case MSG_UPDATE_WEIGHT_DEVICE_LED_RESULT:
					int value = msg.arg1;
					// The sensor passes once two readings in a row differ by more than 100; the
					// first reading, seen while mLastLight is still 0, cannot pass. Example: 200
					// then 350 differ by 150, so the text turns to "OK: 350" and stays OK.
					if (Math.abs(mLastLight - value) > LIGHT_SENSOR_OK_THRESHOLD
							&& mLastLight != 0) {
						mIsLightSensorOk = true;
					}
					mLastLight = value;
					if (mIsLightSensorOk) {
						mLightSensor_txt.setText("OK: " + value);
						mLightSensor_txt.setBackgroundResource(R.color.test_ok);
					} else {
						mLightSensor_txt.setText(value + "");
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.i(TAG, "onActivityResult : " + requestCode + ", result code = "
				+ resultCode + ", data = " + data);
		// A missing result extra defaults to -1 and is treated as a failure; only 0 returns
		// RESULT_OK to the caller and closes this screen.
		if (requestCode == REQUEST_FW_UPGRADE_WEIGHT) {
			if (data != null) {
				int FWResult = data.getIntExtra("KEY_UPGRADE_RESULT",
						-1);
				if (FWResult != 0) {
					Debug.i(TAG, "FW upgrade failed!!");
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		} else if (requestCode == Utils.REQ_FILE_SELECT_CODE) {
			// The chosen file path is stored with Keeper, so the next upgrade tap skips the file
			// chooser.
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String path;
				path = FileUtils.getPath(this, uri);
				Debug.i(TAG, "Get file path=" + path);
				showFwUpgradeUI(path);
				Keeper.keepWeightFwPath(path);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weight_led_btn: {
			toggleLED();
			setLEDButtonUI();
			break;
		}

		case R.id.gen_qrcode_btn: {
			final Intent intent = new Intent(this, GenQRActivity.class);
			// The QR screen is given the Bluetooth address of the device under test.
			intent.putExtra(GenQRActivity.REF_QR, mDevice.getAddress());
			startActivity(intent);
			break;
		}

		case R.id.fw_weight_upgrade_btn: {
			performWeightUpgrade();
			break;
		}

		case R.id.scan_again_btn: {
			// A second tap before the screen is gone finds the profile released and does nothing.
			if (mWeightProfile == null) {
				break;
			}
			// Results are saved before the profile is closed and set to null; onDestroy then sees
			// null and skips a second disconnect.
			saveWeightResult();
			mWeightProfile.disconnect(false);
			mWeightProfile.close();
			mWeightProfile = null;
			finish();
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only disconnects when the scan-again path has not already released the profile.
		if (mWeightProfile != null) {
			mWeightProfile.disconnect(false);
		}
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The new state goes to the device only while a profile exists; the button text is refreshed
	 * separately by setLEDButtonUI.
	 */
	private void toggleLED() {
		mIsLedOpen = !mIsLedOpen;
		if (mWeightProfile != null) {
			mWeightProfile.ledControl(mIsLedOpen);
		}
	}

	/**
	 * Both callbacks only build messages for mHandler, leaving all view work to the handler.
	 */
	private void initCallBacks() {
		mWeightProfile.initCallbacks(new IWeightProfile.ISelftestCallback() {
			@Override
			public void onResult(byte[] result) {
				Debug.i(TAG, " result = " + result);
				if (result.length > 0) {
					final Message msg = mHandler.obtainMessage();
					// A status result sends its byte 1 as the status code; any other type byte
					// leaves msg.what at 0, which the handler passes to the default case.
					if (result[0] == RESULT_TYPE_TEST_STATUS) {
						msg.what = MSG_UPDATE_WEIGHT_DEVICE_RESULT;
						msg.arg1 = result[1];
					} else if (result[0] == RESULT_TYPE_TEST_LED_VALUE) {
						msg.what = MSG_UPDATE_WEIGHT_DEVICE_LED_RESULT;
						// LED values are little-endian across bytes 1 and 2: for {1, 0x34, 0x02}
						// the value is 0x0234 = 564. A high byte of 0xff drops the reading without
						// sending a message.
						int high = result[2] & 0x00ff;
						int low = result[1] & 0x00ff;
						if (high == 0xff) {
							return;
						}
						msg.arg1 = (high << 8) + low;
					}
					mHandler.sendMessage(msg);
				} else {
					Debug.i(TAG, " empty result!!!");
				}
			}

		}, new IWeightProfile.IMeasurementChangedCallback() {
			@Override
			public void onChanged(WeightAdvData weightAdvData) {
				// Weight readings always go to the handler, which ignores a null payload.
				final Message msg = new Message();
				msg.what = MSG_UPDATE_WEIGHT_VALUE_RESULT;
				msg.obj = weightAdvData;
				mHandler.sendMessage(msg);
			}
		});
	}

	private void showWeightValue(WeightAdvData data) {
		// All three unit buttons are reset first, so only the unit of the latest reading stays
		// highlighted; an unknown unit type highlights none.
		if (data != null) {
			mWeightTestValueBtn.setText(data.getValue() + "");
			mUnitKGBtn.setBackgroundColor(getResources()
					.getColor(R.color.normal));
			mUnitJinBtn.setBackgroundColor(getResources().getColor(
					R.color.normal));
			mUnitPoundBtn.setBackgroundColor(getResources().getColor(
					R.color.normal));

			switch (data.getType()) {
			case WeightAdvData.KG:
				mUnitKGBtn.setBackgroundColor(getResources().getColor(
						R.color.test_ok));
				break;
			case WeightAdvData.SJ:
				mUnitJinBtn.setBackgroundColor(getResources().getColor(
						R.color.test_ok));
				break;
			case WeightAdvData.YB:
				mUnitPoundBtn.setBackgroundColor(getResources().getColor(
						R.color.test_ok));
				break;
			default:
				break;
			}
			mIsLedOpen = false; // LED should be closed after weight measure
								// done.
			setLEDButtonUI();
		}
	}

	/**
	 * Shows the local LED flag only. After a weight reading sets it to false without calling
	 * ledControl, the next tap flips it to true and sends ledControl(true).
	 */
	private void setLEDButtonUI() {
		if (!mIsLedOpen) {
			mWeightTestLedBtn.setText(R.string.closed);
			mWeightTestLedBtn.setBackgroundColor(getResources().getColor(
					R.color.sbc_header_text));
		} else {
			mWeightTestLedBtn.setText(R.string.opened);
			mWeightTestLedBtn.setBackgroundColor(getResources().getColor(
					R.color.test_ok));
		}
	}

	/**
	 * Builds one text record from the device name, address and signal plus the current text of the
	 * result buttons, so it saves whatever is on screen at that moment.
	 */
	private void saveWeightResult() {
		final String title = mDevice.device.getName() + "："
				+ mDevice.device.getAddress() + "\n";
		final String rssi = "RSSI：" + mDevice.signal + "dB\n";
		final String flash = "FLASH：" + mWeightTestFlashBtn.getText() + "\n";
		final String mcu = "MCU：" + mWeightTestMcuBtn.getText() + "\n";
		final String led = "LED：" + mWeightTestLedBtn.getText() + "\n";
		final String weight = "WEIGHT：" + mWeightTestValueBtn.getText() + "\n";
		final String time = "Date:" + (new Date()).toString() + "\n\n";

		final String log = title + rssi + flash + mcu + led + weight + time;

		Debug.i(TAG, log);

		String selfTestResultPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/weightSelfTest.txt";
		FileWriter fw = null;
		try {
			// Opened in append mode, so each save adds a record to weightSelfTest.txt at the
			// external storage root; the inner finally closes the writer even when the write
			// throws.
			fw = new FileWriter(selfTestResultPath, true);
			try {
				fw.write(log);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			// Any IOException from opening, writing or closing shows the failure toast and skips
			// the success toast below.
			Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
	}

	private void performWeightUpgrade() {
		// A path kept from an earlier file selection is reused; with none stored, the chooser's
		// result comes back through onActivityResult.
		String fwPath = Keeper.readWeightFwPath();
		if (TextUtils.isEmpty(fwPath)) {
			Utils.showFileChooser(this);
		} else {
			showFwUpgradeUI(fwPath);
		}
	}

	private void showFwUpgradeUI(String FWPath) {
		Debug.i(TAG, "showFwUpgradeUI");
		final int type = FwUpgradeActivity.UPGRADE_FOR_WEIGHT;
		final int request_code = REQUEST_FW_UPGRADE_WEIGHT;
		Intent it = new Intent();
		it.setClass(this, FwUpgradeActivity.class);
		it.putExtra("device_type", type);
		it.putExtra("REF_PATH", FWPath);
		startActivityForResult(it, request_code);
	}
}
