/*
 * Defines the GATT contract for a wearable band. It holds 16-bit UUIDs for one service and its
 * characteristics, integer notification codes, value holders for decoded device data, callback
 * interfaces, and enums that turn raw codes into named constants. Each enum's of method maps an
 * int to a constant and returns null for codes it does not list. The holders print multi-line,
 * human-readable dumps through toString. Implementations supply the operations at the end, which
 * return the holder types defined here.
 */
package com.normezo.test.bluetooth.profile.mili1a;

import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Low Energy GATT API Definition for DG/MILI series bracelet or watch.
 */
public interface IMili1aProfile {
	/*********************************************************************************
	* GATT Characteristic Values
	*********************************************************************************/
	UUID UUID_SERVICE_MILI_SERVICE = Utils.UUID16("FEE0");
	/**
	 * Every characteristic here is built with Utils.UUID16 from a four-digit hex string, FF01 to
	 * FF0D, and belongs to the FEE0 service above it.
	 */
	UUID UUID_CHARACTERISTIC_DEVICE_INFO = Utils.UUID16("FF01"); // read & write
	UUID UUID_CHARACTERISTIC_DEVICE_NAME = Utils.UUID16("FF02"); // read & write & notify
	UUID UUID_CHARACTERISTIC_NOTIFICATION = Utils.UUID16("FF03"); // read & write & notify
	UUID UUID_CHARACTERISTIC_USER_INFO = Utils.UUID16("FF04"); // read & write 
	UUID UUID_CHARACTERISTIC_CONTROL_POINT = Utils.UUID16("FF05"); // read & write & notify
	UUID UUID_CHARACTERISTIC_REALTIME_STEPS = Utils.UUID16("FF06"); // read & write & notify
	
	/**
	 * These characteristics carry no property notes, unlike FF01 to FF06 above.
	 */
	UUID UUID_CHARACTERISTIC_ACTIVITY_DATA = Utils.UUID16("FF07");
	UUID UUID_CHARACTERISTIC_FIRMWARE_DATA = Utils.UUID16("FF08");
	UUID UUID_CHARACTERISTIC_LE_PARAMS = Utils.UUID16("FF09");
	UUID UUID_CHARACTERISTIC_DATE_TIME = Utils.UUID16("FF0A");
	UUID UUID_CHARACTERISTIC_STATISTICS = Utils.UUID16("FF0B");
	UUID UUID_CHARACTERISTIC_BATTERY = Utils.UUID16("FF0C");
	UUID UUID_CHARACTERISTIC_TEST = Utils.UUID16("FF0D");
	/*********************************************************************************
	 * NOTIFICATION TYPE
	 *********************************************************************************/
	int NOTIFY_UNKNOWN = -1;
	/**
	 * Codes 0 to 12 each have a STATUS constant with the same value, so STATUS.of turns them into
	 * a constant. NOTIFY_UNKNOWN, the motor codes, 239 and 255 have none, and STATUS.of returns
	 * null for them.
	 */
	int NOTIFY_NORMAL = 0; // normal status

	int NOTIFY_FIRMWARE_UPDATE_FAILED = 1; // firmware update failed
	int NOTIFY_FIRMWARE_UPDATE_SUCCESS = 2; // firmware update success

	int NOTIFY_CONN_PARAM_UPDATE_FAILED = 3; // connection parameter update failed
	int NOTIFY_CONN_PARAM_UPDATE_SUCCESS = 4; // connection parameter update success

	int NOTIFY_AUTHENTICATION_SUCCESS = 5; // authentication success
	int NOTIFY_AUTHENTICATION_FAILED = 6; // authentication failed

	int NOTIFY_FITNESS_GOAL_ACHIEVED = 7; // daily fitness goal achieved

	int NOTIFY_SET_LATENCY_SUCCESS = 8; // set latency success

	int NOTIFY_RESET_AUTHENTICATION_FAILED = 9; // reset device authentication failed
	int NOTIFY_RESET_AUTHENTICATION_SUCCESS = 10; // reset device authentication success
	int NOTIFY_FW_CHECK_FAILED = 11; // firmware check failed
	int NOTIFY_FW_CHECK_SUCCESS = 12; // firmware check success
	
