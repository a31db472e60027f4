/*
 * Runs a one-shot self test on the device from the intent through the shared Mili1s profile,
 * adding a heart-rate check to the flash, G-sensor, voltage, charger and signal results. onCreate
 * takes the device and title, binds the views, registers the status callback and then starts the
 * self test on a worker thread. Only the first status report is displayed. It is posted to the UI
 * thread, where all buttons are set to OK and the set bits of the first result byte mark
 * individual buttons as failed. Saving appends the button texts to a text file, then disconnects
 * and closes the profile and finishes. onDestroy does the same release when the screen finishes
 * without saving.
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

import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile.IStatusChangeCallback;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile.STATUS;
import com.normezo.test.bluetooth.profile.mili1s.Mili1sProfile;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;

import de.greenrobot.event.EventBus;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Mili1sTestActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "D155";

    /**
     * Returned to the caller only when the log write succeeds.
     */
    private final static int RESULT_TEST_D155_OK = 53589;

    /**
     * Cleared after disconnect and close, so the save path and onDestroy release it at most once.
     */
    private Mili1sProfile mProfile;
    private BtDevice mDevice;
    private String mTitle;
    private int mProfileType;
    private Button mFlashBtn, mGSensorBtn, mVoltageBtn, mChargerBtn, mHRateBtn;
    private Button mRssiBtn;
    private View mSaveTestBtn;
    /**
     * First-result latch, set on the callback thread before the UI update is posted and reset only
     * by a new screen instance.
     */
    private boolean hasResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d155_test_activity);
        // Registration comes before the device check, and onDestroy unregisters on every path,
        // including the early finish.
        EventBus.getDefault().register(this);
        mProfile = BLEManager.getInstance().getMili1sProfile();
        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra("KEY_DEVICE");
        // A missing device closes the screen before views are bound, so none of the later steps
        // run.
        if (mDevice == null) {
            CustomToast.makeText(this, "Device is null!!!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mProfileType = intent.getIntExtra("KEY_PROFILE_TYPE", 0);
            mTitle = intent.getStringExtra("KEY_TITLE");
            findViews();
            // Registering the callback first means the self test's report cannot arrive with no
            // listener installed.
            initTestCallbacks();
            // The test call runs on its own thread; results come back only through onChanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Debug.i(TAG, "self test");
                    mProfile.__selfTest();
                }
            }).start();
        }
    }

    private void initTestCallbacks() {

        mProfile.initCallbacks(new IStatusChangeCallback() {
            @Override
            public void onChanged(final STATUS status, final byte[] values) {
                Debug.i(TAG, "onChanged:" + status + ", hasResult = " + hasResult);
                // Only the first reported result is shown
                if (!hasResult) {
                    hasResult = true;
                    Debug.i(TAG, "1 onChanged:" + status + ", hasResult = " + hasResult);
                    // Button updates are posted to the UI thread because onChanged may be invoked
                    // on another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onStatusChanged(status, values);
                        }
                    });
                }
            }
        }, null, null);
    }

    private void onStatusChanged(STATUS status, byte[] values) {
        // All five result buttons and the signal button are set before any failure bit is applied,
        // so a failure always overwrites a fresh OK.
        setRssiUI();
        setOkBtnUI(mFlashBtn);
        setOkBtnUI(mGSensorBtn);
        setOkBtnUI(mVoltageBtn);
        setOkBtnUI(mHRateBtn);
        setOkBtnUI(mChargerBtn);
        if (status != STATUS.NORMAL) {
            // The first byte is widened to an unsigned 0..255 value; a non-NORMAL report must
            // carry at least one byte.
            int value = values[0] & 0xFF;
            Debug.i(TAG, "value = " + value);
            if (STATUS.TestResult.BIT_READ_FLASH.hasbit(value)) {
                setFailBtnUI(mFlashBtn, getString(R.string.read_flash_err));
            }
            // This runs after the read-flash check, so the write error is the text left when both
            // bits are set.
            if (STATUS.TestResult.BIT_WRITE_FLASH.hasbit(value)) {
                setFailBtnUI(mFlashBtn, getString(R.string.write_err));
            }
            if (STATUS.TestResult.BIT_READ_GSENSOR.hasbit(value)) {
                setFailBtnUI(mGSensorBtn, getString(R.string.find_id_err));
            }
            // Heart rate PPG error bit
            if ((value & STATUS.TestResult.BIT_HRATE_TIA.bit()) != 0) {
                setFailBtnUI(mHRateBtn, getString(R.string.D155_heart_rate_ppg_error));
            }
            // LED current error bit
            if ((value & STATUS.TestResult.BIT_HRATE_CURRENT_ERROR.bit()) != 0) {
                setFailBtnUI(mHRateBtn, getString(R.string.led_current));
            }
            // Overwrites the find-ID text on the G-sensor button if both bits are set.
            if (STATUS.TestResult.BIT_GSENSOR_OVERFLOW_F3.hasbit(value)) {
                setFailBtnUI(mGSensorBtn, getString(R.string.overflow_f3));
            }
            if (STATUS.TestResult.BIT_VOLTAGE_OVERFLOW.hasbit(value)) {
                setFailBtnUI(mVoltageBtn, getString(R.string.overflow));
            }
            if (STATUS.TestResult.BIT_CHARGE_ERROR.hasbit(value)) {
                // Charger failures use the generic failed text with no detail.
                setFailBtnUI(mChargerBtn);
            }
        }
    }

    private void setRssiUI() {
        int threshold = Keeper.readSignalThreshhold();
        // The stored threshold acts as a negative floor: with 70, a signal of -65 passes, -70
        // passes and -72 fails.
        if (mDevice.getSignal() >= -threshold) {
            mRssiBtn.setBackgroundColor(getResources().getColor(R.color.test_ok));
            mRssiBtn.setText(R.string.ok);
        } else {
            mRssiBtn.setBackgroundColor(getResources().getColor(R.color.test_fail));
            mRssiBtn.setText(R.string.failed);
        }
    }

    private void setFailBtnUI(Button btn) {
        btn.setText(R.string.failed);
        btn.setBackgroundColor(getResources().getColor(R.color.test_fail));
    }

    private void setFailBtnUI(Button btn, String info) {
        btn.setText(info);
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
        if (isFinishing() && mProfile != null) {
            mProfile.disconnect(false);
            mProfile.close();
            mProfile = null;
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
        mSaveTestBtn = findViewById(R.id.save_test_btn);
        mSaveTestBtn.setOnClickListener(this);
        // The heart-rate button has no click listener; like the voltage and charger buttons, it
        // only shows a result.
        mHRateBtn = (Button) findViewById(R.id.hrate_btn);

        mRssiBtn = (Button) findViewById(R.id.ble_rssi);
        mChargerBtn = (Button) findViewById(R.id.test_charger_btn);
    }

    @Override
    public void onClick(View v) {
        // The flash and G-sensor buttons also use this listener but have no case, so their clicks
        // do nothing.
        switch (v.getId()) {
        case R.id.save_test_btn:
            // A second tap before the screen is gone finds the profile released and does nothing.
            if (mProfile == null) {
                break;
            }
            // The profile is released and the screen finished even when saving fails; a failed
            // save only leaves the result code unset.
            saveTestResult();
            mProfile.disconnect(false);
            mProfile.close();
            mProfile = null;
            finish();
            break;
        default:
            break;
        }
    }

    private void saveTestResult() {
        // The saved values are the current button texts: whatever onStatusChanged last wrote, or
        // the layout defaults if no result came.
        String read_flash = "\n读FLASH ID：" + mFlashBtn.getText() + "\n";
        String readGsensor = "读G-sensor ID：" + mGSensorBtn.getText() + "\n";
        String hrate=getString(R.string.hrate) + ": " + mHRateBtn.getText() + "\n";
        String voltageOverflow = "ADC : " + mVoltageBtn.getText() + "\n";
        String charge = "Charge: " + mChargerBtn.getText() + "\n";
        String rssi = "Rssi: " + mRssiBtn.getText() + "\n";
        String time = "Date: " + new Date().toString() + "\n\n";
        // The heart-rate line is built before the ADC line but written after it. The order is
        // title, flash, G-sensor, ADC, heart rate, charge, RSSI and date, then a blank line.
        String log = mTitle + read_flash + readGsensor+voltageOverflow + hrate +charge + rssi+ time;
        Debug.i(TAG, log);
        // Results are appended to a text file on external storage
        String selfTestResultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/D155SelfTest.txt";
        FileWriter fw;
        try {
            // The second argument opens the file for appending, so repeated saves accumulate in
            // one file.
            fw = new FileWriter(selfTestResultPath, true);
            try {
                fw.write(log);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            // The early return skips disabling the button and setting the result code.
            return;
        }
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
        mSaveTestBtn.setEnabled(false);
        setResult(RESULT_TEST_D155_OK);

    }

    /**
     * EventBus calls this on the main thread while the screen is registered; a disconnect is only
     * logged and does not close the screen.
     */
    public void onEventMainThread(EventDeviceDisconnect event) {
        Debug.i(TAG, "onEventMainThread: disconnect");
    }
}
