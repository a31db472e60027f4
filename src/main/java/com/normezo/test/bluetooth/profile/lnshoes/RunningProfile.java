/*
 * Drives a Bluetooth LE peripheral through GattPeripheral. initCharacteristics looks up the
 * characteristics of the main and device-information services, subscribes to status and
 * realtime-step notifications, caches the device information and writes the clock. The other
 * public methods then read, write or subscribe to those stored characteristics, and status and
 * step notifications are handed to the listeners set by initCallbacks or
 * addRealtimeStepsChangedCallback. Firmware upgrades run on one background thread: upgradeFirmware
 * writes opcodes to the DFU control point and streams the file to the packet characteristic. It
 * blocks in waitNotify until the control point's notification callback stores the reply in
 * cptValue and wakes it by notifying on the control point object.
 */
package com.normezo.test.bluetooth.profile.lnshoes;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.ife.IRealtimeStepsChanged;
import com.normezo.test.bluetooth.profile.IFirmwareUpgradeCb;
import com.normezo.test.model.GeneralDeviceInfo;
import com.normezo.test.model.PnP;
import com.normezo.test.utils.API;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunningProfile extends GattPeripheral implements IRunningProfile {
	public static final byte SYNC_DATA_CMD_ERROR = 4;
	public static final byte SYNC_DATA_CMD_HEAD = 2;
	public static final byte SYNC_DATA_CMD_IN = 1;
	public static final byte SYNC_DATA_CMD_START = 3;
	public static final byte SYNC_DATA_CMD_STOP = 5;

	private String TAG = "RunningProfile";

	protected int m_ProfileState = 0;

	/**
	 * A single thread runs upgrades one at a time in submission order. This matters because
	 * cptValue is one shared field. The thread ends after a minute idle, so a discarded profile
	 * leaves none behind.
	 */
	private ExecutorService fixedThreadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private BluetoothGattCharacteristic m_CharTest = null;
	private BluetoothGattCharacteristic m_HardwareRevision = null;

	public RunningProfile(Context ctx, BluetoothDevice dv,
			IGattCallback.IConnectionStateChangeCallback csccb) {
		super(ctx, dv, csccb);
	}

	private IStatusChangeCallback m_StatusCB;

	/**
	 * Stores the status and step listeners used by the notifications registered in
	 * initCharacteristics; batteryCB is only checked by the assertion. Until this runs, status
	 * notifications are logged and dropped because m_StatusCB is null.
	 */
	public void initCallbacks(IStatusChangeCallback statusCB, IRealtimeStepsChanged stepsCB,
							  IBatteryChangeCallback batteryCB) {
		Catlog.TRACE_CALL(statusCB, stepsCB, batteryCB);
		Catlog.ASSERT(statusCB != null, "statusCB == null");
		Catlog.ASSERT(stepsCB != null, "stepsCB == null");
		Catlog.ASSERT(batteryCB != null, "batteryCB == null");

		m_StatusCB = statusCB;
		mRtStepsCB = stepsCB;
	}

	/**
	 * Returns false at the first required service or characteristic that is missing, or at the
	 * first failed subscription, leaving the fields found so far set; serial number and PnP ID may
	 * be absent. On success the result is that of the final clock write, so a failed write also
	 * makes setup fail.
	 */
	@SuppressLint("NewApi")
	@Override
	protected boolean initCharacteristics() {
		boolean ret = false;
		Log.i(TAG, "initCharacteristics");

		BluetoothGattService serviceMili = getService(UUID_SERVICE_MILI_SERVICE);
		// Logs the UUID of every characteristic in every discovered service before any check, so a
		// failed lookup can be compared with what the device offers.
		for (BluetoothGattService gattService : m_Gatt.getServices()) {
			for (BluetoothGattCharacteristic temp : gattService.getCharacteristics()) {
				Log.i(TAG, "Characteristic : " + temp.getUuid());
			}
		}
		Debug.ASSERT_NOT_NULL(serviceMili);
		if (serviceMili == null) {
			Log.i(TAG, "UUID_SERVICE_MILI_SERVICE is null");
			return false;
		}

		m_CharDateTime = serviceMili.getCharacteristic(UUID_CHARACTERISTIC_DATE_TIME);
		Debug.ASSERT_NOT_NULL(m_CharDateTime);
		if (m_CharDateTime == null) {
			Log.i(TAG, "UUID_CHARACTERISTIC_DATE_TIME is null");
			return false;
		}

		m_CharRealtimeSteps = serviceMili.getCharacteristic(UUID_CHARACTERISTIC_REALTIME_STEPS);
		Debug.ASSERT_NOT_NULL(m_CharRealtimeSteps);
		if (m_CharRealtimeSteps == null) {
			Debug.i(TAG, "UUID_CHARACTERISTIC_REALTIME_STEPS is null");
			return false;
		}

		m_CharTest = serviceMili.getCharacteristic(UUID_CHARACTERISTIC_TEST);
		Catlog.ASSERT(m_CharTest != null, "m_CharTest == null");
		if (m_CharTest == null) {
			Log.i(TAG, "UUID_CHARACTERISTIC_TEST is null");
			return false;
		}
		Catlog.ASSERT((m_CharTest.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0, "m_CharTest: NO PROPERTY_WRITE");
		Log.i(TAG, "m_CharTest: NO PROPERTY_WRITE");

		{
			// Each byte notified on the test characteristic is mapped to a STATUS and passed to
			// m_StatusCB; __selfTest writes to this same characteristic.
			boolean ret1 = registerNotification(m_CharTest, new IGattCallback.INotifyCallback() {
				public void notify(byte[] value) {
					Debug.i(TAG, "value = " + (value[0] & 0xff)  + ", value[0] = " + value[0]);
					Catlog.ASSERT(value.length == 1, "value.length (" + value.length + ") != 1");
					int intVal = value[0] & 0xff;
					// When the byte contains every bit of SELF_TEST_RESULT, the status becomes
					// SELF_TEST_RESULT whatever the other bits are; the listener still receives
					// the raw byte array and can read them there.
					if ((value[0] & STATUS.SELF_TEST_RESULT.value()) == STATUS.SELF_TEST_RESULT.value())
						intVal = STATUS.SELF_TEST_RESULT.value();
					Debug.i(TAG, "value = " + intVal);
					STATUS status = STATUS.of(intVal);
					Catlog.INFO("==============================================================");
					Catlog.INFO("========== NOTIFICATION STATUS CHANGED :" + status + "==========");
					Catlog.INFO("==============================================================");

					Catlog.ASSERT(m_StatusCB != null, "m_StatusCB == null");
					Log.i(TAG, "IRunningProfile.STATUS" + " : " + status);
					if (m_StatusCB != null)
						m_StatusCB.onChanged(status, value);
				}
			});
			Catlog.ASSERT(ret1, "registerNotification()");
			Log.i(TAG, "registerNotification  m_CharTest" + " success : " + ret1);
			if(!ret1){
				return false;
			}else{
				// Subscribed only after the status subscription succeeded; each notification is
				// decoded as a step count and passed to mRtStepsCB if one is set.
				ret1 = registerNotification(m_CharRealtimeSteps, new IGattCallback.INotifyCallback() {
					@Override
					public void notify(byte[] value) {

						Debug.fi(TAG,"realtime steps:"+GattUtils.bytesToHexString(value));
						if(mRtStepsCB!=null){
							// Four bytes, least significant first: 0x10 0x27 0x00 0x00 gives
							// 0x2710, which is 10000 steps.
							mRtStepsCB.onNewSteps((value[0]&0xff)|((value[1]&0xff)<<8)|((value[2]&0xff)<<16)|((value[3]&0xff)<<24));
						}

					}
				});
				Log.i(TAG, "registerNotification  m_CharRealtimeSteps" + " success : " + ret1);
				if(!ret1){
					return false;
				}else{

					// The activity data, control point and sensor data characteristics found here
					// are the ones the later register, unregister and command methods use, so
					// those methods depend on setup having got this far.
					m_CharActivityDataControl = serviceMili.getCharacteristic(UUID_CHARACTERISTIC_ACTIVITY_DATA_CONTROL_POINT);
					Debug.ASSERT_NOT_NULL(m_CharActivityDataControl);
					if (m_CharActivityDataControl == null) {
						Log.i(TAG, "UUID_CHARACTERISTIC_ACTIVITY_DATA_CONTROL_POINT "
								+ " is null");
						return false;
					}

					m_CharActivityData = serviceMili.getCharacteristic(UUID_CHARACTERISTIC_ACTIVITY_DATA);
					Debug.ASSERT_NOT_NULL(m_CharActivityData);
					if (m_CharActivityData == null) {
						Log.i(TAG, "UUID_CHARACTERISTIC_ACTIVITY_DATA_CONTROL_POINT "
								+ " is null");
						return false;
					}

					m_CharSensorData = serviceMili.getCharacteristic(UUID_CHARACTERISTIC_SENSOR_DATA);
					Debug.ASSERT_NOT_NULL(m_CharSensorData);
					if (m_CharSensorData == null) {
						Log.i(TAG, "UUID_CHARACTERISTIC_SENSOR_DATA "
								+ " is null");
						return false;
					}

					BluetoothGattService deviceService = getService(UUID_SERVICE_DEVICE_SERVICE);
					Debug.ASSERT_NOT_NULL(deviceService);
					if(deviceService==null){
						Log.i(TAG, "UUID_SERVICE_DEVICE_SERVICE "
								+ " is null");
						return false;
					}
					m_charDeviceSoftwareRevision = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION);
					Debug.ASSERT_NOT_NULL(m_charDeviceSoftwareRevision);
					if(m_charDeviceSoftwareRevision==null){
						Log.i(TAG, "UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION "
								+ " is null");
						return false;

					}
					m_charDeviceHardwareRevision = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION);
					Debug.ASSERT_NOT_NULL(m_charDeviceHardwareRevision);
					if(m_charDeviceHardwareRevision==null){
						Log.i(TAG, "UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION "
								+ " is null");
						return false;
					}

					m_charDeviceSystemId = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID);
					Debug.ASSERT_NOT_NULL(m_charDeviceSystemId);
					if(m_charDeviceSystemId==null){
						Log.i(TAG, "UUID_CHARACTERISTIC_DEVICE_SYSTEM_ID "
								+ " is null");
						return false;
					}

					// Serial number and PnP ID are optional: a missing one is logged and left
					// null, and getDeviceInfo skips it.
					m_charDeviceSerialNumber = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER);
					if(m_charDeviceSerialNumber==null){
						Log.i(TAG,"UUID_CHARACTERISTIC_DEVICE_SERIAL_NUMBER is null");
					}
					Debug.ASSERT_NOT_NULL(m_charDeviceSerialNumber);

					m_charDevicePnpId = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_PNP_ID);
					if (m_charDevicePnpId == null) {
						Log.i(TAG,"UUID_CHARACTERISTIC_DEVICE_PNP_ID is null ");
					}
					Debug.ASSERT_NOT_NULL(m_charDevicePnpId);

					// Reads the device information once over GATT and keeps it for
					// getCachedDeviceInfo.
					mDeviceInfo = getDeviceInfo();
					Debug.fi(TAG,"deviceInfo:"+mDeviceInfo);

					// Takes the current local date and time and replaces only the year with 1970;
					// month, day and time of day keep their current values.
					Calendar dateTime = Calendar.getInstance();
					dateTime.set(Calendar.YEAR,1970);
					ret = setDateTime(dateTime);

					Log.i(TAG, "initCharacteristics success ========== " + ret);
					return ret;
				}

			}
		}
	}

	@API(API.SCOPE.TEST)
	public boolean __selfTest() {
		Catlog.TRACE_CALL();

		// Only reports whether the write of byte 2 succeeded; any reply the device sends on this
		// characteristic arrives through the status notification and reaches m_StatusCB.
		return write(m_CharTest, new byte[] { 2 });
	}
	/**
	 * Replaces the single steps listener also set by initCallbacks; the step notification reads
	 * the field at each call, so the new listener takes effect at once.
	 */
	public void addRealtimeStepsChangedCallback(IRealtimeStepsChanged cb){
		this.mRtStepsCB = cb;	
	}
	/////////////////////////////////////
	// To get realtime steps.
	public int getRealtimeSteps(){
		// A synchronous read decoded like the step notification, least significant byte first; -1
		// means the read failed or did not return exactly four bytes.
		int steps = -1;
		
		byte[] values = read(m_CharRealtimeSteps);
		if(values!=null&&values.length==4){
			steps = (values[0]&0xff)|((values[1]&0xff)<<8)|((values[2]&0xff)<<16)|((values[3]&0xff)<<24);
		}else{
			Debug.fi(TAG,"getRealtimeSteps return error!");
			steps = -1;
		}
		
		return steps;
	} 
		
	/////////////////////////////////////
	// DateTime proc.

	private BluetoothGattCharacteristic m_CharDateTime = null;
	private BluetoothGattCharacteristic m_CharRealtimeSteps = null;
	
	/**
	 * This function set the date and time of the device.
	 * 
	 * @param dt
	 *            : the new date of the device.
	 * 
	 * @return true : success to set date and time. false : failed to set date
	 *         and time.
	 */
	public boolean setDateTime(Calendar dt) {
		Debug.TRACE();
		short year = (short)dt.get(Calendar.YEAR);
		// Calendar months count from 0 and the device's from 1, so January is sent as 1;
		// getDateTime subtracts the 1 again.
		byte month = (byte)(dt.get(Calendar.MONTH)+1);
		byte day = (byte) dt.get(Calendar.DAY_OF_MONTH);
		byte hour = (byte) dt.get(Calendar.HOUR_OF_DAY);
		byte minute = (byte) dt.get(Calendar.MINUTE);
		byte second = (byte) dt.get(Calendar.SECOND);
		// Calendar numbers the week from Sunday as 1 to Saturday as 7, and that value is sent
		// unchanged.
		byte dayOfWeek = (byte)dt.get(Calendar.DAY_OF_WEEK);
		byte[] yearBuf = new byte[2];
		GattUtils.writeLE(yearBuf,0,year);
		Debug.fi(TAG,"set date:"+dt.getTime().toString());
		Debug.fi(TAG,"year:"+year+",month:"+month+",day:"+day+",hour:"+hour+",min:"+minute+",sec:"+second);
		// Ten bytes: year low byte then high byte (1970 is 0x07B2, sent as 0xB2 0x07), then month,
		// day, hour, minute, second, day of week and two zero bytes; getDateTime expects the same
		// length and byte order.
		return write(m_CharDateTime, new byte[] { yearBuf[0],yearBuf[1], month, day, hour, minute, second,dayOfWeek,0x0,0x0});
	}

	/**
	 * To Get the date and time of the device.
	 * 
	 * @return the date and time of the device.
	 */
	
	public Calendar getDateTime() {
		Debug.TRACE();
		// Null when the read fails or does not return exactly ten bytes. The returned calendar
		// starts at the current instant in the default time zone and only year to second are
		// overwritten, so its milliseconds are the phone's; the day-of-week byte and the last two
		// bytes are ignored.
		byte[] data = read(m_CharDateTime);
		if (data == null || data.length!=10){
			return null;
		} 
		Debug.ASSERT_TRUE(data.length == 10);
		Calendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, (data[1]&0xFF)<<8| (data[0]&0xFF));
		c.set(Calendar.MONTH, data[2] - 1);
		c.set(Calendar.DAY_OF_MONTH, data[3]);
		c.set(Calendar.HOUR_OF_DAY, data[4]);
		c.set(Calendar.MINUTE, data[5]);
		c.set(Calendar.SECOND, data[6]);
		return c;
	}

	
