/*
 * Holds device information strings and a PnP value. Callers fill the public fields directly, and
 * toString prints them on one line, with unread fields shown as null.
 */
package com.normezo.test.model;

/**
 * Device information read from the standard device information service. Every field stays null
 * until it is read.
 */
public class GeneralDeviceInfo
{
    public String deviceID = null;
    public String serialNumber = null;
    public String firmwareRevision = null;
    public String hardwareRevision = null;

    public PnP pnp = null;

    @Override
    public String toString()
    {
        // StringBuilder.append prints a null field as the text null, so the output always lists
        // all five keys.
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        builder.append("deviceID:").append(deviceID);
        builder.append(",serialNumber:").append(serialNumber);
        builder.append(",firmwareRevision:").append(firmwareRevision);
        builder.append(",hardwareRevision:").append(hardwareRevision);
        builder.append(",pnp:").append(pnp);
        builder.append(">");
        return builder.toString();
    }
}
