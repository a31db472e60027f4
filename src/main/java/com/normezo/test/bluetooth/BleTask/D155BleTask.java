/*
 * Base of the tasks that talk to the Mili1s profile. work() queues the task on this class's own
 * single-thread executor, which is separate from the one in BleTask. run() calls doWork only while
 * that profile reports a connection; otherwise it tells a non-null callback through onFailed.
 */
package com.normezo.test.bluetooth.BleTask;

import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.mili1s.Mili1sProfile;
import com.normezo.test.utils.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class D155BleTask implements Runnable {

	protected BleCallBack callback = null;
	public static String TAG = "BleTask";

	/**
	 * Shared by all tasks of this family: work() runs them one at a time in submission order.
	 */
	private static ExecutorService fixedThreadPool = Executors.newSingleThreadExecutor();
	protected Mili1sProfile gattPeripheral = null;

	public D155BleTask(BleCallBack cb) {
		callback = cb;
		// The profile is fetched once per task in the constructor. run() dereferences it without a
		// null check, so the profile must exist when the task is built.
		gattPeripheral = BLEManager.getInstance().getMili1sProfile();

	}

	@Override
	public void run() {

		Debug.fi(TAG, "BleTask Run..........................................in:" + getClass().getName());
		// If disconnected, doWork is skipped; only a non-null callback hears of it.
		if (gattPeripheral.isConnected()) {
			doWork(callback);
		} else {
			if (callback != null) {
				callback.sendOnFailedMessage(false);
				Debug.fi(TAG, "callback is not null");
			}
		}
		Debug.fi(TAG, "BleTask Run..........................................out:" + getClass().getName());
	}

	public abstract void doWork(BleCallBack callback);

	public void work() {
		fixedThreadPool.execute(this);
	}

}