// To register/unregister notifications for the sensor data value changes.
	private BluetoothGattCharacteristic m_CharSensorData = null;

	/**
	 * Notifications arrive only after this subscription; whether the device sends sensor data is
	 * switched separately by enableGetSensorData.
	 */
	public boolean registerSensorDataNotification(
			IGattCallback.INotifyCallback cb) {
		return registerNotification(m_CharSensorData, cb);
	}

	public boolean unRegisterSensorDataNotification() {
		return unregisterNotification(m_CharSensorData);
	}

	/**
	 * Writes a single byte, 1 to enable and 0 to disable.
	 */
	public boolean enableGetSensorData(boolean enable){
		return write(m_CharSensorData,new byte[]{(byte)(enable?1:0)});
	}
//For device information
	private BluetoothGattCharacteristic m_charDeviceSoftwareRevision = null;
	private BluetoothGattCharacteristic m_charDeviceHardwareRevision = null;
	private BluetoothGattCharacteristic m_charDeviceSerialNumber = null;
	private BluetoothGattCharacteristic m_charDeviceSystemId = null;
	private BluetoothGattCharacteristic m_charDevicePnpId = null;

	private GeneralDeviceInfo mDeviceInfo = null;

	/**
	 * Returns the information read during initCharacteristics without any GATT traffic; null until
	 * initCharacteristics has reached that step.
	 */
	public GeneralDeviceInfo getCachedDeviceInfo() {
		return mDeviceInfo;
	}

	/**
	 * Each field is filled only when its read succeeds with an acceptable length, so one failed
	 * read leaves that field at its default instead of failing the whole call.
	 */
	public GeneralDeviceInfo getDeviceInfo(){
		GeneralDeviceInfo deviceInfo = new GeneralDeviceInfo();
		byte[] bytes = read(m_charDeviceSoftwareRevision);
		// Only the first six bytes become the firmware revision, and a reply shorter than six
		// bytes leaves it unset. Bytes become characters with the platform default charset.
		if (bytes!=null&&bytes.length >= 6) {
			Debug.i(TAG, "revision : " + GattUtils.bytesToHexString(bytes));
			byte[] values = new byte[6];
			System.arraycopy(bytes,0,values,0,values.length);
			deviceInfo.firmwareRevision=new String(values);
		}

		bytes = read(m_charDeviceHardwareRevision);
		if (bytes!=null) {
			deviceInfo.hardwareRevision = new String(bytes);
			Debug.i(TAG, "hardwareRevision : " + deviceInfo.hardwareRevision);
		}

		bytes = read(m_charDeviceSystemId);
		// The eight System ID bytes become sixteen upper-case hex digits in received order; %02X
		// on a byte prints a negative value as its unsigned two digits, so 0xA1 gives A1.
		if (bytes!=null&&bytes.length==8) {
			deviceInfo.deviceID = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
					bytes[0],bytes[1],bytes[2],bytes[3],bytes[4],bytes[5],bytes[6],bytes[7]);
		}
		// Guarded because initCharacteristics lets this characteristic be missing.
		if(m_charDeviceSerialNumber !=null) {
			bytes = read(m_charDeviceSerialNumber);
			if (bytes != null && bytes.length > 0) {
				deviceInfo.serialNumber = new String(bytes);
			}
		}

		if(m_charDevicePnpId!=null) {
			bytes = read(m_charDevicePnpId);
			// Seven bytes: the first is companyId, then vendorId, productId and productVersion as
			// 16-bit values low byte first, so 0x34 0x12 in bytes 1 and 2 give vendorId 0x1234.
			if (bytes != null && bytes.length == 7) {
				Debug.i(TAG, "pnp id:" + GattUtils.bytesToHexString(bytes));
				PnP pnp = new PnP();
				pnp.companyId = (bytes[0] & 0xff);
				pnp.vendorId = (bytes[1] & 0xff) | ((bytes[2] & 0xff) << 8);
				pnp.productId = (bytes[3] & 0xff) | ((bytes[4] & 0xff) << 8);
				pnp.productVersion = (bytes[5] & 0xff) | ((bytes[6] & 0xff) << 8);
				deviceInfo.pnp = pnp;
			}
		}

		Debug.fi(TAG,"device info:"+deviceInfo);
		return deviceInfo;
	}

	// real time steps callback;
	private IRealtimeStepsChanged mRtStepsCB = null;

	// For the activity data interface.

	private BluetoothGattCharacteristic m_CharActivityData = null;
	private BluetoothGattCharacteristic m_CharActivityDataControl = null;

	/**
	 * Writes the single command byte to the activity data control point; replies the device sends
	 * arrive through the callback given to registerDataControlNotification.
	 */
	public boolean sendDataControlCommand(byte cmd){
		return write(m_CharActivityDataControl,new byte[]{cmd});
	}

	public boolean registerDataControlNotification(IGattCallback.INotifyCallback notify){
		return registerNotification(m_CharActivityDataControl,notify);
	}

	public boolean unRegisterDataControlNotification(){
		return unregisterNotification(m_CharActivityDataControl);
	}

	public boolean registerDataNotification(IGattCallback.INotifyCallback notify){
		return registerNotification(m_CharActivityData,notify);
	}

	public boolean unRegisterDataNotification(){
		return unregisterNotification(m_CharActivityData);
	}

	/**
	 * Returns at once; the upgrade runs on fixedThreadPool and pcb is called on that thread, with
	 * onStart(0) first and onStop with the result of upgradeFirmware last.
	 */
	public void runFwUpgradeTask(final String path,final IFirmwareUpgradeCb pcb){

		Debug.i(TAG,"runFwUpgradeTask");
		fixedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if(pcb!=null){
					pcb.onStart(0);
				}
				try {
					// Waits one second before the upgrade starts; an interrupt only ends the wait
					// early and the upgrade still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int errorCode = upgradeFirmware(path,pcb);
				if(pcb!=null){
					pcb.onStop(errorCode);
				}
			}
		});
	}

	/**
	 * Latest control-point reply. The notification callback in upgradeFirmware sets it, and the
	 * upgrade sets it to null before each command so that a later non-null value is taken as that
	 * command's reply.
	 */
	private byte[] cptValue = null;
	/**
	 * Returns FW_ERROR_NONE only after the device confirmed init, transfer, CRC and restart, each
	 * reply being 16, then the opcode sent, then 1. A missing service, a wrong or missing reply, a
	 * failed data write or an exception gives FW_ERROR_OTHER. It blocks up to ten seconds per
	 * reply; runFwUpgradeTask calls it on a background thread.
	 */
	public int upgradeFirmware(String path,final IFirmwareUpgradeCb pcb){
		final int errorCode = IFirmwareUpgradeCb.FW_ERROR_NONE;
		final int errorNo = IFirmwareUpgradeCb.FW_ERROR_OTHER;
		final int pageSize = 2000;
		// 0xFFFF is the seed of the running CRC16 that each packet extends and that the finalize
		// and cancel packets send.
		final int invalidCrc = 65535;
		final int soDfuTimeoutMS = 10000;
		// Reset crc and error code
		int realCRC = invalidCrc;
		int nCode = errorCode;

		// Get the DFU service
		BluetoothGattService dfu = getService(UUID_SERVICE_DFU_SERVICE);
		if (dfu == null) {
			Debug.i(TAG,"service dfu is null!!!");
			nCode = errorNo;
		}
		else
		{
			// Enable DFU service notifications for the control point
			final BluetoothGattCharacteristic cpt = dfu
					.getCharacteristic(UUID_CHARACTERISTIC_CPT);
			BluetoothGattCharacteristic dataPoint = dfu
					.getCharacteristic(UUID_CHARACTERISTIC_PKT);
			if ( cpt == null || dataPoint == null ) {
				Debug.i(TAG, "BluetoothGattCharacteristic cpt or pkt is null!!!");
				nCode = errorNo;
			}
			else if (!registerNotification(cpt,new IGattCallback.INotifyCallback() {
				@Override
				public void notify(byte[] value) {
					// Stores the reply, then wakes a thread in waitNotify by notifying under the
					// same cpt lock that waitNotify holds while it checks cptValue.
					cptValue = value;
					Debug.i(TAG, "cpt response: "+GattUtils.bytesToHexString(cptValue));
					synchronized (cpt) {
						cpt.notify();
					}

				}
			})) {
				Debug.i(TAG, "Fail subscribe to DFU control point!");
				nCode = errorNo;

			}else{
				// Input stream and file data
				BufferedInputStream fw = null;
				try {

					File file = new File(path);
					int fileSize = (int) file.length();
					fw = new BufferedInputStream(new FileInputStream(file));

					// Set up init packet and transfer mode on the device
					final BluetoothGattCharacteristic pkt = dataPoint;
					final int initLen = 1; // init length always 1
					// Init command layout: initLen 1 in the low byte, which the expected reply 16
					// 1 1 echoes, and the file size in the upper 24 bits; a 0x012345-byte file
					// gives 0x01234501, written low byte first as 01 45 23 01.
					final int initHdr = fileSize << 8 | initLen;
					byte[] npw = new byte[] { 0, 0, 0, 0 };
					GattUtils.writeLE(npw, 0, initHdr);
					// Recomputes the size from the header so progress uses the value the device
					// was told; for files under 2^23 bytes it equals file.length().
					fileSize = initHdr >> 8;
					// We start the transfer with setting the DFU mode to init packet
					cptValue = null; // clear latest data on BLE comms interface
					// cptValue was cleared just before, so a reply arriving during the write is
					// kept and the wait is skipped; otherwise the thread waits up to
					// soDfuTimeoutMS.
					write(cpt, npw);
					if (cptValue == null) waitNotify(cpt,soDfuTimeoutMS);

					if (cptValue != null && cptValue.length >= 3 &&
							cptValue[0] == 16 &&
							cptValue[1] == 1 &&
							cptValue[2] == 1) {
						// Cleared before opcode 3; its reply, 16 3 1, is only checked at end of
						// file, after the last packet.
						cptValue = null;
						// Switch the device to data transfer
						if (!write(cpt, new byte[] { 3 })) {
							Debug.fi(TAG, "write DFU_OPCODE_TRANSFER failed!!!");
							nCode = errorNo;
						} else {
							// Upload in 2000 byte pages, with a dummy write between pages
							// to clear the GKI buffer on the receiving side
							long transferTime = 0;

							int packetOffset = 0;
							byte[] arr = new byte[20]; // data packets are at most 20 bytes
							if(pcb!=null){
								// setMax and report both count bytes, so the listener's maximum
								// and its progress use the same unit.
								pcb.setMax(fileSize);
								Debug.i(TAG,"setmax");
							}

							int cnt = 0;
							int report = 0;
							int sum = 0;
							Debug.fi(TAG, "Device firmware: " + path + ", " + fileSize + " bytes");
							transferTime = System.currentTimeMillis();
							for (;;) {
								// cnt totals the bytes sent since the last dummy write; with
								// 20-byte packets it reaches 2000 at the start of the 101st pass,
								// which triggers the dummy write of opcode 0 and resets it.
								cnt += packetOffset;

								if (cnt > pageSize - 1) {
									cnt = 0;
									Debug.i(TAG, "Insert write request to clear GKI buffer!");
									if (write(cpt,new byte[] { 0 }) == false) {
										Debug.i(TAG, "write DFU_OPCODE_DUMMY failed!!!");
										stopTransfer(cpt,realCRC);
										nCode = errorNo;
										break;
									}
								}

								// read returns -1 at end of file, which ends the loop through the
								// branch below.
								packetOffset = fw.read(arr, 0, arr.length);
								if (packetOffset < 1) {
									// End of file: wait for the device to confirm the received data
									if (cptValue == null) waitNotify(cpt,soDfuTimeoutMS);
									// Passes only on the reply 16 3 1 to the earlier opcode 3;
									// anything else, including a timeout that leaves cptValue
									// null, cancels through stopTransfer.
									if (cptValue != null && cptValue.length >= 3 &&
											cptValue[0] == 16 &&
											cptValue[1] == 3 &&
											cptValue[2] == 1) {

										// Bytes divided by milliseconds, which is roughly
										// kilobytes per second: 200000 bytes in 40000 ms logs 5.0.
										Debug.fi(
												TAG,
												String.format(
														"DFU transfer rate: %.1f KBps",
														((float) fileSize)
																/ (float) (System
																.currentTimeMillis() - transferTime)));

										// Now send the final head with the firmware CRC
										byte[] finalize = new byte[3];
										// Opcode 4 followed by the CRC low byte first, the same
										// layout stopTransfer sends; a CRC of 0xABCD is sent as 04
										// CD AB.
										finalize[0] = 4;
										GattUtils.writeLE(finalize, 1, (short) (realCRC & 0xFFFF));

										// Clear data on interface
										cptValue = null;
										write(cpt,finalize);

										// Wait for the response to the head command
										if(cptValue==null) waitNotify(cpt,soDfuTimeoutMS);
										if (cptValue != null && cptValue.length >= 3
												&& cptValue[0] == 16
												&& cptValue[1] == 4
												&& cptValue[2] == 1) {

											if (nCode == errorCode) {
												Debug.fi(TAG,"reboot..................");

												// Cleared before opcode 5 so only its own reply, 16
												// 5 1, counts as confirming the restart.
												cptValue = null; // clear latest data on BLE comms interface
												// Restart into app
												if(write(cpt,new byte[] { 5 })==false){
													Debug.fi(TAG, "Fail to issue restart command!");
													nCode = errorNo;
												}
												else
												{
													if(cptValue==null) waitNotify(cpt,soDfuTimeoutMS);

													if(cptValue == null ||
															cptValue.length < 3||
															cptValue[0] != 16||
															cptValue[1] != 5 ||
															cptValue[2] != 1
														)
													{
														nCode = errorNo;
														Debug.fi(TAG, "Fail to wait restart command response!");
													}else{
														// Runs only after the restart reply 16 5 1; on this
														// successful path the finally block leaves the
														// control-point subscription in place.
														refreshGatt();
													}
												}
											}
										} else {
											Debug.fi(TAG,
													"Invalid response: "
															+ GattUtils.bytesToHexString(cptValue));
											Debug.fi(TAG, "Firmware CRC: "
													+ String.format("%04X", realCRC));
											nCode = errorNo;
										}
									} else {
										Debug.fi(
												TAG,
												"Invalid response: "
														+ GattUtils.bytesToHexString(cptValue));
										// Cancel transfer
										stopTransfer(cpt,realCRC);
										nCode = errorNo;
									}
									break;
								}

								// The CRC is extended with exactly the bytes read, before they are
								// written, so it covers every packet sent, including one whose
								// write then fails.
								realCRC = GattUtils.CRC16(realCRC, arr, 0, packetOffset);
								// Shrink the buffer for a short last packet
								if (packetOffset < arr.length) {
									// The packet written holds only the bytes read.
									byte[] last = new byte[packetOffset];
									System.arraycopy(arr, 0, last, 0, packetOffset);
									arr = last;
								}
								// A failed data write cancels the transfer with the CRC so far and
								// ends the loop with an error.
								if (!write(pkt, arr)) {
									Debug.i(TAG, "write firmware data failed!!!");
									stopTransfer(cpt,realCRC);
									nCode = errorNo;
									break;
								}

								sum += packetOffset;
								// Report progress once per percent
								if (report * fileSize < sum * 100) {
									report = sum * 100 / fileSize;
									Debug.i(TAG, "transfer sum:" + sum);
									if (pcb != null) {
										Debug.i(TAG, "report");
										pcb.report(sum);
									}
								}
							}
						}
					} else {
						Debug.fi(
								TAG,
								"Invalid response: "
										+ GattUtils.bytesToHexString(cptValue)+",lenght:"+(cptValue == null ? 0 : cptValue.length));
						nCode = errorNo;
					}

				} catch (Exception ex) {
					// Any exception, such as a missing or unreadable file or a read error, ends
					// the upgrade with errorNo; the finally block still runs.
					Debug.fi(TAG, "exception happend!!");
					nCode = errorNo;
				} finally {
					if (fw != null) {
						try {
							fw.close();
						} catch (IOException ex) {
							Debug.fi(TAG, "Fail to operate on the firmware file");
						}
					}
					// Only a failed upgrade drops the control-point subscription; nCode is already
					// final when this runs.
					if ((cpt != null) && (nCode != errorCode)) {
						// Turn off control point notifications when the upgrade failed
						unregisterNotification(cpt);
					}
				}
			}

		}
		return nCode;
	}

	/**
	 * Returns on notify, on timeout or on interrupt without saying which. Callers must check
	 * cptValue afterwards to tell a response from a timeout. It returns at once if cptValue is
	 * set: checked under the lock the notification takes, so a response that came after the
	 * caller's check is not waited for.
	 */
	public void waitNotify(BluetoothGattCharacteristic ch,int timeout){
		synchronized (ch) {
			try {
				if (cptValue == null) {
					// timeout is in milliseconds, as Object.wait takes it; the callers pass
					// soDfuTimeoutMS, ten seconds.
					ch.wait(timeout);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopTransfer(BluetoothGattCharacteristic cpt,int realCRC){
		// Opcode 4 plus the CRC so far, low byte first, written without waiting for or checking a
		// reply; the callers set their own error code afterwards.
		byte[] cancel = new byte[3];
		cancel[0] = 4;
		GattUtils.writeLE(cancel, 1, (short) (realCRC & 0xFFFF));
		write(cpt,cancel);
	}
}
