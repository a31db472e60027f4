/*
 * Progress callbacks invoked synchronously on the thread running HMProAuthController.auth.
 */
package com.normezo.test.bluetooth.profileNew;

public interface IHMAuthCallback {

	public void onAuthenticationKnock();

	public void onAuthenticationKnockSuccess();

	public void onAuthenticationSuccess();

	public void onAuthenticationFailed(HMAuthReason reason);

}
