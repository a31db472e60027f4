/*
 * Gathers GATT identifiers and status codes for a running profile. Vendor UUIDs are derived from
 * one base UUID through GattUtils.toUUID, and standard ones come from GattUtils.UUID16. The STATUS
 * enum, with its nested TestResult, decodes a self-test bit mask. Fields are implicitly static
 * final and initialized in textual order.
 */
package com.normezo.test.bluetooth.profile.lnshoes;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.utils.Debug;

import java.util.UUID;

public interface IRunningProfile {

	static public long mostSigBits = 0x3512L;
	static public long leastSigBits = 0x21180009af100700L;

	/**
	 * Must stay above the constants that derive from it, because an interface field cannot use a
	 * later one by simple name.
	 */
	static public UUID UUID_BASE = new UUID(mostSigBits, leastSigBits);

	static public enum STATUS {
		/**
		 * Codes are listed out of numeric order, so value(), not ordinal(), gives the numeric
		 * code.
		 */
		NORMAL(0),
		AUTHENTICATION_FAILED(6), 
		AUTHENTICATION_SUCCESS(5), 
		CONN_PARAM_UPDATE_FAILED(3), 
		CONN_PARAM_UPDATE_SUCCESS(8), 
		FIRMWARE_UPDATE_FAILED(1), 
		FIRMWARE_UPDATE_SUCCESS(2), 
		FITNESS_GOAL_ACHIEVED(7), 
		RESET_AUTHENTICATION_FAILED(9), 
		RESET_AUTHENTICATION_SUCCESS(10), 
		NOTIFY_FW_CHECK_FAILED(11), 
		NOTIFY_FW_CHECK_SUCCESS(12),
		SELF_TEST_RESULT(0x80),
		SELF_TEST_RESULT_OK(0x80);

		/**
		 * Scans in declaration order and returns the first match, or null for an unknown code;
		 * SELF_TEST_RESULT and SELF_TEST_RESULT_OK share 0x80, so of(0x80) returns
		 * SELF_TEST_RESULT.
		 */
		static public STATUS of(int value) {
			for (STATUS status : STATUS.values()) {
				if (status.value() == value) {
					return status;
				}
			}
			return null;
		}

		/**
		 * One flag per bit of a self-test byte; one byte can set several flags at once.
		 */
		static public enum TestResult {
			BIT_READ_FLASH(0x01),
			BIT_WRITE_FLASH(0x02),
			BIT_READ_GSENSOR(0x04),
			BIT_READ_GSENSOR_F3(0x08),
			BIT_GSENSOR_OVERFLOW(0x10),
			BIT_VOLTAGE_OVERFLOW(0x20),
			BIT_HRATE_ERROR(0x40);

			private int bit = 0;

			private TestResult(int bit) {
				this.bit = bit;
			}

			public int bit() {
				return bit;
			}

			/**
			 * Masks value with this flag's bit and logs the result; for 0x05, BIT_READ_FLASH and
			 * BIT_READ_GSENSOR return true and BIT_WRITE_FLASH returns false.
			 */
			public boolean hasbit(int value) {
				int and = (value & bit);
				Debug.i("D157", "value & bit = " + String.format("0x%x", and) + ", return " + (and != 0));
				return and != 0;
			}
		}

		private STATUS(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		private final int value;
	}

	static public UUID UUID_SERVICE_MILI_SERVICE = GattUtils.toUUID(UUID_BASE, 0xfee0);

	static public UUID UUID_CHARACTERISTIC_REALTIME_STEPS = GattUtils.toUUID(UUID_BASE, 0xff01);

	static public UUID UUID_CHARACTERISTIC_ACTIVITY_DATA_CONTROL_POINT = GattUtils.toUUID(UUID_BASE, 0xff02);

	static public UUID UUID_CHARACTERISTIC_ACTIVITY_DATA = GattUtils.toUUID(UUID_BASE, 0xff03);

	static public UUID UUID_CHARACTERISTIC_SENSOR_DATA = GattUtils.toUUID(UUID_BASE, 0xff04);

	static public UUID UUID_CHARACTERISTIC_DATE_TIME = GattUtils.UUID16("2A2B");

	static public UUID UUID_SERVICE_DFU_SERVICE = GattUtils.toUUID(UUID_BASE, 0x1530);

	static public UUID UUID_CHARACTERISTIC_CPT = GattUtils.toUUID(UUID_BASE, 0x1531);

	static public UUID UUID_CHARACTERISTIC_PKT = GattUtils.toUUID(UUID_BASE, 0x1532);

	/**
	 * Standard Bluetooth Device Information service; the standard characteristics below belong to
	 * it.
	 */
	static public UUID UUID_SERVICE_DEVICE_SERVICE = GattUtils.UUID16("180A");

	static public UUID UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER = GattUtils.UUID16("2A25");

	static public UUID UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION = GattUtils.UUID16("2A27");

	static public UUID UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION = GattUtils.UUID16("2A28");

	static public UUID UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID = GattUtils.UUID16("2A23");

	static public UUID UUID_CHARACTERISTIC_DEVICE_PNP_ID = GattUtils.UUID16("2A50");
	
	static public UUID UUID_CHARACTERISTIC_TEST = GattUtils.toUUID(UUID_BASE, 0xff05);

}
