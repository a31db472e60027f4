package com.normezo.test;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.ecg.IECGProfile;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.bluetooth.profileNew.HMBaseProfile;
import com.normezo.test.device.Advertisement;
import com.normezo.test.device.StandInDevice;

import java.util.UUID;

/**
 * Stand-in MIP bands (type 7, sub types 0 Rocky and 1 HuaShan, MipProfile) and ECG bands (type 12,
 * "QinLing", EcgProfile): the services their profiles look up, with the values given.
 */
public final class MipDevices {
    /** HMProAuthProfile's auth control point (0000009 on the 3512 base) in the FEE1 service. */
    public static final UUID UUID_SERVICE_AUTH = HMBaseProfile.UUID_SERVICE_MILI_SECONDARY_SERVICE;
    /**
     * Built by GattUtils from the short ID 9.
     */
    public static final UUID UUID_CHARACTERISTIC_AUTH = GattUtils.UUID128(9);
    /** MipProfile.upgradeFirmware's DFU service 1530 with control point 1531 and packet 1532. */
    private static final UUID DFU_BASE = new UUID(0x3512L, 0x21180009AF100700L);
    public static final UUID UUID_SERVICE_DFU = GattUtils.toUUID(DFU_BASE, 0x1530);
    public static final UUID UUID_CHARACTERISTIC_DFU_CPT = GattUtils.toUUID(DFU_BASE, 0x1531);
    public static final UUID UUID_CHARACTERISTIC_DFU_PKT = GattUtils.toUUID(DFU_BASE, 0x1532);

    /**
     * The tables with empty values. Both types: FEE0 with ECF (self-test commands and replies),
     * date/time and battery, and 180A with software and hardware revision. Type 7 adds the FEE1 auth
     * control point (factory reset and upgrade auth) and the DFU service; type 12 adds the ECG control
     * point and ECG data to FEE0. It advertises FEE0 (MainActivity's filter for both types).
     */
    public static StandInDevice create(int type, String name, String address, int rssi) {
        // The advertisement names the FEE0 service for both types, so a single scan filter finds
        // either band.
        StandInDevice d = new StandInDevice(name, address, rssi, Advertisement.record(name, IMipProfile.UUID_SERVICE_MIP_SERVICE))
                .service(IMipProfile.UUID_SERVICE_MIP_SERVICE)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_ECF, PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_DATE_TIME, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_BATTERY, PROPERTY_READ, null);
        // The ECG characteristics are chained before the next service() call, which places them in
        // FEE0.
        if (type == 12) {
            d.characteristic(IECGProfile.UUID_CHARACTERISTIC_CONTROL_POINT, PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                    .characteristic(IECGProfile.UUID_CHARACTERISTIC_ECG_DATA, PROPERTY_NOTIFY, null);
        }
        d.service(IMipProfile.UUID_SERVICE_MIP_DEVICE_SERVICE)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, PROPERTY_READ, null)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION, PROPERTY_READ, null);
        // A type other than 7 or 12 gets only the shared table, with no error.
        if (type == 7) {
            d.service(UUID_SERVICE_AUTH)
                    .characteristic(UUID_CHARACTERISTIC_AUTH, PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                    .service(UUID_SERVICE_DFU)
                    .characteristic(UUID_CHARACTERISTIC_DFU_CPT, PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                    .characteristic(UUID_CHARACTERISTIC_DFU_PKT, PROPERTY_WRITE, null);
        }
        return d;
    }

    /** A MIP band (type 7): battery is the 2-byte value [status, level]; versions are the 180A strings. */
    public static StandInDevice mip(String name, String address, int rssi, byte[] battery,
            String software, String hardware) {
        // Both factories fill the same three values through values(), so any difference between
        // them comes from create's type.
        return values(create(7, name, address, rssi), battery, software, hardware);
    }

    /** An ECG band (type 12), values as for mip(). */
    public static StandInDevice ecg(String name, String address, int rssi, byte[] battery,
            String software, String hardware) {
        return values(create(12, name, address, rssi), battery, software, hardware);
    }

    private static StandInDevice values(StandInDevice d, byte[] battery, String software, String hardware) {
        d.setValue(IMipProfile.UUID_CHARACTERISTIC_BATTERY, battery);
        // getBytes() uses the platform's default charset; ASCII revision strings give one byte per
        // character.
        d.setValue(IMipProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, software.getBytes());
        d.setValue(IMipProfile.UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION, hardware.getBytes());
        return d;
    }

    /**
     * The replies of an HM auth with pairing (HMProAuthController): the key [01 00 md5] is knocked
     * through with [10 01 status], the random request [02 00] gets [10 02 01] + 16 bytes, the
     * encrypted random [03 00 ..] gets [10 03 01]. With status other than 01 the key is refused.
     */
    public static StandInDevice authReplies(StandInDevice d, int keyStatus) {
        // Three header bytes plus the 16 random bytes make 19.
        byte[] random = new byte[19];
        random[0] = 0x10;
        random[1] = 0x02;
        random[2] = 0x01;
        for (int i = 3; i < random.length; i++) {
            // A fixed pattern stands in for the random value: byte 3 is 21 and byte 18 is 126.
            random[i] = (byte) (i * 7);
        }
        // Each rule maps a command written to the auth characteristic to a reply notified back on
        // that same characteristic. The key status is cast to a byte, so only 1 gets the key
        // accepted.
        return d.onWrite(UUID_CHARACTERISTIC_AUTH, new byte[]{0x01, 0x00}, UUID_CHARACTERISTIC_AUTH,
                        new byte[]{0x10, 0x01, (byte) keyStatus})
                .onWrite(UUID_CHARACTERISTIC_AUTH, new byte[]{0x02, 0x00}, UUID_CHARACTERISTIC_AUTH, random)
                .onWrite(UUID_CHARACTERISTIC_AUTH, new byte[]{0x03, 0x00}, UUID_CHARACTERISTIC_AUTH,
                        new byte[]{0x10, 0x03, 0x01});
    }

    /**
     * Only static factories; the class is never instantiated.
     */
    private MipDevices() {
    }
}
