/*
 * Defines the shared contract for a Bluetooth weight-scale profile. It holds the callback types
 * that deliver self-test bytes and parsed WeightAdvData, the integer codes that report
 * firmware-update failures, and the GATT service and characteristic UUIDs built through GattUtils.
 * It also holds two plain data holders, where WeightDeviceInfo carries a PnP record alongside its
 * strings. Both holders print their fields in angle brackets through toString for logging.
 */
package com.normezo.test.bluetooth.profile.weight;

import com.normezo.test.bluetooth.GattUtils;

import java.util.UUID;

public interface IWeightProfile {

    public interface ISelftestCallback {
        void onResult(byte[] result);
    }

    public interface IMeasurementChangedCallback {
        void onChanged(WeightAdvData advData);
    }

    /**
     * Zero means no error; each other code names a separate failed step of a firmware transfer.
     */
    int FW_ERROR_NONE = 0;
    int FW_ERROR_NO_SERVICE = 1;
    int FW_ERROR_NO_CHARACTERISTIC = 2;
    int FW_ERROR_SUBSCRIBE_FAILED = 3;
    int FW_ERROR_NO_START_RESPONSE = 4;
    int FW_ERROR_TRANSFER_CMD_FAILED = 5;
    int FW_ERROR_DUMMY_CMD_FAILED = 6;
    int FW_ERROR_WRITE_DATA_FAILED = 7;
    int FW_ERROR_NO_TRANSFER_RESPONSE = 8;
    int FW_ERROR_CRC_ERROR = 9;
    /**
     * The values are not in declaration order: this one is 11 while FW_ERROR_OTHER is 10. Compare
     * against the named constants, not against positions or ranges.
     */
    int FW_ERROR_RESTART_DEVICE_FAILED = 11;
    int FW_ERROR_OTHER = 10;

    /*[S] fit service and characteristic UUID*/
    UUID UUID_SERVICE_WEIGHT_SERVICE = GattUtils.UUID128("00001530-0000-3512-2118-0009af100700");
    /**
     * UUID128 is given the full 36-character form and UUID16 a four-hex-digit short form; both
     * yield java.util.UUID values.
     */
    UUID UUID_CHARACTERISTIC_CONTROL_POINT = GattUtils.UUID128("00001542-0000-3512-2118-0009af100700");
    /*[E] fit service and characteristic UUID*/

    /*[S] weight scale service and characteristic UUID*/
    UUID UUID_SERVICE_WEIGHT_SCALE_SERVICE = GattUtils.UUID16("181D");
    UUID UUID_CHARACTERISTIC_MEASUREMENT = GattUtils.UUID16("2A9D");
    UUID UUID_CHARACTERISTIC_FEATURE = GattUtils.UUID16("2A9E");
    UUID UUID_CHARACTERISTIC_DATE_TIME = GattUtils.UUID16("2A2B");
    /**
     * This one uses the full 128-bit form even though it sits among the short-form UUIDs of its
     * group.
     */
    UUID UUID_CHARACTERISTIC_SYNC_CONTROL = GattUtils.UUID128("00002a2f-0000-3512-2118-0009af100700");
    /*[E] weight scale service and characteristic UUID*/

    /*[S] weight device service and characteristic UUID*/
    UUID UUID_SERVICE_WEIGHT_DEVICE_SERVICE = GattUtils.UUID16("180A");
    UUID UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER = GattUtils.UUID16("2A25");
    UUID UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION = GattUtils.UUID16("2A28");
    UUID UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID = GattUtils.UUID16("2A23");
    UUID UUID_CHARACTERISTIC_DEVICE_PNP_ID = GattUtils.UUID16("2A50");
    /*[E] weight device service and characteristic UUID*/

    class WeightDeviceInfo {
        /**
         * Every field starts null and is public, so a default-constructed record is filled field
         * by field.
         */
        public String deviceID = null;
        public String serialNumber = null;
        public String firmwareRevision = null;

        public PnP pnp = null;

        public WeightDeviceInfo() {
        }

        public WeightDeviceInfo(String deviceID, String serialNumber, String firmwareRevision, PnP pnp) {
            this.deviceID = deviceID;
            this.serialNumber = serialNumber;
            this.firmwareRevision = firmwareRevision;
            this.pnp = pnp;
        }

        public boolean isValid() {
            // Only deviceID and firmwareRevision are checked, so a record with a null serialNumber
            // and a null pnp still counts as valid.
            return (deviceID != null) && (firmwareRevision != null);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("<");
            builder.append("deviceID:").append(deviceID);
            builder.append(",serialNumber:").append(serialNumber);
            builder.append(",firmwareRevision:").append(firmwareRevision);
            // A null pnp is appended as the text "null" rather than throwing.
            builder.append(",pnp:").append(pnp);
            builder.append(">");
            return builder.toString();
        }
    }

    class PnP {
        /**
         * Every field defaults to -1 as an unset marker, which toHexString prints as "ffffffff".
         */
        public int vendorId = -1;
        public int productId = -1;
        public int productVersion = -1;
        public int companyId = -1;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("<");
            builder.append("vendorId:").append(Integer.toHexString(vendorId));
            builder.append(",productId:").append(Integer.toHexString(productId));
            builder.append(",productVersion:").append(Integer.toHexString(productVersion));
            builder.append(",companyId:").append(Integer.toHexString(companyId));
            builder.append(">");
            return builder.toString();
        }
    }

}
