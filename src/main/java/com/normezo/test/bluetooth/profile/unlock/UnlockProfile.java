/*
 * GATT peripheral for the unlock service. After connection, init looks up the write, read and
 * version characteristics, reads the version, and then calls the registered initialization
 * callback synchronously with the outcome. That callback is where Authorizer and Authenticator
 * call authroize or authenticate. authroize writes the raw key. authenticate sends a random
 * challenge, reads the device's answer, and compares it with a locally computed AES result.
 */
package com.normezo.test.bluetooth.profile.unlock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.normezo.test.bluetooth.gatt.GattPeripheral;
import com.normezo.test.bluetooth.gatt.IGattCallback;
import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Utils;

import java.security.SecureRandom;

public final class UnlockProfile extends GattPeripheral implements IUnlockProfile
{
	/**
	 * The static block logs this value once, when the class is loaded.
	 */
	public static final String VERSION = "1.0.0.20140616";
	static { Catlog.INFO(UnlockProfile.class.getSimpleName()+".VERSION: "+VERSION); }

	private BluetoothGattCharacteristic m_CharWrite = null;
	private BluetoothGattCharacteristic m_CharRead = null;
	private BluetoothGattCharacteristic m_CharVersion = null;
	
	/**
	 * Must be set through initCallbacks before init runs; init skips the callback if it is null.
	 */
	private IGattCallback.IInitializationCallback m_InitCB = null;

	public UnlockProfile(Context context, BluetoothDevice device, IGattCallback.IConnectionStateChangeCallback connCB)
	{
		super(context, device, connCB);

		Catlog.TRACE_CALL(context, device, connCB);
	}

	public void initCallbacks(IGattCallback.IInitializationCallback initCB)
	{
		Catlog.TRACE_CALL(initCB);
		Catlog.ASSERT(initCB!=null, "initCB == null");

		m_InitCB = initCB;
	}

	@Override
	protected boolean initCharacteristics()
	{
		Catlog.TRACE_CALL();

		boolean result = false;
		BluetoothGattService service = null;
		byte[] version = null;

		// The do/while(false) lets each missing item break out with result still false, so the
		// first missing item ends the lookup.
		do
		{
			service = getService(UUID_SERVICE_UNLOCK_SERVICE);
			Catlog.ASSERT(service!=null, "service == null");

			if (service==null)
			{
				break;
			}

			m_CharWrite = service.getCharacteristic(UUID_CHARACTERISTIC_WRITE);
			Catlog.ASSERT(m_CharWrite!=null, "m_CharWrite == null");

			if (m_CharWrite==null)
			{
				break;
			}
			else
			{
				// A missing write property is only asserted; it does not stop initialization.
				Catlog.ASSERT(0<((m_CharWrite.getProperties()) & (BluetoothGattCharacteristic.PROPERTY_WRITE)), "m_CharWrite: NO PROPERTY_WRITE");
			}

			m_CharRead = service.getCharacteristic(UUID_CHARACTERISTIC_READ);
			Catlog.ASSERT(m_CharRead!=null, "m_CharRead == null");

			if (m_CharRead==null)
			{
				break;
			}
			else
			{
				Catlog.ASSERT(0<((m_CharRead.getProperties()) & (BluetoothGattCharacteristic.PROPERTY_READ)), "m_CharRead: NO PROPERTY_READ");
			}

			m_CharVersion = service.getCharacteristic(UUID_CHARACTERISTIC_VERSION);
			Catlog.ASSERT(m_CharVersion!=null, "m_CharVersion == null");

			if (m_CharVersion==null)
			{
				break;
			}

			// The version value is only logged. Initialization fails only if the read returns
			// null.
			version = read(m_CharVersion);
			Catlog.ASSERT(version!=null, "version == null");
			
			if (version==null)
			{
				break;
			}
			else
			{
				Catlog.DEBUG("Version: "+Utils.bytesToHexString(version));
			}

			result = true;
		} while(false);

		return result;
	}

