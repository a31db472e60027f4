/*
 * Declares the operations a peripheral wrapper offers: initialization, connect and disconnect, an
 * RSSI read, and characteristic reads and writes that return the bytes read or whether the write
 * succeeded.
 */
package com.normezo.test.bluetooth.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

@SuppressWarnings("UnusedReturnValue")
interface IGattPeripheral {

    boolean init();

    /*
     * connect/disconnect.
     */
    void connect(boolean autoConnect);
    void disconnect(boolean autoReconnect);

    // read remote RSSI.
    int readRemoteRSSI();

    // read/write characteristic value
    byte[] read(BluetoothGattCharacteristic chara);
    boolean write(BluetoothGattCharacteristic chara, byte[] value);
}
