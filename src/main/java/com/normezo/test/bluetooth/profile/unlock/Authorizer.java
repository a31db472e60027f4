/*
 * Connects to a device's unlock profile, writes a key once, and reports each step through an
 * IStatusChangeCallback. newConnection closes any still-open previous instance, constructs the new
 * one (which registers both callback sets on the profile), and then connects. On initialization
 * success it reports, writes the key, reports the result and closes. Connection failures,
 * disconnects and initialization failures each report their status and count toward a shared retry
 * limit. When the limit is reached the connection is closed.
 */
package com.normezo.test.bluetooth.profile.unlock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.Catlog;

import java.util.concurrent.atomic.AtomicInteger;

public final class Authorizer
{
	/**
	 * One retry counter is shared by three failure paths and is never reset. For example, two
	 * connection failures and three disconnects together reach 5 and close the connection.
	 */
	private static final int MAX_RETRY = 5;
	
	private static Authorizer delegate = null;
	private final AtomicInteger retry = new AtomicInteger(0);

	private boolean closed = true;
	private final byte[] key;
	private final UnlockProfile profile;
	private final IStatusChangeCallback notifyCB;

	public static interface IStatusChangeCallback
	{
		/**
		 * The codes are passed to onChanged as the connection moves through connect, initialize
		 * and authorize.
		 */
		public static final int STATUS_CONNECTED = 0x00;
		public static final int STATUS_DISCONNECTED = 0x01;
		public static final int STATUS_CONNECTION_FAILED = 0x02;

		public static final int STATUS_INITIALIZATION_SUCCESS = 0x03;
		public static final int STATUS_INITIALIZATION_FAILED = 0x04;

		public static final int STATUS_AUTHORIZATION_SUCCESS = 0x05;
		public static final int STATUS_AUTHORIZATION_FAILED = 0x06;

		public void onChanged(int status);
	}

	private final IGattCallback.IConnectionStateChangeCallback connCB = new IGattCallback.IConnectionStateChangeCallback()
	{
		@Override
		public void onDeviceConnectionFailed(BluetoothDevice device)
		{
			Catlog.TRACE_CALL(device);
			// The status is reported before the retry count is touched, so the listener hears
			// about every failure, including the one that hits the limit.
			notifyCB.onChanged(IStatusChangeCallback.STATUS_CONNECTION_FAILED);

			Catlog.WARN("RETRY: " + retry.incrementAndGet());

			// incrementAndGet has already raised the count. Once it reaches 5, close runs, and any
			// later failure calls close again, which only logs ALREADY CLOSED.
			if (retry.get() >= MAX_RETRY)
			{
				Catlog.WARN("REACHED MAX_RETRY: "+MAX_RETRY);
				close();
			}
		}

		@Override
		public void onDeviceDisconnected(BluetoothDevice device)
		{
			Catlog.TRACE_CALL(device);
			notifyCB.onChanged(IStatusChangeCallback.STATUS_DISCONNECTED);

			Catlog.WARN("RETRY: " + retry.incrementAndGet());

			if (retry.get() >= MAX_RETRY)
			{
				Catlog.WARN("REACHED MAX_RETRY: "+MAX_RETRY);
				close();
			}
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device)
		{
			Catlog.TRACE_CALL(device);
			notifyCB.onChanged(IStatusChangeCallback.STATUS_CONNECTED);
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
			notifyCB.onChanged(IStatusChangeCallback.STATUS_INITIALIZATION_SUCCESS);

			// One write attempt per successful initialization; its boolean decides which of the
			// two authorization statuses is sent.
			boolean ret = authroize();

			if (ret)
			{
				notifyCB.onChanged(IStatusChangeCallback.STATUS_AUTHORIZATION_SUCCESS);
			}
			else
			{
				notifyCB.onChanged(IStatusChangeCallback.STATUS_AUTHORIZATION_FAILED);
			}

			// The connection closes after a single attempt, whether it succeeded or failed.
			close();
		}

		@Override
		public void onFailed()
		{
			Catlog.TRACE_CALL();
			notifyCB.onChanged(IStatusChangeCallback.STATUS_INITIALIZATION_FAILED);

			Catlog.WARN("RETRY: " + retry.incrementAndGet());

			if (retry.get() >= MAX_RETRY)
			{
				Catlog.WARN("REACHED MAX_RETRY: "+MAX_RETRY);
				close();
			}
		}
	};

	private Authorizer(Context context, BluetoothDevice device, byte[] _key, IStatusChangeCallback _notifyCB)
	{
		Catlog.TRACE_CALL(context, device, _key, _notifyCB);
		Catlog.ASSERT(context!=null, "context == null");
		Catlog.ASSERT(device!=null, "device == null");
		Catlog.ASSERT(_key!=null, "_key == null");
		Catlog.ASSERT(_notifyCB!=null, "_notifyCB == null");

		key = _key;
		// notifyCB is called without a null check in every callback, so it must be non-null.
		notifyCB = _notifyCB;
		profile = new UnlockProfile(context, device, connCB);
		// Both callback sets are registered here, before open triggers the connection.
		profile.initCallbacks(initCB);
	}

	public synchronized static Authorizer newConnection(Context context, BluetoothDevice device, byte[] _key, IStatusChangeCallback _notifyCB)
	{
		Catlog.TRACE_CALL(context, device, _key, _notifyCB);
		Catlog.DEBUG("delegate: "+delegate+(delegate!=null?", closed: "+delegate.closed:""));

		if (delegate!=null && !delegate.closed)
		{
			Catlog.WARN("CLOSING PREVIOUSLY OPENED CONNECTION...");
			delegate.close();
		}

		delegate = new Authorizer(context, device, _key, _notifyCB);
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

	private boolean authroize()
	{
		Catlog.TRACE_CALL();

		return profile.authroize(key);
	}
}
