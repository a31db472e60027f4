/*
 * Checks how HMNotifyResponse.parse reads a reply. A frame echoing the asked command (second byte)
 * with status 0x01 succeeds and carries the bytes after the status as data. Another status, a
 * one-byte frame or null does not.
 */
package com.normezo.test.bluetooth.profileNew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HMNotifyResponseTest {

    @Test
    public void successFailureAndMissingReplies() {
        HMNotifyResponse ok = HMNotifyResponse.parse(new byte[]{0x10, 0x02, 0x01, 7, 8});
        assertTrue(ok.isSuccess((byte) 0x02));
        assertFalse(ok.isSuccess((byte) 0x03));
        assertArrayEquals(new byte[]{7, 8}, ok.getData());

        assertFalse(HMNotifyResponse.parse(new byte[]{0x10, 0x02, 0x04}).isSuccess((byte) 0x02));
        assertFalse(HMNotifyResponse.parse(new byte[]{0x10}).isSuccess((byte) 0x10));
        assertNull(HMNotifyResponse.parse(null));
    }
}
