/*
 * Keeps one process-wide unlock-profile connection and checks a device with a stored key. The
 * constructor registers the initialization callback before open connects, so a successful GATT
 * initialization runs authenticate and stores its result in a volatile flag that isSecure reads. A
 * disconnect clears that flag. newConnection is the only way to get an instance: it closes any
 * still-open earlier one, then builds and opens the replacement.
 */
package com.normezo.test.bluetooth.profile.unlock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.Catlog;

public final class Authenticator
{
	/**
	 * The most recent instance from newConnection, read and replaced only under the class lock.
	 */
	private static Authenticator delegate = null;

	private boolean closed = true;
	/**
	 * Written from connection and initialization callbacks and read in isSecure without a lock;
	 * volatile makes the latest write visible there.
	 */
	private volatile boolean secure = false;
	private final byte[] key;
	private final UnlockProfile profile;

	private final IGattCallback.IConnectionStateChangeCallback connCB = new IGattCallback.IConnectionStateChangeCallback()
	{
		@Override
		public void onDeviceConnectionFailed(BluetoothDevice device)
		{
			Catlog.TRACE_CALL(device);
		}

		@Override
		public void onDeviceDisconnected(BluetoothDevice device)
		{
			Catlog.TRACE_CALL(device);

			secure = false;
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device)
		{
			Catlog.TRACE_CALL(device);
		}

		@Override
		public void onInitializationFailed(BluetoothDevice device)
		{
			//do nothing
		}

		@Override
		public void onInitializationSuccess(BluetoothDevice device)
		{
			//do nothing
		}

	};

	private final IGattCallback.IInitializationCallback initCB = new IGattCallback.IInitializationCallback()
	{
		@Override
		public void onSuccess()
		{
			Catlog.TRACE_CALL();
			// This runs when the profile reports initialization success, so the key check happens
			// only after the characteristics have been found.
			secure = authenticate();
		}

		@Override
		public void onFailed()
		{
			Catlog.TRACE_CALL();
		}
	};

	private Authenticator(Context context, BluetoothDevice device, byte[] _key)
	{
		Catlog.TRACE_CALL(context, device, _key);

		key = _key;
		profile = new UnlockProfile(context, device, connCB);
		// The callback has to be registered before open connects; otherwise UnlockProfile.init
		// finds no callback and authentication never runs.
		profile.initCallbacks(initCB);
	}

	public synchronized static Authenticator newConnection(Context context, BluetoothDevice device, byte[] _key)
	{
		Catlog.TRACE_CALL(context, device, _key);

		// A previous instance that is still open is closed first, so only one profile connection
		// stays live.
		if (delegate!=null && !delegate.closed)
		{
			Catlog.WARN("POSSIBLE CLIENTIF LEAK, CLOSING PREVIOUSLY OPENED CONNECTION...");
			delegate.close();
		}

		delegate = new Authenticator(context, device, _key);
		delegate.open();

		return delegate;
	}

	private synchronized void open()
	{
		Catlog.TRACE_CALL();

		if (!closed)
		{
			Catlog.WARN("ALREADY OPENED");
		}
		else
		{
			profile.connect(true);
			closed = false;
		}
	}

	public synchronized void close()
	{
		Catlog.TRACE_CALL();

		if (closed)
		{
			Catlog.WARN("ALREADY CLOSED");
		}
		else
		{
			profile.close();
			closed = true;
		}
	}

	private boolean authenticate()
	{
		Catlog.TRACE_CALL();

		return profile.authenticate(key);
	}

	public boolean isSecure()
	{
		Catlog.TRACE_CALL();

		return secure;
	}
}
