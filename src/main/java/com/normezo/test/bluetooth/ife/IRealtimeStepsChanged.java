/*
 * Callback contract that receives each new realtime step count as an int.
 */
package com.normezo.test.bluetooth.ife;

public interface IRealtimeStepsChanged {
	public void onNewSteps(int newRealtimeSteps);

}
