/*
 * Pairs a BluetoothDevice with an integer signal value and makes the pair Parcelable.
 * writeToParcel writes the device and then the signal, and CREATOR reads them back in that same
 * order to rebuild an instance.
 */
package com.normezo.test.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BtDevice implements Parcelable
{
    public int signal = 0;
    public BluetoothDevice device = null;

    public BtDevice()
    {
        super();
    }

    public BtDevice(BluetoothDevice device, int signal)
    {
        super();
        this.device = device;
        this.signal = signal;
    }

    public int getSignal()
    {
        return signal;
    }

    /**
     * Needs a non-null device; the no-argument constructor leaves it null, so toString also
     * depends on setDevice having been called.
     */
    public String getAddress()
    {
        return device.getAddress();
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public void setDevice(BluetoothDevice device)
    {
        this.device = device;
    }

    public void setSignal(int signal)
    {
        this.signal = signal;
    }

    @Override
    public String toString()
    {
        // Gives the address followed by the signal, e.g. an address plus " (-60dB)" for a signal
        // of -60.
        return getAddress() + " (" + signal + "dB)";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match createFromParcel, which reads the device first and the
        // int second.
        dest.writeParcelable(device, 0);
        dest.writeInt(signal);
    }

    public static final Parcelable.Creator<BtDevice> CREATOR = new Creator<BtDevice>()
    {

        public BtDevice[] newArray(int size)
        {
            return new BtDevice[size];
        }

        public BtDevice createFromParcel(Parcel source)
        {
            // The device is read with the system class loader before the signal.
            BluetoothDevice bl = source.readParcelable(ClassLoader.getSystemClassLoader());
            int rssi = source.readInt();
            return new BtDevice(bl, rssi);
        }
    };
}
