/*
 * Runs a factory self-test on a connected BLE device through the MIP profile and shows each check
 * as a green or red button. initProfile reads the device, subtype and title from the launching
 * Intent, binds the views, registers the self-test callback and then starts selfTest on a worker
 * thread. The callbacks move back to the UI thread to colour buttons and value fields. The
 * heart-rate AC and DC buttons request readings on worker threads, and each reading that arrives
 * is appended, tagged with the device address, to MipHrTest.txt on external storage. The save
 * button appends the result texts to MipSelfTest.txt, then disconnects and closes the profile and
 * finishes; onDestroy does the same teardown if the profile is still held.
 */
package com.normezo.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.Constant;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.bluetooth.profile.mip.MipProfile;
import com.normezo.test.bluetooth.profile.mip.SelfTestStatus;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;

import de.greenrobot.event.EventBus;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class MipTestActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "D156TestActivity";

    private String mTitle;
    private BtDevice mDevice;
    /**
     * Read from the Intent in initProfile but not read again by any code in this class.
     */
    private int mProfileType;
    private Button mTestKeyBtn;
    private Button mTestHrBtn;
    private Button mTestChargerBtn;
    private Button mTestFlashBtn;
    private Button mTestGSensorBtn;
    private Button mSaveTestBtn;
    private Button mTestRssiBtn;
    /**
     * Shared between the UI thread and the worker threads started here; the save path or onDestroy
     * sets it to null, so every other use checks for null first.
     */
    private MipProfile mipProfile;
    /**
     * Stays at the unknown subtype unless the Intent supplies one; only the HUASHAN subtype
     * changes the layout in updateUIBySubType.
     */
    private int mProfileSubType = Constant.PROFILE_SUB_TYPE_UNKNOWN;
    private boolean hasResult = false;

    private TextView mHrAcxTv = null;
    private TextView mHrAcyTv = null;
    private TextView mHrAczTv = null;

    private TextView mHrDcTv = null;

    private Button mHrAcTestBtn = null;
    private Button mHrDcTestBtn = null;

    private Button mAs3921TestBtn = null;
    private Button mNfcTestBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mip_test);
        Debug.i(TAG, "mip test");
        initProfile();
    }

    /**
     * For the HUASHAN subtype, shows the NFC and AS3921 rows and hides both heart-rate rows. Any
     * other subtype keeps the layout as inflated.
     */
    private void updateUIBySubType() {
        switch (mProfileSubType) {
            //as3921
            case Constant.PROFILE_SUB_TYPE_HUASHAN:
                findViewById(R.id.nfc_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.as3921_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.heartrate_ll).setVisibility(View.GONE);
                findViewById(R.id.hr_ac_test_ll).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The order matters here. findViews dereferences mDevice and mTitle, so it must run after they
     * are read. The callback is registered before selfTest starts, so early status reports already
     * have a listener.
     */
    private void initProfile() {
        mipProfile = BLEManager.getInstance().getMipProfile();
        if (mipProfile == null) {
            Toast.makeText(this, getString(R.string.not_mip_type), Toast.LENGTH_SHORT).show();
            // finish() does not stop this method; the else branch is what keeps the rest from
            // running with a null profile.
            finish();
        } else {
            Intent intent = getIntent();
            mDevice = intent.getParcelableExtra("KEY_DEVICE");
            if (mDevice == null) {
                CustomToast.makeText(this, "Device is null!!!", Toast.LENGTH_SHORT).show();
                finish();
                // The return is needed because finish() only schedules closing, and findViews
                // would otherwise read mDevice.signal on null.
                return;
            }
            Debug.i(TAG, "mDevice = "+mDevice);
            mProfileType = intent.getIntExtra("KEY_PROFILE_TYPE", 0);
            mProfileSubType = intent.getIntExtra("KEY_PROFILE_SUBTYPE", Constant.PROFILE_SUB_TYPE_UNKNOWN);
            mTitle = intent.getStringExtra("KEY_TITLE");

            findViews();
            initTestCallbacks();
            updateUIBySubType();

            // selfTest runs off the UI thread, so its BLE work does not block the screen; results
            // come back through the callbacks registered above.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mipProfile.selfTest(true);
                }
            }).start();
    }
    }

    /**
     * Each callback can arrive on a non-UI thread, so each one posts its view updates through
     * runOnUiThread, as Android requires for views.
     */
    private void initTestCallbacks() {
        mipProfile.addSelfTestCallback(new IMipProfile.ISelfTestStatusChangedCallback() {
            @Override
            public void onKeyUp() {
                MipTestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setOkBtnUI(mTestKeyBtn);
                    }
                });
            }

            @Override
            public void onStatusChanged(final SelfTestStatus status) {
                MipTestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSelfTestStatusChanged(status);
                    }
                });
            }

            @Override
            public void onHrAcValue(final int valueX, final int valueY, final int valueZ) {
                MipTestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String valueStr = "[" + valueX + "," + valueY + "," + valueZ + "]";
                        mHrAcxTv.setText("" + valueX);
                        mHrAcyTv.setText("" + valueY);
                        mHrAczTv.setText("" + valueZ);
                        if((valueY >= (valueX + 600)) && (valueZ >= (valueY + 600))){
                            if(valueX >= 1670 && valueX <= 3895){
                                mHrAcxTv.setBackgroundColor(getResources().getColor(R.color.test_ok));
                            }else{
                                mHrAcxTv.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            }

                            if(valueY >= 2925 && valueY <= 5435){
                                mHrAcyTv.setBackgroundColor(getResources().getColor(R.color.test_ok));
                            }else{
                                mHrAcyTv.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            }

                            if(valueZ >= 3770 && valueZ <= 7000){
                                mHrAczTv.setBackgroundColor(getResources().getColor(R.color.test_ok));
                            }else{
                                mHrAczTv.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            }
                        }else{
                            mHrAcxTv.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            mHrAcyTv.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            mHrAczTv.setBackgroundColor(getResources().getColor(R.color.test_fail));
                        }

                        // Each reading is appended with the device address, so readings from
                        // several devices can share one file.
                        String log = "<" + mDevice.getAddress() + ">" +  valueStr + "\n";
                        saveHrValue(log);
                    }
                });
            }

            @Override
            public void onHrDcValue(final int value) {
                MipTestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String valueStr = "[" + value + "]";
                        mHrDcTv.setText(valueStr);

                        String log = "<" + mDevice.getAddress()  + ">"+  valueStr + "\n";
                        saveHrValue(log);
                    }
                });
            }


        });
    }

    /**
     * Sets the pass or fail state of six buttons from one status snapshot. The G-sensor button
     * shows which of three error codes was reported; any other code counts as OK. The charger
     * button passes only while the device reports it is charging.
     */
    private void onSelfTestStatusChanged(final SelfTestStatus status) {
        if (!status.isFlashOK()){
            setFailBtnUI(mTestFlashBtn, getString(R.string.write_err));
        } else {
            setOkBtnUI(mTestFlashBtn);
        }

        if (status.getGsensorStatus() == SelfTestStatus.GENSOR_HARDWARE_ERROR) {
            setFailBtnUI(mTestGSensorBtn, getString(R.string.mip_gsensor_hardware_error));
        } else if (status.getGsensorStatus() == SelfTestStatus.GENSOR_NOISE_ERROR) {
            setFailBtnUI(mTestGSensorBtn, getString(R.string.mip_gsensor_noise_error));
        } else if (status.getGsensorStatus() == SelfTestStatus.GENSOR_READ_ID_ERROR) {
            setFailBtnUI(mTestGSensorBtn, getString(R.string.mip_gsensor_read_id_error));
        } else {
            setOkBtnUI(mTestGSensorBtn);
        }

        if (!status.isCharging()) {
            setFailBtnUI(mTestChargerBtn);
        } else {
            setOkBtnUI(mTestChargerBtn);
        }

        if (!status.isPpgOk()) {
            setFailBtnUI(mTestHrBtn);
        } else {
            setOkBtnUI(mTestHrBtn);
        }


        if (!status.isAs3921OK()) {
            setFailBtnUI(mAs3921TestBtn);
        } else {
            setOkBtnUI(mAs3921TestBtn);
        }

        if (!status.isNfcOK()) {
            setFailBtnUI(mNfcTestBtn);
        } else {
            setOkBtnUI(mNfcTestBtn);
        }

    }

    /**
     * Shows a specific failure message instead of the generic failed text.
     */
    private void setFailBtnUI(Button btn, String txt) {
        btn.setText(txt);
        btn.setBackgroundColor(getResources().getColor(R.color.test_fail));
    }

    private void setFailBtnUI(Button btn) {
        btn.setText(R.string.failed);
        btn.setBackgroundColor(getResources().getColor(R.color.test_fail));
    }

    private void setOkBtnUI(Button btn) {
        btn.setText(R.string.ok);
        btn.setBackgroundColor(getResources().getColor(R.color.test_ok));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The profile is torn down only if the save button has not already done it and initProfile
        // found one.
        EventBus.getDefault().unregister(this);
        if (mipProfile != null) {
            mipProfile.disconnect(false);
            mipProfile.close();
            mipProfile = null;
        }
    }

    /**
     * The RSSI check uses the signal captured in the device from the Intent, not a live reading.
     * It fails when the absolute signal is at or above the stored threshold: with signal -80 and
     * threshold 70, 80 ≥ 70, so it fails.
     */
    private void findViews() {
        TextView titleTv = (TextView) findViewById(R.id.mip_title);
        titleTv.setText(mTitle);
        mTestKeyBtn = (Button) findViewById(R.id.key_state);
        mTestHrBtn = (Button) findViewById(R.id.hr_state);
        mTestChargerBtn = (Button) findViewById(R.id.charger_state);
        mTestFlashBtn = (Button) findViewById(R.id.flash_state);
        mTestGSensorBtn = (Button) findViewById(R.id.gsensor_state);

        mTestRssiBtn = (Button) findViewById(R.id.rssi_state);
        if (Math.abs(mDevice.signal) >= Keeper.readSignalThreshhold()) {
            setFailBtnUI(mTestRssiBtn, getString(R.string.failed));
        } else {
            setOkBtnUI(mTestRssiBtn);
        }
        Log.i(TAG, "signal :" +  Keeper.readSignalThreshhold());
        mSaveTestBtn = (Button) findViewById(R.id.save_test_btn);
        mSaveTestBtn.setOnClickListener(this);

        mHrAcxTv = (TextView) findViewById(R.id.hr_ac_valuex_tv);
        mHrAcyTv = (TextView) findViewById(R.id.hr_ac_valuey_tv);
        mHrAczTv = (TextView) findViewById(R.id.hr_ac_valuez_tv);

        mHrDcTv = (TextView) findViewById(R.id.hr_dc_value_tv);

        mHrAcTestBtn = (Button) findViewById(R.id.hr_ac_test_btn);
        mHrAcTestBtn.setOnClickListener(this);
        mHrDcTestBtn = (Button)findViewById(R.id.hr_dc_test_btn);
        mHrDcTestBtn.setOnClickListener(this);

        mAs3921TestBtn = (Button) findViewById(R.id.as3921_state);
        mNfcTestBtn = (Button) findViewById(R.id.nfc_state);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_test_btn:
                // The profile is closed and the screen finishes even when saving fails; in that
                // case setResult is never called.
                saveTestResult();
                if (mipProfile != null) {
                    mipProfile.disconnect(false);
                    mipProfile.close();
                    mipProfile = null;
                }
                finish();
                break;
            case R.id.hr_dc_test_btn:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The save path and onDestroy set mipProfile to null, so a late tap finds
                        // it gone and does nothing. It is read once, as the UI thread may clear it.
                        MipProfile profile = mipProfile;
                        if (profile != null) {
                            profile.getHrDcValue();
                        }
                    }
                }).start();
                break;
            case R.id.hr_ac_test_btn:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Takes a single snapshot of mipProfile, for the same reason as in the DC
                        // case.
                        MipProfile profile = mipProfile;
                        if (profile != null) {
                            profile.getHrAcValue();
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * Builds one log entry from the title and the current texts of six buttons (flash, G-sensor,
     * heart rate, key, charger, RSSI) plus a timestamp. It records the texts as they are when save
     * is pressed, so checks still pending are saved as their initial text.
     */
    private void saveTestResult() {
        String flash = "\nFLASH：" + mTestFlashBtn.getText() + "\n";
        String readGsensor = "G-sensor：" + mTestGSensorBtn.getText() + "\n";
        String hr = "心率：" + mTestHrBtn.getText() + "\n";
        String key = "按键：" + mTestKeyBtn.getText() + "\n";
        String charger = "电压：" + mTestChargerBtn.getText() + "\n";
        String rssi = "信号强度：" + mTestRssiBtn.getText() + "\n";
        String time = "Date:" + new Date().toString() + "\n\n";
        String log = mTitle + flash + readGsensor + hr + key + charger + rssi + time;
        Debug.i(TAG, log);
        String fileName = "MipSelfTest.txt";
        String selfTestResultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;
        try {
            // The true argument appends, so each save adds an entry instead of replacing the file.
            FileWriter fw = new FileWriter(selfTestResultPath, true);
            try {
                fw.write(log);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            // On failure the method returns before disabling the button or setting the result, so
            // the caller gets no OK result.
            return;
        }
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
        mSaveTestBtn.setEnabled(false);
        setResult(Activity.RESULT_OK);
    }

    /**
     * Appends one heart-rate line and returns whether the write succeeded. The callbacks run it on
     * the UI thread, so each reading does a file write there. It shows a toast for each failed
     * write.
     */
    private boolean saveHrValue(String value) {
        boolean result = true;
        String fileName = "MipHrTest.txt";
        String selfTestResultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;
        try {
            FileWriter fw = new FileWriter(selfTestResultPath, true);
            try {
                fw.write(value);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            result = false;
        }
        return  result;
    }


}
