/*
 * Shows a connected Bluetooth device's identity, firmware, battery and hardware summary, and sends
 * the operator on to its test, factory reset, calibration or firmware upgrade. onCreate reads the
 * device and profile type from the launching intent and takes the matching profile from
 * BLEManager. It then builds the title text through getInfos and wires the buttons in findView.
 * The profile type picked there drives every later switch: which buttons show, which test screen
 * opens, which pairing or authentication step comes before a reset or upgrade, and which Keeper
 * key stores a chosen firmware path. When Keeper reports factory mode, the D155, D156, LNSHOES and
 * HM types forward to their test screen 500 ms after creation, and a disconnect event closes the
 * profile and the screen.
 */
package com.normezo.test.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.Constant;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.BleTask.BleCallBack;
import com.normezo.test.bluetooth.BleTask.BleTogglePairTask;
import com.normezo.test.bluetooth.BleTask.D1501ATogglePairTask;
import com.normezo.test.bluetooth.BleTask.D155TogglePairTask;
import com.normezo.test.bluetooth.BleTask.D156TogglePairTask;
import com.normezo.test.bluetooth.ITogglePairOkAction;
import com.normezo.test.bluetooth.profile.base.BatteryInfo;
import com.normezo.test.bluetooth.profile.d153.D153Profile;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.bluetooth.profile.ecg.EcgProfile;
import com.normezo.test.bluetooth.profile.lnshoes.RunningProfile;
import com.normezo.test.bluetooth.profile.mili.IMiLiProfile;
import com.normezo.test.bluetooth.profile.mili.MiLiProfile;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.bluetooth.profile.mili1a.Mili1aProfile;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile;
import com.normezo.test.bluetooth.profile.mili1s.Mili1sProfile;
import com.normezo.test.bluetooth.profile.mip.MipProfile;
import com.normezo.test.bluetooth.profile.weight.WeightProfile;
import com.normezo.test.bluetooth.profileNew.HMAuthInfo;
import com.normezo.test.bluetooth.profileNew.HMAuthReason;
import com.normezo.test.bluetooth.profileNew.HMProAuthController;
import com.normezo.test.bluetooth.profileNew.IHMAuthCallback;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.model.ConnectedDeviceInfo;
import com.normezo.test.ui.ecg.EcgTestActivity;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.FileUtils;
import com.normezo.test.view.CustomToast;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * One click listener serves all four buttons; onClick tells them apart by view id, and
 * mProfileType then picks the per-type branch.
 */
public class ConnectedDeviceActivity extends Activity implements View.OnClickListener {

    private static final String TAG="Connected";

    /**
     * Bracelet firmware at or above this value, by String.compareTo, hides the start-test button
     * in initUpgradeButton.
     */
    private static final String SUPPORT_TEST_VERSION="1.0.9.57";

    /**
     * Bracelet firmware at or above this value, by String.compareTo, shows the factory reset
     * button.
     */
    private static final String SUPPORT_FR_VERSION="1.0.9.27";

    /**
     * This exact bracelet firmware also shows factory reset, even though it sorts below
     * SUPPORT_FR_VERSION.
     */
    private static final String SPEICAL_FR_VERSION="1.0.8.8";

    /**
     * Request code for the test screen; onActivityResult passes its result code on through
     * setResult and then closes this screen.
     */
    private static final int REQUEST_START_TEST=0x01;

    /**
     * Of the upgrade request codes, only this one has its own branch in onActivityResult; the
     * others fall through to super.onActivityResult.
     */
    private static final int REQUEST_FW_UPGRADE_BRACELET=2005;

    private static final int REQUEST_FW_UPGRADE_LNSHOES=2007;

    /**
     * Used both for PROFILE_WEIGHT and for PROFILE_D153 in showFwUpgradeUI.
     */
    private static final int REQUEST_FW_UPGRADE_WEIGHT=2006;

    private static final int REQUEST_FW_UPGRADE_MILI1S=2008;

    private static final int REQUEST_FW_UPGRADE_MILI1A=2009;


    private static final int REQUEST_FW_UPGRADE_D156=2010;


    private static final int REQUEST_FW_UPGRADE_MIP=2011;

    /**
     * Message codes for mHandler; each one selects the test screen the factory-mode forward opens,
     * with MSG_TEST_D157 serving LNSHOES and the HM types.
     */
    private static final int MSG_TEST_D157=0;

    private static final int MSG_TEST_D155=1;

    private static final int MSG_TEST_D156=2;


    /**
     * Request code for the system content chooser that picks a firmware file.
     */
    private static final int REQ_FILE_SELECT_CODE=2004;

    private Button mStartTestBtn;

    private Button mDemarcateBtn;

    private Button factoryRestBtn;

    /**
     * Falls back to PROFILE_BRACELET when the launching intent carries no KEY_PROFILE_TYPE extra.
     */
    private int mProfileType;

    private int mProfileSubType;

    /**
     * Holds the literal text "null" until a profile supplies a hardware version; checkHardVersion
     * receives whatever value is left here.
     */
    private String mHardwareVersion="null";

    private BtDevice mDevice;

    private TextView mTestTv;

    private String mTitle;

    private Context mContext;

    /**
     * Built once in onCreate by getInfos; findView, the handler and onClick read its firmware
     * version and correctness flags.
     */
    private ConnectedDeviceInfo mConnectedDeviceInfo;

    private Button fwUpgradeBtn;

    /**
     * Of the profile fields below, onCreate sets at most the one matching mProfileType; getInfos
     * depends on this, since it picks its branch by the first non-null field.
     */
    private MiLiProfile mMiliProfile;

    private WeightProfile mWeightProfile;

    private Mili1sProfile mMili1sProfile;

    private D156Profile mD156Profile;

    private D153Profile mD153Profile;

    private Mili1aProfile mMili1aProfile;

    private MipProfile mipProfile;

    /**
     * Must exist before the profile branch in onCreate, because three of those branches post
     * delayed messages to it.
     */
    private  Handler mHandler;

