/*
 * Callback that receives a battery state of type IMiLiProfile.BATTERY.
 */
package com.normezo.test.bluetooth.profile.lnshoes;

import com.normezo.test.bluetooth.profile.mili.IMiLiProfile;

public interface IBatteryChangeCallback {
	public void onChanged(IMiLiProfile.BATTERY battery);
}
