/*
 * Talks to a wrist-band peripheral through one GATT service. On connection, init() builds an
 * in-memory pipe, looks up and checks each characteristic it needs, and registers four
 * notification handlers. It then reads the device info and reports the result to the
 * initialization callback. The status, step-count and battery handlers forward decoded values to
 * the listeners set through initCallbacks, while activity-data indications are pushed raw into the
 * pipe for getActivities() to read and parse fragment by fragment. Commands are byte arrays
 * written to the control-point, date-time, user-info, firmware, statistics, LE-params and test
 * characteristics, with multi-byte numbers sent low byte first. All private- and test-scope
 * methods except __getBatteryInfo and __selfTest throw unless LAMBDA equals MAGIC squared.
 */
package com.normezo.test.bluetooth.profile.mili1s;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.normezo.test.bluetooth.GattUtils;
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
 * Extends GattPeripheral, which supplies read, write, getService, registerNotification, getDevice
 * and the m_Gatt handle used throughout.
 */
public final class Mili1sProfile extends GattPeripheral implements IMili1sProfile
{
    public final static String VERSION = "";
    /**
     * Public and not final, so callers can assign it at run time. The static initializer reads it
     * once at class load, while each gated method reads it again on every call, so a later
     * assignment affects the gates but not the logged API lists.
     */
    public static long MAGIC = 0x12345678;

    /**
     * Opcodes written as byte 0 of a control-point write; any bytes after it are that command's
     * arguments.
     */
    private final static byte COMMAND_SYNC = (byte)0x0B;
    private final static byte COMMAND_SET_TIMER = (byte)0x04;
    private final static byte COMMAND_FETCH_DATA = (byte)0x06;
    private final static byte COMMAND_SEND_FIRMWARE_INFO = (byte)0x07;
    private final static byte COMMAND_SET_FITNESS_GOAL = (byte)0x05;
    private final static byte COMMAND_SEND_NOTIFICATION = (byte)0x08;
    private final static byte COMMAND_SET_REALTIME_STEPS_NOTIFICATION = (byte)0x03;
    private final static byte COMMAND_FACTORY_RESET = (byte)0x09;
    private final static byte COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE = (byte)0x0A;
    private final static byte COMMAND_REBOOT = (byte)0x0C;
    private final static byte COMMAND_SET_COLOR_THEME = (byte)0x0E;
    private final static byte COMMAND_SET_WEAR_LOCATION = (byte)0x0F;

    /**
     * Type byte that nudge() passes to sendNotification, giving the two-byte payload {0x08, 0x01}.
     */
    private final static byte NOTIFICATION_TYPE_NUDGE = (byte)1;

    /**
     * The first byte of every activity fragment read from the pipe must equal this value; any
     * other value makes getActivities give up and return null.
     */
    private final static byte DATA_TYPE_UNIT_MINUTE = (byte)0x01;

    /* second level command, used to test */
    private final static byte TEST_REMOTE_DISCONNECT = (byte)0x01;
    /**
     * Sub-commands written as byte 0 of a write to the test characteristic, followed by their
     * arguments.
     */
    private final static byte TEST_SELFTEST = (byte)0x02;
    private final static byte TEST_NOTIFICATION = (byte)0x03;
    private final static byte TEST_WRITE_MD5 = (byte)0x04;
    private final static byte TEST_NOTIFY_WHEN_DISCONNECT = (byte)0x05;
    private final static byte TEST_KEEP_CONNECTION_ALIVE = (byte)0x06;
    private final static byte TEST_CONTROL_MOTOR = (byte)0x30;      // 48
    private final static byte TEST_CONTROL_LED = (byte)0x31;        // 49
    /**
     * Compared against MAGIC * MAGIC. The product is a long multiplication, which wraps silently
     * on overflow rather than throwing.
     */
    private final static long LAMBDA = 183369250971649600L;

    /**
     * Characteristic handles filled in by initCharacteristics. They stay null until it runs. If
     * the lookup stops partway, the handles found before the stopping point stay set, and cleanup
     * checks each one for null.
     */
    private BluetoothGattCharacteristic m_CharDeviceInfo = null;
    private BluetoothGattCharacteristic m_CharDeviceName = null;
    private BluetoothGattCharacteristic m_CharNotification = null;


    private BluetoothGattCharacteristic m_CharUserInfo = null;
    /**
     * Target of every COMMAND_ write. The activity-sync request and the confirmations also go
     * here.
     */
    private BluetoothGattCharacteristic m_CharControlPoint = null;
    private BluetoothGattCharacteristic m_CharRealtimeSteps = null;
    private BluetoothGattCharacteristic m_CharActivityData = null;
    private BluetoothGattCharacteristic m_CharFirmwareData = null;
    private BluetoothGattCharacteristic m_CharLEParams = null;
    private BluetoothGattCharacteristic m_CharDateTime = null;
    private BluetoothGattCharacteristic m_CharStatistics = null;
    private BluetoothGattCharacteristic m_CharBattery = null;
    private BluetoothGattCharacteristic m_CharTest = null;

    /**
     * Pipe connecting the activity-data notify handler (writer) to getActivities/parseActivityData
     * (reader). Both ends are replaced in init and again at the start of each getActivities call,
     * so bytes left over from an earlier sync are discarded.
     */
    private PipedInputStream m_DataSourceInputStream = null;
    private PipedOutputStream m_DataSourceOutputStream = null;

    /**
     * Required to be non-null by the constructor assertion; init calls exactly one of its two
     * methods each time it gets past pipe creation.
     */
    private final IGattCallback.IInitializationCallback m_InitCB;
    /**
     * Returned by reference from the getters, so callers polling these objects see the counters
     * change while an upload or sync runs.
     */
    private final Progress m_FirmwareUpdatingProgress = new Progress();
    private final Progress m_ActivitySyncingProgress = new Progress();

    /**
     * Cache filled by getDeviceInfo and cleared by cleanup. A failed CRC check leaves it null so
     * the next call reads the device again.
     */
    private DeviceInfo m_DeviceInfo = null;
    /**
     * Read at notify time rather than captured at registration, so these listeners can be set
     * before or after init.
     */
    private IStatusChangeCallback m_StatusCB = null;
    private IRealtimeStepsChangeCallback m_StepsCB = null;
    private IBatteryChangeCallback m_BatteryCB = null;
    /**
     * Gates only the step listener call; the steps characteristic stays registered and its handler
     * still decodes and logs every value.
     */
    private boolean m_enableRealtimeStepNotification = false;

