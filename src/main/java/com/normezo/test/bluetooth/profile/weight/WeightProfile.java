/*
 * Drives the weight scale over GATT. init() looks up the control point, measurement and software
 * revision characteristics, subscribes to the first two, caches the firmware version and reports
 * to the initialization callback. Measurement notifications are parsed into WeightAdvData, and
 * control point notifications are turned into self-test frames. Each goes to the callback set by
 * initCallbacks(), whose fields the handlers read at delivery time. Self-test, user mode and LED
 * commands are short writes to the same control point. A firmware upgrade runs on fixedThreadPool
 * against separate DFU characteristics and waits for each notified answer through cptValue and the
 * monitor of the DFU control point object.
 */
package com.normezo.test.bluetooth.profile.weight;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.normezo.test.Constant;
import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.profile.IFirmwareUpgradeCb;
import com.normezo.test.bluetooth.profile.d156.BodyWeightAdvData;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Profile of the D152 weight scale. Commands go to the control point (…1542) of the fit service
 * (…1530), readings come from the standard Weight Scale service (181D/2A9D) and the firmware
 * version from 2A28 of the device information service.
 */
public class WeightProfile extends GattPeripheral implements IWeightProfile {

    private static final String TAG = "WeightProfile";

    /**
     * Returned by readFirmwareVersion and held by getCachedFirmwareVersion until init reads a
     * version of at least 6 bytes.
     */
    private static final String FW_VERSION_UNKNOWN = "unknown";

    /*[S] control point commands*/
    private static final byte ECF_RESPONSE = 0x10;
    /**
     * ECF_COMMAND_SELF_TEST is the first byte of every self-test and LED write; the sub-command
     * byte after it selects start, LED on, LED off or stop.
     */
    private static final byte ECF_COMMAND_SELF_TEST = 0x04;
    private static final byte SELF_TEST_START = 0x01;
    private static final byte SELF_TEST_LED_ON = 0x02;
    private static final byte SELF_TEST_LED_OFF = 0x03;
    private static final byte SELF_TEST_STOP = 0x04;
    /*[E] control point commands*/

    /**
     * Type byte of the frames handed to ISelftestCallback.onResult: a status frame is
     * {0, status}, a light sensor frame is {1, low, high}.
     */
    private static final byte RESULT_TYPE_TEST_STATUS = 0;
    private static final byte RESULT_TYPE_TEST_LED_VALUE = 1;

    /*[S] DFU, on the fit service*/
    private static final UUID DFU_BASE_UUID = new UUID(0x3512L, 0x21180009AF100700L);
    /**
     * Each 16-bit value is combined with DFU_BASE_UUID by GattUtils.toUUID to form the full UUIDs
     * looked up in upgradeFirmware.
     */
    private static final int DFU_SERVICE_UUID16 = 0x1530;
    private static final int DFU_CONTROL_POINT_UUID16 = 0x1531;
    private static final int DFU_PACKET_UUID16 = 0x1532;

    /**
     * Opcodes go out as the first byte on the DFU control point; an answer echoes the opcode in
     * its second byte and DFU_RESPONSE_SUCCESS in its third, which is what isResponse checks.
     */
    private static final byte DFU_OPCODE_DUMMY = 0x00;
    private static final byte DFU_OPCODE_START = 0x01;
    private static final byte DFU_OPCODE_TRANSFER = 0x03;
    private static final byte DFU_OPCODE_VALIDATE = 0x04;
    private static final byte DFU_OPCODE_RESTART = 0x05;
    private static final byte DFU_RESPONSE_SUCCESS = 0x01;

    /**
     * In milliseconds, as passed to Object.wait, so each DFU answer is awaited for at most 10
     * seconds.
     */
    private static final int DFU_RESPONSE_TIMEOUT = 10000;
    /**
     * 20 bytes is the payload of one write at the default 23-byte ATT MTU.
     */
    private static final int DFU_PACKET_SIZE = 20;
    /*[E] DFU*/

    private final IGattCallback.IInitializationCallback m_InitCB;

