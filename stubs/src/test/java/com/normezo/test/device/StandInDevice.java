// Stand-in for a BLE device (a device is not rebuilt here), built on Robolectric's Bluetooth shadows
// (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothGatt). All device data comes from its user.
package com.normezo.test.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A peripheral with a name, an address, an RSSI, a scan record and a table of services and
 * characteristics. It answers reads with the values it holds, records writes, and sends the
 * notifications its user asks for, at once or when a given write arrives. Connection, disconnection
 * and notifications reach the app from the stand-in's own thread, in order; the shadow runs the other
 * callbacks inside the app's own gatt call. Notifications go out only while the app has the CCCD on.
 */
@SuppressWarnings("deprecation")
public final class StandInDevice {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_OR_INDICATE =
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final long CONNECT_DELAY_MS = 50;

    /** One recorded write: a characteristic value (descriptor == null) or a descriptor of that characteristic. */
    private static final class Write {
        final UUID characteristic;
        final UUID descriptor;
        final byte[] value;

        Write(UUID characteristic, UUID descriptor, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }
    }

    /** One onWrite() rule. */
    private static final class Rule {
        final UUID write;
        final byte[] prefix;
        final UUID notify;
        final byte[][] values;

        Rule(UUID write, byte[] prefix, UUID notify, byte[][] values) {
            this.write = write;
            this.prefix = prefix;
            this.notify = notify;
            this.values = values;
        }
    }

    private final String mName;
    private final String mAddress;
    private final byte[] mScanRecord;
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private volatile long mReplyDelayMs = 20;
    /** service UUID -> (characteristic UUID -> properties), in the order given. */
    private final Map<UUID, Map<UUID, Integer>> mTable = new LinkedHashMap<>();
    /**
     * Values are keyed by characteristic UUID alone, so a UUID repeated in two services shares one
     * value here, whereas a real device keeps one per handle.
     */
    private final Map<UUID, byte[]> mValues = new ConcurrentHashMap<>();
    private final List<Rule> mRules = new ArrayList<>();
    private final List<Write> mWrites = new ArrayList<>();
    private final ExecutorService mThread;
    private UUID mLastService;
    private volatile Link mLink;

