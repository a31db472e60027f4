/*
 * Progress-reporting contract for a firmware upgrade: a maximum, a start, progress values and a
 * stop, with error codes 0 for none and 1 for any other failure.
 */
package com.normezo.test.bluetooth.profile;

public interface IFirmwareUpgradeCb {
	public static final int FW_ERROR_NONE                         = 0;

	public static final int FW_ERROR_OTHER                        = 1;

	public void setMax(final int max);

	public void onStart(final int what);

	public void report(final int progress);

	public void onStop(final int what);
}
