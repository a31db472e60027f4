/*
 * A GattPeripheral subclass whose initialization does no work of its own. The constructor passes
 * the context, device and connection callback to the parent, initCallbacks records the
 * initialization listener, and init logs a banner, reports success to that listener and returns
 * true. initCallbacks must therefore be called before init, or no success notification is
 * delivered. getServices only traces the call and returns the parent's list.
 */
package com.normezo.test.bluetooth.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.Catlog;

import java.util.List;

public final class GenericProfile extends GattPeripheral {
	//VERSION
	public static final String VERSION = "1.0.0.20140507";
	static {
		// Runs once, when the class is loaded, so the version string is logged a single time per
		// process rather than per instance.
		Catlog.INFO( GenericProfile.class.getSimpleName() + ".VERSION: " + VERSION );
	}

	/**
	 * Stays null until initCallbacks runs; init reads it.
	 */
	private IGattCallback.IInitializationCallback m_InitCB = null;

	public GenericProfile( final Context context, final BluetoothDevice device, 
		final IGattCallback.IConnectionStateChangeCallback connCB ) {
		super( context, device, connCB );
		Catlog.TRACE_CALL( context, device, connCB );
		Catlog.ASSERT( context != null, "context == null" );
		Catlog.ASSERT( device != null, "device == null" );
		Catlog.ASSERT( connCB != null, "connCB == null" );
	}

	public void initCallbacks( final IGattCallback.IInitializationCallback initCB ) {
		Catlog.TRACE_CALL( initCB );
		Catlog.ASSERT( initCB != null, "initCB == null" );
		m_InitCB = initCB;
	}

	@Override
	public boolean init() {
		Catlog.TRACE_CALL();

		Catlog.INFO( "=================================================" );
		Catlog.INFO( "============= INITIALIZATION SUCCESS ============" );
		Catlog.INFO( "=================================================" );

		//initialization success
		Catlog.ASSERT( m_InitCB != null, "m_InitCB == null" );
		// The null check runs after the assertion, so when initCallbacks was never called, init
		// still returns true without notifying anyone.
		if ( m_InitCB != null ) {
			m_InitCB.onSuccess();
		}

		return true;
	}

	@Override
	public List< BluetoothGattService > getServices() {
		Catlog.TRACE_CALL();
		return super.getServices();
	}

}
