/*
 * Drives a wearable pedometer over Bluetooth LE through one GATT service, on top of
 * GattPeripheral's read, write and notification helpers. init() wires a pipe, resolves every
 * characteristic and registers four notification handlers; the activity-data handler pushes raw
 * indication bytes into the pipe, and getActivities() pulls them back out and parses them into
 * timestamped fragments. Most other calls encode a short little-endian command and write it to the
 * control point, date-time, user-info, statistics or test characteristic. Methods annotated
 * PRIVATE or TEST are mostly gated by comparing LAMBDA with MAGIC squared and throw
 * RuntimeException when the two differ. Two shared Progress objects report firmware-upload and
 * activity-sync counts while those calls run.
 */
package com.normezo.test.bluetooth.profile.d156;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.API;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * D156Profile Profile Class
 */
public final class D156Profile extends GattPeripheral implements ID156Profile {
	/**
	 * Empty string constant; the version actually printed comes from the static initializer's log
	 * line.
	 */
	public static final String VERSION = "";
	
	/**
	 * Returned by getUserId when the user-info read fails or is empty; 0xFFFF (65535) cannot come
	 * from the single unsigned byte returned on success (0 to 255).
	 */
	public static final int INVALID_UID_CRC = 0xFFFF;
	
	/**
	 * Public and not final, so other code can reassign the log tag used by the Debug.i calls here.
	 */
	public static  String TAG = D156Profile.class.getSimpleName();
	/**
	 * Public and not final: the access gate compares LAMBDA with MAGIC * MAGIC in long arithmetic,
	 * which wraps on overflow, and the result is recomputed on every gated call, so reassigning
	 * MAGIC changes whether gated methods throw.
	 */
	public static  long MAGIC = 0x12345678;
	
	//--------------------------------- AUTHENTICATION KEYS ---------------------------------------
	private static final long LAMBDA = 183369250971649600L;

	static {
		// The static block runs once at class initialization and only logs; it lists the public
		// methods from getMethods() that carry an @API annotation, grouped by scope.
		Catlog.INFO(D156Profile.class.getSimpleName()+".VERSION: 2.0.5.20140617");
		
		Catlog.DEBUG("PUBLIC API:");
        for(final Method method : D156Profile.class.getMethods()) {
        	if(!method.isAnnotationPresent(API.class)) {
        		continue;
        	}
        	final API api = method.getAnnotation(API.class);
        	if(api.value() == API.SCOPE.PUBLIC) {
        		// Arrays.toString gives a bracketed list such as "[int, boolean]"; the substring
        		// drops the outer brackets, so the log shows "name(int, boolean)".
        		final String types = Arrays.toString(method.getParameterTypes());
            	Catlog.DEBUG("  " + method.getName() + "(" + types.substring(1, types.length()-1) + ")");
        	}        	
        }
        // The PRIVATE and TEST listings are printed only when the gate holds at
        // class-initialization time; later changes to MAGIC do not repeat this listing.
        if(LAMBDA == MAGIC * MAGIC) {
        	Catlog.DEBUG("PRIVATE API:");
        	for(final Method method : D156Profile.class.getMethods()) {
            	if(!method.isAnnotationPresent(API.class)) {
            		continue;
            	}
            	final API api = method.getAnnotation(API.class);
            	if(api.value() == API.SCOPE.PRIVATE) {
            		final String types = Arrays.toString(method.getParameterTypes());
                	Catlog.DEBUG("  " + method.getName() + "(" + types.substring(1, types.length()-1) + ")");
            	}            	
            }
        	Catlog.DEBUG("TEST API:");
        	for(final Method method : D156Profile.class.getMethods()) {
            	if(!method.isAnnotationPresent(API.class)) {
            		continue;
            	}
            	final API api = method.getAnnotation(API.class);
            	if(api.value() == API.SCOPE.TEST) {
            		final String types = Arrays.toString(method.getParameterTypes());
                	Catlog.DEBUG("  " + method.getName() + "(" + types.substring(1, types.length()-1) + ")");
            	}            	
            }
        }        
	}	
	
	//--------------------------------- GATT CHARACTERISTICS --------------------------------------
	private BluetoothGattCharacteristic m_CharDeviceInfo = null;					//device info
	/**
	 * Each characteristic field stays null until initCharacteristics() finds it, and cleanup()
	 * tests them for null before unregistering, so cleanup is valid after a partial init.
	 */
	private BluetoothGattCharacteristic m_CharDeviceName = null;					//device name
	private BluetoothGattCharacteristic m_CharNotification = null;					//notification
	private BluetoothGattCharacteristic m_CharUserInfo = null;					//user info
	private BluetoothGattCharacteristic m_CharControlPoint = null;					//control point
	private BluetoothGattCharacteristic m_CharRealtimeSteps = null;				//realtime steps
	private BluetoothGattCharacteristic m_CharActivityData = null;					//activity data
	private BluetoothGattCharacteristic m_CharFirmwareData = null;					//firmware data
	private BluetoothGattCharacteristic m_CharLEParams = null;						//le params
	private BluetoothGattCharacteristic m_CharDateTime = null;						//date time
	private BluetoothGattCharacteristic m_CharStatistics = null;					//statistics
	private BluetoothGattCharacteristic m_CharBattery = null;						//battery
	private BluetoothGattCharacteristic m_CharTest = null;					//test
	
	//--------------------------------- DATA SOURCE -----------------------------------------------
	private PipedInputStream m_DataSourceInputStream = null;						//receiving last syncing data src
	/**
	 * Writer end of the pipe; the activity-data notification handler reads this field on every
	 * indication, so after getActivities() swaps in a new pipe, later indications go into the new
	 * one.
	 */
	private PipedOutputStream m_DataSourceOutputStream = null;						//last syncing data src output stream
	
	
	//--------------------------------- PROGRESS --------------------------------------------------
	private final Progress m_FirmwareUpdatingProgress = new Progress();				//firmware updating progress
	/**
	 * Both Progress objects are returned by reference from their getters, so callers can poll the
	 * live total and progress while a sync or upload runs on another thread.
	 */
	private final Progress m_ActivitySyncingProgress = new Progress();				//activity syncing progress
	
	/**
	 * Required and final; init() reports its outcome only through this callback.
	 */
	private final IGattCallback.IInitializationCallback m_InitCB;
	private DeviceInfo m_DeviceInfo = null;											//device info
		
	
	//--------------------------------- STATUS CALL BACKS -----------------------------------------
	private IStatusChangeCallback m_StatusCB = null;
	/**
	 * These three callbacks stay null until initCallbacks() runs; each notification handler skips
	 * the callback while it is null, so events arriving earlier are logged but dropped.
	 */
	private IRealtimeStepsChangeCallback m_StepsCB = null;
	private IBatteryChangeCallback m_BatteryCB = null;
	
	
	//--------------------------------- REALTIME STEPS --------------------------------------------
	private boolean m_enableRealtimeStepNotification = false;
	
	
	/**
	 * The superclass receives the context, device and connection callback; initCB is asserted
	 * non-null and kept for init().
	 */
	public D156Profile(Context context, BluetoothDevice device, IGattCallback.IConnectionStateChangeCallback connCB, IGattCallback.IInitializationCallback initCB) {
		super(context, device, connCB);	
		Catlog.TRACE_CALL(context, device, connCB, initCB);
		Catlog.ASSERT(initCB != null, "initCB == null");
		m_InitCB = initCB;
	}
	
