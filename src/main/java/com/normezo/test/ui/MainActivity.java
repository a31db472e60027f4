/*
 * Runs the self-test start screen. It picks a device kind, then finds a matching Bluetooth LE
 * device in one of two ways: a timed scan, or a MAC address read from a QR code. It connects
 * through the profile class for that kind and opens ConnectedDeviceActivity once the link reports
 * success. Settings are loaded from Keeper in onCreate and written back from the action-bar
 * spinner and the option dialogs. Scan results, the countdown, the scan timer and connection
 * outcomes become messages to one Handler created in init. That handler merges found devices,
 * auto-connects and reacts to success or failure, so init must run before anything posts through
 * mHandler.
 */
package com.normezo.test.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

import com.normezo.test.Constant;
import com.normezo.test.Keeper;
import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.BleTask.BleFwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.BleTogglePairTask;
import com.normezo.test.bluetooth.BleTask.D1501AFwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.D1501ATogglePairTask;
import com.normezo.test.bluetooth.BleTask.D155FwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.D155TogglePairTask;
import com.normezo.test.bluetooth.BleTask.D156FwUpgradeTask;
import com.normezo.test.bluetooth.BleTask.D156TogglePairTask;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.gatt.ScanCallback;
import com.normezo.test.bluetooth.profile.d153.D153Profile;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.bluetooth.profile.ecg.EcgProfile;
import com.normezo.test.bluetooth.profile.lnshoes.RunningProfile;
import com.normezo.test.bluetooth.profile.lnshoes.ShoesMacAddressParser;
import com.normezo.test.bluetooth.profile.mili.IMiLiProfile;
import com.normezo.test.bluetooth.profile.mili.MiLiProfile;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.bluetooth.profile.mili1a.Mili1aProfile;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile;
import com.normezo.test.bluetooth.profile.mili1s.Mili1sProfile;
import com.normezo.test.bluetooth.profile.mip.MipProfile;
import com.normezo.test.bluetooth.profile.weight.WeightProfile;
import com.normezo.test.eventbus.EventDeviceConnected;
import com.normezo.test.eventbus.EventDeviceDisconnect;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;
import com.normezo.test.view.CustomToast;
import com.normezo.test.view.DeviceListAdapter;
import com.normezo.test.zxing.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity itself is the connection-state and initialization listener. Every profile built in
 * connect receives this instance as its context and as its callback target, so the outcome of any
 * connection attempt comes back through the callback methods at the end of this class.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        IGattCallback.IConnectionStateChangeCallback, IGattCallback.IInitializationCallback {

    private final static String TAG = "MainActivity";

    /**
     * When true, playRingtone returns before a MediaPlayer is created, so connect results stay
     * silent.
     */
    private static final boolean MUTE = false;

    private static final int ERR_TIMEOUT = 60;

    /**
     * Request codes that onActivityResult uses to tell apart results from the system
     * enable-Bluetooth prompt, the QR capture screen and the connected-device screen.
     */
    private static final int REQUEST_ENABLE_BT = 0x2001;
    private static final int REQUEST_CAPTURE_IMG = 0x2005;
    private static final int REQ_CONNECT_DEVICE = 0x2006;
    /**
     * Log tag for firmware and pairing notifications that arrive through the profile status
     * callbacks in connect.
     */
    public static final String FW_TAG = "BleTask";

    /**
     * RSSI floor in dBm, the unit Android reports. onDeviceFound drops any advertisement below it
     * before it reaches either list, so a device at -101 is ignored and one at -100 is kept.
     */
    private static final int MINI_RSSI = -100;

    /**
     * Posted in scan with the same delay as the scan length. When it fires it either shows a
     * no-device title or connects to the first listed device. stopScan and a successful connection
     * both remove it, so it never fires after the user or the device-count limit has already
     * picked a device.
     */
    private final int MSG_STOP_SCAN_BRACELET = 0x1007;
    /**
     * One tick of the pre-scan countdown. Each tick reschedules itself one second later until
     * timelapse reaches zero.
     */
    private final int MSG_SHOW_TIMEOUT = 0x1009;
    /**
     * Asks the handler to merge the buffered scan results into the displayed list. onDeviceFound
     * posts it after every accepted advertisement.
     */
    private final int MSG_UPDATE_DEVICE_DISPLAY = 0x1011;

    /**
     * Connection outcome messages. The callbacks may not run on the UI thread, so they post these
     * and let handleConnectResult touch the views.
     */
    private final int MSG_CONNECT_FAILED = 0x1012;
    private final int MSG_CONNECT_SUCC = 0x1013;
    /**
     * Starts the QR capture screen through the handler when startWork runs in QR scan mode.
     */
    private final int MSG_START_CAPTURE = 0x1014;
    /**
     * Posted by the profile status callbacks on an authentication failure. The handler shows the
     * tap-to-pair toast.
     */
    private final static int MSG_PAIR_AUTH_FAIED = 0x1018;


    /**
     * Strong reference that keeps the handler alive. mHandler only wraps it weakly. The handler is
     * created in init, which onCreate calls on the main thread, so it is bound to the main Looper
     * and every handleMessage branch runs on the UI thread.
     */
    private static Handler mStaticHandler;
    private Context mContext = null;

    /**
     * Every post in this class goes through mHandler.get(). The field is null until init runs, so
     * posting before init throws a NullPointerException.
     */
    private WeakReference<Handler> mHandler = null;
    private Spinner mSpinner;
    private ListView mDeviceListView;
    /**
     * Devices shown in the list, sorted strongest first, and the adapter's data source. It is only
     * changed on the UI thread: by the handler's merge step, by scanAgain, and by the list click
     * that reads from it.
     */
    private ArrayList<BtDevice> mDevices = new ArrayList<BtDevice>();
    /**
     * Buffer that onDeviceFound appends to under mSync. The MSG_UPDATE_DEVICE_DISPLAY branch
     * drains it into mDevices.
     */
    private ArrayList<BtDevice> mTempDevices = new ArrayList<BtDevice>();
    /**
     * The device a connection is made to. It is set by a list tap, the scan timer, the
     * device-count limit or a QR result. onDeviceFound overwrites it with the strongest device
     * seen so far. scan and scanAgain reset it to null. handleConnectResult passes it to
     * ConnectedDeviceActivity.
     */
    private BtDevice mDevice = null;
    /**
     * Strongest RSSI seen in the current scan, compared in onDeviceFound. scanAgain resets it to
     * Integer.MIN_VALUE. Until that first happens, only a device stronger than the starting -70
     * can replace mDevice.
     */
    private int mSignal = -70;
    /**
     * Running text of every accepted advertisement, one line each with repeats included. scanAgain
     * resets it and writes the empty result into the found-devices text.
     */
    private String mDeviceStr = "";

    /**
     * Length of the pre-scan countdown in seconds. It is loaded from Keeper and set to 0–60 by its
     * dialog. Zero starts the scan on the first countdown tick.
     */
    private int mSearchDelayTime = 5;
    /**
     * Scan length in seconds, loaded from Keeper and set to 1–60 by its dialog. scan uses it both
     * for the scanner's duration and for the auto-connect timer.
     */
    private int mScanTime = 30;
    /**
     * Seconds left in the countdown. startWork reloads it from mSearchDelayTime and the
     * MSG_SHOW_TIMEOUT branch decrements it.
     */
    private int timelapse = mSearchDelayTime;

    /**
     * The most recent profile object that connect created for each device kind. Each is also
     * handed to the BLEManager singleton. onDestroy closes only the weight profile.
     */
    private MiLiProfile mMiliProfile = null;
    private WeightProfile mWeightProfile = null;
    private D156Profile mD156Profile = null;
    private D153Profile mD153Profile = null;
    private Mili1sProfile mMili1sProfile = null;
    private Mili1aProfile mMili1aProfile = null;
    private MipProfile mMipProfile = null;
    private RunningProfile mRunningProfile = null;
    private EcgProfile mEcgProfile = null;
    /**
     * Scanner of the current scan. Each call to scan replaces it, and stopScan uses it.
     */
    private ScanCallback mScanner;
    private SharedPreferences sharedPref = null;

    /**
     * Classic countdown scan or QR capture, loaded in onCreate and onResume, and switched by the
     * scan mode dialog.
     */
    private int mScanMode = Constant.SCAN_MODE_CLASSIC;
    // 0 D150, 1 D152, 2 D155, 3 D157, 4 D150-1A, 5 D156, 6 D153, 7 MIP, 8 HM05, 9 HM07, 10 HM08, 12 ECG
    private int mProfileType = Constant.PROFILE_MIP;
    // MIP sub type: 0 Rocky, 1 HuaShan, -1 none
    private int mProfileSubType = Constant.PROFILE_SUB_TYPE_UNKNOWN;

    /**
     * Searching area that scanAgain makes visible again.
     */
    private LinearLayout mSearchingLl = null;
    /**
     * Shows the found-device count after each merge, and the cleared text after scanAgain.
     */
    private TextView mSearchedDevicesTv = null;
    /**
     * Single status line reused for the countdown, the searching title, the connecting address,
     * the no-device text and the post-connect title.
     */
    private TextView mSearchTitleTv = null;
    private DeviceListAdapter mDeviceListAdapter;

    private ActionBar mActionBar;

    /**
     * Factory mode as stored when onCreate ran. It only sets the menu item's checked state, while
     * initMode reads and writes the stored flag through Keeper directly.
     */
    private boolean isFactoryMode;
    private ImageButton mScanQRCodeBtn;
    private ProgressBar mProgressBar;
    /**
     * Signal threshold loaded from Keeper and set to 30–100 by its dialog, which also persists it.
     */
    private int mSignalThreshhold;
    /**
     * Device-count limit of 1–80. Once the merged list reaches it, the handler connects to the
     * strongest device and stops the scan without waiting for the timer.
     */
    private int mMaxDevCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are read before initUI because initUI uses mProfileType for the title and the
        // QR button visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        sharedPref = Keeper.getSharedPref();

        mSearchDelayTime = Keeper.readSearchDelayTime();

        mScanTime = Keeper.readScanTime();

        mScanMode = Keeper.readScanMode();

        mProfileType = Keeper.readProfileType();

        mProfileSubType = Keeper.readSubProfileType();

        mSignalThreshhold = Keeper.readSignalThreshhold();

        mMaxDevCount = Keeper.readMaxDevices();

        isFactoryMode = Keeper.readFactoryMode();

        // Order matters: initUI binds mSearchTitleTv, and init creates the handler. Both must
        // exist before initSpinner installs a listener that updates the title and calls scanAgain,
        // which posts through mHandler.
        initUI();
        init();

        initSpinner();

    }

    /**
     * Binds the views and list listeners and sets the QR button for the current type. The spinner
     * and type dialog call it again after a type change. Each call builds a new DeviceListAdapter
     * over the same mDevices list.
     */
    private void initUI() {

        findViewById(R.id.refresh_btn).setOnClickListener(this);

        mSearchingLl = (LinearLayout) findViewById(R.id.searching_ll);
        mSearchedDevicesTv = (TextView) findViewById(R.id.searched_device_tv);

        mSearchTitleTv = (TextView) findViewById(R.id.search_title_tv);
        mSearchTitleTv.setText(getString(R.string.searching) + getProfileTypeAsName());
        mDeviceListView = (ListView) findViewById(R.id.searched_device_listview);

        mDeviceListAdapter = new DeviceListAdapter(this, mDevices);
        mDeviceListView.setAdapter(mDeviceListAdapter);
        // A tap stops the scan first, which also removes the pending scan-timer message, so the
        // timer cannot start a second connection to a different device.
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScan();

                mDevice = mDevices.get(position);
                Debug.fi(TAG, "onItemClick...");
                connect(mProfileType, mDevice);
            }
        });

        mScanQRCodeBtn = (ImageButton)findViewById(R.id.scan_qrcode_btn);
        // The QR button is shown only for the shoe-style types (LNSHOES, HM05, HM07, HM08),
        // because those are the only types onActivityResult connects to from a scanned address.
        if(mProfileType==Constant.PROFILE_LNSHOES
                || mProfileType==Constant.PROFILE_HM05
                || mProfileType==Constant.PROFILE_HM07
                || mProfileType==Constant.PROFILE_HM08){
            mScanQRCodeBtn.setVisibility(View.VISIBLE);
            mScanQRCodeBtn.setOnClickListener(this);
        }
        else {
            mScanQRCodeBtn.setVisibility(View.GONE);
        }

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
    }

    /**
     * Puts a device-type spinner into the action bar as a custom view. Without an action bar
     * nothing is built and the type can only be changed from the options menu.
     */
    private void initSpinner() {

        Debug.i(TAG,"initSpinner");
        mActionBar = getSupportActionBar();

        if(mActionBar!=null){
            Debug.i(TAG,"action bar is not null");
            mActionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(mContext).inflate(R.layout.actionbar_spiner, null);
            mSpinner = (Spinner) view.findViewById(R.id.action_bar_spinner);
            // Entries come from R.array.device_type, and each position is mapped to a type in the
            // switch below, so the array order must match cases 0 to 13.
            final String[] items = getResources().getStringArray(R.array.device_type);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.support_simple_spinner_dropdown_item, items);
            mSpinner.setAdapter(adapter);
            // The initial position comes from getSelectionBySubtype. For example, PROFILE_MIP with
            // the ROCKY subtype selects entry 11.
            mSpinner.setSelection(getSelectionBySubtype(mProfileType), true);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Toast.makeText(mContext, "已选择" + items[position]+"设备", Toast.LENGTH_LONG).show();
                    // The subtype is cleared before the switch, so only positions 11 and 12 leave
                    // one set. Picking entry 7 after Rocky clears the subtype and scans with the
                    // three generic MIP filters.
                    mProfileSubType = Constant.PROFILE_SUB_TYPE_UNKNOWN;
                    switch (position) {
                        case 0:
                        {
                            mProfileType = Constant.PROFILE_BRACELET;
                            break;
                        }
                        case 1:
                        {
                            mProfileType = Constant.PROFILE_WEIGHT;
                            break;
                        }
                        case 2:
                        {
                            mProfileType = Constant.PROFILE_D155;
                            break;
                        }
                        case 3:
                        {
                            mProfileType = Constant.PROFILE_LNSHOES;
                            break;
                        }
                        case 4:
                        {
                            mProfileType = Constant.PROFILE_BRACELET_1A;
                            break;
                        }
                        case 5:
                        {
                            mProfileType = Constant.PROFILE_D156;
                            break;
                        }
                        case 6:
                        {
                            mProfileType = Constant.PROFILE_D153;
                            break;
                        }
                        case 7:
                        {
                            mProfileType = Constant.PROFILE_MIP;
                            break;
                        }
                        case 8:
                        {
                            mProfileType = Constant.PROFILE_HM05;
                            break;
                        }
                        case 9:
                        {
                            mProfileType = Constant.PROFILE_HM07;
                            break;
                        }
                        case 10:
                        {
                            mProfileType = Constant.PROFILE_HM08;
                            break;
                        }
                        case 11:
                        {
                            mProfileType = Constant.PROFILE_MIP;
                            mProfileSubType = Constant.PROFILE_SUB_TYPE_ROCKY;
                            break;
                        }
                        case 12:
                        {
                            mProfileType = Constant.PROFILE_MIP;
                            mProfileSubType = Constant.PROFILE_SUB_TYPE_HUASHAN;
                            break;
                        }
                        case 13:
                        {
                            mProfileType = Constant.PROFILE_KLA;
                            break;
                        }
                    }
                    // Type and subtype are persisted so the next onCreate restores them. initUI
                    // then re-applies the QR button visibility and scanAgain restarts the scan
                    // with the new filters.
                    Keeper.keepProfileType(mProfileType);
                    Keeper.keepSubProfileType(mProfileSubType);
                    mSearchTitleTv.setText(getString(R.string.searching) + getProfileTypeAsName());

                    initUI();

                    scanAgain();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mActionBar.setCustomView(view);
        }
    }

    // MIP sub types have their own entries (11, 12) in the spinner, ECG (type 12) is entry 13
    private int getSelectionBySubtype(int profileType) {
        // Any other type is returned unchanged and used as the spinner position, so those Constant
        // values must equal the entry indexes listed beside mProfileType.
        if (profileType == Constant.PROFILE_MIP && mProfileSubType == Constant.PROFILE_SUB_TYPE_ROCKY)
            profileType = 11;
        else if (profileType == Constant.PROFILE_MIP && mProfileSubType == Constant.PROFILE_SUB_TYPE_HUASHAN)
            profileType = 12;
        else if (profileType == Constant.PROFILE_KLA)
            profileType = 13;
        return profileType;
    }

    /**
     * Creates the handler that every timer, scan result and connection callback in this class
     * posts to, and wraps it in the weak reference used everywhere else.
     */
    private void init() {

        mStaticHandler = new MyHandler() {

            public void handleMessage(Message msg) {

                int what = msg.what;

                // The scan time has run out. With nothing found, the title says so and nothing
                // else happens. Otherwise index 0 of the sorted list, the strongest merged device,
                // is connected.
                if (what == MSG_STOP_SCAN_BRACELET) {
                    if (mDevices == null || mDevices.size() == 0) {
                        mSearchTitleTv.setText("未搜索到设备!");
                    } else {
                        Debug.fi(TAG, "MSG_STOP_SCAN_BRACELET...");
                        mDevice = mDevices.get(0);
                        connect(mProfileType, mDevice);
                    }

                } else if (what == MSG_SHOW_TIMEOUT) {
                    // Trace for a delay of 5: startWork posts the first tick at 300 ms, which
                    // turns 5 into 4. Ticks at 1.3, 2.3, 3.3 and 4.3 s show 3, 2, 1 and 0. The
                    // tick at about 5.3 s finds zero and scans. With a delay of 0 the first tick
                    // scans at once.
                    if (timelapse > 0) {
                        timelapse--;
                        Debug.i(TAG, "time -- =" + timelapse);
                        mSearchTitleTv.setText("扫描倒计时" + timelapse);
                        sendEmptyMessageDelayed(MSG_SHOW_TIMEOUT, 1000);
                    } else {
                        mSearchTitleTv.setText(getString(R.string.searching) + getProfileTypeAsName());
                        // If Bluetooth is off, enableBluetooth opens the system prompt and returns
                        // false. The scan then starts from onActivityResult instead of here.
                        if (enableBluetooth()) {
                            scanAgain();
                        }
                    }
                } else if (what == MSG_UPDATE_DEVICE_DISPLAY) {
                    // Takes the same lock onDeviceFound uses, so the buffer is not appended to
                    // while it is being copied.
                    synchronized (mSync) {
                        ArrayList<BtDevice> dataTemps = mTempDevices;
                        if (dataTemps.size() < 1) {
                            return;
                        }
                        Debug.i(TAG, "bt device = " + dataTemps);
                        for (BtDevice dev : dataTemps) {
                            // contains uses BtDevice's equals. Entries that compare equal to one
                            // already listed are logged instead of added again.
                            if (!mDevices.contains(dev)) {
                                mDevices.add(dev);
                            } else {
                                Debug.i(TAG, "dev :" + dev.device.getAddress() + " already exists");
                            }
                        }

                        // DeviceSorter orders by signal, strongest first, which is why index 0 is
                        // used by both auto-connect paths.
                        Collections.sort(mDevices, new DeviceSorter());

                        mDeviceListAdapter.setData(mDevices);
                        // Limit reached: connect to the strongest device immediately and stop
                        // scanning. With a limit of 1, the first merged device is connected. The
                        // buffer is only cleared in the else branch.
                        if (mDevices.size() >= mMaxDevCount) {
                            Debug.fi("MainActivity", "stop scan =========== has max count");
                            if (mDevices != null) {
                                mDevice = mDevices.get(0);
                                connect(mProfileType, mDevice);
                            }
                            stopScan();
                        } else {
                            // Only the branch that keeps scanning clears the buffer and updates
                            // the found-devices count.
                            mTempDevices.clear();
                            mSearchedDevicesTv.setText(getString(R.string.found_devices, mDevices.size()));
                        }
                    }
                } else if (what == MSG_CONNECT_FAILED) {
                    handleConnectResult(false);
                } else if (what == MSG_CONNECT_SUCC) {
                    handleConnectResult(true);
                } else if (what == MSG_START_CAPTURE) {
                    startCapture();
                } else if (what == MSG_PAIR_AUTH_FAIED) {
                    Toast.makeText(mContext, R.string.click_to_pair, Toast.LENGTH_LONG).show();
                }
            }

        };

        mHandler = new WeakReference<Handler>(mStaticHandler);
    }


    /**
     * Builds the type name shown after the searching title. PROFILE_MIP is further split by
     * subtype, and any type not listed falls back to the d150 name.
     */
    private String getProfileTypeAsName(){

        return mProfileType == Constant.PROFILE_BRACELET ? getString(R.string.profile_d150) :
                mProfileType == Constant.PROFILE_WEIGHT ? getString(R.string.profile_d152) :
                mProfileType == Constant.PROFILE_D155 ? getString(R.string.profile_d155) :
                mProfileType == Constant.PROFILE_LNSHOES ? getString(R.string.profile_d157) :
                mProfileType == Constant.PROFILE_BRACELET_1A ? getString(R.string.profile_d150_1A) :
                mProfileType == Constant.PROFILE_D156 ? getString(R.string.profile_d156) :
                mProfileType == Constant.PROFILE_D153 ? getString(R.string.profile_d153) :
                mProfileType == Constant.PROFILE_MIP ? getProfileTypeFormSubtype() :
                mProfileType == Constant.PROFILE_HM05 ? getString(R.string.profile_hm05)  :
                mProfileType == Constant.PROFILE_HM07 ? getString(R.string.profile_hm07)  :
                mProfileType == Constant.PROFILE_HM08 ? getString(R.string.profile_hm08)  :
                mProfileType == Constant.PROFILE_KLA ? getString(R.string.profile_kla):
                        getString(R.string.profile_d150);
    }

    private String getProfileTypeFormSubtype(){
        return  mProfileSubType == Constant.PROFILE_SUB_TYPE_ROCKY ? getString(R.string.profile_rocky) :
                mProfileSubType == Constant.PROFILE_SUB_TYPE_HUASHAN ? getString(R.string.profile_huashan):
                getString(R.string.profile_mip);
    }

    @Override
    protected void onResume() {
        // The scan mode is reloaded and hasSelfTest cleared on each resume. Returning from
        // ConnectedDeviceActivity can therefore open it again after the next successful
        // connection.
        super.onResume();
        mScanMode = Keeper.readScanMode();
        hasSelfTest = false;
        startWork();

    }

    /**
     * Removing pending ticks first means a second call, for example from the scan mode dialog,
     * restarts the countdown instead of running two countdowns at once.
     */
    private void startWork() {
        mHandler.get().removeMessages(MSG_SHOW_TIMEOUT);
        if (mScanMode == Constant.SCAN_MODE_CLASSIC) {
                timelapse = mSearchDelayTime;
                mSearchTitleTv.setText("" + timelapse);
                // The first tick is 300 ms out. The handler then steps one second at a time, and
                // the scan starts once timelapse hits zero.
                mHandler.get().sendEmptyMessageDelayed(MSG_SHOW_TIMEOUT, 300);

        } else {
            mSearchTitleTv.setText("");
            // QR mode skips the countdown and opens the capture screen through the handler.
            mHandler.get().sendEmptyMessage(MSG_START_CAPTURE);
        }
    }

    /**
     * Opens the capture screen. Its result comes back to onActivityResult under
     * REQUEST_CAPTURE_IMG.
     */
    private void startCapture() {
        Intent it = new Intent(MainActivity.this,CaptureActivity.class);
        startActivityForResult(it, REQUEST_CAPTURE_IMG);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Debug.i(TAG, "onActivityResult : " + requestCode + ", " +
                "result code = " + resultCode + ", data = " + data);
        // The capture screen returns text under the mac_address extra. ShoesMacAddressParser turns
        // it into an address, and the parsed value, or an empty string, is shown as a toast.
        if (requestCode == REQUEST_CAPTURE_IMG && resultCode == RESULT_OK) {
            String txt = data.getStringExtra("mac_address");
            if (txt != null) {
                String macString = ShoesMacAddressParser.parseMacAddress(txt);
                Toast.makeText(getApplicationContext(), macString == null ? "" : macString, Toast.LENGTH_SHORT).show();
                    stopScan();
                    // checkBluetoothAddress only accepts a well-formed address. That check runs
                    // before getRemoteDevice, which throws on a malformed one. A failed parse or
                    // check shows the QR-failed toast.
                    if (macString != null && BluetoothAdapter.checkBluetoothAddress(macString)) {
                        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macString);
                        Debug.i(TAG, "connect to " + device.toString());
                        mSearchTitleTv.setText(getString(R.string.connecting) + "\n" + device.getAddress());
                        Log.i(TAG, "==============  device: " + device.toString());
                        // No advertisement was seen for a scanned address, so the wrapper gets
                        // signal 0. Only the four shoe-style types connect here; any other type
                        // just shows the connecting title.
                        mDevice = new BtDevice();
                        mDevice.device = device;
                        mDevice.signal = 0;
                        if (mProfileType == Constant.PROFILE_LNSHOES)
                            connect(Constant.PROFILE_LNSHOES, mDevice);
                        else if (mProfileType == Constant.PROFILE_HM05) {
                            connect(Constant.PROFILE_HM05, mDevice);
                        } else if (mProfileType == Constant.PROFILE_HM07) {
                            connect(Constant.PROFILE_HM07, mDevice);
                        } else if (mProfileType == Constant.PROFILE_HM08) {
                            connect(Constant.PROFILE_HM08, mDevice);
                        }
                        stopScan();
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.shoes_qr_failed),Toast.LENGTH_SHORT).show();
                    }
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // RESULT_OK calls scan directly with the current type, without scanAgain's reset of
            // the lists. Cancelling the prompt closes the activity.
            switch (resultCode) {
                case RESULT_OK:
                    scan(mProfileType);
                    break;
                case RESULT_CANCELED:
                    CustomToast.makeText(this, getString(R.string.failed_enable_bt), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }else if(requestCode== REQ_CONNECT_DEVICE){
            // When ConnectedDeviceActivity returns RESULT_OK, this activity finishes. Its
            // onDestroy then ends the process.
            if(resultCode==RESULT_OK){
                Debug.i(TAG,"Connect device ok");
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Returns true when the adapter is on, and also when the device has no Bluetooth adapter.
     * Returns false after launching the system enable prompt, whose answer arrives as
     * REQUEST_ENABLE_BT.
     */
    private boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Set when ConnectedDeviceActivity is opened and cleared in onResume. Both
     * onInitializationSuccess and onSuccess post MSG_CONNECT_SUCC, and this flag keeps a second
     * post from opening the screen again. It also decides whether a disconnect counts as a
     * failure.
     */
    private boolean hasSelfTest = false;

    /**
     * Runs on the UI thread for both outcomes. It hides the progress bar, sets the list title and
     * beeps before branching.
     */
    private void handleConnectResult(boolean result) {
        Debug.i(TAG, "=======handleConnectResult====== " + result);
        mProgressBar.setVisibility(View.GONE);
        mSearchTitleTv.setText(R.string.device_list);
        playRingtone();

        if (!result) {
            CustomToast.makeText(this, "连接断开～", Toast.LENGTH_LONG).show();
        } else {

            // After a success, the pending scan timer is removed and the scan stopped, so the
            // timer cannot connect to another device.
            mHandler.get().removeMessages(MSG_STOP_SCAN_BRACELET);
            stopScan();
            if (hasSelfTest) {
                Debug.i(TAG,"has self test");
            } else {
                hasSelfTest = true;


                // The type, subtype and chosen device travel as extras. The result comes back
                // under REQ_CONNECT_DEVICE.
                Intent intent = new Intent(mContext,ConnectedDeviceActivity.class);
                intent.putExtra("KEY_PROFILE_TYPE",mProfileType);
                intent.putExtra("KEY_PROFILE_SUBTYPE",mProfileSubType);
                intent.putExtra("KEY_DEVICE",mDevice);
                startActivityForResult(intent,REQ_CONNECT_DEVICE);
            }
        }
    }

    /**
     * Builds the advertisement filters for the given type, starts a scan of mScanTime seconds, and
     * schedules the matching auto-connect message. A type with no branch here passes null filters
     * to ScanCallback.
     */
    private void scan(int type) {

        ScanCallback.DeviceFilter[] filters = null;
        if (type == Constant.PROFILE_BRACELET) {
            filters = new ScanCallback.DeviceFilter[1];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(MiLiProfile.UUID_SERVICE_MILI_SERVICE);
            filters[0] = filter;
        }else if (type == Constant.PROFILE_D155) {
            filters = new ScanCallback.DeviceFilter[1];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(MiLiProfile.UUID_SERVICE_MILI_SERVICE);
            filters[0] = filter;
        } else if (type == Constant.PROFILE_LNSHOES || type == Constant.PROFILE_HM05
                || type == Constant.PROFILE_HM07 || type == Constant.PROFILE_HM08) {
            // Shoe-style types accept either of two service UUIDs, one filter each.
            filters = new ScanCallback.DeviceFilter[2];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(MiLiProfile.UUID_SERVICE_MILI_SERVICE);
            filters[0] = filter;


            ScanCallback.DeviceFilter oldFilter = new ScanCallback.DeviceFilter();
            oldFilter.setService(RunningProfile.UUID_SERVICE_MILI_SERVICE);
            filters[1] = oldFilter;
        } else if (type == Constant.PROFILE_WEIGHT) {
            filters = new ScanCallback.DeviceFilter[2];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(WeightProfile.UUID_SERVICE_WEIGHT_SCALE_SERVICE);
            filters[0] = filter;

            ScanCallback.DeviceFilter filter2 = new ScanCallback.DeviceFilter();
            filter2.setService(WeightProfile.UUID_SERVICE_WEIGHT_SCALE_SERVICE);
            filters[1] = filter2;
        } else if (type == Constant.PROFILE_BRACELET_1A) {
            filters = new ScanCallback.DeviceFilter[1];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(MiLiProfile.UUID_SERVICE_MILI_SERVICE);
            filters[0] = filter;
        } else if (type == Constant.PROFILE_D156) {
            filters = new ScanCallback.DeviceFilter[1];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(D156Profile.UUID_SERVICE_D156_SERVICE);
            // D156 devices must match both the service and the AF name prefix.
            filter.setNamePrefix("AF");
            filters[0] = filter;
        } else if (type == Constant.PROFILE_D153) {
            filters = new ScanCallback.DeviceFilter[1];
            ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
            filter.setService(D153Profile.UUID_SERVICE_BODY_COMPOSITION_SERVICE);
            filters[0] = filter;
        }else if (type == Constant.PROFILE_MIP) {
            // For MIP, the Rocky and HuaShan subtypes each use one name prefix. With no subtype,
            // three prefixes are accepted under the same service.
            if(mProfileSubType==Constant.PROFILE_SUB_TYPE_ROCKY){
                filters = new ScanCallback.DeviceFilter[1];
                ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
                filter.setService(MipProfile.UUID_SERVICE_MIP_SERVICE);
                filter.setNamePrefix("Rocky");
                filters[0] = filter;
            }else if(mProfileSubType==Constant.PROFILE_SUB_TYPE_HUASHAN){
                filters = new ScanCallback.DeviceFilter[1];
                ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
                filter.setService(MipProfile.UUID_SERVICE_MIP_SERVICE);
                filter.setNamePrefix("HuaShan");
                filters[0] = filter;
            }
            else{
                filters = new ScanCallback.DeviceFilter[3];
                ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
                filter.setService(MipProfile.UUID_SERVICE_MIP_SERVICE);
                filter.setNamePrefix("MIP");
                filters[0] = filter;

                ScanCallback.DeviceFilter filter2 = new ScanCallback.DeviceFilter();
                filter2.setService(MipProfile.UUID_SERVICE_MIP_SERVICE);
                filter2.setNamePrefix("MI Band 2");
                filters[1] = filter2;

                ScanCallback.DeviceFilter filter3 = new ScanCallback.DeviceFilter();
                filter3.setService(MipProfile.UUID_SERVICE_MIP_SERVICE);
                filter3.setNamePrefix("MI2");
                filters[2] = filter3;
            }
        } else if (type == Constant.PROFILE_KLA) {
                filters = new ScanCallback.DeviceFilter[1];
                ScanCallback.DeviceFilter filter = new ScanCallback.DeviceFilter();
                filter.setService(MipProfile.UUID_SERVICE_MIP_SERVICE);
                filter.setNamePrefix("QinLing");
                filters[0] = filter;
        }
        // Cleared so that onDeviceFound's strongest-device tracking starts fresh for this scan.
        mDevice = null;
        mScanner = new ScanCallback(filters, new IGattCallback.IDeviceFoundCallback() {

            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi,
                                      byte[] scanRecord) {
                Debug.i(TAG, "onDeviceFound address:" + device.getAddress() + ",rssi:" + rssi);
                // Drops advertisements weaker than MINI_RSSI before they are buffered or tracked.
                if (rssi < MINI_RSSI) {
                    return;
                }

                BtDevice bDev = new BtDevice();
                bDev.device = device;
                bDev.signal = rssi;

                // The buffer is shared with the handler's merge step, so it is appended under the
                // same lock.
                synchronized (mSync) {
                    mTempDevices.add(bDev);
                }
                mDeviceStr = mDeviceStr + device.getName() + ":"
                        + device.getAddress() + " (" + rssi + "dB)\n";
                // Tracks the strongest device seen. With mSignal at -70, a device at -60 becomes
                // mDevice and raises mSignal to -60, while a later one at -75 is ignored.
                if (mSignal < bDev.signal) {
                    mDevice = bDev;
                    mSignal = bDev.signal;
                    Debug.i(TAG, "mDevice = " + String.valueOf(mDevice));
                }

                Debug.i(TAG, "mDevices = " + String.valueOf(mTempDevices));

                // Any merge not yet handled is removed before a new one is posted, so a burst of
                // advertisements ends in a single merge of the whole buffer.
                mHandler.get().removeMessages(MSG_UPDATE_DEVICE_DISPLAY);
                Message message = mHandler.get().obtainMessage(MSG_UPDATE_DEVICE_DISPLAY);
                mHandler.get().sendMessage(message);

            }
        });
        // The scanner and the auto-connect message share one duration. A scan time of 30 gives
        // 30000 ms for both, so the list is complete when the timer connects.
        mScanner.startScan(mScanTime * 1000);

        mHandler.get().sendEmptyMessageDelayed(MSG_STOP_SCAN_BRACELET, mScanTime * 1000);
    }

    /**
     * Registers the device with BLEManager, shows progress, then builds and connects the profile
     * for the given type and stores it in BLEManager. The result arrives later through this
     * activity's callbacks. For a type with no branch no profile is made and the progress bar
     * stays visible.
     */
    private void connect(int type, BtDevice btDevice) {

        Debug.i(TAG, "connect to " + btDevice.device.toString() + ", type = " + type);
        BLEManager.getInstance().setDevice(btDevice);
        mProgressBar.setVisibility(View.VISIBLE);

        // The address shown in the connecting title falls back to an empty string when there is no
        // Bluetooth device.
        String addr = "";
        if (btDevice != null && btDevice.device != null) {
            addr = btDevice.device.getAddress();
        }
        mSearchTitleTv.setText(getString(R.string.connecting) + addr);
        if (type == Constant.PROFILE_BRACELET) {
            mMiliProfile = new MiLiProfile(this, btDevice.device, this, this);
            BLEManager.getInstance().setMiliProfile(mMiliProfile);
            // The status callback forwards each firmware, check and authentication notification to
            // the matching static method of BleFwUpgradeTask or BleTogglePairTask. An
            // authentication failure also posts the pair-failed toast. Values with no case are
            // only logged.
            mMiliProfile
                    .initCallbacks(
                            new IMiLiProfile.IStatusChangeCallback() {
                                @Override
                                public void onChanged(
                                        IMiLiProfile.STATUS status) {
                                    Debug.i(FW_TAG, "onChanged:"
                                            + status);
                                    switch (status.value()) {
                                        case IMiLiProfile.NOTIFY_FIRMWARE_UPDATE_FAILED: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_FAILED");
                                            BleFwUpgradeTask.waitingNotifyFwUpdate(IMiLiProfile.NOTIFY_FIRMWARE_UPDATE_FAILED);
                                            break;
                                        }
                                        case IMiLiProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_SUCCESS");
                                            BleFwUpgradeTask.waitingNotifyFwUpdate(IMiLiProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS);
                                            break;
                                        }
                                        case IMiLiProfile.NOTIFY_AUTHENTICATION_SUCCESS: {
                                            BleTogglePairTask.waitingNotify(IMiLiProfile.NOTIFY_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case IMiLiProfile.NOTIFY_AUTHENTICATION_FAILED: {
                                            BleTogglePairTask.waitingNotify(IMiLiProfile.NOTIFY_AUTHENTICATION_FAILED);
                                            Debug.i(FW_TAG, "auth failed");
                                            mHandler.get().sendEmptyMessage(MSG_PAIR_AUTH_FAIED);
                                            break;
                                        }
                                        case IMiLiProfile.NOTIFY_RESET_AUTHENTICATION_FAILED:{
                                            BleTogglePairTask.waitingNotifyReset(IMiLiProfile.NOTIFY_RESET_AUTHENTICATION_FAILED);
                                            break;
                                        }
                                        case IMiLiProfile.NOTIFY_RESET_AUTHENTICATION_SUCCESS:{
                                            BleTogglePairTask.waitingNotifyReset(IMiLiProfile.NOTIFY_RESET_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case IMiLiProfile.NOTIFY_FW_CHECK_FAILED:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_FAILED");
                                            BleFwUpgradeTask.waitingNotify(IMiLiProfile.NOTIFY_FW_CHECK_FAILED);
                                            break;
                                        }

                                        case IMiLiProfile.NOTIFY_FW_CHECK_SUCCESS:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_SUCCESS");
                                            BleFwUpgradeTask.waitingNotify(IMiLiProfile.NOTIFY_FW_CHECK_SUCCESS);
                                            break;
                                        }
                                    }
                                }
                            }, null, null);
            mMiliProfile.connect(false);
        } else if (type == Constant.PROFILE_LNSHOES || type == Constant.PROFILE_HM05
                || type == Constant.PROFILE_HM07 || type == Constant.PROFILE_HM08) {
            if (type == Constant.PROFILE_LNSHOES || type == Constant.PROFILE_HM05
                    ||type == Constant.PROFILE_HM07 || type == Constant.PROFILE_HM08){
                // The running profile takes a single callback argument, unlike the other profiles.
                mRunningProfile = new RunningProfile(this,btDevice.device,this);
                BLEManager.getInstance().setRunningProfile(mRunningProfile);
                Debug.i(TAG,"shoes profile = "+mRunningProfile+", device = "+btDevice.getAddress());
                mRunningProfile.connect(false);
            }
        }else if (type == Constant.PROFILE_WEIGHT) {
            mWeightProfile = new WeightProfile(this, btDevice.device, this, this);
            BLEManager.getInstance().setWeightProfile(mWeightProfile);
            mWeightProfile.connect(false);
        } else if (type == Constant.PROFILE_D155) {
            mMili1sProfile = new Mili1sProfile(this, btDevice.device, this, this);
            BLEManager.getInstance().setMili1sProfile(mMili1sProfile);
            // Same routing as the MiLi branch, but notifications go to D155FwUpgradeTask and
            // D155TogglePairTask, and the callback also receives a data array that is not used
            // here.
            mMili1sProfile
                    .initCallbacks(
                            new IMili1sProfile.IStatusChangeCallback() {
                                @Override
                                public void onChanged(
                                        IMili1sProfile.STATUS status,
                                        byte[] data) {
                                    Debug.i(FW_TAG, "onChanged:"
                                            + status);
                                    switch (status.value()) {
                                        case IMili1sProfile.NOTIFY_FIRMWARE_UPDATE_FAILED: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_FAILED");
                                            D155FwUpgradeTask.waitingNotifyFwUpdate(IMili1sProfile.NOTIFY_FIRMWARE_UPDATE_FAILED);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_SUCCESS");
                                            D155FwUpgradeTask.waitingNotifyFwUpdate(IMili1sProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_AUTHENTICATION_SUCCESS: {
                                            D155TogglePairTask.waitingNotify(IMili1sProfile.NOTIFY_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_AUTHENTICATION_FAILED: {
                                            D155TogglePairTask.waitingNotify(IMili1sProfile.NOTIFY_AUTHENTICATION_FAILED);
                                            Debug.i(FW_TAG, "auth failed");
                                            mHandler.get().sendEmptyMessage(MSG_PAIR_AUTH_FAIED);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_RESET_AUTHENTICATION_FAILED:{
                                            D155TogglePairTask.waitingNotifyReset(IMili1sProfile.NOTIFY_RESET_AUTHENTICATION_FAILED);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_RESET_AUTHENTICATION_SUCCESS:{
                                            D155TogglePairTask.waitingNotifyReset(IMili1sProfile.NOTIFY_RESET_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_FW_CHECK_FAILED:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_FAILED");
                                            D155FwUpgradeTask.waitingNotify(IMili1sProfile.NOTIFY_FW_CHECK_FAILED);
                                            break;
                                        }
                                        case IMili1sProfile.NOTIFY_FW_CHECK_SUCCESS:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_SUCCESS");
                                            D155FwUpgradeTask.waitingNotify(IMili1sProfile.NOTIFY_FW_CHECK_SUCCESS);
                                            break;
                                        }
                                    }
                                }

                            }, null, null);
            mMili1sProfile.connect(false);
        } else if (type == Constant.PROFILE_BRACELET_1A) {
            mMili1aProfile = new Mili1aProfile(this, btDevice.device, this, this);
            BLEManager.getInstance().setMili1aProfile(mMili1aProfile);
            // Same routing as the MiLi branch, sent to D1501AFwUpgradeTask and
            // D1501ATogglePairTask.
            mMili1aProfile
                    .initCallbacks(
                            new IMili1aProfile.IStatusChangeCallback() {
                                @Override
                                public void onChanged(
                                        IMili1aProfile.STATUS status,
                                        byte[] data) {
                                    Debug.i(FW_TAG, "onChanged:"
                                            + status);
                                    switch (status.value()) {
                                        case IMili1aProfile.NOTIFY_FIRMWARE_UPDATE_FAILED: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_FAILED");
                                            D1501AFwUpgradeTask.waitingNotifyFwUpdate(IMili1aProfile.NOTIFY_FIRMWARE_UPDATE_FAILED);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_SUCCESS");
                                            D1501AFwUpgradeTask.waitingNotifyFwUpdate(IMili1aProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_AUTHENTICATION_SUCCESS: {
                                            D1501ATogglePairTask.waitingNotify(IMili1aProfile.NOTIFY_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_AUTHENTICATION_FAILED: {
                                            D1501ATogglePairTask.waitingNotify(IMili1aProfile.NOTIFY_AUTHENTICATION_FAILED);
                                            Debug.i(FW_TAG, "auth failed");
                                            mHandler.get().sendEmptyMessage(MSG_PAIR_AUTH_FAIED);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_RESET_AUTHENTICATION_FAILED:{
                                            D1501ATogglePairTask.waitingNotifyReset(IMili1aProfile.NOTIFY_RESET_AUTHENTICATION_FAILED);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_RESET_AUTHENTICATION_SUCCESS:{
                                            D1501ATogglePairTask.waitingNotifyReset(IMili1aProfile.NOTIFY_RESET_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_FW_CHECK_FAILED:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_FAILED");
                                            D1501AFwUpgradeTask.waitingNotify(IMili1aProfile.NOTIFY_FW_CHECK_FAILED);
                                            break;
                                        }
                                        case IMili1aProfile.NOTIFY_FW_CHECK_SUCCESS:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_SUCCESS");
                                            D1501AFwUpgradeTask.waitingNotify(IMili1aProfile.NOTIFY_FW_CHECK_SUCCESS);
                                            break;
                                        }
                                    }
                                }

                            }, null, null);
            mMili1aProfile.connect(false);
        } else if (type == Constant.PROFILE_D156) {
            mD156Profile = new D156Profile(this, btDevice.device, this, this);
            BLEManager.getInstance().setD156Profile(mD156Profile);
            // Same routing, sent to D156FwUpgradeTask and D156TogglePairTask. This callback does
            // not log each status before the switch.
            mD156Profile
                    .initCallbacks(
                            new ID156Profile.IStatusChangeCallback() {
                                @Override
                                public void onChanged(
                                        ID156Profile.STATUS status,
                                        byte[] data) {
                                    switch (status.value()) {
                                        case ID156Profile.NOTIFY_FIRMWARE_UPDATE_FAILED: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_FAILED");
                                            D156FwUpgradeTask.waitingNotifyFwUpdate(ID156Profile.NOTIFY_FIRMWARE_UPDATE_FAILED);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_FIRMWARE_UPDATE_SUCCESS: {
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FIRMWARE_UPDATE_SUCCESS");
                                            D156FwUpgradeTask.waitingNotifyFwUpdate(ID156Profile.NOTIFY_FIRMWARE_UPDATE_SUCCESS);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_AUTHENTICATION_SUCCESS: {
                                            D156TogglePairTask.waitingNotify(ID156Profile.NOTIFY_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_AUTHENTICATION_FAILED: {
                                            D156TogglePairTask.waitingNotify(ID156Profile.NOTIFY_AUTHENTICATION_FAILED);
                                            Debug.i(TAG, "auth failed");
                                            mHandler.get().sendEmptyMessage(MSG_PAIR_AUTH_FAIED);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_RESET_AUTHENTICATION_FAILED:{
                                            D156TogglePairTask.waitingNotifyReset(ID156Profile.NOTIFY_RESET_AUTHENTICATION_FAILED);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_RESET_AUTHENTICATION_SUCCESS:{
                                            D156TogglePairTask.waitingNotifyReset(ID156Profile.NOTIFY_RESET_AUTHENTICATION_SUCCESS);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_FW_CHECK_FAILED:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_FAILED");
                                            D156FwUpgradeTask.waitingNotify(ID156Profile.NOTIFY_FW_CHECK_FAILED);
                                            break;
                                        }
                                        case ID156Profile.NOTIFY_FW_CHECK_SUCCESS:{
                                            Debug.i(FW_TAG,
                                                    "FW NOTIFY_FW_CHECK_SUCCESS");
                                            D156FwUpgradeTask.waitingNotify(ID156Profile.NOTIFY_FW_CHECK_SUCCESS);
                                            break;
                                        }
                                    }
                                }
                            }, null, null);
            mD156Profile.connect(false);
        } else if (type == Constant.PROFILE_D153) {
            // The D153, MIP and KLA profiles are connected without a status callback. Only the
            // connection and initialization callbacks report back for them.
            mD153Profile = new D153Profile(this, btDevice.device, this, this);
            BLEManager.getInstance().setD153Profile(mD153Profile);
            mD153Profile.connect(false);
        } else if (type == Constant.PROFILE_MIP) {
            mMipProfile = new MipProfile(this, btDevice.device, this, this);
            BLEManager.getInstance().setMipProfile(mMipProfile);
            mMipProfile.connect(false);
        } else if (type == Constant.PROFILE_KLA) {
            mEcgProfile = new EcgProfile(this, btDevice.device, this, this);
            BLEManager.getInstance().setEcgProfile(mEcgProfile);
            mEcgProfile.connect(false);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The checkbox reflects the factory-mode value read in onCreate.
        menu.findItem(R.id.action_factory_mode).setChecked(isFactoryMode);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The weight profile is closed, then System.exit(0) ends the whole process. Static state
        // such as mStaticHandler therefore does not outlive this activity.
        super.onDestroy();

        if (mWeightProfile != null) {
            mWeightProfile.close();
            mWeightProfile = null;
        }
        Debug.i(TAG, "============ System exit 0 ================");
        System.exit(0);

    }

    @Override
    public void onClick(View v) {
        // The refresh button restarts the scan from a clean state. The QR button stops any scan
        // before opening the capture screen.
        switch (v.getId()) {
            case R.id.refresh_btn:
                scanAgain();
                break;
            case R.id.scan_qrcode_btn:
                // Stopping first removes the pending scan timer, so it cannot connect while the
                // capture screen is open.
                stopScan();
                startCapture();
                break;
        }
    }

    /**
     * Stops any running scan, clears the lists, the chosen device and the signal tracking, then
     * scans again for the current type.
     */
    private void scanAgain() {
        stopScan();

        mSearchingLl.setVisibility(View.VISIBLE);
        mDevice = null;
        mDevices.clear();
        // Integer.MIN_VALUE guarantees the first accepted device becomes mDevice, whatever its
        // RSSI.
        mSignal = Integer.MIN_VALUE;
        mDeviceStr = "";
        mSearchedDevicesTv.setText(mDeviceStr);
        mDevices.clear();
        mDeviceListAdapter.setData(mDevices);
        mTempDevices.clear();

        scan(mProfileType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognised item opens its dialog. The factory-mode item toggles in place and
        // returns true directly; the other branches, except set-delay-time, return the result of
        // the superclass call.
        boolean result = true;

        if (item.getItemId() == R.id.action_set_delay_time) {
            showSetSearchDelayTimeDialog();
        } else {
            if (item.getItemId() == R.id.action_set_scan_time) {
                showSetScanTimeDialog();
            } else if (item.getItemId() == R.id.action_set_scan_mode) {
                showSetScanModeDialog();
            } else if (item.getItemId() == R.id.action_set_profile_type) {
                showSetSelftestTypeDialog();
            } else if (item.getItemId() == R.id.action_set_signal_threshhold) {
                showSetSignalThreshhold();
            } else if (item.getItemId() == R.id.action_version) {
                showVersionInfo(this);
            } else if (item.getItemId() == R.id.action_set_max_devices) {
                showSetMaxDevicesDialog();
            }   else if (item.getItemId() == R.id.action_factory_mode) {
                // The checked state set here is overwritten by initMode, which decides from the
                // stored flag.
                item.setChecked(isFactoryMode);
                Debug.i(TAG,"isFactoryMode:"+isFactoryMode);

                initMode(item);
                return result;
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    /**
     * Toggles the factory-mode flag stored through Keeper and mirrors it on the menu item. It
     * reads the stored flag, not isFactoryMode.
     */
    private void initMode(MenuItem item) {
        if (Keeper.readFactoryMode()) {
            item.setChecked(false);
            Keeper.keepFactoryMode(false);
        } else {
            item.setChecked(true);
            Keeper.keepFactoryMode(true);
        }

        Debug.i(TAG,"isFactoryMode:"+Keeper.readFactoryMode()+",item checked :"+item.isChecked());
    }

    /**
     * Sets the device-count limit from 1 to 80. The new value is persisted and applies from the
     * next merge of scan results.
     */
    private void showSetMaxDevicesDialog() {
        final NumberPicker np = new NumberPicker(this);
        np.setMaxValue(80);
        np.setMinValue(1);
        np.setValue(mMaxDevCount);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.action_set_max_devices));
        builder.setView(np);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMaxDevCount = np.getValue();
                Keeper.keepMaxDevices(mMaxDevCount);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Shows this package's versionName in a toast. A missing package only prints a stack trace.
     */
    private void showVersionInfo(Context context) {
        final PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            Toast.makeText(context,"版本号："+pi.versionName,Toast.LENGTH_LONG).show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user choose classic or QR scan mode. RadioGroup gives an id to each added button
     * that has none, so the getId comparisons below identify the choice.
     */
    private void showSetScanModeDialog() {
        final RadioGroup group = new RadioGroup(mContext);
        final RadioButton rb0 = new RadioButton(mContext);
        rb0.setText("经典扫描模式");
        final RadioButton rb1 = new RadioButton(mContext);
        rb1.setText("二维码扫描模式");
        group.addView(rb0);
        group.addView(rb1);

        if (mScanMode == Constant.SCAN_MODE_CLASSIC) {
            group.check(rb0.getId());
        } else if (mScanMode == Constant.SCAN_MODE_QRCODE) {
            group.check(rb1.getId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("设置扫描模式");
        builder.setView(group);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int id = group.getCheckedRadioButtonId();
                        if (id == rb0.getId()) {
                            mScanMode = Constant.SCAN_MODE_CLASSIC;
                        } else if (id == rb1.getId()) {
                            mScanMode = Constant.SCAN_MODE_QRCODE;
                        }
                        // The new mode is persisted and startWork applies it at once, either
                        // restarting the countdown or opening the capture screen.
                        Keeper.keepScanMode(mScanMode);
                        startWork();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Offers eleven device types. KLA and the MIP subtypes are only reachable from the spinner.
     */
    private void showSetSelftestTypeDialog() {
        final RadioGroup group = new RadioGroup(mContext);
        final RadioButton rb0 = new RadioButton(mContext);
        rb0.setText(R.string.profile_d150);
        final RadioButton rb1 = new RadioButton(mContext);
        rb1.setText(R.string.profile_d152);
        final RadioButton rb155 = new RadioButton(mContext);
        rb155.setText(R.string.profile_d155);
        final RadioButton rb2 = new RadioButton(mContext);
        rb2.setText(R.string.profile_d157);
        final RadioButton rb3 = new RadioButton(mContext);
        rb3.setText(R.string.profile_d150_1A);
        final RadioButton rb156 = new RadioButton(mContext);
        rb156.setText(R.string.profile_d156);
        final RadioButton rb153 = new RadioButton(mContext);
        rb153.setText(R.string.profile_d153);
        final RadioButton rbMip = new RadioButton(mContext);
        rbMip.setText(R.string.profile_mip);
        final RadioButton hm05 = new RadioButton(mContext);
        hm05.setText(R.string.profile_hm05);
        final RadioButton hm07 = new RadioButton(mContext);
        hm07.setText(R.string.profile_hm07);
        final RadioButton hm08 = new RadioButton(mContext);
        hm08.setText(R.string.profile_hm08);
        group.addView(rb0);
        group.addView(rb1);
        group.addView(rb155);
        group.addView(rb2);
        group.addView(rb3);
        group.addView(rb156);
        group.addView(rb153);
        group.addView(rbMip);
        group.addView(hm05);
        group.addView(hm07);
        group.addView(hm08);

        // Pre-selects the current type. With KLA no button starts checked.
        switch (mProfileType) {
            case Constant.PROFILE_BRACELET:
                group.check(rb0.getId());
                break;
            case Constant.PROFILE_WEIGHT:
                group.check(rb1.getId());
                break;
            case Constant.PROFILE_D155:
                group.check(rb155.getId());
                break;
            case Constant.PROFILE_LNSHOES:
                group.check(rb2.getId());
                break;
            case Constant.PROFILE_BRACELET_1A:
                group.check(rb3.getId());
                break;
            case Constant.PROFILE_D156:
                group.check(rb156.getId());
                break;
            case Constant.PROFILE_D153:
                group.check(rb153.getId());
                break;
            case Constant.PROFILE_MIP:
                group.check(rbMip.getId());
                break;
            case Constant.PROFILE_HM05:
                group.check(hm05.getId());
                break;
            case Constant.PROFILE_HM07:
                group.check(hm07.getId());
                break;
            case Constant.PROFILE_HM08:
                group.check(hm08.getId());
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("选择需要自检的设备");
        builder.setView(group);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int id = group.getCheckedRadioButtonId();
                        if (id == rb0.getId()) {
                            mProfileType = Constant.PROFILE_BRACELET;
                        } else if (id == rb1.getId()) {
                            mProfileType = Constant.PROFILE_WEIGHT;
                        } else if (id == rb2.getId()) {
                            mProfileType = Constant.PROFILE_LNSHOES;
                        } else if (id == rb155.getId()) {
                            mProfileType = Constant.PROFILE_D155;
                        } else if (id == rb3.getId()) {
                            mProfileType = Constant.PROFILE_BRACELET_1A;
                        } else if (id == rb156.getId()) {
                            mProfileType = Constant.PROFILE_D156;
                        } else if (id == rb153.getId()) {
                            mProfileType = Constant.PROFILE_D153;
                        } else if (id == rbMip.getId()) {
                            mProfileType = Constant.PROFILE_MIP;
                        } else if (id == hm05.getId()) {
                            mProfileType = Constant.PROFILE_HM05;
                        } else if (id == hm07.getId()) {
                            mProfileType = Constant.PROFILE_HM07;
                        } else if (id == hm08.getId()) {
                            mProfileType = Constant.PROFILE_HM08;
                        }
                        // The chosen type is persisted, initUI reapplies the QR button visibility
                        // and scanAgain restarts with the new filters. With nothing checked,
                        // mProfileType is left as it was.
                        Keeper.keepProfileType(mProfileType);
                        initUI();
                        scanAgain();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Sets the scan length from 1 to 60 seconds. The new value is persisted and used by the next
     * scan.
     */
    private void showSetScanTimeDialog() {
        final NumberPicker np = new NumberPicker(this);
        np.setMaxValue(60);
        np.setMinValue(1);
        np.setValue(mScanTime);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle("设置扫描时间（秒）");
        builder.setView(np);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mScanTime = np.getValue();
                Keeper.keepScanTime(mScanTime);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Sets the countdown from 0 to 60 seconds. The new value is persisted and used on the next
     * startWork.
     */
    private void showSetSearchDelayTimeDialog() {
        final NumberPicker np = new NumberPicker(this);
        np.setMaxValue(60);
        np.setMinValue(0); // min value 0
        np.setValue(mSearchDelayTime);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle("设置扫描延迟时间（秒）");
        builder.setView(np);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSearchDelayTime = np.getValue();
                Keeper.keepSearchDelayTime(mSearchDelayTime);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Sets the signal threshold from 30 to 100. The new value is kept in mSignalThreshhold and
     * persisted.
     */
    private void showSetSignalThreshhold() {
        final NumberPicker np = new NumberPicker(this);
        np.setMaxValue(100); // max value 100
        np.setMinValue(30);
        np.setValue(mSignalThreshhold);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle("设置信号强度阈值");
        builder.setView(np);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSignalThreshhold = np.getValue();
                Keeper.keepSignalThreshhold(mSignalThreshhold);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Empty static Handler subclass. init extends it with an anonymous subclass that holds the
     * message logic.
     */
    private static class MyHandler extends Handler {

    }

    /**
     * Orders devices by signal, strongest first. For signals -50 and -80, compare returns -80 -
     * (-50) = -30, so the -50 device sorts ahead. RSSI values are small, so the subtraction cannot
     * overflow.
     */
    private class DeviceSorter implements Comparator {
        public int compare(Object o1, Object o2) {
            BtDevice p1 = (BtDevice) o1;
            BtDevice p2 = (BtDevice) o2;
            return p2.signal - p1.signal;
        }
    }

    /**
     * Lock shared by onDeviceFound and the handler's merge step around mTempDevices.
     */
    private Object mSync = new Object();

    private void playRingtone() {
        if (MUTE) {
            return;
        }
        // A new player is created for each call and released when the beep ends. It has not
        // started yet, so the isPlaying check always passes.
        MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        if (!player.isPlaying()) {
            player.start();
        }
    }


    /**
     * A raw connection only broadcasts on EventBus. Success for this screen is reported by the
     * initialization callbacks.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Debug.i(TAG, "onDeviceConnected:" + device.getAddress());

        EventBus.getDefault().post(new EventDeviceConnected(device));
    }

    /**
     * Always broadcasts. It counts as a failure here only after ConnectedDeviceActivity has been
     * opened; before that a disconnect is left to the other callbacks.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        Debug.i(TAG, "onDeviceDisconnected:" + device.getAddress());
        EventBus.getDefault().post(new EventDeviceDisconnect(device));

        if (hasSelfTest) {
            mHandler.get().sendEmptyMessage(MSG_CONNECT_FAILED);
        }

    }

    /**
     * Reports failure to the screen and broadcasts a disconnect event.
     */
    @Override
    public void onDeviceConnectionFailed(BluetoothDevice device) {
        Debug.i(TAG, "onDeviceConnectionFailed:" + device.getAddress());
        mHandler.get().sendEmptyMessage(MSG_CONNECT_FAILED);
        EventBus.getDefault().post(new EventDeviceDisconnect(device));
    }

    /**
     * Initialization outcomes are turned into the same success and failure messages that
     * handleConnectResult handles.
     */
    @Override
    public void onInitializationFailed(BluetoothDevice device) {
        Debug.i(TAG, "onInitializationFailed");
        mHandler.get().sendEmptyMessage(MSG_CONNECT_FAILED);
    }

    @Override
    public void onInitializationSuccess(BluetoothDevice device) {
        Debug.i(TAG, "onInitializationSuccess");
        mHandler.get().sendEmptyMessage(MSG_CONNECT_SUCC);

    }

    /**
     * Posts the same success message as onInitializationSuccess. hasSelfTest stops the pair from
     * opening ConnectedDeviceActivity twice.
     */
    @Override
    public void onSuccess() {
        Debug.i(TAG, "onSuccess");
        mHandler.get().sendEmptyMessage(MSG_CONNECT_SUCC);
    }

    /**
     * Posts the same failure message as onInitializationFailed.
     */
    @Override
    public void onFailed() {
        Debug.i(TAG, "onFailed");
        mHandler.get().sendEmptyMessage(MSG_CONNECT_FAILED);
    }

    /**
     * Stops the current scanner if there is one, and always removes the pending scan-timer
     * message. Before the first scan only the message removal takes effect.
     */
    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan();
        }
        mHandler.get().removeMessages(MSG_STOP_SCAN_BRACELET);
    }

}
