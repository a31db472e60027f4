/*
 * Groups the listener interfaces the GATT code calls back into: scan results, the outcome of
 * initialization, per-device connection and initialization events, and raw notification bytes.
 */
package com.normezo.test.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

public interface IGattCallback {

    interface IDeviceFoundCallback {
        /**
         * ScanCallback calls this for the first sighting of each address that passes its filters,
         * and passes on the raw advertisement bytes.
         */
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    interface IInitializationCallback {
        void onSuccess();
        void onFailed();
    }

    interface IConnectionStateChangeCallback {
        void onDeviceConnected(BluetoothDevice device);
        void onDeviceConnectionFailed(BluetoothDevice device);
        void onDeviceDisconnected(BluetoothDevice device);
        void onInitializationSuccess(BluetoothDevice device);
        void onInitializationFailed(BluetoothDevice device);
    }

    interface INotifyCallback {
        void notify(byte[] data);
    }
}