    /**
     * Set by initCharacteristics and null until it finds them, which is why __selfTest, ledControl
     * and setUserMode check m_CharECF before writing.
     */
    private BluetoothGattCharacteristic m_CharECF = null;
    private BluetoothGattCharacteristic m_CharMeasurement = null;
    private BluetoothGattCharacteristic m_CharSoftwareVersion = null;

    /**
     * Each notification handler copies these into a local before its null check, so the check and
     * the call use the same reference even if initCallbacks runs in between.
     */
    private ISelftestCallback m_selftestCB = null;
    private IMeasurementChangedCallback m_measurementCB = null;

    /**
     * Written by init and read by getCachedFirmwareVersion; it keeps "unknown" if init fails or
     * the version read comes back short.
     */
    private String mFwVersionStr = FW_VERSION_UNKNOWN;

    /**
     * Holds the last answer from the DFU control point. The notification handler writes it, and
     * the upgrade thread clears and reads it; volatile makes the handler's write visible to that
     * thread.
     */
    private volatile byte[] cptValue = null;

    /**
     * One thread each, so upgrades and control point commands run in the order they were asked
     * for. Each thread ends after a minute idle, so a discarded profile leaves none behind.
     */
    private final ExecutorService fixedThreadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final ExecutorService cmdThreadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public WeightProfile(final Context context, final BluetoothDevice device,
                         final IGattCallback.IConnectionStateChangeCallback connCB,
                         final IGattCallback.IInitializationCallback initCB) {
        super(context, device, connCB);

        Catlog.TRACE_CALL(context, device, connCB, initCB);
        // initCB is asserted non-null here, and init still checks it before each call.
        Catlog.ASSERT(null != initCB, "initCB == null");
        m_InitCB = initCB;
    }

    /**
     * Can be called before or after init. Readings and self-test frames that arrive while a
     * callback is null are dropped.
     */
    public void initCallbacks(ISelftestCallback selftestCb,
                              IMeasurementChangedCallback measureCb) {
        Catlog.TRACE_CALL(selftestCb, measureCb);
        m_selftestCB = selftestCb;
        m_measurementCB = measureCb;
    }

    @Override
    public final boolean init() {
        Catlog.TRACE_CALL();

        // A missing service or characteristic, or a failed subscription, yields false. The
        // firmware version is then never read, and "unknown" stays in place.
        boolean isSuccess = initCharacteristics();
        Catlog.ASSERT(isSuccess, "initCharacteristics()");

        if (isSuccess) {
            // The read cannot fail init: the version falls back to "unknown".
            mFwVersionStr = readFirmwareVersion();
            Debug.i(TAG, "fw version:" + mFwVersionStr);
        }

        if (isSuccess) {
            Catlog.INFO("=================================================");
            Catlog.INFO("============= INITIALIZATION SUCCESS ============");
            Catlog.INFO("=================================================");
            // Exactly one of onSuccess or onFailed runs for each init call.
            if (m_InitCB != null)
                m_InitCB.onSuccess();
        } else {
            Catlog.ERROR("=================================================");
            Catlog.ERROR("============= INITIALIZATION FAILED =============");
            Catlog.ERROR("=================================================");
            if (m_InitCB != null)
                m_InitCB.onFailed();
        }

        return isSuccess;
    }

    /**
     * Succeeds only if the control point, the weight measurement and the software revision
     * characteristics all exist and both notifications register.
     */
    @Override
    protected boolean initCharacteristics() {
        Catlog.TRACE_CALL();

        // The lookups run in a fixed order and stop at the first miss, so on failure only the
        // fields found before it are set. Notifications are registered only after all three
        // characteristics exist.
        BluetoothGattService service = getService(UUID_SERVICE_WEIGHT_SERVICE);
        Catlog.ASSERT(null != service, "service == null");
        if (null == service) {
            return false;
        }
        m_CharECF = service.getCharacteristic(UUID_CHARACTERISTIC_CONTROL_POINT);
        Catlog.ASSERT(null != m_CharECF, "m_CharECF == null");
        if (null == m_CharECF) {
            return false;
        }

        BluetoothGattService wsService = getService(UUID_SERVICE_WEIGHT_SCALE_SERVICE);
        Catlog.ASSERT(null != wsService, "wsService == null");
        if (null == wsService) {
            return false;
        }
        m_CharMeasurement = wsService.getCharacteristic(UUID_CHARACTERISTIC_MEASUREMENT);
        Catlog.ASSERT(null != m_CharMeasurement, "m_CharMeasurement == null");
        if (null == m_CharMeasurement) {
            return false;
        }

        BluetoothGattService deviceService = getService(UUID_SERVICE_WEIGHT_DEVICE_SERVICE);
        Catlog.ASSERT(null != deviceService, "deviceService == null");
        if (null == deviceService) {
            return false;
        }
        m_CharSoftwareVersion = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION);
        Catlog.ASSERT(null != m_CharSoftwareVersion, "m_CharSoftwareVersion == null");
        if (null == m_CharSoftwareVersion) {
            return false;
        }

