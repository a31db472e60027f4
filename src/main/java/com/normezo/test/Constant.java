/*
 * Central table of int codes, preference keys and Bluetooth device names shared across the app.
 * The PROFILE_ ints identify device profiles; Keeper stores the chosen one under "profile_type"
 * and falls back to PROFILE_MIP. Each KEY_*_FW_PATH string is the preference key Keeper uses to
 * remember one firmware path per device type, and KEEP_XML names the preference file that
 * Keeper.init opens.
 */
package com.normezo.test;

/**
 * Global constants class
 */
public class Constant {
    /**
     * Profile codes are plain ints compared by value, so each must stay distinct; 11 is not
     * assigned and PROFILE_KLA uses 12.
     */
    public static final int PROFILE_BRACELET = 0;
    public static final int PROFILE_WEIGHT = 1;
    public static final int PROFILE_D155 = 2;
    public static final int PROFILE_LNSHOES = 3;
    public static final int PROFILE_BRACELET_1A = 4;
    public static final int PROFILE_D156 = 5;
    public static final int PROFILE_D153 = 6;
    public static final int PROFILE_MIP = 7;
    public static final int PROFILE_HM05 = 8;
    public static final int PROFILE_HM07 = 9;
    public static final int PROFILE_HM08 = 10;
    public static final int PROFILE_KLA = 12;

    public static final String KEY_PROFILE_TYPE = "KEY_PROFILE_TYPE"; //0: band ; 1:weight
    public static final String KEY_PROFILE_SUBTYPE = "KEY_PROFILE_SUBTYPE";
    public static final int PROFILE_SUB_TYPE_UNKNOWN = -1;
    public static final int PROFILE_SUB_TYPE_ROCKY = 0;
    public static final int PROFILE_SUB_TYPE_HUASHAN = 1;

    public static final String KEEP_XML = "selftest_pref";
    public static final String KEY_WEIGHT_FW_PATH = "KEY_WEIGHT_FW_PATH";
    public static final String KEY_BRACELET_FW_PATH = "KEY_BRACELET_FW_PATH";
    public static final String KEY_D156_FW_PATH = "KEY_D156_FW_PATH";
    public static final String KEY_D1501A_FW_PATH = "KEY_D1501A_FW_PATH";
    public static final String KEY_D155_FW_PATH = "KEY_D155_FW_PATH";
    public static final String KEY_MIP_FW_PATH = "KEY_MIP_FW_PATH";
    public static final String KEY_LNSHOES_FW_PATH = "KEY_LNSHOES_FW_PATH";
    public static final String KEY_HM05_FW_PATH = "KEY_HM05_FW_PATH";
    public static final String KEY_HM07_FW_PATH = "KEY_HM07_FW_PATH";
    public static final String KEY_HM08_FW_PATH = "KEY_HM08_FW_PATH";
    public static final String KEY_TITLE = "KEY_TITLE";
    /**
     * Several names share the same text: the bracelet, 1A, heart-rate and D156 entries are all
     * "MI", so a name alone cannot tell those profiles apart.
     */
    public static final String DEVICE_NAME_BRACELET = "MI";
    public static final String DEVICE_NAME_BRACELET_1A = "MI";
    public static final String DEVICE_NAME_HEART_REAT = "MI";
    public static final String DEVICE_NAME_WEIGHT = "MI_SCALE";
    public static final String DEVICE_NAME_D153 = "MI_SCALE";
    public static final String DEVICE_NAME_D156 = "MI";
    public static final String DEVICE_NAME_LNSHOES = "MI03";

    public static final String KEY_FW_VERSION = "KEY_FW_VERSION";
    public static final String KEY_SIGNAL = "KEY_SIGNAL";
    public static final String KEY_DEVICE = "KEY_DEVICE";

    public static final byte SET_USER_MODE_CMD = 0x03;
    /**
     * 0x103 is 259 in decimal, which does not fit in a single byte, unlike SET_USER_MODE_CMD.
     */
    public static final int WEIGHT_USER_MODE = 0x103;
    public static final int WEIGHT_BODY_MODE = 2;
    /**
     * WEIGHT_NOT_BODY_MODE and WEIGHT_TEST_MODE both equal 3, so a comparison against either
     * matches the same value.
     */
    public static final int WEIGHT_NOT_BODY_MODE = 3;
    public static final int WEIGHT_TEST_MODE = 3;

    /**
     * Values saved by Keeper.keepScanMode; readScanMode returns SCAN_MODE_CLASSIC when nothing has
     * been saved.
     */
    public static final int SCAN_MODE_CLASSIC = 0;
    public static final int SCAN_MODE_QRCODE = 1;

}
