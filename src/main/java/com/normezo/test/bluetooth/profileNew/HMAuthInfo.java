/*
 * Holds one authentication run's inputs: the key, the progress callback and whether pairing comes
 * first.
 */
package com.normezo.test.bluetooth.profileNew;

public class HMAuthInfo {

	private String mKey = null;
	private IHMAuthCallback mCallback = null;
	private boolean mIsPair = false;
	/**
	 * Stays true unless the boolean-only constructor sets it. That constructor leaves key and
	 * callback null.
	 */
	private boolean mNeedAuth = true;

	public HMAuthInfo(String key, IHMAuthCallback callback, boolean isPair) {
		mKey = key;
		mCallback = callback;
		mIsPair = isPair;
	}

	public HMAuthInfo(boolean needAuth) {
		mNeedAuth = needAuth;
	}

	public String getKey() {
		return mKey;
	}

	public IHMAuthCallback getAuthCallback() {
		return mCallback;
	}

	public boolean isPair() {
		return mIsPair;
	}

	public void setPair(boolean isPair) {
		mIsPair = isPair;
	}

	public boolean needAuth() {
		return mNeedAuth;
	}

}
