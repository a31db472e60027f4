/*
 * Shows a firmware upgrade screen for one of several Bluetooth device kinds. It runs the upgrade
 * picked by the "device_type" intent extra, using the file named by "REF_PATH", and returns the
 * outcome to the caller. After a staggered fade-in, fwUpgrade starts one of two kinds of upgrade:
 * a profile's runFwUpgradeTask with an IFirmwareUpgradeCb, or a BleTask with a BleCallBack.
 * Progress reaches the round bar through mHandler, either pushed by callbacks via mCurrentProgress
 * or polled from a profile once a second until isFwUpgradeStoped is set. Completion through the
 * handler fades the views out and returns RESULT_OK with a status; a missing profile, a task
 * failure or a disconnect event just finishes the screen.
 */
package com.normezo.test.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.BleTask.BleCallBack;
import com.normezo.test.bluetooth.BleTask.BleFwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.D1501AFwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.D155FwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.D156FwUpgradeTask;
import com.normezo.test.bluetooth.profile.IFirmwareUpgradeCb;
import com.normezo.test.bluetooth.profile.d153.D153Profile;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.bluetooth.profile.lnshoes.RunningProfile;
import com.normezo.test.bluetooth.profile.mili.IMiLiProfile;
import com.normezo.test.bluetooth.profile.mili.MiLiProfile;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.bluetooth.profile.mili1a.Mili1aProfile;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile;
import com.normezo.test.bluetooth.profile.mili1s.Mili1sProfile;
import com.normezo.test.bluetooth.profile.mip.MipProfile;
import com.normezo.test.bluetooth.profile.weight.WeightProfile;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;
import com.normezo.test.view.RoundProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import de.greenrobot.event.EventBus;

/**
 * Callers read the status from the KEY_UPGRADE_RESULT extra, which is set only when an upgrade
 * completes through MSG_DISMISS or MSG_FW_UPGRADE_RESULT.
 */
public class FwUpgradeActivity extends Activity {
  /**
   * The extra holds an int status: 0 means success on the profile callback paths and any other
   * value there means failure, while the BleTask paths put 2 here on success.
   */
  public static final String KEY_UPGRADE_RESULT = "KEY_UPGRADE_RESULT";
  /**
   * These values are read from the "device_type" extra, with the bracelet as the default when the
   * extra is absent. Each one picks a title in onCreate, a routine in fwUpgrade and a branch in
   * updateProgress. An unlisted value sets no title and starts no upgrade, so the screen stays
   * open.
   */
  public static final int UPGRADE_FOR_BRACELET = 0;
  public static final int UPGRADE_FOR_WEIGHT = 1;
  public static final int UPGRADE_FOR_LNSHOES = 2;
  public static final int UPGRADE_FOR_MILI1A = 3;
  public static final int UPGRADE_FOR_MILI1S = 4;
  public static final int UPGRADE_FOR_D156 = 5;
  public static final int UPGRADE_FOR_BODY_WEIGHT = 6;
  public static final int UPGRADE_FOR_MIP = 7;

  private static String TAG = "FwUpgradeActivity";
  /**
   * Message codes handled by mHandler. Progress messages redraw the bar, MSG_DISMISS and
   * MSG_FW_UPGRADE_RESULT both end in finishAnimation, and MSG_PROGRESS_SET_MAX resizes the bar.
   */
  private static final int MSG_PROGRESS_FW_UPGRADE = 1;
  private static final int MSG_DISMISS = 2;
  private static final int MSG_PROGRESS_SET_MAX = 3;
  private static final int MSG_FW_UPGRADE_RESULT = 4;
  /**
   * Milliseconds used both as the polling interval in updateProgress and as the duration of each
   * progress animation, so one animation spans roughly one poll.
   */
  private static final int DELAY_FW_PROGRESS_REFRESH = 1000;

  private Context mContext = null;
  private int mDeviceType;
  private Handler mHandler = null;
  private String mFwPath;
  /**
   * Set to false when a BleTask starts and to true when it finishes or fails. The polling branches
   * of updateProgress stop rescheduling once it is true. The profile callback paths never touch
   * it.
   */
  private boolean isFwUpgradeStoped = false;

  private TextView mProgressTv = null;
  private RoundProgressBar mProgressBar = null;
  private TextView mFwTitleTv = null;
  private TextView mFwTipsTv = null;

