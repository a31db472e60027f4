// Stand-in for a BLE device (a device is not rebuilt here), built on Robolectric's Bluetooth shadows:
// builds the raw scan record such a device advertises.
package com.normezo.test.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Scan records for {@link StandInDevice}: AD structures [length][type][data], zero-padded to 62 bytes. */
public final class Advertisement {
    /** Size of the record Android hands to onLeScan (31 advertising + 31 scan-response bytes). */
    public static final int RECORD_LENGTH = 62;

    private static final long SIG_BASE_LSB = 0x800000805f9b34fbL;

    private Advertisement() {
    }

    /**
     * Flags (LE general discoverable, BR/EDR not supported), the complete list of the 16-bit SIG
     * service UUIDs, the complete list of the other (128-bit) service UUIDs, and the complete local
     * name (left out when null). UUIDs are little-endian in the record.
     *
     * @throws IllegalArgumentException when it does not fit in 62 bytes
     */
    public static byte[] record(String localName, UUID... services) {
        ByteArrayOutputStream uuid16 = new ByteArrayOutputStream();
        ByteArrayOutputStream uuid128 = new ByteArrayOutputStream();
        for (UUID u : services) {
            long msb = u.getMostSignificantBits();
            if (u.getLeastSignificantBits() == SIG_BASE_LSB && (msb & 0xFFFF0000FFFFFFFFL) == 0x1000L) {
                int v = (int) (msb >>> 32);
                uuid16.write(v);
                uuid16.write(v >>> 8);
            } else {
                for (int i = 0; i < 8; i++) {
                    uuid128.write((int) (u.getLeastSignificantBits() >>> (8 * i)));
                }
                for (int i = 0; i < 8; i++) {
                    uuid128.write((int) (msb >>> (8 * i)));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ad(out, 0x01, new byte[]{0x06});
        if (uuid16.size() > 0) {
            ad(out, 0x03, uuid16.toByteArray());
        }
        if (uuid128.size() > 0) {
            ad(out, 0x07, uuid128.toByteArray());
        }
        if (localName != null) {
            ad(out, 0x09, localName.getBytes(StandardCharsets.UTF_8));
        }
        // A real device splits these bytes into a 31-byte advertising packet and a 31-byte scan
        // response, and no structure spans both; here the structures run straight on, so one may
        // cross byte 31.
        return pad(out.toByteArray());
    }

    /** Appends one AD structure of the given type. */
    public static void ad(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** Zero-pads AD structures to the 62-byte record. */
    public static byte[] pad(byte[] structures) {
        if (structures.length > RECORD_LENGTH) {
            throw new IllegalArgumentException("advertisement of " + structures.length + " bytes > " + RECORD_LENGTH);
        }
        byte[] record = new byte[RECORD_LENGTH];
        System.arraycopy(structures, 0, record, 0, structures.length);
        return record;
    }
}
