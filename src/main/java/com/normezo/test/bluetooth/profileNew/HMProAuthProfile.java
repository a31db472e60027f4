/*
 * Runs a challenge-response exchange on the auth control point characteristic of the secondary
 * service. init registers this object for notifications. Each command is written, and notify
 * stores the reply in mCptValue and wakes the waiter, with the characteristic object as the shared
 * monitor. Authentication asks the device for a 16-byte random, encrypts it with AES-128 keyed by
 * the MD5 digest of the key string, and sends the result back. Pairing splits sending the digest
 * from awaiting its acknowledgement, so the caller can react in between.
 */
package com.normezo.test.bluetooth.profileNew;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.Debug;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class HMProAuthProfile extends HMBaseProfile implements IGattCallback.INotifyCallback {

	/**
	 * Second byte of most command frames; the confirm frame carries only its command byte.
	 */
	final byte APP_ID = (byte) 0x00;
	final byte CMD_SEND_KEY = (byte) 0x01;
	final byte CMD_GET_RANDOM = (byte) 0x02;
	final byte CMD_SEND_CHIP = (byte) 0x03;
	final byte CMD_SEND_RANDOM = (byte) 0x04;
	final byte CMD_CONFIRM = (byte) 0x05;

	final UUID UUID_CHARACTERISTIC_AUTH_CONTROL_POINT = GattUtils.UUID128(9);

	private BluetoothGattCharacteristic m_CharAuth = null;

	/**
	 * Latest notification payload. It is cleared before each write, so a non-null value means a
	 * reply has arrived since then.
	 */
	private byte[] mCptValue = null;

	public HMProAuthProfile(GattPeripheral gattPeripheral) {
		super(gattPeripheral);
	}

	@Override
	public boolean init() {
		boolean result = false;
		BluetoothGattService serviceAuth = getService(UUID_SERVICE_MILI_SECONDARY_SERVICE);
		if (null == serviceAuth) {
			Debug.fi(TAG, UUID_SERVICE_MILI_SECONDARY_SERVICE + " is null!!!");
			return result;
		}

		// Kept for the life of the profile, since every write, wait and notify uses it. init must
		// succeed before any command is sent.
		m_CharAuth = serviceAuth.getCharacteristic(UUID_CHARACTERISTIC_AUTH_CONTROL_POINT);
		if (null == m_CharAuth) {
			Debug.fi(TAG, UUID_CHARACTERISTIC_AUTH_CONTROL_POINT + " is null!!!");
			return result;
		}

		// start notification
		boolean hasReg = registerNotification(m_CharAuth, this);
		if (!hasReg) {
			Debug.fi(TAG, "registerNotification m_CharAuth failed!!!");
			return result;
		}

		return true;
	}

	@Override
	public boolean deInit() {
		if (null != m_CharAuth) {
			return unregisterNotification(m_CharAuth);
		}
		return true;
	}

	@Override
	public void notify(byte[] value) {
		Debug.fi(TAG, "notify:" + GattUtils.bytesToHexString(value));
		mCptValue = value;
		// Signals on m_CharAuth, the same monitor that sendCommand and pairGetResponse wait on.
		watingNotify(m_CharAuth);
	}

	/**
	 * send the key
	 * 
	 * @param key
	 */
	private boolean sendKey(byte[] key) {
		if (key == null || key.length != 16) {
			return false;
		}
		boolean result = false;
		// Frame layout: command byte, APP_ID, then the 16 key bytes, 18 bytes in all.
		byte[] cmd = new byte[2 + 16];
		cmd[0] = CMD_SEND_KEY;
		cmd[1] = APP_ID;
		System.arraycopy(key, 0, cmd, 2, 16);

		HMNotifyResponse resp = sendCommand(cmd);
		if (null != resp) {
			if (resp.isSuccess(CMD_SEND_KEY)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * send the key
	 * 
	 * @param key
	 */
	private boolean sendKeyWithNoResponse(byte[] key) {
		if (key == null || key.length != 16) {
			return false;
		}

		byte[] cmd = new byte[2 + 16];
		cmd[0] = CMD_SEND_KEY;
		cmd[1] = APP_ID;
		System.arraycopy(key, 0, cmd, 2, 16);

		// Cleared here so pairGetResponse waits for the acknowledgement of this write, not an
		// earlier reply.
		mCptValue = null;
		return sendCommandWithNoResponse(cmd);
	}

	/**
	 * get the random
	 */
	private byte[] getRandom() {
		byte[] random = null;
		byte[] cmd = new byte[2];
		cmd[0] = CMD_GET_RANDOM;
		cmd[1] = APP_ID;
		HMNotifyResponse resp = sendCommand(cmd);
		if (null != resp) {
			if (resp.isSuccess(CMD_GET_RANDOM)) {
				random = resp.getData();
			}
		}
		return random;
	}

	/**
	 * send the encrypted random data
	 * 
	 * @param chip
	 */
	private boolean sendChip(byte[] chip) {
		byte[] cmd = new byte[2 + 16];
		cmd[0] = CMD_SEND_CHIP;
		cmd[1] = APP_ID;
		// Copies exactly 16 bytes, so chip must hold at least 16 or arraycopy throws.
		System.arraycopy(chip, 0, cmd, 2, 16);

		HMNotifyResponse resp = sendCommand(cmd);
		if (null != resp) {
			if (resp.isSuccess(CMD_SEND_CHIP)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * send the generated random data
	 * 
	 * @param random
	 */
	private byte[] sendRandom(byte[] random) {
		byte[] resultRandom = null;
		byte[] cmd = new byte[2 + 16];
		cmd[0] = CMD_SEND_RANDOM;
		cmd[1] = APP_ID;
		System.arraycopy(random, 0, cmd, 2, 16);

		HMNotifyResponse resp = sendCommand(cmd);
		if (null != resp) {
			if (resp.isSuccess(CMD_SEND_RANDOM)) {
				resultRandom = resp.getData();
			}
		}
		return resultRandom;
	}

	/**
	 * send the authentication confirm command
	 */
	private boolean sendConfirm() {
		byte[] cmd = new byte[1];
		cmd[0] = CMD_CONFIRM;

		HMNotifyResponse resp = sendCommand(cmd);
		if (null != resp) {
			if (resp.isSuccess(CMD_CONFIRM)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * writes command to device
	 * 
	 * @param cmd
	 */
	private HMNotifyResponse sendCommand(byte[] cmd) {
		Debug.fi(TAG, "cmd:" + GattUtils.bytesToHexString(cmd));
		HMNotifyResponse result = null;

		// Cleared before the write because a fast reply can land in notify while write is still
		// running. The null check below then skips the wait.
		mCptValue = null;
		boolean isWrited = write(m_CharAuth, cmd);
		if (isWrited) {
			if (null == mCptValue) {
				waiting(m_CharAuth, PAIR_TIMEOUT);
			}
			// After a timeout mCptValue may still be null, so the outcome rests on what parse
			// makes of it.
			result = HMNotifyResponse.parse(mCptValue);
		}

		return result;
	}

	/**
	 * writes command to device
	 * 
	 * @param cmd
	 */
	private boolean sendCommandWithNoResponse(byte[] cmd) {
		Debug.fi(TAG, "no response cmd:" + GattUtils.bytesToHexString(cmd));

		return write(m_CharAuth, cmd);
	}

	/**
	 * pair with the key
	 * 
	 * @param key
	 */
	private boolean pair(String key) {
		boolean result = false;
		byte[] keyMd5 = md5(key);
		if (keyMd5 == null || keyMd5.length != 16) {
			Debug.i(TAG, "wrong key!!!");
			return result;
		}

		result = sendKey(keyMd5);
		return result;
	}

	/**
	 * pair with the key
	 * 
	 * @param key
	 */
	public boolean pairWithNoResponse(String key) {
		Debug.fi(TAG, "pairWithNoResponse");
		boolean result = false;

		byte[] keyMd5 = md5(key);
		if (keyMd5 == null || keyMd5.length != 16) {
			Debug.fi(TAG, "wrong key!!!");
			return result;
		}

		mCptValue = null;
		result = sendKeyWithNoResponse(keyMd5);
		return result;
	}

	/**
	 * wait for the response to the pair command
	 */
	public boolean pairGetResponse() {
		boolean result = false;

		// Waits only if the acknowledgement has not already arrived since pairWithNoResponse
		// cleared the value.
		if (null == mCptValue) {
			waiting(m_CharAuth, PAIR_TIMEOUT);
		}
		// Gives true only for a reply that passes isSuccess for CMD_SEND_KEY; anything else gives
		// false.
		HMNotifyResponse resp = HMNotifyResponse.parse(mCptValue);
		if (null != resp) {
			if (resp.isSuccess(CMD_SEND_KEY)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * authentication with the key
	 * 
	 * @param key
	 */
	public boolean auth(String key) {
		Debug.fi(TAG, "auth");
		boolean result = false;

		byte[] random = getRandom();
		// The device's random must be exactly 16 bytes, one AES block, since encryption uses no
		// padding.
		if (random == null || random.length != 16) {
			Debug.fi(TAG, "wrong data from device!!!");
			return result;
		}

		byte[] keyMd5 = md5(key);
		if (keyMd5 == null || keyMd5.length != 16) {
			Debug.fi(TAG, "wrong key!!!");
			return result;
		}

		// Flow: the device sends random R, the key gives digest K, and chip is AES-128 of R under
		// K. That single 16-byte block is what sendChip returns to the device.
		byte[] chip = encrypt(random, keyMd5);
		if (chip == null || chip.length != 16) {
			Debug.fi(TAG, "wrong chip from local encrypt!!!");
			return result;
		}

		result = sendChip(chip);
		return result;
	}

	private boolean check(String key) {
		boolean result = false;

		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		if (random == null || random.length != 16) {
			Debug.fi(TAG, "wrong data from random create!!!");
			return result;
		}

		byte[] keyMd5 = md5(key);
		if (keyMd5 == null || keyMd5.length != 16) {
			Debug.fi(TAG, "wrong key!!!");
			return result;
		}

		byte[] chip = sendRandom(random);
		if (chip == null || chip.length != 16) {
			Debug.fi(TAG, "wrong chip from device!!!");
			return result;
		}

		// Encrypts the same random locally. The device passes only if its 16-byte reply matches
		// byte for byte, and only then is the confirm sent.
		byte[] local_chip = encrypt(random, keyMd5);
		if (local_chip == null || local_chip.length != 16) {
			Debug.fi(TAG, "wrong chip from local encrypt!!!");
			return result;
		}

		if (Arrays.equals(chip, local_chip)) {
			result = sendConfirm();
		}
		return result;
	}

	/**
	 * md5 Encode
	 * 
	 * @param key
	 */
	private byte[] md5(String key) {
		byte[] result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// MD5 always yields 16 bytes. getBytes uses the platform default charset, so for
			// non-ASCII keys the digest depends on it.
			result = md5.digest(key.getBytes());
		} catch (Exception ex) {
			Debug.fi(TAG, "Exception:" + ex.getMessage());
		}
		return result;
	}

	/**
	 * AES-128 encryption
	 * 
	 * @param src
	 * @param key
	 */
	private byte[] encrypt(byte[] src, byte[] key) {
		byte[] result = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			// NoPadding requires src to be a multiple of 16 bytes, and one 16-byte block gives a
			// 16-byte result. Failures are logged and return null.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			result = cipher.doFinal(src);
			Debug.i(TAG, "chip value:" + GattUtils.bytesToHexString(result));
		} catch (Exception ex) {
			Debug.fi(TAG, "Exception:" + ex.getMessage());
		}
		return result;
	}

}