    public StandInDevice(String name, String address, int rssi, byte[] scanRecord) {
        mName = name;
        mAddress = address;
        mRssi = rssi;
        mScanRecord = scanRecord.clone();
        mThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "StandIn-" + address);
            t.setDaemon(true);
            return t;
        });
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address); // cached: the app gets this one
        shadowOf(mDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Starts a primary service; the characteristic() calls after it belong to it. */
    public synchronized StandInDevice service(UUID serviceUuid) {
        mTable.put(serviceUuid, new LinkedHashMap<>());
        mLastService = serviceUuid;
        return this;
    }

    /** properties: BluetoothGattCharacteristic.PROPERTY_*; notify/indicate get a CCCD; null reads as empty. */
    public synchronized StandInDevice characteristic(UUID charUuid, int properties, byte[] initialValue) {
        if (mLastService == null) {
            throw new IllegalStateException("service() first");
        }
        mTable.get(mLastService).put(charUuid, properties);
        mValues.put(charUuid, initialValue == null ? new byte[0] : initialValue.clone());
        return this;
    }

    /** Each write to writeChar (starting with prefix, unless null) makes it notify notifyChar with values, in order. */
    public synchronized StandInDevice onWrite(UUID writeChar, byte[] prefix, UUID notifyChar, byte[]... values) {
        known(notifyChar);
        mRules.add(new Rule(writeChar, prefix == null ? null : prefix.clone(), notifyChar, values.clone()));
        return this;
    }

    /** Pause on the stand-in's thread before each notification a write triggers (default 20 ms). */
    public void setReplyDelay(long ms) {
        mReplyDelayMs = ms;
    }

    /** Delivers onLeScan(device, rssi, record) to every LeScanCallback of the default adapter; returns how many. */
    public int advertise() {
        shadowOf(mDevice).setName(mName);
        List<BluetoothAdapter.LeScanCallback> cbs =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        // A real advertiser repeats its packets, so a scan reports it again and again; here each
        // call gives one report per callback.
        for (BluetoothAdapter.LeScanCallback cb : cbs) {
            cb.onLeScan(mDevice, mRssi, mScanRecord.clone());
        }
        return cbs.size();
    }

    /** The value that reads answer with from now on. */
    public void setValue(UUID charUuid, byte[] value) {
        known(charUuid);
        mValues.put(charUuid, value.clone());
    }

    /** Sends a notification (or indication) from the stand-in's thread; the value becomes the held one. */
    public void notify(UUID charUuid, byte[] value) {
        known(charUuid);
        final byte[] v = value.clone();
        mThread.execute(() -> deliver(charUuid, v));
    }

    /** The device disconnects, from the stand-in's thread, after what is queued there. */
    public void drop() {
        mThread.execute(() -> {
            Link l = mLink;
            if (l != null) {
                l.shadow.notifyDisconnection(mAddress);
            }
        });
    }

    public void close() {
        mThread.shutdownNow();
    }

    /** The gatt of the app's latest connectGatt, or null. */
    public BluetoothGatt gatt() {
        Link l = mLink;
        return l == null ? null : l.gatt;
    }

    public boolean isConnected() {
        Link l = mLink;
        return l != null && l.connected && !l.shadow.isClosed();
    }

    /** Whether the app has turned on notifications or indications (CCCD) of this characteristic. */
    public boolean isNotifying(UUID charUuid) {
        Link l = mLink;
        BluetoothGattCharacteristic c = l == null ? null : l.chars.get(charUuid);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
        byte[] v = d == null ? null : d.getValue();
        return v != null && v.length > 0 && (v[0] & 0x03) != 0;
    }

    /** The values written to this characteristic (not to its descriptors), in order. */
    public synchronized List<byte[]> written(UUID charUuid) {
        List<byte[]> out = new ArrayList<>();
        for (Write w : mWrites) {
            if (w.descriptor == null && w.characteristic.equals(charUuid)) {
                out.add(w.value);
            }
        }
        return out;
    }

    /**
     * On the test (main) thread only: pumps the paused main looper, with short sleeps so that the
     * app's worker threads and the stand-in's thread run, until cond holds; AssertionError after timeoutMs.
     */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("waitFor runs on the test (main) thread");
        }
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() - end > 0) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            pause(5);
        }
    }

    private synchronized void known(UUID charUuid) {
        for (Map<UUID, Integer> chars : mTable.values()) {
            if (chars.containsKey(charUuid)) {
                return;
            }
        }
        throw new IllegalArgumentException("no characteristic " + charUuid + " in the table");
    }

    /** Inside the app's connectGatt, once the shadow has installed the app's callback. */
    private synchronized void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        Map<UUID, BluetoothGattCharacteristic> chars = new LinkedHashMap<>();
        for (Map.Entry<UUID, Map<UUID, Integer>> s : mTable.entrySet()) {
            BluetoothGattService svc = new BluetoothGattService(s.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<UUID, Integer> e : s.getValue().entrySet()) {
                int props = e.getValue();
                int perms = ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                        | ((props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
                        ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(e.getKey(), props, perms);
                c.setValue(mValues.get(e.getKey()).clone()); // the shadow reads only characteristics with a value
                if ((props & NOTIFY_OR_INDICATE) != 0) {
                    BluetoothGattDescriptor d = new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    // A real device keeps the CCCD state itself for each client; here this
                    // app-side descriptor object holds it, and isNotifying reads that object.
                    d.setValue(new byte[]{0, 0});
                    c.addDescriptor(d);
                    sg.allowCharacteristicNotification(c);
                }
                svc.addCharacteristic(c); // sets c.getService(), which the shadow requires
                if (!chars.containsKey(e.getKey())) {
                    chars.put(e.getKey(), c);
                }
            }
            // A real LE device also carries the mandatory GAP service, which discovery would list;
            // only the table's services are found here.
            sg.addDiscoverableService(svc);
        }
        // RSSI reads always give this fixed value; a real one varies from reading to reading.
        sg.setRssi(mRssi);
        Link link = new Link(gatt, sg, sg.getGattCallback(), chars);
        sg.setGattCallback(link);
        mLink = link;
        final Thread caller = Thread.currentThread();
        mThread.execute(() -> {
            // A real connection takes a varying time and can fail or time out; here a connection
            // is always reported after this pause and the wait below, unless the gatt was closed
            // or replaced meanwhile.
            pause(CONNECT_DELAY_MS);
            for (int i = 0; i < 400 && inConnectGatt(caller); i++) {
                pause(5); // the app's connectGatt returns, and the app keeps the gatt, first
            }
            if (mLink == link && !sg.isClosed()) {
                sg.notifyConnection(mAddress);
            }
        });
    }

    private static boolean inConnectGatt(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getMethodName().equals("connectGatt")) {
                return true;
            }
        }
        return false;
    }

    /** On the stand-in's thread. */
    private void deliver(UUID charUuid, byte[] v) {
        mValues.put(charUuid, v.clone());
        Link l = mLink;
        // On Android the app also has to call setCharacteristicNotification before it gets this
        // callback; here only the CCCD value decides.
        if (l == null || !isConnected() || !isNotifying(charUuid)) {
            System.out.println("[stand-in " + mAddress + "] not connected or CCCD off, notification dropped: "
                    + charUuid + " " + Arrays.toString(v));
            return;
        }
        BluetoothGattCharacteristic c = l.chars.get(charUuid);
        try {
            c.setValue(v); // the app reads c.getValue(); the 3-argument callback does not set it
            l.app.onCharacteristicChanged(l.gatt, c, v.clone());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private synchronized void onWritten(UUID charUuid, UUID descUuid, byte[] v) {
        mWrites.add(new Write(charUuid, descUuid, v));
        if (descUuid != null) {
            return;
        }
        for (Rule r : mRules) {
            if (r.write.equals(charUuid) && (r.prefix == null || (v.length >= r.prefix.length
                    && Arrays.equals(Arrays.copyOf(v, r.prefix.length), r.prefix)))) {
                for (byte[] value : r.values) {
                    final byte[] copy = value.clone();
                    mThread.execute(() -> {
                        pause(mReplyDelayMs); // by then the app waits for it
                        deliver(r.notify, copy);
                    });
                }
            }
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** In front of the app's callback on one connection: the shadow calls it, it records and passes on. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> chars;
        volatile boolean connected;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app,
                Map<UUID, BluetoothGattCharacteristic> chars) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.chars = chars;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /**
         * On a phone, read results arrive later on a binder thread; here this runs within the
         * app's own read call.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] held = mValues.get(c.getUuid());
            c.setValue(held.clone()); // the app reads c.getValue()
            app.onCharacteristicRead(g, c, held.clone(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(mValues.get(c.getUuid()).clone());
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            onWritten(c.getUuid(), null, v == null ? new byte[0] : v.clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            onWritten(d.getCharacteristic().getUuid(), d.getUuid(), v == null ? new byte[0] : v.clone());
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
