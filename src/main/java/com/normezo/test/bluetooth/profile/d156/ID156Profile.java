/*
 * Defines the contract for driving a wearable device over a Bluetooth LE service: the GATT service
 * and characteristic UUIDs, numeric notification codes, and enums that turn raw integers from the
 * device back into named values. Immutable value classes hold device info, user info, connection
 * parameters, usage counters and battery data, and each renders itself as a multi-line text block
 * through toString. Activity samples are grouped into timestamped fragments, and Progress objects
 * report how far a firmware update or activity sync has got. Implementations provide the abstract
 * operations, such as authenticate, updateFirmware and getActivities, and report state changes
 * through the three callback interfaces.
 */
package com.normezo.test.bluetooth.profile.d156;

import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public interface ID156Profile {
	
	/**
	 * Log tag passed to Debug.i by TestResult.hasbit, so that bit-test traces from every
	 * implementation share one tag.
	 */
	public static final String TAG = "ID156Profile";

	/* Notification values */
	public static final int NOTIFY_UNKNOWN                                 = -1;
	/**
	 * The codes from 0 to 12, plus 255, carry the same numbers as the matching STATUS constants,
	 * so a raw notification value can be turned into a STATUS with STATUS.of.
	 */
	public static final int NOTIFY_NORMAL                                  = 0;
	public static final int NOTIFY_FIRMWARE_UPDATE_FAILED                  = 1;
	public static final int NOTIFY_FIRMWARE_UPDATE_SUCCESS                 = 2;
	public static final int NOTIFY_CONN_PARAM_UPDATE_FAILED                = 3;
	public static final int NOTIFY_CONN_PARAM_UPDATE_SUCCESS               = 4;
	public static final int NOTIFY_AUTHENTICATION_SUCCESS                  = 5;
	public static final int NOTIFY_AUTHENTICATION_FAILED                   = 6;
	public static final int NOTIFY_FITNESS_GOAL_ACHIEVED                   = 7;
	public static final int NOTIFY_SET_LATENCY_SUCCESS                     = 8;
	public static final int NOTIFY_RESET_AUTHENTICATION_FAILED             = 9;
	public static final int NOTIFY_RESET_AUTHENTICATION_SUCCESS            = 10;
	public static final int NOTIFY_FW_CHECK_FAILED                         = 11;
	public static final int NOTIFY_FW_CHECK_SUCCESS                        = 12;
	public static final int NOTIFY_STATUS_MOTOR_NOTIFY                     = 13;
	public static final int NOTIFY_STATUS_MOTOR_CALL                       = 14;
	public static final int NOTIFY_STATUS_MOTOR_DISCONNECT                 = 15;
	public static final int NOTIFY_STATUS_MOTOR_SMART_ALARM                = 16;
	public static final int NOTIFY_STATUS_MOTOR_ALARM                      = 17;
	public static final int NOTIFY_STATUS_MOTOR_GOAL                       = 18;
	public static final int NOTIFY_STATUS_MOTOR_AUTH                       = 19;
	public static final int NOTIFY_STATUS_MOTOR_SHUTDOWN                   = 20;
	public static final int NOTIFY_STATUS_MOTOR_AUTH_SUCCESS               = 21;
	public static final int NOTIFY_STATUS_MOTOR_TEST                       = 22;
	/**
	 * The numbering jumps from 22 to 27 here, so a code of 23 to 26 matches no constant and falls
	 * through to whatever default the caller applies.
	 */
	public static final int NOTIFY_STATUS_MOTOR_SPEED_WARNING              = 27;
	public static final int NOTIFY_PAIR_CANCEL                             = 239;
	public static final int NOTIFY_DEVICE_MALFUNCTION                      = 255;

	/**
	 * Base Service: FEE0
	 */
	public static final UUID UUID_SERVICE_D156_SERVICE                     = Utils.UUID16("FEE0");
	/**
	 * Each characteristic is built by Utils.UUID16 from its 16-bit short form, in the same way as
	 * the FEE0 service above, and they are numbered in sequence from FF01 to FF0D.
	 */
	public static final UUID UUID_CHARACTERISTIC_DEVICE_INFO               = Utils.UUID16("FF01");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_NAME               = Utils.UUID16("FF02");
	public static final UUID UUID_CHARACTERISTIC_NOTIFICATION              = Utils.UUID16("FF03");
	public static final UUID UUID_CHARACTERISTIC_USER_INFO                 = Utils.UUID16("FF04");
	public static final UUID UUID_CHARACTERISTIC_CONTROL_POINT             = Utils.UUID16("FF05");
	public static final UUID UUID_CHARACTERISTIC_REALTIME_STEPS            = Utils.UUID16("FF06");
	public static final UUID UUID_CHARACTERISTIC_ACTIVITY_DATA             = Utils.UUID16("FF07");
	public static final UUID UUID_CHARACTERISTIC_FIRMWARE_DATA             = Utils.UUID16("FF08");
	public static final UUID UUID_CHARACTERISTIC_LE_PARAMS                 = Utils.UUID16("FF09");
	public static final UUID UUID_CHARACTERISTIC_DATE_TIME                 = Utils.UUID16("FF0A");
	public static final UUID UUID_CHARACTERISTIC_STATISTICS                = Utils.UUID16("FF0B");
	public static final UUID UUID_CHARACTERISTIC_BATTERY                   = Utils.UUID16("FF0C");
	public static final UUID UUID_CHARACTERISTIC_TEST                      = Utils.UUID16("FF0D");

	enum LOCATION{
		LEFT_WRIST(0),
		RIGHT_WRIST(1),
		NECK(2),
		FOOT(3);

		private final int value;
		private LOCATION(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		/**
		 * Scans values() in order and returns the first constant whose code equals the argument,
		 * or null if none does, so of(4) yields null and callers must check for it.
		 */
		public static LOCATION of(int value){
			for(LOCATION l : LOCATION.values()){
				if(l.value == value){
					return l;
				}
			}

			return null;
		}
	}

	/* Battery status */
	enum BATTERY {
		NORMAL(0),
		BATTERY_LOW(1),
		BATTERY_CHARGER_ON(2),
		BATTERY_CHARGING_FULL(3),
		BATTERY_CHARGER_OFF(4);

		private final int value;
		private BATTERY(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		/**
		 * Uses the same linear lookup as LOCATION.of, returning null for any code outside 0 to 4.
		 */
		public static BATTERY of(int value){
			for(BATTERY v : BATTERY.values()){
				if(v.value == value){
					return v;
				}
			}

			return null;
		}
	}

	/* Device state flag */
	enum STATUS {
		/**
		 * The constants are not declared in numeric order, but STATUS.of matches on value rather
		 * than position, so the order has no effect on lookups.
		 */
		NORMAL(0x0),
		AUTHENTICATION_FAILED(6),
		AUTHENTICATION_SUCCESS(5),
		CONN_PARAM_UPDATE_FAILED(3),
		CONN_PARAM_UPDATE_SUCCESS(4),
		SET_LATENCY_SUCCESS(8),
		FIRMWARE_UPDATE_FAILED(1),
		FIRMWARE_UPDATE_SUCCESS(2),
		FITNESS_GOAL_ACHIEVED(7),
		RESET_AUTHENTICATION_FAILED(9),
		RESET_AUTHENTICATION_SUCCESS(10),
		NOTIFY_FW_CHECK_FAILED(11),
		NOTIFY_FW_CHECK_SUCCESS(12),
		/**
		 * At 0x40 this constant has no matching NOTIFY_ code, unlike the status codes above it.
		 */
		TEST_HEART_FAILED(0x40),
		DEVICE_MALFUNCTION(0xff);

		private final int value;
		private STATUS(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		public static STATUS of(int value){
			for(STATUS v : STATUS.values()){
				if(v.value == value){
					return v;
				}
			}

			return null;
		}

		/**
		 * Each constant is a bit mask to be tested against a test-result word with hasbit, so
		 * several results can be set at once within one integer.
		 */
		public enum TestResult {
			BIT_READ_FLASH(0x01),
			BIT_WRITE_FLASH(0x02),
			BIT_READ_GSENSOR(0x04),
			BIT_HRATE_TIA(0x10),
			BIT_VOLTAGE_OVERFLOW(0x20),
			BIT_HRATE_CURRENT_ERROR(0x40),
			/**
			 * This has the same mask, 0x01, as BIT_READ_FLASH, so hasbit returns the same answer
			 * for both constants on any input.
			 */
			BIT_FLASH_ID_ERROR(0x01),
			BIT_SELT_TEST_FAILED(0x08),
			BIT_OFF_TEST_FAILED(0x80);

			private int bit;
			private TestResult(int bit) {
				this.bit = bit;
			}

			public int bit(){
				return this.bit;
			}

			/**
			 * ANDs the result word with this constant's mask and logs both the mask and the
			 * outcome. For example, with res = 0x24, BIT_VOLTAGE_OVERFLOW gives 0x20 & 0x24 = 0x20
			 * and returns true, BIT_READ_GSENSOR returns true through 0x04, and BIT_READ_FLASH
			 * gives 0 and returns false.
			 */
			public boolean hasbit(int res){
				int bit = res & this.bit;
				Debug.i(TAG, "bit ： " + this.bit);
				Debug.i(TAG, "value & bit = " + String.format("0x%x", bit) + ", return " + (bit != 0? "true" : "false"));
				return bit != 0;
			}
		}
	}

	final public static int ALIAS_LEN = 10;

	/**
	 * DeviceInfo
	 */
	final public static class DeviceInfo {
		/* Authentication status values */
		public static final byte STATUS_AUTHENTICATION_FAILED = 0x01;
		public static final byte STATUS_AUTHENTICATION_SUCCESS = 0x02;

		/* device info */
		public final int feature;
		public final int appearance;
		public final int hardwareVersion;
		public final String deviceID;

		/* metadata */
		public final int profileVersion;
		public final int firmwareVersion;

		/**
		 * deviceID must be at least 14 characters long, and characters 8 to 13 must be hex digits,
		 * read two at a time. For example, if chars 8 and 9 are "1A", then Integer.decode("0x1A")
		 * sets feature to 26. A shorter string throws StringIndexOutOfBoundsException, and non-hex
		 * characters throw NumberFormatException. A null deviceID throws NullPointerException.
		 */
		public DeviceInfo(String deviceID, int profileVersion, int firmwareVersion) {
			this.deviceID           = deviceID;
			this.feature            = Integer.decode("0x" + deviceID.substring(8 , 10));
			this.appearance         = Integer.decode("0x" + deviceID.substring(10, 12));
			this.hardwareVersion    = Integer.decode("0x" + deviceID.substring(12, 14));
			this.profileVersion     = profileVersion;
			this.firmwareVersion    = firmwareVersion;
		}

		/* profile version */
		public int getProfileVersionMajor(){
			// Both version ints pack four fields, one per byte, from the most significant byte
			// down. For example, 0x01020304 yields major 1, minor 2, revision 3 and build 4. The &
			// 0xff keeps the major byte in the range 0 to 255 even when bit 31 is set and the
			// shift extends the sign.
			return (this.profileVersion >> 24) & 0xff;
		}

		public int getProfileVersionMinor(){
			return (this.profileVersion >> 16) & 0xff;
		}

		public int getProfileVersionRevision(){
			return (this.profileVersion >>  8) & 0xff;
		}

		public int getProfileVersionBuild(){
			return (this.profileVersion	>>  0) & 0xff;
		}

		/* firmware version */
		public int getFirmwareVersionMajor(){
			return (this.firmwareVersion >> 24) & 0xff;
		}

		public int getFirmwareVersionMinor(){
			return (this.firmwareVersion >> 16) & 0xff;
		}

		public int getFirmwareVersionRevision(){
			return (this.firmwareVersion >>  8) & 0xff;
		}

		public int getFirmwareVersionBuild(){
			return (this.firmwareVersion >>  0) & 0xff;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(256);
			final String profileVersion = getProfileVersionMajor() + "." + getProfileVersionMinor() + "." + getProfileVersionRevision() + "." + getProfileVersionBuild();
			final String firmwareVersion = getFirmwareVersionMajor() + "." + getFirmwareVersionMinor() + "." + getFirmwareVersionRevision() + "." + getFirmwareVersionBuild();
			sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
			sb.append("\n         deviceID: " + deviceID);
			sb.append("\n          feature: " + Integer.toHexString(feature));
			sb.append("\n       appearance: " + Integer.toHexString(appearance));
			sb.append("\n  hardwareVersion: " + Integer.toHexString(hardwareVersion));
			sb.append("\n   profileVersion: " + profileVersion);
			sb.append("\n  firmwareVersion: " + firmwareVersion);
			return sb.toString();
		}
	}

	/**
	 * UserInfo
	 */
	final public static class UserInfo {
		public static final byte NORMAL = 0x00;
		public static final byte CLEAR_DATA = 0x01;
		public static final byte RETAIN_DATA = 0x02;

		/**
		 * A ready-made user with fixed values. The alias bytes come from the platform default
		 * charset and include the trailing NUL character.
		 */
		public static final UserInfo SAMPLE = new UserInfo(170420175, (byte)0x00, (byte)23, (byte)168, (byte)50, (new String("test.alias\0")).getBytes());

		public final int uid;
		public final byte gender;
		public final byte age;
		public final byte height;
		public final byte weight;
		public final byte type;
		public final byte[] alias;

		/**
		 * type defaults to NORMAL here. Use the seven-argument constructor to pass CLEAR_DATA or
		 * RETAIN_DATA instead. The alias array is stored as given, without copying.
		 */
		public UserInfo(int uid, byte gender, byte age, byte height, byte weight, byte[] alias) {
			this.uid    = uid;
			this.gender = gender;
			this.age    = age;
			this.height = height;
			this.weight = weight;
			this.alias  = alias;
			this.type   = NORMAL;
		}

		public UserInfo(int uid, byte gender, byte age, byte height, byte weight, byte type, byte[] alias) {
			this.uid    = uid;
			this.gender = gender;
			this.age    = age;
			this.height = height;
			this.weight = weight;
			this.alias  = alias;
			this.type   = type;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
			sb.append("\n     uid: " + uid);
			// A gender of 0x00 prints as female, and any other byte prints as male.
			sb.append("\n  gender: " + (gender==0x00?"female":"male"));
			sb.append("\n     age: " + age + "yrs");
			// height and weight are masked to treat the byte as unsigned. For example, the SAMPLE
			// height (byte)168 is stored as -88, and -88 & 0xff prints 168cm.
			sb.append("\n  height: " + (height&0xff) + "cm");
			sb.append("\n  weight: " + (weight&0xff) + "kg");
			sb.append("\n   alias: " + new String(alias));
			return sb.toString();
		}
	}


	/**
	 * LEParams
	 *
	 * the conversion between value and actual:
	 * connIntMin, connIntMax, connInt:
	 *     actual = value * 1.25(ms)
	 * timeout:
	 *     actual = value * 10(ms)
	 * advInt:
	 *     actual = value * 0.625(ms)
	 */
	final public static class LEParams {
		public final int connIntMin;
		public final int connIntMax;
		public final int latency;
		public final int timeout;
		public final int connInt;
		public final int advInt;

		public LEParams(int connIntMin, int connIntMax, int latency, int timeout, int connInt, int advInt) {
			this.connIntMin = connIntMin;
			this.connIntMax = connIntMax;
			this.latency = latency;
			this.timeout = timeout;
			this.connInt = connInt;
			this.advInt = advInt;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(160);
			sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
			// Converts raw units using the scales in the class comment, and the (int) cast drops
			// the fraction. For example, a connIntMin of 24 gives 30ms, a connInt of 7 gives 8.75,
			// shown as 8ms, a timeout of 100 gives 1000ms, and an advInt of 1600 gives 1000ms.
			sb.append("\n  connIntMin: " + (int)(this.connIntMin*1.25) + "ms");
			sb.append("\n  connIntMax: " + (int)(this.connIntMax*1.25) + "ms");
			// latency is printed as stored, with no scale factor applied.
			sb.append("\n     latency: " + this.latency + "ms");
			sb.append("\n     timeout: " + this.timeout*10 + "ms");
			sb.append("\n     connInt: " + (int)(this.connInt*1.25) + "ms");
			sb.append("\n      advInt: " + (int)(this.advInt*0.625) + "ms");
			return sb.toString();
		}
	}

	/**
	 * Usage
	 */
	final public static class Usage {
		public final int wake;     // unit: ms
		public final int vibrate;  // unit: ms
		public final int light;    // unit: ms
		public final int conn;     // unit: s
		public final int adv;      // unit: s

		public Usage(final int wake, final int vibrate, final int light, final int conn, final int adv) {
			this.wake = wake;
			this.vibrate = vibrate;
			this.light = light;
			this.conn = conn;
			this.adv = adv;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
			sb.append("\n     wake: " + wake + "ms");
			sb.append("\n  vibrate: " + vibrate + "ms");
			sb.append("\n    light: " + light + "ms");
			sb.append("\n     conn: " + conn + "s");
			sb.append("\n      adv: " + adv + "s");
			return sb.toString();
		}
	}

	/**
	 * BatteryInfo
	 */
	final public static class BatteryInfo {
		public final int level;
		public final Calendar lastCharge;
		public final int charges;
		public final int status;

		public BatteryInfo(int level, Calendar lastCharge, int charges, int status) {
			this.level 		= level;
			this.lastCharge = lastCharge;
			this.charges 	= charges;
			this.status 	= status;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
			sb.append("\n       level: " + level + "%");
			// lastCharge must be non-null, because getTime is called on it directly. The date is
			// formatted with the default locale's date-time style.
			sb.append("\n  lastCharge: " + DateFormat.getDateTimeInstance().format(lastCharge.getTime()));
			sb.append("\n     charges: " + charges);
			// status is shown in hex as the raw int, not mapped through the BATTERY enum.
			sb.append("\n      status: " + Integer.toHexString(status));
			return sb.toString();
		}

	}

	/**
	 * ActivityData
	 */
	final public static class ActivityData {
		public static final int N = 3;

		/**
		 * Unlike the other value classes, these fields are mutable and can be reassigned after
		 * construction.
		 */
		public int intensity    = 0;
		public int steps = 0;
		public int category = 0;

		/**
		 * Each byte argument is widened with sign extension and is not masked, so a byte of 0xC8
		 * is stored as -56 rather than 200.
		 */
		public ActivityData(byte intensity, byte steps, byte category) {
			this.intensity  = intensity;
			this.steps    	= steps;
			this.category  	= category;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "ActivityData [intensity=" + intensity + ", steps=" + steps + ", category=" + category +"]";
		}
	}

	final public static class ActivityDataFragment {
		public final Calendar timestamp;
		public final List<ActivityData> data;

		/**
		 * The list is kept by reference, so changes the caller makes to it later show up in data
		 * and in the size printed by toString.
		 */
		public ActivityDataFragment(Calendar timestamp, List<ActivityData> data) {
			this.timestamp = timestamp;
			this.data = data;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder(128);
			sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
			// Only the timestamp and the number of samples are printed. Both timestamp and data
			// must be non-null, or toString throws NullPointerException.
			sb.append("\n    timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));
			sb.append("\n  data.size(): " + data.size());
			return sb.toString();
		}
	}

	/**
	 * Progress
	 */
	final public static class Progress {
		/**
		 * Both fields start at -1 and stay there until an implementation assigns them, so
		 * "Progress [-1/-1]" means no progress has been reported yet.
		 */
		public int total    = -1;
		public int progress = -1;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Progress [" + progress + "/" + total + "]";
		}
	}

	public interface IStatusChangeCallback {
		/**
		 * Receives the decoded STATUS together with the raw bytes it came from. status may be null
		 * if the code was passed through STATUS.of and matched no constant.
		 */
		public abstract void onChanged(STATUS status, byte[] data);
	}

	public interface IBatteryChangeCallback {
		/**
		 * Receives a BATTERY value. It may be null when BATTERY.of is given a code outside 0 to 4.
		 */
		public abstract void onChanged(BATTERY bat);
	}

	public interface IRealtimeStepsChangeCallback {
		/**
		 * Delivers a plain step count, which callers can compare with the result of
		 * getRealtimeSteps.
		 */
		public abstract void onRealtimeStepsChanged(int steps);
	}

	/**
	 * Authenticate with the device
	 * @return 	true if authentication success else false
	 */
	public abstract boolean authenticate(final UserInfo profile);

	/**
	 * Turn on/off realtime steps
	 */
	public abstract boolean enableRealtimeStepNotification(boolean enable);

	/**
	 * Get realtime steps
	 */
	public abstract int getRealtimeSteps();

	/**
	 * Start firmware updating.
	 */
	public abstract boolean updateFirmware(final int oldVer, final int newVer, final int crc, byte[] firmwareData);

	/**
	 * Get device info
	 */
	public abstract DeviceInfo getDeviceInfo();

	/**
	 * Get firmware updating progress
	 */
	public abstract Progress getFirmwareUpdatingProgress();

	/**
	 * Set user info
	 */
	public abstract boolean setUserInfo(final UserInfo info);

	/**
	 * Set goal
	 */
	public abstract boolean setGoal(byte type, int steps);

	/**
	 * Set timer
	 */
	public abstract boolean setTimer(final byte index, final byte state, final Calendar time, final byte duration, final byte dow);

	/**
	 * Give user a notification
	 */
	public abstract boolean nudge();

	/**
	 * set color theme
	 */
	public abstract boolean setColorTheme(byte r, byte g, byte b);

	/**
	 * Return activities on the device.
	 */
	public abstract List<ActivityDataFragment> getActivities();

	/**
	 * Get activity syncing progress
	 */
	public abstract Progress getActivitySyncingProgress();

	/**
	 * Set band wear location
	 */
	public abstract boolean setWearLocation(LOCATION location);
}
