/*
 * Talks to the band through the MiLi GATT service. init() creates a pipe, looks up every
 * characteristic, registers four notification handlers and reads the device info; cleanup() undoes
 * this. Commands are short byte arrays written to the control point. Status, step and battery
 * notifications are decoded in their handlers and passed to the callbacks given to initCallbacks.
 * Activity records take a second path: indication bytes are pushed into a pipe that getActivities
 * reads on the caller's thread. Device info is cached after the first good read and feeds
 * setUserInfo and the firmware tasks.
 */
package com.normezo.test.bluetooth.profile.mili;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.profile.base.BatteryInfo;
import com.normezo.test.utils.API;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * D150 (MiLi) profile. The protocol is the one Mili1aProfile speaks; the status callback takes
 * only the STATUS and is never handed null.
 */
public class MiLiProfile extends GattPeripheral implements IMiLiProfile
{
    private final static String TAG = "MiLiProfile";
    
    /**
     * The only record type getActivities accepts as the first byte of each fragment. Any other
     * byte ends the fetch with null.
     */
    private static final byte DATA_TYPE_UNIT_MINUTE = 1;
    
    /**
     * Argument of COMMAND_SEND_NOTIFICATION when nudge() is called.
     */
    private static final byte NOTIFICATION_TYPE_NUDGE = 1;
    
    // Control point commands
    private static final byte COMMAND_SET_REALTIME_STEPS_NOTIFICATION = 0x03;
    /**
     * Every control point write below starts with one of these command bytes. This class checks
     * only the write result, never a reply on the control point.
     */
    private static final byte COMMAND_SET_TIMER = 0x04;
    private static final byte COMMAND_SET_FITNESS_GOAL = 0x05;
    private static final byte COMMAND_FETCH_DATA = 0x06;
    private static final byte COMMAND_SEND_FIRMWARE_INFO = 0x07;
    private static final byte COMMAND_SEND_NOTIFICATION = 0x08;
    private static final byte COMMAND_FACTORY_RESET = 0x09;
    private static final byte COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE = 0x0a;
    private static final byte COMMAND_SYNC = 0x0b;
    private static final byte COMMAND_REBOOT = 0x0c;
    private static final byte COMMAND_SET_COLOR_THEME = 0x0e;
    private static final byte COMMAND_SET_WEAR_LOCATION = 0x0f;
    
    // Test characteristic commands
    private static final byte TEST_SELFTEST = 0x02;
    
    // Mili Service
    private BluetoothGattCharacteristic m_CharDeviceInfo = null;
    
    private BluetoothGattCharacteristic m_CharNotification = null;
    
    private BluetoothGattCharacteristic m_CharUserInfo = null;
    
    private BluetoothGattCharacteristic m_CharControlPoint = null;
    
    private BluetoothGattCharacteristic m_CharRealtimeSteps = null;
    
    private BluetoothGattCharacteristic m_CharActivityData = null;
    
    private BluetoothGattCharacteristic m_CharFirmwareData = null;
    
    private BluetoothGattCharacteristic m_CharDateTime = null;
    
    private BluetoothGattCharacteristic m_CharBattery = null;
    
    private BluetoothGattCharacteristic m_CharTest = null;
    
    /**
     * Read end of the activity pipe. getActivities parses fragments from it and blocks in read()
     * until the indication handler has written enough bytes.
     */
    private PipedInputStream m_DataSourceInputStream = null;
    
    /**
     * Write end, fed by the activity data indication handler. It is replaced together with the
     * read end at the start of each getActivities call.
     */
    private PipedOutputStream m_DataSourceOutputStream = null;
    
    /**
     * One shared instance. sendFirmwareData sets total to the image length and raises progress per
     * write, and resetFirmwareUpdatingProgress sets total to -1. getFirmwareUpdatingProgress
     * returns the object itself, so a poller sees each change.
     */
    private final Progress m_FirmwareUpdatingProgress = new Progress();
    
    /**
     * Shared the same way for activity sync. total is -1 until the first fragment header sets it,
     * and progress counts the records read over all fragments of one fetch.
     */
    private final Progress m_ActivitySyncingProgress = new Progress();
    
    /**
     * Set only by a device info read that passes the CRC check, and cleared in cleanup. After one
     * good read per connection, no further read is made.
     */
    private DeviceInfo m_DeviceInfo = null;
    
    /*********************************************************************************************************************************************************
     ***** CALLBACKS *****************************************************************************************************************************************
     *********************************************************************************************************************************************************/
    
    private final IGattCallback.IInitializationCallback m_InitCB;

    private IStatusChangeCallback m_StatusCB = null;
    
    private IRealtimeStepsChangeCallback m_StepsCB = null;
    
    private IBatteryChangeCallback m_BatteryCB = null;
    
    /**
     * Realtime step notifications that arrive while this is false are only logged.
     */
    private boolean m_enableRealtimeStepNotification = false;
    
    /*********************************************************************************************************************************************************
     * MiLi Profile Interface
     *********************************************************************************************************************************************************/
    
    public MiLiProfile(Context context, BluetoothDevice device, IGattCallback.IConnectionStateChangeCallback connCB, IGattCallback.IInitializationCallback initCB) {
        // initCB is kept for init(), which reports success or failure through it.
        super(context, device, connCB);
        
        Catlog.TRACE_CALL(context, device, connCB, initCB);
        Catlog.ASSERT(initCB != null, "initCB == null");
        
        m_InitCB = initCB;
    }
    
