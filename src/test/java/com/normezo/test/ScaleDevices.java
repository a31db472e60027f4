package com.normezo.test;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.d153.ID153Profile;
import com.normezo.test.bluetooth.profile.weight.IWeightProfile;
import com.normezo.test.device.Advertisement;
import com.normezo.test.device.StandInDevice;

import java.util.UUID;

/**
 * Stand-in scales: D152 (type 1, WeightProfile) and D153 (type 6, D153Profile). Both carry the
 * fit service …1530 with the control point …1542 and the legacy DFU control point …1531 and
 * packet …1532 on the same base.
 */
public final class ScaleDevices {
    /** The DFU characteristics both scale profiles look up in the …1530 service. */
    public static final UUID DFU_CONTROL_POINT = GattUtils.UUID128("00001531-0000-3512-2118-0009af100700");
    /**
     * Write-without-response only, so the packet characteristic never answers; all DFU replies go
     * out on the control point.
     */
    public static final UUID DFU_PACKET = GattUtils.UUID128("00001532-0000-3512-2118-0009af100700");
    /** 2A27 hardware revision (D153 only). */
    public static final UUID HARDWARE_REVISION = ID153Profile.UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION;

    /** The stand-in of a scale type, its characteristics empty: the run fills them with setValue(). */
    public static StandInDevice create(int type, String name, String address, int rssi) {
        // Only types 1 and 6 have tables; any other type throws.
        switch (type) {
            case 1:
                return d152(name, address, rssi);
            case 6:
                return d153(name, address, rssi);
            default:
                throw new IllegalArgumentException("no scale stand-in for type " + type);
        }
    }

    /**
     * D152: advertises 181D (the type 1 scan filter); 1530 with the control point 1542 (read: the
     * mode, 16-bit LE, 03 01 = user mode; notify: self-test frames), 181D/2A9D weight measurement,
     * 180A/2A28 software revision (first 6 bytes are the firmware version).
     */
    public static StandInDevice d152(String name, String address, int rssi) {
        // The advertised service, 181D, is not the first one declared; the scan filter sees only
        // the advertisement, and the profile finds the control service by UUID.
        return new StandInDevice(name, address, rssi, Advertisement.record(name, IWeightProfile.UUID_SERVICE_WEIGHT_SCALE_SERVICE))
                .service(IWeightProfile.UUID_SERVICE_WEIGHT_SERVICE)
                .characteristic(IWeightProfile.UUID_CHARACTERISTIC_CONTROL_POINT, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(DFU_CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(DFU_PACKET, PROPERTY_WRITE_NO_RESPONSE, null)
                .service(IWeightProfile.UUID_SERVICE_WEIGHT_SCALE_SERVICE)
                .characteristic(IWeightProfile.UUID_CHARACTERISTIC_MEASUREMENT, PROPERTY_INDICATE, null)
                .service(IWeightProfile.UUID_SERVICE_WEIGHT_DEVICE_SERVICE)
                .characteristic(IWeightProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, PROPERTY_READ, null);
    }

    /** A D152 holding its software revision and its mode (the control point's read value). */
    public static StandInDevice d152(String name, String address, int rssi, String software, byte[] mode) {
        StandInDevice d = d152(name, address, rssi);
        d.setValue(IWeightProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, software.getBytes());
        // The mode is the raw read value, for example {0x03, 0x01} for user mode.
        d.setValue(IWeightProfile.UUID_CHARACTERISTIC_CONTROL_POINT, mode);
        return d;
    }

    /**
     * D153: advertises 181B (the type 6 scan filter); 1530 with the ECF 1542 (read: the mode, 16-bit
     * LE, 03 01 = user mode, anything else factory mode; notify: self-test and setMode replies),
     * 181B with 2A9C body composition measurement and 2A9B feature, 180A with 2A28 software and 2A27
     * hardware revision.
     */
    public static StandInDevice d153(String name, String address, int rssi) {
        // Laid out like d152, but advertising 181B and adding the feature and hardware revision
        // characteristics.
        return new StandInDevice(name, address, rssi, Advertisement.record(name, ID153Profile.UUID_SERVICE_BODY_COMPOSITION_SERVICE))
                .service(ID153Profile.UUID_SERVICE_WEIGHT_SERVICE)
                .characteristic(ID153Profile.UUID_CHARACTERISTIC_ECF, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(DFU_CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(DFU_PACKET, PROPERTY_WRITE_NO_RESPONSE, null)
                .service(ID153Profile.UUID_SERVICE_BODY_COMPOSITION_SERVICE)
                .characteristic(ID153Profile.UUID_CHARACTERISTIC_BODY_COMPOSITION_MEASUREMENT, PROPERTY_INDICATE, null)
                .characteristic(ID153Profile.UUID_CHARACTERISTIC_FEATURE, PROPERTY_READ, null)
                .service(ID153Profile.UUID_SERVICE_WEIGHT_DEVICE_SERVICE)
                .characteristic(ID153Profile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, PROPERTY_READ, null)
                .characteristic(HARDWARE_REVISION, PROPERTY_READ, null);
    }

    /** A D153 holding its software and hardware revisions and its mode (the ECF read value). */
    public static StandInDevice d153(String name, String address, int rssi, String software, String hardware, byte[] mode) {
        StandInDevice d = d153(name, address, rssi);
        d.setValue(ID153Profile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, software.getBytes());
        d.setValue(HARDWARE_REVISION, hardware.getBytes());
        // Any mode other than 03 01, such as {0x00, 0x00}, puts the profile in factory mode.
        d.setValue(ID153Profile.UUID_CHARACTERISTIC_ECF, mode);
        return d;
    }

    /**
     * Legacy DFU answers on …1531 for start (01), transfer (03), validate (04) and restart (05):
     * each 10 opcode status (status 01 is success).
     */
    public static void dfuReplies(StandInDevice d, int startStatus) {
        // Only the start reply takes the caller's status; dfuReplies(d, 2) answers a start with 10
        // 01 02, so the update is refused at its first step.
        d.onWrite(DFU_CONTROL_POINT, new byte[]{0x01}, DFU_CONTROL_POINT, new byte[]{0x10, 0x01, (byte) startStatus});
        // Transfer, validate and restart always report success, so after an accepted start the
        // update runs to the end.
        d.onWrite(DFU_CONTROL_POINT, new byte[]{0x03}, DFU_CONTROL_POINT, new byte[]{0x10, 0x03, 0x01});
        d.onWrite(DFU_CONTROL_POINT, new byte[]{0x04}, DFU_CONTROL_POINT, new byte[]{0x10, 0x04, 0x01});
        d.onWrite(DFU_CONTROL_POINT, new byte[]{0x05}, DFU_CONTROL_POINT, new byte[]{0x10, 0x05, 0x01});
    }

    /** Self-test answer on the control point: 10 04 01 04 status (0 ok, 1 flash NG, 2 MCU NG, 3 both). */
    public static byte[] selfTestResult(int status) {
        // The status is the last byte; status 3 gives 10 04 01 04 03.
        return new byte[]{0x10, 0x04, 0x01, 0x04, (byte) status};
    }

    /**
     * Only static factories; the class is never instantiated.
     */
    private ScaleDevices() {
    }
}