    private RunningProfile mRunningProfile;

    private EcgProfile mEcgProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(R.layout.connected_device_activity);
        // Runs before the profile branch below, which posts MSG_TEST_* messages; without it
        // sendEmptyMessageDelayed would hit a null field.
        initHandler();
        Intent it=getIntent();
        mDevice=it.getParcelableExtra("KEY_DEVICE");
        // Both extras have defaults, so a missing type behaves as a bracelet and a missing subtype
        // as unknown.
        mProfileType=it.getIntExtra("KEY_PROFILE_TYPE",Constant.PROFILE_BRACELET);
        mProfileSubType=it.getIntExtra("KEY_PROFILE_SUBTYPE",Constant.PROFILE_SUB_TYPE_UNKNOWN);
        Debug.i(TAG, "mDevice = "+mDevice+", type = "
                + mProfileType);
        // With no device, the screen shows a toast and finishes before any view, profile or
        // EventBus registration is set up.
        if(mDevice == null){
            CustomToast.makeText(this, "Device empty", Toast.LENGTH_SHORT).show();
            finish();
        } else {

            if(mProfileType==Constant.PROFILE_BRACELET){
                mMiliProfile=BLEManager.getInstance().getMiLiProfile();
                // A null DeviceInfo leaves mHardwareVersion at "null".
                IMiLiProfile.DeviceInfo info=mMiliProfile.getDeviceInfo();
                if(info!=null){
                    mHardwareVersion=info.hardwareVersion+"";
                }
            }else if(mProfileType==Constant.PROFILE_WEIGHT) {
                mWeightProfile=BLEManager.getInstance().getWeightProfile();
            }else if(mProfileType==Constant.PROFILE_LNSHOES||mProfileType==Constant.PROFILE_HM05 ||mProfileType==Constant.PROFILE_HM07 ||mProfileType==Constant.PROFILE_HM08){
                mRunningProfile=BLEManager.getInstance().getRunningProfile();
                mHardwareVersion=mRunningProfile.getDeviceInfo().hardwareRevision+"";
                // handleMessage acts on this after 500 ms and only in factory mode; otherwise the
                // message has no effect.
                mHandler.sendEmptyMessageDelayed(MSG_TEST_D157,500);
            }else if(mProfileType==Constant.PROFILE_D155){
                mMili1sProfile=BLEManager.getInstance().getMili1sProfile();
                IMili1sProfile.DeviceInfo info = mMili1sProfile.getDeviceInfo();
                if(info!=null){
                    mHardwareVersion=info.hardwareVersion+"";
                }
                mHandler.sendEmptyMessageDelayed(MSG_TEST_D155,500);
            }else if(mProfileType==Constant.PROFILE_BRACELET_1A){
                mMili1aProfile=BLEManager.getInstance().getMili1aProfile();
                IMili1aProfile.DeviceInfo info=mMili1aProfile.getDeviceInfo();
                mHardwareVersion=info.hardwareVersion+"";

            }else if(mProfileType==Constant.PROFILE_D156){
                mD156Profile=BLEManager.getInstance().getD156Profile();
                ID156Profile.DeviceInfo info=mD156Profile.getDeviceInfo();
                if(info!=null){
                    mHardwareVersion=info.hardwareVersion+"";
                }
                mHandler.sendEmptyMessageDelayed(MSG_TEST_D156,500);
            }else if(mProfileType==Constant.PROFILE_D153) {
                mD153Profile = BLEManager.getInstance().getD153Profile();
                // D153 takes the hardware version cached in the profile rather than a DeviceInfo
                // object.
                mHardwareVersion = mD153Profile.getCachedHardwareVersion();
            } else  if (mProfileType==Constant.PROFILE_MIP) {
                mipProfile = BLEManager.getInstance().getMipProfile();
                // BLEManager may hand back null for MIP here; the version is read only when a
                // profile exists.
                if (mipProfile!=null) {
                    mHardwareVersion = mipProfile.getHardwareVersion();
                }
            }else if(mProfileType==Constant.PROFILE_KLA){
                mEcgProfile=BLEManager.getInstance().getEcgProfile();
                if(mEcgProfile!=null) {
                    mHardwareVersion=mEcgProfile.getHardwareVersion();
                }
            }
            // Must follow the profile branch: getInfos reads the profile fields set just above to
            // fill in battery and firmware.
            mConnectedDeviceInfo=getInfos();
            if(mProfileType==Constant.PROFILE_D156) {
                // D156 titles add a third line with the MAC built by parseMacAddress, e.g. device
                // ID A1B2C3D4 gives A1:0F:10:B2:C3:D4.
                mTitle=mDevice.toString()+mConnectedDeviceInfo+"\n硬件： "+mConnectedDeviceInfo.checkHardVersion(mHardwareVersion)+"\n出厂MAC："+parseMacAddress();
            }else {
                mTitle=mDevice.toString()+mConnectedDeviceInfo+"\n硬件： "+mConnectedDeviceInfo.checkHardVersion(mHardwareVersion);
            }
            if(mProfileType==Constant.PROFILE_LNSHOES||mProfileType==Constant.PROFILE_HM05||mProfileType==Constant.PROFILE_HM07||mProfileType==Constant.PROFILE_HM08){
                mTitle=mDevice.toString()+mConnectedDeviceInfo+"\n硬件： "+mConnectedDeviceInfo.checkHardVersion(mHardwareVersion);
            }
            Debug.i(TAG, "title : "+mTitle);
            // findView reads mTitle and mConnectedDeviceInfo, so both must be built first.
            findView();
            // Registration lets onEvent receive EventDeviceDisconnect; onDestroy unregisters.
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Builds a six-group colon-separated address from the first eight characters of the D156
     * device ID, inserting the fixed groups 0F and 10 after the first pair. With no D156 profile
     * or no device info it returns an empty string; an ID shorter than eight characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private String parseMacAddress(){
        ID156Profile.DeviceInfo info=null;
        if(mD156Profile!=null){
            info=mD156Profile.getDeviceInfo();
        }
        String result="";
        if(info!=null){
            String deviceId=info.deviceID;
            Debug.i(TAG,"device id :"+deviceId);
            // Groups in order: ID chars 0-1, 0F, 10, ID chars 2-3, 4-5, 6-7.
            String[] strs=new String[]{deviceId.substring(0,2),"0F","10",deviceId.substring(2,4),deviceId.substring(4,6),deviceId.substring(6,8)};
            StringBuilder sbBuilder=new StringBuilder();
            int length=strs.length;
            for(int i=0;i<length;i++){
                // Appends a colon after every group except the sixth, so six groups yield five
                // separators.
                if(i!=length-1) {
                    sbBuilder.append(strs[i]).append(":");
                }else {
                    sbBuilder.append(strs[i]);
                }
            }
            result=sbBuilder.toString();
        }
        return result;
    }

    /**
     * The handler is created on the UI thread in onCreate, so the no-argument Handler delivers
     * handleMessage there and may start activities directly.
     */
    private void initHandler(){
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Outside factory mode every MSG_TEST_* message is dropped, and the operator must
                // press start test instead.
                if(Keeper.readFactoryMode()){
                    // Reuses the launching intent, so KEY_DEVICE and the profile extras reach the
                    // test screen together with the title and firmware version.
                    Intent it=getIntent();
                    it.putExtra("KEY_TITLE", mTitle);
                    it.putExtra("KEY_FW_VERSION",mConnectedDeviceInfo.getFwVersion());
                    switch (msg.what){
                        case MSG_TEST_D157:
                            it.setClass(getApplicationContext(),LNShoesTestActivity.class);
                            break;
                        case MSG_TEST_D155:
                            it.setClass(getApplicationContext(),Mili1sTestActivity.class);
                            break;
                        case MSG_TEST_D156:
                            it.setClass(getApplicationContext(),D156TestActivity.class);
                            break;
                    }
                    startActivity(it);
                    // Finishing removes this screen, so going back from the test screen does not
                    // return here.
                    finish();
                }
            }
        };
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
        // Drops a pending factory-mode forward, so a closed screen opens no test screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Closes the profile of the current type, then the screen. Only type 0 is null-checked, so for
     * types 1 to 7 and 12 the profile field must be set.
     */
    public void onEvent(EventDeviceDisconnect eventDeviceDisconnect) {
        Debug.i(TAG,"eventDeviceDisconnect");
        if (mProfileType == Constant.PROFILE_BRACELET) {
            if (null != mMiliProfile) {
                mMiliProfile.close();
            }
        } else if (mProfileType == Constant.PROFILE_WEIGHT) {
            mWeightProfile.close();
        }else if(mProfileType==Constant.PROFILE_LNSHOES||mProfileType==Constant.PROFILE_HM05 ||mProfileType==Constant.PROFILE_HM07 ||mProfileType==Constant.PROFILE_HM08){
            mRunningProfile.close();
        }else if(mProfileType==Constant.PROFILE_D155){
            mMili1sProfile.close();
        }else if(mProfileType==Constant.PROFILE_BRACELET_1A){
            mMili1aProfile.close();
        }else if(mProfileType==Constant.PROFILE_D156){
            mD156Profile.close();
        }else if(mProfileType==Constant.PROFILE_D153){
            mD153Profile.close();
        }else if(mProfileType==Constant.PROFILE_MIP){
            mipProfile.close();
        }else if(mProfileType==Constant.PROFILE_KLA){
            mEcgProfile.close();
        }
        finish();
    }