    /**
     * init callbacks, any of them may be null
     * 
     * @param statusCB status notification callback
     * @param stepsCB realtime steps notification callback
     * @param batteryCB battery notification callback
     */
    public void initCallbacks(IStatusChangeCallback statusCB, IRealtimeStepsChangeCallback stepsCB, IBatteryChangeCallback batteryCB) {
        Catlog.TRACE_CALL(statusCB, stepsCB, batteryCB);
        Catlog.ASSERT(statusCB != null, "statusCB == null");
        Catlog.ASSERT(stepsCB != null, "stepsCB == null");
        Catlog.ASSERT(batteryCB != null, "batteryCB == null");
        
        // Stored as given. Each notification handler checks its callback for null before calling
        // it, so an event that arrives before this call is dropped.
        m_StatusCB = statusCB;
        m_StepsCB = stepsCB;
        m_BatteryCB = batteryCB;
    }
    
    @Override
    public final boolean init() {
        Catlog.TRACE_CALL();

        // The pipe is built before the handlers are registered, so activity bytes have somewhere
        // to go. The handler drops them while the field is null.
        m_DataSourceInputStream = new PipedInputStream();
        m_DataSourceOutputStream = new PipedOutputStream();
        try {
            m_DataSourceOutputStream.connect(m_DataSourceInputStream);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        
        // initialize characteristics/connections
        boolean ret = initCharacteristics();
        Catlog.ASSERT(ret, "initCharacteristics()");
        
        if (ret) {
            // getDeviceInfo caches only a valid read, so the nested call reads the characteristic
            // a second time. init fails only if both reads fail.
            if (getDeviceInfo() == null) {
                if (getDeviceInfo() == null) {
                    ret = false;
                }
            }
        }
        
        if (ret) {
            Debug.i(TAG, "INIT SUCCESS");
            Catlog.INFO("=================================================");
            Catlog.INFO("============= INITIALIZATION SUCCESS ============");
            Catlog.INFO("=================================================");
            // onSuccess comes before the true return. onFailed is called on both later false
            // paths, but not when connecting the pipe fails.
            if (m_InitCB != null) {
                m_InitCB.onSuccess();
            }
            
            return true;
        }
        else {
            Debug.i(TAG, "INIT FAILED");
            Catlog.ERROR("=================================================");
            Catlog.ERROR("============= INITIALIZATION FAILED =============");
            Catlog.ERROR("=================================================");
            if (m_InitCB != null) {
                m_InitCB.onFailed();
            }
            
            return false;
        }
    }
    
    /**
     * Fills every characteristic field and registers the notification handlers, returning false at
     * the first missing item; fields found before it stay set. Property checks only go to
     * Catlog.ASSERT and never end the method.
     */
    @TargetApi(18)
    @Override
    protected boolean initCharacteristics() {
        Catlog.TRACE_CALL();
        
        // check services
        BluetoothGattService service = getService(UUID_SERVICE_MILI_SERVICE);
        // Without the service, no characteristic field is touched.
        Catlog.ASSERT(service != null, "service == null");
        if (service == null) return false;
        
        // check characteristics
        m_CharDeviceInfo = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_INFO);
        Catlog.ASSERT(m_CharDeviceInfo != null, "m_CharDeviceInfo == null");
        if (m_CharDeviceInfo == null) return false;
        Catlog.ASSERT((m_CharDeviceInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceInfo: NO PROPERTY_READ");
        
        m_CharNotification = service.getCharacteristic(UUID_CHARACTERISTIC_NOTIFICATION);
        Catlog.ASSERT(m_CharNotification != null, "m_CharNotification == null");
        if (m_CharNotification == null) return false;
        Catlog.ASSERT((m_CharNotification.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharNotification: NO PROPERTY_NOTIFY");
        
        m_CharUserInfo = service.getCharacteristic(UUID_CHARACTERISTIC_USER_INFO);
        Catlog.ASSERT(m_CharUserInfo != null, "m_CharUserInfo == null");
        if (m_CharUserInfo == null) return false;
        Catlog.ASSERT((m_CharUserInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharUserInfo: NO PROPERTY_WRITE");
        
        m_CharControlPoint = service.getCharacteristic(UUID_CHARACTERISTIC_CONTROL_POINT);
        Catlog.ASSERT(m_CharControlPoint != null, "m_CharControlPoint == null");
        if (m_CharControlPoint == null) return false;
        Catlog.ASSERT((m_CharControlPoint.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharControlPoint: NO PROPERTY_WRITE");
        
        m_CharRealtimeSteps = service.getCharacteristic(UUID_CHARACTERISTIC_REALTIME_STEPS);
        Catlog.ASSERT(m_CharRealtimeSteps != null, "m_CharRealtimeSteps == null");
        if (m_CharRealtimeSteps == null) return false;
        Catlog.ASSERT((m_CharRealtimeSteps.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharRealtimeSteps: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharRealtimeSteps.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharRealtimeSteps: NO PROPERTY_NOTIFY");
        
        m_CharActivityData = service.getCharacteristic(UUID_CHARACTERISTIC_ACTIVITY_DATA);
        Catlog.ASSERT(m_CharActivityData != null, "m_CharActivityData == null");
        if (m_CharActivityData == null) return false;
        Catlog.ASSERT((m_CharActivityData.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0, "m_CharActivityData: NO PROPERTY_INDICATE");
        
        m_CharFirmwareData = service.getCharacteristic(UUID_CHARACTERISTIC_FIRMWARE_DATA);
        Catlog.ASSERT(m_CharFirmwareData != null, "m_CharFirmwareData == null");
        if (m_CharFirmwareData == null) return false;
        Catlog.ASSERT((m_CharFirmwareData.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0, "m_CharFirmwareData: NO PROPERTY_WRITE_NO_RESPONSE");
        
        m_CharDateTime = service.getCharacteristic(UUID_CHARACTERISTIC_DATE_TIME);
        Catlog.ASSERT(m_CharDateTime != null, "m_CharDateTime == null");
        if (m_CharDateTime == null) return false;
        Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDateTime: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDateTime: NO PROPERTY_WRITE");
        
        m_CharBattery = service.getCharacteristic(UUID_CHARACTERISTIC_BATTERY);
        Catlog.ASSERT(m_CharBattery != null, "m_CharBattery == null");
        if (m_CharBattery == null) return false;
        Catlog.ASSERT((m_CharBattery.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharBattery: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharBattery.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharBattery: NO PROPERTY_NOTIFY");
        
        m_CharTest = service.getCharacteristic(UUID_CHARACTERISTIC_TEST);
        Catlog.ASSERT(m_CharTest != null, "m_CharTest == null");
        if (m_CharTest == null) return false;
        Catlog.ASSERT((m_CharTest.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharTest: NO PROPERTY_WRITE");
        
        // register characteristic notifications
        boolean ret = registerNotification(m_CharNotification, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                Catlog.ASSERT((value != null) && (value.length == 1), "value.length != 1");
                if ((value == null) || (value.length < 1)) return;
                // Only the first byte is used, read unsigned, so a longer value gets past the
                // length check.
                int v = value[0] & 0xff;
                Debug.i(TAG, "value = " + v);
                STATUS status = STATUS.of(v);
                Catlog.INFO("==============================================================");
                Catlog.INFO("========== NOTIFICATION STATUS CHANGED :" + status + "==========");
                Catlog.INFO("==============================================================");
                // codes without a STATUS constant (4, 13-27, 0xEF...) are only logged, the
                // callback never gets null
                if (status == null) {
                    Catlog.WARN("UNKNOWN STATUS: " + v);
                    return;
                }
                Catlog.ASSERT(m_StatusCB != null, "m_StatusCB == null");
                if (m_StatusCB != null) {
                    Debug.i(TAG, "m_StatusCB.onChanged(status):" + status + ":" + v);
                    m_StatusCB.onChanged(status);
                }
            }
        });
        Catlog.ASSERT(ret, "registerNotification()");
        // A failed registration skips the remaining ones, so later characteristics get no handler
        // and init fails.
        if (!ret) return false;
        
        ret = registerNotification(m_CharRealtimeSteps, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                Catlog.ASSERT((value != null) && (value.length == 2), "value.length != 2");
                if ((value == null) || (value.length < 2)) return;
                // Two bytes, low byte first: the value {0x10, 0x27} gives 0x2710 = 10000 steps.
                int steps = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
                Catlog.DEBUG("RealtimeSteps: " + steps);
                // The callback fires only after enableRealtimeStepNotification(true). Otherwise
                // the value is logged and dropped.
                if ((m_StepsCB != null) && m_enableRealtimeStepNotification) {
                    m_StepsCB.onRealtimeStepsChanged(steps);
                }
            }
        });
        Catlog.ASSERT(ret, "registerNotification()");
        if (!ret) return false;
        
        ret = registerNotification(m_CharActivityData, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                if ((value == null) || (m_DataSourceOutputStream == null)) return;
                try {
                    // Forwards raw bytes without parsing. PipedOutputStream blocks while the pipe
                    // buffer is full until getActivities reads, and an IOException such as a
                    // closed pipe is only printed.
                    m_DataSourceOutputStream.write(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        Catlog.ASSERT(ret, "registerNotification()");
        if (!ret) return false;
        
        ret = registerNotification(m_CharBattery, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                Catlog.ASSERT((value != null) && (value.length == 10), "value.length != 10");
                if ((value == null) || (value.length < 10)) return;
                // Only byte 9 is decoded here. A null result from BATTERY.of skips the callback.
                BATTERY status = BATTERY.of(value[9]);
                Catlog.INFO("=================================================");
                Catlog.INFO("============ BATTERY STATUS CHANGED =============");
                Catlog.INFO("=================================================");
                if ((m_BatteryCB != null) && (status != null)) {
                    m_BatteryCB.onChanged(status);
                }
            }
        });
        Catlog.ASSERT(ret, "registerNotification()");
        if (!ret) return false;
        
        return true;
    }
    
    /**
     * Runs this profile's teardown before the one in GattPeripheral. Notifications are turned off
     * for each characteristic that was found, the pipes are closed and the cached device info is
     * dropped.
     */
    @Override
    protected final void cleanup() {
        Catlog.TRACE_CALL();
        
        if (m_CharNotification != null) unregisterNotification(m_CharNotification);
        if (m_CharRealtimeSteps != null) unregisterNotification(m_CharRealtimeSteps);
        if (m_CharActivityData != null) unregisterNotification(m_CharActivityData);
        if (m_CharBattery != null) unregisterNotification(m_CharBattery);
        
        try {
            // Both ends are closed only when both exist. An exception on the first close skips the
            // second.
            if ((m_DataSourceInputStream != null) && (m_DataSourceOutputStream != null)) {
                m_DataSourceInputStream.close();
                m_DataSourceOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Dropping the cache makes the next getDeviceInfo read the band again, so a later init
        // checks fresh data.
        m_DeviceInfo = null;
        
        super.cleanup();
    }
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    
    /**
     * MiLi Protocol Level 1: Sync
     * 
     * @return success or not
     */
    private boolean sync() {
        Debug.TRACE();
        
        // Called by sendFirmwareData after every 1000 bytes and after the last packet.
        return write(m_CharControlPoint, new byte[] { COMMAND_SYNC });
    }
    
    /**
     * MiLi Protocol Level 1: Set Date and Time
     * 
     * @param cal calendar
     * @return success or not
     */
    private boolean setDateTime(Calendar cal) {
        Catlog.TRACE_CALL(cal);
        
        // Year is stored as an offset from 2000, and month keeps Calendar's 0-based value, so a
        // calendar in March sends month 2. The six trailing 0xff bytes fill the 12-byte value.
        byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
        byte month = (byte) cal.get(Calendar.MONTH);
        byte date = (byte) cal.get(Calendar.DATE);
        byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) cal.get(Calendar.MINUTE);
        byte second = (byte) cal.get(Calendar.SECOND);
        
        return write(m_CharDateTime, new byte[] {
                year, month, date,              // yyyy-MM-dd
                hour, minute, second,           // hh:mm:ss
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff
        });
    }

    /**
     * MiLi Protocol Level 1: Send Notification 
     * 
     * @param notificationType notification type
     * @return success or not
     */
    private boolean sendNotification(byte notificationType) {
        Catlog.TRACE_CALL(notificationType);
        
        // Two bytes, the command then the type: nudge sends {0x08, 1}.
        return write(m_CharControlPoint, new byte[] { COMMAND_SEND_NOTIFICATION, notificationType });
    }
    
    /**
     * MiLi Protocol Level 1: Confirm Activity Data
     * 
     * @param lastTimeStamp last timeStamp
     * @param stepCount data length
     * @return success or not
     */
    private boolean confirmActivityDataTransferComplete(Calendar lastTimeStamp, int stepCount) {
        Catlog.TRACE_CALL(lastTimeStamp, stepCount);
        
        // Echoes the fragment's timestamp in the same encoding as setDateTime, plus the record
        // count low byte first. parseActivityData sends it before the next fragment is read.
        byte year = (byte) (lastTimeStamp.get(Calendar.YEAR) - 2000);
        byte month = (byte) lastTimeStamp.get(Calendar.MONTH);
        byte date = (byte) lastTimeStamp.get(Calendar.DATE);
        byte hour = (byte) lastTimeStamp.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) lastTimeStamp.get(Calendar.MINUTE);
        byte second = (byte) lastTimeStamp.get(Calendar.SECOND);
        
        return write(m_CharControlPoint, new byte[] {
                COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE,
                year, month, date,              // yyyy-MM-dd
                hour, minute, second,           // hh:mm:ss
                (byte) (stepCount & 0xff),      // length
                (byte) ((stepCount >> 8) & 0xff)
        });
    }
    
    /**
     * Parse ActivityDataFragment
     * 
     * @return activity data, null if the confirmation failed
     */
    private ActivityDataFragment parseActivityData() throws IOException {
        // The fragment header is 10 bytes: six timestamp bytes, then totalLen and count, each two
        // bytes low first. count records of three bytes follow. Every read() blocks until the
        // indication handler supplies the byte.
        Catlog.TRACE_CALL();
        // timestamp
        int year = m_DataSourceInputStream.read() + 2000;
        int month = m_DataSourceInputStream.read();
        int day = m_DataSourceInputStream.read();
        int hour = m_DataSourceInputStream.read();
        int minute = m_DataSourceInputStream.read();
        int second = m_DataSourceInputStream.read();
        // Month is passed as received, so it is taken as Calendar's 0-based month, matching what
        // setDateTime sends.
        Calendar timestamp = new GregorianCalendar(year, month, day, hour, minute, second);
        Catlog.DEBUG("timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));
        // totalLen
        int totalLen = (m_DataSourceInputStream.read() & 0xff) |
                       ((m_DataSourceInputStream.read() & 0xff) << 8);
        Catlog.DEBUG("totalLen: " + totalLen);
        // totalLen is used only as the progress total. The loop length comes from count.
        m_ActivitySyncingProgress.total = totalLen;
        // len (as datapoint count)
        int count = (m_DataSourceInputStream.read() & 0xff) |
                    ((m_DataSourceInputStream.read() & 0xff) << 8);
        Catlog.DEBUG("len: " + count);
        
        // data
        List<ActivityData> data = new ArrayList<ActivityData>(count);
        for (int i = 0; i < count; i++) {
            byte category = (byte) m_DataSourceInputStream.read();
            byte intensity = (byte) m_DataSourceInputStream.read();
            byte steps = (byte) m_DataSourceInputStream.read();
            // The wire order is category, intensity, steps, but the constructor takes intensity,
            // steps, category.
            data.add(new ActivityData(intensity, steps, category));
            // Progress is not reset between fragments. A fragment with count 0 reads no records
            // and is still confirmed; getActivities uses it as the end mark.
            ++m_ActivitySyncingProgress.progress;
        }
        
        // confirm activityDataTransfer complete
        if (!confirmActivityDataTransferComplete(timestamp, count)) return null;
        
        // return fragment
        return new ActivityDataFragment(timestamp, data);
    }
    
    /**
     * Send firmware info to device
     * 
     * @param oldver original version code
     * @param newver updating to version code
     * @param len firmware data length
     * @param crc crc
     * @return success or not
     */
    public boolean sendFirmwareInfo(int oldver, int newver, int len, int crc) {
        // Sends 14 bytes: the command, then oldver and newver as four bytes each, low first. Only
        // the low 16 bits of len and crc follow, low first, then a trailing 0, so an image over
        // 65535 bytes sends its length modulo 65536.
        Catlog.TRACE_CALL(oldver, newver, len, crc);
        
        return write(m_CharControlPoint, new byte[] {
                COMMAND_SEND_FIRMWARE_INFO,
                (byte) oldver, (byte) (oldver >> 8), (byte) (oldver >> 16), (byte) (oldver >> 24),     // oldver
                (byte) newver, (byte) (newver >> 8), (byte) (newver >> 16), (byte) (newver >> 24),     // newver
                (byte) len, (byte) (len >> 8),                                                         // length
                (byte) crc, (byte) (crc >> 8),                                                         // crc
                (byte) 0
        });
    }
    
    /**
     * Send firmware binary data to device, in 20-byte packets with a sync every 1000 bytes.
     * The firmware updating progress follows the bytes written.
     * 
     * @param data firmware data
     * @return success or not
     */
    public boolean sendFirmwareData(byte[] data) {
        Debug.TRACE();
        
        Debug.ASSERT_NOT_NULL(data);
        if (data == null) return false;
        
        int len = data.length;
        // Integer division: len 1005 gives 50 full packets (1000 bytes) and a 5-byte tail that is
        // sent after the loop.
        int totalPackets = len / 20;
        Debug.DEBUG("totalPackets = " + totalPackets);
        int transferedPackets = 0;

        m_FirmwareUpdatingProgress.total = len;
        // total is set before any write, so a poller sees the image size from the first packet. An
        // early false return leaves the partial progress in place.
        m_FirmwareUpdatingProgress.progress = 0;
        for (int i = 0; i < totalPackets; i++) {
            byte[] packet = new byte[20];
            for (int j = 0; j < 20; j++) {
                packet[j] = data[i * 20 + j];
            }
            
            // Each packet goes to the firmware data characteristic, which init checks for
            // write-without-response.
            boolean ret = write(m_CharFirmwareData, packet);
            Debug.ASSERT_TRUE(ret);
            if (!ret) return false;
            m_FirmwareUpdatingProgress.progress += 20;
            Debug.i(TAG, "m_FirmwareUpdatingProgress.progress : " + m_FirmwareUpdatingProgress.progress + "/" + m_FirmwareUpdatingProgress.total);
            transferedPackets += 20;
            
            // transferedPackets advances by 20 per packet, so sync() goes out after every 50
            // packets. Its return value is ignored.
            if (transferedPackets >= 1000) {
                sync();
                transferedPackets = 0;
            }
        }
        
        // A tail shorter than 20 bytes is written as its own short packet.
        if (len % 20 != 0) {
            byte[] last = new byte[len % 20];
            for (int i = 0; i < (len % 20); i++) {
                last[i] = data[totalPackets * 20 + i];
            }

            boolean ret = write(m_CharFirmwareData, last);
            Debug.ASSERT_TRUE(ret);
            if (!ret) return false;
            m_FirmwareUpdatingProgress.progress += (len % 20);
            Debug.i(TAG, "m_FirmwareUpdatingProgress.progress : " + m_FirmwareUpdatingProgress.progress + "/" + m_FirmwareUpdatingProgress.total);
        }
        
        // A final sync follows the last packet even when the loop has just synced; a 1000-byte
        // image, for example, gets two in a row.
        sync();
        Debug.DEBUG("transferFirmwareData: complete");
        return true;
    }
    
    public void resetFirmwareUpdatingProgress() {
        // A total of -1 marks no upload in progress, the same value getActivities uses for an
        // unknown activity total.
        m_FirmwareUpdatingProgress.total = -1;
        m_FirmwareUpdatingProgress.progress = 0;
    }
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    // public
    
    /**
     * get activities
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public List<ActivityDataFragment> getActivities() {
        Catlog.TRACE_CALL();
        
        // re-init
        List<ActivityDataFragment> fragments = new ArrayList<ActivityDataFragment>();
        // Each fetch starts on a new pipe, so bytes left from an earlier fetch are discarded. The
        // indication handler writes to whichever output stream the field holds at that moment.
        try {
            if (m_DataSourceInputStream != null) {
                m_DataSourceInputStream.close();
            }
            if (m_DataSourceOutputStream != null) {
                m_DataSourceOutputStream.close();
            }
            
            m_DataSourceInputStream = new PipedInputStream();
            m_DataSourceOutputStream = new PipedOutputStream();
            m_DataSourceInputStream.connect(m_DataSourceOutputStream);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        // fetch
        boolean ret = write(m_CharControlPoint, new byte[] { COMMAND_FETCH_DATA });
        Catlog.ASSERT(ret, "write()");
        if (!ret) return null;
        
        // Reset after the fetch command is written. total stays -1 until parseActivityData reads
        // the first header.
        m_ActivitySyncingProgress.total = -1;
        m_ActivitySyncingProgress.progress = 0;
        
        byte dataType;
        ActivityDataFragment fragment;
        try {
            do {
                // read() returns -1 at end of stream, and the byte cast keeps it -1. That fails
                // the type check and is logged as an unexpected end, and every wrong type returns
                // null.
                dataType = (byte) m_DataSourceInputStream.read();
                Catlog.ASSERT(dataType == DATA_TYPE_UNIT_MINUTE, "dataType (" + dataType + ") != DATA_TYPE_UNIT_MINUTE");
                if (dataType != DATA_TYPE_UNIT_MINUTE) {
                    Catlog.ERROR("INVALID DATA TYPE: " + dataType);
                    if (dataType == -1) {
                        Catlog.ERROR("UNEXPECTED 'EOF' DETECTED");
                    }
                    return null;
                }
                // Fragments are read one after another until one has no records. That empty
                // fragment is still added, so a successful list always ends with it. Any failure
                // returns null and drops the fragments already read.
                fragment = parseActivityData();
                Catlog.ASSERT(fragment != null, "fragment == null");
                if (fragment == null) return null;
                fragments.add(fragment);
            } while (!fragment.data.isEmpty());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        return fragments;
    }
    
    /**
     * get activity syncing progress 
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public Progress getActivitySyncingProgress() {
        Catlog.TRACE_CALL();
        
        return m_ActivitySyncingProgress;
    }

    /**
     * Update device's firmware
     * 
     * @param oldver original version code
     * @param newver updating to version code
     * @param crc crc
     * @param data firmware data
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean updateFirmware(int oldver, int newver, int crc, byte[] data) {
        // Synchronous form of the firmware tasks' flow: info, then data, then one read of the
        // notification characteristic instead of waiting for a notification. Only a single byte
        // equal to FIRMWARE_UPDATE_SUCCESS counts as success.
        Catlog.TRACE_CALL(oldver, newver, crc, data);
        
        Catlog.ASSERT(data != null, "data == null");
        if (data == null) return false;
        
        boolean ret = sendFirmwareInfo(oldver, newver, data.length, crc);
        Catlog.ASSERT(ret, "sendFirmwareInfo()");
        if (!ret) return false;
        
        ret = sendFirmwareData(data);
        Catlog.ASSERT(ret, "sendFirmwareData()");
        if (!ret) return false;
        
        // Read directly, so it sees whatever status the characteristic holds at that moment.
        byte[] status = read(m_CharNotification);
        Catlog.ASSERT(status != null, "status == null");
        if ((status == null) || (status.length < 1)) return false;
        Catlog.ASSERT(status.length == 1, "status.length (" + status.length + ") != 1");
        Catlog.ASSERT((status[0] & 0xff) == STATUS.FIRMWARE_UPDATE_SUCCESS.value(), "status[0] != FIRMWARE_UPDATE_SUCCESS: " + status[0]);
        if ((status[0] & 0xff) != STATUS.FIRMWARE_UPDATE_SUCCESS.value()) return false;
        
        return true;
    }
    
    /**
     * get firmware updating progress, never null
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public Progress getFirmwareUpdatingProgress() {
        Catlog.TRACE_CALL();
        Debug.i(TAG, "Progress: " + m_FirmwareUpdatingProgress.progress);
        
        return m_FirmwareUpdatingProgress;
    }

    /**
     * MiLi Protocol Level 1(DeviceInfo): Get Device Info
     * 
     * @return device info, null on read or CRC failure
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public DeviceInfo getDeviceInfo() {
        Catlog.TRACE_CALL();

        // Returns the cached object, so later calls skip both the read and the CRC check.
        if (m_DeviceInfo != null) return m_DeviceInfo;
        
        byte[] deviceInfo = read(m_CharDeviceInfo);
        Catlog.ASSERT(deviceInfo != null, "deviceInfo == null");
        if (deviceInfo == null) return null;
        Catlog.ASSERT(deviceInfo.length == 16, "deviceInfo.length (" + deviceInfo.length + ") != 16");
        if (deviceInfo.length < 16) return null;
        // The check byte 7 must equal CRC8 of bytes 0-6 XORed with byte 3. A mismatch returns null
        // and leaves the cache empty, so the next call reads again.
        int crc8 = Utils.CRC8(new byte[] { deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], deviceInfo[6] });
        crc8 = crc8 ^ (deviceInfo[3] & 0xFF);
        Catlog.ASSERT(crc8 == (deviceInfo[7] & 0xff), "expected crc8: " + (deviceInfo[7] & 0xff) + ", " + crc8);
        if (crc8 != (deviceInfo[7] & 0xff)) {
            Catlog.WARN("DeviceInfo CRC verification failed");
            return null;
        }
        
        // bytes 0-6 as 14 hex digits; DeviceInfo reads feature, appearance and hardware version
        // from digits 8-13
        String deviceID = String.format("%02X%02X%02X%02X%02X%02X%02X", deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], deviceInfo[6]);
        // Bytes 8-11 and 12-15 are each decoded by Utils.bytesToInt.
        int profileVersion  = Utils.bytesToInt(deviceInfo, 8);
        int firmwareVersion = Utils.bytesToInt(deviceInfo, 12);
        
        // Cached before return, so later callers get this same object.
        m_DeviceInfo = new DeviceInfo(deviceID, profileVersion, firmwareVersion);
        Debug.i(TAG, "m_DeviceInfo = " + m_DeviceInfo);
        return m_DeviceInfo;
    }
    
    /**
     * MiLi Protocol Level 1(Authenticate): Set User info, Set DateTime 
     * 
     * @param userInfo user Info
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean authenticate(UserInfo userInfo) {
        Catlog.TRACE_CALL(userInfo);
        
        // Writes the user record first, then the phone's current time. A failed user write skips
        // the time write.
        boolean ret = setUserInfo(userInfo);
        Catlog.ASSERT(ret, "setUserInfo()");
        if (!ret) return false;
        
        ret = setDateTime(Calendar.getInstance());
        Catlog.ASSERT(ret, "setDateTime()");
        if (!ret) return false;
        
        return true;
    }
    
    /**
     * MiLi Protocol Level 1(UserInfo): Set User info
     * 
     * @param userInfo user info
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setUserInfo(UserInfo userInfo) {
        Catlog.TRACE_CALL(userInfo);
        
        Catlog.ASSERT(userInfo != null, "userInfo == null");
        // A null userInfo returns false before any read or write.
        if (userInfo == null) return false;
        
        // The 20-byte record holds the uid, low byte first, in 0-3 and gender, age, height and
        // weight in 4-7. Byte 8 is a type byte, 9-10 take the low bytes of feature and appearance,
        // the alias starts at 11, and a checksum sits in 19.
        byte[] data = new byte[20];
        data[0] = (byte) (userInfo.uid & 0xff);
        data[1] = (byte) ((userInfo.uid >> 8) & 0xff);
        data[2] = (byte) ((userInfo.uid >> 16) & 0xff);
        data[3] = (byte) ((userInfo.uid >> 24) & 0xff);
        data[4] = userInfo.gender;
        data[5] = userInfo.age;
        data[6] = userInfo.height;
        data[7] = userInfo.weight;
        Catlog.ASSERT(userInfo.alias != null, "userInfo.alias == null");
        Catlog.ASSERT((userInfo.alias == null) || (userInfo.alias.length <= 11), "userInfo.alias.length SHOULD <= 11");
        // Needs device info for bytes 8-10. Without it, the record is not written.
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo == null) {
            Debug.fi(TAG, "getDeviceInfo return null in setUserInfo function!!!");
            return false;
        }
        // Firmware below the threshold gets 0 in byte 8 instead of userInfo.type. The comparison
        // uses the cached firmwareVersion.
        if (deviceInfo.firmwareVersion >= 16779599)
        {
            data[8] = userInfo.type;
        }
        else
        {
            data[8] = 0;
        }
        data[9] = (byte) (deviceInfo.feature & 0xff);
        data[10] = (byte) (deviceInfo.appearance & 0xff);
        if (userInfo.alias != null) {
            // At most 9 alias bytes are copied, to positions 11-19. A shorter alias leaves the
            // rest 0.
            int len = (userInfo.alias.length > 9) ? 9 : userInfo.alias.length;
            for (int i = 0; i < len; i++) {
                data[11 + i] = userInfo.alias[i];
            }
        }

        //crc
        byte[] crctmp = new byte[19];
        // The checksum covers bytes 0-18 and is written after the alias copy, so byte 19 always
        // ends up holding it.
        for (int i = 0; i < 19; i++)
        {
            crctmp[i] = data[i];
        }
        int crc = Utils.CRC8(crctmp);
        String deviceMac = getDevice().getAddress();
        // The last two characters of the device address are read as hex: an address ending in "7F"
        // gives 0x7F, which is XORed into the CRC8.
        int masterKey = Integer.decode("0x" + deviceMac.substring(deviceMac.length() - 2));
        data[19] = (byte) (crc ^ masterKey);
        return write(m_CharUserInfo, data);
    }
    
    /**
     * MiLi Protocol Level 2: Set Timer
     * 
     * @param index timer index
     * @param enable disable/enable
     * @param timeStamp trigger DateTime
     * @param nudgeCount
     * @param dow day of week
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setTimer(byte index, byte enable, Calendar timeStamp, byte nudgeCount, byte dow)
    {
        Catlog.TRACE_CALL(index, enable, timeStamp, nudgeCount, dow);
        
        // Sends an 11-byte command: index and enable, then the timestamp encoded as in
        // setDateTime, then nudgeCount and dow.
        byte year = (byte) (timeStamp.get(Calendar.YEAR) - 2000);
        byte month = (byte) timeStamp.get(Calendar.MONTH);
        byte date = (byte) timeStamp.get(Calendar.DATE);
        byte hour = (byte) timeStamp.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) timeStamp.get(Calendar.MINUTE);
        byte second = (byte) timeStamp.get(Calendar.SECOND);

        return write(m_CharControlPoint, new byte[] {
                COMMAND_SET_TIMER, index, enable, year, month, date, hour, minute, second, nudgeCount, dow 
        });
    }
    
    /**
     * MiLi Protocol Level 2: Set Goal
     * 
     * @param type goal type
     * @param value goal value, sent as 16 bits little-endian
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setGoal(byte type, int value) {
        Catlog.TRACE_CALL(type, value);
        
        // Only the low 16 bits of value are sent, low byte first: 10000 goes out as 0x10, 0x27.
        return write(m_CharControlPoint, new byte[] { COMMAND_SET_FITNESS_GOAL, type, (byte) (value & 0xff), (byte) ((value >> 8) & 0xff) });
    }
    
    /**
     * Get real-time steps
     * 
     * @return steps, -1 on failure
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public int getRealtimeSteps() {
        Catlog.TRACE_CALL();
        
        byte[] steps = read(m_CharRealtimeSteps);
        Catlog.ASSERT(steps != null, "steps == null");
        // -1 marks a failed or short read. A longer value is decoded from its first two bytes, as
        // the step notification handler does.
        if ((steps == null) || (steps.length < 2)) return -1;
        Catlog.ASSERT(steps.length == 2, "steps.length (" + steps.length + ") != 2");
        return ((steps[0] & 0xff) | ((steps[1] & 0xff) << 8));
    }
    
    /**
     * enable/disable realtime step notification
     * @param enable notify realtime steps change
     * 
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean enableRealtimeStepNotification(boolean enable) {
        Catlog.TRACE_CALL(enable);
        
        // The flag is set before the write, so it changes even when the write fails.
        m_enableRealtimeStepNotification = enable;
        return write(m_CharControlPoint, new byte[] { COMMAND_SET_REALTIME_STEPS_NOTIFICATION, (byte) (enable ? 1 : 0) });
    }

    /**
     * MiLi Protocol Level 2: Set color theme
     * @param r red
     * @param g green
     * @param b blue
     * 
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setColorTheme(byte r, byte g, byte b) {
        Catlog.TRACE_CALL(r, g, b);
        
        // Sends four bytes: the command, then red, green and blue as given.
        return write(m_CharControlPoint, new byte[] { COMMAND_SET_COLOR_THEME, r, g, b });
    }

    /**
     * MiLi Protocol Level 2: Set wear location
     * @param location location
     * 
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setWearLocation(LOCATION location) {
        Catlog.TRACE_CALL(location);
        
        Catlog.ASSERT(location != null, "location == null");
        if (location == null) return false;
        return write(m_CharControlPoint, new byte[] { COMMAND_SET_WEAR_LOCATION, (byte) location.value() });
    }
    
    /**
     * nudge device
     * 
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean nudge() {
        Catlog.TRACE_CALL();
        
        return sendNotification(NOTIFICATION_TYPE_NUDGE);
    }
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    // private
    
    /**
     * MiLi Protocol Level 2: Get Battery Info
     * 
     * @return BatteryInfo, null on failure
     */
    @API(API.SCOPE.PRIVATE)
    public BatteryInfo __getBatteryInfo() {
        Catlog.TRACE_CALL();
        
        // The 10 bytes hold the level, then lastCharge as a 2000-based year, 0-based month, day,
        // hour, minute and second. The charge count follows in 7-8, low first, and the status is
        // last.
        byte[] batteryInfo = read(m_CharBattery);
        if ((batteryInfo == null) || (batteryInfo.length <= 0)) return null;
        Catlog.ASSERT(batteryInfo.length == 10, "batteryInfo.length (" + batteryInfo.length + ") != 10");
        if (batteryInfo.length < 10) return null;
        // level and status are signed bytes, so values above 127 come out negative.
        int level = batteryInfo[0];
        // The calendar starts at the current time and only six fields are overwritten, so its
        // milliseconds are those of now.
        Calendar lastCharge = new GregorianCalendar();
        lastCharge.set(Calendar.YEAR, batteryInfo[1] + 2000);
        lastCharge.set(Calendar.MONTH, batteryInfo[2]);
        lastCharge.set(Calendar.DATE, batteryInfo[3]);
        lastCharge.set(Calendar.HOUR_OF_DAY, batteryInfo[4]);
        lastCharge.set(Calendar.MINUTE, batteryInfo[5]);
        lastCharge.set(Calendar.SECOND, batteryInfo[6]);
        // Two bytes, low first, masked to 0..65535: {0x2C, 0x01} gives 300.
        int charges = ((batteryInfo[7] & 0xff) | ((batteryInfo[8] & 0xff) << 8)) & 0xffff;
        int status = batteryInfo[9];
        
        return new BatteryInfo(level, lastCharge, charges, status);
    }
    
    /**
     * MiLi Protocol Level 1(ControlPoint): Fire Reset
     * 
     * @return success or not
     */
    public boolean _factoryReset() {
        Debug.TRACE();

        Debug.i(TAG, "_factoryReset");
        return write(m_CharControlPoint, new byte[] { COMMAND_FACTORY_RESET });
    }
    
    /**
     * MiLi Protocol Level 1(ControlPoint): Fire Reboot
     * 
     * @return success or not
     */
    public boolean _reboot() {
        Debug.TRACE();
        
        // A single command byte. BleFwUpgradeTask calls refreshGatt only when this write succeeds.
        return write(m_CharControlPoint, new byte[] { COMMAND_REBOOT });
    }
    
    /**
     * get DateTime
     * 
     * @return <new Datetime, old Datetime>, null on failure
     */
    public Pair<Calendar, Calendar> _getDateTime() {
        Debug.TRACE();
        
        // 12 bytes: the new time in 0-5 and the old time in 6-11. Each is decoded with a
        // 2000-based year and a 0-based month.
        byte[] ret = read(m_CharDateTime);
        if ((ret == null) || (ret.length == 0)) return null;
        Debug.ASSERT_TRUE(ret.length == 12);
        // Anything shorter than 12 bytes returns null after the assert. Extra bytes are ignored.
        if (ret.length < 12) return null;
        Calendar newCal = new GregorianCalendar();
        Calendar oldCal = new GregorianCalendar();
        newCal.set(Calendar.YEAR, ret[0] + 2000);
        newCal.set(Calendar.MONTH, ret[1]);
        newCal.set(Calendar.DATE, ret[2]);
        newCal.set(Calendar.HOUR_OF_DAY, ret[3]);
        newCal.set(Calendar.MINUTE, ret[4]);
        newCal.set(Calendar.SECOND, ret[5]);
        oldCal.set(Calendar.YEAR, ret[6] + 2000);
        oldCal.set(Calendar.MONTH, ret[7]);
        oldCal.set(Calendar.DATE, ret[8]);
        oldCal.set(Calendar.HOUR_OF_DAY, ret[9]);
        oldCal.set(Calendar.MINUTE, ret[10]);
        oldCal.set(Calendar.SECOND, ret[11]);
        return new Pair<Calendar, Calendar>(newCal, oldCal);
    }
    
    /**
     * set DateTime
     * 
     * @param cal datetime
     * 
     * @return success or not
     */
    public boolean _setDateTime(Calendar cal) {
        Debug.TRACE();
        
        return setDateTime(cal);
    }
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    
    /**
     * self test
     * 
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __selfTest() {
        Catlog.TRACE_CALL();
        
        return write(m_CharTest, new byte[] { TEST_SELFTEST });
    }

}