    static {
        // Logs the version, then lists each public method whose API annotation has PUBLIC scope.
        // getMethods returns only public members, so the private marker methods never appear.
        Catlog.INFO(Mili1sProfile.class.getSimpleName() + ".VERSION: 2.0.5.20140617");
        Catlog.DEBUG("PUBLIC API:");
        Method[] apiList = Mili1sProfile.class.getMethods();
        for(Method api : apiList) {
            if(api.isAnnotationPresent(API.class) && api.getAnnotation(API.class).value() == API.SCOPE.PUBLIC) {
                String parameters = Arrays.toString(api.getParameterTypes());
                // Arrays.toString yields "[...]" and the substring strips the brackets, so a
                // method with no parameters is logged as "nudge()".
                Catlog.DEBUG("  " + api.getName() + "(" + parameters.substring(1, parameters.length() - 1) + ")");
            }
        }
        // private and test APIs are listed only when MAGIC unlocks them
        if(LAMBDA == MAGIC * MAGIC) {
            // The same scan as above, repeated for PRIVATE and then TEST scope, runs only when the
            // MAGIC check passes at class load.
            Catlog.DEBUG("PRIVATE API:");
            apiList = Mili1sProfile.class.getMethods();
            for(Method api : apiList) {
                if(api.isAnnotationPresent(API.class) && api.getAnnotation(API.class).value() == API.SCOPE.PRIVATE) {
                    String parameters = Arrays.toString(api.getParameterTypes());
                    Catlog.DEBUG("  " + api.getName() + "(" + parameters.substring(1, parameters.length() - 1) + ")");
                }
            }
            Catlog.DEBUG("TEST API:");
            apiList = Mili1sProfile.class.getMethods();
            for(Method api : apiList) {
                if(api.isAnnotationPresent(API.class) && api.getAnnotation(API.class).value() == API.SCOPE.TEST) {
                    String parameters = Arrays.toString(api.getParameterTypes());
                    Catlog.DEBUG("  " + api.getName() + "(" + parameters.substring(1, parameters.length() - 1) + ")");
                }
            }
        }
    }


    /**
     * Stores the initialization callback and hands the device and connection callback to
     * GattPeripheral; the status, step and battery listeners must be supplied separately through
     * initCallbacks.
     */
    public Mili1sProfile(final Context context, final BluetoothDevice device, final IGattCallback.IConnectionStateChangeCallback connCB, final IGattCallback.IInitializationCallback initCB) {
        super(context, device, connCB);

        Catlog.TRACE_CALL(context, device, connCB, initCB);
        Catlog.ASSERT(initCB != null, "initCB == null");
        m_InitCB = initCB;
    }

