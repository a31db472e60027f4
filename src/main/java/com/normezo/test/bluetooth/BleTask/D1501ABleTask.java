/*
 * Runs Bluetooth LE jobs on background threads: a subclass supplies doWork, and callers submit the
 * task through one of three shared executors. run calls doWork only when the Mili1a profile is
 * connected, otherwise it reports failure to the callback. The two single-thread executors run
 * tasks one at a time in submission order, while the five-thread pool may run them concurrently.
 */
package com.normezo.test.bluetooth.BleTask;

import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.mili1a.Mili1aProfile;
import com.normezo.test.utils.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class D1501ABleTask implements Runnable {

	protected BleCallBack callback = null;
	public static String TAG = "BleTask";
	public static final int TASK_START = 0;
	public static final int TASK_STOP = 1;
	public static final int TASK_CONTINUE = 2;
	/**
	 * Shares the value 2 with TASK_CONTINUE, so the two cannot be told apart by value.
	 */
	public static final int TASK_SLEEP = TASK_CONTINUE;

	/**
	 * Static, so every instance of every subclass queues on the same executors.
	 */
	private static ExecutorService fixedThreadPool = Executors.newSingleThreadExecutor();
	private static ExecutorService fixedThreadPoolOrderly = Executors.newSingleThreadExecutor();
	private static ExecutorService fixedThreadPoolWorkerImm = Executors.newFixedThreadPool(5);
	protected Mili1aProfile gattPeripheral = null;

	public D1501ABleTask(BleCallBack cb) {
		callback = cb;
		// Fetched once here, so run checks the profile current at construction, not at execution.
		gattPeripheral = BLEManager.getInstance().getMili1aProfile();

	}

	@Override
	public void run() {

		Debug.fi(TAG, "BleTask Run..........................................in:" + getClass().getName());
		if (gattPeripheral.isConnected()) {
			doWork(callback);
		} else {
			// With no callback, a disconnected run ends silently.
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

	public void workImmediately() {
		fixedThreadPoolWorkerImm.execute(this);
	}

	public void workOrderly() {
		fixedThreadPoolOrderly.execute(this);
	}

}
