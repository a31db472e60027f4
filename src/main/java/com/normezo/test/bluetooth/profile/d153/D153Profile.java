/*
 * Drives a device that reports weight and impedance over GATT. init finds the ECF,
 * body-composition measurement, feature and version characteristics, subscribes to the ECF and
 * measurement characteristics, and caches the firmware version, hardware version and mode that the
 * getters return. Measurement notifications are parsed into BodyWeightAdvData for the measurement
 * callback. ECF notifications carry self-test results and replies to setMode. ECF commands need a
 * live connection and run on a ten-thread pool, and setMode blocks its worker until mFactoryResult
 * is filled and notifyNow wakes it. Firmware upgrades run on a single-thread pool, which sends the
 * image through a control-point characteristic and a packet characteristic in a fixed
 * request-and-reply sequence.
 */
package com.normezo.test.bluetooth.profile.d153;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.normezo.test.bluetooth.BleTask.BleCallBack;
import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.profile.FactoryBoolean;
import com.normezo.test.bluetooth.profile.IFirmwareUpgradeCb;
import com.normezo.test.bluetooth.profile.d156.BodyWeightAdvData;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;
import com.normezo.test.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the characteristics that initCharacteristics finds. Each command worker checks its
 * characteristic for null, so a command issued before init succeeds writes nothing.
 */
public class D153Profile extends GattPeripheral implements ID153Profile {

    private static final String TAG = "D153Profile";

    private BluetoothGattCharacteristic m_charDeviceVersion;
    private BluetoothGattCharacteristic m_charDeviceHardwareVersion;

    private BluetoothGattCharacteristic m_CharBodyComposition          = null;
    private BluetoothGattCharacteristic m_charWeightFeature            = null;
    private BluetoothGattCharacteristic m_CharECF                      = null;
    /**
     * This and the next field are set through initCallbacks. While either is null, the matching
     * notifications are logged and dropped.
     */
    private ISelftestCallback         m_selftestCB                     = null;
    private IMeasurementChangedCallback   m_measurementCB              = null;

    /**
     * Checked for non-null in the constructor, then told the outcome of each init call.
     */
    private final IGattCallback.IInitializationCallback m_InitCB;

