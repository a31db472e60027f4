/*
 * Runs a factory self-test on a device through the D156 profile and shows the outcome as coloured
 * result buttons. onCreate fetches the profile from the BLE manager, registers a status callback,
 * then starts the self-test on a background thread. The first status reported is posted to the UI
 * thread, where every result button is set to OK and then switched to a failure text for each
 * error bit in the first byte. Saving appends the button texts and a timestamp to a text file on
 * external storage, after which the profile is disconnected, closed and cleared and the screen
 * finishes.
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

import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;

import de.greenrobot.event.EventBus;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class D156TestActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "D156TestActivity";
    private BtDevice mDevice;
    private int mProfileType;
    private String mTitle;
    private Button mTestFlashBtn;
    private Button mTestSelftestBtn;
    private Button mTestADCBtn;
    private Button mTestOffsetBtn;
    private Button mSaveTestBtn;
    private Button mTestID;
    private Button mTestRssiBtn;
    /**
     * Guards the result display: only the first status callback reaches the UI. Nothing here sets
     * it back to false, so later reports for this screen are logged and dropped.
     */
    private boolean hasResult = false;
    /**
     * Null once released; onClick and onDestroy both test for null so the profile is disconnected
     * and closed at most once.
     */
    private D156Profile mD156Profile;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d156_test);
        Debug.i(TAG, "d156 test");
        // Without a D156 profile the screen finishes at once, and no views, callbacks or self-test
        // are set up.
        mD156Profile = BLEManager.getInstance().getD156Profile();
        if (mD156Profile == null) {
            Toast.makeText(this, getString(R.string.not_d156_type), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Intent intent = getIntent();
            // The device is required because findViews reads its signal strength; returning here
            // keeps findViews from running with a null device.
            mDevice = intent.getParcelableExtra("KEY_DEVICE");
            if (mDevice == null) {
                CustomToast.makeText(this, "Device is null!!!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            Debug.i(TAG, "mDevice = " + mDevice);
            mProfileType = intent.getIntExtra("KEY_PROFILE_TYPE", 0);
            mTitle = intent.getStringExtra("KEY_TITLE");
            findViews();
            // initalize profile callbacks
            initTestCallbacks();
            // __selfTest runs on its own thread rather than the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mD156Profile.__selfTest();
                }
                
            }).start();
        }
        
    }

    private void initTestCallbacks() {
        mD156Profile.initCallbacks(new ID156Profile.IStatusChangeCallback() {

            @Override
            public void onChanged(final ID156Profile.STATUS status, final byte[] values) {
                Debug.i(TAG, "onChanged:" + status +", hasResult = " + hasResult);
                // The flag is tested and set on the callback's thread, before the UI work is
                // posted.
                if (!hasResult) {
                    hasResult = true;
                    Debug.i(TAG, "1 onChanged:" + status +", hasResult = " + hasResult);
                    // Button text and colours must change on the UI thread, so the result is
                    // handed over with runOnUiThread.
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
    
    /**
     * Resets the five self-test buttons to OK, then marks failures; the signal button is set only
     * in findViews and is left alone. For any status other than NORMAL, values must hold at least
     * one byte.
     */
    private void onStatusChanged(ID156Profile.STATUS status,  byte[] values) {
        setOkBtnUI(mTestFlashBtn);
        setOkBtnUI(mTestID);
        setOkBtnUI(mTestOffsetBtn);
        setOkBtnUI(mTestSelftestBtn);
        setOkBtnUI(mTestADCBtn);
        Debug.i(TAG, "status:" + status + ", values: " + GattUtils.bytesToHexString(values));
        if (status != ID156Profile.STATUS.NORMAL) {
            // Masking turns the signed byte into 0 to 255, so a byte of 0xFF becomes 255 instead
            // of -1.
            int value = values[0] & 0xFF;
            Debug.i(TAG, "value = " + value);
            // Several bits map to one button, and a later match overwrites the earlier text; with
            // both flash bits set, the flash button ends up showing the write error.
            if (ID156Profile.STATUS.TestResult.BIT_READ_FLASH.hasbit(value)) {
                setFailBtnUI(mTestFlashBtn, getString(R.string.read_flash_err));
            }
            if (ID156Profile.STATUS.TestResult.BIT_WRITE_FLASH.hasbit(value)) {
                setFailBtnUI(mTestFlashBtn, getString(R.string.write_err));
            }
            if (ID156Profile.STATUS.TestResult.BIT_FLASH_ID_ERROR.hasbit(value)) {
                setFailBtnUI(mTestID, getString(R.string.test_flash_id_error));
            }
            // Shares the ID button with the flash ID bit; when both are set the G-sensor text is
            // the one shown.
            if (ID156Profile.STATUS.TestResult.BIT_READ_GSENSOR.hasbit(value)) {
                setFailBtnUI(mTestID, getString(R.string.test_Gsensor_id_error));
            }
            if (ID156Profile.STATUS.TestResult.BIT_SELT_TEST_FAILED.hasbit(value)) {
                setFailBtnUI(mTestSelftestBtn, getString(R.string.test_selftest_failed));
            }
            if (ID156Profile.STATUS.TestResult.BIT_VOLTAGE_OVERFLOW.hasbit(value)) {
                setFailBtnUI(mTestADCBtn, getString(R.string.overflow));
            }
            if (ID156Profile.STATUS.TestResult.BIT_OFF_TEST_FAILED.hasbit(value)) {
                setFailBtnUI(mTestOffsetBtn, getString(R.string.test_offset_error));
            }
        }
    }
    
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
        EventBus.getDefault().unregister(this);
        // Leaving without saving releases the profile as the save button does; a
        // rotation, which does not finish the screen, keeps it for the new one.
        if (isFinishing() && mD156Profile != null) {
            mD156Profile.disconnect(false);
            mD156Profile.close();
            mD156Profile = null;
        }
    }

    /**
     * Must run after mDevice is set, since the signal button is judged from the device's signal.
     */
    private void findViews() {
        TextView titleTv = (TextView) findViewById(R.id.d156_title);
        titleTv.setText(mTitle);
        
        mTestSelftestBtn = (Button) findViewById(R.id.self_state);
        mTestADCBtn = (Button) findViewById(R.id.adc_state);
        mTestOffsetBtn = (Button) findViewById(R.id.off_state);
        mTestFlashBtn = (Button) findViewById(R.id.flash_state);
        mTestID = (Button) findViewById(R.id.id_state);
        mTestRssiBtn = (Button) findViewById(R.id.rssi_state);
        // Equal counts as a failure: with a threshold of 80, a signal of -85 gives 85 and fails,
        // -80 fails, and -70 passes.
        if (Math.abs(mDevice.signal) >= Keeper.readSignalThreshhold()) {
            setFailBtnUI(mTestRssiBtn, getString(R.string.failed));
        } else {
            setOkBtnUI(mTestRssiBtn);
        }
        Log.i(TAG, "signal :" + Keeper.readSignalThreshhold());
        
        mSaveTestBtn = (Button) findViewById(R.id.save_test_btn);
        mSaveTestBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_test_btn:
            // A second tap before the screen is gone finds the profile released and does nothing.
            if (mD156Profile == null) {
                break;
            }
            saveTestResult();
            // After a successful save the profile is already closed and null, so this runs only
            // when the write failed.
            if (mD156Profile != null) {
                mD156Profile.disconnect(false);
                mD156Profile.close();
                mD156Profile = null;
            }
            finish();
            break;

        default:
            break;
        }
    }
    /**
     * Builds one record from the buttons' current texts, so it saves whatever the screen shows at
     * the moment of the tap. The file is opened in append mode, so each save adds a record instead
     * of replacing the file.
     */
    private void saveTestResult() {
        // The leading newline puts the first result on its own line below the title.
        String flash = "\nFLASH：" + mTestFlashBtn.getText() + "\n";
        String readGsensor ="ID判定：" + mTestID.getText() + "\n";
        String adc = "电压超出范围：" + mTestADCBtn.getText() + "\n";
        String selftest ="超范围（selftest）：" + mTestSelftestBtn.getText() + "\n";
        String offset = "超范围2（offest）：" + mTestOffsetBtn.getText() + "\n";
        String rssi = "信号强度：" + mTestRssiBtn.getText() + "\n";
        
        // The trailing blank line separates this record from the next one appended to the file.
        String time = "Date:" + new Date().toString() + "\n\n";
        String log = mTitle + flash + readGsensor + adc + selftest + offset + rssi+ time;
        Debug.i(TAG, log);
        String selfTestResultPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/D156SelfTest.txt";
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
            // Returning here skips the release below and setResult, so the profile stays open for
            // onClick to release and the caller gets the default cancelled result.
            Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
        // Disabling the button stops another save from being started on this screen.
        mSaveTestBtn.setEnabled(false);
        
        // Closing and clearing the reference here makes the null check in onClick skip the second
        // disconnect and the close().
        mD156Profile.disconnect(false);
        mD156Profile.close();
        mD156Profile = null;
        
        // Set before onClick calls finish, so the caller receives RESULT_OK only when the record
        // was written.
        setResult(RESULT_OK);
    }
}
