/*
 * Base for GATT profiles that wraps a GattPeripheral. It forwards reads, writes and notification
 * registration to the peripheral, and answers null or false when there is none. Subclasses set up
 * in init and release in deInit. A request/response exchange registers a notification callback,
 * writes the command, then blocks on a monitor object. The caller resumes when the callback stores
 * the reply and signals, or when the timeout expires.
 */
package com.normezo.test.bluetooth.profileNew;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.Debug;

import java.util.UUID;

public abstract class HMBaseProfile {

	protected final static String TAG = "HMBaseProfile";

	/**
	 * Milliseconds that sendCommandWithResponse waits for a notification reply. PAIR_TIMEOUT is
	 * the longer 30000 ms wait that subclasses use.
	 */
	protected final static int NOTIFY_TIMEOUT = 5000;
	protected final static int PAIR_TIMEOUT = 30000;

	public final static UUID UUID_SERVICE_MILI_SERVICE = GattUtils.UUID16("FEE0");
	public final static UUID UUID_SERVICE_MILI_SECONDARY_SERVICE = GattUtils.UUID16("FEE1");
	public final static UUID UUID_SERVICE_WEIXIN_SERVICE = GattUtils.UUID16("FEE7");

	private GattPeripheral mGattPeripheral = null;

	HMBaseProfile(GattPeripheral gattPeripheral) {
		mGattPeripheral = gattPeripheral;
	}

	public abstract boolean init();

	public abstract boolean deInit();

	/**
	 * Blocks the caller for up to millis on the object's monitor, returning early once
	 * watingNotify runs on the same object. A null object returns at once, and any exception,
	 * including an interrupt, is swallowed. Callers learn the outcome only by checking shared
	 * state afterwards.
	 */
	public final void waiting(Object object, int millis) {
		if (null != object) {
			synchronized (object) {
				try {
					object.wait(millis);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Wakes a single thread blocked in waiting on the same object; if none is waiting, the signal
	 * is lost.
	 */
	public final void watingNotify(Object object) {
		if (null != object) {
			synchronized (object) {
				object.notify();
			}
		}
	}

	public final BluetoothGattService getService(UUID uuid) {
		return (mGattPeripheral == null) ? null : mGattPeripheral.getService(uuid);
	}

	public final byte[] read(BluetoothGattCharacteristic characteristic) {
		return (mGattPeripheral == null) ? null : mGattPeripheral.read(characteristic);
	}

	public final boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
		return (mGattPeripheral == null) ? false : mGattPeripheral.write(characteristic, value);
	}

	public final boolean registerNotification(BluetoothGattCharacteristic characteristic,
			IGattCallback.INotifyCallback notifyCB) {
		return (mGattPeripheral == null) ? false : mGattPeripheral.registerNotification(characteristic, notifyCB);
	}

	public final boolean unregisterNotification(BluetoothGattCharacteristic characteristic) {
		return (mGattPeripheral == null) ? false : mGattPeripheral.unregisterNotification(characteristic);
	}

	public final void refreshGatt() {
		if (mGattPeripheral != null) {
			mGattPeripheral.refreshGatt();
		}
	}

	/**
	 * send command without response
	 * 
	 * @param characteristic
	 * @param cmd
	 */
	protected final boolean sendCommandWithNoResponse(BluetoothGattCharacteristic characteristic, byte[] cmd) {
		Debug.fi(TAG, "cmd:" + GattUtils.bytesToHexString(cmd));
		boolean result = false;
		if (null == characteristic) {
			return result;
		}
		result = write(characteristic, cmd);
		Debug.fi(TAG, "result:" + result);
		return result;
	}

	/**
	 * Only an alias; it writes exactly as sendCommandWithNoResponse does.
	 */
	protected final boolean sendCommandWithWrite(BluetoothGattCharacteristic characteristic, byte[] cmd) {
		return sendCommandWithNoResponse(characteristic, cmd);
	}

	protected final HMNotifyResponse sendCommandWithResponse(BluetoothGattCharacteristic characteristic, byte[] cmd) {
		Debug.fi(TAG, "cmd:" + GattUtils.bytesToHexString(cmd));
		HMNotifyResponse result = null;
		if (null == characteristic) {
			return result;
		}

		// Serves as both the reply holder and the monitor that the notify callback signals.
		final HMNotifyResponse response = new HMNotifyResponse();
		boolean hasReg = registerNotification(characteristic, new IGattCallback.INotifyCallback() {

			@Override
			public void notify(byte[] value) {
				Debug.fi(TAG, "notify:" + GattUtils.bytesToHexString(value));
				response.from(value);
				watingNotify(response);
			}
		});
		if (!hasReg) {
			return result;
		} else {
			boolean isWrited = write(characteristic, cmd);

			// Skips the wait when the reply already arrived during the write; otherwise the call
			// would stall for the full NOTIFY_TIMEOUT.
			if (isWrited && !response.hasParsed()) {
				waiting(response, NOTIFY_TIMEOUT);
			}
		}

		// Returned even when unparsed after a timeout or a failed write. Null comes back only for
		// a null characteristic or a failed registration.
		result = response;
		// Runs on every path past registration, so the callback stops updating this response.
		unregisterNotification(characteristic);
		Debug.fi(TAG, "result:" + result);
		return result;
	}

}