	@Override
	public boolean init()
	{
		Catlog.TRACE_CALL();

		boolean ret = false;
		boolean result = false;

		Catlog.ASSERT(m_InitCB!=null, "m_InitCB == null");

		ret = initCharacteristics();
		Catlog.ASSERT(ret, "initCharacteristics()");

		if (ret)
		{
			Catlog.INFO("=================================================");
			Catlog.INFO("============= INITIALIZATION SUCCESS ============");
			Catlog.INFO("=================================================");

			result = true;

			if (m_InitCB!=null)
			{
				// The callback runs inside init, so any writes and reads it makes happen before
				// init returns.
				m_InitCB.onSuccess();
			}
		}
		else
		{
			Catlog.ERROR("=================================================");
			Catlog.ERROR("============= INITIALIZATION FAILED =============");
			Catlog.ERROR("=================================================");

			result = false;

			if (m_InitCB!=null)
			{
				m_InitCB.onFailed();
			}
		}

		return result;
	}

	@Override
	public boolean authroize(byte[] key)
	{
		Catlog.TRACE_CALL(key);
		Catlog.ASSERT(key!=null, "key == null");
		
		boolean result = false;
		
		if (key==null)
		{
			result = false;
		}
		else
		{
			Catlog.ASSERT(key.length==16, "key.length ("+key.length+") != 16");
			
			if (key.length!=16)
			{
				result = false;
			}
			else
			{
				// The result reflects only whether the write succeeded; the device sends no
				// confirmation. A 15-byte key returns false without any write.
				result = write(m_CharWrite, key);
			}
		}

		return result;
	}

	@Override
	public boolean authenticate(byte[] key)
	{
		Catlog.TRACE_CALL(key);
		Catlog.ASSERT(key!=null, "key == null");

		boolean result = false;

		if (key==null)
		{
			result = false;
		}
		else
		{
			Catlog.ASSERT(key.length==16, "key.length ("+key.length+") != 16");

			if (key.length!=16)
			{
				result = false;
			}
			else
			{
				boolean ret = false;
				// The challenge is 20 bytes. Bytes 0–15 are random, and bytes 16–19 are set to -1
				// (0xFF as a byte); only the first 16 are encrypted locally.
				byte[] plaintext = new byte[20];
				new SecureRandom().nextBytes(plaintext);
				plaintext[16] = plaintext[17] = plaintext[18] = plaintext[19] = -1;

				ret = write(m_CharWrite, plaintext);

				if (ret==false)
				{
					result = false;
				}
				else
				{
					byte[] result_data = null;

					result_data = read(m_CharRead);

					// The device's answer must be at least 16 bytes; any bytes past the first 16
					// are ignored.
					if (result_data==null || result_data.length<16)
					{
						Catlog.WARN("NO VALID KEY FOUND ON DEVICE");
						result = false;
					}
					else
					{
						byte[] _key = new byte[16];
						byte[] _plaintext = new byte[16];

						// key and challenge are encrypted in reversed byte order
						for (int i = 0; i<16; i++)
						{
							// With i = 0, _key[0] takes key[15], and with i = 15 it takes key[0];
							// the challenge is reversed the same way.
							_key[i] = key[16-1-i];
							_plaintext[i] = plaintext[16-1-i];
						}

						byte[] ciphertext = Utils.AESEncrypt(_key, _plaintext);

						Catlog.WARN("+-----------------------------------------------------------+");
						Catlog.WARN("|              REMOVE THIS IN PRODUCTION BUILD              |");
						Catlog.WARN("+-----------------------------------------------------------+");
						Catlog.DEBUG("   plaintext: " + Utils.bytesToHexString(plaintext));
						Catlog.DEBUG("  ciphertext: " + Utils.bytesToHexString(ciphertext));
						Catlog.DEBUG("      return: " + Utils.bytesToHexString(result_data));
						
						boolean isAuth = true;
						// The device's answer is expected in reversed order: result_data[0] must
						// equal ciphertext[15]. All 16 bytes are checked, with no early exit.
						for (int i=0; i<16; i++)
						{
							if (result_data[i] != ciphertext[16-1-i])
							{
								isAuth = false;
							}
						}
						
						if (isAuth)
						{
							Catlog.INFO("[AES] AUTHENTICATION SUCCESS");
							result = true;
						}
						else
						{
							Catlog.INFO("[AES] AUTHENTICATION FAILED");
							result = false;
						}
					}
				}
			}
		}

		return result;
	}

}
