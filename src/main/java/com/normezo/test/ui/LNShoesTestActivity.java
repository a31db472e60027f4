/*
 * Runs a self-test on a shoe device through the running profile and shows flash, G-sensor, voltage
 * and signal results as coloured buttons. onCreate registers with EventBus, builds a title from
 * the device name, address, signal and firmware version, draws a barcode of the address, registers
 * a status callback and starts the self-test on a background thread. Every status callback is
 * posted to the UI thread, resets the buttons and marks failures from the first byte's error bits.
 * Saving appends a record to a text file, then the profile is disconnected, closed and cleared and
 * the screen finishes.
 */
package com.normezo.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.lnshoes.IRunningProfile;
import com.normezo.test.bluetooth.profile.lnshoes.IStatusChangeCallback;
import com.normezo.test.bluetooth.profile.lnshoes.RunningProfile;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;
import com.normezo.test.zxing.CreateQRImageTest;

import de.greenrobot.event.EventBus;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LNShoesTestActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "D157";
    private BtDevice mDevice;
    private int mProfileType;
    private String mTitle;
    private Button mFlashBtn;
    private Button mGSensorBtn;
    private Button mRissBtn;
    private Button mVoltageBtn;
    private View mSaveTestBtn;
    
    private RunningProfile mRunningProfile;
    
    /**
     * Result code handed to the caller instead of RESULT_OK after a successful save.
     */
    private static final int RESULT_TEST_D157_OK = 0xD157;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d157_test_activity);
        // Registered here and unregistered in onDestroy; the only handler below is
        // onEventMainThread.
        EventBus.getDefault().register(this);
        
        mRunningProfile = BLEManager.getInstance().getRunningProfile();
        
        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra("KEY_DEVICE");
        if (mDevice == null) {
            CustomToast.makeText(this, "Device is null!!!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mProfileType = intent.getIntExtra("KEY_PROFILE_TYPE", 0);
            // A missing version is concatenated as the text "null" in the title.
            String version = intent.getStringExtra("KEY_FW_VERSION");
            mTitle = mDevice.device.getName() + "："
                    + mDevice.device.getAddress()
                    + "\n信号强度：" + mDevice.signal
                    + "dB\n固件版本：" + version + "\n";
            findViews();
            // The barcode is drawn before callbacks and the self-test start, once the device is
            // known.
            genBarCode();
            initTestCallbacks();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Debug.i(TAG, "self test");
                    // 作自检
                    mRunningProfile.__selfTest();
                }
                
            }).start();
        }
    }
    
    private void genBarCode() {
        String address = mDevice.device.getAddress();
        // Colons are removed so the barcode encodes only the address's hex digits.
        address = address.replace(":", "");
        ImageView imageView = (ImageView) findViewById(R.id.qr_image);

        CreateQRImageTest.createBarCodeImage(address,
                imageView, 220, 800);
    }
    
    private void initTestCallbacks() {
        mRunningProfile.initCallbacks(new IStatusChangeCallback() {

            @Override
            public void onChanged(final IRunningProfile.STATUS status, final byte[] values) {
                Debug.i(TAG, "onChanged:" + status);
                // Unlike the D156 screen there is no first-result guard: every report is shown,
                // each one overwriting the last.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onStatusChanged(status, values);
                    }
                    
                });
            }
            
        }, null, null);
    }
    
    /**
     * Any status other than SELF_TEST_RESULT leaves the three buttons OK. Where several bits hit
     * one button the last match wins, so G-sensor overflow hides the F3 and ID read texts.
     */
    private void onStatusChanged(IRunningProfile.STATUS status, byte[] values) {
        setOkBtnUI(mFlashBtn);
        setOkBtnUI(mGSensorBtn);
        setOkBtnUI(mVoltageBtn);
        if (status == IRunningProfile.STATUS.SELF_TEST_RESULT) {
            // Masking gives an unsigned value from 0 to 255 for the bit checks.
            int value = values[0] & 0xFF;
            Debug.i(TAG, "value = " + value);
            if (IRunningProfile.STATUS.TestResult.BIT_READ_FLASH.hasbit(value)) {
                setFailBtnUI(mFlashBtn, "读ID错误");// FLAH错误显示"读ID错误"
            }
            if (IRunningProfile.STATUS.TestResult.BIT_WRITE_FLASH.hasbit(value)) {
                setFailBtnUI(mFlashBtn, "写错误");// FLAH错误显示"写错误"
            }

            if (IRunningProfile.STATUS.TestResult.BIT_READ_GSENSOR.hasbit(value)) {
                setFailBtnUI(mGSensorBtn, "读ID错误");// GSENSOR问题显示"读ID错误"
            }
            if(IRunningProfile.STATUS.TestResult.BIT_READ_GSENSOR_F3.hasbit(value)){
                setFailBtnUI(mGSensorBtn, "读F3错误");
            }
            if (IRunningProfile.STATUS.TestResult.BIT_GSENSOR_OVERFLOW.hasbit(value)) {
                setFailBtnUI(mGSensorBtn, "GSensor溢出");
            }
            if (IRunningProfile.STATUS.TestResult.BIT_VOLTAGE_OVERFLOW.hasbit(value)) {
                setFailBtnUI(mVoltageBtn, getString(R.string.failed));// ADC有问题显示"failed"
            }
        }
    }
    private void setFailBtnUI(Button btn, String txt) {
        btn.setText(txt);
        btn.setBackgroundColor(getResources().getColor(R.color.test_fail));
    }
    
    private void setOkBtnUI(Button btn) {
        btn.setText(R.string.ok);
        btn.setBackgroundColor(getResources().getColor(R.color.test_ok));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Leaving without saving releases the profile as the save button does; a
        // rotation, which does not finish the screen, keeps it for the new one.
        if (isFinishing() && mRunningProfile != null) {
            mRunningProfile.disconnect(false);
            mRunningProfile.close();
            mRunningProfile = null;
        }
    }

    private void findViews() {
        TextView titleTv = (TextView) findViewById(R.id.d157_title_tv);
        titleTv.setText(mTitle);
        
        mFlashBtn = (Button) findViewById(R.id.test_flash_btn);
        mFlashBtn.setOnClickListener(this);
        
        mGSensorBtn = (Button) findViewById(R.id.test_gsensor_btn);
        mGSensorBtn.setOnClickListener(this);
        
        mVoltageBtn = (Button) findViewById(R.id.voltage_btn);
        mRissBtn = (Button) findViewById(R.id.ble_rssi);
        // Equal counts as a failure: with a threshold of 80, a signal of -80 fails and -79 passes.
        if (Math.abs(mDevice.signal) >= Keeper.readSignalThreshhold()) {
            setFailBtnUI(mRissBtn, getString(R.string.failed));
        } else {
            setOkBtnUI(mRissBtn);
        }
        Log.i(TAG, "signal :" + Keeper.readSignalThreshhold());
        
        mSaveTestBtn = findViewById(R.id.save_test_btn);
        mSaveTestBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The flash and G-sensor buttons also send clicks here; they fall to the default branch
        // and do nothing.
        switch (v.getId()) {
        case R.id.save_test_btn:
            // A second tap before the screen is gone finds the profile released and does nothing.
            if (mRunningProfile == null) {
                break;
            }
            // The profile is released and the screen finishes even when the write failed, since
            // saveTestResult only returns on error.
            saveTestResult();
            mRunningProfile.disconnect(false);
            mRunningProfile.close();
            mRunningProfile = null;
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * Each save appends one record built from the current button texts; the title already ends
     * with a newline, so results start on a fresh line.
     */
    private void saveTestResult() {
        String flash = "FLASH：" + mFlashBtn.getText() + "\n";
        String readGsensor ="G-sensor：" + mGSensorBtn.getText() + "\n";
        String voltageOverflow = "电压超出范围：" + mVoltageBtn.getText() + "\n";
        String riss = "信号强度：" + mRissBtn.getText() + "\n";
        
        String time = "Date:" + new Date().toString() + "\n\n";
        String log = mTitle + flash + readGsensor + voltageOverflow + riss+ time;
        
        Debug.i(TAG, log);
        String selfTestResultPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/D157SelfTest.txt";
        FileWriter fw;
        try {
            fw = new FileWriter(selfTestResultPath, true);
            try {
                fw.write(log);
            } finally {
                // Closing in finally releases the file even when write throws; the IOException
                // still reaches the outer catch.
                fw.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
        mSaveTestBtn.setEnabled(false);
        // Set only after a successful write; on failure the caller gets the default cancelled
        // result.
        setResult(RESULT_TEST_D157_OK);
    }
    
    /**
     * Called on the main thread for disconnect events and only logs; the screen stays open.
     */
    public void onEventMainThread(EventDeviceDisconnect event) {
        Debug.i(TAG, "onEventMainThread: disconnect");
    }
    
}