    /**
     * Replaces all three listeners at once. The notify handlers check each listener for null
     * before use, so events that arrive before this call are logged and dropped.
     */
    public void initCallbacks(final IStatusChangeCallback statusCB, final IRealtimeStepsChangeCallback stepsCB, final IBatteryChangeCallback batteryCB) {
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
        // A fresh pipe is built on every init, so a reconnect does not reuse streams that cleanup
        // closed.
        m_DataSourceInputStream = new PipedInputStream();
        m_DataSourceOutputStream = new PipedOutputStream();
        try {
            m_DataSourceOutputStream.connect(m_DataSourceInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // This return skips both onSuccess and onFailed, so the initialization callback hears
            // nothing when the pipe cannot connect.
            return false;
        }


        // Looks up all handles and registers the notification handlers; a false result skips the
        // device-info read and goes straight to the failure branch.
        boolean ret = initCharacteristics();
        Catlog.ASSERT(ret, "initCharacteristics()");

        // 初始化后就这是道设备
        if(ret) {
            // getDeviceInfo caches nothing when its read fails or its CRC does not match, so the
            // inner call performs a second fresh read. Initialization fails only when both reads
            // come back null.
            if(getDeviceInfo() == null) {
                if(getDeviceInfo() == null) {
                    ret = false;
                }
            }
        }

        // Only this branch calls onSuccess, and only after both the characteristic setup and the
        // device-info read have succeeded.
        if(ret) {
            Debug.i("Mili1sProfile","INIT SUCCESS");
            Catlog.INFO("=================================================");
            Catlog.INFO("============= INITIALIZATION SUCCESS ============");
            Catlog.INFO("=================================================");

            if(m_InitCB != null) {
                m_InitCB.onSuccess();
            }

            return true;
        } else {
            Debug.i("Mili1sProfile","INIT FAILED");
            Catlog.ERROR("=================================================");
            Catlog.ERROR("============= INITIALIZATION FAILED =============");
            Catlog.ERROR("=================================================");

            if(m_InitCB != null) {
                m_InitCB.onFailed();
            }

            return false;
        }
    }

    /**
     * Looks up each characteristic in a fixed order, then registers the status, steps, activity
     * and battery handlers. The first null lookup or failed registration ends the chain with
     * success still false; only the innermost step sets it to true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected boolean initCharacteristics()
    {
        Catlog.TRACE_CALL();
        boolean ret, success = false;

        // Every characteristic below comes from this one service, so a missing service returns
        // false with every handle left unchanged.
        BluetoothGattService service = getService(UUID_SERVICE_MILI_SERVICE);
        Catlog.ASSERT(service != null, "service == null");
        if(service != null)
        {

            m_CharDeviceInfo = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_INFO);
            Catlog.ASSERT(m_CharDeviceInfo != null, "m_CharDeviceInfo == null");
            if(m_CharDeviceInfo != null)
            {
                Catlog.ASSERT((m_CharDeviceInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceInfo: NO PROPERTY_READ");

                m_CharDeviceName = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_NAME);
                Catlog.ASSERT(m_CharDeviceName != null, "m_CharDeviceName == null");
                if(m_CharDeviceName != null)
                {
                    Catlog.ASSERT((m_CharDeviceName.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceName: NO PROPERTY_READ");
                    Catlog.ASSERT((m_CharDeviceName.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDeviceName: NO PROPERTY_WRITE");

                    m_CharNotification = service.getCharacteristic(UUID_CHARACTERISTIC_NOTIFICATION);
                    Catlog.ASSERT(m_CharNotification != null, "m_CharNotification == null");
                    if(m_CharNotification != null)
                    {
                        Catlog.ASSERT((m_CharNotification.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharNotification: NO PROPERTY_NOTIFY");

                        m_CharUserInfo = service.getCharacteristic(UUID_CHARACTERISTIC_USER_INFO);
                        Catlog.ASSERT(m_CharUserInfo != null, "m_CharUserInfo == null");
                        if(m_CharUserInfo != null)
                        {
                            Catlog.ASSERT((m_CharUserInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharUserInfo: NO PROPERTY_READ");
                            Catlog.ASSERT((m_CharUserInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharUserInfo: NO PROPERTY_WRITE");


                            m_CharControlPoint = service.getCharacteristic(UUID_CHARACTERISTIC_CONTROL_POINT);
                            Catlog.ASSERT(m_CharControlPoint != null, "m_CharControlPoint == null");
                            if(m_CharControlPoint != null)
                            {
                                Catlog.ASSERT((m_CharControlPoint.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharControlPoint: NO PROPERTY_WRITE");

                                m_CharRealtimeSteps = service.getCharacteristic(UUID_CHARACTERISTIC_REALTIME_STEPS);
                                Catlog.ASSERT(m_CharRealtimeSteps != null, "m_CharRealtimeSteps == null");
                                if(m_CharRealtimeSteps != null)
                                {
                                    Catlog.ASSERT((m_CharRealtimeSteps.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharRealtimeSteps: NO PROPERTY_READ");
                                    Catlog.ASSERT((m_CharRealtimeSteps.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharRealtimeSteps: NO PROPERTY_NOTIFY");

                                    m_CharActivityData = service.getCharacteristic(UUID_CHARACTERISTIC_ACTIVITY_DATA);
                                    Catlog.ASSERT(m_CharActivityData != null, "m_CharActivityData == null");
                                    if(m_CharActivityData != null)
                                    {
                                        Catlog.ASSERT((m_CharActivityData.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0, "m_CharActivityData: NO PROPERTY_INDICATE");

                                        m_CharFirmwareData = service.getCharacteristic(UUID_CHARACTERISTIC_FIRMWARE_DATA);
                                        Catlog.ASSERT(m_CharFirmwareData != null, "m_CharFirmwareData == null");
                                        if(m_CharFirmwareData != null)
                                        {
                                            Catlog.ASSERT((m_CharFirmwareData.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0, "m_CharFirmwareData: NO PROPERTY_WRITE_NO_RESPONSE");

                                            m_CharLEParams = service.getCharacteristic(UUID_CHARACTERISTIC_LE_PARAMS);
                                            Catlog.ASSERT(m_CharLEParams != null, "m_CharLEParams == null");
                                            if(m_CharLEParams != null)
                                            {
                                                Catlog.ASSERT((m_CharLEParams.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharLEParams: NO PROPERTY_READ");
                                                Catlog.ASSERT((m_CharLEParams.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharLEParams: NO PROPERTY_WRITE");


                                                m_CharDateTime = service.getCharacteristic(UUID_CHARACTERISTIC_DATE_TIME);
                                                Catlog.ASSERT(m_CharDateTime != null, "m_CharDateTime == null");
                                                if(m_CharDateTime != null)
                                                {
                                                    Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDateTime: NO PROPERTY_READ");
                                                    Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDateTime: NO PROPERTY_WRITE");


                                                    m_CharStatistics = service.getCharacteristic(UUID_CHARACTERISTIC_STATISTICS);
                                                    Catlog.ASSERT(m_CharStatistics != null, "m_CharStatistics == null");
                                                    if(m_CharStatistics != null)
                                                    {
                                                        Catlog.ASSERT((m_CharStatistics.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharStatistics: NO PROPERTY_READ");
                                                        Catlog.ASSERT((m_CharStatistics.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharStatistics: NO PROPERTY_WRITE");


                                                        m_CharBattery = service.getCharacteristic(UUID_CHARACTERISTIC_BATTERY);
                                                        Catlog.ASSERT(m_CharBattery != null, "m_CharBattery == null");
                                                        if(m_CharBattery != null)
                                                        {
                                                            Catlog.ASSERT((m_CharBattery.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharBattery: NO PROPERTY_READ");
                                                            Catlog.ASSERT((m_CharBattery.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharBattery: NO PROPERTY_NOTIFY");



                                                            m_CharTest = service.getCharacteristic(UUID_CHARACTERISTIC_TEST);
                                                            Catlog.ASSERT(m_CharTest != null, "m_CharTest == null");
                                                            if(m_CharTest != null)
                                                            {
                                                                Catlog.ASSERT((m_CharTest.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharTest: NO PROPERTY_WRITE");






                                                                // Status handler: expects one byte, reads it as
                                                                // unsigned 0..255, maps it through STATUS.of, and
                                                                // passes both the mapped status and the raw bytes to
                                                                // m_StatusCB.
                                                                ret = registerNotification(m_CharNotification, new IGattCallback.INotifyCallback() {
                                                                    @Override
                                                                    public void notify(byte[] values){
                                                                        Debug.i("Mili1sProfile","value = " + ((values[0]&0xff)) + ", value[0] = " + values[0] );
                                                                        Catlog.ASSERT(values.length == 1, "value.length (" + values.length + ") != 1");
                                                                        // The mask turns the signed byte into 0..255; for
                                                                        // example, byte -1 becomes 255 before the STATUS
                                                                        // lookup.
                                                                        int value = values[0]&0xFF;
                                                                        Debug.i("Mili1sProfile","value = " + value);
                                                                        STATUS status = STATUS.of(value);



                                                                        Catlog.INFO("==============================================================");
                                                                        Catlog.INFO("========== NOTIFICATION STATUS CHANGED :" + status + "==========");
                                                                        Catlog.INFO("==============================================================");

                                                                        Catlog.ASSERT(m_StatusCB != null, "m_StatusCB == null");
                                                                        if(m_StatusCB != null) {
                                                                            m_StatusCB.onChanged(status, values);
                                                                        }
                                                                    }
                                                                });
                                                                Catlog.ASSERT(ret, "registerNotification()");
                                                                if(ret)
                                                                {
                                                                    // Steps handler: the two bytes form a little-endian
                                                                    // count, so {0x10, 0x27} gives 0x2710 = 10000.
                                                                    ret = registerNotification(m_CharRealtimeSteps, new IGattCallback.INotifyCallback() {
                                                                        @Override
                                                                        public void notify(byte[] value){
                                                                            Catlog.ASSERT(value.length == 2, "value.length (" + value.length + ") != 2");
                                                                            int steps = (value[0]&0xFF) | ((value[1]&0xFF) << 8);
                                                                            Catlog.DEBUG("RealtimeSteps: " + steps);

                                                                            Catlog.ASSERT(m_StepsCB != null, "m_StepsCB == null");
                                                                            // The count is still decoded and logged when the
                                                                            // flag is off; only the listener call is skipped.
                                                                            if(m_StepsCB != null && m_enableRealtimeStepNotification) {
                                                                                m_StepsCB.onRealtimeStepsChanged(steps);
                                                                            }
                                                                        }
                                                                    });
                                                                    Catlog.ASSERT(ret, "registerNotification()");
                                                                    if(ret)
                                                                    {
                                                                        // Activity handler: copies each indication unchanged
                                                                        // into the pipe. Fragment framing is not checked
                                                                        // here but later, by getActivities and
                                                                        // parseActivityData. A PipedOutputStream write
                                                                        // blocks while the pipe buffer is full until the
                                                                        // reader drains it. An IOException, for instance
                                                                        // after the pipe has been closed, is printed and
                                                                        // that chunk is lost.
                                                                        ret = registerNotification(m_CharActivityData, new IGattCallback.INotifyCallback() {
                                                                            @Override
                                                                            public void notify(byte[] value){
                                                                                try {
                                                                                    m_DataSourceOutputStream.write(value);
                                                                                } catch (IOException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        });
                                                                        Catlog.ASSERT(ret, "registerNotification()");
                                                                        if(ret)
                                                                        {
                                                                            // Battery handler: expects the same ten-byte layout
                                                                            // that __getBatteryInfo decodes, and maps only byte
                                                                            // 9, the status, through BATTERY.of.
                                                                            ret = registerNotification(m_CharBattery, new IGattCallback.INotifyCallback() {
                                                                                @Override
                                                                                public void notify(byte[] value){
                                                                                    Catlog.ASSERT(value.length == 10, "value.length (" + value.length + ") != 10");
                                                                                    BATTERY status = BATTERY.of(value[9]);


                                                                                    Catlog.INFO("=================================================");
                                                                                    Catlog.INFO("============ BATTERY STATUS CHANGED =============");
                                                                                    Catlog.INFO("=================================================");

                                                                                    Catlog.ASSERT(m_BatteryCB != null, "m_BatteryCB == null");
                                                                                    if(m_BatteryCB != null) {
                                                                                        m_BatteryCB.onChanged(status);
                                                                                    }
                                                                                }
                                                                            });
                                                                            Catlog.ASSERT(ret, "registerNotification()");
                                                                            if(ret)
                                                                            {
                                                                                // The only place success becomes true, reached after
                                                                                // all four registrations returned true.
                                                                                success = true;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return success;
    }

    @Override
    protected final void cleanup()
    {
        Catlog.TRACE_CALL();
        if(m_CharNotification != null) {
            unregisterNotification(m_CharNotification);
        }
        if(m_CharRealtimeSteps != null) {
            unregisterNotification(m_CharRealtimeSteps);
        }
        if(m_CharActivityData != null) {
            unregisterNotification(m_CharActivityData);
        }
        if(m_CharBattery != null) {
            unregisterNotification(m_CharBattery);
        }
        try {
            // The two ends are closed only together; if either field is still null, neither is
            // closed.
            if(m_DataSourceInputStream != null && m_DataSourceOutputStream != null) {
                m_DataSourceInputStream.close();
                m_DataSourceOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_DeviceInfo = null;
        super.cleanup();
    }


    /**
     * Private and not called elsewhere in this class; the firmware path sends COMMAND_SYNC through
     * _sync instead.
     */
    private boolean sync() {
        Catlog.TRACE_CALL();
        return  write(m_CharControlPoint, new byte[] {});
    }

    /**
     * Builds the twelve-byte date-time payload. Byte 0 is YEAR minus 2000, and byte 1 is
     * Calendar's zero-based month, so January is sent as 0. Bytes 2 to 5 carry day, hour, minute
     * and second, so 15:07:42 becomes 15, 7, 42. The & 0xff keeps the low eight bits, so years
     * before 2000 wrap around. Bytes 6 to 11 are filled with 0xff; when read back, these positions
     * hold the second timestamp that __getDateTime decodes.
     */
    private boolean setDateTime(Calendar cal)
    {
        Catlog.TRACE_CALL(cal);
        byte year = (byte)((cal.get(Calendar.YEAR) - 2000) & 0xff);
        byte month = (byte)(cal.get(Calendar.MONTH) & 0xff);
        byte day = (byte)(cal.get(Calendar.DAY_OF_MONTH) & 0xff);
        byte hour = (byte)(cal.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte)(cal.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte)(cal.get(Calendar.SECOND) & 0xff);
        return write(m_CharDateTime, new byte[] {year, month, day, hour, min, sec, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff});
    }

    /**
     * Two-byte control-point write: the opcode followed by the caller's type byte.
     */
    private boolean sendNotification(byte type) {
        Catlog.TRACE_CALL(type);
        return write(m_CharControlPoint, new byte[] {COMMAND_SEND_NOTIFICATION, type});
    }

    /**
     * Nine bytes: the opcode, the fragment's six time bytes encoded as in setDateTime, then the
     * record count as 16 bits, low byte first. For example, a count of 300 (0x012C) is sent as
     * 0x2C, 0x01. parseActivityData echoes back the timestamp it parsed, with the number of
     * records it read.
     */
    private boolean confirmActivityDataTransferComplete(Calendar timeStamp, int length) {
        Catlog.TRACE_CALL(timeStamp, length);
        byte year = (byte)((timeStamp.get(Calendar.YEAR) - 2000) & 0xff);
        byte month = (byte)(timeStamp.get(Calendar.MONTH) & 0xff);
        byte day = (byte)(timeStamp.get(Calendar.DAY_OF_MONTH) & 0xff);
        byte hour = (byte)(timeStamp.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte)(timeStamp.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte)(timeStamp.get(Calendar.SECOND) & 0xff);
        return write(m_CharControlPoint, new byte[] {COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE, year, month, day, hour, min, sec, (byte)(length&0xff), (byte)((length>>8)&0xff)});
    }

    /**
     * Reads one fragment body, after its type byte, from the pipe. It reads six time bytes (year
     * plus 2000; month kept zero-based, which matches what GregorianCalendar expects), then the
     * 16-bit total length and the 16-bit record count, then that many three-byte records. Each
     * read() blocks until the notify handler supplies data. After reading, it confirms the
     * fragment to the device and returns null if that write fails.
     */
    private ActivityDataFragment parseActivityData() throws IOException {
        Catlog.TRACE_CALL();
        int year = m_DataSourceInputStream.read() + 2000;
        int month = m_DataSourceInputStream.read();
        int day = m_DataSourceInputStream.read();
        int hour = m_DataSourceInputStream.read();
        int min = m_DataSourceInputStream.read();
        int sec = m_DataSourceInputStream.read();
        Calendar timestamp = new GregorianCalendar(year, month, day, hour, min, sec);
        Catlog.DEBUG("timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));

        int tll = (m_DataSourceInputStream.read()&0xff);
        int tlh = (m_DataSourceInputStream.read()&0xff);
        // Both length fields are little-endian; low 0x2C and high 0x01 give 300.
        int totalLen = tll | (tlh << 8);
        Catlog.DEBUG("totalLen: " + totalLen);
        // The total is overwritten from each fragment header, while progress keeps counting across
        // fragments; getActivities resets both before the first fragment.
        m_ActivitySyncingProgress.total = totalLen;

        int ll = (m_DataSourceInputStream.read()&0xff);
        int lh = (m_DataSourceInputStream.read()&0xff);
        int len = ll | (lh << 8);
        Catlog.DEBUG("len: " + len);

        List<ActivityData> data = new ArrayList<ActivityData>(len);
        for(; len > 0; --len) {
            // The wire order is category, intensity, steps, but the ActivityData constructor takes
            // intensity, steps, category, so the arguments are reordered here.
            byte category = (byte)m_DataSourceInputStream.read();
            byte intensity = (byte)m_DataSourceInputStream.read();
            byte steps = (byte)m_DataSourceInputStream.read();
            data.add(new ActivityData(intensity, steps, category));

            m_ActivitySyncingProgress.progress += 1;
        }

        // Confirms with the number of records actually parsed, which equals the header's count
        // unless an exception cut the loop short.
        if(!confirmActivityDataTransferComplete(timestamp, data.size())) {
            return null;
        } else {
            return new ActivityDataFragment(timestamp, data);
        }
    }

    /**
     * Thirteen bytes: the opcode, oldVer and newVer as four bytes each, then len and crc as two
     * bytes each, all low byte first. Only the low 16 bits of len and crc are sent; for example,
     * len 1500 (0x05DC) goes out as 0xDC, 0x05.
     */
    public boolean sendFirmwareInfo(int oldVer, int newVer, int len, int crc) {
        Catlog.TRACE_CALL(oldVer, newVer, len, crc);
        return write(m_CharControlPoint, new byte[] {COMMAND_SEND_FIRMWARE_INFO,
                (byte)oldVer, (byte)(oldVer >> 8), (byte)(oldVer >> 16), (byte)(oldVer >> 24),
                (byte)newVer, (byte)(newVer >> 8), (byte)(newVer >> 16), (byte)(newVer >> 24),
                (byte)len, (byte)(len >> 8),
                (byte)crc, (byte)(crc >> 8)
        });
    }
    /**
     * The same layout as the four-argument form, with flag's low byte appended as a fourteenth
     * byte.
     */
    public boolean sendFirmwareInfo(int oldVer, int newVer, int len, int crc, int flag) {
        Debug.TRACE();
        return write(m_CharControlPoint, new byte[] {COMMAND_SEND_FIRMWARE_INFO,
                (byte)oldVer, (byte)(oldVer >> 8), (byte)(oldVer >> 16), (byte)(oldVer >> 24),
                (byte)newVer, (byte)(newVer >> 8), (byte)(newVer >> 16), (byte)(newVer >> 24),
                (byte)len, (byte)(len >> 8),
                (byte)crc, (byte)(crc >> 8),
                (byte)flag
        });
    }
    /**
     * Sends the image in 20-byte packets through the firmware characteristic, adding a
     * COMMAND_SYNC after every 1000 bytes and once more at the end. For a 2050-byte image, it
     * writes 102 full packets, syncing after packets 50 and 100, then writes a 10-byte tail and a
     * final sync, and ends with progress at 2050/2050. An empty array writes no packets, sends one
     * sync and returns true.
     */
    public boolean sendFirmwareData(byte[] data) {
        Debug.TRACE();
        int len = data.length;
        int totalPackets = len / 20;
        Debug.i("xxx", "totalPackets = " + totalPackets);
        boolean ret;
        int i, j;
        int transferedPackets = 0;
        // The progress counters are reset here, so getFirmwareUpdatingProgress shows bytes written
        // so far out of the image length.
        m_FirmwareUpdatingProgress.total = len;
        m_FirmwareUpdatingProgress.progress = 0;
        for(i = 0; i < totalPackets; ++i) {
            byte[] packet = new byte[20];
            for(j = 0; j < 20; ++j) {
                packet[j] = data[i*20+j];
            }
            // The first failed packet write returns false at once, leaving progress at the last
            // byte count that was sent.
            ret = write(m_CharFirmwareData, packet);
            Debug.ASSERT_TRUE(ret);
            if(!ret) {
                Debug.i("xxx", "send data failed!!!");
                return false;
            }
            m_FirmwareUpdatingProgress.progress += 20;
            Debug.i("Mili1sProfile", "m_FirmwareUpdatingProgress.progress : " + m_FirmwareUpdatingProgress.progress + "/" + m_FirmwareUpdatingProgress.total);
            // transferedPackets counts bytes sent since the last sync, not packets; it is reset to
            // 0 after each intermediate sync.
            transferedPackets += 20;
            Debug.i("xxx", "transferedPackets = " + transferedPackets);
            if(transferedPackets >= 1000) {
                _sync();
                transferedPackets = 0;
            }
        }

        // When the length is a multiple of 20, the loop has already sent everything and only the
        // final sync remains.
        if(len % 20 == 0) {
            _sync();
            Debug.i("xxx", "transferFirmwareData: complete");
            return true;
        } else {
            // The tail packet holds just the leftover len % 20 bytes rather than padding to 20.
            byte[] lastPacket = new byte[len % 20];
            for(j = 0; j < len % 20; ++j) {
                lastPacket[j] = data[totalPackets*20 + j];
            }
            ret = write(m_CharFirmwareData, lastPacket);
            Debug.ASSERT_TRUE(ret);
            if(!ret) {
                Debug.i("xxx", "send last data failed!!!");
                return false;
            }
            m_FirmwareUpdatingProgress.progress += len % 20;
            transferedPackets += len % 20;
            Debug.i("xxx", "transferedPackets = " + transferedPackets);
            _sync();
            Debug.i("xxx", "transferFirmwareData: complete");
            return true;
        }
    }


    /**
     * Empty marker that separates method groups; it is private, so the static initializer's
     * getMethods scan skips it.
     */
    private static void _______________PUBLIC_API_______________() {}

    @Override
    @API(API.SCOPE.PUBLIC)
    public List<ActivityDataFragment> getActivities() {
        Catlog.TRACE_CALL();
        List<ActivityDataFragment> fragments = new ArrayList<ActivityDataFragment>();

        try {
            if(m_DataSourceInputStream != null) {
                m_DataSourceInputStream.close();
            }
            if(m_DataSourceOutputStream != null) {
                m_DataSourceOutputStream.close();
            }

            m_DataSourceInputStream = new PipedInputStream();
            m_DataSourceOutputStream = new PipedOutputStream();
            // Connecting from the input side links the same two ends as init's output-side
            // connect.
            m_DataSourceInputStream.connect(m_DataSourceOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        boolean ret = write(m_CharControlPoint, new byte[] {});
        Catlog.ASSERT(ret, "write()");
        // A failed request write returns null before any read, so no call blocks on an empty pipe.
        if(!ret) {
            fragments = null;
        } else {
            // A total of -1 means no fragment header has been parsed yet; parseActivityData
            // replaces it with the device-reported total.
            m_ActivitySyncingProgress.total = -1;
            m_ActivitySyncingProgress.progress = 0;

            while(true) {    // 取回多个片段的记录数据
                try {
                    // read() returns -1 at end of stream; the cast makes that (byte)-1, which the
                    // branch below logs as an unexpected EOF.
                    byte dataType = (byte)m_DataSourceInputStream.read();
                    Catlog.ASSERT(dataType == DATA_TYPE_UNIT_MINUTE, "dataType (" +  dataType + ") != DATA_TYPE_UNIT_MINUTE");

                    if(dataType != DATA_TYPE_UNIT_MINUTE) {
                        Catlog.ERROR("INVALID DATA TYPE: " + String.format("", dataType));
                        if(dataType == (byte)-1) {
                            Catlog.ERROR("UNEXPECTED 'EOF' DETECTED");
                        }
                        fragments = null;
                        break;
                    }

                    ActivityDataFragment fragment = parseActivityData();
                    Catlog.ASSERT(fragment != null, "fragment == null");
                    if(fragment == null) {
                        fragments = null;
                        break;
                    }
                    fragments.add(fragment);

                    // An empty fragment marks the end of the transfer, and it has already been
                    // confirmed to the device inside parseActivityData.
                    if(fragment.data.isEmpty()) {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    fragments = null;
                    break;
                }
            }
        }

        return fragments;
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public Progress getActivitySyncingProgress() {
        Catlog.TRACE_CALL();
        return m_ActivitySyncingProgress;
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean updateFirmware(int oldVer, int newVer, int crc, byte[] firmwareData)
    {
        Catlog.TRACE_CALL(oldVer, newVer, crc, firmwareData);
        boolean ret, success = false;

        ret = sendFirmwareInfo(oldVer, newVer, firmwareData.length, crc);
        Catlog.ASSERT(ret, "sendFirmwareInfo()");
        if(ret)
        {
            ret = sendFirmwareData(firmwareData);
            Catlog.ASSERT(ret, "sendFirmwareData()");
            if(ret)
            {
                byte[] status = read(m_CharNotification);
                Catlog.ASSERT(status != null, "status == null");
                if(status != null)
                {
                    Catlog.ASSERT(status.length == 1, "status.length (" + status.length + ") != 1");
                    Catlog.ASSERT((status[0]&0xff) == STATUS.FIRMWARE_UPDATE_SUCCESS.value(), "status[0] != FIRMWARE_UPDATE_SUCCESS: " + status[0]);
                    // Compared as unsigned, so status values above 127 still match their enum
                    // value.
                    if((status[0]&0xff) == STATUS.FIRMWARE_UPDATE_SUCCESS.value())
                    {
                        success = true;
                    }
                }
            }
        }
        return success;
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public Progress getFirmwareUpdatingProgress() {
        Catlog.TRACE_CALL();
        return m_FirmwareUpdatingProgress;
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public DeviceInfo getDeviceInfo()
    {
        Debug.TRACE();

        if(m_DeviceInfo != null){
            return m_DeviceInfo;
        }
        byte[] ret = read(m_CharDeviceInfo);
        Debug.ASSERT_NOT_NULL(ret);
        // unexpected length: fall back to default device info
        if(ret != null && ((ret.length != 16) && (ret.length != 20))){

            // The fallback is cached like a real reply, so later calls return it until cleanup
            // clears the cache.
            m_DeviceInfo = new DeviceInfo("",33555968,16845136,16991252);
            return m_DeviceInfo;
        }
        if(ret != null && (ret.length == 16 || ret.length == 20))
        {
            Debug.DEBUG("device info ret len:"+ret.length);
            // The check byte is the CRC-8 of bytes 0 to 6, XORed with byte 3, and it must equal
            // byte 7; on a mismatch nothing is cached and null is returned.
            int crc8 = GattUtils.CRC8(new byte[] {ret[0], ret[1], ret[2], ret[3], ret[4], ret[5], ret[6]});
            crc8 = crc8 ^ (ret[3]&0xff);
            Debug.ASSERT_TRUE(crc8 == (ret[7]&0xff));
            if(crc8 != (ret[7]&0xff)) {
                Debug.WARN("DeviceInfo CRC verification failed");
                m_DeviceInfo = null;
                return m_DeviceInfo;
            }

            // Formatter renders each Byte as two unsigned hex digits, so the ID is always sixteen
            // characters and includes the check byte 7.
            String deviceID = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", ret[0], ret[1], ret[2], ret[3], ret[4], ret[5], ret[6], ret[7]);
            // Bytes 8 to 11 and 12 to 15 give the profile and firmware versions; only a 20-byte
            // reply adds a third value from bytes 16 to 19.
            int profileVersion = GattUtils.bytesToInt(ret, 8);
            int firmwareVersion = GattUtils.bytesToInt(ret, 12);
            if(ret.length == 20){
                int firmware2Version = GattUtils.bytesToInt(ret, 16);

                m_DeviceInfo = new DeviceInfo(deviceID, profileVersion, firmwareVersion, firmware2Version);
            } else {
                m_DeviceInfo = new DeviceInfo(deviceID, profileVersion, firmwareVersion);
            }

            return m_DeviceInfo;
        }
        return null;
    }

    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean authenticate(UserInfo info) {
        Catlog.TRACE_CALL(info);
        boolean ret, success = false;

        ret = setUserInfo(info);
        Catlog.ASSERT(ret, "setUserInfo()");
        if(ret) {
            ret = __setDateTime(Calendar.getInstance());
            Catlog.ASSERT(ret, "__setDateTime()");
            if(ret) {
                success = true;
            }
        }

        return success;
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setUserInfo(UserInfo userInfo)
    {
        Catlog.TRACE_CALL(userInfo);
        byte[] data = new byte[20];
        data[0] = (byte)(userInfo.uid & 0xff);
        data[1] = (byte)((userInfo.uid >> 8) & 0xff);
        data[2] = (byte)((userInfo.uid >> 16) & 0xff);
        data[3] = (byte)((userInfo.uid >> 24) & 0xff);
        data[4] = userInfo.gender;
        data[5] = userInfo.age;
        data[6] = userInfo.height;
        data[7] = userInfo.weight;
        Catlog.ASSERT(userInfo.alias != null, "userInfo.alias == null");
        Catlog.ASSERT(!(userInfo.alias.length > 11), "userInfo.alias.length (" + userInfo.alias.length + ") SHOULD <= 11");


        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo == null) {
            Debug.fi("Mili1sProfile","getDeviceInfo return null in setUserInfo function!!!");
            return false;
        }
        // Firmware at or above this numeric version receives the user type in byte 8; older
        // firmware gets 0 there.
        if(deviceInfo.firmwareVersion >= 16779599) {
            data[8] = userInfo.type;
        } else {
            data[8] = 0;
        }

        data[9] = (byte)(deviceInfo.feature & 0xff);
        data[10] = (byte)(deviceInfo.appearance & 0xff);
        // Copies at most nine alias bytes into indexes 11 to 19, leaving zeros after a shorter
        // alias. The checksum is written into byte 19 afterwards.
        int len = (userInfo.alias.length > 9) ? 9 : userInfo.alias.length;
        for(int i = 0; i < len; i++) {
            data[11 + i] = userInfo.alias[i];
        }

        // checksum over the first 19 bytes, masked with the device address suffix
        byte[] buf = new byte[19];
        for(int i = 0; i < 19; i++){
            buf[i] = data[i];
        }
        // The checksum is a CRC-8 of bytes 0 to 18, XORed with the last two characters of the
        // device address read as hex; for example, a suffix "3F" contributes 0x3F = 63.
        // __getUserInfo repeats this to verify a read-back record.
        int crc = Utils.CRC8(buf);
        String addr = getDevice().getAddress();
        int addr_suffix = Integer.decode("0x" + addr.substring(addr.length() - 2));
        crc ^= addr_suffix;

        data[19] = (byte)(crc&0xff);
        return write(m_CharUserInfo, data);
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setTimer(byte index, byte state, Calendar time, byte duration, byte dow)
    {
        Catlog.TRACE_CALL(index, state, time, duration, dow);
        byte year = (byte)((time.get(Calendar.YEAR) - 2000) & 0xff);
        byte month = (byte)(time.get(Calendar.MONTH) & 0xff);
        byte day = (byte)(time.get(Calendar.DAY_OF_MONTH) & 0xff);
        byte hour = (byte)(time.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte)(time.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte)(time.get(Calendar.SECOND) & 0xff);
        return write(m_CharControlPoint, new byte[] {COMMAND_SET_TIMER, index, state, year, month, day, hour, min, sec, duration, dow});
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setGoal(byte type, int target) {
        Catlog.TRACE_CALL(type, target);
        return write(m_CharControlPoint, new byte[] {});
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public int getRealtimeSteps() {
        Catlog.TRACE_CALL();
        byte[] steps = read(m_CharRealtimeSteps);
        Catlog.ASSERT(steps != null, "steps == null");
        if(steps == null) return -1;
        Catlog.ASSERT(steps.length == 2, "steps.length (" + steps.length + ") != 2");
        return (steps[0]&0xff) | ((steps[1]&0xff) << 8);
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean enableRealtimeStepNotification(boolean enable) {
        Catlog.TRACE_CALL(enable);
        m_enableRealtimeStepNotification = enable;
        return write(m_CharControlPoint, new byte[] {});
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setColorTheme(byte r, byte g, byte b) {
        Catlog.TRACE_CALL(r, g, b);
        return write(m_CharControlPoint, new byte[] {COMMAND_SET_COLOR_THEME, r, g, b});
    }

    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean setWearLocation(LOCATION location) {
        Catlog.TRACE_CALL(location);
        return write(m_CharControlPoint, new byte[] {COMMAND_SET_WEAR_LOCATION, (byte)location.value()});
    }
    @Override
    @API(API.SCOPE.PUBLIC)
    public boolean nudge() {
        Catlog.TRACE_CALL();
        return sendNotification(NOTIFICATION_TYPE_NUDGE);
    }


    private static void _______________PRIVATE_API_______________() {}

    /**
     * A single-byte COMMAND_SYNC write. It is public but has no API annotation and no MAGIC check,
     * so sendFirmwareData can call it freely and the static initializer does not list it.
     */
    public boolean _sync() {
        Debug.TRACE();
        return  write(m_CharControlPoint, new byte[] {COMMAND_SYNC});
    }

    @API(API.SCOPE.PRIVATE)
    public UserInfo __getUserInfo() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        byte[] userInfo = read(m_CharUserInfo);
        Catlog.ASSERT(userInfo != null, "userInfo == null");
        if(userInfo == null || userInfo.length == 0) {
            return null;
        } else {
            Catlog.ASSERT(userInfo.length == 20, "userInfo.length (" + userInfo.length + "");


            byte[] buf = new byte[19];
            for(int i = 0; i < 19; i++) {
                buf[i] = userInfo[i];
            }
            int crc = Utils.CRC8(buf);
            String addr = getDevice().getAddress();
            int addr_suffix = Integer.decode("0x" + addr.substring(addr.length() - 2));
            crc ^= addr_suffix;
            // The computed value is cast to byte before comparing, so only its low eight bits are
            // checked against the stored byte.
            if(userInfo[19] != (byte)crc) {
                return null;
            } else {
                int uid = Utils.bytesToInt(userInfo, 0);
                byte gender = userInfo[4];
                byte age = userInfo[5];
                byte height = userInfo[6];
                byte weight = userInfo[7];
                byte[] alias = new byte[8];
                for(int i = 0; i < alias.length; ++i) {
                    alias[i] = userInfo[i + 11];
                }
                return new UserInfo(uid, gender, age, height, weight, alias);
            }
        }
    }

    @API(API.SCOPE.PRIVATE)
    public String __getDeviceName() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        byte[] ret = read(m_CharDeviceName);
        return (ret == null) ? null : (new String(ret));
    }
    @API(API.SCOPE.PRIVATE)
    public boolean __setDeviceName(String name) {
        Catlog.TRACE_CALL(name);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        Catlog.ASSERT(name != null, "name == null");
        return (name != null) && write(m_CharDeviceName, name.getBytes());
    }


    // Pair<curDatetime, oldDatetime>
    @API(API.SCOPE.PRIVATE)
    public Pair<Calendar, Calendar> __getDateTime() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        byte[] datetime = read(m_CharDateTime);
        if(datetime == null || datetime.length == 0) {
            return null;
        } else {
            Catlog.ASSERT(datetime.length == 12, "datetime.length (" + datetime.length + ") != 12");
            Calendar newCal = new GregorianCalendar();
            Calendar oldCal = new GregorianCalendar();
            newCal.set(Calendar.YEAR, datetime[0] + 2000);
            newCal.set(Calendar.MONTH, datetime[1]);
            newCal.set(Calendar.DAY_OF_MONTH, datetime[2]);
            newCal.set(Calendar.HOUR_OF_DAY, datetime[3]);
            newCal.set(Calendar.MINUTE, datetime[4]);
            newCal.set(Calendar.SECOND, datetime[5]);
            oldCal.set(Calendar.YEAR, datetime[6] + 2000);
            oldCal.set(Calendar.MONTH, datetime[7]);
            oldCal.set(Calendar.DAY_OF_MONTH, datetime[8]);
            oldCal.set(Calendar.HOUR_OF_DAY, datetime[9]);
            oldCal.set(Calendar.MINUTE, datetime[10]);
            oldCal.set(Calendar.SECOND, datetime[11]);
            return new Pair<Calendar, Calendar>(newCal, oldCal);
        }
    }
    @API(API.SCOPE.PRIVATE)
    public boolean __setDateTime(Calendar cal) {
        Catlog.TRACE_CALL(cal);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        return setDateTime(cal);
    }

    @API(API.SCOPE.PRIVATE)
    public Usage __getUsage() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        byte[] usage = read(m_CharStatistics);
        if(usage == null) {
            return null;
        } else {
            Catlog.ASSERT(usage.length == 20, "usage.length (" + usage.length + ") != 20");
            int wake = (int)(Utils.bytesToInt(usage, 0) / 1.6);
            int vibrate = Utils.bytesToInt(usage, 4);
            int light = Utils.bytesToInt(usage, 8);
            int conn = Utils.bytesToInt(usage, 12);
            int adv = Utils.bytesToInt(usage, 16);
            return new Usage(wake, vibrate, light, conn, adv);
        }
    }
    @API(API.SCOPE.PRIVATE)
    public boolean __resetUsage() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        return write(m_CharStatistics, new byte[20]);
    }

    @API(API.SCOPE.PRIVATE)
    public BatteryInfo __getBatteryInfo() {
        Catlog.TRACE_CALL();

        byte[] batteryInfo = read(m_CharBattery);
        if(batteryInfo == null || batteryInfo.length <= 0) {
            return null;
        } else {
            Catlog.ASSERT(batteryInfo.length == 10, "batteryInfo.length (" + batteryInfo.length + ") != 10");
            int level = batteryInfo[0];

            Calendar lastCharge = new GregorianCalendar();
            lastCharge.set(Calendar.YEAR, batteryInfo[1] + 2000);
            lastCharge.set(Calendar.MONTH, batteryInfo[2]);
            lastCharge.set(Calendar.DAY_OF_MONTH, batteryInfo[3]);
            lastCharge.set(Calendar.HOUR_OF_DAY, batteryInfo[4]);
            lastCharge.set(Calendar.MINUTE, batteryInfo[5]);
            lastCharge.set(Calendar.SECOND, batteryInfo[6]);

            int charges = (batteryInfo[7]&0xff) | ((batteryInfo[8]&0xff) << 8);
            charges &= 0xffff;
            int status = batteryInfo[9];

            return new BatteryInfo(level, lastCharge, charges, status);
        }
    }
    @API(API.SCOPE.PRIVATE)
    public boolean __resetBatteryInfo() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        return true;
    }

    @API(API.SCOPE.PRIVATE)
    public LEParams __getLEParams() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        byte[] params = read(m_CharLEParams);
        if(params == null) {
            return null;
        } else {
            Catlog.ASSERT(params.length == 12, "params.length (" + params.length + ") != 12");

            int connIntMin = (params[0]&0xff) | ((params[1]&0xff) << 8);
            connIntMin &= 0xffff;
            int connIntMax = (params[2]&0xff) | ((params[3]&0xff) << 8);
            connIntMax &= 0xffff;
            int latency = (params[4]&0xff) | ((params[5]&0xff) << 8);
            latency &= 0xffff;
            int timeout = (params[6]&0xff) | ((params[7]&0xff) << 8);
            timeout &= 0xffff;
            int connInt = (params[8]&0xff) | ((params[9]&0xff) << 8);
            connInt &= 0xffff;
            int advInt = (params[10]&0xff) | ((params[11]&0xff) << 8);
            advInt &= 0xffff;

            return new LEParams(connIntMin, connIntMax, latency, timeout, connInt, advInt);
        }

    }
    @API(API.SCOPE.PRIVATE)
    public boolean __setLEParams(int connIntMin, int connIntMax, int latency, int timeout, int advInt) {
        Catlog.TRACE_CALL(connIntMin, connIntMax, latency, timeout, advInt);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        return write(m_CharLEParams, new byte[] {});
    }

    @API(API.SCOPE.PRIVATE)
    public boolean __factoryReset() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        return write(m_CharControlPoint, new byte[] {});
    }
    @API(API.SCOPE.PRIVATE)
    public boolean __reboot() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        return write(m_CharControlPoint, new byte[] {});
    }


    private static void _______________TEST_API_______________() {}

    @API(API.SCOPE.TEST)
    public boolean __remoteDisconnect() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }

        return write(m_CharTest, new byte[] {});
    }
    @API(API.SCOPE.TEST)
    public boolean __selfTest() {
        Catlog.TRACE_CALL();
        return write(m_CharTest, new byte[] {TEST_SELFTEST});
    }
    @API(API.SCOPE.TEST)
    public boolean __testNotification(byte value) {
        Catlog.TRACE_CALL(value);
        if(LAMBDA != MAGIC*MAGIC) { throw new RuntimeException("UNAUTHORIZED API CALL"); }
        return write(m_CharTest, new byte[] {TEST_NOTIFICATION, value});
    }
    @API(API.SCOPE.TEST)
    public boolean __enableNotifyOnDisconnect(boolean enable) {
        Catlog.TRACE_CALL(enable);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        return write(m_CharTest, new byte[] {});
    }
    @API(API.SCOPE.TEST)
    public boolean __keepConnectionAlive() {
        Catlog.TRACE_CALL();
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        return write(m_CharTest, new byte[] {});
    }

    @API(API.SCOPE.TEST)
    public boolean __writeMD5(byte[] md5) {
        Catlog.TRACE_CALL(md5);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        Catlog.ASSERT(md5.length == 16, "md5.length (" + md5.length + ") != 16");

        byte[] data = new byte[17];
        data[0] = TEST_WRITE_MD5;
        for(int i = 0; i < 16; ++i) {
            data[i + 1] = md5[i];
        }
        return write(m_CharTest, data);
    }
    @API(API.SCOPE.TEST)
    public boolean __testMotor(byte[] pattern) {
        Catlog.TRACE_CALL(pattern);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        Catlog.ASSERT(pattern.length < 20, "pattern.length (" + pattern.length + ") SHOULD < 20");
        byte[] data = new byte[pattern.length + 1];
        data[0] = TEST_CONTROL_MOTOR;
        for(int i = 0; i < pattern.length; ++i) {
            data[i + 1] = pattern[i];
        }
        return write(m_CharTest, data);
    }
    @API(API.SCOPE.TEST)
    public boolean __testLED(byte[] rgbrgbrgb) {
        Catlog.TRACE_CALL(rgbrgbrgb);
        if(LAMBDA != MAGIC*MAGIC) {
            throw new RuntimeException("UNAUTHORIZED API CALL");
        }
        Catlog.ASSERT(rgbrgbrgb.length == 9, rgbrgbrgb.length + ") != 9");
        byte[] data = new byte[10];
        data[0] = TEST_CONTROL_LED;
        for(int i = 0; i < 9; ++i) {
            data[i + 1] = rgbrgbrgb[i];
        }
        return write(m_CharTest, data);
    }



    /**
     * Reads a 32-bit value stored low byte first at offsets 1056 to 1059 of the image. Bytes 0x01,
     * 0x02, 0x03, 0x04 at those offsets give 0x04030201. An image shorter than 1060 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getVersionCodeFromFwData(byte[] fwData) {

        return ((fwData[1059]&0xff) << 24)
                | ((fwData[1058]&0xff) << 16)
                | ((fwData[1057]&0xff) << 8)
                |  (fwData[1056]&0xff);
    }

    /**
     * Sets the counters back to the same "not started" state that getActivities uses, with total
     * -1 and progress 0.
     */
    public void resetFirmwareUpdatingProgress() {
        m_FirmwareUpdatingProgress.total = -1;
        m_FirmwareUpdatingProgress.progress = 0;
    }

    /**
     * Single-byte COMMAND_FACTORY_RESET write, with no MAGIC check.
     */
    public boolean _factoryReset() {
        Debug.TRACE();
        Debug.i("","_factoryReset");
        return  write(m_CharControlPoint, new byte[] {COMMAND_FACTORY_RESET});
    }

    /**
     * Single-byte COMMAND_REBOOT write, with no MAGIC check.
     */
    public boolean _reboot() {
        Debug.TRACE();

        return write(m_CharControlPoint, new byte[] {COMMAND_REBOOT});
    }
    @Override
    public void refreshGatt() {
        try {
            Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
            refresh.invoke(m_Gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Decodes the same twelve-byte layout as __getDateTime, but without the MAGIC check.
     */
    public Pair<Calendar, Calendar> _getDateTime() {
        Debug.TRACE();

        byte[] ret = read(m_CharDateTime);
        if(ret == null || ret.length == 0) {
            return null;
        } else {
            Debug.ASSERT_TRUE(ret.length == 12);
            Calendar newCal = new GregorianCalendar();
            Calendar oldCal = new GregorianCalendar();
            newCal.set(Calendar.YEAR, ret[0] + 2000);
            newCal.set(Calendar.MONTH, ret[1]);
            newCal.set(Calendar.DAY_OF_MONTH, ret[2]);
            newCal.set(Calendar.HOUR_OF_DAY, ret[3]);
            newCal.set(Calendar.MINUTE, ret[4]);
            newCal.set(Calendar.SECOND, ret[5]);
            oldCal.set(Calendar.YEAR, ret[6] + 2000);
            oldCal.set(Calendar.MONTH, ret[7]);
            oldCal.set(Calendar.DAY_OF_MONTH, ret[8]);
            oldCal.set(Calendar.HOUR_OF_DAY, ret[9]);
            oldCal.set(Calendar.MINUTE, ret[10]);
            oldCal.set(Calendar.SECOND, ret[11]);
            return new Pair<Calendar, Calendar>(newCal, oldCal);
        }
    }
    /**
     * Builds the same twelve-byte payload as setDateTime, including the six trailing 0xff bytes,
     * without the MAGIC check.
     */
    public boolean _setDateTime(Calendar cal) {
        Debug.TRACE();

        byte year = (byte)((cal.get(Calendar.YEAR) - 2000) & 0xff);
        byte month = (byte)(cal.get(Calendar.MONTH) & 0xff);
        byte day = (byte)(cal.get(Calendar.DAY_OF_MONTH) & 0xff);
        byte hour = (byte)(cal.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte)(cal.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte)(cal.get(Calendar.SECOND) & 0xff);

        return write(m_CharDateTime, new byte[] {year, month, day, hour, min, sec, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff});
    }
}
