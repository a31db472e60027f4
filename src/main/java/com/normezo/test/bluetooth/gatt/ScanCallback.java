/*
 * Runs a Bluetooth LE scan with a time limit and passes on each newly seen device that matches its
 * filters. startScan registers this object with the default adapter and posts a delayed stopScan
 * through a Handler. The adapter then calls onLeScan, which skips addresses already reported and
 * asks isValid whether any DeviceFilter accepts the device; the advertisement is parsed into
 * AdvData only when a filter reaches the service check. The map of reported devices is never
 * cleared, so a device reported in one scan is not reported again by a later scan on the same
 * object.
 */
package com.normezo.test.bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("deprecation")
public final class ScanCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Keyed by device address. An address goes in only after it passed the filters and was
     * reported, and from then on onLeScan ignores it.
     */
    private final Map<String, BluetoothDevice> m_DiscoveredDevices = new HashMap<>();

    private final BluetoothAdapter m_BTA = BluetoothAdapter.getDefaultAdapter();
    /**
     * Null or empty accepts every device. Otherwise a device passes when any one filter accepts
     * it, and a null entry accepts everything.
     */
    private final DeviceFilter[] m_Filters;
    private boolean m_isScanning = false;

    private final IGattCallback.IDeviceFoundCallback m_DeviceFoundCB;
    private Handler mHandler;

    public ScanCallback(DeviceFilter[] filters, IGattCallback.IDeviceFoundCallback deviceFoundCB) {
        Catlog.TRACE_CALL(filters, deviceFoundCB);
        m_Filters = filters;
        m_DeviceFoundCB = deviceFoundCB;
        // Handler() binds to the Looper of the constructing thread, so the constructor needs a
        // thread with a Looper, and the delayed stopScan runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Catlog.TRACE_CALL(device, rssi, scanRecord);
        // The address check comes first so a known device costs no filtering or parsing. An
        // address the filters rejected is not stored, so it is tested again on each later
        // sighting.
        if (!m_DiscoveredDevices.containsKey(device.getAddress())) {
            if (isValid(device, rssi, scanRecord)) {
                m_DiscoveredDevices.put(device.getAddress(), device);
                m_DeviceFoundCB.onDeviceFound(device, rssi, scanRecord);
            }
        }
    }

    /**
     * Returns false when a scan is already running or the adapter refuses to start. The timeout is
     * in milliseconds, as postDelayed takes it, and it ends the scan through stopScan.
     */
    public synchronized boolean startScan(final int timeout) {
        Catlog.TRACE_CALL(timeout);
        Catlog.ASSERT(timeout > 0, "timeout ("+ timeout +") SHOULD > 0");
        // The if below repeats this check, so a call made while scanning returns false without
        // touching the adapter.
        Catlog.ASSERT(!m_isScanning, "m_isScanning == true");
        boolean ret = false;
        if (!m_isScanning) {
            ret = m_BTA.startLeScan(this);
            Catlog.ASSERT(ret, "startLeScan()");
            if (ret) {
                m_isScanning = true;
                // The stop is posted; stopScan cancels it, so a scan ended early leaves no
                // timeout behind to stop the next scan.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        Debug.i("MainActivity", "stop scan time out");
                    }
                }, timeout);
            }
        }

        return ret;
    }

    /**
     * Does nothing when no scan runs. The null token makes removeCallbacksAndMessages drop every
     * pending post on this Handler, and here that is only the timeout runnable.
     */
    public synchronized void stopScan() {
        Catlog.TRACE_CALL();
        if (m_isScanning) {
            m_BTA.stopLeScan(this);
            m_isScanning = false;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Tries the filters in order and stops at the first one that accepts. The result is true with
     * no filters and true at a null entry; otherwise it is true only if every condition a filter
     * sets holds. Unset conditions pass: a null prefix, a null service, or rssiMin left at
     * Integer.MIN_VALUE.
     */
    private boolean isValid(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Catlog.TRACE_CALL(device, rssi, scanRecord);

        // By default, return TRUE if no filters applied.
        boolean ret = true;

        if (m_Filters != null && m_Filters.length != 0) {
            // If any filter returns TRUE, this device is valid.
            for (DeviceFilter filter : m_Filters) {
                // Reset for each filter, so a device rejected by the last filter tried ends with
                // false.
                ret = false;
                if (filter == null) {
                    ret = true;
                    break;
                }

                // A filter fails if any of its conditions fails.
                if (filter.addrPrefix != null) {
                    // setAddrPrefix stores the prefix uppercased, so "aa:bb" becomes "AA:BB" and
                    // matches addresses starting with those characters. The comparison itself is
                    // case-sensitive.
                    if (!device.getAddress().startsWith(filter.addrPrefix)) {
                        continue;
                    }
                }

                // A device that reports no name passes this condition even when a name prefix is
                // set. The prefix match is case-sensitive.
                if (filter.namePrefix != null && device.getName() != null) {
                    if (!device.getName().startsWith(filter.namePrefix)) {
                        continue;
                    }
                }

                // Example: with rssiMin -70, a sighting at -80 fails this filter and one at -65
                // passes.
                if (rssi < filter.rssiMin) {
                    continue;
                }

                // Parsed only after the cheaper checks pass, and again for each filter that gets
                // this far.
                AdvData advData = new AdvData(scanRecord);
                Catlog.DEBUG(advData.toString());
                // A record that is not exactly 62 bytes leaves services empty, so any filter with
                // a service then rejects the device.
                if (filter.service != null && !advData.services.contains(filter.service)) {
                    continue;
                }

                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Decodes an advertisement record as a run of structures, each made of a length byte, a type
     * byte and length-1 data bytes. It keeps the fields it knows and skips the rest.
     */
    private static final class AdvData {
        private static final byte GAP_AD_TYPE_FLAG                          = 0x01;
        private static final byte GAP_AD_TYPE_INCOMPLETE_SERVICE_UUID16     = 0x02;
        private static final byte GAP_AD_TYPE_COMPLETE_SERVICE_UUID16       = 0x03;
        private static final byte GAP_AD_TYPE_INCOMPLETE_SERVICE_UUID128    = 0x06;
        private static final byte GAP_AD_TYPE_COMPLETE_SERVICE_UUID128      = 0x07;
        private static final byte GAP_AD_TYPE_SHORT_LOCAL_NAME              = 0x08;
        private static final byte GAP_AD_TYPE_COMPLETE_LOCAL_NAME           = 0x09;
        private static final byte GAP_AD_TYPE_TX_POWER_LEVEL                = 0x0A;
        private static final byte GAP_AD_TYPE_SERVICE_SOLICITATION_UUID16   = 0x14;
        private static final byte GAP_AD_TYPE_SERVICE_SOLICITATION_UUID128  = 0x15;
        private static final byte GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA    = (byte) 0xFF;

        private final byte[] scanRecord;

        /**
         * These defaults stay when the record lacks the matching structure or was not parsed at
         * all.
         */
        private int flag = 0;
        private String localName = "";
        private int txPowerLevel = 0;
        private final List<UUID> services = new ArrayList<>();
        private final List<UUID> solicitedServices = new ArrayList<>();
        private byte[] manufacturerData = null;

        private AdvData(byte[] scanRecord) {
            this.scanRecord = scanRecord;
            parse();
        }

        /**
         * Stops at the first zero length byte, or at a structure that would run past the array.
         */
        private void parse() {
            Catlog.ASSERT(scanRecord != null, "scanRecord == null");
            if (scanRecord == null) {
                return;
            }

            // Any other size leaves every field at its default.
            Catlog.ASSERT(scanRecord.length == 62, "scanRecord.length ("+ scanRecord.length +") != 62");
            if (scanRecord.length != 62) {
                return;
            }

            int offset = 0;
            while (offset < 62) {
                // The length byte counts the type byte too, hence the -1. Example: bytes 02 01 06
                // give length 1, type 0x01 and data 06, so flag becomes 6 and offset ends at 3.
                int length = (this.scanRecord[offset++] & 0xFF) - 1;
                // A zero length byte gives -1 here and ends parsing.
                if (length == -1) {
                    break;
                }
                // offset now points at the type byte, so the structure needs 1 + length more
                // bytes. Example: a length byte of 3 at index 59 gives offset 60, and 60 + 1 + 2 =
                // 63 > 62, so parsing stops.
                if (offset + 1 + length > this.scanRecord.length) {
                    break;
                }

                byte type = this.scanRecord[offset++];
                // end is fixed before the case runs, and offset is reset to it afterwards. A case
                // that reads fewer bytes than the structure holds, such as a list with an odd
                // trailing byte, therefore cannot shift the next structure.
                final int end = offset + length;
                switch (type) {
                    case GAP_AD_TYPE_FLAG: {
                        Catlog.ASSERT(length == 1, "length ("+ length +") != 1");
                        if (length >= 1) {
                            // The byte is sign-extended, so a value of 0x80 or more is stored as a
                            // negative number.
                            this.flag = this.scanRecord[offset++];
                        }
                        break;
                    }

                    case GAP_AD_TYPE_INCOMPLETE_SERVICE_UUID16:
                    case GAP_AD_TYPE_COMPLETE_SERVICE_UUID16: {
                        // Each 16-bit UUID arrives low byte first, so the pair is swapped before
                        // it goes to Utils.UUID. Example: bytes 34 12 become {0x12, 0x34}. An odd
                        // trailing byte is skipped through end.
                        for (int i = 0; i + 2 <= length; i += 2) {
                            byte[] value = new byte[2];
                            value[1] = this.scanRecord[offset++];
                            value[0] = this.scanRecord[offset++];
                            this.services.add(Utils.UUID(value));
                        }
                        break;
                    }

                    case GAP_AD_TYPE_INCOMPLETE_SERVICE_UUID128:
                    case GAP_AD_TYPE_COMPLETE_SERVICE_UUID128: {
                        // The 16 bytes are reversed whole, so the last byte received becomes
                        // value[0]. A leftover of fewer than 16 bytes is skipped through end.
                        for (int i = 0; i + 16 <= length; i += 16) {
                            byte[] value = new byte[16];
                            for (int n = 0; n < value.length; n++) {
                                value[value.length - 1 - n] = this.scanRecord[offset++];
                            }
                            this.services.add(Utils.UUID(value));
                        }
                        break;
                    }

                    case GAP_AD_TYPE_SHORT_LOCAL_NAME: {
                        // A short name is kept only if no name is set yet, while a complete name
                        // always overwrites, so the complete name wins in either order. Bytes are
                        // decoded with the platform default charset.
                        if (this.localName.isEmpty()) {
                            this.localName = new String(Arrays.copyOfRange(this.scanRecord, offset, offset + length));
                        }
                        offset += length;
                        break;
                    }

                    case GAP_AD_TYPE_COMPLETE_LOCAL_NAME: {
                        this.localName = new String(Arrays.copyOfRange(this.scanRecord, offset, offset + length));
                        offset += length;
                        break;
                    }

                    case GAP_AD_TYPE_TX_POWER_LEVEL: {
                        Catlog.ASSERT(length == 1, "length ("+ length +") != 1");
                        if (length >= 1) {
                            // Read as a signed byte, so 0xF4 gives -12.
                            this.txPowerLevel = this.scanRecord[offset++];
                        }
                        break;
                    }

                    case GAP_AD_TYPE_SERVICE_SOLICITATION_UUID16: {
                        for (int i = 0; i + 2 <= length; i += 2) {
                            byte[] value = new byte[2];
                            value[1] = this.scanRecord[offset++];
                            value[0] = this.scanRecord[offset++];
                            this.solicitedServices.add(Utils.UUID(value));
                        }
                        break;
                    }

                    case GAP_AD_TYPE_SERVICE_SOLICITATION_UUID128: {
                        for (int i = 0; i + 16 <= length; i += 16) {
                            byte[] value = new byte[16];
                            for (int n = 0; n < value.length; n++) {
                                value[value.length - 1 - n] = this.scanRecord[offset++];
                            }
                            this.solicitedServices.add(Utils.UUID(value));
                        }
                        break;
                    }

                    case GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA: {
                        // A later structure of this type replaces an earlier one.
                        this.manufacturerData = Arrays.copyOfRange(this.scanRecord, offset, offset + length);
                        offset += length;
                        break;
                    }

                    default: {
                        // Unknown types are skipped.
                        offset += length;
                        break;
                    }
                }
                offset = end;
            }
        }

        /**
         * Used for the debug log in isValid, once for each filter that parses the record.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append("[[[ AdvData ]]]");
            sb.append("\nFlag: " + this.flag);
            sb.append("\nLocal Name: " + this.localName);
            sb.append("\nTx Power Level: " + this.txPowerLevel);
            if (!this.services.isEmpty()) {
                sb.append("\nServices:");
                for (UUID service : this.services) {
                    sb.append("\n  " + service);
                }
            }
            if (!this.solicitedServices.isEmpty()) {
                sb.append("\nSolicited Services:");
                for (UUID service : this.solicitedServices) {
                    sb.append("\n  " + service);
                }
            }
            if (this.manufacturerData != null) {
                sb.append("\nMFG Spec Data: " + Utils.bytesToHexString(this.manufacturerData));
            }
            return sb.toString();
        }
    }

    /**
     * A filter accepts a device only when every condition set on it holds. A fresh filter sets
     * none, so it accepts every device.
     */
    public final static class DeviceFilter {
        private UUID service = null;
        private String addrPrefix = null;
        private String namePrefix = null;
        /**
         * Integer.MIN_VALUE lets every RSSI pass until setRSSIMin is called.
         */
        private int rssiMin = Integer.MIN_VALUE;

        public void setService(UUID service) {
            this.service = service;
        }

        public void setAddrPrefix(String addrPrefix) {
            // Uppercased with Locale.US so the result does not depend on the default locale and
            // matches uppercase addresses.
            this.addrPrefix = addrPrefix.toUpperCase(Locale.US);
        }

        public void setNamePrefix(String namePrefix) {
            // Stored as given; isValid compares it case-sensitively.
            this.namePrefix = namePrefix;
        }

        public void setRSSIMin(int rssiMin) {
            this.rssiMin = rssiMin;
        }

        @Override
        public String toString() {
            return "DeviceFilter [service=" + service + ", addrPrefix=" + addrPrefix + ", namePrefix=" + namePrefix
                    + ", rssiMin=" + rssiMin + "]";
        }
    }
}
