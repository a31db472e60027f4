/*
 * Helpers for building GATT UUIDs and for the checksums and byte packing of band payloads. CRC16
 * is computed here, while CRC8, hex formatting and int decoding are passed on to Utils.
 */
package com.normezo.test.bluetooth;

import com.normezo.test.utils.Utils;

import java.util.UUID;

public class GattUtils {
    /** 00000000-0000-3512-2118-0009af100700 */
    private static final UUID BASE_UUID_3512 = new UUID(0x3512L, 0x21180009af100700L);

    /** 蓝牙 SIG 基础 UUID 上的 16 位 UUID */
    public static UUID UUID16(String hex4) {
        return Utils.UUID16(hex4);
    }

    public static UUID UUID128(String uuid) {
        return UUID.fromString(uuid);
    }

    /** 0000000n-0000-3512-2118-0009af100700 */
    public static UUID UUID128(int n) {
        return toUUID(BASE_UUID_3512, n);
    }

    /** 把 16 位短 UUID 放到 base 的第 3-4 字节 */
    public static UUID toUUID(UUID base, int short16) {
        // The short id is shifted into bits 32-47 of the high half: short16 0xFF10 on the 3512
        // base gives 0000ff10-0000-3512-2118-0009af100700.
        return new UUID(base.getMostSignificantBits() | ((long) short16 << 32), base.getLeastSignificantBits());
    }

    /** 整个数组的 CRC16, 初值 0xFFFF */
    public static int CRC16(byte[] data) {
        // An empty array skips the loop and returns the start value 0xFFFF.
        return CRC16(0xFFFF, data, 0, data.length);
    }

    /** CRC-16-CCITT (0x1021), 从 crc 继续累加 data[off, off+len) */
    public static int CRC16(int crc, byte[] data, int off, int len) {
        crc &= 0xFFFF;
        for (int i = off; i < off + len; i++) {
            // Each byte is processed by a byte swap, an XOR with the data byte, then three
            // shift-and-XOR steps. Every step is masked back to 16 bits, so crc stays in
            // 0..0xFFFF.
            crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
            crc ^= data[i] & 0xFF;
            crc ^= (crc & 0xFF) >>> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    public static int CRC8(byte[] data) {
        return Utils.CRC8(data);
    }

    public static String bytesToHexString(byte[] bytes) {
        return Utils.bytesToHexString(bytes);
    }

    public static int bytesToInt(byte[] b, int off) {
        return Utils.bytesToInt(b, off);
    }

    /** 4 字节小端 */
    public static void writeLE(byte[] b, int off, int v) {
        // Lowest byte first: v = 0x01020304 writes 04 03 02 01 at off..off+3, and all four
        // positions must lie inside b.
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /** 2 字节小端 */
    public static void writeLE(byte[] b, int off, short v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
