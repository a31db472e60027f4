/*
 * Runs one authentication over the auth profile, reporting each stage to the caller's callback.
 * With pairing, the key is sent first and onAuthenticationKnock fires. A reply within the pair
 * timeout then gives knock success; otherwise the failure reason is NO_KNOCK. After that, or
 * directly without pairing, the challenge exchange runs and reports success or CMD_FAILED.
 */
package com.normezo.test.bluetooth.profileNew;

import android.text.TextUtils;

import com.normezo.test.bluetooth.gatt.GattPeripheral;

public class HMProAuthController {

	private HMProAuthProfile mProfile = null;

	public HMProAuthController(GattPeripheral gattPeripheral) {
		mProfile = new HMProAuthProfile(gattPeripheral);
	}

	public boolean auth(HMAuthInfo info) {
		// Without a callback nothing can be reported, so this returns false silently.
		if (info == null || info.getAuthCallback() == null) {
			return false;
		}

		IHMAuthCallback callback = info.getAuthCallback();
		String key = info.getKey();
		if (TextUtils.isEmpty(key)) {
			callback.onAuthenticationFailed(HMAuthReason.CMD_FAILED);
			return false;
		}

		if (!mProfile.init()) {
			callback.onAuthenticationFailed(HMAuthReason.CMD_FAILED);
			return false;
		}

		boolean result = true;
		if (info.isPair()) {
			result = mProfile.pairWithNoResponse(key);
			if (result) {
				callback.onAuthenticationKnock();
				result = mProfile.pairGetResponse();
				if (result) {
					callback.onAuthenticationKnockSuccess();
				} else {
					callback.onAuthenticationFailed(HMAuthReason.NO_KNOCK);
				}
			} else {
				callback.onAuthenticationFailed(HMAuthReason.CMD_FAILED);
			}
		}

		if (result) {
			result = mProfile.auth(key);
			if (result) {
				callback.onAuthenticationSuccess();
			} else {
				callback.onAuthenticationFailed(HMAuthReason.CMD_FAILED);
			}
		}

		// Reached on every path after a successful init, releasing the notification registration.
		mProfile.deInit();
		return result;
	}

}
