/*
 * Holds the control point and data characteristic UUIDs that EcgProfile looks up in its service.
 */
package com.normezo.test.bluetooth.profile.ecg;

import java.util.UUID;

public interface IECGProfile
{
	public UUID UUID_CHARACTERISTIC_CONTROL_POINT = UUID.fromString("00000001-0000-3512-2118-0009af100700");
	public UUID UUID_CHARACTERISTIC_ECG_DATA = UUID.fromString("00000002-0000-3512-2118-0009af100700");
}
