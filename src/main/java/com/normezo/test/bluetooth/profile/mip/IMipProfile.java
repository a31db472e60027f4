/*
 * UUID constants for the GATT services and characteristics a MIP device is accessed through, plus
 * the callback interface that delivers self-test results. The service UUIDs are built from 16-bit
 * hex strings, and the ECF characteristic uses a full 128-bit UUID string.
 */
package com.normezo.test.bluetooth.profile.mip;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.utils.Utils;

import java.util.UUID;

public interface IMipProfile
{
	public static final UUID UUID_SERVICE_MIP_SERVICE = Utils.UUID16("FEE0");
	public static final UUID UUID_CHARACTERISTIC_ECF = UUID.fromString("00000003-0000-3512-2118-0009af100700");
	
	/**
	 * The 180A service and its characteristics are built with GattUtils.UUID16, while the FEE0
	 * service above uses Utils.UUID16.
	 */
	public static final UUID UUID_SERVICE_MIP_DEVICE_SERVICE = GattUtils.UUID16("180A");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID = GattUtils.UUID16("2A23");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER = GattUtils.UUID16("2A25");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_FIRMWARE_REVISION = GattUtils.UUID16("2A26");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION = GattUtils.UUID16("2A27");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION = GattUtils.UUID16("2A28");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_PNP_ID = GattUtils.UUID16("2A50");
	
	public static final UUID UUID_CHARACTERISTIC_DATE_TIME = GattUtils.UUID16("2A2B");
	/**
	 * Unlike its neighbours, this UUID comes from GattUtils.UUID128 given a plain int rather than
	 * from a hex string.
	 */
	public static final UUID UUID_CHARACTERISTIC_BATTERY = GattUtils.UUID128(6);

	/**
	 * A receiver of self-test output gets a status snapshot, raw heart-rate AC readings for three
	 * light channels, a DC reading and key-release events.
	 */
	public static interface ISelfTestStatusChangedCallback
	{
		public void onStatusChanged(SelfTestStatus status);
		public void onHrAcValue(int green,int red,int infrared);

		public void onHrDcValue(int value);

		public void onKeyUp();
	}
}
