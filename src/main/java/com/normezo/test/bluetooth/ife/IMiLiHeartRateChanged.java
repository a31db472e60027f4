package com.normezo.test.bluetooth.ife;

/**
 * Receives each heart rate value as an int.
 */
public interface IMiLiHeartRateChanged {
	/**
	 * @param hr 心跳
	 */
	public void onHeartRate(int hr);
}