    private void findView(){

        // The calibration button is shown only for PROFILE_D153; startDemarcate calibrates through
        // the D153 profile.
        mDemarcateBtn=(Button)findViewById(R.id.start_demarcate_btn);
        mDemarcateBtn.setOnClickListener(this);
        if(mProfileType!=Constant.PROFILE_D153){
            mDemarcateBtn.setVisibility(View.GONE);
        }


        mStartTestBtn=(Button)findViewById(R.id.start_test_btn);
        mStartTestBtn.setOnClickListener(this);
        mTestTv=(TextView)findViewById(R.id.device_tv);
        mTestTv.setText(mTitle);

        // Applies the base text colour first, so the failure styling below can override it.
        Keeper.setTextColorBySingal(this, mTestTv, mDevice);
        // A title that contains the R.string.not_match text, for example from the hardware check,
        // paints the device text with the failure colours.
        if (mTitle.contains(getString(R.string.not_match))) {
            mTestTv.setBackgroundResource(R.color.test_fail);
            mTestTv.setTextColor(getResources().getColor(R.color.status_text));
        }
        // Either correctness flag being false also marks the device as failed, with the same
        // colours as a mismatch.
        if (!mConnectedDeviceInfo.isCorrect() || !mConnectedDeviceInfo.getCorrect()) {
            mTestTv.setBackgroundResource(R.color.test_fail);
            mTestTv.setTextColor(getResources().getColor(R.color.status_text));
        }

        factoryRestBtn=(Button)findViewById(R.id.factory_reset_btn);
        factoryRestBtn.setOnClickListener(this);
        fwUpgradeBtn=(Button)findViewById(R.id.fw_upgrade_btn);
        fwUpgradeBtn.setOnClickListener(this);
        // Needs the start-test, reset and upgrade buttons found above, because it changes their
        // visibility by profile type.
        initUpgradeButton();

    }

