package com.normezo.test;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.device.Advertisement;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.utils.Utils;

/** Stand-in bands: the services each band profile looks up, with the values given. */
public final class BandDevices {

    /** The stand-in of a band type, its characteristics empty: the run fills them with setValue(). */
    public static StandInDevice create(int type, String name, String address, int rssi) {
        // Types 0, 4, 2 and 5 share the same table; any other type throws, so the band tests run
        // only these four.
        switch (type) {
            case 0:
            case 4:
            case 2: // D155, Mili1sProfile: the same FEE0 table
            case 5: // D156, D156Profile: the same FEE0 table; its scan also wants a name starting "AF"
                return mili(name, address, rssi);
            default:
                throw new IllegalArgumentException("no band stand-in for type " + type);
        }
    }

    /**
     * D150 (type 0, MiLiProfile) and D150-1A (type 4, Mili1aProfile): the MiLi service FEE0 with
     * FF01..FF0D, advertised for the FEE0 scan filter. Both profiles take the same table (type 0
     * looks up all but FF02, FF09 and FF0B). Connect/init reads FF01 (deviceInfo()), the summary
     * reads FF0C (battery()); status replies go out on FF03.
     */
    public static StandInDevice mili(String name, String address, int rssi) {
        // The advertisement carries the MiLi service UUID, so the FEE0 scan filter matches it;
        // every characteristic starts with a null value.
        return new StandInDevice(name, address, rssi, Advertisement.record(name, IMili1aProfile.UUID_SERVICE_MILI_SERVICE))
                .service(IMili1aProfile.UUID_SERVICE_MILI_SERVICE)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_DEVICE_INFO, PROPERTY_READ, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_DEVICE_NAME, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_NOTIFICATION, PROPERTY_READ | PROPERTY_NOTIFY, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_USER_INFO, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_CONTROL_POINT, PROPERTY_WRITE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_REALTIME_STEPS, PROPERTY_READ | PROPERTY_NOTIFY, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_ACTIVITY_DATA, PROPERTY_INDICATE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_FIRMWARE_DATA, PROPERTY_WRITE_NO_RESPONSE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_LE_PARAMS, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_DATE_TIME, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_STATISTICS, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_BATTERY, PROPERTY_READ | PROPERTY_NOTIFY, null)
                .characteristic(IMili1aProfile.UUID_CHARACTERISTIC_TEST, PROPERTY_WRITE, null);
    }

    /** A D150 / D150-1A holding its device info (FF01) and battery (FF0C) values. */
    public static StandInDevice mili(String name, String address, int rssi, byte[] deviceInfo, byte[] battery) {
        StandInDevice d = mili(name, address, rssi);
        // Values are set after the table is built, because setValue needs the characteristic to
        // exist already.
        d.setValue(IMili1aProfile.UUID_CHARACTERISTIC_DEVICE_INFO, deviceInfo);
        d.setValue(IMili1aProfile.UUID_CHARACTERISTIC_BATTERY, battery);
        return d;
    }

    /**
     * The 16-byte FF01 value: ID bytes 0-6 (4 feature, 5 appearance, 6 hardware version), byte 7
     * the check byte (CRC8 of bytes 0-6 xor byte 3), then profile and firmware version, each
     * little-endian with major in the top byte (0x01000912 is 1.0.9.18).
     */
    public static byte[] deviceInfo(int hardwareVersion, int profileVersion, int firmwareVersion) {
        // Bytes 0 to 5 are fixed, and byte 6 takes the hardware version cast to a byte. Bytes 7 to
        // 15 start at zero and are filled in below.
        byte[] v = {(byte) 0x88, 0x17, 0x20, 0x51, 0x01, 0x02, (byte) hardwareVersion, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        // The check byte is computed from bytes 0 to 6 after they are all in place, so a change to
        // any of them, including the hardware version, changes byte 7 to match.
        v[7] = (byte) (Utils.CRC8(new byte[]{v[0], v[1], v[2], v[3], v[4], v[5], v[6]}) ^ (v[3] & 0xff));
        for (int i = 0; i < 4; i++) {
            // The shift by 8 * i takes byte i from the low end; 0x01000912 fills bytes 8 to 11
            // with 12 09 00 01.
            v[8 + i] = (byte) (profileVersion >>> (8 * i));
            // Firmware takes bytes 12 to 15 the same way, so a firmware of 0x01000912 gives 12 09
            // 00 01 there.
            v[12 + i] = (byte) (firmwareVersion >>> (8 * i));
        }
        return v;
    }

    /** The 10-byte FF0C value: level, last charge (year-2000, month, day, h, m, s), charges LE, status. */
    public static byte[] battery(int level) {
        // The level is truncated to a byte, so 100 is stored as 0x64; every byte after the level
        // is fixed.
        return new byte[]{(byte) level, 17, 5, 20, 10, 30, 0, 3, 0, 0};
    }

    /**
     * Only static factories; the class is never instantiated.
     */
    private BandDevices() {
    }
}
