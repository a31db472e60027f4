package com.normezo.test;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import com.normezo.test.bluetooth.profile.lnshoes.IRunningProfile;
import com.normezo.test.device.Advertisement;
import com.normezo.test.device.StandInDevice;

/**
 * Stand-in running shoes (types 3 D157, 8 HM05, 9 HM07, 10 HM08, all RunningProfile): the services
 * RunningProfile looks up. It advertises RunningProfile's FEE0 (3512 base), one of the two shoe scan
 * filters.
 */
public final class ShoesDevices {

    /**
     * The tables RunningProfile.initCharacteristics needs, with empty values: FEE0 (3512 base) with
     * date/time, realtime steps, activity control point and data, sensor data and the test
     * characteristic; 180A with software/hardware revision, system ID, serial number and PnP ID; the
     * DFU service with its control point and packet characteristics. Every type takes the same table.
     */
    public static StandInDevice create(int type, String name, String address, int rssi) {
        // The type parameter is never used, so a shoe of any type differs only in its name,
        // address, signal strength and the values set later.
        return new StandInDevice(name, address, rssi,
                Advertisement.record(name, IRunningProfile.UUID_SERVICE_MILI_SERVICE))
                .service(IRunningProfile.UUID_SERVICE_MILI_SERVICE)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_DATE_TIME, PROPERTY_READ | PROPERTY_WRITE, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_REALTIME_STEPS, PROPERTY_READ | PROPERTY_NOTIFY, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_ACTIVITY_DATA_CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_ACTIVITY_DATA, PROPERTY_NOTIFY, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_SENSOR_DATA, PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_TEST, PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .service(IRunningProfile.UUID_SERVICE_DEVICE_SERVICE)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, PROPERTY_READ, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION, PROPERTY_READ, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID, PROPERTY_READ, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER, PROPERTY_READ, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_PNP_ID, PROPERTY_READ, null)
                .service(IRunningProfile.UUID_SERVICE_DFU_SERVICE)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_CPT, PROPERTY_WRITE | PROPERTY_NOTIFY, null)
                .characteristic(IRunningProfile.UUID_CHARACTERISTIC_PKT, PROPERTY_WRITE, null);
    }

    /** A shoe of the type with its software (firmware) and hardware revision strings. */
    public static StandInDevice shoe(int type, String name, String address, int rssi, String software, String hardware) {
        StandInDevice d = create(type, name, address, rssi);
        // Only the two revision strings get values; system ID, serial number and PnP ID stay null.
        d.setValue(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, software.getBytes());
        d.setValue(IRunningProfile.UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION, hardware.getBytes());
        return d;
    }

    private ShoesDevices() {
    }
}
