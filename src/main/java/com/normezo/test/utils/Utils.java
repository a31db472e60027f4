/*
 * Static helpers for Bluetooth GATT work: building and printing 16-bit UUIDs on the SIG base,
 * naming characteristic property bits, hex and little-endian byte conversion, a CRC-8,
 * single-block AES encryption, and starting a file chooser whose result comes back under
 * REQ_FILE_SELECT_CODE.
 */
package com.normezo.test.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.com.belratro.selftest.R;

public class Utils {
    private static final String TAG = "Utils";
    public static final int REQ_FILE_SELECT_CODE = 0x2004;
    private static final String BASE_UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb";
    /**
     * The low 64 bits of the base UUID; parseUUID compares against it to spot short-form UUIDs.
     */
    private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

    public static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID16("2902");

    /** 蓝牙 SIG 基础 UUID 上的 16 位 UUID */
    public static UUID UUID16(String hex4) {
        return UUID.fromString(String.format(BASE_UUID_FORMAT, hex4.toLowerCase(Locale.US)));
    }

    /** 大端字节数组: 2 字节为 16 位 UUID, 16 字节为完整 UUID */
    public static UUID UUID(byte[] be) {
        if (be.length == 2) {
            // {0x29, 0x02} becomes "2902" and then a base UUID; & 0xff stops negative bytes from
            // sign-extending.
            return UUID16(String.format("%02x%02x", be[0] & 0xff, be[1] & 0xff));
        }
        // Any other length is read as two big-endian longs, so it needs at least 16 bytes; any
        // bytes after the first 16 are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(be);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** SIG UUID 显示短格式, 其它显示完整格式 */
    public static String parseUUID(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        // The short form is used only when the low half matches the base, the high half's low 32
        // bits are 0x1000, and its top 16 bits are zero; "00002902-..." prints as 0x2902.
        if (uuid.getLeastSignificantBits() == BASE_UUID_LSB && (msb & 0xffffffffL) == 0x1000L
                && (msb >>> 48) == 0) {
            return String.format("0x%04X", (msb >>> 32) & 0xffff);
        }
        return uuid.toString();
    }

    public static String parseProperties(int props) {
        String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE",
                "SIGNED_WRITE", "EXTENDED_PROPS"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Bit i maps to names[i], e.g. 0x12 (bits 1 and 4) gives READ|NOTIFY.
            if ((props & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
            }
        }
        return sb.toString();
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** 小端 int32 */
    public static int bytesToInt(byte[] b, int off) {
        // b[off] is the lowest byte, so {0x01, 0x02, 0, 0} reads as 0x0201 = 513; off + 3 must lie
        // inside the array.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /** CRC-8 (多项式 0x31 反射为 0x8C, 初值 0) */
    public static int CRC8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x01) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    /** AES-128/ECB/NoPadding, 出错返回 null */
    public static byte[] AESEncrypt(byte[] key, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // With ECB and NoPadding, plain must be a whole number of 16-byte blocks and the key
            // 16, 24 or 32 bytes; otherwise the exception is caught and null returned.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            Debug.e(TAG, "AESEncrypt: " + e);
            return null;
        }
    }

    public static void showFileChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The chosen file comes back to the activity's onActivityResult with
            // REQ_FILE_SELECT_CODE; when no app can open content, a toast is shown instead.
            activity.startActivityForResult(
                    Intent.createChooser(intent, activity.getString(R.string.select_fw)),
                    REQ_FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.install_file_manager, Toast.LENGTH_SHORT).show();
        }
    }
}