  private BluetoothDevice mDevice = null;

  /**
   * Holds the last progress animation so that animRefreshProgress can end it before starting the
   * next one.
   */
  private Animator mFwProgressAnim;
  /**
   * Shared callback used only by shoesFwUpgrade. Each method turns a profile event into a handler
   * message so that view updates run on the handler's thread. The null checks drop events that
   * arrive after onDestroy has cleared mHandler.
   */
  private IFirmwareUpgradeCb mRunningUpgradeCB = new IFirmwareUpgradeCb() {
    @Override
    public void setMax(int max) {
      Debug.fi(TAG, "setMax");
      Message msg = new Message();
      msg.what = MSG_PROGRESS_SET_MAX;
      msg.arg1 = max;
      if (mHandler != null) {
        mHandler.sendMessage(msg);
      }
    }

    @Override
    public void report(int progress) {
      Debug.fi(TAG, "report");
      // The value is stored before posting, and updateProgress reads it when the message runs. If
      // several reports queue up first, each message animates toward the newest value.
      mCurrentProgress = progress;
      if (mHandler != null) {
        mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
      }
    }

    @Override
    public void onStop(int result) {
      Debug.fi(TAG, "stop");
      Message msg = new Message();
      msg.what = MSG_FW_UPGRADE_RESULT;
      msg.arg1 = result;
      if (mHandler != null) {
        mHandler.sendMessage(msg);
      }
    }

    @Override
    public void onStart(int none) {
      Debug.fi(TAG, "start");
    }
  };
  /**
   * Start value for the next progress animation, updated after each refresh so that consecutive
   * animations chain without a jump.
   */
  private int mLastFwProgress = 0;
  /**
   * Latest progress pushed by an IFirmwareUpgradeCb. It is read only by the callback-driven
   * branches of updateProgress (weight, shoes, body weight, MIP).
   */
  private int mCurrentProgress = 0;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Debug.fi(TAG, "in onCreate");
    mContext = this;
    setContentView(R.layout.fragment_fw_upgrade);

    mFwTitleTv = (TextView) findViewById(R.id.fw_title_tv);
    mFwTipsTv = (TextView) findViewById(R.id.fw_tips_tv);

    Intent it = getIntent();
    if (it != null) {
      // The device type defaults to the bracelet. mFwPath can be null if "REF_PATH" is missing,
      // and getFwData then only logs the exception and returns null.
      mDeviceType = it.getIntExtra("device_type", UPGRADE_FOR_BRACELET);
      mFwPath = it.getStringExtra("REF_PATH");
      // For the mili1s type, the tip adds a line saying two firmware versions will be upgraded
      // this time and asking the user to wait patiently.
      if(mDeviceType == UPGRADE_FOR_MILI1S){
        mFwTipsTv.setText(getString(R.string.upgrading_fw,mFwPath)+"\n此次会升级两个固件版本, 请耐心等待...");
      }else{
        mFwTipsTv.setText(getString(R.string.upgrading_fw,mFwPath));
      }

      if (mDeviceType == UPGRADE_FOR_WEIGHT) {
        mFwTitleTv.setText(R.string.weight_fw_upgrade_title);
      } else if (mDeviceType == UPGRADE_FOR_BRACELET) {
        mFwTitleTv.setText(R.string.bracelet_fw_upgrade_title);
      } else if (mDeviceType == UPGRADE_FOR_D156){
        mFwTitleTv.setText(R.string.d156_fw_upgrade_title);
      } else if(mDeviceType== UPGRADE_FOR_LNSHOES){
        mFwTitleTv.setText(R.string.shoes_fw_upgrade_title);
      }else if(mDeviceType  == UPGRADE_FOR_BODY_WEIGHT){
        mFwTitleTv.setText(R.string.body_weight_fw_upgrade_title);
      }else if(mDeviceType==UPGRADE_FOR_MILI1A){
        mFwTitleTv.setText(R.string.D1501A_fw_upgrade_title);
      }else if(mDeviceType==UPGRADE_FOR_MILI1S){
        mFwTitleTv.setText(R.string.D1501S_fw_upgrade_title);
      }else if(mDeviceType==UPGRADE_FOR_MIP){
        mFwTitleTv.setText(R.string.mip_fw_upgrade_title);
      }
    }

