/*
 * Enumerates the four self-test commands, each paired with the one-byte code that getValue
 * returns.
 */
package com.normezo.test.bluetooth.profile.mip;

public enum TestType
{
	START((byte) 0x01),
	OPEN_LED((byte) 0x02),
	CLOSE_LED((byte) 0x03),
	STOP((byte) 0x04);

	private byte mCmd = 0x00;
	TestType(byte mCmd)
	{
		this.mCmd = mCmd;
	}

	public byte getValue()
	{
		return mCmd;
	}
}
