/*
 * Shared constants and small types for a weight-scale GATT profile. It defines firmware-upgrade
 * error codes, service and characteristic UUIDs built through GattUtils, a PnP holder, a
 * device-info record, and callbacks for self-test results and weight measurements. The interface
 * declares no methods, so implementers and callers use it only as a common vocabulary.
 */
package com.normezo.test.bluetooth.profile.d153;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.d156.BodyWeightAdvData;

import java.util.UUID;

public interface ID153Profile {

	/**
	 * Error codes run from 0 (none) to 11 (other). These values differ from IFirmwareUpgradeCb,
	 * where FW_ERROR_OTHER is 1, so codes from the two interfaces must not be mixed.
	 */
	public static final int FW_ERROR_NONE = 0;

	public static final int FW_ERROR_NO_SERVICE = 1;

	public static final int FW_ERROR_NO_CHARACTERISTIC = 2;

	public static final int FW_ERROR_SUBSCRIBE_FAILED = 3;

	public static final int FW_ERROR_NO_START_RESPONSE = 4;

	public static final int FW_ERROR_TRANSFER_CMD_FAILED = 5;

	public static final int FW_ERROR_DUMMY_CMD_FAILED = 6;

	public static final int FW_ERROR_WRITE_DATA_FAILED = 7;

	public static final int FW_ERROR_NO_TRANSFER_RESPONSE = 8;

	public static final int FW_ERROR_CRC_ERROR = 9;

	public static final int FW_ERROR_RESTART_DEVICE_FAILED = 10;

	public static final int FW_ERROR_OTHER = 11;

	// weight service
	public static final UUID UUID_SERVICE_WEIGHT_SERVICE               = GattUtils.UUID128( "00001530-0000-3512-2118-0009af100700" );
	/**
	 * Short four-hex-digit identifiers go through GattUtils.UUID16, while full 128-bit strings go
	 * through GattUtils.UUID128.
	 */
	public static final UUID UUID_SERVICE_BODY_COMPOSITION_SERVICE     = GattUtils.UUID16( "181B" );
	public static final UUID UUID_CHARACTERISTIC_BODY_COMPOSITION_MEASUREMENT = GattUtils.UUID16( "2A9C" );
	public static final UUID UUID_CHARACTERISTIC_FEATURE               = GattUtils.UUID16( "2A9B" );
	public static final UUID UUID_CHARACTERISTIC_DATE_TIME             = GattUtils.UUID16( "2A2B" );
	public static final UUID UUID_CHARACTERISTIC_SYNC_CONTROL          = GattUtils.UUID128( "00002a2f-0000-3512-2118-0009af100700" );
	

	//UUID_SERVICE_DEVICE_INFORMATION
	public static final UUID UUID_SERVICE_WEIGHT_DEVICE_SERVICE               = GattUtils.UUID16( "180A" );
	public static final UUID UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER         = GattUtils.UUID16( "2A25" );
	public static final UUID UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION     = GattUtils.UUID16( "2A27" );
	public static final UUID UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION     = GattUtils.UUID16( "2A28" );
	public static final UUID UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID             = GattUtils.UUID16( "2A23" );
	public static final UUID UUID_CHARACTERISTIC_DEVICE_PNP_ID                = GattUtils.UUID16( "2A50" );

	//UUID_SERVICE_ECF
	public static final UUID UUID_CHARACTERISTIC_ECF                   = UUID.fromString( "00001542-0000-3512-2118-0009af100700" );

	
	//device info

	public static class PnP {
		/**
		 * Each field stays -1 until it is read from the device; toString prints an unset field as
		 * ffffffff, because Integer.toHexString(-1) gives that two's-complement form.
		 */
		public int vendorId        = -1;
		public int productId       = -1;
		public int productVersion  = -1;
		public int companyId       = -1;

		@Override
		public String toString() {
			return "<vendorId:" + Integer.toHexString( vendorId ) +
			       ",productId:" + Integer.toHexString( productId ) +
			       ",productVersion:" + Integer.toHexString( productVersion ) +
			       ",companyId:" + Integer.toHexString( companyId ) + ">";
		}

	}

	public static class WeightDeviceInfo {

		public String deviceID = null;

		public String serialNumber = null;

		public String firmwareRevision = null;

		public PnP pnp = null;

		public WeightDeviceInfo() {
		}

		public WeightDeviceInfo( final String deviceID, final String serialNumber, final String firmwareRevision, final PnP pnp ) {
			this.deviceID = deviceID;
			this.serialNumber = serialNumber;
			this.firmwareRevision = firmwareRevision;
			this.pnp = pnp;
		}

		/**
		 * Only deviceID and firmwareRevision are required. A record with a null serialNumber and a
		 * null pnp still counts as valid, so callers must null-check those before use.
		 */
		public boolean isValid() {
			return deviceID != null && firmwareRevision != null;
		}

		@Override
		public String toString() {
			return "<deviceID:" + deviceID +
			       ",serialNumber:" + serialNumber +
			       ",firmwareRevision:" + firmwareRevision +
			       ",pnp:" + pnp + ">";
		}
	}

	/**
	 * Reports a self-test outcome as a bare int.
	 */
	public interface ISelftestCallback {
		public void onResult( final int result );
	}

	/**
	 * Delivers each weight reading as a BodyWeightAdvData from the d156 package.
	 */
	public interface IMeasurementChangedCallback {
		public void onChanged( final BodyWeightAdvData result );
	}



}