    private void initUpgradeButton() {
        Debug.i(TAG, "mProfile: "+mProfileType);
        // PROFILE_WEIGHT and PROFILE_KLA reach the default and hide both buttons; the bracelet
        // case never touches fwUpgradeBtn, so that button keeps its layout visibility.
        switch (mProfileType) {
            case Constant.PROFILE_BRACELET:
                String version = mConnectedDeviceInfo.getFwVersion();
                if(version!=null) {
                    if ((version.compareTo(SPEICAL_FR_VERSION) == 0) || version.compareTo(SUPPORT_FR_VERSION) >= 0) {
                        factoryRestBtn.setVisibility(View.VISIBLE);
                    } else {
                        factoryRestBtn.setVisibility(View.GONE);
                    }
                    if (version.compareTo(SUPPORT_TEST_VERSION) >= 0) {
                        mStartTestBtn.setVisibility(View.GONE);
                    }
                }
                break;
            case Constant.PROFILE_D155:
                factoryRestBtn.setVisibility(View.VISIBLE);
                fwUpgradeBtn.setVisibility(View.VISIBLE);
                break;
            case Constant.PROFILE_BRACELET_1A:
                factoryRestBtn.setVisibility(View.VISIBLE);
                fwUpgradeBtn.setVisibility(View.VISIBLE);
                break;
            case Constant.PROFILE_D156:
                factoryRestBtn.setVisibility(View.VISIBLE);
                fwUpgradeBtn.setVisibility(View.VISIBLE);
                break;
            case Constant.PROFILE_MIP:
                factoryRestBtn.setVisibility(View.VISIBLE);
                fwUpgradeBtn.setVisibility(View.VISIBLE);
                break;
            case Constant.PROFILE_D153:
                factoryRestBtn.setVisibility(View.GONE);
                fwUpgradeBtn.setVisibility(View.VISIBLE);
                break;
            case Constant.PROFILE_LNSHOES:
            case Constant.PROFILE_HM05:
            case Constant.PROFILE_HM07:
            case Constant.PROFILE_HM08:
                factoryRestBtn.setVisibility(View.GONE);
                fwUpgradeBtn.setVisibility(View.VISIBLE);
                break;
            default:
                factoryRestBtn.setVisibility(View.GONE);
                fwUpgradeBtn.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_demarcate_btn:
                startDemarcate();
                // The button is disabled after the first tap and nothing in this class enables it
                // again, so calibration can start once per screen.
                mDemarcateBtn.setEnabled(false);
                break;
            case R.id.start_test_btn:
                // Reuses the launching intent, so device and profile extras travel to the test
                // screen; only the target class is set per type.
                Intent it = getIntent();
                switch (mProfileType) {
                    case Constant.PROFILE_BRACELET:
                        // Only the bracelet branch writes the profile type again; the other types
                        // keep the value that came in with the launching intent.
                        it.putExtra("KEY_PROFILE_TYPE",mProfileType);
                        it.setClass(this, BraceletTestActivity.class);
                        break;
                    case Constant.PROFILE_WEIGHT:
                        it.setClass(this, WeightTestActivity.class);
                        break;
                    case Constant.PROFILE_D155:
                        it.setClass(this,Mili1sTestActivity.class);
                        break;
                    case Constant.PROFILE_LNSHOES:
                        it.setClass(this,LNShoesTestActivity.class);
                        break;
                    case Constant.PROFILE_BRACELET_1A:
                        it.setClass(this,Mili1ATestActivity.class);
                        break;
                    case Constant.PROFILE_MIP:
                        it.setClass(this,MipTestActivity.class);
                        break;
                    case Constant.PROFILE_D156:
                        it.setClass(this, D156TestActivity.class);
                        break;
                    case Constant.PROFILE_HM05:
                    case Constant.PROFILE_HM07:
                    case Constant.PROFILE_HM08:
                        it.setClass(this,LNShoesTestActivity.class);
                        break;
                    case Constant.PROFILE_D153:
                        it.setClass(mContext,D153TestActivity.class);
                        break;
                    case Constant.PROFILE_KLA:
                        it.setClass(mContext,EcgTestActivity.class);
                        break;
                }
                it.putExtra("KEY_TITLE",mTitle);
                it.putExtra("KEY_FW_VERSION",mConnectedDeviceInfo.getFwVersion());
                // The test screen is started for a result, and this screen finishes right after.
                startActivityForResult(it, REQUEST_START_TEST);
                finish();
                break;
            case R.id.fw_upgrade_btn:
                FwUpgrade();
                break;
            case R.id.factory_reset_btn:
                factory_reset();
                break;
        }
    }

    /**
     * Gets the D153 profile again from BLEManager instead of using mD153Profile set in onCreate.
     */
    private void startDemarcate() {
        D153Profile d153Profile=BLEManager.getInstance().getD153Profile();
        d153Profile.calibration();
    }