    mProgressTv = (TextView) findViewById(R.id.fw_progress_tv);
    mProgressBar = (RoundProgressBar) findViewById(R.id.fw_progress_pb);

    // The Handler is built in onCreate with no Looper argument, so it binds to the main thread's
    // looper and every message case may touch views. It has to exist before enterAnimation,
    // because the fade-in's end calls fwUpgrade, whose callbacks post here.
    mHandler = new Handler() {
      @Override public void handleMessage(Message msg) {
        switch (msg.what) {
          case MSG_PROGRESS_FW_UPGRADE:
            updateProgress();
            break;

          case MSG_DISMISS:
            finishAnimation(msg.arg1);
            break;

          case MSG_PROGRESS_SET_MAX:
            // Sets the bar's maximum, which animRefreshProgress then uses as the divisor for the
            // percentage text.
            mProgressBar.setMax(msg.arg1);
            break;

          case MSG_FW_UPGRADE_RESULT:
            // On the callback paths, 0 shows a success toast ("firmware upgrade succeeded") and
            // anything else a failure toast. The raw result is then passed on to become
            // KEY_UPGRADE_RESULT.
            if (msg.arg1 != 0) {
              CustomToast.makeText(mContext, "升级固件失败!!!", Toast.LENGTH_SHORT).show();
            } else {
              CustomToast.makeText(mContext, "升级固件成功!!!", Toast.LENGTH_SHORT).show();
            }
            finishAnimation(msg.arg1);

          default:
            break;
        }
      }
    };
    // The screen stays on for the whole upgrade, and the flag is cleared in onDestroy. The
    // EventBus registration lets onEvent close the screen if the device disconnects.
    keepScreenOn();
    EventBus.getDefault().register(this);
    enterAnimation();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onDestroy() {
    Debug.fi(TAG, "in onDestroy");
    super.onDestroy();

    // Dropping all queued and delayed messages ends the polling loop. Nulling mHandler makes every
    // later callback skip its post, because each one checks for null first.
    mHandler.removeCallbacksAndMessages(null);
    mHandler = null;
    resetScreenOn();
    EventBus.getDefault().unregister(this);
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is swallowed while the upgrade screen is shown
    boolean retval = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        return true;

      default:
        retval = super.onKeyDown(keyCode, event);
    }
    return retval;
  }

  private void keepScreenOn() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void resetScreenOn() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * EventBus delivers the disconnect event to this onEvent method by its name. The screen finishes
   * without setting a result, so the caller sees the platform default, RESULT_CANCELED.
   */
  public void onEvent(EventDeviceDisconnect eventDeviceDisconnect) {
    finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Only starts when BLEManager has a weight profile; otherwise the failure is shown and the screen
   * closes.
   */
  private void weightFwUpgrade(){
    // The weight scale reports progress through callbacks. setMax sizes the bar, report feeds
    // mCurrentProgress, and onStop sends the result code that decides the toast and
    // KEY_UPGRADE_RESULT.
    WeightProfile wp = BLEManager.getInstance().getWeightProfile();
    if(wp != null){
      wp.runFwUpgradeTask(mFwPath, new IFirmwareUpgradeCb() {
        @Override public void setMax(int max) {
          Message msg = new Message();
          msg.what = MSG_PROGRESS_SET_MAX;
          msg.arg1 = max;
          if (mHandler != null) {
            mHandler.sendMessage(msg);
          }
        }
        @Override public void report(int progress) {
          mCurrentProgress = progress;
          if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
          }
        }
        @Override public void onStop(int result) {
          Message msg = new Message();
          msg.what = MSG_FW_UPGRADE_RESULT;
          msg.arg1 = result;
          if (mHandler != null) {
            mHandler.sendMessage(msg);
          }
        }
        @Override public void onStart(int none) {}
      });
    } else {
      showFwUpgradeFailedHelper();
    }
  }


  /**
   * Called once, when the progress text's fade-in ends. Types 0, 3, 4 and 5 run BleTask objects
   * whose progress is polled, while types 1, 2, 6 and 7 use profile callbacks.
   */
  private void fwUpgrade() {
    switch (mDeviceType) {
      case UPGRADE_FOR_BRACELET:
        braceletFwUpgrade();
        break;

      case UPGRADE_FOR_WEIGHT:
        weightFwUpgrade();
        break;

      case UPGRADE_FOR_LNSHOES:
        shoesFwUpgrade();
        break;
      case UPGRADE_FOR_MILI1A:
        d1501aFwUpgrade();
        break;
      case UPGRADE_FOR_MILI1S:
        d155FwUpgrade();
        break;
      case UPGRADE_FOR_D156:
        d156FwUpgrade();
        break;
      case UPGRADE_FOR_BODY_WEIGHT:
        bodyWeightFwUpgrade();
        break;
      case UPGRADE_FOR_MIP:
        mipUpgrade();
        break;
      default:
        break;
    }
  }
  /**
   * Same callback routing as weightFwUpgrade, with logging, for the profile returned by
   * getMipProfile.
   */
  private void mipUpgrade(){
    MipProfile profile  = BLEManager.getInstance().getMipProfile();
    if(profile != null){
      profile.runFwUpgradeTask(mFwPath, new IFirmwareUpgradeCb() {
        @Override public void setMax(int max) {
          Debug.fi(TAG,"setMax");
          Message msg = new Message();
          msg.what = MSG_PROGRESS_SET_MAX;
          msg.arg1 = max;
          if (mHandler != null) {
            mHandler.sendMessage(msg);
          }
        }
        @Override public void report(int progress) {
          mCurrentProgress = progress;
          if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
          }
        }
        @Override public void onStop(int result) {
          Debug.fi(TAG,"stop");
          Message msg = new Message();
          msg.what = MSG_FW_UPGRADE_RESULT;
          msg.arg1 = result;
          if (mHandler != null) {
            mHandler.sendMessage(msg);
          }
        }
        @Override public void onStart(int none) {
          Debug.fi(TAG,"start");
        }
      });
    } else {
      showFwUpgradeFailedHelper();
    }
  }
  /**
   * The firmware file is read into memory and handed to D1501AFwUpgradeTask with the device
   * address. BLEManager.getDevice must return a device here, since its address is read with no
   * null check.
   */
  private void d1501aFwUpgrade(){
    byte[] fwData = getFwData();
    final BtDevice btDevice = BLEManager.getInstance().getDevice();
    Debug.fi("BleTask", "device = " + btDevice);
    new D1501AFwUpgradeTask(btDevice.getAddress(), fwData, new BleCallBack() {
      @Override public void onStart() {
        super.onStart();
        // Clearing the stop flag and posting the first progress message starts the one-second
        // polling loop in updateProgress.
        isFwUpgradeStoped = false;
        mDevice = btDevice.getDevice();
        if (mHandler != null) {
          mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
        }
      }

      @Override public void onFinish(Object message) {
        super.onFinish(message);
        Debug.fi("D155FwUpgradeTask", "onFinish");
        // Setting the flag and removing queued progress messages together stop the polling loop,
        // even if a delayed poll is already waiting.
        isFwUpgradeStoped = true;
        if (mHandler != null) {
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        // The task must deliver an Integer here, or the cast throws. Status 2 is the only value
        // treated as success; any other status ends in showFwUpgradeFailedHelper.
        int fwStatus = (Integer) message;
        if (fwStatus == 2) {
          if (mHandler != null) {
            // The status (2) travels in arg1 to finishAnimation and is returned as
            // KEY_UPGRADE_RESULT.
            Message msg = mHandler.obtainMessage(MSG_DISMISS,fwStatus,0);
            mHandler.sendMessage(msg);
          }

          CustomToast.makeText(FwUpgradeActivity.this, R.string.fw_upgrade_succ,
              Toast.LENGTH_LONG).show();
        } else {
          showFwUpgradeFailedHelper();
        }
      }

      @Override public void onFailed(Object message) {
        super.onFailed(message);
        isFwUpgradeStoped = true;
        if (mHandler != null) {
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        showFwUpgradeFailedHelper();
      }
    })
    .work();
  }
  /**
   * The body-weight scale reports progress through callbacks, routed to the handler just as
   * weightFwUpgrade does.
   */
  private void bodyWeightFwUpgrade(){
    D153Profile wp  = BLEManager.getInstance().getD153Profile();
    if(wp != null){
      wp.runFwUpgradeTask(mFwPath, new IFirmwareUpgradeCb() {
        @Override public void setMax(int max) {
          Debug.fi(TAG,"setMax");
          Message msg = new Message();
          msg.what = MSG_PROGRESS_SET_MAX;
          msg.arg1 = max;
          if (mHandler != null) {
            mHandler.sendMessage(msg);
          }
        }
        @Override public void report(int progress) {
          Debug.fi(TAG,"report");
          mCurrentProgress = progress;
          if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
          }
        }
        @Override public void onStop(int result) {
          Debug.fi(TAG,"stop");
          Message msg = new Message();
          msg.what = MSG_FW_UPGRADE_RESULT;
          msg.arg1 = result;
          if (mHandler != null) {
            mHandler.sendMessage(msg);
          }
        }
        @Override public void onStart(int none) {
          Debug.fi(TAG,"start");
        }
      });
    } else {
      showFwUpgradeFailedHelper();
    }
  }
  /**
   * The running shoes use the shared mRunningUpgradeCB. A plain toast with "startFwUpgrade" is
   * shown before the profile is looked up.
   */
  private void shoesFwUpgrade() {
    Debug.fi(TAG,"shoesFwUpgrade");
    Toast.makeText(mContext,"startFwUpgrade",Toast.LENGTH_SHORT).show();
    RunningProfile profile = BLEManager.getInstance().getRunningProfile();
    if (profile != null) {
      profile.runFwUpgradeTask(mFwPath, mRunningUpgradeCB);
    } else {
      showFwUpgradeFailedHelper();
    }
  }

  /**
   * D155FwUpgradeTask receives the activity, the device address and the firmware path. Its start,
   * finish and fail handling match d1501aFwUpgrade, with status 2 as success.
   */
  private void d155FwUpgrade() {
    getFwData();
    final BtDevice btDevice = BLEManager.getInstance().getDevice();
    Debug.fi("BleTask", "device = " + btDevice);
    new D155FwUpgradeTask(FwUpgradeActivity.this,btDevice.getAddress(), mFwPath, new BleCallBack() {
      @Override public void onStart() {
        super.onStart();
        isFwUpgradeStoped = false;
        mDevice = btDevice.getDevice();
        if(mHandler!=null){
          mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
        }
        Debug.fi(TAG, "upgrade start");
      }

      @Override public void onFinish(Object message) {
        super.onFinish(message);
        isFwUpgradeStoped = true;
        if(mHandler!=null){
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        int fwStatus = (Integer) message;
        if (fwStatus == 2) {
          if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_DISMISS,fwStatus,0);
            mHandler.sendMessage(msg);
          }
          CustomToast.makeText(FwUpgradeActivity.this, R.string.fw_upgrade_succ, Toast.LENGTH_LONG)
              .show();
        } else {
          showFwUpgradeFailedHelper();
        }
        Debug.fi(TAG, "upgrade finish");
      }

      @Override public void onFailed(Object message) {
        super.onFailed(message);
        isFwUpgradeStoped = true;
        if (mHandler != null) {
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        showFwUpgradeFailedHelper();
        Debug.fi(TAG, "upgrade failed");
      }
    }).work();
  }
  /**
   * D156FwUpgradeTask receives the address and the firmware path. Progress is polled from
   * D156Profile in updateProgress, and status 2 marks success as on the other BleTask paths.
   */
  private void d156FwUpgrade(){
    getFwData();
    final BtDevice btDevice = BLEManager.getInstance().getDevice();
    Debug.fi("BleTask", "device = " + btDevice);
    new D156FwUpgradeTask(btDevice.getAddress(), mFwPath, new BleCallBack() {
      @Override public void onStart() {
        super.onStart();
        isFwUpgradeStoped = false;
        mDevice = btDevice.getDevice();
        if(mHandler!=null){
          mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
        }
        Debug.fi(TAG, "upgrade start");
      }

      @Override public void onFinish(Object message) {
        super.onFinish(message);
        isFwUpgradeStoped = true;
        if(mHandler!=null){
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        int fwStatus = (Integer) message;
        if (fwStatus == 2) {
          if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_DISMISS,fwStatus,0);
            mHandler.sendMessage(msg);
          }
          CustomToast.makeText(FwUpgradeActivity.this, R.string.fw_upgrade_succ, Toast.LENGTH_LONG)
              .show();
        } else {
          showFwUpgradeFailedHelper();
        }
        Debug.fi(TAG, "upgrade finish");
      }

      @Override public void onFailed(Object message) {
        super.onFailed(message);
        isFwUpgradeStoped = true;
        if (mHandler != null) {
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        showFwUpgradeFailedHelper();
        Debug.fi(TAG, "upgrade failed");
      }
    }).work();
  }

  /**
   * Reads the whole firmware file into a byte array. Any exception, such as a missing file or a
   * null path, is logged and yields null.
   */
  private byte[] getFwData() {
    try {
      File file = new File(mFwPath);
      BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
      Debug.fi(TAG, "new fw length:" + fis.available());

      // available() on a freshly opened file stream is taken as the file length, and a single read
      // call fills the buffer. For example, a 40000-byte file gives a 40000-byte array.
      byte[] data = new byte[fis.available()];
      fis.read(data);
      fis.close();

      return data;
    } catch (Exception e) {
      Debug.fi(TAG, e.getMessage());
    }
    return null;
  }

  /**
   * The bracelet path sends the firmware bytes to BleFwUpgradeTask. Progress comes from polling
   * MiLiProfile rather than from callbacks.
   */
  private void braceletFwUpgrade() {
    byte[] fwData = getFwData();

    final BtDevice btDevice = BLEManager.getInstance().getDevice();
    Debug.fi("BleTask", "device = " + btDevice);
    new BleFwUpgradeTask(btDevice.getAddress(), fwData, new BleCallBack() {
      @Override public void onStart() {
        super.onStart();
        isFwUpgradeStoped = false;
        mDevice = btDevice.getDevice();
        if(mHandler!=null){
          mHandler.sendEmptyMessage(MSG_PROGRESS_FW_UPGRADE);
        }
      }

      @Override public void onFinish(Object message) {
        super.onFinish(message);
        isFwUpgradeStoped = true;
        if(mHandler!=null){
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        int fwStatus = (Integer) message;
        if (fwStatus == 2) {
          if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_DISMISS,fwStatus,0);
            mHandler.sendMessage(msg);
          }
          CustomToast.makeText(FwUpgradeActivity.this, R.string.fw_upgrade_succ, Toast.LENGTH_LONG)
              .show();
        } else {
          showFwUpgradeFailedHelper();
        }
      }

      @Override public void onFailed(Object message) {
        super.onFailed(message);
        isFwUpgradeStoped = true;
        if (mHandler != null) {
          mHandler.removeMessages(MSG_PROGRESS_FW_UPGRADE);
        }
        showFwUpgradeFailedHelper();
      }
    }).work();
  }

  /**
   * Fades in the bar, title, tips and progress text at offsets of 0, 100, 150 and 200 ms. All four
   * use the same animation resource, so the progress text finishes last.
   */
  public void enterAnimation() {
    Animation progressBarAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadein);
    Animation titleAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadein);
    Animation tipsAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadein);
    Animation progressTextAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadein);

    progressBarAnim.setStartOffset(0);
    titleAnim.setStartOffset(100);
    tipsAnim.setStartOffset(150);
    progressTextAnim.setStartOffset(200);

    progressTextAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        // The upgrade starts only once the screen has fully appeared, so progress and results
        // never update views that are still fading in.
        fwUpgrade();
      }
    });

    Interpolator interpolator = new DecelerateInterpolator(2.0f);
    progressBarAnim.setInterpolator(interpolator);
    titleAnim.setInterpolator(interpolator);
    tipsAnim.setInterpolator(interpolator);
    progressTextAnim.setInterpolator(interpolator);

    mProgressBar.startAnimation(progressBarAnim);
    mFwTitleTv.startAnimation(titleAnim);
    mFwTipsTv.startAnimation(tipsAnim);
    mProgressTv.startAnimation(progressTextAnim);
  }

  /**
   * Fades the views out in the reverse order of enterAnimation and hides each view when its own
   * fade ends. The progress text's fade carries the result back to the caller.
   */
  public void finishAnimation(final int result) {
    Animation progressBarAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadeout);
    Animation titleAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadeout);
    Animation tipsAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadeout);
    Animation progressTextAnim = AnimationUtils.loadAnimation(this, R.anim.fw_item_fadeout);

    progressBarAnim.setStartOffset(0);
    progressTextAnim.setStartOffset(100);
    tipsAnim.setStartOffset(150);
    titleAnim.setStartOffset(200);

    progressBarAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        mProgressBar.setVisibility(View.INVISIBLE);
      }
    });

    titleAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        mFwTitleTv.setVisibility(View.INVISIBLE);
      }
    });

    tipsAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        mFwTipsTv.setVisibility(View.INVISIBLE);
      }
    });

    progressTextAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        mProgressTv.setVisibility(View.INVISIBLE);

        // The result code is always reported under RESULT_OK. Success or failure is told apart
        // only by the KEY_UPGRADE_RESULT value: 0 or 2 for success depending on the path, any
        // other value for a failure from the callback paths.
        Intent intent = new Intent();
        intent.putExtra(KEY_UPGRADE_RESULT, result);
        setResult(Activity.RESULT_OK, intent);
        Debug.fi(TAG," Set result: "+result);
        finish();
      }
    });

    Interpolator interpolator = new AccelerateInterpolator(2.0f);
    progressBarAnim.setInterpolator(interpolator);
    titleAnim.setInterpolator(interpolator);
    tipsAnim.setInterpolator(interpolator);
    progressTextAnim.setInterpolator(interpolator);

    mProgressBar.startAnimation(progressBarAnim);
    mFwTitleTv.startAnimation(titleAnim);
    mFwTipsTv.startAnimation(tipsAnim);
    mProgressTv.startAnimation(progressTextAnim);
  }

  /**
   * Used for every failed or non-success finish on the BleTask paths, and when a callback path
   * finds no profile to upgrade.
   */
  private void showFwUpgradeFailedHelper() {
    CustomToast.makeText(mContext, getString(R.string.fw_upgrade_failed), Toast.LENGTH_SHORT).show();
    // Finishing without setResult leaves the caller with RESULT_CANCELED and no KEY_UPGRADE_RESULT
    // extra.
    finish();
  }

  /**
   * Redraws the bar for the current device type. Callback types animate from mLastFwProgress to
   * mCurrentProgress. Polling types ask their profile for progress and total, then post themselves
   * again every DELAY_FW_PROGRESS_REFRESH until the task stops.
   */
  private void updateProgress() {
    if(mDeviceType==UPGRADE_FOR_WEIGHT){
      animRefreshProgress(mLastFwProgress, mCurrentProgress);
      mLastFwProgress = mCurrentProgress;
    }else if(mDeviceType == UPGRADE_FOR_LNSHOES){
      animRefreshProgress(mLastFwProgress, mCurrentProgress);
      mLastFwProgress = mCurrentProgress;
    }else if(mDeviceType == UPGRADE_FOR_BRACELET){
      int fwProgress = 0;
      IMiLiProfile.Progress progress = getMiliFwUpgradeProgress();
      // A total of -1 shows 0 of 100, and a total of 0 shows 100 of 100. In both cases
      // mLastFwProgress is set first, so the animation runs from the value to itself and jumps at
      // once. Otherwise, for example progress 300 of total 1200, the bar's maximum becomes 1200
      // and the bar animates to 300.
      if (progress.total == -1) {
        fwProgress = 0;
        mLastFwProgress = 0;
        mProgressBar.setMax(100);
      } else if (progress.total == 0) {
        fwProgress = 100;
        mLastFwProgress = 100;
        mProgressBar.setMax(100);
      } else {
        fwProgress = progress.progress;
        mProgressBar.setMax(progress.total);
      }

      animRefreshProgress(mLastFwProgress, fwProgress);
      mLastFwProgress = fwProgress;

      // Rescheduling happens only while the task runs and the activity is alive. The task's finish
      // or fail callback removes any pending poll.
      if (!isFwUpgradeStoped && mHandler != null) {
        mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_FW_UPGRADE, DELAY_FW_PROGRESS_REFRESH);
      }
    }else if(mDeviceType==UPGRADE_FOR_D156){
      int fwProgress = 0;
      ID156Profile.Progress progress = getD156FwUpgradeProgress();
      if (progress.total == -1) {
        fwProgress = 0;
        mLastFwProgress = 0;
        mProgressBar.setMax(100);
      } else if (progress.total == 0) {
        fwProgress = 100;
        mLastFwProgress = 100;
        mProgressBar.setMax(100);
      } else {
        fwProgress = progress.progress;
        mProgressBar.setMax(progress.total);
      }

      animRefreshProgress(mLastFwProgress, fwProgress);
      mLastFwProgress = fwProgress;

      if (!isFwUpgradeStoped && mHandler != null) {
        mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_FW_UPGRADE, DELAY_FW_PROGRESS_REFRESH);
      }
    }else if(mDeviceType == UPGRADE_FOR_BODY_WEIGHT){
      animRefreshProgress(mLastFwProgress,mCurrentProgress);
      mLastFwProgress = mCurrentProgress;
    }else if(mDeviceType == UPGRADE_FOR_MILI1A){
      int fwProgress = 0;
      IMili1aProfile.Progress progress = getMili1AFwUpgradeProgress();
      if (progress.total == -1) {
        fwProgress = 0;
        mLastFwProgress = 0;
        mProgressBar.setMax(100);
      } else if (progress.total == 0) {
        fwProgress = 100;
        mLastFwProgress = 100;
        mProgressBar.setMax(100);
      } else {
        fwProgress = progress.progress;
        mProgressBar.setMax(progress.total);
      }

      animRefreshProgress(mLastFwProgress, fwProgress);
      mLastFwProgress = fwProgress;

      if (!isFwUpgradeStoped && mHandler != null) {
        mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_FW_UPGRADE, DELAY_FW_PROGRESS_REFRESH);
      }
    }else if(mDeviceType == UPGRADE_FOR_MILI1S){
      int fwProgress = 0;
      IMili1sProfile.Progress progress = getMili1SFwUpgradeProgress();
      if (progress.total == -1) {
        fwProgress = 0;
        mLastFwProgress = 0;
        mProgressBar.setMax(100);
      } else if (progress.total == 0) {
        fwProgress = 100;
        mLastFwProgress = 100;
        mProgressBar.setMax(100);
      } else {
        fwProgress = progress.progress;
        mProgressBar.setMax(progress.total);
      }
      animRefreshProgress(mLastFwProgress, fwProgress);
      mLastFwProgress = fwProgress;
      if (!isFwUpgradeStoped && mHandler != null) {
        mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_FW_UPGRADE, DELAY_FW_PROGRESS_REFRESH);
      }
    }else if(mDeviceType == UPGRADE_FOR_MIP){
      animRefreshProgress(mLastFwProgress,mCurrentProgress);
      mLastFwProgress = mCurrentProgress;
    }

  }

  /**
   * The four getters below ask BLEManager for the matching profile and return its current
   * progress, or null when the profile is absent.
   */
  private IMiLiProfile.Progress getMiliFwUpgradeProgress() {
    MiLiProfile mp = BLEManager.getInstance().getMiLiProfile();
    return mp != null ? mp.getFirmwareUpdatingProgress() : null;
  }

  private IMili1sProfile.Progress getMili1SFwUpgradeProgress() {
    Mili1sProfile mp = BLEManager.getInstance().getMili1sProfile();
    return mp != null ? mp.getFirmwareUpdatingProgress() : null;
  }

  private IMili1aProfile.Progress getMili1AFwUpgradeProgress() {
    Mili1aProfile mp = BLEManager.getInstance().getMili1aProfile();
    return mp != null ? mp.getFirmwareUpdatingProgress() : null;
  }

  private ID156Profile.Progress getD156FwUpgradeProgress(){
    D156Profile mp = BLEManager.getInstance().getD156Profile();
    return mp != null ? mp.getFirmwareUpdatingProgress() : null;
  }

  /**
   * Any running progress animation is ended first, which jumps it to its end value, so only one
   * animator writes to the bar at a time.
   */
  private void animRefreshProgress(int fromProgress, int toProgress) {
    if (mFwProgressAnim != null && mFwProgressAnim.isStarted()) {
      mFwProgressAnim.end();
    }

    ValueAnimator anim = ValueAnimator.ofInt(fromProgress, toProgress);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        int progress = (Integer) animation.getAnimatedValue();
        // The percentage is computed against the bar's current maximum with integer division. For
        // example, 37 of a maximum of 148 gives 3700 / 148 = 25%.
        int progressPercent = progress * 100 / mProgressBar.getMax();

        Debug.fi(TAG, "fw upgrade progress:" + progress + ", " + progressPercent + "%");

        mProgressTv.setText(getString(R.string.fw_upgrade_progress, progressPercent));
        mProgressBar.setProgress(progress);
      }
    });
    anim.setDuration(DELAY_FW_PROGRESS_REFRESH);
    anim.start();
    mFwProgressAnim = anim;
  }


}
