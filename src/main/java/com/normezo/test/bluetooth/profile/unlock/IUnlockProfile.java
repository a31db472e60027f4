/*
 * Declares the unlock service UUID and its write, read and version characteristic UUIDs, together
 * with the two key operations that UnlockProfile implements.
 */
package com.normezo.test.bluetooth.profile.unlock;

import com.normezo.test.utils.Utils;

import java.util.UUID;

public interface IUnlockProfile
{
	public static final UUID UUID_SERVICE_UNLOCK_SERVICE = Utils.UUID16("FEE1");
	public static final UUID UUID_CHARACTERISTIC_WRITE = Utils.UUID16("FEDD");
	public static final UUID UUID_CHARACTERISTIC_READ = Utils.UUID16("FEDE");
	public static final UUID UUID_CHARACTERISTIC_VERSION = Utils.UUID16("FEDF");

	/**
	 * Both operations take a key that UnlockProfile requires to be exactly 16 bytes.
	 */
	public boolean authroize(byte[] key);
	public boolean authenticate(byte[] key);
}