	/**
	 * Motor codes run from 0x0D to 0x16 and then jump to 0x1B; 0x17 to 0x1A are not defined.
	 */
	int NOTIFY_STATUS_MOTOR_NOTIFY = 0x0D; // motor status: notification
	int NOTIFY_STATUS_MOTOR_CALL = 0x0E; // motor status: incoming phone call
	int NOTIFY_STATUS_MOTOR_DISCONNECT = 0x0F; // motor status: disconnection
	int NOTIFY_STATUS_MOTOR_SMART_ALARM = 0x10; // motor status: smart alarm
	int NOTIFY_STATUS_MOTOR_ALARM = 0x11; // motor status: normal alarm
	int NOTIFY_STATUS_MOTOR_GOAL = 0x12; // motor status: daily goal achieved
	int NOTIFY_STATUS_MOTOR_AUTH = 0x13; // motor status: authentication
	int NOTIFY_STATUS_MOTOR_SHUTDOWN = 0x14; // motor status: shutdown
	int NOTIFY_STATUS_MOTOR_AUTH_SUCCESS = 0x15; // motor status: authentication success
	int NOTIFY_STATUS_MOTOR_TEST = 0x16; // motor status: test
	int NOTIFY_STATUS_MOTOR_SPEED_WARNING = 0x1B; // motor status: speed warning

	/**
	 * Compare a notification byte against these two codes only after masking it with 0xFF. A raw
	 * Java byte 0xFF widens to -1, which equals NOTIFY_UNKNOWN, and 0xEF widens to -17.
	 */
	int NOTIFY_DEVICE_MALFUNCTION = 255; // device is malfunction
	int NOTIFY_PAIR_CANCEL = 239; // pair canceled by user

	/*********************************************************************************
	 * NOTIFICATION DATA
	 *********************************************************************************/
	static final class Progress {
		/**
		 * Unlike the other holders, these fields are mutable and start at -1, so an unfilled
		 * instance prints "Progress [-1/-1]".
		 */
		public int total = -1;
		public int progress = -1;
		public String toString() {
			return "Progress [" + progress + "/" + total + "]";
		}
	}

	static final class BatteryInfo {
		public final int level; // percent
		public final Calendar lastCharge; // year, month, day, hour, minute, second
		public final int charges; // plug-in times
		public final int status;
		
		public BatteryInfo(int level, Calendar lastCharge, int charges, int status) {
			this.level = level;
			this.lastCharge = lastCharge;
			this.charges = charges;
			this.status = status;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n       level: " + level + "%");
			// The format is the default-locale date-time format. A null lastCharge makes toString
			// throw NullPointerException.
			sb.append("\n  lastCharge: " + DateFormat
					.getDateTimeInstance()
					.format(this.lastCharge.getTime()));
			sb.append("\n     charges: " + charges);
			// The status is printed as hex with no prefix, so 26 prints as "1a".
			sb.append("\n      status: " + Integer.toHexString(status));
			return sb.toString();
		}
	}

	static final class Usage {
		public final int wake; // wake-up time: unit ms
		public final int vibrate; // vibration time: unit ms
		public final int light; // backlight on time: unit ms
		public final int conn; // BLE connection time: unit second
		public final int adv; // BLE advertise time: unit second
		
		public Usage(int wake, int vibrate, int light, int conn, int adv) {
			this.wake = wake;
			this.vibrate = vibrate;
			this.light = light;
			this.conn = conn;
			this.adv = adv;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n     wake: " + wake + "ms");
			sb.append("\n  vibrate: " + vibrate + "ms");
			sb.append("\n    light: " + light + "ms");
			sb.append("\n     conn: " + conn + "s");
			sb.append("\n      adv: " + adv + "s");
			return sb.toString();
		}
	}

	static final class ActivityData {
		/**
		 * N equals the number of byte arguments the constructor takes.
		 */
		public static final int N = 3;

		public int intensity = 0;
		public int steps = 0;
		public int category = 0;

		/**
		 * Each byte is sign-extended when it widens to int. A step byte of 0xC8 is stored as -56,
		 * not 200.
		 */
		public ActivityData(byte intensity, byte steps, byte category) {
			this.intensity = intensity;
			this.steps = steps;
			this.category = category;
		}

		public String toString() {
			return "ActivityData [intensity=" + intensity + ", steps=" + steps + ", category=" + category + "]";
		}
	}

	static final class ActivityDataFragment {
		public final Calendar timestamp;
		public final List<ActivityData> data;
		
