/*
 * Pulls a 12-character MAC out of a broadcast address string, inserts colons and upper-cases it.
 * It returns the result only if BluetoothAdapter.checkBluetoothAddress accepts it, and null
 * otherwise.
 */
package com.normezo.test.bluetooth.profile.lnshoes;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

public class ShoesMacAddressParser {

    private static final int MAC_ADDRESS_LENGTH = 12;

    public static String parseMacAddress(String broadCastAddress) {
        String res = null;
        if (TextUtils.isEmpty(broadCastAddress)) {
            return null;
        }

        String mac = "";
        // With "//" present, the MAC is the last 12 characters; otherwise it is the 12 characters
        // just before the first "/", so "name0a1b2c3d4e5f/x" gives "0a1b2c3d4e5f".
        if (broadCastAddress.contains("//")) {
            if (broadCastAddress.length() < MAC_ADDRESS_LENGTH) {
                return null;
            }

            mac = broadCastAddress.substring(broadCastAddress.length() - MAC_ADDRESS_LENGTH);
        } else {
            int index = broadCastAddress.indexOf("/");
            if (index == -1) {
                return null;
            }

            if ((index - MAC_ADDRESS_LENGTH) < 0) {
                return null;
            }

            mac = broadCastAddress.substring(index - MAC_ADDRESS_LENGTH, index);
        }

        int length = mac.length();
        StringBuilder sb = new StringBuilder(mac.substring(0, 2));
        // Joins character pairs with colons, so "0a1b2c3d4e5f" becomes "0a:1b:2c:3d:4e:5f" before
        // upper-casing.
        for (int i = 2; i < length; i += 2) {
            sb.append(":");
            sb.append(mac.substring(i, (i + 2)));
        }

        res = sb.toString().toUpperCase();

        // Any non-hex character fails this check and yields null.
        return BluetoothAdapter.checkBluetoothAddress(res) ? res : null;

    }
}
