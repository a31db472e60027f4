/*
 * Causes passed to the auth callback when authentication fails.
 */
package com.normezo.test.bluetooth.profileNew;

public enum HMAuthReason {

	CMD_FAILED, TIMEOUT, CANCEL, NO_KNOCK;

}
