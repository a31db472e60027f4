package com.normezo.test.eventbus;

import android.bluetooth.BluetoothDevice;

// Event for a connected Bluetooth device
public class EventDeviceConnected
{
    public EventDeviceConnected()
    {

    }

    /**
     * The device argument is not stored, so subscribers receive no device from this event.
     */
    public EventDeviceConnected(BluetoothDevice device)
    {

    }
}
