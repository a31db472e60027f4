/*
 * Carries task events from a worker thread to the main thread. Each send* method wraps its
 * argument in a Message tagged with a private code, and handleMessage, running on the main looper,
 * maps that code back to the matching on* hook. Payloads pass through untyped as msg.obj, so the
 * sender and the override must agree on their types.
 */
package com.normezo.test.bluetooth.BleTask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Task callback. The send* methods may be called from any thread; each posts a message to the
 * main looper, where handleMessage calls the matching on* method. The on* methods do nothing
 * here; callers override the ones they need.
 */
public class BleCallBack extends Handler {

	private static final int MSG_START = 0;
	private static final int MSG_FINISH = 1;
	private static final int MSG_FAILED = 2;
	private static final int MSG_PROGRESS = 3;

	public BleCallBack() {
		// Bound to the main looper whatever thread builds the callback, so every on* hook runs on
		// the main thread.
		super(Looper.getMainLooper());
	}

	public void sendOnStartMessage() {
		sendMessage(obtainMessage(MSG_START));
	}

	public void sendOnFinishMessage(Object obj) {
		sendMessage(obtainMessage(MSG_FINISH, obj));
	}

	public void sendOnFailedMessage(Object obj) {
		sendMessage(obtainMessage(MSG_FAILED, obj));
	}

	public void sendOnProgressMessage(Object obj) {
		sendMessage(obtainMessage(MSG_PROGRESS, obj));
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START:
			onStart();
			break;
		case MSG_FINISH:
			onFinish(msg.obj);
			break;
		case MSG_FAILED:
			onFailed(msg.obj);
			break;
		case MSG_PROGRESS:
			onProgress(msg.obj);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	public void onStart() {
	}

	public void onFinish(Object obj) {
	}

	public void onFailed(Object obj) {
	}

	public void onProgress(Object obj) {
	}
}
