/*
 * Same pairing flow as the MiLi task, for the profile typed by IMili1aProfile in the D1501ABleTask
 * family. doWork writes the user record, then blocks on a static monitor until another thread
 * passes the authentication reply to waitingNotify, or until 10 seconds pass. On a mismatch it
 * waits up to 30 seconds for a reply passed to waitingNotifyReset. Every outcome goes to the
 * optional callback, so a null cb hears nothing. Both reply slots must be given Integer values,
 * because doWork casts them.
 */
package com.normezo.test.bluetooth.BleTask;

import android.util.Pair;

import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.model.PersonInfo;
import com.normezo.test.utils.Debug;

import java.util.Calendar;

/**
 * Writes a fixed test user to the band and handles its pairing reply. It then sets the band clock
 * and finishes with the device info, or with null on failure.
 */
public class D1501ATogglePairTask extends D1501ABleTask {
	private static final Object waitingObj = new Object();
	private static Object waitingResult = new Object();

	private static final Object waitingResetObj = new Object();
	private static Object waitingResetResult = new Object();

	private IMili1aProfile.UserInfo mInfo = null;
	private PersonInfo mPinfo = null;

	public D1501ATogglePairTask(BleCallBack cb) {
		super(cb);
	}

	@Override
	public void doWork(BleCallBack cb) {
		// Reset before setUserInfo, so a reply that arrives before the wait starts is kept.
		waitingResult = -1;

		if (null != cb) cb.sendOnStartMessage();

		mPinfo = new PersonInfo();
		mPinfo.uid = 88888889L;
		mPinfo.gender = 1;
		mPinfo.age = 20;
		mPinfo.height = 170;
		mPinfo.weight = (float)65;

		if (!mPinfo.isValid()) {
			Debug.fi(TAG, "Person info is InValid! " + mPinfo);
			if (null != cb) cb.sendOnFinishMessage(null);
			return;
		}

		byte[] rawNicknameBytes = mPinfo.nickname.getBytes();
		// The nickname is cut to at most 10 bytes.
		int validLen = rawNicknameBytes.length < 10 ? rawNicknameBytes.length : 10;
		byte[] nicknameBytes = new byte[validLen];
		System.arraycopy(rawNicknameBytes, 0, nicknameBytes, 0, nicknameBytes.length);

		// Each field is narrowed to a byte that keeps only its low 8 bits, so height 170 becomes
		// (byte)0xAA.
		mInfo = new IMili1aProfile.UserInfo(
				(int)mPinfo.uid,
				(byte)mPinfo.gender,
				(byte)mPinfo.age,
				(byte)mPinfo.height,
				(byte)mPinfo.weight,
				(byte)0,
				nicknameBytes);

		Debug.fi(TAG, "user info:\n" + mInfo);

		boolean ret = gattPeripheral.setUserInfo(mInfo);
		if (!ret) {
			if (null != cb) cb.sendOnFinishMessage(null);
			return;
		}

		//等待手环通知
		if ((Integer)waitingResult == -1) {
			waiting(10000);
		}

		// 5 reports progress 5 and continues. 6 waits for a tap, where a timeout (-1) or 9
		// finishes with null, 239 returns without a finish message, and any other value continues.
		if ((Integer)waitingResult == IMili1aProfile.NOTIFY_AUTHENTICATION_SUCCESS) {
			// The band accepted the stored user. Progress 5 is the only progress value this task
			// ever sends.
			if (null != cb) cb.sendOnProgressMessage(5);
		} else if ((Integer)waitingResult == IMili1aProfile.NOTIFY_AUTHENTICATION_FAILED) {
			Debug.i(TAG, "米ID不一致，等待敲击配对");
			waitingResetResult = -1;
			waitingReset(30000);//等待用户敲击配对(30秒)
			if ((Integer)waitingResetResult == -1) {
				if (null != cb) cb.sendOnFinishMessage(null);
				return;
			} else if ((Integer)waitingResetResult == IMili1aProfile.NOTIFY_RESET_AUTHENTICATION_FAILED) {
				if (null != cb) cb.sendOnFinishMessage(null);
				return;
			} else if ((Integer)waitingResetResult == IMili1aProfile.NOTIFY_PAIR_CANCEL) {
				Debug.i(TAG, "Cancel pair now!");
				// A cancelled pairing returns silently: the callback has had onStart only, and
				// onFinish never comes.
				return;
			}
		} else if ((Integer)waitingResult == -1) {
			Debug.i(TAG, "未收到手环的通知，退出；");
			if (null != cb) cb.sendOnFinishMessage(null);
			return;
		}

		// Reached on success, or when the tap wait got any other reply. The phone's current time
		// is written to the band.
		ret = gattPeripheral._setDateTime(Calendar.getInstance());
		if (!ret) {
			if (null != cb) cb.sendOnFinishMessage(null);
			return;
		}

		// The read-back is only logged. Its result, even null, does not change what the task
		// reports.
		Pair<Calendar, Calendar> retPair = gattPeripheral._getDateTime();
		if (null != retPair) {
			Debug.fi(TAG, "new time:" + retPair.first.getTime().toString() +
					",old time:" + retPair.second.getTime().toString());
			if (retPair.first.getTime().toString().contains("1970")) {
				Debug.fi(TAG, "Band reset to 1970!");
			}
		} else {
			Debug.fi(TAG, "can not get bracelet time after _setDateTime");
		}

		IMili1aProfile.DeviceInfo info = gattPeripheral.getDeviceInfo();
		Debug.i(TAG, "device info : " + info);

		// A null device info is reported as a failure.
		if (null != cb) cb.sendOnFinishMessage(info);
	}

	/**
	 * Wakes on notify or after the given milliseconds. Interrupts are ignored, and the result slot
	 * tells the caller which happened.
	 */
	private static void waiting(int time) {
		synchronized (waitingObj) {
			Debug.i(TAG, "before waiting...");
			try {
				waitingObj.wait(time);
			} catch (InterruptedException e) {
			}
			Debug.i(TAG, "after waiting..." + waitingResult);
		}
	}

	/**
	 * Static slots, so a reply reaches whichever instance is waiting.
	 */
	public static void waitingNotify(Object obj) {
		Debug.i(TAG, "waitingNotify:" + obj);
		synchronized (waitingObj) {
			waitingResult = obj;
			waitingObj.notify();
		}
	}

	/**
	 * Timed wait for the tap reply, on a monitor of its own, so an authentication reply cannot end
	 * it.
	 */
	private static void waitingReset(int time) {
		synchronized (waitingResetObj) {
			Debug.i(TAG, "before waitingReset...");
			try {
				waitingResetObj.wait(time);
			} catch (InterruptedException e) {
			}
			Debug.i(TAG, "after waitingReset..." + waitingResetResult);
		}
	}

	/**
	 * Stores the tap result under the lock before waking the waiter. The slot is reset to -1 only
	 * just before that wait starts.
	 */
	public static void waitingNotifyReset(Object obj) {
		Debug.i(TAG, "waitingNotifyReset:" + obj);
		synchronized (waitingResetObj) {
			waitingResetResult = obj;
			waitingResetObj.notify();
		}
	}

}
