/*
 * A bracelet test screen takes the shared MiLi profile from the BLE manager and a device from the
 * launching intent, closing at once if either is missing, then starts the profile's self test on a
 * worker thread. The operator taps each component button to flip its label between OK and NG, and
 * that label text is the recorded verdict. The save button appends the device name, address,
 * signal, all seven labels and the current time to a text file on external storage, then
 * disconnects and closes the profile and finishes. The profile field is shared by the save path
 * and onDestroy, and each clears it after releasing, so the release happens at most once.
 */
package com.normezo.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.mili.MiLiProfile;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class BraceletTestActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "BandTest";
	private int mProfileType;
	private BtDevice mDevice;
	private Button mTestLedBtn;
	private Button mTestMotorBtn;
	private Button mTestFlashBtn;
	private Button mTestGSensorBtn;
	private Button mTestChargerBtn;
	private Button mTestPoresBtn;
	private Button mTestADCBtn;
	/**
	 * Non-null from onCreate until the save button or a finishing onDestroy releases it; null
	 * marks it as released.
	 */
	private MiLiProfile mMiliProfile;
	private Button mSaveTestBtn;
	private TextView mHintTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_d150_test);
		
		mMiliProfile = BLEManager.getInstance().getMiLiProfile();
		// With no profile there is nothing to test; onDestroy then finds the field null and skips
		// the release.
		if (mMiliProfile == null) {
			finish();
			return;
		}
		
		Intent intent = getIntent();
		mDevice = intent.getParcelableExtra("KEY_DEVICE");
		// Without a device there is no record to save, so the screen closes at once.
		if (mDevice == null) {
			CustomToast.makeText(this, "Device is null!!!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Debug.i(TAG, "mDevice = " + mDevice);
		mProfileType = intent.getIntExtra("KEY_PROFILE_TYPE", 0);
		String title= intent.getStringExtra("KEY_TITLE");
		
		findViews();
		
		// The title goes below the existing hint after a blank line; an absent KEY_TITLE is
		// concatenated as the text "null".
		mHintTxt.append("\n\n"+title);
		
		// Run the bracelet self test off the UI thread
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mMiliProfile.__selfTest();
			}
		}).start();
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving without saving releases the profile as the save button does; a
		// rotation, which does not finish the screen, keeps it for the new one.
		if (isFinishing() && mMiliProfile != null) {
			mMiliProfile.disconnect(false);
			mMiliProfile.close();
			mMiliProfile = null;
		}
	}



	/**
	 * This must run after setContentView, because the lookups search the inflated layout; every
	 * button reports to this activity's onClick, which dispatches by view id.
	 */
	private void findViews() {
		mTestLedBtn = (Button) findViewById(R.id.led_state);
		mTestLedBtn.setOnClickListener(this);
		mTestMotorBtn = (Button) findViewById(R.id.motor_state);
		mTestMotorBtn.setOnClickListener(this);
		mTestFlashBtn = (Button) findViewById(R.id.flash_state);
		mTestFlashBtn.setOnClickListener(this);
		mTestGSensorBtn = (Button) findViewById(R.id.gsensor_state);
		mTestGSensorBtn.setOnClickListener(this);
		mTestChargerBtn = (Button) findViewById(R.id.charger_state);
		mTestChargerBtn.setOnClickListener(this);
		mTestPoresBtn = (Button) findViewById(R.id.pores_state);
		mTestPoresBtn.setOnClickListener(this);
		mTestADCBtn = (Button) findViewById(R.id.adc_state);
		mTestADCBtn.setOnClickListener(this);

		mSaveTestBtn = (Button) findViewById(R.id.save_test_btn);
		mSaveTestBtn.setOnClickListener(this);
		
		mHintTxt = (TextView) findViewById(R.id.hint_text);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.led_state:
				// Any label that is not exactly "OK", including the layout's first text, becomes
				// "OK" on a tap, so repeated taps alternate OK, NG, OK.
				if(mTestLedBtn.getText().equals("OK")){
					mTestLedBtn.setText("NG");
				}else{
					mTestLedBtn.setText("OK");
				}
			break;
		case R.id.motor_state:
				if(mTestMotorBtn.getText().equals("OK")){
					mTestMotorBtn.setText("NG");
				}else{
					mTestMotorBtn.setText("OK");
				}
			break;
		case R.id.flash_state:
				if(mTestFlashBtn.getText().equals("OK")){
					mTestFlashBtn.setText("NG");
				}else{
					mTestFlashBtn.setText("OK");
				}
			break;
		case R.id.gsensor_state:
				if(mTestGSensorBtn.getText().equals("OK")){
					mTestGSensorBtn.setText("NG");
				}else{
					mTestGSensorBtn.setText("OK");
				}
			break;
		case R.id.charger_state:
				if(mTestChargerBtn.getText().equals("OK")){
					mTestChargerBtn.setText("NG");
				}else{
					mTestChargerBtn.setText("OK");
				}
			break;
		case R.id.pores_state:
				if(mTestPoresBtn.getText().equals("OK")){
					mTestPoresBtn.setText("NG");
				}else{
					mTestPoresBtn.setText("OK");
				}
			break;
		case R.id.adc_state:
			if(mTestADCBtn.getText().equals("OK")){
				mTestADCBtn.setText("NG");
			}else{
				mTestADCBtn.setText("OK");
			}
			break;
		case R.id.save_test_btn:
			// A second tap before the screen is gone finds the profile released and does nothing.
			if (mMiliProfile == null) {
				break;
			}
			saveBraceletResult();
			// Disconnect first, then close, whether or not the save succeeded. The field is
			// cleared so this activity keeps no closed profile.
			mMiliProfile.disconnect(false);
			mMiliProfile.close();
			mMiliProfile = null;
			finish();
			break;
		default:
			break;
		}
	}
	
	private void saveBraceletResult(){
		
		// One line per field in a fixed order, so every record in the file has the same layout.
		String addr = mDevice.device.getName()+"："+mDevice.device.getAddress()+"\n";
		String rssi = "RSSI："+mDevice.signal+"dB\n";
				
		String led = "LED："+mTestLedBtn.getText()+"\n";
		String motor = "MOTOR："+mTestMotorBtn.getText()+"\n";
		String flash = "FLASH："+mTestFlashBtn.getText()+"\n";
		String gsensor = "G-Sensor："+mTestGSensorBtn.getText()+"\n";
		String charger = "Charger："+mTestChargerBtn.getText()+"\n";
		String pores = "Pores："+mTestPoresBtn.getText()+"\n";
		String adc = "ADC: "+mTestADCBtn.getText()+"\n";
		// The trailing blank line separates this record from the next one appended.
		String time = "Date:"+new Date().toString()+"\n\n";
		String str = addr + rssi + led + motor + flash + gsensor + charger + pores + adc + time;
		Debug.i("WPJ", str);
		String selfTestResultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		selfTestResultPath= selfTestResultPath+"/braceletSelfTest.txt";
		FileWriter fw;
		try {
			// Opening in append mode adds a record on each save instead of replacing the file.
			fw = new FileWriter(selfTestResultPath, true);
			try {
				// The finally block closes the writer even when the write throws; both open and
				// write failures end in the catch below.
				fw.write(str);
			} finally {
				fw.close();
			}
			} catch (IOException e) {
				// On failure no result is set here; the save button still closes the screen.
				Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
		// On success the button is disabled and RESULT_OK is set before finishing, so the caller
		// receives the result when this screen closes.
		mSaveTestBtn.setEnabled(false);
		setResult(RESULT_OK);
		finish();
	}
	
}
