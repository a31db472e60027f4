package com.normezo.test.bluetooth;

import com.normezo.test.utils.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

public class ProfileUtils {

    private static final String TAG = "ProfileUtils";

    /**
     * This consumes the stream past the version bytes, so the caller must reopen the stream to
     * read the image again.
     */
    public static int getVersionCodeFromFwStream(InputStream fis) throws IOException {
        byte b[] = new byte[4];
        // The little-endian version code is stored at offset 0x420. readFully reads on until it has
        // every byte asked for, and a stream that ends first throws EOFException.
        DataInputStream in = new DataInputStream(fis);
        in.readFully(new byte[0x420]);
        in.readFully(b, 0, 4);
        return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
    }

    /**
     * Reads the little-endian version code stored at offset 0x420.
     */
    public static int getVersionCodeFromFwData(byte[] fwData) {
        // The array must hold at least 0x424 bytes. For example, bytes 01 02 03 04 at 0x420 give
        // 0x04030201.
        return (fwData[0x423] & 0xff) << 24 | (fwData[0x422] & 0xff) << 16 | (fwData[0x421] & 0xff) << 8 | (fwData[0x420] & 0xff);
    }

    /**
     * Checks the header mask and that both firmware blocks fit into the image.
     */
    public static boolean isFwValid(byte[] fwData) {
        // Header fields are big-endian, unlike the version at 0x420. They are built as long so
        // that values above 0x7FFFFFFF stay positive in the sums below.
        long fwMask = ((long) (fwData[0] & 0xff) << 24) | ((long) (fwData[1] & 0xff) << 16) | ((long) (fwData[2] & 0xff) << 8) | (fwData[3] & 0xff);
        long fw1Addr = ((long) (fwData[0x0c] & 0xff) << 24) | ((long) (fwData[0x0d] & 0xff) << 16) | ((long) (fwData[0x0e] & 0xff) << 8) | (fwData[0xf] & 0xff);
        long fw1Size = ((long) (fwData[0x10] & 0xff) << 24) | ((long) (fwData[0x11] & 0xff) << 16) | ((long) (fwData[0x12] & 0xff) << 8) | (fwData[0x13] & 0xff);
        long fw2Addr = ((long) (fwData[0x1a] & 0xff) << 24) | ((long) (fwData[0x1b] & 0xff) << 16) | ((long) (fwData[0x1c] & 0xff) << 8) | (fwData[0x1d] & 0xff);
        long fw2Size = ((long) (fwData[0x1e] & 0xff) << 24) | ((long) (fwData[0x1f] & 0xff) << 16) | ((long) (fwData[0x20] & 0xff) << 8) | (fwData[0x21] & 0xff);

        // Block 1 must end at or before block 2 starts, and block 2 must end within the image.
        return (fwMask == 0x7875636BL) && (fw1Addr + fw1Size <= fw2Addr) && (fw2Addr + fw2Size <= fwData.length);
    }

    /**
     * Byte 7 set to 0x01 means the firmware blocks are upgraded in reverse order.
     */
    public static boolean revertUpgradeSeq(byte[] fwData) {
        return (fwData[7] & 0xff) == 0x01;
    }


    /**
     * Big-endian at 0x08..0x0b. For example, 00 01 02 03 gives 0x00010203.
     */
    public static int getFw1Version(byte[] fwData) {
        return (fwData[0x08] & 0xff) << 24
                | (fwData[0x09] & 0xff) << 16
                | (fwData[0x0a] & 0xff) << 8
                | (fwData[0x0b] & 0xff);
    }

    public static int getFw2Version(byte[] fwData) {
        return (fwData[0x16] & 0xff) << 24
                | (fwData[0x17] & 0xff) << 16
                | (fwData[0x18] & 0xff) << 8
                | (fwData[0x19] & 0xff);
    }

    public static int getFw1Start(byte[] fwData) {
        return (fwData[0x0c] & 0xff) << 24 | (fwData[0x0d] & 0xff) << 16 | (fwData[0x0e] & 0xff) << 8 | (fwData[0xf] & 0xff);
    }

    public static int getFw1Size(byte[] fwData) {
        return (fwData[0x10] & 0xff) << 24 | (fwData[0x11] & 0xff) << 16 | (fwData[0x12] & 0xff) << 8 | (fwData[0x13] & 0xff);
    }

