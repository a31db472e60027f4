/*
 * Declares how a client drives one wearable over a Bluetooth service: service and characteristic
 * UUIDs built by Utils.UUID16 from four-hex-digit short forms, integer notification codes, enums
 * that map those integers to named values, small data holders, and abstract operations that return
 * a boolean or a data object. Each enum resolves a raw int through a static of() that scans
 * values() in order and returns null when nothing matches, so callers must null-check before
 * switching on the result. DeviceInfo parses fields out of its hex device ID string, while the
 * other holders mostly store what they are given and print it for logging.
 */
package com.normezo.test.bluetooth.profile.mili;

import com.normezo.test.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public interface IMiLiProfile
{
	/**
	 * Short form of the service UUID; the characteristic UUIDs below are formed the same way from
	 * the FF01–FF0D short forms.
	 */
	public static final UUID UUID_SERVICE_MILI_SERVICE           = Utils.UUID16("FEE0");
	
	public static final UUID UUID_CHARACTERISTIC_DEVICE_INFO     = Utils.UUID16("FF01");
	public static final UUID UUID_CHARACTERISTIC_DEVICE_NAME     = Utils.UUID16("FF02");
	public static final UUID UUID_CHARACTERISTIC_NOTIFICATION    = Utils.UUID16("FF03");
	public static final UUID UUID_CHARACTERISTIC_USER_INFO       = Utils.UUID16("FF04");
	public static final UUID UUID_CHARACTERISTIC_CONTROL_POINT   = Utils.UUID16("FF05");
	public static final UUID UUID_CHARACTERISTIC_REALTIME_STEPS  = Utils.UUID16("FF06");
	public static final UUID UUID_CHARACTERISTIC_ACTIVITY_DATA   = Utils.UUID16("FF07");
	public static final UUID UUID_CHARACTERISTIC_FIRMWARE_DATA   = Utils.UUID16("FF08");
	public static final UUID UUID_CHARACTERISTIC_LE_PARAMS       = Utils.UUID16("FF09");
	public static final UUID UUID_CHARACTERISTIC_DATE_TIME       = Utils.UUID16("FF0A");
	public static final UUID UUID_CHARACTERISTIC_STATISTICS      = Utils.UUID16("FF0B");
	public static final UUID UUID_CHARACTERISTIC_BATTERY         = Utils.UUID16("FF0C");
	public static final UUID UUID_CHARACTERISTIC_TEST            = Utils.UUID16("FF0D");

	// normezo specific notifications
	public static final int  NOTIFY_DEVICE_MALFUNCTION           = 0xFF;     // (-1)

	/**
	 * No STATUS constant carries -1, so STATUS.of(NOTIFY_UNKNOWN) returns null.
	 */
	public static final int  NOTIFY_UNKNOWN                      = -1;       // 0xFFFFFFFF (-1 unsigned)
	public static final int  NOTIFY_NORMAL                       = 0x00;     // Normal message
	public static final int  NOTIFY_FIRMWARE_UPDATE_FAILED       = 0x01;
	public static final int  NOTIFY_FIRMWARE_UPDATE_SUCCESS      = 0x02;
	public static final int  NOTIFY_CONN_PARAM_UPDATE_FAILED     = 0x03;
	/**
	 * STATUS maps its connection-parameter success to 8 rather than this 4, so STATUS.of(4)
	 * returns null.
	 */
	public static final int  NOTIFY_CONN_PARAM_UPDATE_SUCCESS    = 0x04;
	public static final int  NOTIFY_AUTHENTICATION_SUCCESS       = 0x05;     // UserInfo authentication
	public static final int  NOTIFY_AUTHENTICATION_FAILED        = 0x06;     // UserInfo authentication
	public static final int  NOTIFY_FITNESS_GOAL_ACHIEVED        = 0x07;
	public static final int  NOTIFY_SET_LATENCY_SUCCESS          = 0x08;
	public static final int  NOTIFY_RESET_AUTHENTICATION_FAILED  = 0x09;
	public static final int  NOTIFY_RESET_AUTHENTICATION_SUCCESS = 0x0A;
	public static final int  NOTIFY_FW_CHECK_FAILED              = 0x0B;
	public static final int  NOTIFY_FW_CHECK_SUCCESS             = 0x0C;
	
	/**
	 * None of the motor codes 0x0D–0x16 or 0x1b are given a STATUS constant, so STATUS.of returns
	 * null for all of them; 0x17–0x1A are not assigned in this interface.
	 */
	public static final int  NOTIFY_STATUS_MOTOR_NOTIFY          = 0x0D;
	public static final int  NOTIFY_STATUS_MOTOR_CALL            = 0x0E;
	public static final int  NOTIFY_STATUS_MOTOR_DISCONNECT      = 0x0F;
	public static final int  NOTIFY_STATUS_MOTOR_SMART_ALARM     = 0x10;
	public static final int  NOTIFY_STATUS_MOTOR_ALARM           = 0x11;
	public static final int  NOTIFY_STATUS_MOTOR_GOAL            = 0x12;
	public static final int  NOTIFY_STATUS_MOTOR_AUTH            = 0x13;
	public static final int  NOTIFY_STATUS_MOTOR_SHUTDOWN        = 0x14;
	public static final int  NOTIFY_STATUS_MOTOR_AUTH_SUCCESS    = 0x15;
	public static final int  NOTIFY_STATUS_MOTOR_TEST            = 0x16;
	public static final int  NOTIFY_STATUS_MOTOR_SPEED_WARNING   = 0x1b;

	/**
	 * 0xEF is likewise absent from STATUS, so it is only usable as a raw int.
	 */
	public static final int  NOTIFY_PAIR_CANCEL                  = 0xEF;

	
	
	//======================================================================
	public interface IStatusChangeCallback
	{
		void    onChanged(STATUS event);
	}
	
	//======================================================================
	public interface IBatteryChangeCallback
	{
		void    onChanged(BATTERY battery);
	}
	
	//======================================================================
	public interface IRealtimeStepsChangeCallback
	{
		void    onRealtimeStepsChanged(int count);
	}
	
	//======================================================================
	final public static int ALIAS_LEN = 10; // 10 bytes aliaz length, exclusive of '\0'

	/**
	 * Battery states as the ints 0–4, read back through value().
	 */
	public enum BATTERY
	{
		NORMAL(               0),
		BATTERY_LOW(          1),
		BATTERY_CHARGER_ON(   2),
		BATTERY_CHARGING_FULL(3),
		BATTERY_CHARGER_OFF(  4);
		
		private final int value;
		
		private BATTERY(int value) { this.value = value; }
		public int value() { return value; }
		
		/**
		 * Linear scan over the five constants; any other int, for example 5 or -1, returns null.
		 */
		public static BATTERY of(int value)
		{
			for (BATTERY one : BATTERY.values())
			{
				if (one.value == value)
					return one;
			}
			
			return null;
		}
	};
	
	/**
	 * Wear positions as the ints 0–3; value() yields the int that setWearLocation callers would
	 * pass on.
	 */
	public enum LOCATION {
		LEFT_WRIST(0),
		RIGHT_WRIST(1),
		NECK(2),
		FOOT(3);
		
		private final int value;
		
		private LOCATION(int value) { this.value = value; }
		
		public int value() { return value; }
		
		/**
		 * Returns null for ints outside 0–3; switching on that result without a check throws
		 * NullPointerException.
		 */
		public static LOCATION of(int value)
		{
			for (LOCATION one : LOCATION.values())
			{
				if (one.value == value)
					return one;
				
			}
			return null;
		}
	}

	/**
	 * Maps device status ints to names; several NOTIFY_* codes above have no entry here.
	 */
	public enum STATUS
	{
		NORMAL(                    NOTIFY_NORMAL),                      // only from device:    0
		
		AUTHENTICATION_FAILED(     NOTIFY_AUTHENTICATION_FAILED),       // only from device:    6
		AUTHENTICATION_SUCCESS(    NOTIFY_AUTHENTICATION_SUCCESS),      // only from device:    5
		
		CONN_PARAM_UPDATE_FAILED(  NOTIFY_CONN_PARAM_UPDATE_FAILED),    // only from device:    3
		CONN_PARAM_UPDATE_SUCCESS( NOTIFY_SET_LATENCY_SUCCESS),         // only from device:    8 (not 4)
		
		FIRMWARE_UPDATE_FAILED(    NOTIFY_FIRMWARE_UPDATE_FAILED),      // only from device:    1
		FIRMWARE_UPDATE_SUCCESS(   NOTIFY_FIRMWARE_UPDATE_SUCCESS),     // only from device:    2
		
		FITNESS_GOAL_ACHIEVED(     NOTIFY_FITNESS_GOAL_ACHIEVED),       // only from device:    7

		RESET_AUTHENTICATION_FAILED(  NOTIFY_RESET_AUTHENTICATION_FAILED),   // only from device:    9
		RESET_AUTHENTICATION_SUCCESS( NOTIFY_RESET_AUTHENTICATION_SUCCESS),  // only from device:    10

		NOTIFY_FW_CHECK_FAILED(     IMiLiProfile.NOTIFY_FW_CHECK_FAILED),   // only from device:    11
		NOTIFY_FW_CHECK_SUCCESS(    IMiLiProfile.NOTIFY_FW_CHECK_SUCCESS),  // only from device:    12
		
		/**
		 * Literal 0x40 rather than a NOTIFY_* constant, so STATUS.of(64) yields this value.
		 */
		TEST_HEART_FAILED(         0x40),
		
		DEVICE_MALFUNCTION(        NOTIFY_DEVICE_MALFUNCTION);
		
		private final int value;
		
		private STATUS(int value) { this.value = value; }
		public int value() { return value; }
		
		/**
		 * Every constant holds a distinct int, so the first match is the only match; unmatched
		 * ints return null.
		 */
		public static STATUS of(int value)
		{
			for (STATUS one : STATUS.values())
			{
				if (one.value == value)
					return one;
			}
			
			return null;
		}
	}
	
	public final static class DeviceInfo
	{
		public final static byte STATUS_AUTHENTICATION_FAILED  = 1;
		public final static byte STATUS_AUTHENTICATION_SUCCESS = 2;
		
		public final int     feature;
		public final int     appearance;
		public final int     hardwareVersion;
		
		public final int     firmwareVersion;  // major, minor, revision, build
		public final int     profileVersion;   // major, minor, revision, build
		
		/**
		 * The constructor reads characters 8–14 as three hex pairs, so deviceID must be at least
		 * 14 characters, or substring throws StringIndexOutOfBoundsException, and those pairs must
		 * be hex digits, or Integer.decode throws NumberFormatException.
		 */
		public final String  deviceID; // xxxxxxxxxxxxxx format (14-chars)
		
		public DeviceInfo(String deviceID, int profileVersion, int firmwareVersion)
		{
			this.deviceID = deviceID;

			// Each pair is decoded as hex; with deviceID "0123456789ABCD", feature becomes 0x89
			// (137), appearance 0xAB (171) and hardwareVersion 0xCD (205).
			this.feature     = Integer.decode("0x" + deviceID.substring(8, 10));
			this.appearance  = Integer.decode("0x" + deviceID.substring(10, 12));
			this.hardwareVersion = Integer.decode("0x" + deviceID.substring(12, 14));

			this.profileVersion = profileVersion;
			this.firmwareVersion = firmwareVersion;
		}
		
		/**
		 * The version int packs four bytes, build lowest and major highest; 0x01020304 gives major
		 * 1, minor 2, revision 3, build 4.
		 */
		public int getFirmwareVersionBuild() { return 0xFF & firmwareVersion; }
		public int getFirmwareVersionRevision() { return 0xFF & (firmwareVersion >> 8); }
		public int getFirmwareVersionMinor() { return 0xFF & (firmwareVersion >> 16); }
		/**
		 * The mask after the arithmetic shift drops sign extension, so a firmwareVersion with its
		 * top bit set, such as 0x81000000, reports major 129 rather than a negative number.
		 */
		public int getFirmwareVersionMajor() { return 0xFF & (firmwareVersion >> 24); }

		public int getProfileVersionBuild() { return 0xFF & profileVersion; }
		public int getProfileVersionRevision() { return 0xFF & (profileVersion >> 8); }
		public int getProfileVersionMinor() { return 0xFF & (profileVersion >> 16); }
		public int getProfileVersionMajor() { return 0xFF & (profileVersion >> 24); }
		
		// dump data
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(256);
			String        firmwareString = "";
			String        profileString = "";
			
			profileString = getProfileVersionMajor() + "."
					      + getProfileVersionMinor() + "."
					      + getProfileVersionRevision() + "."
					      + getProfileVersionBuild();

			firmwareString = getFirmwareVersionMajor() + "."
			 			   + getFirmwareVersionMinor() + "."
			 			   + getFirmwareVersionRevision() + "."
			 			   + getFirmwareVersionBuild();
			
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n         deviceID: " + deviceID);
			// toHexString pads nothing, so a feature of 0x05 prints as "5".
			sb.append("\n          feature: " + Integer.toHexString(feature));
			sb.append("\n       appearance: " + Integer.toHexString(appearance));
			sb.append("\n  hardwareVersion: " + Integer.toHexString(hardwareVersion));
			sb.append("\n   profileVersion: " + profileString);
			sb.append("\n  firmwareVersion: " + firmwareString);
			
			return sb.toString();
		}
	}
	
	public abstract DeviceInfo getDeviceInfo();
	
	public abstract boolean setWearLocation(LOCATION loc);
	
	//======================================================================
	public final static class UserInfo
	{
		/**
		 * Values for type; the six-argument constructor always uses NORMAL.
		 */
		public static final byte NORMAL = 0;
		public static final byte CLEAR_DATA = 1;
		public static final byte RETAIN_DATA = 2;
		
		public final int      uid;
		public final byte     gender;
		public final byte     age;
		public final byte     height;
		public final byte     weight;
		/**
		 * The constructor assigns the caller's array directly, so later changes to that array show
		 * through here; ALIAS_LEN is not checked against its length.
		 */
		public final byte     alias[];
		public final byte     type;

		/**
		 * The alias literal is ten characters plus an explicit '\0', and getBytes() encodes it
		 * with the platform default charset; the height of 168 does not fit a signed byte and is
		 * stored as -88.
		 */
		public final static UserInfo  SAMPLE = new UserInfo(170420175,
                                                            (byte) 0,
                                                            (byte) 23,
                                                            (byte) 168,
                                                            (byte) 50,
                                                            "user.alias\0".getBytes());
		
		public UserInfo(int uid,
		                byte gender,
		                byte age,
		                byte height,
		                byte weight,
		                byte alias[])
		{
			// Parameter order differs between the two constructors: type comes before alias in the
			// seven-argument form.
			this(uid, gender, age, height, weight, NORMAL, alias);
		}
		
		public UserInfo(int uid,
		                byte gender,
		                byte age,
		                byte height,
		                byte weight,
		                byte type,
		                byte alias[])
		{
			this.uid = uid;
			this.gender = gender;
			this.age = age;
			this.height = height;
			this.weight = weight;
			this.alias = alias;
			this.type = type;
		}
		
		// dump data
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(128);
			
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			sb.append("\n     uid: " + uid);
			// Only 0 prints as female; any other gender byte prints as male.
			sb.append("\n  gender: " + ((gender == 0) ? "female" : "male"));
			// age is printed signed, so only values 0–127 print as given.
			sb.append("\n     age: " + age + "yrs");
			// Masking with 0xFF turns the stored signed byte back into 0–255, so SAMPLE's -88
			// prints as 168cm; weight is treated the same way.
			sb.append("\n  height: " + (height & 0xFF) + "cm");
			sb.append("\n  weight: " + (weight & 0xFF) + "kg");
			// Decoded with the default charset and printed whole, so a trailing '\0', as in
			// SAMPLE, is included in the output.
			sb.append("\n   alias: " + new String(alias));
			
			return sb.toString();
		}
	}
	
	public abstract boolean setUserInfo(UserInfo info);
	
	//======================================================================
	public abstract int getRealtimeSteps();
	public abstract boolean enableRealtimeStepNotification(boolean enable);
	
	//======================================================================
	public final static class ActivityData
	{
		// each fragment
		public static final int N = 3;
		
		/**
		 * Unlike the other holders these fields are mutable and public.
		 */
		public int intensity = 0; // data1
		public int steps     = 0; // data2
		public int category  = 0; // data3
		
		/**
		 * Each byte widens to int with sign extension, so a raw 0xC8 becomes -56, not 200; callers
		 * wanting 0–255 must mask the bytes before or after.
		 */
		public ActivityData(byte i, byte s, byte c)
		{
			this.intensity = i;
			this.steps     = s;
			this.category  = c;
		}
		
		@Override
		public String toString() {
			return "ActivityData [intensity=" + intensity + ", steps=" + steps
					+ ", category=" + category + "]";
		}
	}
	
	//======================================================================
	public final static class ActivityDataFragment
	{
		/**
		 * Both fields are stored by reference; the Calendar and list stay mutable through them.
		 */
		public final Calendar      timestamp;
		public final List<ActivityData> data;
		
		public ActivityDataFragment(Calendar timestamp, List<ActivityData> data)
		{
			this.timestamp = timestamp;
			this.data = data;
		}
		
		// dump data
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(128);
			
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			// Formats with the default locale's date-time style; a null timestamp throws
			// NullPointerException here.
			sb.append("\n    timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));
			// Only the number of entries is printed, not the entries themselves.
			sb.append("\n  data.size(): " + data.size());
			
			return sb.toString();
		}
	}
	
	//======================================================================
	/**
	 * Progress object
	 */
	public final static class Progress
	{
		/**
		 * Both fields start at -1 and are plain mutable ints, so toString prints "Progress
		 * [-1/-1]" until something assigns them.
		 */
		public int total    = -1;
		public int progress = -1;

		// dump data
		@Override
		public String toString()
		{
			return "Progress [" + progress + "/" + total + "]";
		}
	}
	
	public abstract List<ActivityDataFragment> getActivities();
	
	public abstract Progress getActivitySyncingProgress();
	
	//======================================================================
	public final static class LEParams
	{
		/**
		 * Fields hold raw unit counts as given; only toString converts them to milliseconds.
		 */
		public final int connIntMin; // connection interval min (measured in 1.25ms)
		public final int connIntMax; // connection interval max (measured in 1.25ms)
		public final int latency;    // slave latency (measured in ms)
		public final int timeout;    // supervision timeout (measured in 10ms)
		public final int connInt;    // measured in 1.25ms
		public final int advInt;     // measured in 0.625ms
		
		/**
		 * @param connIntMin   connection interval min (measured in 1.25ms)
		 * @param connIntMax   connection interval max (measured in 1.25ms)
		 * @param latency      slave latency (measured in ms)
		 * @param timeout      supervision timeout (measured in 10ms)
		 * @param connInt      measured in 1.25ms
		 * @param advInt       measured in 0.625ms
		 */
		public LEParams(int connIntMin, int connIntMax, int latency, int timeout, int connInt, int advInt)
		{
			this.connIntMin = connIntMin;
			this.connIntMax = connIntMax;
			this.latency    = latency;
			this.timeout    = timeout;

			this.connInt    = connInt;
			this.advInt     = advInt;
		}
		
		// dump data
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(160);
			
			sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
			// The cast truncates, so connIntMin 7 is 8.75ms and prints as 8ms, while 24 prints as
			// exactly 30ms.
			sb.append("\n  connIntMin: " + (int) (connIntMin * 1.25) + "ms");
			sb.append("\n  connIntMax: " + (int) (connIntMax * 1.25) + "ms");
			// latency is printed as stored, with no unit conversion.
			sb.append("\n     latency: " + latency + "ms");
			// timeout counts 10ms steps, so 200 prints as 2000ms.
			sb.append("\n     timeout: " + (timeout * 10) + "ms");
			
			sb.append("\n     connInt: " + (int) (connInt * 1.25) + "ms");
			// advInt counts 0.625ms steps, so 1600 prints as 1000ms and 1 truncates to 0ms.
			sb.append("\n      advInt: " + (int) (advInt * 0.625) + "ms");

			return sb.toString();
		}
		
	} // LEParams
	
	//======================================================================
	/**
	 * Usage data object
	 */
	public final static class Usage
	{
		/**
		 * Values are stored and printed as given; toString adds the unit suffixes but never
		 * converts them.
		 */
		public final int wake;       // ms
		public final int vibrate;    // ms
		public final int light;      // ms
		public final int conn;       // s
		public final int adv;        // s
		
		public Usage(int wake,
		             int vibrate,
		             int light,
		             int conn,
		             int adv)
		{
			this.wake     = wake;
			this.vibrate  = vibrate;
			this.light    = light;
			this.conn     = conn;
			this.adv      = adv;
		}
		
		// dump data
		@Override
		public String toString()
		{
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
	
	//======================================================================
	public abstract boolean updateFirmware(int oldver, int newver, int crc, byte firmwareBytes[]);
	/**
	 * Returns a Progress whose total and progress start at -1 until assigned.
	 */
	public abstract Progress getFirmwareUpdatingProgress();

	//======================================================================
	public abstract boolean authenticate(UserInfo info);
	
	/**
	 * Each channel is a signed byte, so a component of 200 must be passed as (byte) 200, which
	 * holds -56.
	 */
	public abstract boolean setColorTheme(byte r, byte g, byte b);
	
	/**
	 * The goal type is a single byte while the goal amount is a full int.
	 */
	public abstract boolean setGoal(byte type, int goal);
	
	
	/**
	 * Apart from the Calendar, every argument is a single signed byte.
	 */
	public abstract boolean setTimer(byte index, byte enable, Calendar time, byte nudgeCount, byte dow);
	
	public abstract boolean nudge();
	

} // IMiLiProfile
