/*
 * Persists the self-test app's settings in one private SharedPreferences file named by
 * Constant.KEEP_XML, through static keep/read pairs that share one preference key per setting. The
 * store is a static field set by init, which SeftTestApp.onCreate calls at startup; any other
 * method called before init dereferences null and throws NullPointerException. Each keep method
 * writes with apply, which updates the in-memory values at once and saves to disk in the
 * background, so a following read sees the new value. Each read returns a fixed default when its
 * key has never been written.
 */
package com.normezo.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.model.BtDevice;

public class Keeper {

    public static final String REF_PATH = "REF_PATH";
    public static final String REF_DEVICE_TYPE = "device_type";

    /**
     * Null until init runs; every method below reads or writes through this one instance.
     */
    private static SharedPreferences sharedPref;

    /**
     * Marks a device row as failing when its signal is weaker than the saved threshold, which is
     * kept as a positive number and negated for the comparison. With the default 65, a signal of
     * -70 is below -65 and gets the test_fail background and status_text colour, while -60 gets a
     * transparent background and contents_text colour. Both branches set background and text
     * colour, so a TextView reused for another device is fully restyled.
     */
    public static void setTextColorBySingal(Context c, TextView deviceTv, BtDevice dev) {

        int signalThreshhold = readSignalThreshhold();
        if (dev.signal < -signalThreshhold) {
            deviceTv.setBackgroundResource(R.color.test_fail);
            deviceTv.setTextColor(c.getResources().getColor(R.color.status_text));
        } else {
            deviceTv.setBackgroundResource(R.color.transparent);
            deviceTv.setTextColor(c.getResources().getColor(R.color.contents_text));
        }

    }

    /**
     * Applies exactly the same signal test and styling as setTextColorBySingal; no version field
     * of the device is read.
     */
    public static void setTextColorByVersion(Context c, TextView deviceTv, BtDevice dev) {

        int signalThreshhold = readSignalThreshhold();
        if (dev.signal < -signalThreshhold) {
            deviceTv.setBackgroundResource(R.color.test_fail);
            deviceTv.setTextColor(c.getResources().getColor(R.color.status_text));
        } else {
            deviceTv.setBackgroundResource(R.color.transparent);
            deviceTv.setTextColor(c.getResources().getColor(R.color.contents_text));
        }
    }

    /**
     * Reads the same "threshhold" key that keepSignalThreshhold writes, so the two key strings
     * must stay identical; returns 65 when none is saved.
     */
    public static int readSignalThreshhold() {
        return sharedPref.getInt("threshhold", 65);
    }

    /**
     * Returns null if init has not run yet.
     */
    public static SharedPreferences getSharedPref() {
        return sharedPref;
    }

    public static void init(Context c) {
        sharedPref = c.getSharedPreferences(Constant.KEEP_XML, Context.MODE_PRIVATE);
    }

    /**
     * Each firmware-path pair stores a string under its Constant KEY_*_FW_PATH key; the matching
     * read returns an empty string when no path has been kept.
     */
    public static void keepWeightFwPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_WEIGHT_FW_PATH, path);
        editor.apply();
    }

    public static void keepBraceletFwPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_BRACELET_FW_PATH, path);
        editor.apply();
    }

    public static String readBraceletFwPath() {
        return sharedPref.getString(Constant.KEY_BRACELET_FW_PATH, "");
    }

    public static void keepD156FwPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_D156_FW_PATH, path);
        editor.apply();
    }

    public static void keepD1501AFwPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_D1501A_FW_PATH, path);
        editor.apply();
    }

    public static void keepD155FwPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_D155_FW_PATH, path);
        editor.apply();
    }

    public static String readD155FwPath() {
        return sharedPref.getString(Constant.KEY_D155_FW_PATH, "");
    }

    public static void keepMipFwPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_MIP_FW_PATH, path);
        editor.apply();
    }

    public static String readMipFwPath() {
        return sharedPref.getString(Constant.KEY_MIP_FW_PATH, "");
    }

    public static String readD156FwPath() {
        return sharedPref.getString(Constant.KEY_D156_FW_PATH, "");
    }

    public static String readD1501AFwPath() {
        return sharedPref.getString(Constant.KEY_D1501A_FW_PATH, "");
    }

    public static void keepLNShoesPath(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_LNSHOES_FW_PATH, path);
        editor.apply();
    }

    public static String readLNShoesPath() {
        return sharedPref.getString(Constant.KEY_LNSHOES_FW_PATH, "");
    }

    public static void keepHM05Path(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_HM05_FW_PATH, path);
        editor.apply();
    }

    public static String readHM05Path() {
        return sharedPref.getString(Constant.KEY_HM05_FW_PATH, "");
    }

    public static void keepHM07Path(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_HM07_FW_PATH, path);
        editor.apply();
    }

    public static String readHM07Path() {
        return sharedPref.getString(Constant.KEY_HM07_FW_PATH, "");
    }

    public static void keepHM08Path(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constant.KEY_HM08_FW_PATH, path);
        editor.apply();
    }

    public static String readHM08Path() {
        return sharedPref.getString(Constant.KEY_HM08_FW_PATH, "");
    }


    public static String readWeightFwPath() {
        return sharedPref.getString(Constant.KEY_WEIGHT_FW_PATH, "");
    }

    /**
     * Stored under a literal key that readSearchDelayTime reads back, defaulting to 5.
     */
    public static void keepSearchDelayTime(int delayTime) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("search_delay_time", delayTime);
        editor.apply();
    }

    public static void keepMaxDevices(int maxCount) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("max_devices", maxCount);
        editor.apply();
    }

    /**
     * Returns 50 when keepMaxDevices has never been called.
     */
    public static int readMaxDevices() {
        return sharedPref.getInt("max_devices", 50);
    }

    public static int readSearchDelayTime() {
        return sharedPref.getInt("search_delay_time", 5);
    }

    public static void keepSignalThreshhold(int threshhold) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("threshhold", threshhold);
        editor.apply();

    }

    public static void keepScanTime(int time) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("scan_time", time);
        editor.apply();
    }

    /**
     * Returns 30 when keepScanTime has never been called.
     */
    public static int readScanTime() {
        return sharedPref.getInt("scan_time", 30);
    }

    public static void keepScanMode(int mode) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("scan_mode", mode);
        editor.apply();
    }

    public static int readScanMode() {
        return sharedPref.getInt("scan_mode", Constant.SCAN_MODE_CLASSIC);
    }

    public static void keepProfileType(int type) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("profile_type", type);
        editor.apply();

    }

    /**
     * Falls back to PROFILE_MIP (7) when no profile has been chosen.
     */
    public static int readProfileType() {
        return sharedPref.getInt("profile_type", Constant.PROFILE_MIP);
    }

    public static void keepSubProfileType(int type) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("sub_profile_type", type);
        editor.apply();

    }

    /**
     * Falls back to PROFILE_SUB_TYPE_UNKNOWN (-1) when no sub-type has been saved.
     */
    public static int readSubProfileType() {
        return sharedPref.getInt("sub_profile_type", Constant.PROFILE_SUB_TYPE_UNKNOWN);
    }

    public static void keepFactoryMode(boolean isFactoryMode) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isFactoryMode", isFactoryMode);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install reports factory mode until keepFactoryMode(false) is
     * called.
     */
    public static boolean readFactoryMode() {
        return sharedPref.getBoolean("isFactoryMode", true);
    }
}
