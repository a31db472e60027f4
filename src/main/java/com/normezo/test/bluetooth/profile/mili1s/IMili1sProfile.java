/*
 * Declares the contract for talking to a wrist band over a Bluetooth LE profile: the operations an
 * implementation must provide, the service and characteristic UUIDs it works with, the integer
 * notification codes it reports, and the value types that carry decoded device data. The value
 * classes are plain holders whose toString methods turn raw fields into readable text with units.
 * The nested enums map wire integers to constants through a linear of() lookup that yields null
 * for an unknown code. The three callback interfaces let an implementation push status, battery
 * and realtime step changes to a listener.
 */
package com.normezo.test.bluetooth.profile.mili1s;

import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public interface IMili1sProfile {

	/* notification */
	static final int NOTIFY_NORMAL 				= 0x0;
	static final int NOTIFY_FIRMWARE_UPDATE_FAILED 	= 0x1;
	static final int NOTIFY_FIRMWARE_UPDATE_SUCCESS = 0x2;
	static final int NOTIFY_CONN_PARAM_UPDATE_FAILED = 0x3;
	static final int NOTIFY_CONN_PARAM_UPDATE_SUCCESS = 0x4;
	static final int NOTIFY_AUTHENTICATION_SUCCESS = 0x5;
	static final int NOTIFY_AUTHENTICATION_FAILED = 0x6;
	static final int NOTIFY_FITNESS_GOAL_ACHIEVED = 0x7;
	static final int NOTIFY_SET_LATENCY_SUCCESS = 0x8;
	static final int NOTIFY_RESET_AUTHENTICATION_FAILED = 0x9;
	static final int NOTIFY_RESET_AUTHENTICATION_SUCCESS = 0xa;
	static final int NOTIFY_FW_CHECK_FAILED = 0xb;
	static final int NOTIFY_FW_CHECK_SUCCESS = 0xc;
	
	/**
	 * The motor codes continue the sequence from 0xd to 0x16 and then jump to 0x1B. The last two
	 * codes sit at the top of the unsigned byte range.
	 */
	static final int NOTIFY_STATUS_MOTOR_NOTIFY 	= 0xd;
	static final int NOTIFY_STATUS_MOTOR_CALL 	= 0xe;
	static final int NOTIFY_STATUS_MOTOR_DISCONNECT = 0xf;
	static final int NOTIFY_STATUS_MOTOR_SMART_ALARM = 0x10;
	static final int NOTIFY_STATUS_MOTOR_ALARM = 0x11;	
	static final int NOTIFY_STATUS_MOTOR_GOAL = 0x12;	
	static final int NOTIFY_STATUS_MOTOR_AUTH = 0x13;
	static final int NOTIFY_STATUS_MOTOR_SHUTDOWN = 0x14;
	static final int NOTIFY_STATUS_MOTOR_AUTH_SUCCESS = 0x15;
	static final int NOTIFY_STATUS_MOTOR_TEST = 0x16;
	static final int NOTIFY_STATUS_MOTOR_SPEED_WARNING = 0x1B;
	static final int NOTIFY_PAIR_CANCEL = 0xef;
	static final int NOTIFY_DEVICE_MALFUNCTION = 0xff;
	/**
	 * -1 lies outside 0..255, so it never equals any other code here, including a byte value read
	 * unsigned.
	 */
	static final int NOTIFY_UNKNOWN 				= -1;

	static final int ALIAS_LEN = 10;

	public interface IRealtimeStepsChangeCallback {
		public void onRealtimeStepsChanged(int steps);
	}
	/**
	 * Besides the STATUS, the listener gets a byte array, so it can inspect payload that the enum
	 * alone does not carry.
	 */
	public interface IStatusChangeCallback {
		public void onChanged(STATUS status, byte[] data);
	}

	public interface IBatteryChangeCallback {
		public void onChanged(BATTERY status);
	}

	public DeviceInfo getDeviceInfo();
	public boolean authenticate(UserInfo user);

	public boolean setUserInfo(UserInfo userInfo);
	public boolean setWearLocation(LOCATION location);

	public boolean setTimer(byte id, byte state, Calendar repeatTime, byte duration, byte dow);
	public boolean setGoal(byte type, int goal);

	public boolean nudge();
	public boolean enableRealtimeStepNotification(boolean udpate);
	public int getRealtimeSteps();

	public boolean setColorTheme(byte r, byte g, byte b);

	public Progress getFirmwareUpdatingProgress();
	public boolean updateFirmware(int oldVer, int newVer, int crc, byte[] data);

	public Progress getActivitySyncingProgress();
	public List<ActivityDataFragment> getActivities();

	/**
	 * Each UUID is built once, when the interface is initialised, from a four-hex-digit short form
	 * through Utils.UUID16. The characteristic values are listed beside the single service value.
	 */
	public final static UUID
					  UUID_SERVICE_MILI_SERVICE        = Utils.UUID16("FEE0")
				      , UUID_CHARACTERISTIC_DEVICE_INFO  = Utils.UUID16("FF01")
				      , UUID_CHARACTERISTIC_DEVICE_NAME  = Utils.UUID16("FF02")
				      , UUID_CHARACTERISTIC_NOTIFICATION = Utils.UUID16("FF03")
				      , UUID_CHARACTERISTIC_USER_INFO    = Utils.UUID16("FF04")
				      , UUID_CHARACTERISTIC_CONTROL_POINT= Utils.UUID16("FF05")
				      , UUID_CHARACTERISTIC_REALTIME_STEPS 	= Utils.UUID16("FF06")
				      , UUID_CHARACTERISTIC_ACTIVITY_DATA = Utils.UUID16("FF07")
				      , UUID_CHARACTERISTIC_FIRMWARE_DATA = Utils.UUID16("FF08")
				      , UUID_CHARACTERISTIC_LE_PARAMS = Utils.UUID16("FF09")
				      , UUID_CHARACTERISTIC_DATE_TIME = Utils.UUID16("FF0A")
				      , UUID_CHARACTERISTIC_STATISTICS = Utils.UUID16("FF0B")
		  			  , UUID_CHARACTERISTIC_BATTERY = Utils.UUID16("FF0C")
		  			  , UUID_CHARACTERISTIC_TEST = Utils.UUID16("FF0D")
		  ;

	/**
	 * Immutable record of usage figures. toString labels each field with the unit noted beside it,
	 * so the millisecond group and the second group must not be mixed when an instance is filled
	 * in.
	 */
	public static final class Usage {

	    public final int wake; // ms
	    public final int vibrate; // ms
	    public final int light; // ms
	    public final int conn; // s
	    public final int adv; // s

	    public Usage(int wake, int vibrate, int light, int conn, int adv) {
	        this.wake = wake;
	        this.vibrate = vibrate;
	        this.light = light;
	        this.conn = conn;
	        this.adv = adv;
	    }

	    @Override
	    public String toString() {
	        final StringBuilder sb = new StringBuilder(128);
	        sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
	        sb.append("\n     wake: " + this.wake + "ms");
	        sb.append("\n  vibrate: " + this.vibrate + "ms");
	        sb.append("\n    light: " + this.light + "ms");
	        sb.append("\n     conn: " + this.conn + "s");
	        sb.append("\n      adv: " + this.adv + "s");

	        return sb.toString();
	    }
	}

	/**
	 * toString prints level with a percent sign and status in hex. It calls lastCharge.getTime(),
	 * so a null lastCharge throws NullPointerException there. The date uses the default locale's
	 * date-time format.
	 */
	public static final class BatteryInfo {
	    public final int level;
	    public final Calendar lastCharge;
	    public final int charges;
	    public final int status;

	    public BatteryInfo(int level, Calendar lastCharge, int charges, int status) {
	        this.level = level;
	        this.lastCharge = lastCharge;
	        this.charges = charges;
	        this.status = status;
	    }

	    @Override
	    public String toString() {
	        final StringBuilder sb = new StringBuilder(128);
	        sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
	        sb.append("\n       level: " + level + "%");
	        sb.append("\n  lastCharge: "
	            + DateFormat.getDateTimeInstance().format(lastCharge.getTime()));
	        sb.append("\n     charges: " + charges);
	        sb.append("\n      status: " + Integer.toHexString(status));

	        return sb.toString();
	    }
	}

	/**
	 * Only deviceID and the version ints are passed in; feature, appearance and hardwareVersion
	 * are parsed out of deviceID.
	 */
	public static final class DeviceInfo {

	    public final String deviceID;
	    public final int feature;
	    public final int appearance;
	    public final int hardwareVersion;
	    public final int profileVersion;
	    public final int firmwareVersion; /* 01010001 -> 1.1.1.1 */
        /**
         * -1 marks that no second firmware version was given. Only the four-argument constructor
         * sets this field, and it stays mutable because it is not final. toString does not print
         * it.
         */
        public int firmware2Version = -1;

	    public DeviceInfo(String deviceID, int profileVersion, int firmwareVersion) {
	        this.deviceID = deviceID;
	        // Each field takes two hex characters at a fixed offset: characters 8-9, 10-11 and
	        // 12-13. A deviceID shorter than 14 characters throws StringIndexOutOfBoundsException,
	        // and non-hex characters throw NumberFormatException. Example: if characters 12-13 are
	        // "1f", hardwareVersion becomes 0x1f = 31.
	        this.feature = Integer.decode("0x" + deviceID.substring(8, 10));
	        this.appearance = Integer.decode("0x" + deviceID.substring(10, 12));
	        this.hardwareVersion = Integer.decode("0x" + deviceID.substring(12, 14));
	        this.profileVersion = profileVersion;
	        this.firmwareVersion = firmwareVersion;
	    }

        public DeviceInfo(String deviceID, int profileVersion, int firmwareVersion, int firmware2Version) {
            this.deviceID = deviceID;
            // Same parsing as the three-argument constructor, so the same length and hex rules
            // apply.
            this.feature = Integer.decode("0x" + deviceID.substring(8, 10));
            this.appearance = Integer.decode("0x" + deviceID.substring(10, 12));
            this.hardwareVersion = Integer.decode("0x" + deviceID.substring(12, 14));
            this.profileVersion = profileVersion;
            this.firmwareVersion = firmwareVersion;

            this.firmware2Version = firmware2Version;
        }

	    public static final byte STATUS_AUTHENTICATION_FAILED = 0x1;
	    public static final byte STATUS_AUTHENTICATION_SUCCESS = 0x2;

	    /**
	     * Versions pack one component per byte, most significant first. Shifting and then masking
	     * with 0xff yields 0..255 even when the top bit makes the int negative. Example:
	     * 0x01020304 gives major 1, minor 2, revision 3, build 4.
	     */
	    public int getProfileVersionMajor() {
	    	return (profileVersion >> 24) & 0xff;
	    }

	    public int getProfileVersionMinor() {
	    	return (profileVersion >> 16) & 0xff;
	    }

	    public int getProfileVersionRevision() {
	    	return (profileVersion >> 8) & 0xff;
	    }

	    public int getProfileVersionBuild() {
	    	return profileVersion & 0xff;
	    }

	    public int getFirmwareVersionMajor() {
	    	return (firmwareVersion >> 24) & 0xff;
	    }

	    public int getFirmwareVersionMinor() {
	    	return (firmwareVersion >> 16) & 0xff;
	    }

	    public int getFirmwareVersionRevision() {
	    	return (firmwareVersion >> 8) & 0xff;
	    }

	    public int getFirmwareVersionBuild() {
	    	return firmwareVersion & 0xff;
	    }
	    
	    

	    @Override
	    public String toString() {
	        final StringBuilder sb = new StringBuilder(256);
	        // Both version strings are joined from the four byte getters, so a packed value of
	        // 0x02000010 prints as 2.0.0.16.
	        final String profileStr = getProfileVersionMajor() + "." + getProfileVersionMinor() + "." + getProfileVersionRevision() + "." + getProfileVersionBuild();
	        final String firmwareStr = getFirmwareVersionMajor() + "." + getFirmwareVersionMinor() + "." + getFirmwareVersionRevision() + "." + getFirmwareVersionBuild();
	        sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
	        sb.append("\n         deviceID: " + deviceID);
	        sb.append("\n          feature: " + Integer.toHexString(feature));
	        sb.append("\n       appearance: " + Integer.toHexString(appearance));
	        sb.append("\n  hardwareVersion: " + Integer.toHexString(hardwareVersion));
	        sb.append("\n   profileVersion: " + profileStr);
	        sb.append("\n  firmwareVersion: " + firmwareStr);

	        return sb.toString();
	    }
	}

	/**
	 * type holds one of NORMAL, CLEAR_DATA or RETAIN_DATA. The six-argument constructor fixes it
	 * to NORMAL.
	 */
	public static final class UserInfo {

	    public static final byte NORMAL = 0x0;
	    public static final byte CLEAR_DATA = 0x1;
	    public static final byte RETAIN_DATA = 0x2;

	    /**
	     * SAMPLE is built with the six-argument constructor, so its type is NORMAL. Its height
	     * byte -88 reads as 168 when masked unsigned, which is what toString shows.
	     */
	    public static final UserInfo SAMPLE = new UserInfo(170420175, (byte) 0, (byte) 23, (byte) -88, (byte) 50, "test.alias\0".getBytes());
	    public final int uid;
	    public final byte gender;
	    public final byte age;
	    public final byte height;
	    public final byte weight;
	    /**
	     * The array is stored by reference, not copied, so a later change to the caller's array
	     * changes this object's alias.
	     */
	    public final byte alias[];
	    public final byte type;

	    public UserInfo(int uid, byte gender, byte age, byte height, byte weight, byte type, byte[] alias) {
	        this.uid = uid;
	        this.gender = gender;
	        this.age = age;
	        this.height = height;
	        this.weight = weight;
	        this.alias = alias;
	        this.type = type;
	    }
	    
	    public UserInfo(int uid, byte gender, byte age, byte height, byte weight, byte[] alias) {
	        this.uid = uid;
	        this.gender = gender;
	        this.age = age;
	        this.height = height;
	        this.weight = weight;
	        this.alias = alias;
	        this.type = NORMAL;
	    }

	    @Override
	    public String toString() {
	        final StringBuilder sb = new StringBuilder(128);
	        sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
	        sb.append("\n     uid: " + this.uid);
	        // Only 0 is shown as female; any other gender byte prints as male.
	        sb.append("\n  gender: " + (gender == 0x0 ? "female" : "male"));
	        sb.append("\n     age: " + age + "yrs");
	        // Masking with 0xff shows height and weight as 0..255 instead of the signed byte
	        // value.
	        sb.append("\n  height: " + (height & 0xff) + "cm");
	        sb.append("\n  weight: " + (weight & 0xff) + "kg");
	        // new String decodes the bytes with the platform default charset and keeps any
	        // trailing zero byte, such as the one in SAMPLE's alias.
	        sb.append("\n   alias: " + new String(alias));

	        return sb.toString();
	    }
	}

	public static final class ActivityData {

	    public static final int N = 3;

	    public int intensity = 0;
	    public int steps = 0;
	    public int category = 0;

	    public ActivityData(byte intensity, byte steps, byte category) {
	    	this.intensity =  intensity ;
	    	this.steps =  steps  ;
	    	this.category = category;
	    }

		@Override
		public String toString() {
			return "ActivityData [intensity=" + intensity + ", steps=" + steps
					+ ", category=" + category + "]";
		}
	    
	    
	}

	/**
	 * Pairs one timestamp with a list of samples; the list is kept by reference.
	 */
	public static final class ActivityDataFragment {

	    public final Calendar timestamp;
	    public final List<ActivityData> data;

	    public ActivityDataFragment(Calendar timestamp, List<ActivityData> data) {
	        this.timestamp = timestamp;
	        this.data = data;
	    }

	    @Override
	    public String toString() {
	        final StringBuilder sb = new StringBuilder(128);
	        sb.append("[[[ " + this.getClass().getSimpleName() + " ]]]");
	        // toString reports only the list size, and it needs both timestamp and data to be
	        // non-null.
	        sb.append("\n    timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));
	        sb.append("\n  data.size(): " + data.size());

	        return sb.toString();
	    }
	}

	/**
	 * All six fields hold raw counts; toString converts them to milliseconds.
	 */
	public static final class LEParams {

	    public final int connIntMin, connIntMax, latency, timeout, connInt, advInt;

	    public LEParams(int connIntMin, int connIntMax, int latency, int timeout, int connInt, int advInt) {
	        this.connIntMin = connIntMin;
	        this.connIntMax = connIntMax;
	        this.latency = latency;
	        this.timeout = timeout;
	        this.connInt = connInt;
	        this.advInt = advInt;
	    }

	    @Override
	    public String toString() {
	        final StringBuilder sb = new StringBuilder(160);
	        sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
	        // Connection intervals count 1.25 ms units, the advertising interval counts 0.625 ms
	        // units and the timeout counts 10 ms units; the int casts truncate. Example:
	        // connIntMin 39 gives 48.75, printed as 48ms; advInt 160 prints 100ms; timeout 50
	        // prints 500ms.
	        sb.append("\n  connIntMin: " + (int) (1.25 * connIntMin) + "ms");
	        sb.append("\n  connIntMax: " + (int) (1.25 * connIntMax) + "ms");
	        sb.append("\n     latency: " + latency + "ms");
	        sb.append("\n     timeout: " + timeout * 10 + "ms");
	        sb.append("\n     connInt: " + (int) (1.25 * connInt) + "ms");
	        sb.append("\n      advInt: " + (int) (0.625 * advInt) + "ms");
	        return sb.toString();
	    }
	}

	/**
	 * Both fields start at -1 until set, so an untouched instance prints "Progress [-1/-1]". They
	 * are public and mutable, so one holder can be updated in place.
	 */
	public static final class Progress {

	    public int total = -1;
	    public int progress = -1;

	    @Override
	    public String toString() {
	        return "Progress [" + progress + "/" + total + "]";
	    }
	}
	
	/**
	 * value() is the wire code. of() scans values() and returns null for a code with no constant,
	 * for example of(4), so callers must check for null.
	 */
	public enum LOCATION {
		LEFT_WRIST(0), RIGHT_WRIST(1), NECK(2), FOOT(3) ;

	    private final int value;

	    private LOCATION(int value) {
	        this.value = value;
	    }

	    public int value() {
	        return value;
	    }

	    public static LOCATION of(int value) {
	        for (LOCATION e : values()) {
	            if (e.value == value)
	                return e;
	        }

	        return null;
	    }
	}
	
	/**
	 * Codes 0 to 4 are contiguous, and of() returns null outside them; of(5) is null.
	 */
	public enum BATTERY {
		NORMAL(0), BATTERY_LOW(1), BATTERY_CHARGER_ON(2), BATTERY_CHARGING_FULL(3), BATTERY_CHARGER_OFF(4) ;

	    private final int value;

	    private BATTERY(int value) {
	        this.value = value;
	    }

	    public int value() {
	        return value;
	    }

	    public static BATTERY of(int value) {
	        for (BATTERY e : values()) {
	            if (e.value == value)
	                return e;
	        }

	        return null;
	    }
	}

	/**
	 * The constants are declared out of numeric order, so ordinal() differs from value():
	 * AUTHENTICATION_FAILED has ordinal 1 but value 0x6. Use value() and of() for wire codes.
	 */
	public enum STATUS {
		NORMAL(0x0), 
		AUTHENTICATION_FAILED(0x6), 
		AUTHENTICATION_SUCCESS(0x5), 
		CONN_PARAM_UPDATE_FAILED(0x3),
		CONN_PARAM_UPDATE_SUCCESS(0x4),
		SET_LATENCY_SUCCESS(0x8),
		FIRMWARE_UPDATE_FAILED(0x1), 
		FIRMWARE_UPDATE_SUCCESS(0x2),
		FITNESS_GOAL_ACHIEVED(0x7),
		RESET_AUTHENTICATION_FAILED(0x9),
		RESET_AUTHENTICATION_SUCCESS(0xa),
		NOTIFY_FW_CHECK_FAILED(0xb),
		NOTIFY_FW_CHECK_SUCCESS(0xc);
		
		/**
		 * Log tag used by TestResult.hasbit.
		 */
		private static final String TAG = "D157";

		private final int value;

	    private STATUS(int value) {
	        this.value = value;
	    }

	    public int value() {
	        return value;
	    }

	    public static STATUS of(int value) {
	        for (STATUS e : values()) {
	            if (e.value == value)
	                return e;
	        }

	        return null;
	    }
	    
	    /**
	     * Each constant owns one bit of the low byte, so a single test value can report several
	     * results at once.
	     */
	    public static enum TestResult {
	    	BIT_READ_FLASH(0x01),
	    	BIT_WRITE_FLASH(0x02),
	    	BIT_READ_GSENSOR(0x04),
	    	BIT_GSENSOR_OVERFLOW_F3(0x08),
	    	BIT_HRATE_TIA(0x10),
	    	BIT_VOLTAGE_OVERFLOW(0x20),
	    	BIT_HRATE_CURRENT_ERROR(0x40),
	    	BIT_CHARGE_ERROR(0x80),
	    	;
	    	
	    	private int bit;
	    	private TestResult(int bit){
	    		this.bit = bit;
	    	}
	    	
	    	public int bit(){
	    		return this.bit;
	    	}
	    	
	    	/**
	    	 * Masks value with this constant's bit and logs the masked result before returning it.
	    	 * Example: 0x41 gives true for BIT_READ_FLASH and BIT_HRATE_CURRENT_ERROR and false
	    	 * for the other six. Bits above 0x80 never match any constant.
	    	 */
	    	public boolean hasbit(int value){
	    		int hasbit = value & this.bit;
	    		Debug.i(STATUS.TAG, "value & bit = " + String.format("0x%x", hasbit) + ", return " + (hasbit != 0));
	    		return hasbit != 0;
	    	}
	    }
	}

}