    /**
     * Bracelets must pass toggle pairing before the reset; D156, D155 and 1A reset at once; MIP
     * needs authentication first; every other type does nothing.
     */
    private void factory_reset() {
        if(mProfileType==Constant.PROFILE_BRACELET) {
            togglePaireBand(new ITogglePairOkAction() {

                @Override
                public void onTogglePairOk() {
                    if (null != mMiliProfile) {
                        // _factoryReset returns its outcome synchronously: true toasts success and
                        // closes the screen, false toasts failure and stays.
                        boolean result = mMiliProfile._factoryReset();
                        if (result) {
                            CustomToast.makeText(mContext, R.string.factory_reset_finished, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            CustomToast.makeText(mContext, R.string.factory_reset_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }else if(mProfileType==Constant.PROFILE_D156){
            d156FactoryReset();
        }else if(mProfileType==Constant.PROFILE_D155){
            mili1sFactoryReset();
        }else if(mProfileType==Constant.PROFILE_BRACELET_1A){
            mili1aFactoryReset();
        } else if (mProfileType == Constant.PROFILE_MIP) {
            mipReset();
        }
    }

    /**
     * Two stages: mipAuth must report true before doReset sends the reset; a false result only
     * shows a failure toast.
     */
    private void mipReset() {
        mipAuth(new BleCallBack(){
            @Override
            public void onFinish(Object object) {
                super.onFinish(object);
                // Unboxes the Boolean that mipAuth's worker thread passed to sendOnFinishMessage.
                if ((boolean) object) {
                    doReset();
                } else {
                    CustomToast.makeText(ConnectedDeviceActivity.this, "重置失败!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Requires mipProfile to be set; the callback object is the reset outcome as a Boolean, which
     * picks the success or failure toast.
     */
    private void doReset() {
        mipProfile.reset(new BleCallBack() {
            @Override
            public void onFinish(Object object) {
                super.onFinish(object);
                CustomToast.makeText(ConnectedDeviceActivity.this, (boolean) object?"重置成功":"重置失败!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * auth returns its result synchronously, so it runs on a new thread; the boolean goes to the
     * caller's callback, while progress events along the way show toasts through showToast.
     */
    private void mipAuth(final BleCallBack callBack) {
        IHMAuthCallback iHMAuthCallback = new IHMAuthCallback(){

            @Override
            public void onAuthenticationSuccess() {
                Debug.i(TAG, "onAuthenticationSuccess");
            }

            @Override
            public void onAuthenticationFailed(HMAuthReason reason) {
                Debug.i(TAG, "onAuthenticationFailed:"+reason);
                // Reports the failure reason to the operator; the false result still reaches the
                // caller's callback after auth returns.
                showToast("认证失败:"+reason);

            }

            @Override
            public void onAuthenticationKnock() {
                Debug.i(TAG, "onAuthenticationKnock");
                // Prompts the operator to press the band's button during authentication.
                showToast("请点击手环按键...");
            }

            @Override
            public void onAuthenticationKnockSuccess() {
                Debug.i(TAG, "onAuthenticationKnockSuccess");
            }
        };
        // The "test" prefix plus the current time in milliseconds gives each authentication
        // attempt its own name.
        final HMAuthInfo authInfo = new HMAuthInfo("test"+System.currentTimeMillis(), iHMAuthCallback, true);

        final HMProAuthController mipAuthCon = new HMProAuthController(mipProfile);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = mipAuthCon.auth(authInfo);
                // Passes the result to the callback via sendOnFinishMessage, and the caller's
                // onFinish override then handles it.
                callBack.sendOnFinishMessage(result);
            }
        }).start();
    }

    /**
     * Posts the toast through runOnUiThread, so it can be called from the authentication callbacks
     * whatever thread they run on.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomToast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resets without a pairing step; success closes the screen, failure keeps it open, and the
     * profile user id is logged afterwards either way.
     */
    private void d156FactoryReset(){
        Debug.i(TAG,"d156FactoryReset");
        if(mD156Profile!=null){
            boolean result=mD156Profile._factoryReset();
            if(result){
                CustomToast.makeText(mContext, R.string.factory_reset_finished, Toast.LENGTH_SHORT).show();
                finish();
            }else{
                CustomToast.makeText(mContext, R.string.factory_reset_failed, Toast.LENGTH_SHORT).show();
            }
            Debug.i("d156debug", "d156FactoryReset deviceUidCrc : " + mD156Profile.getUserId());
        }
    }

    /**
     * Same flow as d156FactoryReset for the D155 profile; a null profile does nothing.
     */
    private void mili1sFactoryReset(){
        Debug.i(TAG,"mili1sFactoryReset");
        if(mMili1sProfile!=null){
            boolean result=mMili1sProfile._factoryReset();
            if(result){
                CustomToast.makeText(mContext, R.string.factory_reset_finished, Toast.LENGTH_SHORT).show();
                finish();
            }else{
                CustomToast.makeText(mContext, R.string.factory_reset_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow for the 1A profile; a null profile does nothing.
     */
    private void mili1aFactoryReset(){
        Debug.i(TAG,"mili1aFactoryReset");
        if(mMili1aProfile!=null){
            boolean result=mMili1aProfile._factoryReset();
            if(result){
                CustomToast.makeText(mContext, R.string.factory_reset_finished, Toast.LENGTH_SHORT).show();
                finish();
            }else{
                CustomToast.makeText(mContext, R.string.factory_reset_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs the bracelet toggle-pair task; a null result in onFinish means pairing failed and shows
     * a long toast, any other object runs the given action. onFailed only logs and shows nothing
     * to the operator.
     */
    private void togglePaireBand(final ITogglePairOkAction togglePairOkAction) {
        Debug.i(TAG, "start togglePaireBand........");
        BleTogglePairTask task = new BleTogglePairTask(new BleCallBack() {
            @Override
            public void onFinish(Object obj) {
                super.onFinish(obj);
                if (null == obj) {
                    Toast.makeText(mContext, R.string.pair_failed,
                            Toast.LENGTH_LONG).show();
                } else {
                    togglePairOkAction.onTogglePairOk();
                }
            }

            @Override
            public void onFailed(Object obj) {
                super.onFailed(obj);
                Debug.i(TAG, " togglePaireBand failed");
            }
        });
        task.work();
    }

    /**
     * Same contract as togglePaireBand using the D156 task; d156Upgrade uses it before choosing a
     * firmware file.
     */
    private void D156TogglePaireBand(final ITogglePairOkAction togglePairOkAction){
        Debug.i(TAG, "start togglePaireBand........");
        D156TogglePairTask task=new D156TogglePairTask(new BleCallBack(){
            @Override
            public void onFinish(Object obj) {
                super.onFinish(obj);
                if ( null == obj) {
                    Toast.makeText(mContext, R.string.pair_failed, Toast.LENGTH_LONG).show();
                }else{
                    togglePairOkAction.onTogglePairOk();
                }
            }
            @Override
            public void onFailed(Object obj) {
                super.onFailed(obj);
                Debug.i(TAG, " togglePaireD156 failed");
            }
        });
        task.work();
    }

    /**
     * Same contract using the D1501A task; d1501aUpgrade uses it for PROFILE_BRACELET_1A.
     */
    private void D1501ATogglePaireBand(final ITogglePairOkAction togglePairOkAction){
        Debug.i(TAG, "start togglePaireBand........");
        D1501ATogglePairTask task=new D1501ATogglePairTask(new BleCallBack(){
            @Override
            public void onFinish(Object obj) {
                super.onFinish(obj);
                if ( null == obj) {
                    Toast.makeText(mContext, R.string.pair_failed, Toast.LENGTH_LONG).show();
                }else{
                    togglePairOkAction.onTogglePairOk();
                }
            }
            @Override
            public void onFailed(Object obj) {
                super.onFailed(obj);
                Debug.i(TAG, " togglePaireD1501A failed");
            }
        });
        task.work();
    }

    /**
     * Same contract using the D155 task; d155Upgrade uses it.
     */
    private void D155TogglePaireBand(final ITogglePairOkAction togglePairOkAction){
        Debug.i(TAG, "start togglePaireBand........");
        D155TogglePairTask task=new D155TogglePairTask(new BleCallBack(){
            @Override
            public void onFinish(Object obj) {
                super.onFinish(obj);
                if ( null == obj) {
                    Toast.makeText(mContext, R.string.pair_failed, Toast.LENGTH_LONG).show();
                }else{
                    togglePairOkAction.onTogglePairOk();
                }
            }
            @Override
            public void onFailed(Object obj) {
                super.onFailed(obj);
                Debug.i(TAG, " D155TogglePaireBand failed");
            }
        });
        task.work();
    }


    /**
     * Fills a ConnectedDeviceInfo with battery level and firmware version from whichever profile
     * onCreate stored; with no profile set it returns the object with neither value set.
     */
    private ConnectedDeviceInfo getInfos() {
        Debug.i(TAG,"getInfos.......................");
        ConnectedDeviceInfo info = new ConnectedDeviceInfo(this, mProfileType);
        // Branch order matters only if more than one field is set; onCreate sets one, so the first
        // non-null field names the device type.
        if (null != mMiliProfile) {
            BatteryInfo bInfo = mMiliProfile.__getBatteryInfo();
            IMiLiProfile.DeviceInfo dInfo = mMiliProfile.getDeviceInfo();
            if (bInfo != null && dInfo != null) {
                String fwStr = dInfo.getFirmwareVersionMajor() + "."
                        + dInfo.getFirmwareVersionMinor() + "."
                        + dInfo.getFirmwareVersionRevision() + "."
                        + dInfo.getFirmwareVersionBuild();
                String battery = bInfo.level + "";
                info.setBattery(battery);
                info.setFwVersion(fwStr);
            } else {
                // If either the battery or the device info is missing, neither value is set and
                // only a log line records the pair.
                Debug.i(TAG,"xxx:"+bInfo+","+dInfo);
            }

        }else if(null!=mRunningProfile){
            // Running-shoe types report firmware only; no battery level is set.
            info.setFwVersion(getRunningFwVersion());
        } else if (null != mMili1sProfile) {
            IMili1sProfile.BatteryInfo bInfo=mMili1sProfile.__getBatteryInfo();
            IMili1sProfile.DeviceInfo dInfo=mMili1sProfile.getDeviceInfo();
            if(bInfo!=null&&dInfo!=null){
                String fwStr = dInfo.getFirmwareVersionMajor() + "."
                        + dInfo.getFirmwareVersionMinor() + "."
                        + dInfo.getFirmwareVersionRevision() + "."
                        + dInfo.getFirmwareVersionBuild();
                String battery=bInfo.level+"";
                info.setBattery(battery);
                info.setFwVersion(fwStr);
            }else{
                Debug.i(TAG,"xxx:"+bInfo+","+dInfo);
            }
        }else if (null!=mMili1aProfile){
            IMili1aProfile.BatteryInfo bInfo=mMili1aProfile.__getBatteryInfo();
            IMili1aProfile.DeviceInfo dInfo=mMili1aProfile.getDeviceInfo();
            if(bInfo!=null&&dInfo!=null){
                String fwStr = dInfo.getFirmwareVersionMajor() + "."
                        + dInfo.getFirmwareVersionMinor() + "."
                        + dInfo.getFirmwareVersionRevision() + "."
                        + dInfo.getFirmwareVersionBuild();
                String battery=bInfo.level+"";
                info.setBattery(battery);
                info.setFwVersion(fwStr);
            }else{
                Debug.i(TAG,"xxx:"+bInfo+","+dInfo);
            }
        }else if(null!=mWeightProfile){
            // Weight reports only its cached firmware version.
            info.setFwVersion(mWeightProfile.getCachedFirmwareVersion());
        }else if(null!=mD156Profile){
            ID156Profile.BatteryInfo bInfo=mD156Profile.__getBatteryInfo();
            ID156Profile.DeviceInfo dInfo=mD156Profile.getDeviceInfo();
            if(bInfo!=null&&dInfo!=null){
                String fwStr = dInfo.getFirmwareVersionMajor() + "."
                        + dInfo.getFirmwareVersionMinor() + "."
                        + dInfo.getFirmwareVersionRevision() + "."
                        + dInfo.getFirmwareVersionBuild();
                String battery=bInfo.level+"";
                info.setBattery(battery);
                info.setFwVersion(fwStr);
            }else{
                Debug.i(TAG,"xxx:"+bInfo+","+dInfo);
            }
        }else if(null!=mD153Profile){
            info.setFwVersion(mD153Profile.getCachedFirmwareVersion());
        }else if (null != mipProfile) {
            // MIP battery is optional, but the firmware field always takes the profile's software
            // version.
            BatteryInfo batteryInfo = mipProfile.getBatteryInfo();
            if (null != batteryInfo) {
                info.setBattery(batteryInfo.level+"");
            }
            info.setFwVersion(mipProfile.getSoftwareVersion());
        }else if(null!=mEcgProfile){
            // ECG follows the MIP pattern: optional battery, firmware from the software version.
            BatteryInfo batteryInfo=mEcgProfile.getBatteryInfo();
            if(batteryInfo!=null){
                info.setBattery(batteryInfo.level+"");
            }
            info.setFwVersion(mEcgProfile.getSoftwareVersion());
        }
        return info;
    }

    /**
     * Prefers the cached device info and reads getDeviceInfo only when no cached copy exists.
     */
    private String getRunningFwVersion(){
        String version="";
        if(mRunningProfile.getCachedDeviceInfo()!=null){
            version=mRunningProfile.getCachedDeviceInfo().firmwareRevision;
        }else{
            version=mRunningProfile.getDeviceInfo().firmwareRevision;
        }
        return version;
    }

    /**
     * PROFILE_WEIGHT and PROFILE_KLA do nothing here; D153 goes straight to the file chooser, with
     * no stored path or pairing step.
     */
    private void FwUpgrade() {
        switch (mProfileType) {
            case Constant.PROFILE_BRACELET:
                BraceltUpgrade();
                break;
            case Constant.PROFILE_LNSHOES:
                lnShoesUpgrade();
                break;
            case Constant.PROFILE_HM05:
                hm05Upgrade();
                break;
            case Constant.PROFILE_HM07:
                hm07Upgrade();
                break;
            case Constant.PROFILE_HM08:
                hm08Upgrade();
                break;
            case Constant.PROFILE_D155:
                d155Upgrade();
                break;
            case Constant.PROFILE_BRACELET_1A:
                d1501aUpgrade();
                break;
            case Constant.PROFILE_D156:
                d156Upgrade();
                break;
            case Constant.PROFILE_MIP:
                mipUpgrade();
                break;
            case Constant.PROFILE_D153:
                showFileChooser();
                break;
        }
    }

    /**
     * Authenticates first; on success it reuses the stored MIP path if that file still exists,
     * otherwise it opens the chooser. A false result does nothing further here.
     */
    private void mipUpgrade() {
        mipAuth(new BleCallBack(){
            @Override
            public void onFinish(Object object) {
                super.onFinish(object);
                if ((boolean) object) {
                    String FWPath=Keeper.readMipFwPath();
                    if(!TextUtils.isEmpty(FWPath)&&checkFile(FWPath)) {
                        showFwUpgradeUI(FWPath);
                    }else{
                        showFileChooser();
                    }
                }
            }
        });
    }

    /**
     * Pairs through the D155 task, then uses the stored D155 path if its file exists, otherwise
     * opens the chooser.
     */
    private void d155Upgrade(){
        Debug.i(TAG,"d155Upgrade");
        ITogglePairOkAction togglePair=new ITogglePairOkAction() {
            @Override
            public void onTogglePairOk() {
                Debug.i(TAG,"d155Upgrade:onTogglePairOk");
                String FWPath=Keeper.readD155FwPath();
                if(!TextUtils.isEmpty(FWPath)&&checkFile(FWPath)) {
                    showFwUpgradeUI(FWPath);
                }else{
                    showFileChooser();
                }
            }
        };
        D155TogglePaireBand(togglePair);
    }


    /**
     * Same flow as d155Upgrade with the D1501A pairing task and path key.
     */
    private void d1501aUpgrade(){
        Debug.i(TAG,"d1501aUpgrade");
        ITogglePairOkAction togglePair=new ITogglePairOkAction() {
            @Override
            public void onTogglePairOk() {
                Debug.i(TAG,"d1501aUpgrade:onTogglePairOk");
                String FWPath=Keeper.readD1501AFwPath();
                if(!TextUtils.isEmpty(FWPath)&&checkFile(FWPath)) {
                    showFwUpgradeUI(FWPath);
                }else{
                    showFileChooser();
                }
            }
        };
        D1501ATogglePaireBand(togglePair);
    }
    /**
     * Pairs through the bracelet task, then performBraceletUpgrade picks the stored file or the
     * chooser.
     */
    private void BraceltUpgrade() {
        ITogglePairOkAction togglePair=new ITogglePairOkAction() {

            @Override
            public void onTogglePairOk() {
                performBraceletUpgrade();
            }
        };

        togglePaireBand(togglePair);
    }

    /**
     * Pairs through the D156 task, then picks the stored file or the chooser, and logs the profile
     * user id.
     */
    private void d156Upgrade(){
        ITogglePairOkAction togglePair=new ITogglePairOkAction() {
            @Override
            public void onTogglePairOk() {
                String FWPath=Keeper.readD156FwPath();
                if(!TextUtils.isEmpty(FWPath)&&checkFile(FWPath)) {
                    showFwUpgradeUI(FWPath);
                }else{
                    showFileChooser();
                }
                Debug.i("d156debug", "d156Upgrade deviceUidCrc : " + mD156Profile.getUserId());
            }
        };
        D156TogglePaireBand(togglePair);

    }

    /**
     * Running-shoe types go to the stored file without any pairing step; a missing file opens the
     * chooser.
     */
    private void lnShoesUpgrade(){
        Debug.i(TAG,"lnShoesUpgrade : ");
        String FWPath=Keeper.readLNShoesPath();
        if(checkFile(FWPath)&&!TextUtils.isEmpty(FWPath)) {
            showFwUpgradeUI(FWPath);
        }else{
            showFileChooser();
        }
    }

    /**
     * Same as lnShoesUpgrade with the HM05 path key.
     */
    private void hm05Upgrade(){
        Debug.i(TAG,"hm05Upgrade : ");
        String FWPath=Keeper.readHM05Path();
        if(checkFile(FWPath)&&!TextUtils.isEmpty(FWPath)) {
            showFwUpgradeUI(FWPath);
        }else{
            showFileChooser();
        }
    }

    /**
     * Same as lnShoesUpgrade with the HM07 path key.
     */
    private void hm07Upgrade(){
        Debug.i(TAG,"hm07Upgrade : ");
        String FWPath=Keeper.readHM07Path();
        if(checkFile(FWPath)&&!TextUtils.isEmpty(FWPath)) {
            showFwUpgradeUI(FWPath);
        }else{
            showFileChooser();
        }
    }

    /**
     * Same as lnShoesUpgrade with the HM08 path key.
     */
    private void hm08Upgrade(){
        Debug.i(TAG,"hm08Upgrade : ");
        String FWPath=Keeper.readHM08Path();
        if(checkFile(FWPath)&&!TextUtils.isEmpty(FWPath)) {
            showFwUpgradeUI(FWPath);
        }else{
            showFileChooser();
        }
    }

    /**
     * Only checks that the path exists on disk; the content is not inspected.
     */
    private boolean checkFile(String path){
        File file=new File(path);
        Debug.i(TAG,"===check file exits : "+file.exists());
        return file.exists();
    }

    /**
     * Reuses the last bracelet firmware path stored by keepFWPath if the file is still there;
     * otherwise asks the operator to pick one.
     */
    private void performBraceletUpgrade() {
        String FwPatchPath=Keeper.readBraceletFwPath();
        if(!TextUtils.isEmpty(FwPatchPath)&&checkFile(FwPatchPath)) {
            showFwUpgradeUI(FwPatchPath);
        }else{
            showFileChooser();
        }
    }

    /**
     * Accepts any MIME type from openable content; if no app can handle the request, a toast asks
     * the operator to install a file manager.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.select_fw)),
                    REQ_FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.install_file_manager,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles three request codes: bracelet upgrade, file selection and the test screen; the other
     * upgrade codes go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FW_UPGRADE_BRACELET) {
            // Closes this screen only when the upgrade screen returns KEY_UPGRADE_RESULT equal to
            // 2; any other value, or no data, leaves it open.
            if (data != null && data.getIntExtra("KEY_UPGRADE_RESULT", -1)==2) {
                finish();
            }
        } else if (requestCode == REQ_FILE_SELECT_CODE) {
            if (resultCode == RESULT_OK) {
                // With RESULT_OK the returned intent is taken to carry the chosen content Uri;
                // FileUtils turns it into a file path.
                Uri uri = data.getData();
                String path = FileUtils.getPath(this, uri);
                Debug.i(TAG, "Get file path=" + path);
                showFwUpgradeUI(path);
                // Storing the path lets the next upgrade of the same type skip the chooser while
                // the file still exists.
                keepFWPath(path);
            }
        } else if (requestCode == REQUEST_START_TEST) {
            Debug.i(TAG, "return REQUEST_START_TEST:" + resultCode);
            // Passes the test screen's result code on to this screen's own caller before closing.
            setResult(resultCode);
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Weight, D153 and KLA fall to the default, so their chosen paths are not stored.
     */
    private void keepFWPath(String path) {
        switch (mProfileType) {
            case Constant.PROFILE_BRACELET:
                Keeper.keepBraceletFwPath(path);
                break;
            case Constant.PROFILE_LNSHOES:
                Keeper.keepLNShoesPath(path);
                break;
            case Constant.PROFILE_D155:
                Keeper.keepD155FwPath(path);
                break;
            case Constant.PROFILE_BRACELET_1A:
                Keeper.keepD1501AFwPath(path);
                break;
            case Constant.PROFILE_D156:
                Keeper.keepD156FwPath(path);
                break;
            case Constant.PROFILE_MIP:
                Keeper.keepMipFwPath(path);
                break;
            case Constant.PROFILE_HM05:
                Keeper.keepHM05Path(path);
                break;
            case Constant.PROFILE_HM07:
                Keeper.keepHM07Path(path);
                break;
            case Constant.PROFILE_HM08:
                Keeper.keepHM08Path(path);
                break;
            default:
                break;
        }
    }

    private void showFwUpgradeUI(String FWPath) {
        Debug.i(TAG,"showFwUpgradeUI");
        // These defaults remain for types without a case below, such as PROFILE_KLA, which
        // therefore launch as a bracelet upgrade.
        int request_code=REQUEST_FW_UPGRADE_BRACELET;
        int type=FwUpgradeActivity.UPGRADE_FOR_BRACELET;
        switch (mProfileType) {
            case Constant.PROFILE_BRACELET:
                type=FwUpgradeActivity.UPGRADE_FOR_BRACELET;
                request_code=REQUEST_FW_UPGRADE_BRACELET;
                break;
            case Constant.PROFILE_WEIGHT:
                type=FwUpgradeActivity.UPGRADE_FOR_WEIGHT;
                request_code=REQUEST_FW_UPGRADE_WEIGHT;
                break;
            case Constant.PROFILE_D153:
                type=FwUpgradeActivity.UPGRADE_FOR_BODY_WEIGHT;
                // D153 uses its own body-weight upgrade type but shares the weight request code.
                request_code=REQUEST_FW_UPGRADE_WEIGHT;
                break;
            case Constant.PROFILE_D155:
                type=FwUpgradeActivity.UPGRADE_FOR_MILI1S;
                request_code=REQUEST_FW_UPGRADE_MILI1S;
                break;
            case Constant.PROFILE_LNSHOES:
            case Constant.PROFILE_HM05:
            case Constant.PROFILE_HM07:
            case Constant.PROFILE_HM08:
                type=FwUpgradeActivity.UPGRADE_FOR_LNSHOES;
                request_code=REQUEST_FW_UPGRADE_LNSHOES;
                break;
            case Constant.PROFILE_BRACELET_1A:
                type=FwUpgradeActivity.UPGRADE_FOR_MILI1A;
                request_code=REQUEST_FW_UPGRADE_MILI1A;
                break;
            case Constant.PROFILE_D156:
                type=FwUpgradeActivity.UPGRADE_FOR_D156;
                request_code=REQUEST_FW_UPGRADE_D156;
                break;
            case Constant.PROFILE_MIP:
                type=FwUpgradeActivity.UPGRADE_FOR_MIP;
                request_code=REQUEST_FW_UPGRADE_MIP;
                break;
        }

        Intent it = new Intent();
        it.setClass(this, FwUpgradeActivity.class);
        // FwUpgradeActivity receives the device type under "device_type" and the firmware file
        // under "REF_PATH".
        it.putExtra("device_type", type);
        it.putExtra("REF_PATH", FWPath);
        startActivityForResult(it, request_code);
        // This screen finishes as soon as the upgrade screen starts.
        finish();
    }
}
