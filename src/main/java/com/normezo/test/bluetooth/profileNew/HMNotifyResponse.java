/*
 * Wraps a raw notified value so callers can test whether it is a success reply to a given command
 * and extract its payload. parse() is the usual entry point; it returns a null object for a null
 * value instead of an empty response.
 */
package com.normezo.test.bluetooth.profileNew;

import com.normezo.test.bluetooth.GattUtils;

import java.util.Arrays;

/**
 * A reply notified by the device: [0x10, command, status, payload...]. Status 0x01 means success.
 */
public class HMNotifyResponse {

	private static final byte RSP_OP_CODE = 0x10;
	private static final byte RSP_SUCCESS = 0x01;
	private static final int HEADER_LEN = 3;

	private byte[] mValue = null;
	/**
	 * True once from() has received a non-null value; a later from(null) sets it back to false.
	 */
	private boolean mHasParsed = false;

	/**
	 * Returns null when there is no reply, as after a timeout.
	 */
	public static HMNotifyResponse parse(byte[] v) {
		if (v == null) {
			return null;
		}
		HMNotifyResponse resp = new HMNotifyResponse();
		resp.from(v);
		return resp;
	}

	public void from(byte[] v) {
		mValue = v;
		mHasParsed = (v != null);
	}

	public boolean hasParsed() {
		return mHasParsed;
	}

	/**
	 * True only for a success reply to the given command.
	 */
	public boolean isSuccess(byte cmd) {
		// Example: 10 05 01 gives true for isSuccess(0x05) and false for 0x06. A value of 2 bytes
		// or fewer is false for any command.
		return mValue != null && mValue.length >= HEADER_LEN && mValue[0] == RSP_OP_CODE
				&& mValue[1] == cmd && mValue[2] == RSP_SUCCESS;
	}

	/**
	 * The payload after the 3-byte header, or null when the reply has none.
	 */
	public byte[] getData() {
		// Example: 10 05 01 AA BB gives {AA, BB}, while the bare 3-byte 10 05 01 gives null rather
		// than an empty array.
		if (mValue == null || mValue.length <= HEADER_LEN) {
			return null;
		}
		return Arrays.copyOfRange(mValue, HEADER_LEN, mValue.length);
	}

	@Override
	public String toString() {
		return "<parsed:" + mHasParsed + ",value:" + GattUtils.bytesToHexString(mValue) + ">";
	}
}
