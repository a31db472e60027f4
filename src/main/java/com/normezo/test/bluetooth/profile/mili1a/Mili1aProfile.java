/*
 * Talks to one GATT device through a single service: it looks up that service's characteristics
 * and registers notify handlers, then turns each public call into a byte packet written to a
 * characteristic or a decoded characteristic read. Status, realtime step and battery notifications
 * are decoded and handed to listener callbacks. Activity-data notifications are appended to a
 * pipe, which getActivities drains on the calling thread as timestamped fragments, confirming each
 * one. Call initCallbacks, then init (which finds the characteristics and caches device info)
 * before the other methods; cleanup undoes this. Methods that check LAMBDA against MAGIC squared
 * throw a RuntimeException when the two differ.
 */
package com.normezo.test.bluetooth.profile.mili1a;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.API;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Extends the generic peripheral with this device's packet layouts; read, write,
 * registerNotification, getService and getDevice come from the superclass.
 */
public class Mili1aProfile extends GattPeripheral implements IMili1aProfile
{
    private final static String TAG = "";
    
	public final static String VERSION = "";
	
	/**
	 * Compared in long arithmetic with MAGIC * MAGIC; on a match the static block lists the
	 * private and test methods, and on a mismatch the gated methods throw.
	 */
	private static final long LAMBDA = 183369250971649600L;
	
	/**
	 * Public and not final, so its value when each gated method runs decides that call, not its
	 * value when the class loaded.
	 */
	public static long MAGIC = 0x12345678;
	
	/**
	 * The only leading type byte getActivities accepts before each activity fragment; any other
	 * byte, including -1 at end of stream, ends the sync with null.
	 */
	private static final byte DATA_TYPE_UNIT_MINUTE = 1;
	
	/**
	 * The type byte nudge passes to sendNotification.
	 */
	private static final byte NOTIFICATION_TYPE_NUDGE = 1;
	
	static {
        
	    // Runs once, when the class is first loaded, before any instance exists.
	    Catlog.INFO(Mili1aProfile.class.getSimpleName() + ".VERSION: 2.0.5.20140617");
        
	    // The loops below list API-annotated methods with their parameter types: for
	    // setColorTheme, Arrays.toString gives "[byte, byte, byte]" and the substring strips the
	    // brackets to "byte, byte, byte"; with no parameters "[]" becomes "".
	    Catlog.DEBUG("PUBLIC API:");
	    // getMethods returns only public methods, inherited ones included, so an annotated private
	    // method would not show up in these lists.
	    Method[] methods = Mili1aProfile.class.getMethods();
	    for (Method method : methods) {
	        if (method.isAnnotationPresent(API.class)) {
	            if (method.getAnnotation(API.class).value() == API.SCOPE.PUBLIC) {
	                String paramTypes = Arrays.toString(method.getParameterTypes());
	                Catlog.DEBUG("  " + method.getName() + "(" + paramTypes.substring(1, paramTypes.length() - 1) + ")");
	            }
	        }
	    }
	    
        // check if caller is authorized
	    if (LAMBDA == (MAGIC * MAGIC)) {
            // Runs only when the gate matches; it repeats the same scan twice, first for PRIVATE
            // scope and then for TEST scope.
            Catlog.DEBUG("PRIVATE API:");
            methods = Mili1aProfile.class.getMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(API.class)) {
                    if (method.getAnnotation(API.class).value() == API.SCOPE.PRIVATE) {
                        String paramTypes = Arrays.toString(method.getParameterTypes());
                        Catlog.DEBUG("  " + method.getName() + "(" + paramTypes.substring(1, paramTypes.length() - 1) + ")");
                    }
                }
            }

