/*
 * Holds a three-state flag (unknown, true, false) together with an optional byte array, starting
 * unknown with no data. The boolean constructor and set fix the state; clear is the only way back
 * to unknown.
 */
package com.normezo.test.bluetooth.profile;

public class FactoryBoolean {
	enum State {
		UNKNOWN, TRUE, FALSE
	}

	private State mState = State.UNKNOWN;
	private byte[] mData = null;

	public FactoryBoolean() {
	}

	public FactoryBoolean(boolean value) {
		mState = value ? State.TRUE : State.FALSE;
	}

	public void set(boolean value) {
		mState = (value ? State.TRUE : State.FALSE);
	}

	/**
	 * Stores the caller's array reference directly, so later changes to that array show through
	 * getData.
	 */
	public void setData(byte[] value) {
		mData = value;
	}

	public byte[] getData() {
		return mData;
	}

	/**
	 * Resets both the state and the data, whereas set changes only the state and leaves any stored
	 * bytes in place.
	 */
	public void clear() {
		mState = State.UNKNOWN;
		mData = null;
	}

	public boolean isSet() {
		return mState != State.UNKNOWN;
	}

	public boolean isUnknown() {
		return mState == State.UNKNOWN;
	}

	public boolean isTrue() {
		return mState == State.TRUE;
	}

	public boolean isFalse() {
		return mState == State.FALSE;
	}
}
