/*
 * Manages one Android BLE GATT client connection to a single remote device through connect,
 * service discovery, initialization and automatic reconnection. Stack callbacks arrive in
 * onConnectionStateChange and onServicesDiscovered and are handed to a per-instance cached thread
 * pool. The pool's tasks update m_State under m_StateLock, report to the
 * IConnectionStateChangeCallback, and chain on: connected, then discoverServices, then init() and
 * the subclass hook initCharacteristics(). Disconnects and failures end in cleanup(), which, while
 * auto reconnect is set, waits a second and calls connect(true), reusing the same BluetoothGatt
 * through reflection on hidden framework members. Two static feature flags, shared by every
 * instance, turn on a hidden cache refresh and a cross-process file lock around service discovery.
 */
package com.normezo.test.bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;

import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class GattPeripheral extends SynchronizedGattCallback implements IGattPeripheral {
    private static final String   TAG = "GattPeripheral";

    /**
     * Returned by __getClientIf when the value cannot be read; callers treat only clientIf > 0 as
     * valid.
     */
    private static final int ERROR_CLIENT_IF_UNKNOWN = -1;

    /**
     * Shared by all instances, so each GattPeripheral gets a distinct ID starting at 0; the ID
     * only appears in logs and worker thread names.
     */
    private static final AtomicInteger COUNT = new AtomicInteger(0);

    public static final int FEATURE_FORCE_REFRESH = (1 << 0);
    public static final int FEATURE_LOCK_SERVICE_DISCOVERY = (1 << 1);

    /**
     * Static, so enableFeature affects every instance, including ones already connected.
     */
    private static boolean __feature__forceRefresh = false;
    private static boolean __feature__lockServiceDiscovery = false;

    /**
     * Static and reassigned by every constructor; __printDevice and connect() read them, so they
     * are only usable after at least one instance has been built.
     */
    private static BluetoothManager m_BTM = null;
    private static BluetoothAdapter m_BTA = null;

    public static final int PROFILE_STATE_UNKNOWN = 0;
    public static final int PROFILE_STATE_INITIALIZATION_SUCCESS = 1;
    public static final int PROFILE_STATE_INITIALIZATION_FAILED = 2;
    public static final int PROFILE_STATE_AUTHENTICATION_SUCCESS = 3;
    public static final int PROFILE_STATE_AUTHENTICATION_FAILED = 4;
    /**
     * init() sets this to INITIALIZATION_SUCCESS or INITIALIZATION_FAILED after each service
     * discovery; subclasses can read it because it is protected.
     */
    protected int m_ProfileState = PROFILE_STATE_UNKNOWN;



    public static final byte TEST_SELFTEST = 2;

    private static final byte TEST_REMOTE_DISCONNECT = 1;
    private static final byte TEST_NOTIFICATION = 3;
    private static final byte TEST_WRITE_MD5 = 4;
    private static final byte TEST_NOTIFY_WHEN_DISCONNECT = 5;
    private static final byte TEST_KEEP_CONNECTION_ALIVE= 6;


    private static final byte TEST_CONTROL_MOTOR = 0x30;
    private static final byte TEST_CONTROL_LED= 0x31;

    /**
     * Created by the first connect() (or by GattCB_onConnected if still null) and kept across
     * reconnects; close() does not reset it, so a later connect() takes the reuse path.
     */
    public BluetoothGatt m_Gatt = null;
    /**
     * Concurrent because register and unregister run on caller threads while
     * onCharacteristicChanged reads it on the stack's callback thread; null keys and values are
     * kept out by the checks in registerNotification.
     */
    private final Map<BluetoothGattCharacteristic, IGattCallback.INotifyCallback> m_NotifyCBs = new ConcurrentHashMap<BluetoothGattCharacteristic, IGattCallback.INotifyCallback>();
    /**
     * Runs the GattCB_* handlers off the stack callback thread; a cached pool creates threads on
     * demand, so handlers from successive callbacks can overlap.
     */
    private final ExecutorService m_Executor;
    /**
     * Guarded by m_StateLock; moves DISCONNECTED to CONNECTING in connect(), to CONNECTED in
     * GattCB_onConnected, to DISCONNECTING in disconnect(), and back to DISCONNECTED in the
     * disconnect and failure handlers.
     */
    private STATE m_State = STATE.DISCONNECTED;
    private final Object m_StateLock = new Object();

    private final Context m_Context;
    private final BluetoothDevice m_Device;
    private final IGattCallback.IConnectionStateChangeCallback m_ConnCB;
    private final int ID;

    /**
     * Read by cleanup() to decide whether to reconnect; set by the argument of connect() and
     * disconnect(), and cleared by close().
     */
    private boolean m_AutoReconnect;



    public GattPeripheral(Context aContext, BluetoothDevice aDevice, IGattCallback.IConnectionStateChangeCallback aConnCB) {
        // Auto reconnect starts on, so a drop is followed by a reconnect even before connect()
        // sets the flag explicitly.
        m_AutoReconnect = true;
        Catlog.TRACE_CALL(aContext, aDevice, aConnCB);

        Catlog.ASSERT(aContext != null, "context == null");
        Catlog.ASSERT(aDevice != null, "device == null");
        Catlog.ASSERT(aConnCB != null, "connCB == null");

        m_Context = aContext;
        m_Device = aDevice;
        m_ConnCB = aConnCB;

        // These static handles are overwritten with the same system objects on every construction.
        m_BTM = (BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE);
        m_BTA = BluetoothAdapter.getDefaultAdapter();

        // getAndIncrement makes IDs unique even when instances are built on different threads.
        ID = COUNT.getAndIncrement();

        Catlog.DEBUG("GattPeripheral ID: " + ID);

        m_Executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Catlog.TRACE_CALL(runnable);
                // An Android MAC string such as "00:11:22:33:44:55" is 17 characters, so
                // substring(12) keeps the last two octets, "44:55", giving names like
                // "P1234-G0-44:55".
                return new Thread(runnable, "P" + android.os.Process.myPid() + "-G" + ID + "-" + m_Device.getAddress().substring(12));
            }
        });



    }

    /**
     * Each call overwrites both flags, so enableFeature(FEATURE_LOCK_SERVICE_DISCOVERY), which is
     * 2, gives 2 & 1 = 0 and clears force refresh while 2 & 2 = 2 sets the lock; pass both bits
     * OR-ed together to enable both.
     */
    public static final void enableFeature(int feature) {
        Catlog.TRACE_CALL(feature);
        __feature__forceRefresh = (feature & FEATURE_FORCE_REFRESH) > 0;
        __feature__lockServiceDiscovery = (feature & FEATURE_LOCK_SERVICE_DISCOVERY) > 0;
    }

    /**
     * Synchronized on this, so it cannot interleave with disconnect() or close(); it only starts
     * the connection, and the result arrives later through onConnectionStateChange. It throws
     * RuntimeException when called in any state other than DISCONNECTED or when the GATT client
     * cannot be started.
     */
    @Override
    public final synchronized void connect(boolean autoReconnect) {
        Catlog.TRACE_CALL(autoReconnect);

        m_AutoReconnect = autoReconnect;

        /**
         * 1) ENSURE BT IS ON.
         * 2) LOG DEVICE TYPE: CLASSIC, BLE, OR DUAL.
         * 3) GUARANTEE HOLDING ONE CLIENTIF ONLY.
         * 4) LOG GATT OBJECT AND CLIENTIF FOR DEBUG PURPOSE.
         */

        /*********************************************
         * STEP 1: ENSURE BT IS ON
         */
        if (m_BTA.getState() != BluetoothAdapter.STATE_ON) {
            // Nothing has changed yet on this path, so the call returns quietly and m_State stays
            // DISCONNECTED.
            Catlog.ERROR("CONNECTION ABORTED, REASON: BLUETOOTH NOT ON");
            return;
        }

        __printDevice(m_Device);
        if (m_Device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            Catlog.WARN("DEVICE TYPE: UNKNOWN (BLUETOOTH OFF?)");
        }

        /*********************************************
         * STEP 2: CHECK STATE
         */
        synchronized (m_StateLock) {
            // Claiming CONNECTING inside the lock keeps a second concurrent connect() from passing
            // this check.
            if (m_State != STATE.DISCONNECTED) {
                Catlog.ERROR("CONNECTION ABORTED, REASON: ILLEGAL STATE (" + m_State + ")");
                throw new RuntimeException("CONNECTION ABORTED, REASON: ILLEGAL STATE (" + m_State + ")");
            }

            m_State = STATE.CONNECTING;
        }

        /*********************************************
         * STEP 3: CONNECT GATT
         */
        if (m_Gatt == null) {
            // The first connection registers a new client interface with the stack; later calls
            // reuse it through the else branch.
            Catlog.DEBUG("Calling connectGatt()...");

            // autoConnect is false, so the stack attempts one direct connection, and a timeout or
            // failure comes back through onConnectionStateChange with a non-success status.
            m_Gatt = m_Device.connectGatt(m_Context, false, this);
            // State is restored before throwing so a later connect() passes the DISCONNECTED
            // check.
            if (m_Gatt == null) {
                synchronized (m_StateLock) {
                    m_State = STATE.DISCONNECTED;
                }
                throw new RuntimeException("m_Gatt == null");
            }

            int clientIf = __getClientIf(m_Gatt);
            Catlog.DEBUG("clientIf: " + clientIf);
        } else {
            Catlog.DEBUG("Calling __clientConnect()...");

            // Reconnects the existing BluetoothGatt so its client interface is reused instead of
            // registering another one; the reconnect reached from cleanup() always goes this way.
            boolean ret = __clientConnect(m_Gatt, m_Device);
            if (!ret) {
                synchronized (m_StateLock) {
                    m_State = STATE.DISCONNECTED;
                }
                throw new RuntimeException("__clientConnect()");
            }

            int clientIf = __getClientIf(m_Gatt);
            Catlog.DEBUG("clientIf: " + clientIf);
        }
    }

    @Override
    public final synchronized void disconnect(boolean autoReconnect) {
        Debug.i(TAG, "disconnect:" + autoReconnect);
        Catlog.TRACE_CALL(autoReconnect);

        m_AutoReconnect = autoReconnect;

        synchronized (m_StateLock) {
            // CONNECTED goes to DISCONNECTING and the handlers complete the transition when the
            // stack reports DISCONNECTED.
            if (m_State == STATE.CONNECTED) {
                Catlog.INFO("m_State: " + m_State + " => " + (m_State = STATE.DISCONNECTING));
                m_Gatt.disconnect();
            } else if (m_State == STATE.CONNECTING) {
                // While connecting, the state is reset to DISCONNECTED immediately rather than
                // waiting for a callback.
                m_Gatt.disconnect();
                Catlog.INFO("m_State: CONNECTING => DISCONNECTING");
                m_State = STATE.DISCONNECTED;
            } else {
                Catlog.WARN("DO NOTHING, REASON: ILLEGAL STATE (" + m_State + ")");
            }
        }
    }



    /**
     * Called by the stack on its own thread; every outcome is handed to m_Executor so this method
     * returns before the handlers run callbacks, start discovery or sleep in cleanup().
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
        Catlog.TRACE_CALL(gatt, status, newState);

        __printGatt(m_Gatt);
        __printGatt(gatt);

        // On success the new state selects the handler; on any non-success status the connection
        // is treated as failed whatever newState is.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            /**
             * o DISCONNECTED (0)
             * o CONNECTED    (2)
             */
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    Catlog.INFO("=================================================");
                    Catlog.INFO("=================== CONNECTED ===================");
                    Catlog.INFO("=================================================");
                    m_Executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            GattCB_onConnected();
                        }
                    });


                } break;
                case BluetoothProfile.STATE_DISCONNECTED: {
                    Catlog.INFO("=================================================");
                    Catlog.INFO("================== DISCONNECTED =================");
                    Catlog.INFO("=================================================");
                    m_Executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            GattCB_onDisconnected();
                        }
                    });

                } break;
                default: {
                    // Only CONNECTED and DISCONNECTED are expected with a success status; anything
                    // else throws on the stack's callback thread.
                    throw new RuntimeException("newState: " + newState);
                }
            }
        } else {
            // The status value only selects the log message; every non-success status leads to
            // GattCB_onConnectionFailed below.
            switch (status) {
                case 141: {
                    Catlog.ERROR("ERROR 141");
                }
                case 133: {
                    Catlog.ERROR("ERROR 133");
                } break;
                case 257: {
                    Catlog.ERROR("ERROR 0x101");
                } break;

                default: {
                    Catlog.ERROR("ERROR " + status);
                }
            }

            Catlog.INFO("=================================================");
            Catlog.INFO("=============== CONNECTION FAILED ===============");
            Catlog.INFO("=================================================");
            m_Executor.execute(new Runnable() {
                @Override
                public void run() {
                    GattCB_onConnectionFailed();
                }
            });


        }
    }




    /**
     * Sets CONNECTED before starting discovery, because GattCB_onServiceDiscovered asserts that
     * state; the file lock taken here is released by GattCB_onServiceDiscovered or by the failure
     * paths below and in onServicesDiscovered.
     */
    private void GattCB_onConnected() {
        Catlog.TRACE_CALL();

        synchronized (m_StateLock) {
            Catlog.INFO("m_State: " + m_State + " => " + (m_State = STATE.CONNECTED));
        }

        if (m_ConnCB != null)
            m_ConnCB.onDeviceConnected(m_Device);

        /*********************************************
         * LOCK ANDROID BUG FILE BEFORE SERVICE DISCOVERY
         */
        __lockFile();

        boolean ret;
        // If m_Gatt is null a new client is created and discovery is requested on it right away,
        // before that client reports a connection.
        if (m_Gatt == null) {
            m_Gatt = m_Device.connectGatt(m_Context, false, this);
            ret = m_Gatt.discoverServices();
        } else {
            ret = m_Gatt.discoverServices();
        }

        Catlog.ASSERT(ret, "discoverServices()");

        // disconnect(true) sees CONNECTED and calls m_Gatt.disconnect(); the resulting
        // DISCONNECTED callback runs cleanup(), which reconnects.
        if (!ret) {
            Catlog.ERROR("SERVICE DISCOVERY FAILED, DISCONNECTING...");
            __releaseFile();
            disconnect(true);
        }
    }

    /**
     * The state is reset before cleanup(), because cleanup() may call connect(), which throws
     * unless m_State is DISCONNECTED.
     */
    private void GattCB_onConnectionFailed() {
        Catlog.TRACE_CALL();

        synchronized (m_StateLock) {
            Catlog.INFO("m_State: " + m_State + " => " + (m_State = STATE.DISCONNECTED));
        }

        if (m_ConnCB != null)
            m_ConnCB.onDeviceConnectionFailed(m_Device);

        cleanup();
    }

    /**
     * Same order as the failure handler: DISCONNECTED first, then the user callback, then
     * cleanup(), which may reconnect on this executor thread.
     */
    private void GattCB_onDisconnected() {
        Catlog.TRACE_CALL();

        synchronized (m_StateLock) {
            Catlog.INFO("m_State: " + m_State + " => " + (m_State = STATE.DISCONNECTED));
        }

        if (m_ConnCB != null)
            m_ConnCB.onDeviceDisconnected(m_Device);

        cleanup();
    }

    /**
     * Returns null until connect() has created m_Gatt.
     */
    protected List<BluetoothGattService> getServices() {
        Catlog.TRACE_CALL();
        return m_Gatt == null ? null : m_Gatt.getServices();
    }

    /**
     * Delegates to the base class helper without checking m_State.
     */
    @Override
    public final int readRemoteRSSI() {
        Catlog.TRACE_CALL();
        return synchronizedReadRemoteRSSI(m_Gatt);
    }

    /**
     * Returns null when the characteristic is null, when not CONNECTED, or when the read status is
     * not GATT_SUCCESS; otherwise it returns the characteristic's cached value after the read.
     */
    @Override
    public final byte[] read(BluetoothGattCharacteristic gattCharacteristic) {
        Catlog.TRACE_CALL(gattCharacteristic);

        Catlog.ASSERT(gattCharacteristic != null, "characteristic == null");

        byte[] buffer = null;
        if (gattCharacteristic != null) {

            // The lock only covers the state check; the state can change after it is released and
            // before the read is issued.
            synchronized (m_StateLock) {
                if (m_State != STATE.CONNECTED) {
                    Catlog.WARN("OPERATION ABORTED, REASON: ILLEGAL STATE (" + m_State + ")");
                    return buffer;
                }
            }


            final int ret = synchronizedReadCharacteristic(m_Gatt, gattCharacteristic);
            Catlog.ASSERT(ret == BluetoothGatt.GATT_SUCCESS, "synchronizedReadCharacteristic(): " + ret);

            // On success the bytes come from the characteristic object itself, which the stack
            // filled during the read.
            buffer = ret == BluetoothGatt.GATT_SUCCESS ? gattCharacteristic.getValue() : null;
        }
        return buffer;
    }

    /**
     * Returns true only when both arguments are non-null, m_State is CONNECTED, and the write
     * status is GATT_SUCCESS.
     */
    @Override
    public final boolean write(BluetoothGattCharacteristic gattCharacteristic, byte[] value)
    {
        boolean bRet = false;

        Catlog.TRACE_CALL(gattCharacteristic, value);

        Catlog.ASSERT(gattCharacteristic != null, "characteristic == null");
        Catlog.ASSERT(value != null, "value == null");
        Debug.i(TAG, "write value : " + Utils.bytesToHexString(value));
        if (gattCharacteristic != null && value != null)
        {
            synchronized (m_StateLock)
            {
                if (m_State != STATE.CONNECTED)
                {
                    Catlog.WARN("OPERATION ABORTED, REASON: ILLEGAL STATE (" + m_State + ")");
                    return bRet;
                }
            }
            // As in read(), the state check and the write are not atomic, so a disconnect in
            // between shows up as a non-success status.
            final int ret = synchronizedWriteCharacteristic(m_Gatt, gattCharacteristic, value);

            Catlog.ASSERT(ret == BluetoothGatt.GATT_SUCCESS, "synchronizedWriteCharacteristic(): " + ret);

            bRet = ret == BluetoothGatt.GATT_SUCCESS;

        }

        return bRet;
    }

    /**
     * Only a successful discovery goes on to init(); a failed one releases the discovery lock and
     * disconnects with reconnect enabled, which starts the cycle again.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, final int status)
    {
        Catlog.TRACE_CALL(gatt, status);

        Catlog.ASSERT(status == BluetoothGatt.GATT_SUCCESS, "status != ERROR_GATT_SUCCESS: " + status);
        Catlog.ASSERT(m_Gatt == gatt, "m_Gatt != gatt");
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            m_Executor.execute(new Runnable()
            {
                @Override
                public void run() {
                    GattCB_onServiceDiscovered();
                }
            });
        }

        else
        {
            __releaseFile();
            disconnect(true);
        }
    }

    /**
     * Runs on the stack's callback thread, not on m_Executor, so the registered INotifyCallback
     * runs there too and delays later callbacks while it works.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        Catlog.TRACE_CALL(gatt, characteristic);

        Catlog.ASSERT(m_Gatt == gatt, "m_Gatt != gatt");



        Catlog.DEBUG("Characteristic Changed: " + Utils.bytesToHexString(characteristic.getValue()));
        byte[] values = characteristic.getValue();
        // The lookup uses the characteristic instance passed by the stack, which must match the
        // one given to registerNotification.
        IGattCallback.INotifyCallback notifyCB = m_NotifyCBs.get(characteristic);
        Catlog.ASSERT(notifyCB != null, "notifyCB == null");
        if (notifyCB != null) {
            Debug.i("BleTask", "Characteristic Changed notify  : " + Utils.bytesToHexString(characteristic.getValue()));
            Catlog.DEBUG("Characteristic Changed notify : " + Utils.bytesToHexString(characteristic.getValue()));
            // values was read once before the logging, so the callback gets the bytes from the
            // start of this method.
            notifyCB.notify(values);
        }
    }

    /**
     * NOT SUPPORT RELIABLE WRITE YET!
     */
    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Catlog.TRACE_CALL(gatt, status);

        Catlog.ASSERT(status == BluetoothGatt.GATT_SUCCESS, "status != ERROR_GATT_SUCCESS: " + status);
        Catlog.ASSERT(m_Gatt == gatt, "m_Gatt != gatt");


        Catlog.WARN(">>> UNEXPECTED <<<");
    }

    /**
     * Stores the callback first, then enables local notification and writes the client
     * configuration descriptor. Unlike unregisterNotification it does not check m_State, so m_Gatt
     * must already exist. Returns false when the characteristic has neither NOTIFY nor INDICATE,
     * even though the callback stays registered.
     */
    public final boolean registerNotification(BluetoothGattCharacteristic gattCharacteristic, IGattCallback.INotifyCallback cb) {
        Catlog.TRACE_CALL(gattCharacteristic, cb);

        Catlog.ASSERT(gattCharacteristic != null, "characteristic == null");
        Catlog.ASSERT(cb != null, "notifyCB == null");

        boolean bRet = false;
        if (gattCharacteristic != null &&  cb != null) {
            // The callback is registered before any step that can fail, so it stays in the map
            // even when this method returns false.
            m_NotifyCBs.put(gattCharacteristic, cb);

            boolean ret = m_Gatt.setCharacteristicNotification(gattCharacteristic, true);
            Catlog.ASSERT(ret, "setCharacteristicNotification()");



            if (ret) {
                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(Utils.UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
                Catlog.ASSERT(gattDescriptor != null, "descriptor == null");
                if (gattDescriptor != null) {
                    // NOTIFY is tested first, so a characteristic with both properties gets
                    // notifications, not indications.
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        final int ret1 = synchronizedWriteDescriptor(m_Gatt, gattDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        bRet = ret1 == BluetoothGatt.GATT_SUCCESS;
                    } else if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        final int ret1 = synchronizedWriteDescriptor(m_Gatt, gattDescriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

                        bRet = ret1 == BluetoothGatt.GATT_SUCCESS;
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Returns true only when connected and the descriptor write that disables notifications
     * succeeds.
     */
    public final boolean unregisterNotification(BluetoothGattCharacteristic gattCharacteristic)
    {
        boolean bRet = false;
        Catlog.TRACE_CALL(gattCharacteristic);

        Catlog.ASSERT(gattCharacteristic != null, "characteristic == null");
        if (gattCharacteristic != null)
        {
            // Removed before the state check, so the callback is dropped even when disconnected
            // and the method returns false.
            m_NotifyCBs.remove(gattCharacteristic);

            synchronized (m_StateLock)
            {
                if (m_State != STATE.CONNECTED)
                {
                    Catlog.WARN("OPERATION ABORTED, REASON: ILLEGAL STATE (" + m_State + ")");
                    return bRet;
                }
            }
            // Local notification is turned off before the descriptor is written, so stray
            // notifications after this line find no callback and only trip the assertion.
            boolean ret = m_Gatt.setCharacteristicNotification(gattCharacteristic, false);
            Catlog.ASSERT(ret, "setCharacteristicNotification()");
            if (ret) {
                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(Utils.UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
                Catlog.ASSERT(gattDescriptor != null, "descriptor == null");
                if (gattDescriptor != null) {
                    final int ret1 = synchronizedWriteDescriptor(m_Gatt, gattDescriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    bRet = ret1 == BluetoothGatt.GATT_SUCCESS;

                }
            }
        }
        return bRet;
    }

    /**
     * Called from GattCB_onServiceDiscovered after every discovery, so it runs again after each
     * reconnect; a false result there leads to disconnect(true).
     */
    @Override
    public boolean init() {
        boolean ret = true;
        Debug.TRACE();
        // Subclasses override initCharacteristics() to look up their services and register
        // notifications; the default returns true.
        boolean initRet = initCharacteristics();
        Debug.ASSERT_TRUE(initRet);
        if (initRet) {
            Debug.INFO("=================================================");
            Debug.INFO("============= INITIALIZATION SUCCESS ============");
            Debug.INFO("=================================================");
            m_ProfileState = PROFILE_STATE_INITIALIZATION_SUCCESS;
            if (m_ConnCB != null)
                m_ConnCB.onInitializationSuccess(getDevice());
        } else {
            Debug.ERROR("=================================================");
            Debug.ERROR("============= INITIALIZATION FAILED =============");
            Debug.ERROR("=================================================");
            m_ProfileState = PROFILE_STATE_INITIALIZATION_FAILED;
            if (m_ConnCB != null)
                m_ConnCB.onInitializationFailed(getDevice());

            ret = false;
        }
        return ret;
    }

    protected boolean initCharacteristics() {
        return true;
    }

    /**
     * Runs on the executor thread after a disconnect or failure, and from close(). When auto
     * reconnect is set it blocks that thread for 1000 ms, then calls connect(true), which needs
     * m_State to already be DISCONNECTED.
     */
    @Override
    protected void cleanup() {
        Catlog.TRACE_CALL();
        super.cleanup();
        Thread.dumpStack();
        Catlog.DEBUG("Delay 1 second before reconnect..." + m_AutoReconnect);
        if(m_AutoReconnect){
            try {
                Catlog.DEBUG("Delay 1 second before reconnect...");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // connect() throws if Bluetooth is still in an illegal state; with Bluetooth off it
            // just returns and no further reconnect is attempted.
            connect(true);
        }
    }

    /**
     * Clears auto reconnect first so the cleanup() inside cannot reconnect; m_Gatt keeps its
     * closed object afterwards.
     */
    @Override
    public final synchronized void close() {
        Catlog.TRACE_CALL();

        Catlog.ASSERT(m_Gatt != null, "m_Gatt == null");
        m_AutoReconnect = false;
        boolean bClosed = false;

        // The usual path: the client is closed before cleanup(), and the block after cleanup() is
        // skipped.
        if (m_Gatt != null)
        {
            m_Gatt.close();

            bClosed = true;
        }

        cleanup();

        // Runs only when m_Gatt was null on entry; it then warns unless m_Gatt became set during
        // cleanup().
        if (!bClosed) {
            if (m_Gatt != null) {
                int clientIf = __getClientIf(m_Gatt);
                Catlog.DEBUG("clientIf: " + clientIf);
                Catlog.ASSERT(clientIf > 0, "clientIf: " + clientIf);

                m_Gatt.close();
            } else {
                Catlog.WARN("m_Gatt == null, POSSIBLE CLIENTIF LEAK");
            }
        }
    }

    /**
     * CONNECTING and DISCONNECTING both report false; only CONNECTED counts.
     */
    @Override
    public boolean isConnected() {
        Catlog.TRACE_CALL();
        synchronized (m_StateLock) {
            return m_State == STATE.CONNECTED;
        }
    }

    protected final BluetoothDevice getDevice() {
        return m_Device;
    }

    /**
     * Needs m_Gatt to be set, so it must not be called before the first connect().
     */
    public final BluetoothGattService getService(UUID serviceUUID) {
        Catlog.TRACE_CALL(serviceUUID);
        Catlog.ASSERT(serviceUUID != null, "uuid == null");
        return m_Gatt.getService(serviceUUID);
    }


    /**
     * Runs on m_Executor after a successful discovery; it frees the discovery lock first so other
     * processes can start discovery while this one logs services and initializes.
     */
    private void GattCB_onServiceDiscovered() {
        Catlog.TRACE_CALL();

        synchronized (m_StateLock) {
            Catlog.ASSERT(m_State == STATE.CONNECTED, "m_State == STATE.CONNECTED");
        }

        /*********************************************
         * RELEASE ANDROID BUG FILE AFTER SERVICE DISCOVERY
         */
        __releaseFile();

        /**
         * 1) PRINT SERVICE INFORMATION.
         */
        List<BluetoothGattService> services = getServices();

        // The nested loops only log service types, UUIDs, properties and descriptors; they change
        // nothing.
        for (BluetoothGattService service : services) {
            Catlog.DEBUG((service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "Primary" : "Secondary") + " service: " + Utils.parseUUID(service.getUuid()));

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Catlog.DEBUG("  Characteristic: " + Utils.parseUUID(characteristic.getUuid()));
                Catlog.DEBUG("    - Properties: " + Utils.parseProperties(characteristic.getProperties()));

                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Catlog.DEBUG("    Descriptor: " + Utils.parseUUID(descriptor.getUuid()));

                }
            }
        }

        Debug.i(TAG,"onServicesDiscovered");
        // A failed init() disconnects with reconnect enabled, so the connect, discover, init cycle
        // repeats until it succeeds or close() is called.
        boolean ret = init();
        Catlog.ASSERT(ret, "init()");

        if (!ret) {
            disconnect(true);
        }
    }

    /**
     * Reconnects an existing GATT client through the hidden clientConnect() of its service.
     */
    private static boolean __clientConnect(BluetoothGatt aGatt, BluetoothDevice aDevice) {
        Catlog.TRACE_CALL(aGatt, aDevice);
        boolean ret = false;
        try {
            // mService is the private binder proxy held by BluetoothGatt; reading it needs
            // setAccessible.
            Field mServiceField = BluetoothGatt.class.getDeclaredField("mService");
            mServiceField.setAccessible(true);
            Object bluetoothService = mServiceField.get(aGatt);

            Catlog.ASSERT(bluetoothService != null, "service == null");

            Class<?> IBluetooth = bluetoothService.getClass();
            // The method is looked up with getDeclaredMethod on the proxy's runtime class, so it
            // must be declared by that exact class with the int, String, boolean signature.
            Method clientConnect = IBluetooth.getDeclaredMethod("clientConnect", int.class, String.class, boolean.class);

            int clientIf = __getClientIf(aGatt);
            Catlog.DEBUG("clientIf: " + clientIf);
            Catlog.ASSERT(clientIf > 0, "clientIf: " + clientIf);

            // Returns true when the call was made, not when the connection succeeds; that result
            // arrives later through onConnectionStateChange. Any reflection failure is printed and
            // gives false.
            if (clientIf > 0) {
                clientConnect.invoke(bluetoothService, clientIf, aDevice.getAddress(), true);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() when FEATURE_FORCE_REFRESH is enabled.
     */
    private static boolean __forceRefresh(BluetoothGatt aGatt) {
        Catlog.TRACE_CALL(aGatt);

        // Starts true, so the method reports success when the feature is disabled; false means a
        // null client or a failed reflective call.
        boolean ret = true;

        Catlog.ASSERT(aGatt != null, "gatt == null");

        if (!__feature__forceRefresh) {
            Catlog.DEBUG("FEATURE_FORCE_REFRESH NOT ENABLED");
        } else if (aGatt == null) {
            ret = false;
        } else {
            try {
                Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
                refresh.invoke(aGatt);
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Reads the private mClientIf field by reflection; any failure is printed and leaves the value
     * at ERROR_CLIENT_IF_UNKNOWN (-1).
     */
    private static int __getClientIf(BluetoothGatt aGatt) {
        Catlog.TRACE_CALL(aGatt);

        int clientIf = ERROR_CLIENT_IF_UNKNOWN;

        Catlog.ASSERT(aGatt != null, "gatt == null");

        if (aGatt != null) {
            try {
                Field mClientIfField = BluetoothGatt.class.getDeclaredField("mClientIf");
                mClientIfField.setAccessible(true);
                clientIf = mClientIfField.getInt(aGatt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clientIf;
    }

    private static void __printDevice(BluetoothDevice device) {
        Catlog.TRACE_CALL(device);

        Catlog.ASSERT(device != null, "device == null");

        if (device != null) {
            int type = device.getType();
            int bond = device.getBondState();
            // This is the GATT profile connection state from BluetoothManager, logged under the
            // ACL STATE label; values outside the four known constants are logged as an empty
            // name.
            int link = m_BTM.getConnectionState(device, BluetoothProfile.GATT);

            String typeName;
            String bondName;
            String linkName;

            switch (type) {
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                    typeName = "CLASSIC";
                    break;
                case BluetoothDevice.DEVICE_TYPE_LE:
                    typeName = "LE";
                    break;
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    typeName = "DUAL";
                    break;
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    typeName = "UNKNOWN";
                    break;
                default:
                    typeName = "";
                    break;
            }

            switch (bond) {
                case BluetoothDevice.BOND_NONE:
                    bondName = "NONE";
                    break;
                case BluetoothDevice.BOND_BONDING:
                    bondName = "BONDING";
                    break;
                case BluetoothDevice.BOND_BONDED:
                    bondName = "BONDED";
                    break;
                default:
                    bondName = "";
                    break;
            }

            switch (link) {
                /**
                 * o STATE_DISCONNECTED    = 0
                 * o STATE_CONNECTING      = 1
                 * o STATE_CONNECTED       = 2
                 * o STATE_DISCONNECTING   = 3
                 */
                case BluetoothProfile.STATE_DISCONNECTED:
                    linkName = "DISCONNECTED";
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    linkName = "CONNECTING";
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    linkName = "CONNECTED";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    linkName = "DISCONNECTING";
                    break;
                default:
                    linkName = "";
                    break;
            }

            Catlog.DEBUG("device:");
            Catlog.DEBUG("         name: " + device.getName());
            Catlog.DEBUG("      address: " + device.getAddress());
            Catlog.DEBUG("         type: " + typeName);
            Catlog.DEBUG("   bond state: " + bondName);
            Catlog.DEBUG("    ACL STATE: " + linkName);
        }
    }

    /**
     * Logs the client object, its device address ("null" if absent) and its client interface, or a
     * warning when gatt is null.
     */
    private static void __printGatt(BluetoothGatt gatt) {
        Catlog.TRACE_CALL(gatt);

        if (gatt == null) {
            Catlog.WARN("gatt == null");
        } else {
            BluetoothDevice dev = gatt.getDevice();
            String deviceAddr = dev == null ? "null" : dev.getAddress();

            int clientIf = __getClientIf(gatt);
            Catlog.DEBUG("gatt: " + gatt + ", device: " + deviceAddr + ", clientIf: " + clientIf);
        }
    }

    /**
     * FileChannel.lock() blocks until no other process holds the lock on this path. That
     * serialises service discovery among processes using the same file. Opening the stream
     * truncates the file, and the 0x01 byte marks it as held. I/O errors are only printed; a
     * stream opened before lock() failed is closed by __releaseFile().
     */
    private void __lockFile()
    {
        Catlog.TRACE_CALL();
        if (!__feature__lockServiceDiscovery)
        {
            Catlog.DEBUG("FEATURE_LOCK_SERVICE_DISCOVERY NOT ENABLED");
        }
        else
        {
            Catlog.ASSERT(__android_bug_FileLock == null, "__android_bug_FileLock != null");
            Catlog.ASSERT(__android_bug_FileOutputStream == null, "__android_bug_FileOutputStream != null");
            try
            {
                // The same path is used by every instance and every process, which is what lets
                // the lock coordinate them; if the file cannot be opened, no lock is taken and
                // discovery goes ahead unserialised.
                final String PATH = Environment.getExternalStorageDirectory() + "/Android/.btlock";
                __android_bug_FileOutputStream = new FileOutputStream(PATH);
                __android_bug_FileLock = __android_bug_FileOutputStream.getChannel().lock();

                Catlog.DEBUG("FileLock: " + __android_bug_FileLock.isValid());
                __android_bug_FileOutputStream.write(0x01);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }


        }
    }

    /**
     * The stream is closed whenever it is set, and the lock released when it was taken. The 0x00
     * byte marks the file as free. The fields are reset to null so the next __lockFile()
     * assertions hold.
     */
    private void __releaseFile()
    {
        Catlog.TRACE_CALL();
        if (!__feature__lockServiceDiscovery)
        {
            Catlog.DEBUG("FEATURE_LOCK_SERVICE_DISCOVERY NOT ENABLED");
        }
        else
        {
            Catlog.ASSERT(__android_bug_FileLock != null, "__android_bug_FileLock == null");
            Catlog.ASSERT(__android_bug_FileOutputStream != null, "__android_bug_FileOutputStream == null");
            if (__android_bug_FileOutputStream != null)
            {
                try
                {
                    // If an IOException is thrown here or below, the remaining steps are skipped
                    // and both fields keep their values.
                    __android_bug_FileOutputStream.write(0x00);
                    if (__android_bug_FileLock != null)
                        __android_bug_FileLock.release();
                    __android_bug_FileOutputStream.close();

                    __android_bug_FileLock = null;
                    __android_bug_FileOutputStream = null;


                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * The states of m_State; each constant is paired with the matching BluetoothProfile
     * connection-state value.
     */
    public static enum STATE {
        CONNECTED(BluetoothProfile.STATE_CONNECTED),
        CONNECTING(BluetoothProfile.STATE_CONNECTING),
        DISCONNECTED(BluetoothProfile.STATE_DISCONNECTED),
        DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING);

        private STATE(int aValue) {

        }
    }

    /**
     * Per-instance handles, set by __lockFile and cleared by __releaseFile; they are non-null only
     * while this instance holds or tried to hold the discovery lock.
     */
    private FileLock __android_bug_FileLock = null;
    private FileOutputStream __android_bug_FileOutputStream = null;

    /**
     * Unlike __forceRefresh, this ignores FEATURE_FORCE_REFRESH and always tries the hidden
     * refresh() on m_Gatt; with m_Gatt null the reflective invoke throws, and the exception is
     * only printed.
     */
    public void refreshGatt() {
        try {
            Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
            refresh.invoke(m_Gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