            Catlog.DEBUG("TEST API:");
            methods = Mili1aProfile.class.getMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(API.class)) {
                    if (method.getAnnotation(API.class).value() == API.SCOPE.TEST) {
                        String paramTypes = Arrays.toString(method.getParameterTypes());
                        Catlog.DEBUG("  " + method.getName() + "(" + paramTypes.substring(1, paramTypes.length() - 1) + ")");
                    }
                }
            }
	    }
	}
	
    // Mili Service
    private BluetoothGattCharacteristic m_CharDeviceInfo = null;
    
    /**
     * Like every characteristic field here, it is filled by initCharacteristics and stays null
     * until that has run.
     */
    private BluetoothGattCharacteristic m_CharDeviceName = null;
    
    private BluetoothGattCharacteristic m_CharNotification = null;
    
    private BluetoothGattCharacteristic m_CharUserInfo = null;
    
    private BluetoothGattCharacteristic m_CharControlPoint = null;
    
    private BluetoothGattCharacteristic m_CharRealtimeSteps = null;
    
    private BluetoothGattCharacteristic m_CharActivityData = null;
    
    /**
     * Takes the firmware image in packets of at most 20 bytes, written by sendFirmwareData.
     */
    private BluetoothGattCharacteristic m_CharFirmwareData = null;
    
    private BluetoothGattCharacteristic m_CharLEParams = null;
    
    private BluetoothGattCharacteristic m_CharDateTime = null;
    
    private BluetoothGattCharacteristic m_CharStatistics = null;
    
    private BluetoothGattCharacteristic m_CharBattery = null;
    
    /**
     * Target of the test commands in the test section; each packet starts with one of the TEST_
     * command bytes.
     */
    private BluetoothGattCharacteristic m_CharTest = null;
    
    /**
     * Read side of the activity pipe. parseActivityData and getActivities read from it and block
     * until the notify handler has written enough bytes.
     */
    private PipedInputStream m_DataSourceInputStream = null;
    
    /**
     * Write side of the activity pipe. It is fed by the activity-data notify handler, which looks
     * up this field on each notification, so it follows the pair that getActivities swaps in.
     */
    private PipedOutputStream m_DataSourceOutputStream = null;
    
    /**
     * total is the image length in bytes and progress the bytes written so far; the object is
     * handed out live by getFirmwareUpdatingProgress.
     */
    private final Progress m_FirmwareUpdatingProgress = new Progress();
    
    /**
     * total is set from each fragment header, and -1 before the first one arrives; progress counts
     * decoded datapoints over the whole sync, not bytes.
     */
    private final Progress m_ActivitySyncingProgress = new Progress();
    
    /**
     * Cache filled by the first successful getDeviceInfo and cleared by cleanup. setUserInfo also
     * reads firmware version, feature and appearance from it.
     */
    private DeviceInfo m_DeviceInfo = null;
    
    /*********************************************************************************************************************************************************
     ***** CALLBACKS *****************************************************************************************************************************************
     *********************************************************************************************************************************************************/
    
    private final IGattCallback.IInitializationCallback m_InitCB;

    /**
     * Set by initCallbacks; the status notify handler skips the call while this is null.
     */
    private IStatusChangeCallback m_StatusCB = null;
    
    /**
     * Receives decoded step counts only while m_enableRealtimeStepNotification is true.
     */
    private IRealtimeStepsChangeCallback m_StepsCB = null;
    
    /**
     * Receives the status byte decoded from each battery notification.
     */
    private IBatteryChangeCallback m_BatteryCB = null;
    
    /**
     * Local filter for step notifications, set by enableRealtimeStepNotification; steps still get
     * logged while it is false.
     */
    private boolean m_enableRealtimeStepNotification = false;
	
    /*********************************************************************************************************************************************************
     * Mili1a Profile Interface
     *********************************************************************************************************************************************************/
    
    public Mili1aProfile(Context context, BluetoothDevice device, IGattCallback.IConnectionStateChangeCallback connCB, IGattCallback.IInitializationCallback initCB) {
        // The connection callback goes to the superclass; only the initialization callback is kept
        // here.
        super(context, device, connCB);
        
        Catlog.TRACE_CALL(context, device, connCB, initCB);
        // The result of init is reported through initCB, so it must be supplied here.
        Catlog.ASSERT(initCB != null, "initCB == null");
        
        // Final, so the init callback cannot be changed after construction, unlike the three
        // notification callbacks.
        m_InitCB = initCB;
    }
    
    /**
     * init callbacks
     * 
     * @param statusCB status notification callback
     * @param stepsCB realtime steps notification callback
     * @param batteryCB battery notification callback
     */
    public void initCallbacks(IStatusChangeCallback statusCB, IRealtimeStepsChangeCallback stepsCB, IBatteryChangeCallback batteryCB) {
        // Call before init: the notify handlers are registered during init, and any notification
        // that arrives while a callback is still null is logged but not forwarded.
        Catlog.TRACE_CALL(statusCB, stepsCB, batteryCB);
        Catlog.ASSERT(statusCB != null, "statusCB == null");
        Catlog.ASSERT(stepsCB != null, "stepsCB == null");
        Catlog.ASSERT(batteryCB != null, "batteryCB == null");
        
        m_StatusCB = statusCB;
        m_StepsCB = stepsCB;
        m_BatteryCB = batteryCB;
    }
    
    @Override
    public final boolean init() {
        Catlog.TRACE_CALL();

        // A fresh connected pipe is built before any notification is registered, because the
        // activity handler writes into the output side as soon as data arrives.
        m_DataSourceInputStream = new PipedInputStream();
        m_DataSourceOutputStream = new PipedOutputStream();
        try {
            m_DataSourceOutputStream.connect(m_DataSourceInputStream);
        } catch (IOException e1) {
            e1.printStackTrace();
            // Returns here without calling m_InitCB, so a pipe failure reaches the caller only
            // through the return value.
            return false;
        }
        
        // initialize characteristics/connections
        boolean ret = initCharacteristics();
        // The assert only reports; the next check decides whether device info is read.
        Catlog.ASSERT(ret, "initCharacteristics()");
        
        if (ret) {
            // getDeviceInfo is tried up to twice: a failed read or a check-byte mismatch returns
            // null without caching, so the second call re-reads, and init fails only if both
            // attempts fail.
            if (getDeviceInfo() == null) {
                if (getDeviceInfo() == null) {
                    ret = false;
                }
            }
        }
        
        if (ret) {
            // On success the init callback is called and true is returned; the failure branch
            // below calls onFailed and returns false.
            Debug.i(TAG, "INIT SUCCESS");
            Catlog.INFO("=================================================");
            Catlog.INFO("============= INITIALIZATION SUCCESS ============");
            Catlog.INFO("=================================================");
            if (m_InitCB != null) {
                m_InitCB.onSuccess();
            }
            
            return true;
        }
        else {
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
     * Looks up the service, then the 13 characteristics in turn, and returns false at the first
     * one that is missing; fields found before that point stay set. Property checks go through
     * Catlog.ASSERT with no return after them, so a missing read, write or notify property does
     * not by itself make this return false. Four notify handlers are then registered in order, and
     * the method stops at the first registration that fails.
     */
    @TargetApi(18)
    @Override
    protected boolean initCharacteristics() {
        Catlog.TRACE_CALL();
        
        // check services
        BluetoothGattService service = getService(UUID_SERVICE_MILI_SERVICE);
        Catlog.ASSERT(service != null, "service == null");
        if (service == null) return false;
        
        // check characteristics
        m_CharDeviceInfo = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_INFO);
        Catlog.ASSERT(m_CharDeviceInfo != null, "m_CharDeviceInfo == null");
        if (m_CharDeviceInfo == null) return false;
        // Only this ASSERT checks the property; the return above covers only a missing
        // characteristic.
        Catlog.ASSERT((m_CharDeviceInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceInfo: NO PROPERTY_READ");
        
        m_CharDeviceName = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_NAME);
        Catlog.ASSERT(m_CharDeviceName != null, "m_CharDeviceName == null");
        if (m_CharDeviceName == null) return false;
        Catlog.ASSERT((m_CharDeviceName.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceName: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharDeviceName.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDeviceName: NO PROPERTY_WRITE");
        
        m_CharNotification = service.getCharacteristic(UUID_CHARACTERISTIC_NOTIFICATION);
        Catlog.ASSERT(m_CharNotification != null, "m_CharNotification == null");
        if (m_CharNotification == null) return false;
        Catlog.ASSERT((m_CharNotification.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharNotification: NO PROPERTY_NOTIFY");
        
        m_CharUserInfo = service.getCharacteristic(UUID_CHARACTERISTIC_USER_INFO);
        Catlog.ASSERT(m_CharUserInfo != null, "m_CharUserInfo == null");
        if (m_CharUserInfo == null) return false;
        Catlog.ASSERT((m_CharUserInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharUserInfo: NO PROPERTY_READ");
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
        
        m_CharLEParams = service.getCharacteristic(UUID_CHARACTERISTIC_LE_PARAMS);
        Catlog.ASSERT(m_CharLEParams != null, "m_CharLEParams == null");
        if (m_CharLEParams == null) return false;
        Catlog.ASSERT((m_CharLEParams.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharLEParams: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharLEParams.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharLEParams: NO PROPERTY_WRITE");
        
        m_CharDateTime = service.getCharacteristic(UUID_CHARACTERISTIC_DATE_TIME);
        Catlog.ASSERT(m_CharDateTime != null, "m_CharDateTime == null");
        if (m_CharDateTime == null) return false;
        Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDateTime: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDateTime: NO PROPERTY_WRITE");
        
        m_CharStatistics = service.getCharacteristic(UUID_CHARACTERISTIC_STATISTICS);
        Catlog.ASSERT(m_CharStatistics != null, "m_CharStatistics == null");
        if (m_CharStatistics == null) return false;
        Catlog.ASSERT((m_CharStatistics.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharStatistics: NO PROPERTY_READ");
        Catlog.ASSERT((m_CharStatistics.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharStatistics: NO PROPERTY_WRITE");
        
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
                // Logs the first byte unsigned and signed; a value of 0xF0 shows as 240 and -16.
                Debug.i(TAG , "value = " + (value[0] & 0xFF) + ", value[0] = " + value[0]);
                
                // A one-byte status is expected; after the assert, only value[0] is read.
                Catlog.ASSERT(value.length == 1, "value.length (" + value.length + ") != 1");
                // The byte is widened without sign so that STATUS.of sees 0 to 255; for example
                // 0xF0 becomes 240, not -16.
                int v = value[0] & 0xff;
                Debug.i(TAG, "value = " + v);
                STATUS status = STATUS.of(v);
                Catlog.INFO("==============================================================");
                Catlog.INFO("========== NOTIFICATION STATUS CHANGED :" + status + "==========");
                Catlog.INFO("==============================================================");
                Catlog.ASSERT(m_StatusCB != null, "m_StatusCB == null");
                if (m_StatusCB != null) {
                    Debug.i(TAG, "m_StatusCB.onChanged(status, values):" + status + ":" + v);
                    // The listener gets the decoded STATUS together with the raw array, not the
                    // int v.
                    m_StatusCB.onChanged(status, value);
                }   
            }
        });
        Catlog.ASSERT(ret, "registerNotification()");
        if (!ret) return false;
        
        ret = registerNotification(m_CharRealtimeSteps, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                // The step count arrives as two little-endian bytes.
                Catlog.ASSERT(value.length == 2, "value.length (" + value.length + ") != 2");
                // Little-endian unsigned 16 bits: bytes {0x10, 0x27} give 0x10 | 0x27 << 8 = 16 +
                // 9984 = 10000.
                int steps = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
                Catlog.DEBUG("RealtimeSteps: " + steps);
                Catlog.ASSERT(m_StepsCB != null, "m_StepsCB == null");
                // Both the listener and the enable flag are needed before the count is forwarded.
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
                try {
                    // Chunks are appended in arrival order, so the pipe holds one continuous byte
                    // stream for parseActivityData. A piped write blocks while the pipe's buffer
                    // is full until the reader catches up.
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
                // A battery notification uses the same 10-byte layout as __getBatteryInfo, and
                // only its last byte, the status, is decoded here.
                Catlog.ASSERT(value.length == 10, "value.length (" + value.length + ") != 10");
                // value[9] is the status byte in that layout; level, last-charge time and charge
                // count are not read here.
                BATTERY status = BATTERY.of(value[9]);
                Catlog.INFO("=================================================");
                Catlog.INFO("============ BATTERY STATUS CHANGED =============");
                Catlog.INFO("=================================================");
                Catlog.ASSERT(m_BatteryCB != null, "m_BatteryCB == null");
                if (m_BatteryCB != null) {
                    m_BatteryCB.onChanged(status);
                }
            }
        });
        Catlog.ASSERT(ret, "registerNotification()");
        if (!ret) return false;
        
        return true;
    }
    
    @Override
    protected final void cleanup() {
        // Undoes init: it unregisters the notifications that were found, closes the pipe and drops
        // the cached device info, so the next init re-reads it; the superclass runs its own
        // cleanup last.
        Catlog.TRACE_CALL();
        
        if (m_CharNotification != null) unregisterNotification(m_CharNotification);
        if (m_CharRealtimeSteps != null) unregisterNotification(m_CharRealtimeSteps);
        if (m_CharActivityData != null) unregisterNotification(m_CharActivityData);
        if (m_CharBattery != null) unregisterNotification(m_CharBattery);
        
        try {
            // The pipe is closed only when both ends exist, which holds after init or
            // getActivities has built them.
            if ((m_DataSourceInputStream != null) && (m_DataSourceOutputStream != null)) {
                m_DataSourceInputStream.close();
                m_DataSourceOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        m_DeviceInfo = null;
        
        super.cleanup();
    }
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    
    /**
     * Mili1a Protocol Level 1: Sync Data
     * 
     * @return success or not
     */
    private boolean sync() {
        // Writes an empty payload to the control point; the variant that carries COMMAND_SYNC is
        // _sync.
        Catlog.TRACE_CALL();
        
        return write(m_CharControlPoint, new byte[] {});
    }

    
    /**
     * Mili1a Protocol Level 1: Set Date and Time
     * 
     * @param cal calendar
     * @return success or not
     */
    private boolean setDateTime(Calendar cal) {
        Catlog.TRACE_CALL(cal);
        
        // Only the low 8 bits of (year - 2000) are sent, so the device sees the year as an offset
        // from 2000.
        byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
        // Calendar months are zero-based, and the zero-based value is sent unchanged.
        byte month = (byte) cal.get(Calendar.MONTH);
        byte date = (byte) cal.get(Calendar.DATE);
        byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) cal.get(Calendar.MINUTE);
        byte second = (byte) cal.get(Calendar.SECOND);
        
        // 12 bytes in all: the six time fields, then six 0xff bytes where __getDateTime later
        // reads the older time.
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
     * Mili1a Protocol Level 1: Send Notification 
     * 
     * @param notificationType notification type
     * @return success or not
     */
    private static final byte COMMAND_SEND_NOTIFICATION = 0x08;
    private boolean sendNotification(byte notificationType) {
        Catlog.TRACE_CALL(notificationType);
        
        // Two bytes: the command byte, then the notification type.
        return write(m_CharControlPoint, new byte[] { COMMAND_SEND_NOTIFICATION, notificationType });
    }
    
    private static final byte COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE = 0x0a;
    /**
     * Mili1a Protocol Level 1: Confirm Activity Data
     * 
     * @param lastTimeStamp last timeStamp
     * @param stepCount data length
     * @return success or not
     */
    private boolean confirmActivityDataTransferComplete(Calendar lastTimeStamp, int stepCount) {
        // Sent after each parsed fragment to confirm it to the device; the packet is the command
        // byte, six time bytes and a 16-bit little-endian count.
        Catlog.TRACE_CALL(lastTimeStamp, stepCount);
        
        // The year is sent as an offset from 2000 and the month stays zero-based, the same
        // encoding setDateTime uses.
        byte year = (byte) (lastTimeStamp.get(Calendar.YEAR) - 2000);
        byte month = (byte) lastTimeStamp.get(Calendar.MONTH);
        byte date = (byte) lastTimeStamp.get(Calendar.DATE);
        byte hour = (byte) lastTimeStamp.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) lastTimeStamp.get(Calendar.MINUTE);
        byte second = (byte) lastTimeStamp.get(Calendar.SECOND);
        
        // A count of 300 is sent as 0x2C, 0x01; counts above 65535 lose their high bits.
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
     * @return activity data
     */
    private ActivityDataFragment parseActivityData() throws IOException {
        // Reads one fragment after its type byte: six time bytes, a 16-bit little-endian total, a
        // 16-bit little-endian datapoint count, then three bytes per datapoint. Every read blocks
        // until the notify handler has written enough bytes.
        Catlog.TRACE_CALL();
        // timestamp
        int year = m_DataSourceInputStream.read() + 2000;
        int month = m_DataSourceInputStream.read();
        int day = m_DataSourceInputStream.read();
        int hour = m_DataSourceInputStream.read();
        int minute = m_DataSourceInputStream.read();
        int second = m_DataSourceInputStream.read();
        // read() returns 0 to 255, so the year is 2000 + offset; the month goes in zero-based,
        // matching the encoding the writers use.
        Calendar timestamp = new GregorianCalendar(year, month, day, hour, minute, second);
        Catlog.DEBUG("timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));
        // totalLen
        int totalLen = (m_DataSourceInputStream.read() & 0xff) |
                       ((m_DataSourceInputStream.read() & 0xff) << 8);
        Catlog.DEBUG("totalLen: " + totalLen);
        // Each fragment header overwrites the syncing total.
        m_ActivitySyncingProgress.total = totalLen;
        // len (as datapoint count)
        int len = (m_DataSourceInputStream.read() & 0xff) |
                  ((m_DataSourceInputStream.read() & 0xff) << 8);
        Catlog.DEBUG("len: " + len);
        
        // data
        List<ActivityData> data = new ArrayList<ActivityData>(len);
        // Each pass reads three bytes, so 600 datapoints read 1800 bytes; a count of 0 skips the
        // loop and yields an empty fragment.
        while (len > 0) {
            // Wire order is category, intensity, steps, but the ActivityData constructor takes
            // intensity, steps, category.
            byte category = (byte) m_DataSourceInputStream.read();
            byte intensity = (byte) m_DataSourceInputStream.read();
            byte steps = (byte) m_DataSourceInputStream.read();
            data.add(new ActivityData(intensity, steps, category));
            --len;
            // Progress counts datapoints over all fragments of this sync.
            ++m_ActivitySyncingProgress.progress;
        }
        
        // confirm activityDataTransfer complete
        if (!confirmActivityDataTransferComplete(timestamp, data.size())) return null;
        
        // return fragment
        return new ActivityDataFragment(timestamp, data);
    }
    
    private static final byte COMMAND_SEND_FIRMWARE_INFO = 0x07;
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
        // The packet is 14 bytes: the command byte, oldver and newver as four little-endian bytes
        // each, the low 16 bits of len and of crc little-endian, then a zero byte.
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
     * Send firmware binary data to device
     * 
     * @param data firmware data
     * @return success or not
     */
    public boolean sendFirmwareData(byte[] data) {
        // Cuts data into 20-byte packets. After each group of 1000 bytes it calls _sync, and it
        // calls _sync once more after the final packet; the results of these _sync calls are not
        // checked.
        Debug.TRACE();
        
        int len = data.length;
        // Integer division, so a shorter trailing piece is sent in the else branch below.
        int totalPackets = len / 20;
        Debug.DEBUG("totalPackets = " + totalPackets);
        int transferedPackets = 0;

        // Progress is reset and counted in bytes, so on success progress ends equal to total.
        m_FirmwareUpdatingProgress.total = len;
        m_FirmwareUpdatingProgress.progress = 0;
        for (int i = 0; i < totalPackets; i++) {
            byte[] packet = new byte[20];
            for (int j = 0; j < 20; j++) {
                packet[j] = data[i * 20 + j];
            }
            
            boolean ret = write(m_CharFirmwareData, packet);
            Debug.ASSERT_TRUE(ret);
            if (!ret) return false;
            m_FirmwareUpdatingProgress.progress += 20;
            Debug.i(TAG, "m_FirmwareUpdatingProgress.progress : " + m_FirmwareUpdatingProgress.progress + "/" + m_FirmwareUpdatingProgress.total);
            // The counter grows by 20 per packet, so 50 packets reach 1000 and trigger a sync.
            transferedPackets += 20;
            Debug.DEBUG("transferedPackets = " + transferedPackets);
            
            if (transferedPackets >= 1000) {
                _sync();
                transferedPackets = 0;
            }
        }
        
        // An exact multiple of 20, including empty data, sends no trailing packet and only the
        // final _sync; empty data therefore returns true after a single sync.
        if (len % 20 == 0) {
            _sync();
            Debug.DEBUG("transferFirmwareData: complete");
            return true;
        }
        else {
            // For 1050 bytes: 52 full packets (a sync after the 50th), then this 10-byte packet,
            // then the final sync; progress ends at 1050.
            byte[] last = new byte[len % 20];
            for (int i = 0; i < (len % 20); i++) {
                last[i] = data[totalPackets * 20 + i];
            }

            boolean ret = write(m_CharFirmwareData, last);
            Debug.ASSERT_TRUE(ret);
            if (!ret) return false;
            m_FirmwareUpdatingProgress.progress += (len % 20);
            transferedPackets += (len % 20);
            Debug.DEBUG("transferedPackets = " + transferedPackets);

            _sync();
            Debug.DEBUG("transferFirmwareData: complete");
            return true;
        }
    }
    

    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    // public
    private static void _______________PUBLIC_API_______________() {};
    
    /**
     * get activities
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public List<ActivityDataFragment> getActivities() {
        // Replaces the pipe, triggers the transfer, then reads fragments until one has no
        // datapoints. That last empty fragment is included in the list. Any read error, unexpected
        // type byte or failed confirmation returns null instead of a partial list.
        Catlog.TRACE_CALL();
        
        // re-init
        List<ActivityDataFragment> fragments = new ArrayList<ActivityDataFragment>();
        try {
            if (m_DataSourceInputStream != null) {
                // The old ends are closed and a new connected pair is built, so bytes left from an
                // earlier sync or from init are dropped.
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

        // sync
        boolean ret = write(m_CharControlPoint, new byte[] {});
        Catlog.ASSERT(ret, "write()");
        if (!ret) return null;
        
        // -1 marks the total as unknown until the first fragment header sets it.
        m_ActivitySyncingProgress.total = -1;
        m_ActivitySyncingProgress.progress = 0;
        
        byte dataType;
        ActivityDataFragment fragment;
        try {
            do {
                // The cast turns end of stream (-1) into byte -1, which the check at the error
                // branch reports as EOF.
                dataType = (byte) m_DataSourceInputStream.read();
                Catlog.ASSERT(dataType == DATA_TYPE_UNIT_MINUTE, "dataType (" + dataType + ") != DATA_TYPE_UNIT_MINUTE");
                if (dataType != DATA_TYPE_UNIT_MINUTE) {
                    Catlog.ERROR("INVALID DATA TYPE: " + String.format(TAG, dataType));
                    if (dataType == -1) {
                        Catlog.ERROR("UNEXPECTED 'EOF' DETECTED");
                    }
                    return null;    
                }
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
        // Returns the live object, so a caller polling from another thread sees the counts change
        // while getActivities runs.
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
        // Steps run in order, and the first failure returns false: the info packet, the image
        // packets with their syncs, then one read of the notification characteristic.
        Catlog.TRACE_CALL(oldver, newver, crc, data);
        
        // data.length is passed as len, so only its low 16 bits reach the device.
        boolean ret = sendFirmwareInfo(oldver, newver, data.length, crc);
        Catlog.ASSERT(ret, "sendFirmwareInfo()");
        if (!ret) return false;
        
        ret = sendFirmwareData(data);
        Catlog.ASSERT(ret, "sendFirmwareData()");
        if (!ret) return false;
        
        // A single read of the status characteristic after the last sync; it must be one byte
        // equal to FIRMWARE_UPDATE_SUCCESS.
        byte[] status = read(m_CharNotification);
        Catlog.ASSERT(status != null, "status == null");
        if (status == null) return false;
        Catlog.ASSERT(status.length == 1, "status.length (" + status.length + ") != 1");
        Catlog.ASSERT((status[0] & 0xff) == STATUS.FIRMWARE_UPDATE_SUCCESS.value(), "status[0] != FIRMWARE_UPDATE_SUCCESS: " + status[0]);
        if ((status[0] & 0xff) != STATUS.FIRMWARE_UPDATE_SUCCESS.value()) return false;
        
        return true;
    }
    
    /**
     * get firmware updating progress
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public Progress getFirmwareUpdatingProgress() {
        // Returns the live object, which sendFirmwareData updates in place.
        Catlog.TRACE_CALL();
        Debug.i(TAG, "Progress: " + m_FirmwareUpdatingProgress.progress);
        
        return m_FirmwareUpdatingProgress;
    }


    /**
     * Mili1a Protocol Level 1(DeviceInfo): Get Device Info
     * 
     * @return device info
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public DeviceInfo getDeviceInfo() {
        // Reads 16 bytes and checks byte 7 against CRC8 of bytes 0 to 6 XORed with byte 3. It then
        // builds the ID from bytes 0 to 7 and ints from offsets 8 and 12. Only a verified result
        // is cached.
        Catlog.TRACE_CALL();

        // Once cached, later calls skip the read until cleanup clears the cache.
        if (m_DeviceInfo != null) return m_DeviceInfo;
        
        byte[] deviceInfo = read(m_CharDeviceInfo);
        Catlog.ASSERT(deviceInfo != null, "deviceInfo == null");
        if (deviceInfo == null) return null;
        Catlog.ASSERT(deviceInfo.length == 16, "deviceInfo.length (" + deviceInfo.length + ") != 16");
        int crc8 = Utils.CRC8(new byte[] { deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], deviceInfo[6] });
        // The CRC8 of the first seven bytes is XORed with byte 3, taken unsigned, before it is
        // compared.
        crc8 = crc8 ^ ( deviceInfo[3] & 0xFF );
        Catlog.ASSERT(crc8 == (deviceInfo[7] & 0xff), "expected crc8: " + (deviceInfo[7] & 0xff) + "" + crc8);
        if (crc8 != (deviceInfo[7] & 0xff)) {
            Catlog.WARN("DeviceInfo CRC verification failed");
            return null;
        }
        
        // %02X on a Byte prints its unsigned value, so byte -1 becomes "FF"; the ID is 16 hex
        // digits and includes the check byte.
        String deviceID = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], deviceInfo[6], deviceInfo[7]);
        // Both versions are decoded by Utils.bytesToInt from the last eight bytes, profile version
        // first.
        int profileVersion  = Utils.bytesToInt(deviceInfo, 8);
        int firmwareVersion = Utils.bytesToInt(deviceInfo, 12);
        
        m_DeviceInfo = new DeviceInfo(deviceID, profileVersion, firmwareVersion);
        Debug.i(TAG, "m_DeviceInfo = " + m_DeviceInfo);
        return m_DeviceInfo;
    }
    
    /**
     * Mili1a Protocol Level 1(Authenticate): Set User info, Set DateTime 
     * 
     * @param userInfo user Info
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean authenticate(UserInfo userInfo) {
        // Writes the user info first, then the current local time through the gated __setDateTime,
        // so this also throws when the gate does not match.
        Catlog.TRACE_CALL(userInfo);
        
        boolean ret = setUserInfo(userInfo);
        Catlog.ASSERT(ret, "setUserInfo()");
        if (!ret) return false;
        
        ret = __setDateTime(Calendar.getInstance());
        Catlog.ASSERT(ret, "__setDateTime()");
        if (!ret) return false;
        
        return true;
    }
    
    /**
     * Mili1a Protocol Level 1(UserInfo): Set User info
     * 
     * @param userInfo user info
     * @return success or not
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setUserInfo(UserInfo userInfo) {
        // Builds a 20-byte record and sends it. It holds the uid little-endian, four profile
        // bytes, a type byte, the low bytes of device feature and appearance, and the alias from
        // index 11. The last byte is a check byte. Needs device info, so it may trigger a
        // characteristic read; it returns false if that fails.
        Catlog.TRACE_CALL(userInfo);
        
        byte[] data = new byte[20];
        // The uid goes in little-endian: the low byte sits in index 0.
        data[0] = (byte) (userInfo.uid & 0xff);
        data[1] = (byte) ((userInfo.uid >> 8) & 0xff);
        data[2] = (byte) ((userInfo.uid >> 16) & 0xff);
        data[3] = (byte) ((userInfo.uid >> 24) & 0xff);
        data[4] = userInfo.gender;
        data[5] = userInfo.age;
        data[6] = userInfo.height;
        data[7] = userInfo.weight;
        Catlog.ASSERT(userInfo.alias != null, "userInfo.alias == null");
        Catlog.ASSERT(userInfo.alias.length <= 11, "userInfo.alias.length (" + userInfo.alias.length + ") SHOULD <= 11");
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo == null) {
            Debug.fi(TAG, "getDeviceInfo return null in setUserInfo function!!!");
            return false;
        }
        // The type byte is sent only when the firmware version is at or above this threshold;
        // older firmware gets 0.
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
        // At most 9 alias bytes are copied, into indices 11 to 19; index 19 is then overwritten by
        // the check byte.
        int len = (userInfo.alias.length > 9) ? 9 : userInfo.alias.length;
        for (int i = 0; i < len; i++) {
            data[11 + i] = userInfo.alias[i];
        }

        //crc
        byte[] crctmp = new byte[19];
        for (int i = 0; i < 19; i++)
        {
        	crctmp[i] = data[i];
        }
        // CRC8 covers bytes 0 to 18, everything except the check byte itself.
        int crc = Utils.CRC8(crctmp);
        String deviceMac = getDevice().getAddress();
        // The last two characters of the device address are parsed as hex, giving a value from 0
        // to 255 that is XORed into the check byte.
        int masterKey = Integer.decode("0x" + deviceMac.substring(deviceMac.length() - 2));
        data[19] = (byte) (crc ^ masterKey);
        return write(m_CharUserInfo, data);
    }
    
    /**
     * Mili1a Protocol Level 2: Set Timer
     * 
     * @param index timer index
     * @param enable disable/enable
     * @param timeStamp trigger DateTime
     * @param nudgeCount
     * @param dow day of week
     * @return success or not
     */
    private static final byte COMMAND_SET_TIMER = 0x04;
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setTimer(byte index, byte enable, Calendar timeStamp, byte nudgeCount, byte dow)
    {
        // Writes 11 bytes: the command, index, enable, six time bytes (year offset from 2000,
        // zero-based month), nudge count and day-of-week byte.
        Catlog.TRACE_CALL(index, enable, timeStamp, nudgeCount, dow);
        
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
     * Mili1a Protocol Level 2: Set Goal
     * 
     * @param type goal type
     * @param value goal value
     * @return success or not
     */
    private static final byte COMMAND_SET_FITNESS_GOAL = 0x05;
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setGoal(byte type, int value) {
        Catlog.TRACE_CALL(type, value);
        
        return write(m_CharControlPoint, new byte[] { });
    }
    
    /**
     * Get real-time steps
     * 
     * @return steps
     */
    @Override
    @API(API.SCOPE.PUBLIC)
    public int getRealtimeSteps() {
        // Returns -1 when the read fails, otherwise the same little-endian 16-bit count the notify
        // handler decodes, from 0 to 65535.
        Catlog.TRACE_CALL();
        
        byte[] steps = read(m_CharRealtimeSteps);
        Catlog.ASSERT(steps != null, "steps == null");
        if (steps == null) return -1;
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
        
        // The flag is set before the write, so local forwarding changes even if the write fails.
        m_enableRealtimeStepNotification = enable;
        return write(m_CharControlPoint, new byte[] {});
    }

    /**
     * Mili1a Protocol Level 2: Set color theme
     * @param r red
     * @param g green
     * @param b blue
     * 
     * @return success or not
     */
    private static final byte COMMAND_SET_COLOR_THEME = 0x0e;
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setColorTheme(byte r, byte g, byte b) {
        Catlog.TRACE_CALL(r, g, b);
        
        // Four bytes: the command, then red, green and blue as given.
        return write(m_CharControlPoint, new byte[] { COMMAND_SET_COLOR_THEME, r, g, b });
    }

    /**
     * Mili1a Protocol Level 2: Set wear location
     * @param location location
     * 
     * @return success or not
     */
    private static final byte COMMAND_SET_WEAR_LOCATION = 0x0f;
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setWearLocation(LOCATION location) {
        Catlog.TRACE_CALL(location);
        
        // The location's value() is cast to one byte after the command.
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
        
        // Sends the notification command with the nudge type: bytes {0x08, 0x01}.
        return sendNotification(NOTIFICATION_TYPE_NUDGE);
    }
    
    
    
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    // private
    private static void _______________PRIVATE_API_______________() {};
    
    /**
     * sync
     */
    private static final byte COMMAND_SYNC = 0x0b;
    public boolean _sync() {
        Debug.TRACE();
        
        // A one-byte command, sent by sendFirmwareData after every 1000 bytes and once after the
        // last packet.
        return write(m_CharControlPoint, new byte[] { COMMAND_SYNC });
    }

    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    
    /**
     * get user info
     * 
     * @return UserInfo
     */
    @API(API.SCOPE.PRIVATE)
    public UserInfo __getUserInfo() {
        // Reverses setUserInfo: it checks the same CRC8-plus-address check byte and returns null
        // on an empty read or a mismatch.
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            // Thrown whenever MAGIC squared differs from LAMBDA; the methods below with the same
            // check behave the same way.
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        byte[] userInfo = read(m_CharUserInfo);
        Catlog.ASSERT(userInfo != null, "userInfo == null");
        if ((userInfo == null) || (userInfo.length == 0)) return null;
        Catlog.ASSERT(userInfo.length == 20, "userInfo.length (" + userInfo.length + "");
        byte[] crctmp = new byte[19];
        for (int i = 0; i < 19; i++)
        {
        	crctmp[i] = userInfo[i];
        }
        int crc = Utils.CRC8(crctmp);
        String deviceMac = getDevice().getAddress();
        int masterKey = Integer.decode("0x" + deviceMac.substring(deviceMac.length() - 2));
        // Both sides are compared as bytes, so the sign of the stored check byte does not matter.
        if (userInfo[19] != (byte) (crc ^ masterKey)) {
        	return null;
        }
        
        int uid = Utils.bytesToInt(userInfo, 0);
        byte gender = userInfo[4];
        byte age = userInfo[5];
        byte height = userInfo[6];
        byte weight = userInfo[7];
        // Only 8 alias bytes come back, from indices 11 to 18; the type, feature and appearance
        // bytes at 8 to 10 are not decoded.
        byte[] alias = new byte[8];
        
        for (int i = 0; i < alias.length; i++) {
            alias[i] = userInfo[11 + i];
        }
        
        return new UserInfo(uid, gender, age, height, weight, alias);
    }
    
    /**
     * get device name
     * 
     * @return device name
     */
    @API(API.SCOPE.PRIVATE)
    public String __getDeviceName() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        byte[] ret = read(m_CharDeviceName);
        // new String(byte[]) decodes with the platform default charset.
        return ((ret == null) ? null : new String(ret));
    }
    
    /**
     * set device's name
     * 
     * @param name device name
     * @return success or not
     */
    @API(API.SCOPE.PRIVATE)
    public boolean __setDeviceName(String name) {
        Catlog.TRACE_CALL(name);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        Catlog.ASSERT(name != null, "name == null");
        // getBytes uses the platform default charset, and the byte length is not checked here.
        return ((name == null) ? false : write(m_CharDeviceName, name.getBytes()));
    }
    
    /**
     * get DateTime
     * 
     * @return <new DateTime, old DateTime>
     */
    @API(API.SCOPE.PRIVATE)
    public Pair<Calendar, Calendar> __getDateTime() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        // Expects 12 bytes: the first six are the newer time and the last six the older one. The
        // bytes are read signed, with 2000 added to the year and the month taken as zero-based.
        byte[] datetime = read(m_CharDateTime);
        if ((datetime == null) || (datetime.length == 0)) return null;
        Catlog.ASSERT(datetime.length == 12, "datetime.length (" + datetime.length + ") != 12");
        // Both calendars start at the current time, so any field not set below, such as
        // milliseconds, keeps its current value.
        Calendar newCal = new GregorianCalendar();
        Calendar oldCal = new GregorianCalendar();
        newCal.set(Calendar.YEAR, datetime[0] + 2000);
        newCal.set(Calendar.MONTH, datetime[1]);
        newCal.set(Calendar.DATE, datetime[2]);
        newCal.set(Calendar.HOUR_OF_DAY, datetime[3]);
        newCal.set(Calendar.MINUTE, datetime[4]);
        newCal.set(Calendar.SECOND, datetime[5]);
        oldCal.set(Calendar.YEAR, datetime[6] + 2000);
        oldCal.set(Calendar.MONTH, datetime[7]);
        oldCal.set(Calendar.DATE, datetime[8]);
        oldCal.set(Calendar.HOUR_OF_DAY, datetime[9]);
        oldCal.set(Calendar.MINUTE, datetime[10]);
        oldCal.set(Calendar.SECOND, datetime[11]);
        
        return new Pair<Calendar, Calendar>(newCal, oldCal);
    }
    
    /**
     * set DateTime
     * 
     * @param cal datetime
     * @return success or not
     */
    @API(API.SCOPE.PRIVATE)
    public boolean __setDateTime(Calendar cal) {
        Catlog.TRACE_CALL(cal);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        // Delegates after the gate check; the packet layout is in setDateTime.
        return setDateTime(cal);
    }
    
    /**
     * get device usage
     * 
     * @return usage data
     */
    @API(API.SCOPE.PRIVATE)
    public Usage __getUsage() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        // Five 4-byte ints at offsets 0, 4, 8, 12 and 16, each decoded by Utils.bytesToInt.
        byte[] usage = read(m_CharStatistics);
        if (usage == null) return null;
        Catlog.ASSERT(usage.length == 20, "usage.length (" + usage.length + ") != 20");
        // The first field is divided by 1.6 and truncated: 17 gives 10.625, which becomes 10.
        int wake = (int) (Utils.bytesToInt(usage, 0) / 1.6);
        int vibrate = Utils.bytesToInt(usage, 4);
        int light = Utils.bytesToInt(usage, 8);
        int conn = Utils.bytesToInt(usage, 12);
        int adv = Utils.bytesToInt(usage, 16);
        
        return new Usage(wake, vibrate, light, conn, adv); 
    }
    
    /**
     * reset device usage
     * 
     * @return success or not
     */
    @API(API.SCOPE.PRIVATE)
    public boolean __resetUsage() {
        Catlog.TRACE_CALL();

        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
         
        // Twenty zero bytes, the same length __getUsage expects to read.
        return write(m_CharStatistics, new byte[20] );
    }
    
    /**
     * Mili1a Protocol Level 2: Get Battery Info
     * 
     * @return BatteryInfo
     */
    @API(API.SCOPE.PRIVATE)
    public BatteryInfo __getBatteryInfo() {
        // Decodes the 10-byte battery record: level at byte 0, last-charge time at bytes 1 to 6,
        // charge count at 7 and 8, status at 9.
        Catlog.TRACE_CALL();
        
        byte[] batteryInfo = read(m_CharBattery);
        if ((batteryInfo == null) || (batteryInfo.length <= 0)) return null;
        Catlog.ASSERT(batteryInfo.length == 10, "batteryInfo.length (" + batteryInfo.length + ") != 10");
        // The level byte is read signed.
        int level = batteryInfo[0];
        Calendar lastCharge = new GregorianCalendar();
        lastCharge.set(Calendar.YEAR, batteryInfo[1] + 2000);
        lastCharge.set(Calendar.MONTH, batteryInfo[2]);
        lastCharge.set(Calendar.DATE, batteryInfo[3]);
        lastCharge.set(Calendar.HOUR_OF_DAY, batteryInfo[4]);
        lastCharge.set(Calendar.MINUTE, batteryInfo[5]);
        lastCharge.set(Calendar.SECOND, batteryInfo[6]);
        // The charge count is little-endian and unsigned: bytes 0x2C, 0x01 give 300.
        int charges = ((batteryInfo[7] & 0xff) | ((batteryInfo[8] & 0xff) << 8)) & 0xffff;
        int status = batteryInfo[9];
        
        return new BatteryInfo(level, lastCharge, charges, status);
    }
    
    /**
     * reset device's battery usage
     * 
     * @return success or not
     */
    @API(API.SCOPE.PRIVATE)
    public boolean __resetBatteryInfo() {
        Catlog.TRACE_CALL();

        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return true;
    }
    
    /**
     * get device's LE parameters
     * 
     * @return LE params
     */
    @API(API.SCOPE.PRIVATE)
    public LEParams __getLEParams() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        // Six little-endian unsigned 16-bit fields fill the 12 bytes, in the order of the LEParams
        // constructor.
        byte[] params = read(m_CharLEParams);
        if (params == null) return null;
        Catlog.ASSERT(params.length == 12, "params.length (" + params.length + ") != 12");
        // For example, bytes 0x27, 0x00 give a minimum connection interval of 39.
        int connIntMin = ((params[0] & 0xff) | ((params[1] & 0xff) << 8)) & 0xffff;
        int connIntMax = ((params[2] & 0xff) | ((params[3] & 0xff) << 8)) & 0xffff;
        int latency = ((params[4] & 0xff) | ((params[5] & 0xff) << 8)) & 0xffff;
        int timeout = ((params[6] & 0xff) | ((params[7] & 0xff) << 8)) & 0xffff;
        int connInt = ((params[8] & 0xff) | ((params[9] & 0xff) << 8)) & 0xffff;
        int advInt = ((params[10] & 0xff) | ((params[11] & 0xff) << 8)) & 0xffff;
        
        return new LEParams(connIntMin, connIntMax, latency, timeout, connInt, advInt);
    }
    
    /**
     * set LE parameters
     * @param connIntMin
     * @param connIntMax
     * @param latency
     * @param timeOut
     * @param advInt
     * @return success or not
     */
    @API(API.SCOPE.PRIVATE)
    public boolean __setLEParams(int connIntMin, int connIntMax, int latency, int timeOut, int advInt) {
        Catlog.TRACE_CALL(connIntMin, connIntMax, latency, timeOut, advInt);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return write(m_CharLEParams, new byte[] {});
    }
    
    /***
     * Factory reset
     * @return success or not
     */
    private static final byte COMMAND_FACTORY_RESET = 0x09;
    @API(API.SCOPE.PRIVATE)
    public boolean __factoryReset() {
        Catlog.TRACE_CALL();

        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return write(m_CharControlPoint, new byte[] {});
    }
    
    /***
     * Reboot
     * @return success or not
     */
    private static final byte COMMAND_REBOOT = 0x0c;
    @API(API.SCOPE.PRIVATE)
    public boolean __reboot() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return write(m_CharControlPoint, new byte[] { } );
    }
    
    
    
    /*********************************************************************************************************************************************************
     *****
     *********************************************************************************************************************************************************/
    private static void _______________TEST_API_______________() {};

    private static final byte TEST_REMOTE_DISCONNECT = 0x01;
    /**
     * remote disconnect
     * 
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __remoteDisconnect() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return write(m_CharTest, new byte[] {  });
    }
    
    private static final byte TEST_SELFTEST = 0x02;
    /**
     * self test
     * 
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __selfTest() {
        Catlog.TRACE_CALL();
        
        // Sends the one-byte self-test command; this method has no gate check.
        return write(m_CharTest, new byte[] { TEST_SELFTEST });
    }
    
    private static final byte TEST_NOTIFICATION = 0x03;
    /**
     * test notification
     * 
     * @param type notification type 
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __testNotification(byte type) {
        Catlog.TRACE_CALL(type);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        // Two bytes: the test command, then the notification type.
        return write(m_CharTest, new byte[] { TEST_NOTIFICATION, type } );
    }
    
    private static final byte TEST_NOTIFY_WHEN_DISCONNECT = 0x05;
    /**
     * enable/disable notify when disconnect
     * 
     * @param enable enable/disable
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __enableNotifyOnDisconnect(boolean enable) {
        Catlog.TRACE_CALL(enable);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return write(m_CharTest, new byte[] {  });
    }
    
    private static final byte TEST_KEEP_CONNECTION_ALIVE = 0x06;
    /**
     * keep connection alive
     * 
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __keepConnectionAlive() {
        Catlog.TRACE_CALL();
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        return write(m_CharTest, new byte[] {  });
    }
    
    private static final byte TEST_WRITE_MD5 = 0x04;
    /**
     * Mili1a Protocol Level 4(Test): Write MD5
     * 
     * @param md5
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __writeMD5(byte[] md5) {
        Catlog.TRACE_CALL(md5);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        // The packet is the command byte plus the first 16 bytes of md5; a shorter array throws
        // when the copy reaches its end.
        Catlog.ASSERT(md5.length == 16, "md5.length (" + md5.length + ") != 16");
        byte[] data = new byte[1 + 16];
        data[0] = TEST_WRITE_MD5;
        for (int i = 0; i < 16; i++) {
            data[1 + i] = md5[i];
        }
        return write(m_CharTest, data);
    }
    
    private static final byte TEST_CONTROL_MOTOR = 0x30;
    /**
     * control motor
     * 
     * @param pattern on/off pattern data
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __testMotor(byte[] pattern) {
        Catlog.TRACE_CALL(pattern);
        
        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        Catlog.ASSERT(pattern.length < 20, "pattern.length (" + pattern.length + ") SHOULD < 20");
        // One command byte plus the pattern, so a pattern under 20 bytes keeps the packet at 20
        // bytes or fewer.
        byte[] data = new byte[1 + pattern.length];
        data[0] = TEST_CONTROL_MOTOR; 
        for (int i = 0; i < pattern.length; i++) {
            data[1 + i] = pattern[i];
        }
        return write(m_CharTest, data);
    }

    private static final byte TEST_CONTROL_LED  = 0x31;
    /**
     * control led light
     * 
     * @param rgbrgbrgb pattern data
     * @return success or not
     */
    @API(API.SCOPE.TEST)
    public boolean __testLED(byte[] rgbrgbrgb) {
        Catlog.TRACE_CALL(rgbrgbrgb);

        // check if caller is authorized
        if (LAMBDA != (MAGIC * MAGIC)) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        
        Catlog.ASSERT(rgbrgbrgb.length == 9, "" + rgbrgbrgb.length + ") != 9");
        // Always 10 bytes: the command, then exactly the first 9 bytes of the input.
        byte[] data = new byte[1 + 9];
        data[0] = TEST_CONTROL_LED;
        for (int i = 0; i < 9; i++) {
            data[1 + i] = rgbrgbrgb[i];
        }
        
        return write(m_CharTest, data);
    }
    
    
    
    /*********************************************************************************************************************************************************
     ***** 
     *********************************************************************************************************************************************************/
    
    public static int getVersionCodeFromFwData(byte[] fwData) {
        // Reads a little-endian int from offsets 0x420 to 0x423 of the image: bytes 0x01, 0x02,
        // 0x03, 0x04 give 0x04030201. An image shorter than 0x424 bytes throws.
        return ((fwData[0x423] & 0xff) << 24) | ((fwData[0x422] & 0xff) << 16) | ((fwData[0x421] & 0xff) << 8) | (fwData[0x420] & 0xff);
    }
    public void resetFirmwareUpdatingProgress(){
    	// Uses the same -1 "unknown total" convention that getActivities applies to activity
    	// progress.
    	m_FirmwareUpdatingProgress.total = -1;
    	m_FirmwareUpdatingProgress.progress = 0;
    }
    
    /**
     * Mili1a Protocol Level 1(ControlPoint): Fire Reset
     * 
     * @return success or not
     */
    public boolean _factoryReset() {
        Debug.TRACE();

        Debug.i(TAG, "_factoryReset");
        // A one-byte factory-reset command written to the control point.
        return write(m_CharControlPoint, new byte[] { COMMAND_FACTORY_RESET });
    }
    
    /**
     * Mili1a Protocol Level 1(ControlPoint): Fire Reboot
     * 
     * @return success or not
     */
    public boolean _reboot() {
        Debug.TRACE();
        
        // A one-byte reboot command written to the control point.
        return write(m_CharControlPoint, new byte[] { COMMAND_REBOOT });
    }
    
    /**
     * refresh GATT 
     */
    @Override
    public void refreshGatt() {
        try {
            // Looks up BluetoothGatt's non-public no-argument refresh method by reflection and
            // calls it on the superclass's m_Gatt. Any failure, including a missing method, is
            // only printed.
            Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
            refresh.invoke(m_Gatt); 
        }
        catch (Exception e) {   
            e.printStackTrace();   
        }
    }
    
    /**
     * get DateTime
     * 
     * @return <new Datetime, old Datetime>
     */
    public Pair<Calendar, Calendar> _getDateTime() {
        // Decodes the same 12-byte layout as __getDateTime, without the gate check.
        Debug.TRACE();
        
        byte[] ret = read(m_CharDateTime);
        if ((ret == null) || (ret.length == 0)) return null;
        Debug.ASSERT_TRUE(ret.length == 12);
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
        
        byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
        byte month = (byte) cal.get(Calendar.MONTH);
        byte day = (byte) cal.get(Calendar.DATE);
        byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) cal.get(Calendar.MINUTE);
        byte second = (byte) cal.get(Calendar.SECOND);
        
        // Same packet as setDateTime; (byte) 255 is the same 0xff fill byte.
        return write(m_CharDateTime, new byte[] {
                year, month, day, 
                hour, minute, second, 
                (byte) 255, 
                (byte) 255, 
                (byte) 255, 
                (byte) 255, 
                (byte) 255, 
                (byte) 255
        });
    }

}
