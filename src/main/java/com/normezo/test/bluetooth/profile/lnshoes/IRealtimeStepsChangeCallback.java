/*
 * Callback that receives a realtime step count.
 */
package com.normezo.test.bluetooth.profile.lnshoes;

public interface IRealtimeStepsChangeCallback {
	public void onRealtimeStepsChanged(int steps);
}