		public ActivityDataFragment(Calendar timestamp, List<ActivityData> data) {
			this.timestamp = timestamp;
			this.data = data;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n    timestamp: " + DateFormat
					.getDateTimeInstance()
					.format(this.timestamp.getTime()));
			// Only the size of the list is printed, so a null data list throws
			// NullPointerException here.
			sb.append("\n  data.size(): " + data.size());
			return sb.toString();
		}
	}

	static final class DeviceInfo {
		public static final byte STATUS_AUTHENTICATION_FAILED = 0x01;
		public static final byte STATUS_AUTHENTICATION_SUCCESS = 0x02;

		public final String deviceID;
		/*
		 * GUID: deviceID
		 * xxxx xxxx  xx  xx  xx
		 *                |   | 
		 *        feature |   |hardwareVersion
		 *                appearance
		 */
		public final int feature;
		public final int appearance;
		public final int hardwareVersion;
		public final int profileVersion;
		public final int firmwareVersion;

		
		public DeviceInfo(String deviceID, int profileVersion, int firmwareVersion) {
			this.deviceID = deviceID;
			// Each field is parsed as a two-digit hex pair at a fixed position. For deviceID
			// "0123456789ABCDEF", characters 8-9 "89" give feature 137, "AB" gives appearance 171,
			// and "CD" gives hardwareVersion 205. An ID shorter than 14 characters throws
			// StringIndexOutOfBoundsException. A non-hex pair throws NumberFormatException.
			this.feature = Integer.decode("0x" + deviceID.substring(8, 10));
			this.appearance = Integer.decode("0x" + deviceID.substring(10, 12));
			this.hardwareVersion = Integer.decode("0x" + deviceID.substring(12, 14));
			this.profileVersion = profileVersion;
			this.firmwareVersion = firmwareVersion;
		}

		/**
		 * firmwareVersion packs four bytes, with the major version in the top byte. For 0x01020304
		 * the getters return 1, 2, 3 and 4. Masking after the shift keeps a top byte of 0x80 or
		 * more in the range 128 to 255, even though the int itself is negative.
		 */
		public int getFirmwareVersionMajor() {
			return (firmwareVersion >> 24) & 0xFF;
		}

		public int getFirmwareVersionMinor() {
			return (firmwareVersion >> 16) & 0xFF;
		}

		public int getFirmwareVersionRevision() {
			return (firmwareVersion >> 8) & 0xFF;
		}

		public int getFirmwareVersionBuild() {
			return firmwareVersion & 0xFF;
		}

		/**
		 * profileVersion uses the same byte layout as firmwareVersion.
		 */
		public int getProfileVersionMajor() {
			return (profileVersion >> 24) & 0xFF;
		}

		public int getProfileVersionMinor() {
			return (profileVersion >> 16) & 0xFF;
		}

		public int getProfileVersionRevision() {
			return (profileVersion >> 8) & 0xFF;
		}

		public int getProfileVersionBuild() {
			return profileVersion & 0xFF;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(256);
			String profileVersionString = 
					getProfileVersionMajor() 
					+ "." 
					+ getProfileVersionMinor()  
					+ "." 
					+ getProfileVersionRevision() 
					+ "."
					+ getProfileVersionBuild();
			String firmwareVersionString = 
					getFirmwareVersionMajor()
					+ "." 
					+ getFirmwareVersionMinor() 
					+ "."
					+ getFirmwareVersionRevision() 
					+ "." 
					+ getFirmwareVersionBuild();
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n         deviceID: " + deviceID );
			sb.append("\n          feature: " + Integer.toHexString(feature));
			sb.append("\n       appearance: " + Integer.toHexString(appearance));
			sb.append("\n  hardwareVersion: " + Integer.toHexString(hardwareVersion));
			sb.append("\n   profileVersion: " + profileVersionString);
			sb.append("\n  firmwareVersion: " + firmwareVersionString);
			return sb.toString();
		}
	}

	static final class LEParams {
		/**
		 * Fields hold raw units as sent by the device. Only toString converts them to
		 * milliseconds, using the factors noted on each field.
		 */
		public final int connIntMin; // ms = connIntMin * 1.25
		public final int connIntMax; // ms = connIntMax * 1.25
		public final int latency; // ms
		public final int timeout; // ms = timeout * 10ms
		public final int connInt; // interval on connect ms = connInt * 1.25
		public final int advInt; // ms = advInt * 0.625

		public LEParams(int connIntMin, int connIntMax, int latency, int timeout, int connInt, int advInt) {
			this.connIntMin = connIntMin;
			this.connIntMax = connIntMax;
			this.latency = latency;
			this.timeout = timeout;
			this.connInt = connInt;
			this.advInt = advInt;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(160);
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			// Casting to int drops the fraction. connIntMin 24 prints 30ms, but 25 prints 31ms,
			// not 31.25. timeout 200 prints 2000ms and advInt 160 prints 100ms. latency is printed
			// unchanged.
			sb.append("\n  connIntMin: " + (int) (this.connIntMin * 1.25) + "ms");
			sb.append("\n  connIntMax: " + (int) (this.connIntMax * 1.25) + "ms");
			sb.append("\n     latency: " + (this.latency) + "ms");
			sb.append("\n     timeout: " + (this.timeout * 10) + "ms");
			sb.append("\n     connInt: " + (int) (this.connInt * 1.25) + "ms");
			sb.append("\n      advInt: " + (int) (this.advInt * 0.625) + "ms");
			return sb.toString();
		}
	}

	static final class UserInfo {
		public static final byte NORMAL = 0x0;
		public static final byte CLEAR_DATA = 0x1; // remove history data
		public static final byte RETAIN_DATA = 0x2; // retain history data

		public final byte gender; // 0: female, otherwise male
		public final byte age; // years
		public final byte height; // cm
		public final byte weight; // kg
		public final byte[] alias; // ALIAS_LEN bytes
		public final byte type; // 0x0: normal, 0x1: remove history data, 0x2: retain history data
		public final int uid; // unique id for current user

		/**
		 * alias is kept as the same array reference. Its length is not checked against ALIAS_LEN.
		 */
		public UserInfo(int uid, byte gender, byte age, byte height, byte weight, byte type, byte[] alias) {
			this.uid = uid;
			this.gender = gender;
			this.age = age;
			this.height = height;
			this.weight = weight;
			this.alias = alias;
			this.type = type;
		}

		/**
		 * This shorter constructor fixes type to NORMAL.
		 */
		public UserInfo(int uid, byte gender, byte age, byte height, byte weight, byte[] alias) {
			this.uid = uid;
			this.gender = gender;
			this.age = age;
			this.height = height;
			this.weight = weight;
			this.alias = alias;
			this.type = NORMAL;
		}

		/**
		 * (byte) 168 is stored as -88; toString masks it back to 168. The alias text ends with a
		 * NUL character that getBytes keeps, so the array is one byte longer than the visible
		 * text.
		 */
		public final static UserInfo SAMPLE = new UserInfo(170420175,// uid
				(byte) 0, // gender
				(byte) 23, // age
				(byte) 168, // height
				(byte) 50, // weight
				"jane.smith\0".getBytes()); // alias

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n     uid: " + (this.uid));
			// Any nonzero gender byte prints as male, not only 1.
			sb.append("\n  gender: " + (this.gender == 0 ? "female" : "male"));
			sb.append("\n     age: " + this.age + "yrs");
			// Height and weight are masked to print 0 to 255. Age is not masked, so an age byte
			// above 127 prints negative.
			sb.append("\n  height: " + (this.height & 0xFF) + "cm");
			sb.append("\n  weight: " + (this.weight & 0xFF) + "kg");
			// The bytes are decoded with the platform default charset, and a trailing NUL stays in
			// the printed string.
			sb.append("\n   alias: " + new String(this.alias));
			return sb.toString();
		}
	}
	
	static interface IStatusChangeCallback {
		/**
		 * The receiver gets both the decoded STATUS and the raw bytes it came from.
		 */
		public void onChanged(STATUS status, byte[] payload);
	}
	
	static interface IBatteryChangeCallback {
		public void onChanged(BATTERY battery);
	}
	
	static interface IRealtimeStepsChangeCallback {
		public void onRealtimeStepsChanged(int steps);
	}
	
	static enum BATTERY {
		NORMAL(0), // no battery change
		BATTERY_LOW(1), // low battery
		BATTERY_CHARGER_ON(2), // charger on
		BATTERY_CHARGING_FULL(3), // battery charging full
		BATTERY_CHARGER_OFF(4); // charger off

		private final int value;
		private BATTERY(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		/**
		 * The lookup is a linear scan over values(). An unlisted code returns null, for example
		 * BATTERY.of(5), so callers must check before using the result.
		 */
		public static BATTERY of(int value) {
			for (BATTERY battery : BATTERY.values()) {
				if (battery.value == value) {
					return battery;
				}
			}
			return null;
		}
	}
	
	static enum LOCATION {
		LEFT_WRIST(0), // 0: left wrist
		RIGHT_WRIST(1), // 1: right wrist
		NECK(2), // 2: neck
		FOOT(3); // 3: foot

		private final int value;
		private LOCATION(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		/**
		 * LOCATION.of also returns null for codes outside 0 to 3.
		 */
		public static LOCATION of(int value) {
			for (LOCATION location : LOCATION.values()) {
				if (location.value == value) {
					return location;
				}
			}
			return null;
		}
	}
	
	/**
	 * Constants are not declared in numeric order, and of matches on value, not on position.
	 * AUTHENTICATION_FAILED has ordinal 1 but value 6, so ordinal() must not be used as the wire
	 * code.
	 */
	static enum STATUS {
		NORMAL(0), // 0: normal
		AUTHENTICATION_FAILED(6), // 6: authentication failed
		AUTHENTICATION_SUCCESS(5),// 5: authentication success
		CONN_PARAM_UPDATE_FAILED(3), // 3: connection parameter update failed
		CONN_PARAM_UPDATE_SUCCESS(4), // 4: connection parameter update success 			
		SET_LATENCY_SUCCESS(8), // 8: set latency success
		FIRMWARE_UPDATE_FAILED(1), // 1: firmware update failed
		FIRMWARE_UPDATE_SUCCESS(2), // 2: firmware update success
		FITNESS_GOAL_ACHIEVED(7), // 7: daily fitness goal achieved
		RESET_AUTHENTICATION_FAILED(9), //9: reset authentication failed 
		RESET_AUTHENTICATION_SUCCESS(10), // 10: reset authentication success
		NOTIFY_FW_CHECK_FAILED(11), // 11: firmware check failed
		NOTIFY_FW_CHECK_SUCCESS(12); // 12: firmware check success
		
		/**
		 * TAG is used only by TestResult.hasbit for its debug log line.
		 */
		private static final String TAG = "D157";

		private final int value;
		private STATUS(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		public static STATUS of(int value) {
			for (STATUS status : STATUS.values()) {
				if (status.value == value) {
					return status;
				}
			}
			return null;
		}
		
		/**
		 * Each constant is one bit of a test-result byte, and several bits can be set at once. For
		 * value 0x05, BIT_READ_FLASH and BIT_READ_GSENSOR report true and BIT_WRITE_FLASH reports
		 * false.
		 */
		public static enum TestResult {
			BIT_READ_FLASH(0x01),
			BIT_WRITE_FLASH(0x02), 
			BIT_READ_GSENSOR(0x04), 
			BIT_GSENSOR_OVERFLOW_F3(0x08), 
			BIT_HRATE_TIA(0x10), 
			BIT_VOLTAGE_OVERFLOW(0x20), 
			BIT_HRATE_CURRENT_ERROR(0x40), 
			BIT_CHARGE_ERROR(0x80);
			
			/**
			 * bit is only set in the constructor, so each constant keeps its mask for its
			 * lifetime.
			 */
			private int bit;
			
			TestResult(int bit) {
				this.bit = bit;
			}
			
			public int bit() {
				return this.bit;
			}
			
			public boolean hasbit(int value) {
				int result = value & this.bit;
				// Every call logs the masked result through Debug.i, whether the bit is set or
				// not.
				Debug.i(TAG, "value & bit = " + String.format("0x%x", result) + ", return " + (result != 0));
				return result != 0;
			}
		}
	}

	/**
	 * The UserInfo alias comment refers to this length.
	 */
	int ALIAS_LEN = 10;

	/*********************************************************************************
	 * Interface Methods
	 *********************************************************************************/
	boolean enableRealtimeStepNotification(boolean b);
	/**
	 * Each operation here returns a boolean; this interface does not define what true means.
	 */
	boolean authenticate(UserInfo user);
	boolean nudge();
	boolean setWearLocation(LOCATION location);
	boolean setColorTheme(byte r, byte g, byte b);
	boolean setTimer(byte id, byte enable, Calendar c, byte nudgeCount, byte dow);
	boolean setGoal(byte typeId, int goal);
	boolean setUserInfo(UserInfo user);
	boolean updateFirmware(int oldver, int newver, int crc, byte[] firmware);
	List<ActivityDataFragment> getActivities();
	/**
	 * Both progress getters return the mutable Progress holder defined above.
	 */
	Progress getActivitySyncingProgress();
	Progress getFirmwareUpdatingProgress();
	/**
	 * The DeviceInfo returned is decoded as in its constructor, so its deviceID must have at least
	 * 14 hex characters.
	 */
	DeviceInfo getDeviceInfo();
	int getRealtimeSteps();
}