    private ExecutorService fixedThreadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Ten threads mean the ECF commands below may run at the same time and in any order. The
     * upgrade pool above has one thread, so upgrades run one at a time in the order they were
     * submitted. Threads of both pools end after a minute idle, so a discarded profile leaves none
     * behind.
     */
    private ThreadPoolExecutor cmdThreadPool = new ThreadPoolExecutor(10, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static final String VERSION = "2.0.5.20140617";

    public D153Profile(final Context context, final BluetoothDevice device,
                       final IGattCallback.IConnectionStateChangeCallback connCB,
                       final IGattCallback.IInitializationCallback initCB) {
        super(context, device, connCB);

        Catlog.TRACE_CALL(context, device, connCB, initCB);
        Catlog.ASSERT(null != initCB,  "initCB == null");
        m_InitCB = initCB;
        // Without this, the ten core threads of cmdThreadPool would never time out, because the
        // keep-alive time applies only to threads above the core size.
        cmdThreadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * May be called before or after init. The notify handlers read these fields at each
     * notification, so a later call affects the next notification.
     */
    public void initCallbacks(ISelftestCallback selftestCb,
                              IMeasurementChangedCallback measureCb) {
        m_selftestCB   = selftestCb;
        m_measurementCB = measureCb;
    }

    @Override
    public final boolean init() {

        Catlog.TRACE_CALL();

        // Characteristics must be found first, because the version reads and getMode below read
        // the characteristics this call stores.
        boolean isSuccess = initCharacteristics();
        Catlog.ASSERT(isSuccess,   "initCharacteristics()");

        if(isSuccess) {
            mFwVersionStr = getFirmwareVersion();
            mHardwareVersionStr = getHardwareVersion();

            // getMode returns -1 only when the ECF characteristic is missing. Any other value
            // counts as success, including the 3 it returns for a short or failed read, and only
            // 0x0103 means user mode.
            int mode = getMode();
            isSuccess = (mode != -1);
            if(isSuccess) {
                mIsUserMode = (mode == UserMode);
            }
    	}

        // The init callback runs on the thread that called init, after the cached versions and the
        // mode are set.
        if (isSuccess) {
            Catlog.INFO("=================================================");
            Catlog.INFO("============= INITIALIZATION SUCCESS ============");
            Catlog.INFO("=================================================");
            if (m_InitCB != null)
               m_InitCB.onSuccess();
        } else {
            Catlog.ERROR("=================================================");
            Catlog.ERROR("============= INITIALIZATION FAILED =============");
            Catlog.ERROR("=================================================");
            if (m_InitCB != null)
               m_InitCB.onFailed();
        }

        return isSuccess;
    }

    /**
     * Walks the services in a fixed order and stops at the first missing piece. isSuccess is true
     * only when the ECF, measurement, feature and software revision characteristics all exist and
     * both notifications register.
     */
    @Override protected boolean initCharacteristics() {

        Catlog.TRACE_CALL();

        // service weight notification/indicate.
        boolean isSuccess = false;
        boolean ret = false;
        BluetoothGattService service = getService(UUID_SERVICE_WEIGHT_SERVICE);
        Catlog.ASSERT(null != service, "service == null");
        if(null != service)  {
        	m_CharECF = service.getCharacteristic(UUID_CHARACTERISTIC_ECF);
        	Catlog.ASSERT(m_CharECF != null,   "m_CharECF == null");
        	if(m_CharECF != null) {
	        	ret = registerNotification(m_CharECF, new IGattCallback.INotifyCallback() {

	                // Two five-byte payloads are recognised. 10 04 01 04 xx is a self-test result,
	                // and its last byte goes to the callback as 0 to 255. 10 06 0a 00 xx or 10 06
	                // 0b 00 xx answers setMode. Any other payload is only logged.
	                @Override public void notify(byte[] data) {
	                	Debug.i(TAG, "m_CharECF:" + GattUtils.bytesToHexString(data));
	                	if(data.length == 5 && data[0] == 0x10 &&
			        			data[1] == 0x04 && data[2] == 0x01 && data[3] == 0x04) {
	                		if (m_selftestCB != null) 
	            				m_selftestCB.onResult(data[4] & 0xff);
	            		}else if(data.length == 5 && data[0] == 0x10 && data[1] == 0x06 && 
	            				(data[2] == 0x0b || data[2] == 0x0a) && data[3] == 0x0) {
	            			// Stored before notifyNow so the woken setMode worker finds it. The
	            			// whole payload is kept so setMode can check the command echo and the
	            			// status byte.
	            			mFactoryResult.set(true);
	            			mFactoryResult.setData(data);
	            			notifyNow(m_CharECF);
	            		}
	                }
	           });
	        	
	            if (ret) {
	            	BluetoothGattService wsService = getService(UUID_SERVICE_BODY_COMPOSITION_SERVICE);
	                Catlog.ASSERT(wsService != null, "wsService == null");
	                if(wsService != null)  {
	                    m_CharBodyComposition = wsService.getCharacteristic(UUID_CHARACTERISTIC_BODY_COMPOSITION_MEASUREMENT);
	                    Catlog.ASSERT(m_CharBodyComposition != null, "m_CharBodyComposition == null");
	                    if(m_CharBodyComposition != null) {

	                    	m_charWeightFeature = wsService.getCharacteristic(UUID_CHARACTERISTIC_FEATURE);
	                    	Catlog.ASSERT(m_charWeightFeature != null, "m_charWeightFeature == null");
	                        if(m_charWeightFeature != null) {

	                        	BluetoothGattService deviceService = getService(UUID_SERVICE_WEIGHT_DEVICE_SERVICE);
	                        	Catlog.ASSERT(deviceService != null,"deviceService = null");
	                        	if(deviceService != null) {
	                                m_charDeviceVersion = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_SOFTWARE_REVISION);
	                                if(m_charDeviceVersion != null) {
	                                	// Not checked for null. A missing hardware revision leaves
	                                	// this null, init still succeeds, and getHardwareVersion
	                                	// returns an empty string.
	                                	m_charDeviceHardwareVersion = deviceService.getCharacteristic(UUID_CHARACTERISTIC_DEVICE_HARDWARE_REVISION);
	                                    ret = registerNotification(m_CharBodyComposition, new IGattCallback.INotifyCallback() {
	                                    @Override public void notify(byte[] data) {
	                                        Debug.i(TAG,    "--------------------------");
	                                        Debug.i(TAG,    "m_CharMeasurement:" + Utils.bytesToHexString(data));
	                                        Debug.i(TAG,    "--------------------------");
	                                        // The payload is parsed only when a listener is set. A
	                                        // payload under 13 bytes parses to null and is
	                                        // dropped.
	                                        if (m_measurementCB != null) {
	                                            final BodyWeightAdvData weightModel = parseWeightData(data);
	                                            if (weightModel != null)
	                                                m_measurementCB.onChanged(weightModel);
	                                        }
	                                    	 }
	                                	});
		                                isSuccess = ret;
		                                Catlog.ASSERT(ret, "registerNotification() m_CharMeasurement");
	                            	}
	                            }
	                        }
	                    }
	                  }
	                }
                }
        }
        return isSuccess;
    }
		
	/**
	 * Request processing.
	 */
	public void selfTest(final boolean startTest) {

        // When disconnected, nothing is queued and nothing is reported to the caller.
        if(!isConnected()) {
        	return;
        }

        cmdThreadPool.execute(new Runnable() {
            @Override public void run() {
                Catlog.TRACE_CALL();
                if (m_CharECF != null) {
                    // Sends opcode 0x04 with 0x01 to start or 0x04 otherwise, and ignores the
                    // write result. Any result comes back later through the ECF notification.
                    write(m_CharECF, new byte[]{ECF_COMMAND_SELF_TEST, (byte) (startTest ? 0x01 : 0x04)});
                }
            }
        });
    }
	
	public void setUnit(final byte unit) {

		 if(!isConnected()) {
	        	return;
	     }

        cmdThreadPool.execute(new Runnable() {
            @Override public void run() {
                Catlog.TRACE_CALL();
                if (m_CharECF != null) {
                    // Opcode 0x06, then sub-command 0x0004 low byte first (the value of
                    // ECF_COMMAND_EXTEND_SET_UNIT), then the unit byte exactly as the caller gave
                    // it.
                    write(m_CharECF, new byte[]{ECF_COMMAND_EXTEND, 0x04, 0x00, unit});
                }
            }
        });
	}
	
	public void calibration() { 
		
		 if(!isConnected()) {
	        	return;
	     }

        cmdThreadPool.execute(new Runnable() {
            @Override public void run() {
                Catlog.TRACE_CALL();
                if (m_CharECF != null) {
                	// Same layout with sub-command 0x0005 (the value of
                	// ECF_COMMAND_EXTEND_CALIBRATION) and a zero argument byte.
                	byte[] data = new byte[] {ECF_COMMAND_EXTEND, 0x05, 0x00, 0x00};
                	Debug.i(TAG, "calibration:" + GattUtils.bytesToHexString(data));
                    write(m_CharECF, data);
                }
            }
        });
	}
	
	
	/**
	 * The extended sub-command values below go out as bytes 1 and 2 after ECF_COMMAND_EXTEND, low
	 * byte first. UserMode is compared with the two little-endian bytes that getMode reads back.
	 */
	private static final byte ECF_COMMAND_EXTEND = 0x06;
	private static final byte ECF_COMMAND_SELF_TEST = 0x04;
	private static final short ECF_COMMAND_EXTEND_CALIBRATION = 0x0005;
    private static final short ECF_COMMAND_EXTEND_FACTORY_MODE = 0x000a;
    private static final short ECF_COMMAND_EXTEND_USER_MODE    = 0x000b;
                                              
    private static final short ECF_COMMAND_EXTEND_SET_UNIT = 0x0004;
	private static final short UserMode = 0x0103;

	/**
	 * Last payload from the DFU control point. Its notify handler writes it and upgradeFirmware
	 * reads it. It is cleared before each request so a stale reply is not taken for the new one.
	 */
	private byte[] cptValue = null;
	
	/**
	 * False until init reads the mode, so isFactoryMode reports true before then. After init it
	 * changes only on a successful setMode.
	 */
	private boolean mIsUserMode = false; 
	
	/**
	 * callBack must not be null. It always gets sendOnStartMessage and then exactly one
	 * sendOnFinishMessage. When disconnected, both are sent on the calling thread before
	 * returning.
	 */
	public void setMode(final boolean isFactory, final BleCallBack callBack) {
		if(!isConnected()) {
			callBack.sendOnStartMessage();
	     	callBack.sendOnFinishMessage(false);
        	return;
        }

		cmdThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				callBack.sendOnStartMessage();
				Catlog.TRACE_CALL();
				if(m_CharECF == null) {
					 callBack.sendOnFinishMessage(false);
					 return;
				}
				short mode =  isFactory ? ECF_COMMAND_EXTEND_FACTORY_MODE : ECF_COMMAND_EXTEND_USER_MODE;
				// Factory mode gives 06 0a 00 00, and user mode gives 06 0b 00 00.
				byte[] data = new byte[] { ECF_COMMAND_EXTEND, (byte) (mode & 0xff), (byte) ((mode >> 8) & 0xff),0};

				Debug.i(TAG,"setMode:"+ GattUtils.bytesToHexString(data));

				// Cleared before the write so only a reply to this command can pass the check
				// below. Skipping the wait when the reply has already arrived avoids blocking for
				// up to 5 seconds.
				mFactoryResult.clear();
				boolean ret = write(m_CharECF, data);
				if(!ret) {
					callBack.sendOnFinishMessage(false);
					return;
				}

				if(!mFactoryResult.isSet()) {
					waitNotify(m_CharECF, 5000);
				}

				ret = false;
				// Success needs the reply to echo the first three command bytes at offsets 1 to 3
				// and to end in 0x01, for example 10 06 0a 00 01 for factory mode. Any other reply
				// reports false and leaves mIsUserMode unchanged.
				if(mFactoryResult.isTrue() == true) {
					byte[] receivedData = mFactoryResult.getData();
					if(receivedData != null && receivedData.length == 5 &&
							receivedData[1] == data[0] && receivedData[2] == data[1] &&
							receivedData[3] == data[2] && receivedData[4] == 0x01) {

						mIsUserMode = (isFactory ? false : true);
						ret = true;
					}
				}

				callBack.sendOnFinishMessage(ret);
				return;
			}
		});
	}

	public boolean isFactoryMode() {
		return !mIsUserMode;
	}
	/**
	 * get device mode
	 * @return user mode or factory mode
	 */
	private int getMode() {
		int dev_mode = -1;
		if(m_CharECF  == null) {
			return dev_mode;
		}

		byte[] data = read(m_CharECF);
		Debug.i(TAG,"getMode:"+GattUtils.bytesToHexString(data));

		if(data != null && data.length >= 2) {
			dev_mode = (0xFF & data[0]) |
					((0xFF & data[1]) << 8);
		} else {
			dev_mode = 3;
		}
		return dev_mode;
	}
	
	public void enableLed(final boolean isOn) {

		 if(!isConnected()) {
	        	return;
	     }

        cmdThreadPool.execute(new Runnable() {
            @Override public void run() {
                Catlog.TRACE_CALL();
                if (m_CharECF != null) {
                    // Shares opcode 0x04 with selfTest but uses 0x02 for on and 0x03 for off.
                    // These never match the self-test values 0x01 and 0x04.
                    write(m_CharECF, new byte[]{ECF_COMMAND_SELF_TEST, (byte) (isOn ? 0x02 : 0x03)});
                }
            }
        });
	}
        
    /**
     * Needs at least 13 bytes: flags in bytes 0 and 1, impedance in bytes 9 and 10, and the raw
     * weight in bytes 11 and 12, each pair low byte first. The timestamp is the phone's clock at
     * parse time, not a value from the payload.
     */
    public static BodyWeightAdvData parseWeightData(final byte[] value) {
        final BodyWeightAdvData wad;
        if (value == null || value.length < 13) {
            Debug.i(TAG, "measurement value is wrong!!!");
            return null;
        }

        // Example: byte 11 = 0x10 and byte 12 = 0x27 give 10000. The branch below turns that into
        // 100.0 with unit 16 or 1, or into 50.0 with unit 0.
        float weight = (value[12] & 0xff) << 8 | (value[11] & 0xff);

        boolean weightStable = (value[1] & BodyWeightAdvData.STABLE_MASK) != 0;

        // a raw value of 0xFFFE is never reported as stable
        if(weight == 65534.0f)
        	weightStable = false;

        int measUnit;
        // Bit 0x40 of byte 1 takes precedence over bit 0 of byte 0 when choosing the unit code and
        // the divisor.
        if ((value[1] & 0x40) != 0) {
            measUnit = 16;

            weight /= 100.0f;

        } else {
            if ((value[0] & 0x01) == 0x01) {
                measUnit = 1;
                weight /= 100.0f;
            } else {
                measUnit = 0;
                weight /= 200.0f;
            }
        }
       

        Calendar calendar = new GregorianCalendar();

        // Unsigned 16-bit, so 0 to 65535, and passed on unscaled.
        final int     impedance = (value[10] & 0xff) << 8 | (value[9] & 0xff);
        final boolean impedanceStable = (value[1] & BodyWeightAdvData.IMPEDANCE_STABLE_MASK) != 0;

            wad = new BodyWeightAdvData(measUnit,weight, calendar.getTimeInMillis(), weightStable);
        	wad.setImpedance(impedance);
        	wad.setImpedanceStable(impedanceStable);
        
        Debug.i(TAG, "WeightAdvData:" + wad);
        return wad;
    }
    
    private static boolean hasTime(final byte flag) {
        return (flag & 0x07) == 0x07;
    }

    @Override protected final void cleanup() {

        Catlog.TRACE_CALL();

        super.cleanup();
        
    }

    private String mFwVersionStr;
    private String mHardwareVersionStr = "";

    /**
     * Filled by the ECF notify handler, then cleared and read by the setMode worker.
     */
    private FactoryBoolean mFactoryResult = new FactoryBoolean();

    /**
     * Keeps only the first six bytes, decoded with the platform default charset. A 10-byte value
     * is cut to six bytes, and a 5-byte or failed read gives "unknown".
     */
    private String getFirmwareVersion() {
		String fwVersion = "unknown";
        final byte[] data = read(m_charDeviceVersion);
        if (data != null && data.length >= 6) {
            byte[] vdata = new byte[6];
            System.arraycopy(data, 0, vdata, 0, vdata.length);
            fwVersion = new String(vdata);
        }
		return fwVersion;
	}

	/**
	 * Returns an empty string when the characteristic is absent or the read returns null.
	 * Otherwise every byte read is decoded.
	 */
	private String getHardwareVersion() {
		String hardwareRevision = "";
		if (m_charDeviceHardwareVersion != null) {
            byte[] value = read(m_charDeviceHardwareVersion);
			if (value != null) {
				hardwareRevision = new String(value);
			}
			Debug.i(TAG,"hardwareRevision : " + hardwareRevision);
		}
		return hardwareRevision;
	}

    /**
     * Values cached by init. Before init the firmware value is null and the hardware value is
     * empty.
     */
    public String getCachedFirmwareVersion() { return mFwVersionStr; }
    public String getCachedHardwareVersion() { return mHardwareVersionStr; }
    /**
     * Upgrades queue on the single-thread pool, so a second call waits until the first finishes.
     * pcb may be null. When set, it gets onStart(0), progress through setMax and report, and then
     * onStop with the result code. An interrupt during the one-second pause is printed and the
     * upgrade still runs.
     */
    public void runFwUpgradeTask(final String fp, final IFirmwareUpgradeCb pcb) {
		Debug.i(TAG, "runFwUpgradeTask");
        fixedThreadPool.execute(new Runnable() {
            public void run() {
                if (pcb != null) pcb.onStart(0);
                try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
                int resultCode = upgradeFirmware(fp, pcb);
                if (pcb != null) pcb.onStop(resultCode);
            }
        });
	}

    /**
     * GattUtils.toUUID combines each of the three 16-bit values with this base to form the
     * service, control-point and packet UUIDs. The codes below are what upgradeFirmware returns,
     * each marking the step that failed.
     */
    private static final UUID DFUSERVICE_UUID = new UUID(0x3512L, 0x21180009AF100700L);
    private static final int DFUSERVICE_UUID16 = 0x1530;
    private static final int DFUCONTROLPOINT_UUID = 0x1531;
    private static final int DFUPACKET_UUID = 0x1532;
    private static final int GATTCALLBACKTRAN_NOT_FOUND = 1;
    private static final int GATTCALLBACKFAIL = 2;
    private static final int GATTCALLBACKNOTIFY_FAIL = 3;
    private static final int DFUSTART_FAIL = 4;
    private static final int DFUTRANSFER_FAIL = 5;
    private static final int DFUDUMMY_FAIL = 6;
    private static final int DFUPACKET_FAIL = 7;
    private static final int DFURESPONSE_ERROR = 8;
    private static final int DFUCRC_ERROR = 9;
    private static final int DFURESET_FAIL = 10;
    private static final int DFUEXCEPTION = 11;

    /**
     * Runs the whole exchange on the calling worker thread in this order: start with the image
     * size, switch to transfer, stream the file in packets of up to 20 bytes, check the transfer
     * reply, send the CRC, then restart. Each control-point reply must be at least three bytes
     * long and start with 16, the opcode sent, and 1. Any other reply ends the upgrade with the
     * matching error code.
     */
    private int upgradeFirmware(final String fp, final IFirmwareUpgradeCb pcb) {
        BluetoothGattService service = getService(GattUtils.toUUID(DFUSERVICE_UUID, DFUSERVICE_UUID16));
        if(service == null) {
			Debug.i(TAG, "service dfu is null!!!");
            return GATTCALLBACKTRAN_NOT_FOUND;
        } else {
            final BluetoothGattCharacteristic cpgc = service.getCharacteristic(GattUtils.toUUID(DFUSERVICE_UUID, DFUCONTROLPOINT_UUID));
            BluetoothGattCharacteristic pgc = service.getCharacteristic(GattUtils.toUUID(DFUSERVICE_UUID, DFUPACKET_UUID));
            if(cpgc != null && pgc != null) {
                if(!this.registerNotification(cpgc, new IGattCallback.INotifyCallback() {
					@Override
					public void notify(byte[] data) {
						// Stores the reply before waking the waiter, under the same lock that
						// waitNotify holds, so the woken thread sees the new value.
						cptValue = data;
						Debug.i(TAG, "cpt response: " + GattUtils.bytesToHexString(cptValue));
						synchronized(cpgc) {
							cpgc.notify();
						}
					}
                })) {
					Debug.i(TAG, "Fail subscribe to DFU control point!");
                    return GATTCALLBACKNOTIFY_FAIL;
                } else {
                    // CRC16 is seeded with 0xFFFF and chained over every packet in send order. Its
                    // low 16 bits go out with the CRC command and with stopTransfer.
                    int crcVal = 0xFFFF;
                    int res = FW_ERROR_NONE;

					BufferedInputStream fwStream = null;
                    
                    int fwSize;
					try {
						File file = new File(fp);
						fwStream = new BufferedInputStream(new FileInputStream(file));
						// start command: opcode 1 in the low byte, firmware size in the upper bytes
						fwSize = (int)file.length() << 8 | 1;
						byte[] txBuff = new byte[4];
						GattUtils.writeLE(txBuff, 0, fwSize);
						// Recovers the file size from the start command, so fwSize is a byte count
						// from here on. For a 1000-byte file the command is 256001 (0x3E801), and
						// 256001 >> 8 = 1000. Only sizes below 2^24 survive this round trip.
						fwSize >>= 8;

						// Cleared before the request, and the wait is skipped when the reply
						// arrived during the write, as in setMode.
						cptValue = null;
						this.write(cpgc, txBuff);
						if(cptValue == null) {
							this.waitNotify(cpgc, 10000);
						}

						if (cptValue != null && cptValue.length >= 3
								&& cptValue[0] == 16 && cptValue[1] == 1
								&& cptValue[2] == 1) {
							cptValue = null;

							// No reply is awaited for opcode 3 here. The reply checked after the
							// loop is the one that carries opcode 3.
							txBuff = new byte[] { 3 };
							if (!this.write(cpgc, txBuff)) {
								Debug.fi(TAG, "write DFU_OPCODE_TRANSFER failed!!!");
								res = DFUTRANSFER_FAIL;
								return res;
							}

							txBuff = new byte[20];
							if( pcb != null) {
								// Progress runs from 0 to fwSize bytes, in the same units that
								// report receives below.
								pcb.setMax(fwSize);
							}

							int n = 0;
							int per = 0, wnr = 0, sum = 0;
							Debug.fi(TAG, "Device firmware: " + fp + ", " + fwSize + " bytes");
							long t0 = System.currentTimeMillis();

							while(true) {
								// every ~2000 bytes a write request is inserted to clear the GKI buffer
								if(1999 < (wnr += n)) {
									wnr = 0;
									Debug.i(TAG, "Insert write request to clear GKI buffer!");
									if (!this.write(cpgc, new byte[] { 0 })) {
										Debug.i(TAG, "write DFU_OPCODE_DUMMY failed!!!");
										stopTransfer(cpgc, crcVal);
										res = DFUDUMMY_FAIL;
										return res;
									}
								}

								// A read of 0 or -1 ends the loop, so the last packet may be
								// shorter than 20 bytes.
								n = fwStream.read(txBuff, 0, txBuff.length);
								if (n < 1) {
									break;
								}

								// The CRC covers exactly the n bytes sent, and is computed before
								// txBuff is shrunk.
								crcVal = GattUtils.CRC16(crcVal, txBuff, 0, n);
								// A short read replaces txBuff with an exact-length copy, so the
								// packet carries no leftover bytes from the previous read.
								if(n < txBuff.length) {
									byte[] mybuf = new byte[n];
									System.arraycopy(txBuff, 0, mybuf, 0, n);
									txBuff = mybuf;
								}
								
								if(!this.write(pgc, txBuff)) {
									Debug.i(TAG, "write firmware data failed!!!");
									stopTransfer(cpgc, crcVal);
									res = DFUPACKET_FAIL;
									return res;
								}

								sum += n;
								// Reports only when the whole percentage rises. With fwSize = 1000,
								// 20 bytes gives per = 2, and 40 bytes passes 2 * 1000 < 4000 and
								// gives per = 4. An empty file breaks out before this, so fwSize is
								// never 0 here.
								if(per * fwSize < sum * 100) {
									per = sum * 100 / fwSize;
									Debug.i(TAG, "transfer sum:" + sum);
									if(pcb != null) {
										pcb.report(sum);
									}
								}
							}

							// The transfer reply may already have arrived during the last packet
							// writes, and only then is the wait skipped.
							if (cptValue == null) {
								this.waitNotify(cpgc, 10000);
							}

							if (!(cptValue != null && cptValue.length >= 3
									&& cptValue[0] == 16 && cptValue[1] == 3
									&& cptValue[2] == 1)) {
								Debug.fi(TAG, "Invalid response: "
										+ GattUtils.bytesToHexString(cptValue));

								res = DFURESPONSE_ERROR;
								stopTransfer(cpgc, crcVal);

							} else {
								// Bytes divided by milliseconds, which is close to kilobytes per
								// second.
								Debug.fi(TAG, String.format(
										"DFU transfer rate: %.1f KBps",
										(float) fwSize / (System.currentTimeMillis() - t0)));

								// CRC command: opcode 4, then the low 16 bits of the CRC, low byte
								// first.
								txBuff = new byte[3];
								txBuff[0] = 4;
								GattUtils.writeLE(txBuff, 1,
										(short) (65535 & crcVal));
								cptValue = null;
								this.write(cpgc, txBuff);
								if(cptValue == null) {
									this.waitNotify(cpgc, 10000);
								}

								if (cptValue != null
										&& cptValue.length >= 3
										&& cptValue[0] == 16
										&& cptValue[1] == 4
										&& cptValue[2] == 1) {
									if (res == FW_ERROR_NONE) {
										Debug.fi(TAG,"reboot..................");
										cptValue = null;
										// Restart is opcode 5. After its reply 16 5 1 the GATT
										// cache is refreshed. res stays FW_ERROR_NONE, so the
										// finally block keeps the control-point subscription.
										txBuff = new byte[] { 5 };
										if (!this.write(cpgc, txBuff)) {
											Debug.fi(TAG, "Fail to issue restart command!");
											res = DFURESET_FAIL;
											return res;
										}

										if (cptValue == null) {
											this.waitNotify(cpgc, 10000);
										}

										if (cptValue == null
												|| cptValue.length < 3
												|| cptValue[0] != 16
												|| cptValue[1] != 5
												|| cptValue[2] != 1) {
											Debug.fi(TAG, "Fail to wait restart command response!");
											res = DFURESET_FAIL;
											return res;
										}

										refreshGatt();
									}

								} else {
									Debug.fi(TAG, "Invalid response: "
											+ GattUtils.bytesToHexString(cptValue));
									Debug.fi(TAG, "Firmware CRC: "
											+ String.format("%04X", crcVal));
									res = DFUCRC_ERROR;
								}
							}

						} else {
							Debug.fi(TAG, "Invalid response: "
									+ GattUtils.bytesToHexString(cptValue) + ",lenght:"
									+ (cptValue == null ? 0 : cptValue.length));
							res = DFUSTART_FAIL;
						}

					} catch (Exception e) {
						Debug.fi(TAG, "exception happend!!");
						res = DFUEXCEPTION;
					} finally {
						try {
							if (fwStream != null)
								fwStream.close();
						} catch (IOException e) {
							Debug.fi(TAG, "Fail to operate on the firmware file");
						}
						// res is set before every return inside try, so each failure there
						// unsubscribes from the control point, while a success leaves the
						// subscription in place.
						if (cpgc != null && res != FW_ERROR_NONE) {
							unregisterNotification(cpgc);
						}
					}

                    return res;
                }
            } else {
				Debug.i(TAG, "BluetoothGattCharacteristic cpt or pkt is null!!!");
                return GATTCALLBACKFAIL;
            }
        }
    }

    
    /**
     * Sends the CRC command with the CRC of the bytes sent so far. It neither waits for nor checks
     * a reply, and it ignores its own write result.
     */
    private void stopTransfer(BluetoothGattCharacteristic cpgc, int crcVal) {
    	byte[] txBuff = new byte[3];
		txBuff[0] = 4;
		GattUtils.writeLE(txBuff, 1,
				(short) (65535 & crcVal));
		this.write(cpgc, txBuff);
	}

    /**
     * A single wait that ends on notify, on timeout or on a spurious wakeup. Callers therefore
     * check their result field again afterwards, and a timeout of 0 waits with no limit. On the
     * DFU control point it does not wait once cptValue is set: checked under the lock the reply's
     * notify takes, so a reply that came after the caller's check is not waited for.
     */
    public void waitNotify(BluetoothGattCharacteristic cpgc, int timeout) {
        synchronized (cpgc) {
            try {
                if (cpgc == m_CharECF || cptValue == null) {
                    cpgc.wait(timeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes one thread waiting on the characteristic's monitor. The ECF handler calls it so that
     * setMode's waitNotify ends before its timeout.
     */
    public void notifyNow(BluetoothGattCharacteristic cpgc) {
        synchronized (cpgc) {
            cpgc.notify();
        }
    }
    
    //强制刷新蓝牙gatt
    @Override
    public void refreshGatt() {
		Debug.i(TAG, "refreshGatt");
		try {
			// refresh is not part of the public BluetoothGatt API, so it is looked up by
			// reflection on m_Gatt from GattPeripheral. If the lookup or the call fails, the error
			// is printed and the method returns normally.
			Method refresh = BluetoothGatt.class.getDeclaredMethod("refresh");
			refresh.invoke(m_Gatt);
		}catch (Exception e){
			e.printStackTrace();
		}

	}
}
