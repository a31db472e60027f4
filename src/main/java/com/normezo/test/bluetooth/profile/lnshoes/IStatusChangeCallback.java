/*
 * Callback that receives a STATUS together with the raw bytes it came with.
 */
package com.normezo.test.bluetooth.profile.lnshoes;

public interface IStatusChangeCallback {
	public void onChanged(IRunningProfile.STATUS status, byte[] value);
}