    /**
     * A block counts as valid only if it is non-empty and ends within the image.
     */
    public static boolean getFw1Valid(byte[] fwData) {
        return (getFw1Size(fwData) + getFw1Start(fwData) <= fwData.length) && (getFw1Size(fwData) > 0);
    }

    public static int getFw2Start(byte[] fwData) {
        return (fwData[0x1a] & 0xff) << 24 | (fwData[0x1b] & 0xff) << 16 | (fwData[0x1c] & 0xff) << 8 | (fwData[0x1d] & 0xff);
    }

    public static int getFw2Size(byte[] fwData) {
        return (fwData[0x1e] & 0xff) << 24 | (fwData[0x1f] & 0xff) << 16 | (fwData[0x20] & 0xff) << 8 | (fwData[0x21] & 0xff);
    }

    public static boolean getFw2Valid(byte[] fwData) {
        return (getFw2Size(fwData) + getFw2Start(fwData) <= fwData.length) && (getFw2Size(fwData) > 0);
    }

    /**
     * Parse version name in format: V1.1.1
     * @param versionName version name in format: V1.1.1
     * @return version code
     */
    public static int getVersionCodeFromVersionName(String versionName) {
        int newVersionCode;
        // The first character is dropped without a check, so the input must carry a one-character
        // prefix such as V.
        String version = versionName.substring(1);
        Debug.i(TAG, "weight fw version:" + version);
        String[] newVersion = version.split("\\.");
        // Any part count other than three gives -1. A non-numeric part throws
        // NumberFormatException.
        if (newVersion.length != 3) {
            newVersionCode = -1;
        } else {
            int newVMajor = Integer.parseInt(newVersion[0]);
            int newVMinor = Integer.parseInt(newVersion[1]);
            int newVRev = Integer.parseInt(newVersion[2]);
            // Each part is masked to 8 bits. For example, V1.2.3 gives 0x010203 = 66051, and a
            // part of 256 becomes 0.
            newVersionCode = ((newVMajor << 16) & 0xff0000) | ((newVMinor << 8) & 0xff00) | (newVRev & 0xff);
        }
        return newVersionCode;
    }

    /**
     * Return the timezone key:
     * [offset]15Minute * 4 * [Positive and negative]
     */
    private static int getTimezoneKey(int offset) {
        // Milliseconds become minutes, and then quarter hours with the sign kept apart. For
        // example, +5:45 (20700000 ms) is 345 min, which gives 5*4+3 = 23, and -3:30 gives -14.
        offset = offset / 1000 / 60;
        int posi = offset < 0 ? -1 : 1;
        offset = Math.abs(offset);
        int hour = offset / 60;
        int minute = offset % 60;
        int key = hour * 4 + minute / 15;

        return key * posi;
    }

    /**
     * Parse key to the offset of timezone.
     * Special the timezone key -128 means +8.
     *
     * @param key timezone key.
     * @return The offset of the timezone in milliseconds.
     */
    private static int getTimezoneOffset(int key) {
        // -128 is a special case for UTC+8. Key 32 also decodes to +8.
        if (key == -128) {
            return 28800000;
        }
        int posi = key < 0 ? -1 : 1;
        int offset = Math.abs(key);
        int hour = offset / 4;
        int minute = (offset % 4) * 15;
        // For example, key -14 gives 3 h 30 min, which is -12600000 ms.
        offset = (hour * 60 + minute) * 60 * 1000;

        return offset * posi;
    }

    /**
     * @param key Timezone key
     * @return The timezone.
     */
    public static TimeZone getTimezone(int key) {
        Debug.i(TAG, "getTimezone:" + key);
        // Only the raw offset comes from the key; the ID and all other settings come from the
        // device's default zone.
        TimeZone timezone = TimeZone.getDefault();
        int offset = getTimezoneOffset(key);

        Debug.i(TAG, "raw offset:" + offset);
        timezone.setRawOffset(offset);

        return timezone;
    }

    public static int getTimezoneKey(TimeZone timezone) {
        // Only the raw offset is used, so daylight saving is not part of the key.
        return getTimezoneKey(timezone.getRawOffset());
    }

}
