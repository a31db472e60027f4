/*
 * Streams ECG samples over GATT on top of MipProfile. After the base characteristics are set up,
 * it finds a control point and a data characteristic in the MIP service and subscribes to both.
 * getEcgData stores the listener and writes a config request; the device's success notification
 * triggers a transfer request. Data notifications are then decoded into scaled float samples and
 * passed to the listener. closeEcgData writes the cancel request, and packageIndex and
 * lastPackageIndex carry the package counter across notifications to spot lost packages.
 */
package com.normezo.test.bluetooth.profile.ecg;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.bluetooth.profile.mip.MipProfile;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Debug;

public class EcgProfile extends MipProfile implements IECGProfile {
	private final static String TAG = "madroid";
	/**
	 * Control point for the config, transfer and cancel requests and their responses; it is null
	 * until initCharacteristics finds it, and getEcgData and closeEcgData check it before writing.
	 */
	private BluetoothGattCharacteristic mCharECG;
	private BluetoothGattCharacteristic mCharECGData;

	/**
	 * Set by getEcgData; data notifications are ignored while it is null.
	 */
	private OnEcgDataListener mListener;

	/**
	 * Request op codes written to the control point, then the op code and status byte the device
	 * sends back: a response of {0x10, 0x01, 0x01} acknowledges a config request.
	 */
	private static final byte REQ_SEND_CONFIG = 0x01;
	private static final byte REQ_TRANSFER = 0x02;
	private static final byte REQ_CANCEL = 0x03;
	private static final byte RSP_OP_CODE = 0x10;
	private static final byte RSP_SUCCESS = 0x01;

	/**
	 * Byte 1 of each data notification gives 0..255; lastPackageIndex starts at -1, so index 0 is
	 * the first one accepted, and any other first index is dropped but becomes the reference.
	 */
	int packageIndex = -1;
	int lastPackageIndex = -1;

	public EcgProfile(Context context, BluetoothDevice device, IGattCallback.IConnectionStateChangeCallback connCB,
			IGattCallback.IInitializationCallback initCB) {
		super(context, device, connCB, initCB);
	}

	@Override
	protected boolean initCharacteristics() {
		
		// Starts from the base result so a failure there still yields false; the checks below can
		// only lower it, never raise it.
		boolean res = super.initCharacteristics();
		
		BluetoothGattService service = getService(UUID_SERVICE_MIP_SERVICE);

		if (service == null) {
			Debug.e(TAG, "service == null");
			res = false;
		} else {
			mCharECG = service.getCharacteristic(UUID_CHARACTERISTIC_CONTROL_POINT);
			if (mCharECG == null) {
				Debug.e(TAG, "mCharECG == null");
				res = false;
			} else {

				// Register ECG control point notification
				registerNotification(mCharECG, new IGattCallback.INotifyCallback() {
					@Override
					public void notify(byte[] value) {
						Debug.i(TAG, GattUtils.bytesToHexString(value));

						// Only this exact three-byte success answer to the config request starts
						// the transfer; any other response is just logged.
						if (value.length == 3 && value[0] == RSP_OP_CODE && value[1] == REQ_SEND_CONFIG
								&& value[2] == RSP_SUCCESS) {
							Debug.i(TAG, "thread : " + Thread.currentThread().getName());
							openEcgData();
						}
					}
				});
				// Register ECG data characteristic notification
				mCharECGData = service.getCharacteristic(UUID_CHARACTERISTIC_ECG_DATA);
				if (mCharECGData == null) {
					Debug.e(TAG, "mCharECGData == null");
					res = false;
				} else {
					Debug.e(TAG, "registerNotification");
					registerNotification(mCharECGData, new IGattCallback.INotifyCallback() {
						@Override
						public void notify(byte[] value) {
							Debug.i(TAG, GattUtils.bytesToHexString(value));
							if (mListener != null) {
								parseData(value);
							}
						}
					});
				}
			}
		}
		
		return res;
	}

	private void parseData(byte[] value) {
		packageIndex = value[1] & 0xff;

		int count = value[0] & 0xff;

		// Wraps the counter, so after package 255 the next expected index is 0.
		if (lastPackageIndex == 255) {
			lastPackageIndex = -1;
		}
		/*
		 * A gap in the package index means a package was lost; the samples of
		 * this package are skipped.
		 */
		if (packageIndex == -1 || (lastPackageIndex + 1) == packageIndex) {
			int length = value.length;
			// Samples are two-byte pairs starting after the count and index bytes.
			for (int i = 2; i < length; i += 2) {
				// Note the data is little endian!!!
				int electric = (value[i + 1] << 8 | (value[i] & 0xff));
				// raw 15th bit is for each sample pk tag, set to 0.
				electric = electric & 0x7FFF;
				// Example: bytes 0x34, 0x12 give 0x1234 = 4660; times 0.00251177 is about 11.705,
				// and divided by 0.7 below it is about 16.72. The mask above also clears the sign
				// bits spread by the signed high byte.
				float floEcgData = 0.00251177f * electric;

				floEcgData = (floEcgData / 0.7f);

				mListener.onNotify(floEcgData);

			}
			lastPackageIndex = packageIndex;

		} else {
			Debug.e(TAG, "batchAddEntry: lost index, last = " + lastPackageIndex + ", now = " + packageIndex);
			// The new index becomes the reference, so after a jump from 3 to 5 the package with
			// index 6 is accepted again.
			lastPackageIndex = packageIndex;
			Debug.e(TAG, "batchAddEntry: last = " + lastPackageIndex);

		}

	}

	public boolean getEcgData(OnEcgDataListener listener) {
		Catlog.TRACE_CALL();
		if (mCharECG == null) {
			Debug.e(TAG, "mCharECG == null");
			return false;
		} else {
			// Stored before the write so that data arriving after the handshake reaches it.
			mListener = listener;
			return write(mCharECG, new byte[] { REQ_SEND_CONFIG, 0x04, 0x32 });

		}
	}

	private void openEcgData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Debug.i(TAG, "registerNotification ecg chart : " );
				// Written from a fresh thread rather than inside the notification callback; the
				// result is only logged.
				boolean res = write(mCharECG, new byte[] { REQ_TRANSFER });
				Debug.i(TAG, "res : " + res);
			}
		}).start();

	}

	public boolean closeEcgData() {
		Catlog.TRACE_CALL();
		if (mCharECG == null) {
			Debug.e(TAG, "mCharECG == null");
			return false;
		} else {
			// Only the cancel request is sent; the stored listener stays set.
			return write(mCharECG, new byte[] { REQ_CANCEL });
		}

	}



	/**
	 * Called once per decoded two-byte sample, from inside the data notification callback.
	 */
	public interface OnEcgDataListener {
		public void onNotify(float ecg);
	}

}
