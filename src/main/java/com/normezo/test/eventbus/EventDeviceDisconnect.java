package com.normezo.test.eventbus;

import android.bluetooth.BluetoothDevice;

// Event for a disconnected Bluetooth device
public class EventDeviceDisconnect
{
    /**
     * The device argument is not stored, so subscribers receive no device from this event.
     */
    public EventDeviceDisconnect(BluetoothDevice device)
    {

    }
}