	/**
	 * Call this before notifications can arrive; values are only asserted non-null and stored,
	 * replacing any earlier set.
	 */
	public void initCallbacks(IStatusChangeCallback statusCB, IRealtimeStepsChangeCallback stepsCB, IBatteryChangeCallback batteryCB) {
		Catlog.TRACE_CALL(statusCB, stepsCB, batteryCB);

		Catlog.ASSERT(statusCB != null, "statusCB == null");
		Catlog.ASSERT(stepsCB != null, "stepsCB == null");
		Catlog.ASSERT(batteryCB != null, "batteryCB == null");
		
		m_StatusCB = statusCB;
		m_StepsCB = stepsCB;
		m_BatteryCB = batteryCB;
	}

	/**
	 * Sequence is fixed: the pipe must be connected before initCharacteristics() registers the
	 * activity-data handler that writes into it, and the characteristics must exist before
	 * getDeviceInfo() reads one. An IOException while connecting returns false without calling
	 * m_InitCB; every later path calls either onSuccess or onFailed.
	 */
	@Override
	public final boolean init() {
		Catlog.TRACE_CALL();
		/*
		 * initialize data source
		 */
		m_DataSourceInputStream = new PipedInputStream();
		m_DataSourceOutputStream = new PipedOutputStream();
		try {
			m_DataSourceOutputStream.connect(m_DataSourceInputStream);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// Only the failed lookups inside initCharacteristics() return false; its property checks
		// are assertions and do not stop initialization.
		boolean ret = initCharacteristics();
		Catlog.ASSERT(ret, "initCharacteristics()");
		// read device info, retrying once on failure
		if(ret && getDeviceInfo() == null && getDeviceInfo() == null) ret = false;
		if(ret) {
			Catlog.INFO("=================================================");
			Catlog.INFO("============= INITIALIZATION SUCCESS ============");
			Catlog.INFO("=================================================");		
			if(m_InitCB != null) {
				m_InitCB.onSuccess();
			}
		}
		else {
			Catlog.ERROR("=================================================");
			Catlog.ERROR("============= INITIALIZATION FAILED =============");
			Catlog.ERROR("=================================================");				
			if(m_InitCB != null) {
				m_InitCB.onFailed();	
			}	
		}
		return ret;
	}
		
	/**
	 * Looks up each characteristic in the service and returns false at the first one missing,
	 * leaving earlier fields set; then registers notification handlers for status, realtime steps,
	 * activity data and battery in that order, stopping at the first registration that fails.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected boolean initCharacteristics() {
		Catlog.TRACE_CALL();
		/*
		 * get & verify device information characteristic
		 */
		BluetoothGattService service = super.getService(UUID_SERVICE_D156_SERVICE);
		Catlog.ASSERT(service != null, "service == null");
		if(service == null) return false;
		
		m_CharDeviceInfo = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_INFO);
		Catlog.ASSERT(m_CharDeviceInfo != null, "m_CharDeviceInfo == null");
		if(m_CharDeviceInfo == null) return false;
		Catlog.ASSERT((m_CharDeviceInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceInfo: NO PROPERTY_READ");

		m_CharDeviceName = service.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_NAME);
		Catlog.ASSERT(m_CharDeviceName != null, "m_CharDeviceName == null");
		if(m_CharDeviceName == null) return false;
		Catlog.ASSERT((m_CharDeviceName.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDeviceName: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharDeviceName.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDeviceName: NO PROPERTY_WRITE");

		m_CharNotification = service.getCharacteristic(UUID_CHARACTERISTIC_NOTIFICATION);
		Catlog.ASSERT(m_CharNotification != null, "m_CharNotification == null");
		if(m_CharNotification == null) return false;
		Catlog.ASSERT((m_CharNotification.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharNotification: NO PROPERTY_NOTIFY");
		
		m_CharUserInfo = service.getCharacteristic(UUID_CHARACTERISTIC_USER_INFO);
		Catlog.ASSERT(m_CharUserInfo != null, "m_CharUserInfo == null");
		if(m_CharUserInfo == null) return false;
		Catlog.ASSERT((m_CharUserInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharUserInfo: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharUserInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharUserInfo: NO PROPERTY_WRITE");
		
		m_CharControlPoint = service.getCharacteristic(UUID_CHARACTERISTIC_CONTROL_POINT);
		Catlog.ASSERT(m_CharControlPoint != null, "m_CharControlPoint == null");
		if(m_CharControlPoint == null) return false;
		Catlog.ASSERT((m_CharControlPoint.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharControlPoint: NO PROPERTY_WRITE");
		
		m_CharRealtimeSteps = service.getCharacteristic(UUID_CHARACTERISTIC_REALTIME_STEPS);
		Catlog.ASSERT(m_CharRealtimeSteps != null, "m_CharRealtimeSteps == null");
		if(m_CharRealtimeSteps == null) return false;
		Catlog.ASSERT((m_CharRealtimeSteps.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharRealtimeSteps: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharRealtimeSteps.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharRealtimeSteps: NO PROPERTY_NOTIFY");
		
		m_CharActivityData = service.getCharacteristic(UUID_CHARACTERISTIC_ACTIVITY_DATA);
		Catlog.ASSERT(m_CharActivityData != null, "m_CharActivityData == null");
		if(m_CharActivityData == null) return false;
		Catlog.ASSERT((m_CharActivityData.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0, "m_CharActivityData: NO PROPERTY_INDICATE");
		
		m_CharFirmwareData = service.getCharacteristic(UUID_CHARACTERISTIC_FIRMWARE_DATA);
		Catlog.ASSERT(m_CharFirmwareData != null, "m_CharFirmwareData == null");
		if(m_CharFirmwareData == null) return false;
		Catlog.ASSERT((m_CharFirmwareData.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0, "m_CharFirmwareData: NO PROPERTY_WRITE_NO_RESPONSE");

		m_CharLEParams = service.getCharacteristic(UUID_CHARACTERISTIC_LE_PARAMS);
		Catlog.ASSERT(m_CharLEParams != null, "m_CharLEParams == null");
		if(m_CharLEParams == null) return false;
		Catlog.ASSERT((m_CharLEParams.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharLEParams: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharLEParams.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharLEParams: NO PROPERTY_WRITE");

		m_CharDateTime = service.getCharacteristic(UUID_CHARACTERISTIC_DATE_TIME);
		Catlog.ASSERT(m_CharDateTime != null, "m_CharDateTime == null");
		if(m_CharDateTime == null) return false;
		Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharDateTime: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharDateTime.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharDateTime: NO PROPERTY_WRITE");

		m_CharStatistics = service.getCharacteristic(UUID_CHARACTERISTIC_STATISTICS);
		Catlog.ASSERT(m_CharStatistics != null, "m_CharStatistics == null");
		if(m_CharStatistics == null) return false;
		Catlog.ASSERT((m_CharStatistics.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharStatistics: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharStatistics.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharStatistics: NO PROPERTY_WRITE");

		m_CharBattery = service.getCharacteristic(UUID_CHARACTERISTIC_BATTERY);
		Catlog.ASSERT(m_CharBattery != null, "m_CharBattery == null");
		if(m_CharBattery == null) return false;
		Catlog.ASSERT((m_CharBattery.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0, "m_CharBattery: NO PROPERTY_READ");
		Catlog.ASSERT((m_CharBattery.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0, "m_CharBattery: NO PROPERTY_NOTIFY");

		m_CharTest = service.getCharacteristic(UUID_CHARACTERISTIC_TEST);
		Catlog.ASSERT(m_CharTest != null, "m_CharTest == null");
		if(m_CharTest == null) return false;
		Catlog.ASSERT((m_CharTest.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharTest: NO PROPERTY_WRITE");
		
		boolean ret = registerNotification(m_CharNotification, new IGattCallback.INotifyCallback() {
			@Override
			public void notify(byte[] value) {
				// Status notifications carry one byte, mapped through STATUS.of; the raw array is
				// also passed on so the callback can see the byte itself.
				Catlog.ASSERT(value.length == 1, "value.length ("+value.length+") != 1");
				final STATUS status = STATUS.of(value[0]);
				Debug.i(TAG,"status : " + status);
				Catlog.INFO("==============================================================");
				Catlog.INFO("========== NOTIFICATION STATUS CHANGED :" + status + "==========");
				Catlog.INFO("==============================================================");	
				Catlog.ASSERT(m_StatusCB != null, "m_StatusCB == null");
				if(m_StatusCB != null) {
					m_StatusCB.onChanged(status, value);
				}
			}
		});
		Catlog.ASSERT(ret, "registerNotification()");
		if(!ret) return false;
		
		ret = registerNotification(m_CharRealtimeSteps, new IGattCallback.INotifyCallback() {
			@Override
			public void notify(byte[] value) {
				Catlog.ASSERT(value.length == 2, "value.length ("+value.length+") != 2");
				// Two-byte little-endian count: bytes 0x10, 0x27 give 0x2710 = 10000 steps.
				final int steps = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
				Catlog.DEBUG("RealtimeSteps: " + steps);
				Catlog.ASSERT(m_StepsCB != null, "m_StepsCB == null");
				// Steps are forwarded only after enableRealtimeStepNotification(true) has set the
				// flag; otherwise they are only logged.
				if(m_StepsCB != null && m_enableRealtimeStepNotification) {
					m_StepsCB.onRealtimeStepsChanged(steps);
				}				
			}
		});
		Catlog.ASSERT(ret, "registerNotification()");
		if(!ret) return false;

		ret = registerNotification(m_CharActivityData, new IGattCallback.INotifyCallback() {
			@Override
			public void notify(byte[] value) {
				// Indication payloads are copied into the pipe unparsed; PipedOutputStream.write
				// blocks when the pipe buffer is full until getActivities() reads, so this handler
				// depends on a reader draining the pipe.
				try {
					m_DataSourceOutputStream.write(value);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		Catlog.ASSERT(ret, "registerNotification()");
		if(!ret) return false;
		
		ret = registerNotification(m_CharBattery, new IGattCallback.INotifyCallback() {
			@Override
			public void notify(byte[] value) {
				// Battery notifications use the same ten-byte layout as __getBatteryInfo(); only
				// the status in byte 9 is passed to the callback.
				Catlog.ASSERT(value.length == 10, "value.length ("+value.length+") != 10");
				final BATTERY status = BATTERY.of(value[9]);
				Catlog.INFO("=================================================");
				Catlog.INFO("============ BATTERY STATUS CHANGED =============");
				Catlog.INFO("=================================================");
				Catlog.ASSERT(m_BatteryCB != null, "m_BatteryCB == null");
				if(m_BatteryCB != null) {
					m_BatteryCB.onChanged(status);
				}
			}
		});
		Catlog.ASSERT(ret, "registerNotification()");
		if(!ret) return false;
		
		return true;
	}
	

	/**
	 * Undoes init(): unregisters the four notifications that were found, closes the pipe only when
	 * both ends exist, and drops the cached DeviceInfo so the next getDeviceInfo() reads the
	 * device again. super.cleanup() runs last, after this class's own state is released.
	 */
	@Override
	protected final void cleanup() {
		Catlog.TRACE_CALL();
		
		if(m_CharNotification != null) {
			unregisterNotification(m_CharNotification);
		}
		if(m_CharRealtimeSteps != null) {
			unregisterNotification(m_CharRealtimeSteps);
		}
		if(m_CharActivityData != null) {
			unregisterNotification(m_CharActivityData);
		}
		if(m_CharBattery != null) {
			unregisterNotification(m_CharBattery);
		}		
		try {
			if(m_DataSourceInputStream != null && m_DataSourceOutputStream != null) {
				m_DataSourceInputStream.close();
				m_DataSourceOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_DeviceInfo = null;
		
		super.cleanup();
	}
	
	
	//----------------------------------- COMMANDS ------------------------------------------------		
	
	private static final byte COMMAND_SYNC 					= 0x0B;
	/**
	 * Control-point opcodes; each is the first byte of the command written to m_CharControlPoint.
	 */
	private static final byte COMMAND_SET_TIMER 			= 0x04;
	private static final byte COMMAND_SET_FITNESS_GOAL 		= 0x05;
	private static final byte COMMAND_FETCH_DATA			= 0x06; 
	private static final byte COMMAND_SEND_NOTIFICATION 	= 0x08;
	private static final byte COMMAND_SET_REALTIME_STEPS_NOTIFICATION = 0x03;
	private static final byte COMMAND_FACTORY_RESET 		= 0x09;
	private static final byte COMMAND_SET_COLOR_THEME 		= 0x0E;
	private static final byte COMMAND_SEND_FIRMWARE_INFO 	= 0x07;
	private static final byte COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE = 0x0A;
	private static final byte COMMAND_SET_WEAR_LOCATION 	= 0x0F;
	private static final byte COMMAND_REBOOT = 0x0C;

	private boolean sync() {
		Catlog.TRACE_CALL();
		final byte[] command = {};
		return super.write(m_CharControlPoint, command);
	}
	
	/**
	 * Writes twelve bytes to the date-time characteristic: year minus 2000, month as
	 * Calendar.MONTH gives it (zero-based, January is 0), day, hour, minute, second, then six 0xFF
	 * bytes. Each field is cast to byte, so a year before 2000 or after 2127 does not fit.
	 * Example: 2014-06-17 10:05:30 becomes 14, 5, 17, 10, 5, 30.
	 */
	private boolean setDateTime(Calendar cal) {
		Catlog.TRACE_CALL(cal);
		final byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
		final byte month = (byte) cal.get(Calendar.MONTH);
		final byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
		final byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		final byte min = (byte) cal.get(Calendar.MINUTE);
		final byte sec = (byte) cal.get(Calendar.SECOND);
		final byte[] command = {
				year, month, day, hour, min, sec, 
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
		};
		return super.write(m_CharDateTime, command);
	}	
	
	private static final byte NOTIFICATION_TYPE_NUDGE = 0x01;
	
	/**
	 * Two-byte control-point command: opcode 0x08 followed by the notification type, for example
	 * 0x08, 0x01 for a nudge.
	 */
	private boolean sendNotification(byte type) {
		Catlog.TRACE_CALL(type);
		final byte[] command = {
				COMMAND_SEND_NOTIFICATION, type
		};
		return super.write(m_CharControlPoint, command);
	}
	
	private static final byte DATA_TYPE_UNIT_MINUTE = 0x01;
	
	/**
	 * Acknowledges one received fragment: opcode, the fragment's six timestamp bytes in the same
	 * form as setDateTime, then the record count little-endian. Example: 300 records = 0x012C
	 * gives klo 0x2C and khi 0x01; counts above 65535 keep only their low 16 bits.
	 */
	private boolean confirmActivityDataTransferComplete(Calendar timeStamp, int length) {
		Catlog.TRACE_CALL(timeStamp, length);
		final byte year = (byte) (timeStamp.get(Calendar.YEAR) - 2000);
		final byte month = (byte) timeStamp.get(Calendar.MONTH);
		final byte day = (byte) timeStamp.get(Calendar.DAY_OF_MONTH);
		final byte hour = (byte) timeStamp.get(Calendar.HOUR_OF_DAY);
		final byte min = (byte) timeStamp.get(Calendar.MINUTE);
		final byte sec = (byte) timeStamp.get(Calendar.SECOND);
		final byte klo = (byte) (length & 0xFF);	
		final byte khi = (byte) ((length >> 8) & 0xFF);
		final byte[] command = {
				COMMAND_CONFIRM_ACTIVITY_DATA_TRANSFER_COMPLETE, year, month, day, hour, min, sec, klo, khi
		};
		return super.write(m_CharControlPoint, command);
	}
	
	/**
	 * Reads one fragment body from the pipe, after getActivities() has consumed its type byte: six
	 * timestamp bytes, a two-byte total, a two-byte record count, then three bytes per record.
	 * Each read() blocks until the indication handler supplies bytes. The fragment is returned
	 * only if the confirmation write succeeds; otherwise null.
	 */
	private ActivityDataFragment parseActivityData() throws IOException {
		Catlog.TRACE_CALL();
		final int year = m_DataSourceInputStream.read() + 2000;
		final int month = m_DataSourceInputStream.read();
		final int day = m_DataSourceInputStream.read();
		final int hour = m_DataSourceInputStream.read();
		final int min = m_DataSourceInputStream.read();
		final int sec = m_DataSourceInputStream.read();	
		final Calendar timestamp = new GregorianCalendar(year, month, day, hour, min, sec);
		Catlog.DEBUG("timestamp: " + DateFormat.getDateTimeInstance().format(timestamp.getTime()));
		
		final int tll = m_DataSourceInputStream.read();
		final int tlh = m_DataSourceInputStream.read();
		// The total is stored as the syncing progress target; records read are counted into
		// progress, which getActivities() reset to zero.
		final int totalLen = (tll & 0xFF) | ((tlh & 0xFF) << 8);
		Catlog.DEBUG("totalLen: " + totalLen);
		m_ActivitySyncingProgress.total = totalLen;
		
		final int ll = m_DataSourceInputStream.read();
		final int lh = m_DataSourceInputStream.read();
		int len = (ll & 0xFF) | ((lh & 0xFF) << 8);
		Catlog.DEBUG("len: " + len);
		
		final List<ActivityData> data = new ArrayList<ActivityData>(len);
		while(len > 0) {
			// Wire order per record is category, intensity, steps, while the ActivityData
			// constructor takes intensity, steps, category.
			final byte category = (byte) m_DataSourceInputStream.read();
			final byte intensity = (byte) m_DataSourceInputStream.read();
			final byte steps = (byte) m_DataSourceInputStream.read();
			data.add(new ActivityData(intensity, steps, category));
			len--;
			m_ActivitySyncingProgress.progress++;
		}
		
		final boolean ret = confirmActivityDataTransferComplete(timestamp, data.size());
		return !ret ? null : new ActivityDataFragment(timestamp, data);
	}
	
	/**
	 * Thirteen bytes: opcode, oldVer and newVer each as four little-endian bytes, then only the
	 * low two bytes of len and of crc. Example: len 4660 = 0x1234 is sent as 0x34, 0x12.
	 */
	public boolean sendFirmwareInfo(int oldVer, int newVer, int len, int crc) {				
		Catlog.TRACE_CALL(oldVer, newVer, len, crc);
		final byte[] command = {
				COMMAND_SEND_FIRMWARE_INFO, (byte)oldVer, (byte)(oldVer >> 8), (byte)(oldVer >> 16), (byte)(oldVer >> 24), 
				(byte)newVer, (byte)(newVer >> 8), (byte)(newVer >> 16), (byte)(newVer >> 24), 
				(byte)len, (byte)(len >> 8), (byte)(crc), (byte)(crc >> 8)
		}; 
		return super.write(m_CharControlPoint, command);
	}
	
	/**
	 * Streams the image in 20-byte writes to the firmware-data characteristic. transferedPackets
	 * counts bytes, not packets, so _sync() goes out after every 1000 bytes (50 packets) and once
	 * more at the end. Example with 2050 bytes: 102 full packets, syncs after bytes 1000 and 2000,
	 * then a 10-byte tail and a final sync, with progress ending at 2050. An empty array writes
	 * nothing, sends one sync and returns true. Any failed write returns false at once, leaving
	 * progress where it stopped.
	 */
	public boolean sendFirmwareData(byte[] data) {
		Debug.TRACE();
		
		/**
		 * split data into BLE pkt
		 */
		int length = data.length;
		final int ONE_PKT_MAX_LENGTH = 20;
		final int ACK_INTERVAL = 50;
		final int ACK_MODULO = ONE_PKT_MAX_LENGTH * ACK_INTERVAL;		
		int totalPackets = length / ONE_PKT_MAX_LENGTH;
		Debug.DEBUG("totalPackets = " + totalPackets);
		int transferedPackets = 0;
		
		m_FirmwareUpdatingProgress.total = length;
		m_FirmwareUpdatingProgress.progress = 0;
		for(int i = 0; i < totalPackets; i++) {
			final byte[] packet = new byte[ONE_PKT_MAX_LENGTH];
			for(int j = 0; j < ONE_PKT_MAX_LENGTH; j++) {
				packet[j] = data[i*ONE_PKT_MAX_LENGTH+j];
			}
			final boolean ret = super.write(m_CharFirmwareData, packet);
			Debug.ASSERT_TRUE(ret);
			if(!ret) return false;
			m_FirmwareUpdatingProgress.progress += ONE_PKT_MAX_LENGTH;
			transferedPackets += ONE_PKT_MAX_LENGTH;
			Debug.DEBUG("transferedPackets = " + transferedPackets);
			if(transferedPackets >= ACK_MODULO) {
				_sync();
				transferedPackets = 0;
			}
		}
		
		// With an exact multiple of 20 there is no tail; a length of 1000 therefore sends two
		// syncs in a row, one from the loop and this final one.
		if(length % ONE_PKT_MAX_LENGTH == 0) {
			_sync();
			Debug.DEBUG("transferFirmwareData: complete");
			return true;
		}
		else {
			final byte[] last = new byte[length % ONE_PKT_MAX_LENGTH];
			for(int i = 0; i < length % ONE_PKT_MAX_LENGTH; i++) {
				last[i] = data[totalPackets*ONE_PKT_MAX_LENGTH+i];
			}
			final boolean ret = super.write(m_CharFirmwareData, last);
			Debug.ASSERT_TRUE(ret);
			if(!ret) return false;
			m_FirmwareUpdatingProgress.progress += length % ONE_PKT_MAX_LENGTH;
			transferedPackets += length % ONE_PKT_MAX_LENGTH;
			Debug.DEBUG("transferedPackets = " + transferedPackets);
			_sync();
			Debug.DEBUG("transferFirmwareData: complete");
			return true;
		}
	}


	private static void _______________PUBLIC_API_______________() {}
	/**
	 * Get activities from pedometer.
	 * @return activity data fragments
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public List<ActivityDataFragment> getActivities() {
		// Replaces the pipe with a fresh one so bytes left from an earlier sync are dropped, sends
		// the fetch opcode, then reads fragments until one with zero records marks the end.
		// Returns null when the pipe cannot be rebuilt, the write fails, a type byte is not 0x01,
		// a fragment confirmation fails or an IOException occurs; partial results are discarded.
		// Because every read blocks on the pipe, this must not run on the thread that delivers
		// notifications.
		Catlog.TRACE_CALL();
		List<ActivityDataFragment> fragments = new ArrayList<ActivityDataFragment>();
		try {
			/*
			 * re-initialize data source
			 */
			if(m_DataSourceInputStream != null) m_DataSourceInputStream.close();
			if(m_DataSourceOutputStream != null) m_DataSourceOutputStream.close();
			m_DataSourceInputStream = new PipedInputStream();
			m_DataSourceOutputStream = new PipedOutputStream();
			m_DataSourceInputStream.connect(m_DataSourceOutputStream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		boolean ret = super.write(m_CharControlPoint, new byte[] {COMMAND_FETCH_DATA});
		Catlog.ASSERT(ret, "write()");
		if(!ret) {
			fragments = null;
		}
		else {
			// A total of -1 means the first fragment header has not arrived yet;
			// parseActivityData() replaces it with the announced total.
			m_ActivitySyncingProgress.total = -1;
			m_ActivitySyncingProgress.progress = 0;
			
			try {
				while(true){
					// read() returns -1 once the pipe is closed and drained; cast to byte it stays
					// -1 and fails the type check below.
					byte dataType = (byte)m_DataSourceInputStream.read();
					Catlog.ASSERT(dataType == DATA_TYPE_UNIT_MINUTE, "dataType ("+dataType+") != DATA_TYPE_UNIT_MINUTE");
					if(dataType != DATA_TYPE_UNIT_MINUTE){
						Catlog.ERROR("INVALID DATA TYPE: " + String.format("",dataType));
						if(dataType == -1){
							Catlog.ERROR("UNEXPECTED 'EOF' DETECTED");
						}
						fragments = null;
						break;
					}

					ActivityDataFragment fragment = parseActivityData();
					Catlog.ASSERT(fragment != null, "fragment == null");
					if(fragment == null) {
						fragments = null;
						break;
					}
					fragments.add(fragment);
					//check if end
					if(fragment.data.isEmpty()) break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				fragments = null;
			}
		}
		return fragments;
	}

	/**
	 * Returns the shared object, not a copy; its fields change while getActivities() runs.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public Progress getActivitySyncingProgress() {
		Catlog.TRACE_CALL();
		return m_ActivitySyncingProgress;
	}

	/**
	 * Order matters: header first, then data, then one read of the status characteristic, which
	 * must hold exactly FIRMWARE_UPDATE_SUCCESS for a true result. The length sent in the header
	 * is firmwareData.length.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean updateFirmware(int oldVer, int newVer, int crc, byte[] firmwareData) {
		Catlog.TRACE_CALL(oldVer, newVer, crc, firmwareData);
		boolean ret = this.sendFirmwareInfo(oldVer, newVer, firmwareData.length, crc);
		Catlog.ASSERT(ret, "sendFirmwareInfo()");
		if(!ret) return false;		
		
		ret = this.sendFirmwareData(firmwareData);
		Catlog.ASSERT(ret, "sendFirmwareData()");
		if(!ret) return false;
		
		final byte[] status = super.read(m_CharNotification);
		Catlog.ASSERT(status != null, "status == null");
		if(status == null) return false;
		Catlog.ASSERT(status.length == 1, "status.length ("+status.length+") != 1");
		Catlog.ASSERT((status[0] & 0xFF) == STATUS.FIRMWARE_UPDATE_SUCCESS.value(), "status[0] != FIRMWARE_UPDATE_SUCCESS: " + status[0]);
		if((status[0] & 0xFF) != STATUS.FIRMWARE_UPDATE_SUCCESS.value()) return false;
		
		return true;
	}

	@Override
	@API(API.SCOPE.PUBLIC)
	public Progress getFirmwareUpdatingProgress() {
		Catlog.TRACE_CALL();
		return m_FirmwareUpdatingProgress;
	}

	/**
	 * Reads the device-info characteristic once and caches the result until cleanup(). The sixteen
	 * bytes are split into an ID of the first eight bytes as sixteen uppercase hex digits, then
	 * two ints taken by Utils.bytesToInt at offsets 8 and 12. A failed read returns null and
	 * leaves the cache empty, so a later call tries again.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public DeviceInfo getDeviceInfo() {
		Catlog.TRACE_CALL();
		if(m_DeviceInfo != null) {
			return m_DeviceInfo;
		}
		byte[] deviceInfo = super.read(m_CharDeviceInfo);
		Catlog.ASSERT(deviceInfo != null, "deviceInfo == null");
		if(deviceInfo == null) return null;
		Catlog.ASSERT(deviceInfo.length == 16, "deviceInfo.length (" + deviceInfo.length + ") != 16");
		final String deviceID = String.format(
				"%02X%02X%02X%02X%02X%02X%02X%02X", 
				deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], deviceInfo[6], deviceInfo[7]
		);
		final int profileVersion = Utils.bytesToInt(deviceInfo, 8);
		final int firmwareVersion = Utils.bytesToInt(deviceInfo, 12);						
		m_DeviceInfo = new DeviceInfo(deviceID, profileVersion, firmwareVersion);
		Debug.i("", "m_DeviceInfo = " + m_DeviceInfo);
		return m_DeviceInfo;
	}
	
	/**
	 * Returns the first user-info byte as 0 to 255, or INVALID_UID_CRC when the read returns null
	 * or nothing.
	 */
	public  int getUserId(){
		Debug.TRACE();
		final byte[] uid = super.read(m_CharUserInfo);
		if(uid == null || uid.length == 0) {
			Debug.DEBUG("uid return null...");
			return INVALID_UID_CRC;
		}
		else {
			Debug.DEBUG("uid hex:"+GattUtils.bytesToHexString(uid));
			return uid[0] & 0xFF;
		}
	}


	/**
	 * Authenticate device.
	 * @param info user info to be set
	 * @return true if authenticate operation is success, otherwise false
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean authenticate(UserInfo info) {
		// User info is written before the clock; __setDateTime goes through the access gate, so
		// this call throws RuntimeException when the gate fails instead of returning false.
		Catlog.TRACE_CALL(info);
		
		/*
		 * set user info, then sync device time with system time
		 */
		Debug.i(TAG, "authenticate , set user info");
		boolean ret = this.setUserInfo(info);
		Catlog.ASSERT(ret, "setUserInfo()");
		if(!ret) return false;
		ret = this.__setDateTime(Calendar.getInstance());
		Catlog.ASSERT(ret, "__setDateTime()");
		if(!ret) return false;
		return true;
	}
	
	/**
	 * Set user info to device.
	 * @param userInfo user info to be set
	 * @return true if set user info operation is success, otherwise false
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean setUserInfo(UserInfo userInfo) {
		// Builds a twenty-byte record: uid little-endian in bytes 0 to 3, gender, age, height and
		// weight in 4 to 7, the type in 8 (or 0 on older firmware), the low bytes of feature and
		// appearance in 9 and 10, a fixed 0x01 in 11, alias bytes in 12 to 18, and the masked
		// checksum in 19. It needs getDeviceInfo() to succeed, normally from the cache.
		Catlog.TRACE_CALL(userInfo);
		Debug.i(TAG, "setUserInfo");
		final byte[] data = new byte[20];
		data[0] = (byte) (userInfo.uid & 0xFF);
		data[1] = (byte) ((userInfo.uid >> 8) & 0xFF);
		data[2] = (byte) ((userInfo.uid >> 16) & 0xFF);
		data[3] = (byte) ((userInfo.uid >> 24) & 0xFF);
		data[4] = userInfo.gender;
		data[5] = userInfo.age;
		data[6] = userInfo.height;
		data[7] = userInfo.weight;
		Catlog.ASSERT(userInfo.alias != null, "userInfo.alias == null");
		Catlog.ASSERT(userInfo.alias.length <= 11, "userInfo.alias.length ("+userInfo.alias.length+") SHOULD <= 11");
		
		final DeviceInfo deviceInfo = getDeviceInfo();
		if(deviceInfo == null){
			Debug.fi(TAG, "getDeviceInfo return null in setUserInfo function!!!");
			return false;
		}

		// only newer firmware accepts the user type field
		if(deviceInfo.firmwareVersion >= 0x0100094F){
			data[8] = userInfo.type;
		}
		else{
			data[8] = 0; 
		}
		data[9] = (byte) (deviceInfo.feature & 0xFF);
		data[10] = (byte) (deviceInfo.appearance & 0xFF);
		data[11] = 0x01;
		// the alias fills the bytes left before the checksum
		for(int i=0; i<userInfo.alias.length && 12+i<19; i++) {
			data[12+i] = userInfo.alias[i];
		}
		int deviceUidCrc = getUserId();
		Debug.i("dev_user", "deviceUidCrc : " + deviceUidCrc);

		// checksum over the first 19 bytes, masked with the last byte of the device address
		byte[] buffer = new byte[19];
		for(int i=0;i<19;i++) { buffer[i] = data[i]; }
		int crc = Utils.CRC8(buffer);
		String address = super.getDevice().getAddress();
		// Example: an address ending in "A7" gives mask 0xA7 = 167; a CRC8 of 0x3C then stores
		// 0x3C ^ 0xA7 = 0x9B in byte 19. The address must end in two hex digits or Integer.decode
		// throws NumberFormatException.
		int mask = Integer.decode("0x" + address.substring(address.length() -2));
		
		data[19] = (byte)(crc ^ mask);
		return super.write(m_CharUserInfo, data);
	}
	
	/**
	 * Eleven bytes: opcode, index, state, the six timestamp bytes in setDateTime's form (month
	 * zero-based, year minus 2000), then duration and day-of-week as given.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean setTimer(byte index, byte state, Calendar time, byte duration, byte dow) {
		Catlog.TRACE_CALL(index, state, time, duration, dow);
		final byte year = (byte) (time.get(Calendar.YEAR) - 2000);
		final byte month = (byte) time.get(Calendar.MONTH);
		final byte day = (byte) time.get(Calendar.DAY_OF_MONTH);
		final byte hour = (byte) time.get(Calendar.HOUR_OF_DAY);
		final byte min = (byte) time.get(Calendar.MINUTE);
		final byte sec = (byte) time.get(Calendar.SECOND);
		final byte[] command = {
				COMMAND_SET_TIMER, index, state, year, month, day, hour, min, sec, duration, dow
		};
		return super.write(m_CharControlPoint, command);
	}

	/**
	 * Its two arguments are only traced; the control-point write sends the command array exactly
	 * as it is built here.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean setGoal(byte type, int target) {
		Catlog.TRACE_CALL(type, target);
		final byte[] command = {
				
		};
		return super.write(m_CharControlPoint, command);
	}

	/**
	 * Same two-byte little-endian decoding as the realtime-steps notification; -1 signals a failed
	 * read, which no valid count from 0 to 65535 can equal.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public int getRealtimeSteps() {
		Catlog.TRACE_CALL();
		final byte[] steps = super.read(m_CharRealtimeSteps);
		Catlog.ASSERT(steps != null, "steps == null");
		if(steps == null) return -1;
		Catlog.ASSERT(steps.length == 2, "steps.length ("+steps.length+") != 2");
		return (steps[0] & 0xFF) | ((steps[1] & 0xFF) << 8);
	}

	/**
	 * The flag is set before the write and stays set even if the write fails, so the steps
	 * callback follows the flag, not the device's answer.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean enableRealtimeStepNotification(boolean enable) {		
		Catlog.TRACE_CALL(enable);
		m_enableRealtimeStepNotification = enable;
		final byte[] command = {
				
		};
		return super.write(m_CharControlPoint, command);
	}

	/**
	 * Four bytes: opcode 0x0E then red, green and blue as given.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean setColorTheme(byte r, byte g, byte b) {
		Catlog.TRACE_CALL(r, g, b);
		final byte[] command = {
				COMMAND_SET_COLOR_THEME, r, g, b
		};
		return super.write(m_CharControlPoint, command);
	}

	/**
	 * location.value() is cast to byte, so only its low eight bits are sent.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean setWearLocation(LOCATION location) {
		Catlog.TRACE_CALL(location);
		final byte[] command = {
				COMMAND_SET_WEAR_LOCATION, (byte)location.value()
		};
		return super.write(m_CharControlPoint, command);
	}


	/**
	 * Sends the notification command with type 0x01.
	 */
	@Override
	@API(API.SCOPE.PUBLIC)
	public boolean nudge() {
		Catlog.TRACE_CALL();
		return sendNotification(NOTIFICATION_TYPE_NUDGE);
	}

	
	private static void _______________PRIVATE_API_______________() {}

	/**
	 * One-byte opcode 0x0B on the control point; sendFirmwareData() calls it at each 1000-byte
	 * step and at the end.
	 */
	public boolean _sync(){
		Debug.TRACE();
		final byte[] command = {
				COMMAND_SYNC
		};
		return super.write(m_CharControlPoint, command);
	}

	/**
	 * Reads the twenty-byte user-info record and returns null when the read fails, is empty or the
	 * byte-19 checksum does not match. Fields are taken back as uid by Utils.bytesToInt at offset
	 * 0, gender, age, height and weight from bytes 4 to 7, and eleven alias bytes starting at byte
	 * 8.
	 */
	@API(API.SCOPE.PRIVATE)
	public UserInfo __getUserInfo() {
		Catlog.TRACE_CALL();
		
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		
		final byte[] userInfo = super.read(m_CharUserInfo);
		UserInfo info = null;
		Catlog.ASSERT(userInfo != null, "userInfo == null");
		if(userInfo == null || userInfo.length == 0) return info;
		Catlog.ASSERT(userInfo.length == 20, "userInfo.length (" + userInfo.length +"" );
		byte[] buffer = new byte[19];
		for(int i=0;i<19;i++) { buffer[i] = userInfo[i]; }
		int crc = Utils.CRC8(buffer);
		String address = super.getDevice().getAddress();
		int mask = Integer.decode("" + address.substring(address.length() -2));
		if(userInfo[19] != (byte)(crc ^ mask)) return null;
		final int uid = Utils.bytesToInt(userInfo, 0);
		final byte gender = userInfo[4];
		final byte age = userInfo[5];				
		final byte height = userInfo[6];
		final byte weight = userInfo[7];
		final byte[] alias = new byte[11];
		for(int i=0; i<alias.length; i++) {
			alias[i] = userInfo[i+8];				 
		}
		
		info = new UserInfo(uid, gender, age, height, weight, alias);
		return info;		
	}


	
	/**
	 * Decodes the raw bytes with the platform default charset; a failed read gives null.
	 */
	@API(API.SCOPE.PRIVATE)
	public String __getDeviceName() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] ret = super.read(m_CharDeviceName);
		return ret == null ? null : new String(ret);				
	}

	/**
	 * Encodes with the platform default charset; a null name returns false without writing.
	 */
	@API(API.SCOPE.PRIVATE)
	public boolean __setDeviceName(String name) {
		Catlog.TRACE_CALL(name);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		Catlog.ASSERT(name != null, "name == null");
		return name != null && super.write(m_CharDeviceName, name.getBytes());
	}

	/**
	 * The twelve bytes hold two timestamps: bytes 0 to 5 go to the first Calendar of the pair and
	 * 6 to 11 to the second, each as year minus 2000, zero-based month, day, hour, minute, second.
	 * Both Calendars start at the current time, so their millisecond field is the phone's, not the
	 * device's. Bytes are signed, so a stored value above 127 reads as negative.
	 */
	@API(API.SCOPE.PRIVATE)
	public Pair<Calendar, Calendar> __getDateTime() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] datetime = super.read(m_CharDateTime);
		if(datetime == null || datetime.length == 0) return null;
		Catlog.ASSERT(datetime.length == 12, "datetime.length (" + datetime.length + ") != 12");
		final Calendar newCal = new GregorianCalendar();
		final Calendar oldCal = new GregorianCalendar();
		
		newCal.set(Calendar.YEAR, datetime[0]+2000);
		newCal.set(Calendar.MONTH, datetime[1]);
		newCal.set(Calendar.DAY_OF_MONTH, datetime[2]);
		newCal.set(Calendar.HOUR_OF_DAY, datetime[3]);
		newCal.set(Calendar.MINUTE, datetime[4]);
		newCal.set(Calendar.SECOND, datetime[5]);
		oldCal.set(Calendar.YEAR, datetime[6]+2000);
		oldCal.set(Calendar.MONTH, datetime[7]);
		oldCal.set(Calendar.DAY_OF_MONTH, datetime[8]);
		oldCal.set(Calendar.HOUR_OF_DAY, datetime[9]);
		oldCal.set(Calendar.MINUTE, datetime[10]);
		oldCal.set(Calendar.SECOND, datetime[11]);
		
        final Pair<Calendar, Calendar> pair = new Pair<Calendar, Calendar>(newCal, oldCal);	

		return pair;
	}

	/**
	 * Gated wrapper around setDateTime(); the ungated _setDateTime() writes the same twelve bytes.
	 */
	@API(API.SCOPE.PRIVATE)
	public boolean __setDateTime(Calendar cal) {
		Catlog.TRACE_CALL(cal);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		return setDateTime(cal);
	}

	/**
	 * Decodes five ints from the twenty-byte statistics record at offsets 0, 4, 8, 12 and 16; only
	 * the first is divided by 1.6 and truncated, so a raw 16000 becomes 10000.
	 */
	@API(API.SCOPE.PRIVATE)
	public Usage __getUsage() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] usage = super.read(m_CharStatistics);
		Usage result = null;
		if(usage == null) return result;
		Catlog.ASSERT(usage.length == 20, "usage.length ("+usage.length+") != 20");
		final int wake = (int)(Utils.bytesToInt(usage, 0) / 1.6);
		final int vibrate = Utils.bytesToInt(usage, 4);
		final int light = Utils.bytesToInt(usage, 8);
		final int conn = Utils.bytesToInt(usage, 12);
		final int adv = Utils.bytesToInt(usage, 16);
		result = new Usage(wake, vibrate, light, conn, adv);
		return result;
	}

	/**
	 * Writes twenty zero bytes over the statistics record.
	 */
	@API(API.SCOPE.PRIVATE)
	public boolean __resetUsage() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] command = new byte[20];
		return super.write(m_CharStatistics, command);
	}

	/**
	 * Ten bytes: level in byte 0, a timestamp in 1 to 6 (year minus 2000, zero-based month), a
	 * little-endian count in 7 and 8, and status in 9. Example: 0x2C, 0x01 in bytes 7 and 8 give
	 * 300. This method has no access gate.
	 */
	@API(API.SCOPE.PRIVATE)
	public BatteryInfo __getBatteryInfo() {
		Catlog.TRACE_CALL();

		final byte[] batteryInfo = super.read(m_CharBattery);
		BatteryInfo info = null;
		if(batteryInfo == null || batteryInfo.length <= 0) return info;
		Catlog.ASSERT(batteryInfo.length == 10, "batteryInfo.length ("+batteryInfo.length+") != 10");
		final int level = (int)batteryInfo[0];
		final Calendar recharged = new GregorianCalendar();
		recharged.set(Calendar.YEAR, batteryInfo[1]+2000);
		recharged.set(Calendar.MONTH, batteryInfo[2]);
		recharged.set(Calendar.DAY_OF_MONTH, batteryInfo[3]);
		recharged.set(Calendar.HOUR_OF_DAY, batteryInfo[4]);
		recharged.set(Calendar.MINUTE, batteryInfo[5]);
		recharged.set(Calendar.SECOND, batteryInfo[6]);
		final int chargingTimes = ((batteryInfo[7] & 0xFF) | ((batteryInfo[8] & 0xFF) << 8)) & 0xFFFF;
		final int status = (int)batteryInfo[9];		
		info = new BatteryInfo(level, recharged, chargingTimes, status);
		return info;
	}

	@API(API.SCOPE.PRIVATE)
	public boolean __resetBatteryInfo() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		return true;
	}

	/**
	 * Six unsigned little-endian 16-bit values in a twelve-byte record, read in field order; bytes
	 * 0x18, 0x00 give 24. A failed read returns null.
	 */
	@API(API.SCOPE.PRIVATE)
	public LEParams __getLEParams() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] params = super.read(m_CharLEParams);
		LEParams result = null;
		if(params == null) return result;		
		Catlog.ASSERT(params.length == 12, "params.length ("+params.length+") != 12");
		final int connIntMin = ((params[0] & 0xFF) | ((params[1] & 0xFF) << 8)) & 0xFFFF;
		final int connIntMax = ((params[2] & 0xFF) | ((params[3] & 0xFF) << 8)) & 0xFFFF;
		final int latency = ((params[4] & 0xFF) | ((params[5] & 0xFF) << 8)) & 0xFFFF;
		final int timeout = ((params[6]	& 0xFF) | ((params[7] & 0xFF) << 8)) & 0xFFFF;
		final int connInt = ((params[8] & 0xFF) | ((params[9] & 0xFF) << 8)) & 0xFFFF;
		final int advInt = ((params[10] & 0xFF) | ((params[11] & 0xFF) << 8)) & 0xFFFF;
		result = new LEParams(connIntMin, connIntMax, latency, timeout, connInt, advInt);
		return result;
	}

	@API(API.SCOPE.PRIVATE)
	public boolean __setLEParams(int connIntMin, int connIntMax, int latency, int timeout, int advInt) {
		Catlog.TRACE_CALL(connIntMin, connIntMax, latency, timeout, advInt);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] command = {
				
		};
		return super.write(m_CharLEParams, command);
	}

	@API(API.SCOPE.PRIVATE)
	public boolean __factoryReset() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] command = {
				
		};  
		return super.write(m_CharControlPoint, command);
	}
	
	@API(API.SCOPE.PRIVATE)
	public boolean __reboot() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		final byte[] command = {
				
		};
		return super.write(m_CharControlPoint, command);
	}


	//----------------------------------- TEST COMMANDS -------------------------------------------
	
	private static final byte TEST_REMOTE_DISCONNECT = 0x01;
	/**
	 * Test opcodes; each is the first byte written to the test characteristic.
	 */
	private static final byte TEST_SELFTEST = 0x02;
	private static final byte TEST_NOTIFICATION = 0x03;
	private static final byte TEST_WRITE_MD5 = 0x04;
	private static final byte TEST_NOTIFY_WHEN_DISCONNECT = 0x05;
	private static final byte TEST_KEEP_CONNECTION_ALIVE = 0x06;
	private static final byte TEST_CONTROL_MOTOR = 0x30;
	private static final byte TEST_CONTROL_LED = 0x31;

	private static void _______________TEST_API_______________() {}
	@API(API.SCOPE.TEST)
	public boolean __remoteDisconnect() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		return super.write(m_CharTest, new byte[] {

		});
	}
	
	/**
	 * This method has no access gate; it writes the single self-test opcode 0x02.
	 */
	@API(API.SCOPE.TEST)
	public boolean __selfTest() {
		Catlog.TRACE_CALL();
		return super.write(m_CharTest, new byte[] {
				TEST_SELFTEST
		});
	}

	/**
	 * Two bytes: opcode 0x03 and the value to report.
	 */
	@API(API.SCOPE.TEST)
	public boolean __testNotification(byte value) {
		Catlog.TRACE_CALL(value);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		return super.write(m_CharTest, new byte[] {
				TEST_NOTIFICATION, value
		});
	}

	@API(API.SCOPE.TEST)
	public boolean __enableNotifyOnDisconnect(boolean enable) {
		Catlog.TRACE_CALL(enable);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		boolean ret = super.write(m_CharTest, new byte[] {

		});
		return ret;
	}

	@API(API.SCOPE.TEST)
	public boolean __keepConnectionAlive() {
		Catlog.TRACE_CALL();
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		boolean ret = super.write(m_CharTest, new byte[] {

		});
		return ret;
	}

	/**
	 * Seventeen bytes: opcode 0x04 followed by the first sixteen digest bytes; a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	@API(API.SCOPE.TEST)
	public boolean __writeMD5(byte[] md5){
		Catlog.TRACE_CALL(md5);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		Catlog.ASSERT(md5.length == 16, "md5.length ("+md5.length+") != 16");
		final byte[] command = new byte[17];
		command[0] = (byte)TEST_WRITE_MD5;
		for(int i=0; i<16; i++) {
			command[i+1] = md5[i];
		}
		return super.write(m_CharTest, command);		
	}

	/**
	 * The command is the opcode plus the whole pattern, so a pattern of at most 19 bytes keeps it
	 * within the 20-byte size used elsewhere here.
	 */
	@API(API.SCOPE.TEST)
	public boolean __testMotor(byte[] pattern) {
		Catlog.TRACE_CALL(pattern);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		Catlog.ASSERT(pattern.length < 20, "pattern.length ("+pattern.length+") SHOULD < 20");
		final byte[] command = new byte[pattern.length + 1];
		command[0] = (byte)TEST_CONTROL_MOTOR;
		for(int i=0; i<pattern.length; i++) {
			command[i+1] = pattern[i];
		}
		return super.write(m_CharTest, command);
	}
	
	/**
	 * Ten bytes: opcode 0x31 followed by the first nine input bytes, read as three RGB triples; a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	@API(API.SCOPE.TEST)
	public boolean __testLED(byte[] rgbrgbrgb){
		Catlog.TRACE_CALL(rgbrgbrgb);
		if(LAMBDA != (MAGIC * MAGIC)) {
			throw new RuntimeException("UNAUTHORIZED API CALL");
		}
		Catlog.ASSERT(rgbrgbrgb.length == 9, ""+rgbrgbrgb.length+") != 9");
		final byte[] command = new byte[10];
		command[0] = (byte)TEST_CONTROL_LED;
		for(int i=0; i<9; i++) {
			command[i+1] = rgbrgbrgb[i];
		}
		return super.write(m_CharTest, command);
	}

	
	/**
	 * The image must hold at least 1060 bytes or an ArrayIndexOutOfBoundsException is thrown.
	 * Example: bytes 0x10, 0x20, 0x00, 0x01 at offsets 1056 to 1059 give 0x01002010.
	 */
	public static int getVersionCodeFromFwData(byte[] fwData) {
		// little-endian version code stored at offset 1056 of the firmware image
		return 
				((fwData[1056+3]&0xFF)<<24) 
				| ((fwData[1056+2]&0xFF)<<16) 
				| ((fwData[1056+1]&0xFF)<<8) 
				| (fwData[1056+0]&0xFF);
    }
	
	/**
	 * Puts the firmware progress back to the "no total yet" state, total -1 and progress 0, which
	 * sendFirmwareData() overwrites when it starts.
	 */
	public void resetFirmwareUpdatingProgress(){
		m_FirmwareUpdatingProgress.total = -1;
		m_FirmwareUpdatingProgress.progress = 0;
	}


	/**
	 * Ungated: sends only opcode 0x09 on the control point, unlike __factoryReset(), which must
	 * pass the access gate first.
	 */
	public boolean _factoryReset(){
		Debug.TRACE();
		Debug.i("", "_factoryReset");
		final byte[] command = {COMMAND_FACTORY_RESET
		};
		return super.write(m_CharControlPoint, command);
	}
	
	/**
	 * Ungated: sends only opcode 0x0C on the control point.
	 */
	public boolean _reboot(){
		Debug.TRACE();
		final byte[] command = {COMMAND_REBOOT
		};
		return super.write(m_CharControlPoint, command);
	}

	/**
	 * Calls BluetoothGatt's non-public refresh() by reflection on the superclass's m_Gatt; any
	 * failure, such as the method being absent, is printed and swallowed, so the caller gets no
	 * signal.
	 */
	@Override
	public void refreshGatt(){
		try {
			Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
			refresh.invoke(m_Gatt);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Ungated twin of __getDateTime() with the same twelve-byte layout and the same pair order; it
	 * checks the length with Debug.ASSERT_TRUE instead of Catlog.
	 */
	public Pair<Calendar, Calendar> _getDateTime() {
		Debug.TRACE();
		byte[] ret = super.read(m_CharDateTime);
		if(ret == null || ret.length == 0) return null;
		Debug.ASSERT_TRUE(ret.length == 12);
		final Calendar newCal = new GregorianCalendar();
		final Calendar oldCal = new GregorianCalendar();
		
		newCal.set(Calendar.YEAR, ret[0]+2000);
		newCal.set(Calendar.MONTH, ret[1]);
		newCal.set(Calendar.DAY_OF_MONTH, ret[2]);
		newCal.set(Calendar.HOUR_OF_DAY, ret[3]);
		newCal.set(Calendar.MINUTE, ret[4]);
		newCal.set(Calendar.SECOND, ret[5]);
		oldCal.set(Calendar.YEAR, ret[6]+2000);
		oldCal.set(Calendar.MONTH, ret[7]);
		oldCal.set(Calendar.DAY_OF_MONTH, ret[8]);
		oldCal.set(Calendar.HOUR_OF_DAY, ret[9]);
		oldCal.set(Calendar.MINUTE, ret[10]);
		oldCal.set(Calendar.SECOND, ret[11]);
		
        return new Pair<Calendar, Calendar>(newCal, oldCal);		
	}	

	/**
	 * Ungated twin of setDateTime(), building the same twelve-byte record.
	 */
	public boolean _setDateTime(Calendar cal) {
		Debug.TRACE();
		final byte year = (byte) (cal.get(Calendar.YEAR) - 2000);
		final byte month = (byte) cal.get(Calendar.MONTH);
		final byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
		final byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		final byte min = (byte) cal.get(Calendar.MINUTE);
		final byte sec = (byte) cal.get(Calendar.SECOND);
		final byte[] command = {
				year, month, day, hour, min, sec, 
				(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
		};
		return super.write(m_CharDateTime, command);
	}	
}
