/*
 * Drives one BLE peripheral through a custom GATT protocol. Initialization finds a main service
 * and a device-info service, subscribes to notifications on the command characteristic, reads the
 * version strings and the battery, and writes the phone's clock. After that, short commands (self
 * test, LED, heart-rate readings, reset) are written to the same command characteristic, and its
 * notifications are decoded into self-test callbacks. Firmware upgrade and reset run on one shared
 * single-thread executor; during an upgrade the control-point notification stores each reply in
 * cptValue and wakes the worker waiting on that characteristic's monitor.
 */
package com.normezo.test.bluetooth.profile.mip;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.normezo.test.bluetooth.BleTask.BleCallBack;
import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.ProfileUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.profile.IFirmwareUpgradeCb;
import com.normezo.test.bluetooth.profile.base.BatteryInfo;
import com.normezo.test.bluetooth.profile.mili.IMiLiProfile;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MipProfile extends GattPeripheral implements IMipProfile {
    private static final String TAG = "";
    /**
     * Asserted non-null by the constructor; told exactly one of onSuccess or onFailed on each
     * init() call.
     */
    private IGattCallback.IInitializationCallback m_InitCB = null;

    private IMiLiProfile.IStatusChangeCallback m_StatusCB = null;
    private IMiLiProfile.IRealtimeStepsChangeCallback m_StepsCB = null;
    private IMiLiProfile.IBatteryChangeCallback m_BatteryCB = null;
    /**
     * Optional; when it is null, every decoded self-test notification is logged and then dropped.
     */
    private ISelfTestStatusChangedCallback mSelfTestCallback = null;

    /**
     * Command characteristic, null until initCharacteristics finds it; the command methods check
     * it for null before writing.
     */
    private BluetoothGattCharacteristic           m_CharECF = null;

    private BluetoothGattCharacteristic           m_CharSoftwareVersion = null;
    private BluetoothGattCharacteristic           m_CharHardwareVersion = null;
    private BluetoothGattCharacteristic           m_CharDateTime = null;
    private BluetoothGattCharacteristic           m_CharBattery = null;

    /**
     * The empty defaults remain when the device-info service or characteristic is absent or its
     * read yields no bytes.
     */
    private String mHardwareVersion = "";
    private String mSoftwareVersion = "";
    /**
     * Stays null when the battery read returns null or fewer than two bytes.
     */
    private BatteryInfo mBatteryInfo = null;
    private final byte ECF_COMMAND_EXTEND = 6;
    /**
     * Becomes the second byte of the four-byte reset frame; as a constant that fits in a byte, the
     * array initializer accepts it without a cast.
     */
    private final short ECF_COMMAND_EXTEND_RESET = 0xb;

    // one thread, which ends after a minute idle, so a discarded profile leaves none behind
    private ExecutorService fixedThreadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * initCB is only asserted here, so a null one is still stored; init() checks for null before
     * calling it.
     */
    public MipProfile(Context context, BluetoothDevice device,
                      IGattCallback.IConnectionStateChangeCallback connCB, IGattCallback.IInitializationCallback initCB) {
        super(context, device, connCB);
        Catlog.TRACE_CALL(context, device, connCB, initCB);
        Catlog.ASSERT((null != initCB), "initCB == null");
        m_InitCB = initCB;
    }

    /**
     * All three callbacks are asserted non-null and replace any earlier ones.
     */
    public void initCallbacks(IMiLiProfile.IStatusChangeCallback statusCB,
            IMiLiProfile.IRealtimeStepsChangeCallback stepsCB, IMiLiProfile.IBatteryChangeCallback batteryCB) {
        Catlog.TRACE_CALL(statusCB, stepsCB, batteryCB);
        Catlog.ASSERT((null != statusCB), "statusCB == null");
        Catlog.ASSERT((null != stepsCB), "stepsCB == null");
        Catlog.ASSERT((null != batteryCB), "batteryCB == null");
        m_StatusCB = statusCB;
        m_StepsCB = stepsCB;
        m_BatteryCB = batteryCB;
    }

    /**
     * Replaces any earlier self-test callback; passing null stops delivery.
     */
    public void addSelfTestCallback(IMipProfile.ISelfTestStatusChangedCallback callback) {
        mSelfTestCallback = callback;
    }

    @Override
    public final boolean init() {
        boolean ret = false;
        Catlog.TRACE_CALL();
        ret = initCharacteristics();
        Catlog.ASSERT(ret, "initCharacteristics()");
        if (ret) {
            Catlog.INFO("=================================================");
            Catlog.INFO("============= INITIALIZATION SUCCESS ============");
            Catlog.INFO("=================================================");
            if (null != m_InitCB) {
                m_InitCB.onSuccess();
            }
        } else {
            Catlog.ERROR("=================================================");
            Catlog.ERROR("============= INITIALIZATION FAILED =============");
            Catlog.ERROR("=================================================");
            if (null != m_InitCB) {
                m_InitCB.onFailed();
            }
        }

        return ret;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean initCharacteristics() {
        boolean ret = false;
        Catlog.TRACE_CALL();
        BluetoothGattService service = getService(UUID_SERVICE_MIP_SERVICE);
        Catlog.ASSERT((service != null), "service == null");
        if (null == service) {
            return false;
        }
        m_CharECF = service.getCharacteristic(UUID_CHARACTERISTIC_ECF);
        Catlog.ASSERT((null != m_CharECF), "m_CharECF == null");
        if (null != m_CharECF) {
            // Notification frames arrive on the Bluetooth callback thread, not the caller's.
            ret = registerNotification(m_CharECF, new IGattCallback.INotifyCallback() {
                @Override
                public void notify(byte[] value) {

                    Catlog.DEBUG("notify:" + GattUtils.bytesToHexString(value));
                    // Frames are matched by exact length and the first four bytes; anything else
                    // is only logged. For example 10 04 01 04 xx hands the status byte xx to
                    // parseSelfTestStatus.
                    if (value.length == 5 && value[0] == 0x10 && value[1] == 0x04 && value[2] == 0x01 && value[3] == 0x04) {
                        SelfTestStatus status = parseSelfTestStatus(value[4]);
                        Catlog.DEBUG("SelfTestStatus:" + status);
                        if (mSelfTestCallback != null) {
                            mSelfTestCallback.onStatusChanged(status);
                        }
                    } else if (value.length == 4 && value[0] == 0x10 && value[1] == 0x04 && value[2] == 0x05 && value[3] == 0x01) {
                        if (mSelfTestCallback != null) {
                            mSelfTestCallback.onKeyUp();
                        }
                    } else if (value.length == 6 && value[0] == 0x10 && value[1] == 0x04 && value[2] == 0x06 && value[3] == 0x04) {
                        // Bytes 4 and 5 form an unsigned 16-bit little-endian value; masking with
                        // 0xff stops sign extension, so bytes 34 12 give 0x1234 = 4660.
                        int value1 = (value[4] & 0xff) | (value[5] & 0xff) << 8;
                        if (mSelfTestCallback != null) {
                            mSelfTestCallback.onHrDcValue(value1);
                        }

                    } else if (value.length == 10 && value[0] == 0x10 && value[1] == 0x04 && value[2] == 0x07 && value[3] == 0x04) {
                        // Three 16-bit little-endian values taken from bytes 4–5, 6–7 and 8–9 of
                        // the ten-byte frame.
                        int value1 = (value[4] & 0xff) | (value[5] & 0xff) << 8;
                        int value2 = (value[6] & 0xff) | (value[7] & 0xff) << 8;
                        int value3 = (value[8] & 0xff) | (value[9] & 0xff) << 8;
                        if (mSelfTestCallback != null) {
                            mSelfTestCallback.onHrAcValue(value1, value2, value3);
                        }

                    }
                }
            });
        }
        if(ret) {
            BluetoothGattService deviceService = getService(UUID_SERVICE_MIP_DEVICE_SERVICE);
            Catlog.ASSERT((deviceService != null), "deviceService == null");
            if (null != deviceService) {
                /* 1) Software version */
                m_CharSoftwareVersion = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION);
                if (null != m_CharSoftwareVersion) {
                    byte[] value = read(m_CharSoftwareVersion);
                    if ((null != value) && (value.length > 0)) {
                        // Decoded with the platform default charset.
                        mSoftwareVersion = new String(value);
                    }
                }

                /* 2) Hardware version */
                m_CharHardwareVersion = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION);
                if (null != m_CharHardwareVersion) {
                    byte[] value = read(m_CharHardwareVersion);
                    if ((null != value) && (value.length > 0)) {
                        mHardwareVersion = new String(value);
                    }
                }
            }
            /* 1) Date time */
            m_CharDateTime = service.getCharacteristic(UUID_CHARACTERISTIC_DATE_TIME);
            if (null == m_CharDateTime) {
                Catlog.DEBUG(UUID_CHARACTERISTIC_DATE_TIME + " is null!");
                return false;
            }

            // Pushes the phone's current time during init; its write result is ignored, so a
            // failed write does not fail initialization.
            setDateTime(Calendar.getInstance());
            /* 1) Battery */
            m_CharBattery = service.getCharacteristic(UUID_CHARACTERISTIC_BATTERY);
            if (null == m_CharBattery) {
                Catlog.DEBUG(UUID_CHARACTERISTIC_BATTERY + " is null!");
                return false;
            }
            // A null or short read gives a null mBatteryInfo instead of an exception.
            byte[] value = read(m_CharBattery);
            mBatteryInfo = parseBatteryInfo(value);
        }

        return ret;
    }

    /**
     * Only byte 1 is stored, as the level; null input or fewer than two bytes returns null.
     */
    protected BatteryInfo parseBatteryInfo(byte[] value) {
        Catlog.DEBUG("parseBatteryInfo:" + GattUtils.bytesToHexString(value));
        BatteryInfo info = null;
        if (value != null && value.length >= 2) {
            info = new BatteryInfo();
            byte status = value[0];
            byte level = value[1];
            info.setLevel(level);
        }
        return info;
    }

    /**
     * Bit layout: bit 0 clear gives flash true, bits 1–2 give gsensor 0–3, bit 3 clear gives ppg
     * true, bit 4 set gives charging true, bit 5 clear gives as3921 true, bit 6 clear gives nfc
     * true, and bit 7 is ignored. Example 0x12: flash true, gsensor 1, ppg true, charging true,
     * as3921 true, nfc true.
     */
    private SelfTestStatus parseSelfTestStatus(byte code) {
        boolean flash = (code & 0x01) == 0 ? true : false;
        int gsensor = (code & 0x06) >> 1;
        boolean ppg = ((code & 0x8) >> 3 == 0) ? true : false;
        boolean charging = ((code & 0x10) >> 4 == 1) ? true : false;
        boolean as3921 = ((code & 0x20) >> 5 == 0) ? true : false;
        boolean nfc = ((code & 0x40) >> 6 == 0) ? true : false;

        return new SelfTestStatus(flash, ppg, charging, gsensor, as3921, nfc);

    }

    /**
     * Writes command 4 with 0x01 to start or 0x04 to stop; the results come back as the
     * notifications decoded in initCharacteristics.
     */
    public boolean selfTest(boolean start) {
        Catlog.TRACE_CALL();
        final byte ECF_COMMAND_SELF_TEST = 4;
        if (null != m_CharECF) {
            write(m_CharECF, new byte[] {ECF_COMMAND_SELF_TEST, (byte) (start ? 0x01 : 0x04)});
        }
        return false;
    }

    /**
     * Returns true as soon as the task is queued; the real outcome goes to callBack on the
     * executor thread, so callBack must not be null. With a single worker thread, the reset waits
     * behind any running firmware upgrade.
     */
    public boolean reset(final BleCallBack callBack) {
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (null == m_CharECF) {
                    callBack.sendOnFinishMessage(false);
                } else {
                    boolean ret = write(m_CharECF, new byte[] {ECF_COMMAND_EXTEND, ECF_COMMAND_EXTEND_RESET, 0, 0});
                    callBack.sendOnFinishMessage(ret);
                }
            }
        });
        return true;
    }

    /**
     * Shares opcode 0x04 with the self test; 0x02 turns the LED on and 0x03 turns it off.
     */
    public boolean enableLED(boolean enable) {
        Catlog.TRACE_CALL();
        if (null == m_CharECF) {
            return false;
        }
        final byte ECF_COMMAND_HEARTRATE = 0x04;
        return write(m_CharECF, new byte[] { ECF_COMMAND_HEARTRATE, enable ? (byte) 0x2 : (byte) 0x3 });
    }

    /**
     * Returns only whether the request was written; the reading arrives later as a six-byte
     * notification passed to onHrDcValue.
     */
    public boolean getHrDcValue() {
        Catlog.TRACE_CALL();
        boolean status = false;
        if (null != m_CharECF) {
            status = write(m_CharECF, new byte[] {0x04, 0x06});
        }
        return status;
    }

    /**
     * Returns only whether the request was written; the three readings arrive later in a ten-byte
     * notification passed to onHrAcValue.
     */
    public boolean getHrAcValue() {
        Catlog.TRACE_CALL();
        boolean status = false;
        if (null != m_CharECF) {
            status = write(m_CharECF, new byte[] {0x04, 0x07});
        }
        return status;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public BatteryInfo getBatteryInfo() {
        return mBatteryInfo;
    }

    /**
     * Builds an eleven-byte frame: two year bytes, then month, day, hour, minute, second, day of
     * week, two zero bytes and a timezone key. m_CharDateTime must already be set by
     * initCharacteristics.
     */
    public boolean setDateTime(Calendar cal) {
        Catlog.TRACE_CALL();
        short year = (short) cal.get(Calendar.YEAR);
        // Calendar months count from 0, so January (0) is sent as 1.
        byte month = (byte) (cal.get(Calendar.MONTH) + 1);
        byte dayOfMonth = (byte) cal.get(Calendar.DAY_OF_MONTH);
        byte hourOfDay = (byte) cal.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) cal.get(Calendar.MINUTE);
        byte seconds = (byte) cal.get(Calendar.SECOND);
        byte tzInteger = (byte) ProfileUtils.getTimezoneKey(cal.getTimeZone());

        byte[] buff = new byte[2];
        GattUtils.writeLE(buff, 0, year);
        // Calendar numbers the days of the week from Sunday = 1 to Saturday = 7.
        byte day = (byte) cal.get(Calendar.DAY_OF_WEEK);
        return write(m_CharDateTime, new byte[]{
                buff[0], buff[1], month, dayOfMonth, hourOfDay, minute, seconds, day, (byte) 0, (byte) 0, tzInteger
        });
    }


    /**
     * Result codes returned by upgradeFirmware and passed to IFirmwareUpgradeCb.onStop; the
     * numbering is not in declaration order (OTHER is 10, RESTART_DEVICE_FAILED is 11).
     */
    static public final int FW_ERROR_NONE = 0;

    static public final int FW_ERROR_NO_SERVICE = 1;
    static public final int FW_ERROR_NO_CHARACTERISTIC = 2;

    static public final int FW_ERROR_SUBSCRIBE_FAILED = 3;
    static public final int FW_ERROR_NO_START_RESPONSE = 4;
    static public final int FW_ERROR_TRANSFER_CMD_FAILED = 5;
    static public final int FW_ERROR_DUMMY_CMD_FAILED = 6;
    static public final int FW_ERROR_WRITE_DATA_FAILED = 7;
    static public final int FW_ERROR_NO_TRANSFER_RESPONSE = 8;
    static public final int FW_ERROR_CRC_ERROR = 9;
    static public final int FW_ERROR_RESTART_DEVICE_FAILED = 11;

    static public final int FW_ERROR_OTHER = 10;

    /**
     * Returns at once; on the executor thread it calls onStart(0), runs the upgrade, and then
     * calls onStop with the result code. pcb may be null.
     */
    public void runFwUpgradeTask(final String path, final IFirmwareUpgradeCb pcb){
        Debug.i("", "runFwUpgradeTask");
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(pcb != null) {
                    pcb.onStart(0);
                }
                int ret = upgradeFirmware(path, pcb);
                if (pcb != null) {
                    pcb.onStop(ret);
                }
            }
        });
    }

    /**
     * Sequence on the control point: subscribe, send a four-byte start frame and expect 10 01 01,
     * send 0x03, stream the file to the packet characteristic in 20-byte chunks with a running
     * CRC16, expect 10 03 01 at end of file, send 0x04 with the CRC and expect 10 04 01, then send
     * 0x05, expect 10 05 01 and refresh GATT.
     */
    private int upgradeFirmware(String path, IFirmwareUpgradeCb pcb){
        // The service and both characteristics come from this base via GattUtils.toUUID with
        // 0x1530, 0x1531 and 0x1532.
        UUID dfu_base_uuid = new UUID(0x3512L, 0x21180009AF100700L);
        int ret = FW_ERROR_NONE;
        UUID dfu_characteristic_cpt = GattUtils.toUUID(dfu_base_uuid, 0x1531);
        BluetoothGattCharacteristic pkt = null;
        UUID dfu_characteristic_pkt = GattUtils.toUUID(dfu_base_uuid, 0x1532);
        // Each reply wait lasts at most 10 s; after a timeout cptValue is still null and the
        // following check fails.
        final int comResponseTimeout = 10000;
        byte[] temp = null;

        BufferedInputStream firmwareStream = null;
        BluetoothGattService dfu = getService(GattUtils.toUUID(dfu_base_uuid, 0x1530));
        if(dfu == null){
            Debug.i("", "service dfu is null!!!");
            ret = FW_ERROR_NO_SERVICE;
            return ret;
        }
        final BluetoothGattCharacteristic cpt = dfu.getCharacteristic(dfu_characteristic_cpt);
        pkt = dfu.getCharacteristic(dfu_characteristic_pkt);
        if(cpt == null || pkt == null){
            Debug.i("", "BluetoothGattCharacteristic cpt or pkt is null!!!");
            ret =  FW_ERROR_NO_CHARACTERISTIC;
            return ret;
        }

        // The callback stores the reply in cptValue before notifying under cpt's monitor, which
        // pairs with waitNotify.
        if( !registerNotification(cpt, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                cptValue = value;
                Debug.i("" , "cpt response: " + GattUtils.bytesToHexString(cptValue));
                synchronized (cpt) {
                    cpt.notify();
                }
            }
        })){
            Debug.i("", "Fail subscribe to DFU control point!");
            ret = FW_ERROR_SUBSCRIBE_FAILED;
            return ret;
        }

        char r_crc;
        char l_crc ;
        byte[] buf;
        int sum = 0;
        try {
            // Initialize the data stream
            File file = new File(path);
            firmwareStream = new BufferedInputStream(new FileInputStream(file));
            long len = file.length();
            // The length fills the upper three bytes with 1 in the low byte, so only its low 24
            // bits reach the device: a 5000-byte file gives 5000 << 8 | 1 = 0x138801.
            len = (len << 8) | 0x1;
            //length
            buf = new byte[4];
            GattUtils.writeLE(buf, 0, (int)len);
            // Recovers the byte count from the packed value: 0x138801 >> 8 = 5000.
            long length = (int)len >> 8;
            // The CRC starts at 0xFFFF; char holds it as an unsigned 16-bit value.
            l_crc = (char) 0xffff;

            // Tell the device that the transmission will start
            cptValue = null;
            write(cpt, buf);
            if (cptValue == null) {
                waitNotify(cpt, comResponseTimeout);
            }
            if((cptValue != null) && cptValue.length >= 3 && cptValue[0] == (byte)0x10 && cptValue[1] == (byte)0x01 && cptValue[2] == (byte)0x01) {
                // Now the data can be sent

                // Tell the device that the transmission will start
                cptValue = null;
                temp = new byte[]{(byte) 0x03};
                // No reply is awaited after 0x03; cptValue stays null until the end-of-data reply.
                if (!write(cpt, temp)) {
                    ret = FW_ERROR_TRANSFER_CMD_FAILED;
                    Debug.fi("", "write DFU_OPCODE_TRANSFER failed!!!");
                    return ret;
                }
                int little_sum = 0;
                temp = new byte[20];
                byte[] b;
                if(pcb != null){
                    pcb.setMax((int)length);
                }
                int percentComplete;
                long process_begin;
                int per = 0;
                Debug.fi("", "Device firmware: " + path + ", " + length + " bytes");
                process_begin = System.currentTimeMillis();
                sum = 0;
                int pkt_index = 0;
                // Leaves only by break after the final replies succeed, or by return on any
                // failure.
                while (true) {
                    // Counts bytes since the last 0x00 write. The previous chunk is added first,
                    // so with 20-byte chunks the total reaches 2000 after 100 chunks and the 0x00
                    // write goes out before chunk 101.
                    pkt_index += little_sum;
                    if (1999 < pkt_index) {
                        pkt_index = 0;
                        Debug.i("", "Insert write request to clear GKI buffer!");
                        if (!write(cpt, new byte[]{(byte) 0x00})) {
                            stopTransfer(cpt, l_crc);
                            ret = FW_ERROR_DUMMY_CMD_FAILED;
                            Debug.i("", "write DFU_OPCODE_DUMMY failed!!!");
                            return ret;
                        }
                    }

                    // read returns -1 at end of file; any result below 1 is treated as the end of
                    // the data. An empty file ends here at once, so the percentage math below
                    // never divides by a zero length.
                    little_sum = firmwareStream.read(temp, 0, temp.length);
                    if(little_sum < 1) {
                        // The end-of-data reply may already have arrived during the last packet
                        // writes, so the wait happens only when none is stored.
                        if (cptValue == null) {
                            waitNotify(cpt, comResponseTimeout);
                        }

                        if (cptValue != null && cptValue.length >= 3 && cptValue[0] == (byte) 0x10 && cptValue[1] == (byte) 0x03 && cptValue[2] == (byte) 0x01) {
                            r_crc = l_crc;
                            long current_time = System.currentTimeMillis();
                            // Bytes per millisecond, logged as KBps: 5000 bytes in 2500 ms gives
                            // 2.0.
                            float temp_per_s = (float) length / (float) (current_time - process_begin);
                            Debug.fi("", String.format("DFU transfer rate: %.1f KBps", temp_per_s));
                            // Send the CRC of the transferred data
                            temp = new byte[]{(byte) 0x04, (byte) (r_crc & (short) 0x00ff), (byte) (r_crc >> 8)};
                            cptValue = null;
                            write(cpt, temp);
                            if (cptValue == null) {
                                waitNotify(cpt, comResponseTimeout);
                            }
                            if (cptValue != null && cptValue.length >= 3 && cptValue[0] == (byte) 0x10 && cptValue[1] == (byte) 0x04 && cptValue[2] == (byte) 0x01) {
                                if (ret == FW_ERROR_NONE) {
                                    Debug.fi("", "reboot..................");
                                    // Tell the peripheral to restart
                                    cptValue = null;

                                    temp = new byte[]{(byte) 0x05};
                                    if (!write(cpt, temp)) {
                                        Debug.fi("", "Fail to issue restart command!");
                                        ret = FW_ERROR_RESTART_DEVICE_FAILED;
                                        return ret;
                                    }
                                    //wait notify ;
                                    if(cptValue == null){
                                        waitNotify(cpt, comResponseTimeout);
                                    }
                                    if(cptValue == null || cptValue.length < 3 || cptValue[0] != (byte) 0x10 || cptValue[1] != (byte) 0x05 || (cptValue[2] != (byte) 0x01)){
                                        Debug.fi("", "Fail to wait restart command response!");
                                        ret = FW_ERROR_RESTART_DEVICE_FAILED;
                                        return ret;
                                    }

                                    // On this success path ret is still FW_ERROR_NONE, so finally
                                    // keeps the subscription.
                                    refreshGatt();
                                }

                                break;
                            } else {
                                Debug.fi("", "Invalid response: " + GattUtils.bytesToHexString(cptValue));
                                ret = FW_ERROR_CRC_ERROR;
                                Debug.fi("", "Firmware CRC: " + String.format("", l_crc));
                                return ret;
                            }
                        } else {
                            Debug.fi("", "Invalid response: " + GattUtils.bytesToHexString(cptValue));
                            // A timeout or a wrong end-of-data reply sends the same CRC frame
                            // through stopTransfer before failing.
                            stopTransfer(cpt, l_crc);
                            ret = FW_ERROR_NO_TRANSFER_RESPONSE;
                            return ret;
                        }
                    }
                    // Accumulate the CRC
                    l_crc = (char) GattUtils.CRC16(l_crc, temp, 0, little_sum);
                    // Transfer remaining data to the packet receipt characteristic
                    if(little_sum < temp.length) {
                        b = new byte[little_sum];
                        System.arraycopy(temp, 0, b, 0, little_sum);
                        temp = b;
                    }
                    if (!write(pkt, temp)) {
                        Debug.i("", "write firmware data failed!!!");
                        stopTransfer(cpt, l_crc);
                        ret = FW_ERROR_WRITE_DATA_FAILED;
                        return ret;
                    }

                    sum += little_sum;
                    percentComplete = (sum * 100) / (int) length;
                    // A report is sent whenever sum * 100 exceeds per * length. With length 5000
                    // and per 0, sum 40 gives 0 < 4000, so report(40) runs and per becomes
                    // 40*100/5000 = 0.
                    if(per * (int)length < sum * 100){
                        per = percentComplete;
                        Debug.i("", "transfer sum:" + sum);

                        if(pcb != null){
                            pcb.report(sum);
                        }
                    }
                }
            }
            else {
                //response
                Debug.fi("", "Invalid response: " + GattUtils.bytesToHexString(cptValue) + ",lenght:" + (cptValue == null ? 0 : cptValue.length));
                // Reached when the start reply is missing after the timeout or does not begin 10
                // 01 01.
                ret = FW_ERROR_NO_START_RESPONSE;
                return ret;
            }
        } catch (Exception e) {
            Debug.fi("", "exception happend!!");
            ret = FW_ERROR_OTHER;
            return ret;
        } finally {
            if (firmwareStream != null) {
                try {
                    firmwareStream.close();
                } catch (IOException e) {
                    Debug.fi("", "Fail to operate on the firmware file");
                }
            }
            // The control-point subscription is removed on every failure and kept only after a
            // full success.
            if (cpt != null && ret != FW_ERROR_NONE) {
                unregisterNotification(cpt);
            }
        }
        return ret;
    }

    /**
     * Shared by the notification callback, which sets it, and the upgrade worker, which clears it
     * before each command and reads it after each wait.
     */
    private byte[] cptValue = null;

    /**
     * Sends the same 0x04 + CRC frame as the final check, low byte then high byte, and waits for
     * no reply.
     */
    private void stopTransfer(BluetoothGattCharacteristic cpt, int l_crc){
        byte []temp = new byte[]{(byte) 0x04, (byte) (l_crc & (short) 0x00ff), (byte) (l_crc >> 8)};
        write(cpt, temp);
    }

    /**
     * Blocks for up to timeout ms on ch's monitor and returns on notify, on timeout or on
     * interrupt; an interrupt is only printed, so callers must re-check cptValue afterwards.
     */
    public void waitNotify(BluetoothGattCharacteristic ch, int timeout){
        synchronized (ch){
            try {
                // checked under the lock the reply's notify takes, so a reply that came after the
                // caller's check is not waited for
                if (cptValue == null) {
                    ch.wait(timeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void refreshGatt(){
        Debug.i("", "refreshGatt");
        try {
            final Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
            refresh.invoke(m_Gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
