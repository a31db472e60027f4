package com.normezo.test;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.device.Advertisement;
import com.normezo.test.device.StandInDevice;

/** Stand-in MIP bands (types 7 and 12): the services MipProfile looks up, with the values given. */
public final class MipDevices {

    /** battery is the 2-byte value [status, level]; versions are the 180A strings. */
    public static StandInDevice mip(String name, String address, int rssi, byte[] battery,
            String software, String hardware) {
        return new StandInDevice(name, address, rssi, Advertisement.record(name, IMipProfile.UUID_SERVICE_MIP_SERVICE))
                .service(IMipProfile.UUID_SERVICE_MIP_SERVICE)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_ECF, PROPERTY_NOTIFY | PROPERTY_WRITE, null)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_DATE_TIME, PROPERTY_READ | PROPERTY_WRITE, new byte[0])
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_BATTERY, PROPERTY_READ, battery)
                .service(IMipProfile.UUID_SERVICE_MIP_DEVICE_SERVICE)
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION, PROPERTY_READ, software.getBytes())
                .characteristic(IMipProfile.UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION, PROPERTY_READ, hardware.getBytes());
    }

    private MipDevices() {
    }
}