        // If this subscription fails, measurement notifications are never registered and init
        // reports failure.
        boolean ret = registerNotification(m_CharECF, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] data) {
                onControlPointChanged(data);
            }
        });
        Catlog.ASSERT(ret, "registerNotification() m_CharECF");
        if (!ret) {
            return false;
        }

        // A measurement is parsed only when a callback is set. Values shorter than 3 bytes parse
        // to null and are skipped.
        ret = registerNotification(m_CharMeasurement, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] data) {
                Debug.i(TAG, "m_CharMeasurement:" + GattUtils.bytesToHexString(data));
                IMeasurementChangedCallback cb = m_measurementCB;
                if (cb != null) {
                    final WeightAdvData weightData = parseWeightData(data);
                    if (weightData != null) {
                        cb.onChanged(weightData);
                    }
                }
            }
        });
        Catlog.ASSERT(ret, "registerNotification() m_CharMeasurement");
        return ret;
    }

    /**
     * Self-test results on the control point reach ISelftestCallback as {type, ...} frames:
     * - 10 04 01 04 xx, the answer to the self-test start, becomes the status frame {0, xx};
     * - a frame that is not an answer (first byte other than 0x10) is passed on as it came, so
     *   00 xx is a status and 01 lo hi a light sensor reading.
     * Status frames shorter than 2 bytes and light frames shorter than 3 are dropped, and other
     * answers are only logged.
     */
    private void onControlPointChanged(final byte[] data) {
        Debug.i(TAG, "m_CharECF:" + GattUtils.bytesToHexString(data));
        // A null or empty notification has no type byte to route on, so nothing is forwarded.
        if (data == null || data.length == 0) {
            return;
        }

        final byte[] result;
        // Example: 10 04 01 04 00 becomes {0, 00}. A 4-byte 10 04 01 04, or an answer to another
        // command such as 10 03 ..., returns here without calling the callback.
        if (data[0] == ECF_RESPONSE) {
            if (data.length == 5 && data[1] == ECF_COMMAND_SELF_TEST
                    && data[2] == SELF_TEST_START && data[3] == ECF_COMMAND_SELF_TEST) {
                result = new byte[]{RESULT_TYPE_TEST_STATUS, data[4]};
            } else {
                return;
            }
        } else if ((data[0] == RESULT_TYPE_TEST_STATUS && data.length < 2)
                || (data[0] == RESULT_TYPE_TEST_LED_VALUE && data.length < 3)) {
            // Dropping these keeps callbacks from indexing past the end: a status frame needs
            // index 1, and a light frame needs indexes 1 and 2.
            Debug.i(TAG, "self test frame too short");
            return;
        } else {
            // Frames with any other first byte, such as 02 ..., pass through unchanged with no
            // length check. Status and light frames longer than needed keep their extra bytes.
            result = data;
        }

        ISelftestCallback cb = m_selftestCB;
        if (cb != null) {
            cb.onResult(result);
        }
    }

    /**
     * Parses one Weight Measurement (2A9D) value: flags, then the weight as uint16 little-endian.
     * The unit is flags & UNIT_MASK (bit 0 pound, bit 4 jin) and bit 5 marks a stable reading.
     * Kilograms have a resolution of 0.005, pound and jin 0.01. The timestamp is the phone's time.
     */
    private static WeightAdvData parseWeightData(final byte[] value) {
        if (value == null || value.length < 3) {
            Debug.i(TAG, "measurement value is wrong!!!");
            return null;
        }

        // Example: 00 10 27 has no unit or stable bits, so the unit is KG and raw is 0x2710 =
        // 10000, giving 10000 / 200 = 50.0 kg. With the pound bit set, the same weight bytes give
        // 100.0.
        final int flags = value[0] & 0xff;
        final int unit = flags & BodyWeightAdvData.UNIT_MASK;
        // The low byte comes first on the wire, so byte 2 is shifted up and byte 1 fills the low
        // half.
        final int raw = (value[2] & 0xff) << 8 | (value[1] & 0xff);

        boolean isStable = (flags & BodyWeightAdvData.STABLE_MASK) != 0;
        // a raw value of 0xFFFE is never reported as stable
        if (raw == 0xfffe) {
            isStable = false;
        }

        // Any unit code other than KG, including both unit bits set at once, is divided by 100.
        final float weight = (unit == BodyWeightAdvData.KG) ? raw / 200.0f : raw / 100.0f;

        final WeightAdvData wad = new WeightAdvData(unit, weight, System.currentTimeMillis(), isStable);
        Debug.i(TAG, "WeightAdvData:" + wad);
        return wad;
    }

    /**
     * Starts (true) or stops (false) the self test with 04 01 / 04 04 on the control point. It
     * writes on the caller's thread, so call it off the UI thread.
     */
    public boolean __selfTest(final boolean start) {
        Catlog.TRACE_CALL(start);
        // Returns false without writing until initCharacteristics has found the control point;
        // otherwise it returns whatever write reports.
        if (m_CharECF == null) {
            return false;
        }
        return write(m_CharECF, new byte[]{ECF_COMMAND_SELF_TEST, start ? SELF_TEST_START : SELF_TEST_STOP});
    }

    /**
     * Turns the LED on (04 02) or off (04 03). The write runs on the command thread.
     */
    public void ledControl(final boolean on) {
        Catlog.TRACE_CALL(on);
        // Unlike __selfTest, this also checks the connection and returns nothing, so a skipped or
        // failed write is not reported to the caller.
        if (!isConnected() || m_CharECF == null) {
            return;
        }

        // Queued on the single command thread, so consecutive LED calls reach the device in call
        // order.
        cmdThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                write(m_CharECF, new byte[]{ECF_COMMAND_SELF_TEST, on ? SELF_TEST_LED_ON : SELF_TEST_LED_OFF});
            }
        });
    }

    /**
     * The mode read back from the device: Constant.WEIGHT_USER_MODE (0x103) or
     * Constant.WEIGHT_TEST_MODE (3). It reads on the caller's thread.
     */
    public int getUserMode() {
        return readUserMode();
    }

    /**
     * Sends SET_USER_MODE_CMD and the mode little-endian (03 03 01 for user mode, 03 03 00 for
     * test mode). It writes on the caller's thread, so getUserMode() right after reads the mode
     * the device took.
     */
    public void setUserMode(final int mode) {
        Catlog.TRACE_CALL(mode);
        // Nothing is sent while disconnected or before init, and the caller gets no signal beyond
        // the log line.
        if (!isConnected() || m_CharECF == null) {
            Debug.i(TAG, "setUserMode: not connected");
            return;
        }

        // Only the low 16 bits of mode are sent; any higher bits are discarded.
        byte[] data = new byte[]{Constant.SET_USER_MODE_CMD, (byte) (mode & 0xff), (byte) ((mode >> 8) & 0xff)};
        Debug.i(TAG, "setUserMode:" + GattUtils.bytesToHexString(data));
        if (!write(m_CharECF, data)) {
            Debug.i(TAG, "setUserMode failed");
        }
    }

    /**
     * The mode is the control point value read as 16-bit little-endian, so 03 01 is 0x0103, user
     * mode. A short or failed read counts as test mode.
     */
    private int readUserMode() {
        // Starts as test mode, which is what a null or one-byte read returns.
        int mode = Constant.WEIGHT_TEST_MODE;
        byte[] data = read(m_CharECF);
        Debug.i(TAG, "getUserMode:" + GattUtils.bytesToHexString(data));
        if (data != null && data.length >= 2) {
            // Bytes after the second are ignored, so 03 01 FF still gives 0x0103.
            mode = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        }
        return mode;
    }

    /**
     * The first 6 bytes of the software revision, for example "V0.3.9", or "unknown" if fewer
     * come back.
     */
    private String readFirmwareVersion() {
        // Longer values are cut to their first 6 bytes, which are decoded with the platform's
        // default charset.
        String fwVersion = FW_VERSION_UNKNOWN;
        final byte[] data = read(m_CharSoftwareVersion);
        if (data != null && data.length >= 6) {
            byte[] vdata = new byte[6];
            System.arraycopy(data, 0, vdata, 0, vdata.length);
            fwVersion = new String(vdata);
        }
        return fwVersion;
    }

    public String getCachedFirmwareVersion() {
        return mFwVersionStr;
    }

    /**
     * Runs the upgrade on its own thread and ends with pcb.onStop(FW_ERROR_NONE), which is 0, on
     * success or with one of the FW_ERROR_* codes.
     */
    public void runFwUpgradeTask(final String path, final IFirmwareUpgradeCb pcb) {
        Debug.i(TAG, "runFwUpgradeTask");
        // Queued on the single upgrade thread, so a second call waits until the first upgrade has
        // finished.
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // onStart and onStop bracket every run, even when upgradeFirmware returns early.
                // setMax and report are called only once the transfer has begun.
                if (pcb != null) {
                    pcb.onStart(0);
                }
                int ret;
                try {
                    ret = upgradeFirmware(path, pcb);
                } catch (RuntimeException e) {
                    Debug.fi(TAG, "upgrade failed: " + e);
                    ret = FW_ERROR_OTHER;
                }
                if (pcb != null) {
                    pcb.onStop(ret);
                }
            }
        });
    }

    /**
     * Legacy DFU on …1531 (control point) and …1532 (packet): start 01 with the size, transfer
     * 03, the data in 20-byte packets (a dummy 00 about every 2000 bytes), validate 04 with the
     * CRC16 of the data, then restart 05. Each answer is 10, the opcode, 01.
     */
    private int upgradeFirmware(final String path, final IFirmwareUpgradeCb pcb) {
        // A null m_Gatt fails the upgrade as FW_ERROR_NO_SERVICE before any service lookup.
        if (m_Gatt == null) {
            return FW_ERROR_NO_SERVICE;
        }
        BluetoothGattService dfu = getService(GattUtils.toUUID(DFU_BASE_UUID, DFU_SERVICE_UUID16));
        if (dfu == null) {
            Debug.i(TAG, "service dfu is null!!!");
            return FW_ERROR_NO_SERVICE;
        }
        final BluetoothGattCharacteristic cpt = dfu.getCharacteristic(GattUtils.toUUID(DFU_BASE_UUID, DFU_CONTROL_POINT_UUID16));
        final BluetoothGattCharacteristic pkt = dfu.getCharacteristic(GattUtils.toUUID(DFU_BASE_UUID, DFU_PACKET_UUID16));
        if (cpt == null || pkt == null) {
            Debug.i(TAG, "BluetoothGattCharacteristic cpt or pkt is null!!!");
            return FW_ERROR_NO_CHARACTERISTIC;
        }

        // The handler stores the answer and wakes the thread blocked in waitResponse. It
        // synchronizes on cpt, the object waitResponse waits on, because Object.notify requires
        // holding that monitor.
        if (!registerNotification(cpt, new IGattCallback.INotifyCallback() {
            @Override
            public void notify(byte[] value) {
                cptValue = value;
                Debug.i(TAG, "cpt response: " + GattUtils.bytesToHexString(value));
                synchronized (cpt) {
                    cpt.notify();
                }
            }
        })) {
            Debug.i(TAG, "Fail subscribe to DFU control point!");
            return FW_ERROR_SUBSCRIBE_FAILED;
        }

        // ret stays FW_ERROR_NONE only if every step passes; the finally block reads it to decide
        // whether to unsubscribe.
        int ret = FW_ERROR_NONE;
        BufferedInputStream firmwareStream = null;
        try {
            File file = new File(path);
            // file.length() is 0 for a missing file. The FileInputStream that follows then throws,
            // and the outer catch turns that into FW_ERROR_OTHER.
            final int length = (int) file.length();
            firmwareStream = new BufferedInputStream(new FileInputStream(file));

            // start command: opcode 1 in the low byte, firmware size in the upper bytes
            byte[] buf = new byte[4];
            // Example: a 4660-byte (0x1234) file gives (0x1234 << 8) | 1 = 0x123401, so the opcode
            // sits in the lowest byte of the value passed to GattUtils.writeLE.
            GattUtils.writeLE(buf, 0, (length << 8) | DFU_OPCODE_START);
            if (!sendCommand(cpt, buf)) {
                Debug.fi(TAG, "Invalid response: " + GattUtils.bytesToHexString(cptValue));
                ret = FW_ERROR_NO_START_RESPONSE;
                return ret;
            }

            // The answer to the transfer command comes after the last packet.
            cptValue = null;
            // Sent with plain write rather than sendCommand because its answer is awaited only
            // after the last packet. Clearing cptValue first lets that later wait see only a fresh
            // answer.
            if (!write(cpt, new byte[]{DFU_OPCODE_TRANSFER})) {
                Debug.fi(TAG, "write DFU_OPCODE_TRANSFER failed!!!");
                ret = FW_ERROR_TRANSFER_CMD_FAILED;
                return ret;
            }

            if (pcb != null) {
                pcb.setMax(length);
            }
            Debug.fi(TAG, "Device firmware: " + path + ", " + length + " bytes");
            final long begin = System.currentTimeMillis();

            // The CRC covers exactly the bytes sent, one packet at a time. It starts from 0xffff
            // and is masked to 16 bits after each step.
            int crc = 0xffff;
            byte[] packet = new byte[DFU_PACKET_SIZE];
            int sum = 0;
            int sinceDummy = 0;
            int per = 0;
            int n;
            // Example: with 20-byte packets, sinceDummy reaches 2000 after 100 packets. The dummy
            // write then goes out before the 101st packet, and again every 100 packets after that.
            while ((n = firmwareStream.read(packet, 0, packet.length)) > 0) {
                // every ~2000 bytes a write request is inserted to clear the GKI buffer
                if (sinceDummy > 1999) {
                    sinceDummy = 0;
                    Debug.i(TAG, "Insert write request to clear GKI buffer!");
                    if (!write(cpt, new byte[]{DFU_OPCODE_DUMMY})) {
                        Debug.i(TAG, "write DFU_OPCODE_DUMMY failed!!!");
                        // On any write failure, the CRC so far is sent as a validate command
                        // before returning, and the finally block then unsubscribes.
                        stopTransfer(cpt, crc);
                        ret = FW_ERROR_DUMMY_CMD_FAILED;
                        return ret;
                    }
                }

                crc = GattUtils.CRC16(crc, packet, 0, n) & 0xffff;
                byte[] data = packet;
                // Only a read shorter than the packet is copied into an array of its exact length,
                // so that write carries no stale bytes from the previous packet.
                if (n < packet.length) {
                    data = new byte[n];
                    System.arraycopy(packet, 0, data, 0, n);
                }
                if (!write(pkt, data)) {
                    Debug.i(TAG, "write firmware data failed!!!");
                    stopTransfer(cpt, crc);
                    ret = FW_ERROR_WRITE_DATA_FAILED;
                    return ret;
                }

                sum += n;
                sinceDummy += n;
                // Reports only when the whole percentage rises.
                if (per * length < sum * 100) {
                    per = sum * 100 / length;
                    Debug.i(TAG, "transfer sum:" + sum);
                    if (pcb != null) {
                        pcb.report(sum);
                    }
                }
            }

            // A single wait of up to 10 s. If it times out, cptValue is still null and isResponse
            // fails.
            waitResponse(cpt);
            if (!isResponse(cptValue, DFU_OPCODE_TRANSFER)) {
                Debug.fi(TAG, "Invalid response: " + GattUtils.bytesToHexString(cptValue));
                stopTransfer(cpt, crc);
                ret = FW_ERROR_NO_TRANSFER_RESPONSE;
                return ret;
            }
            // Bytes per millisecond equals thousands of bytes per second, which is what is printed
            // as KBps.
            Debug.fi(TAG, String.format("DFU transfer rate: %.1f KBps",
                    (float) length / (System.currentTimeMillis() - begin)));

            // Send the CRC of the transferred data
            if (!sendCommand(cpt, new byte[]{DFU_OPCODE_VALIDATE, (byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff)})) {
                // Reached when the validate answer is missing or is not a success for opcode 04.
                Debug.fi(TAG, "Invalid response: " + GattUtils.bytesToHexString(cptValue));
                Debug.fi(TAG, "Firmware CRC: " + String.format("%04X", crc));
                ret = FW_ERROR_CRC_ERROR;
                return ret;
            }

            Debug.fi(TAG, "reboot..................");
            // Sent only after the device accepted the CRC; a restart without its success answer
            // still counts as a failure.
            if (!sendCommand(cpt, new byte[]{DFU_OPCODE_RESTART})) {
                Debug.fi(TAG, "Fail to wait restart command response!");
                ret = FW_ERROR_RESTART_DEVICE_FAILED;
                return ret;
            }

            // Drops Android's cached service table so the rebooted device is discovered afresh.
            refreshGatt();
        } catch (Exception e) {
            // IOExceptions from opening, reading or sizing the file end up here as FW_ERROR_OTHER.
            Debug.fi(TAG, "exception happend!! " + e);
            ret = FW_ERROR_OTHER;
        } finally {
            if (firmwareStream != null) {
                try {
                    firmwareStream.close();
                } catch (IOException e) {
                    Debug.fi(TAG, "Fail to operate on the firmware file");
                }
            }
            // The control point notification stays registered only after a full success.
            if (ret != FW_ERROR_NONE) {
                unregisterNotification(cpt);
            }
        }
        return ret;
    }

    /**
     * Writes a DFU command and waits for its answer 10 opcode 01. cptValue is cleared before the
     * write because the answer can arrive before write() returns.
     */
    private boolean sendCommand(final BluetoothGattCharacteristic cpt, final byte[] cmd) {
        cptValue = null;
        if (!write(cpt, cmd)) {
            return false;
        }
        waitResponse(cpt);
        // The expected opcode is taken from cmd[0], so the first byte of every command must be its
        // opcode.
        return isResponse(cptValue, cmd[0]);
    }

    private static boolean isResponse(final byte[] value, final byte opcode) {
        // Example: 10 04 01 passes for opcode 04, while 10 04 02, 10 03 01 or any value shorter
        // than 3 bytes fails.
        return value != null && value.length >= 3 && value[0] == ECF_RESPONSE
                && value[1] == opcode && value[2] == DFU_RESPONSE_SUCCESS;
    }

    /**
     * Sends the validate command with the CRC of the bytes sent so far, to end an aborted
     * transfer. No answer is awaited.
     */
    private void stopTransfer(final BluetoothGattCharacteristic cpt, final int crc) {
        // The write result is ignored because the caller returns its own error code right after.
        write(cpt, new byte[]{DFU_OPCODE_VALIDATE, (byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff)});
    }

    /**
     * Waits up to DFU_RESPONSE_TIMEOUT for a control point answer unless one is already in. The
     * check is made under the same lock the notification takes, so an answer cannot slip in
     * between the check and the wait. A single wait: callers check cptValue again afterwards.
     */
    private void waitResponse(final BluetoothGattCharacteristic cpt) {
        synchronized (cpt) {
            if (cptValue == null) {
                try {
                    cpt.wait(DFU_RESPONSE_TIMEOUT);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the caller then checks cptValue just
                    // as after a timeout.
                    e.printStackTrace();
                }
            }
        }
    }
}
