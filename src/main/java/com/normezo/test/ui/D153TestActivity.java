/*
 * Drives a Bluetooth scale self-test screen. It takes the device profile from BLEManager,
 * registers callbacks, and starts the self-test. Results and measurements come back through the
 * callbacks and are posted as messages to a main-thread handler, which paints each result button
 * green "OK" or red "NG". From the screen the user can toggle the LED, calibrate, set the weight
 * unit, switch between factory and user mode, start a firmware upgrade or make a QR code. On a
 * disconnect event or "scan again" the button labels are appended to a text file as the test
 * record, then the profile is closed and the screen finishes.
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
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.BleTask.BleCallBack;
import com.normezo.test.bluetooth.profile.d153.D153Profile;
import com.normezo.test.bluetooth.profile.d153.ID153Profile;
import com.normezo.test.bluetooth.profile.d156.BodyWeightAdvData;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.FileUtils;
import com.normezo.test.utils.Utils;
import com.normezo.test.view.ButtonAnimation;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The activity handles clicks for the LED, calibration, QR, upgrade and scan-again buttons itself;
 * the unit radio group and the mode switch use their own anonymous listeners.
 */
public class D153TestActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "D153Test";
    private static final byte   RESULT_TYPE_TEST_STATUS     = 0;
    private static final byte   RESULT_TYPE_TEST_LED_VALUE  = 1;
    /**
     * Both version strings are compared with String.compareTo in setupViews, so ordering is
     * lexicographic, not numeric.
     */
    private static final String VERSION_TOO_OLD             = "V0.0.2";
    private static final String VERSION_SUPPORT_TEST_MODE   = "V0.0.2";
    private static final int    REQUEST_FW_UPGRADE_WEIGHT   = 2008;
    /**
     * A light reading counts as a working sensor once it differs from the previous nonzero reading
     * by more than this amount.
     */
    private static final int    LIGHT_SENSOR_OK_THRESHOLD   = 100;

    // d153 test result
    private static final int TEST_OK                    = 0;
    /**
     * Self-test result codes: bit 0 set means flash failed and bit 1 set means MCU failed, as
     * decoded in the handler.
     */
    private static final int TEST_MCU_OK_FLASH_FAIL     = 1;
    private static final int TEST_MCU_FAIL_FLASH_OK     = 2;
    private static final int TEST_MCU_FAIL_FLASH_FAIL   = 3;

    /**
     * Message codes dispatched by mHandler; each is handled on the main looper.
     */
    private final int MSG_UPDATE_WEIGHT_DEVICE_RESULT       = 0x1015;
    private final int MSG_UPDATE_WEIGHT_VALUE_RESULT        = 0x1016;
    private final int MSG_UPDATE_WEIGHT_DEVICE_LED_RESULT   = 0x1017;

    private String mTitle;
    private BtDevice mDevice;
    private TextView mLightSensor_txt;

    private Button mWeightTestValueBtn;
    private Button mWeightTestFlashBtn;
    private Button mWeightTestLedBtn;
    private Button mWeightTestMcuBtn;
    private Button mImpedanceBtn;
    private Button mGenQRCodeBtn;
    private Button mWeightCalibrationBtn;
    private Button mWeightUpgradeBtn;

    private String mFwVersion;
    /**
     * Previous light reading; 0 means no reading yet, so the first sample can never pass the
     * threshold test.
     */
    private int mLastLight;
    /**
     * Once set it is never cleared, so the light result stays OK for the rest of the session.
     */
    private boolean mIsLightSensorOk;

    /**
     * Local record of LED state; it is flipped by toggleLED and forced false whenever a weight
     * measurement arrives.
     */
    private boolean mIsLedOpen = true;
    private D153Profile mD153Profile;
    private RadioGroup mUnitRg = null;
    /**
     * Set true by the first unit selection, whether the user picked it or it came from a
     * measurement, so later measurements no longer move the radio group.
     */
    private boolean mHasInitUnit = false;

    private MyHandler mHandler;
    private View mBackgroundLl;
    private Button modeBtn = null;
    private Switch modeSwitch = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d153_test);
        // Without a profile nothing can be tested, so the activity closes at once and the rest of
        // setup is skipped.
        mD153Profile = BLEManager.getInstance().getD153Profile();
        if (mD153Profile == null) {
            finish();
        } else {
            Intent intent = getIntent();
            mDevice = intent.getParcelableExtra("KEY_DEVICE");
            mTitle = intent.getStringExtra("KEY_TITLE");
            mFwVersion = intent.getStringExtra("KEY_FW_VERSION");
            // The order matters: the handler must exist before callbacks that post to it are
            // registered, views must be found before setupViews styles them, and the self-test
            // starts last so its result has a receiver.
            initHandler();
            initCallBacks();
            findViews();
            setupViews();
            EventBus.getDefault().register(this);
            Debug.i(TAG, "before selftest");
            mD153Profile.selfTest(true);
            Debug.i(TAG, "after selftest");
        }
    }

    /**
     * EventBus delivers this on the main thread when the device drops; the current button labels
     * are saved before closing.
     */
    public void onEventMainThread(EventDeviceDisconnect event) {
        Debug.i(TAG, "onEvent:"+event);
        saveWeightResult();
        finish();
    }

    private void findViews() {
        TextView titleTxt = (TextView) this.findViewById(R.id.test_device_title);
        titleTxt.setText(mTitle);

        mWeightTestValueBtn = (Button) this.findViewById(R.id.weight_value_btn);
        mWeightTestValueBtn.setEnabled(false);

        mWeightTestFlashBtn = (Button) this.findViewById(R.id.weight_flash_btn);
        Debug.i(TAG, "find flash btn:"+mWeightTestFlashBtn);
        mWeightTestFlashBtn.setEnabled(false);

        mWeightTestLedBtn = (Button) this.findViewById(R.id.weight_led_btn);
        mWeightTestLedBtn.setOnClickListener(this);

        mWeightTestMcuBtn = (Button) this.findViewById(R.id.weight_mcu_btn);
        mWeightTestMcuBtn.setEnabled(false);

        mGenQRCodeBtn = (Button) this.findViewById(R.id.gen_qrcode_btn);
        mGenQRCodeBtn.setOnClickListener(this);
        // QR generation is only allowed in user mode; updateModeUI keeps this in step after mode
        // changes.
        mGenQRCodeBtn.setEnabled(!mD153Profile.isFactoryMode());

        mImpedanceBtn = (Button) this.findViewById(R.id.weight_impedance_btn);
        mImpedanceBtn.setEnabled(false);

        this.findViewById(R.id.scan_again_btn).setOnClickListener(this);

        mLightSensor_txt = (TextView) this.findViewById(R.id.weight_light_sensor_value_btn);

        mWeightUpgradeBtn = (Button) this.findViewById(R.id.fw_weight_upgrade_btn);
        mWeightUpgradeBtn.setOnClickListener(this);

        mWeightCalibrationBtn = (Button) this.findViewById(R.id.weight_calibration_btn);
        mWeightCalibrationBtn.setOnClickListener(this);

        mUnitRg = (RadioGroup)this.findViewById(R.id.set_weight_unit_rg);
        mUnitRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                // Marks the unit as chosen, so showWeightValue will no longer overwrite the
                // selection from measurements.
                D153TestActivity.this.mHasInitUnit = true;
                // Unit codes sent to the device: kg is 0, pound 1, jin 2; an unknown id falls back
                // to 0.
                byte UnitType = 0;
                if(checkId == R.id.weight_unit_kg) {
                    UnitType = 0;
                } else if(checkId == R.id.weight_unit_pound) {
                    UnitType = 1;
                } else if(checkId == R.id.weight_unit_jin) {
                    UnitType = 2;
                }
                D153TestActivity.this.mD153Profile.setUnit(UnitType);
            }
        });

        mBackgroundLl = findViewById(R.id.yiren_content_sv);
        boolean isFactoryMode = mD153Profile.isFactoryMode();
        modeBtn = (Button)findViewById(R.id.yiren_test_mode_btn);
        modeSwitch = (Switch)findViewById(R.id.yiren_test_mode_switch);
        // The switch is on for user mode and off for factory mode. It is set before the listener
        // is attached, so this initial state sends nothing to the device.
        modeSwitch.setChecked(isFactoryMode ? false : true);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isCheck) {
                boolean nowMode = mD153Profile.isFactoryMode();
				// A request goes out only when the switch disagrees with the device mode. When a
				// failed switch is reverted below, the listener fires again but now agrees, so no
				// second request is sent.
				if((isCheck && nowMode) || (!isCheck && !nowMode)) {
                    // setMode takes true for factory mode, so an unchecked switch asks for factory
                    // mode.
                    mD153Profile.setMode(!isCheck, new BleCallBack() {
                        private String mode = !isCheck ? "工厂模式" : "用户模式";

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onFinish(Object o) {
                            super.onFinish(o);
                            // A null or non-Boolean-true result is treated as failure.
                            boolean result = o != null && (Boolean) o;
                            Toast.makeText(D153TestActivity.this, "切换" + mode + (result ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
                            if(result) {
                                updateModeUI(isCheck ? false : true);
                            } else {
                                // On failure the switch goes back to the mode the device still
                                // reports.
                                modeSwitch.setChecked(isCheck ? false : true);
                            }
                        }
                    });
                }
            }
        });
        updateModeUI(isFactoryMode);
    }

    /**
     * Sets the mode label, the button and page colours, and whether QR generation is allowed.
     */
    private void updateModeUI(boolean isFactoryMode) {
        modeBtn.setText(isFactoryMode ? "工厂模式" : "用户模式");
        modeBtn.setBackgroundColor(getResources().getColor(isFactoryMode ? R.color.test_fail : R.color.normal));
        mBackgroundLl.setBackgroundColor(getResources().getColor(isFactoryMode ? android.R.color.white : android.R.color.holo_blue_light));
        mGenQRCodeBtn.setEnabled(!isFactoryMode);
    }

    private void setupViews() {
        Debug.i(TAG, "fw:"+mFwVersion);
        // Example: firmware "V0.0.1" sorts before "V0.0.2", so the outer check is positive; both
        // constants are equal, so the inner check passes too and the button is marked as needing
        // an upgrade. Firmware "V0.0.2" or anything sorting after it takes the else branch and
        // upgrading is disabled.
        if(VERSION_SUPPORT_TEST_MODE.compareTo(mFwVersion) > 0) {
            Debug.i(TAG, VERSION_SUPPORT_TEST_MODE + " > fw");
            if(VERSION_TOO_OLD.compareTo(mFwVersion) >= 0) {
                mWeightUpgradeBtn.setBackgroundColor(getResources().getColor(R.color.test_fail));
                mWeightUpgradeBtn.setText(R.string.need_upgrade_fw);
            }
        } else {
            Debug.i(TAG, VERSION_SUPPORT_TEST_MODE+" <= fw");
            mWeightUpgradeBtn.setEnabled(false);
        }
    }

    private void initHandler() {
        WeakReference<Activity> reference = new WeakReference<Activity>(this);
        // The handler runs on the main looper, so profile callbacks from any thread can safely
        // touch views by posting messages here.
        mHandler = new MyHandler(this.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_WEIGHT_DEVICE_RESULT: {
                        int result = msg.arg1;
                        Debug.i(TAG, "Device result: " + result);
                        boolean flashOk = false;
                        boolean mcuOk = false;
                        // A code outside 0 to 3 leaves both flags false, so both flash and MCU
                        // show NG.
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
                            Debug.i(TAG, "set flash btn:" + String.valueOf(mWeightTestFlashBtn));
                            mWeightTestFlashBtn.setText("OK");
                            mWeightTestFlashBtn.setBackgroundColor(getResources().getColor(R.color.test_ok));
                        } else {
                            Debug.i(TAG, "set flash fail");
                            mWeightTestFlashBtn.setText("NG");
                            mWeightTestFlashBtn.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            mWeightTestFlashBtn.startAnimation(ButtonAnimation.buildAnim());
                        }
                        if (mcuOk) {
                            mWeightTestMcuBtn.setText("OK");
                            mWeightTestMcuBtn.setBackgroundColor(getResources().getColor(R.color.test_ok));
                        } else {
                            mWeightTestMcuBtn.setText("NG");
                            mWeightTestMcuBtn.setBackgroundColor(getResources().getColor(R.color.test_fail));
                            mWeightTestMcuBtn.startAnimation(ButtonAnimation.buildAnim());
                        }
                        break;
                    }
                    case MSG_UPDATE_WEIGHT_VALUE_RESULT: {
                        BodyWeightAdvData weightAdvData = (BodyWeightAdvData) msg.obj;
                        showWeightValue(weightAdvData);
                        // Impedance is shown only once the device reports it as stable; until then
                        // the impedance button keeps its last text.
                        if (weightAdvData.isImpedanceStable()) {
                            updateImpedanceUI(weightAdvData);
                        }
                        break;
                    }
                    case MSG_UPDATE_WEIGHT_DEVICE_LED_RESULT: {
                        int result = msg.arg1;
                        // a large enough change between two readings means the light sensor works
                        if (Math.abs(mLastLight - result) > LIGHT_SENSOR_OK_THRESHOLD && mLastLight != 0) {
                            mIsLightSensorOk = true;
                        }
                        mLastLight = result;
                        if (mIsLightSensorOk) {
                            mLightSensor_txt.setText("OK: " + result);
                            mLightSensor_txt.setBackgroundResource(R.color.test_ok);
                        } else {
                            // Until the sensor passes, the raw value is shown without the OK
                            // prefix or colour change.
                            mLightSensor_txt.setText("" + result);
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    /**
     * A static Handler subclass that binds to a given looper; the message handling is added by the
     * anonymous subclass in initHandler.
     */
    private static class MyHandler extends Handler {
        public MyHandler( Looper looper) {
            super(looper);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.i(TAG, "onActivityResult : " + requestCode + ", result code = " + resultCode + ", data = " + data);
        if (requestCode == REQUEST_FW_UPGRADE_WEIGHT) {
            if (data != null) {
                // A missing extra defaults to -1, so only an explicit 0 counts as a successful
                // upgrade; then RESULT_OK is returned and the screen closes.
                int FWResult = data.getIntExtra("KEY_UPGRADE_RESULT", -1);
                if(FWResult != 0) {
                    Debug.i(TAG, "FW upgrade failed!!");
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == Utils.REQ_FILE_SELECT_CODE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // The chosen path is used right away and also stored, so the next upgrade click
                // can skip the file chooser if the file still exists.
                String path = FileUtils.getPath(this, uri);
                Debug.i(TAG, "Get file path="+path);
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
            case R.id.weight_led_btn:
                toggleLED();
                setLEDButtonUI();
                break;
            case R.id.weight_calibration_btn:
                if (mD153Profile != null) {
                    mD153Profile.calibration();
                }
                // The button turns green as soon as the command is issued; no calibration result
                // is awaited.
                mWeightCalibrationBtn.setBackgroundColor(getResources().getColor(R.color.test_ok));
                break;
            case R.id.gen_qrcode_btn:
                Intent intent = new Intent(this, GenQRActivity.class);
                intent.putExtra(GenQRActivity.REF_QR, mDevice.getAddress());
                startActivity(intent);
                break;
            case R.id.fw_weight_upgrade_btn:
                performWeightUpgrade();
                break;
            case R.id.scan_again_btn:
                // The record is saved before the profile is torn down; onDestroy then calls
                // destroyProfile again, which does nothing because the field is already null.
                saveWeightResult();
                destroyProfile();
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyProfile();
        EventBus.getDefault().unregister(this);
    }

    private void destroyProfile() {
        if (mD153Profile != null) {
            // After disconnect and close the field is cleared, so the null checks in the click
            // handlers skip any further device calls.
            mD153Profile.disconnect(false);
            mD153Profile.close();
            mD153Profile = null;
        }
    }

    private void toggleLED() {
        // The local state flips even when there is no profile, so the button label can change
        // without a command reaching the device.
        mIsLedOpen = !mIsLedOpen;
        if(mD153Profile != null) {
            mD153Profile.enableLed(mIsLedOpen);
        }
    }

    private void initCallBacks() {
        // Both callbacks only post messages; all UI work happens in mHandler on the main thread.
        mD153Profile.initCallbacks(new ID153Profile.ISelftestCallback() {
            @Override
            public void onResult(int result) {
                Debug.i(TAG, " result = " + result);
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UPDATE_WEIGHT_DEVICE_RESULT;
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }
        }, new ID153Profile.IMeasurementChangedCallback() {
            @Override
            public void onChanged(BodyWeightAdvData weightAdvData) {
                // The measurement object travels as msg.obj; the handler casts it back to
                // BodyWeightAdvData.
                Message msg = new Message();
                msg.what = MSG_UPDATE_WEIGHT_VALUE_RESULT;
                msg.obj = weightAdvData;
                mHandler.sendMessage(msg);
                Debug.i(TAG, "weightAdvData : " + weightAdvData.toString());
            }
        });
    }

    private void showWeightValue(BodyWeightAdvData weightAdvData) {
        String value = weightAdvData.getValue() + "";
        int unit;
        // The display text is the value, a newline and the unit name. An unknown unit gets no
        // suffix but still selects kg in the radio group.
        switch (weightAdvData.getUnit()) {
            case BodyWeightAdvData.KG:
                value += "\n" + getString(R.string.kg);
                unit = R.id.weight_unit_kg;
                break;
            case BodyWeightAdvData.YB:
                value += "\n" + getString(R.string.pound);
                unit = R.id.weight_unit_pound;
                break;
            case BodyWeightAdvData.SJ:
                value += "\n" + getString(R.string.jin);
                unit = R.id.weight_unit_jin;
                break;
            default:
                unit = R.id.weight_unit_kg;
                break;
        }

        if(!mHasInitUnit) {
            mHasInitUnit = true;
            // check() fires the radio group listener, which sends the same unit back to the device
            // and also sets mHasInitUnit.
            mUnitRg.check(unit);
        }

        mWeightTestValueBtn.setText(value);

        // A new measurement implies the LED is off, so the local state and button are reset
        // without sending any command.
        mIsLedOpen = false;
        setLEDButtonUI();
    }

    private void updateImpedanceUI(BodyWeightAdvData weightAdvData) {
        mImpedanceBtn.setText(weightAdvData.getImpedance() + "");
    }

    /**
     * Reflects only the local mIsLedOpen value; nothing is read back from the device.
     */
    private void setLEDButtonUI() {
        if(!mIsLedOpen) {
            mWeightTestLedBtn.setText(R.string.led_close);
            mWeightTestLedBtn.setBackgroundColor(getResources().getColor(R.color.sbc_header_text));
        } else {
            mWeightTestLedBtn.setText(R.string.led_open);
            mWeightTestLedBtn.setBackgroundColor(getResources().getColor(R.color.test_ok));
        }
    }

    private void saveWeightResult() {
        // Each test line records the current button text, so a test that never reported keeps
        // whatever label the layout gave it.
        String title = mDevice.device.getName() + "：" + mDevice.device.getAddress() + "\n";
        String rssi = "RSSI：" + mDevice.signal + "dB" + "\n";
        String flash = "FLASH：" + mWeightTestFlashBtn.getText() + "\n";
        String mcu = "MCU：" + mWeightTestMcuBtn.getText() + "\n";
        String led = "LED：" + mWeightTestLedBtn.getText() + "\n";
        String weight = "WEIGHT：" + mWeightTestValueBtn.getText() + "\n";
        String time = "Date:" + new Date().toString() + "\n\n";
        String log = title + rssi + flash + mcu + led + weight + time;
        Debug.i(TAG, log);
        String selfTestResultPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/D153SelfTest.txt";
        FileWriter fw;
        try {
            // The file is opened in append mode, so each session adds one record to the end. The
            // inner finally closes the writer even if write throws, and the outer catch turns any
            // I/O error into a failure toast.
            fw = new FileWriter(selfTestResultPath, true);
            try {
                fw.write(log);
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            Toast.makeText(D153TestActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(D153TestActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
    }

    private void performWeightUpgrade() {
        String fwPath = Keeper.readWeightFwPath();
        // If no stored path points to an existing file, the user is asked to pick one; the result
        // returns through onActivityResult under Utils.REQ_FILE_SELECT_CODE.
        if(!checkFile(fwPath) || TextUtils.isEmpty(fwPath)) {
            Utils.showFileChooser(this);
        } else {
            showFwUpgradeUI(fwPath);
        }
    }

    private void showFwUpgradeUI(String FWPath) {
        Debug.i(TAG, "showFwUpgradeUI");
        int type = FwUpgradeActivity.UPGRADE_FOR_BODY_WEIGHT;
        int request_code = REQUEST_FW_UPGRADE_WEIGHT;
        Intent it = new Intent();
        it.setClass(this, FwUpgradeActivity.class);
        it.putExtra("device_type", type);
        it.putExtra("REF_PATH", FWPath);
        // The request code routes the upgrade result to the REQUEST_FW_UPGRADE_WEIGHT branch of
        // onActivityResult, where a result of 0 closes this screen.
        startActivityForResult(it, request_code);
    }

    /**
     * Only tests that the path exists; it does not check that it is a readable regular file.
     */
    private boolean checkFile(String path) {
        File file = new File(path);
        Debug.i(TAG, "===check file exits : " + file.exists());
        return file.exists();
    }
}
