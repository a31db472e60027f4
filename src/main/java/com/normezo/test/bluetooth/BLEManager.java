/*
 * Process-wide holder, reached through getInstance, for the Bluetooth device under test and for
 * one instance of each profile type. Code stores a profile with its setter and fetches it
 * elsewhere with the getter; each slot keeps only the last object set and stays null until then.
 * The class opens no connections itself, and its two static connection checks return true without
 * inspecting any state.
 */
package com.normezo.test.bluetooth;

import com.normezo.test.bluetooth.profile.d153.D153Profile;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.bluetooth.profile.ecg.EcgProfile;
import com.normezo.test.bluetooth.profile.lnshoes.RunningProfile;
import com.normezo.test.bluetooth.profile.mili.MiLiProfile;
import com.normezo.test.bluetooth.profile.mili1a.Mili1aProfile;
import com.normezo.test.bluetooth.profile.mili1s.Mili1sProfile;
import com.normezo.test.bluetooth.profile.mip.MipProfile;
import com.normezo.test.bluetooth.profile.weight.WeightProfile;
import com.normezo.test.model.BtDevice;
import com.normezo.test.utils.Debug;

public class BLEManager {

    /**
     * Last device passed to setDevice; null until one is set.
     */
    private BtDevice device;
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static BLEManager _this;

    /**
     * Package-private, so classes in this package can read these two fields directly as well as
     * through the getters.
     */
    MiLiProfile mMiliProfile;
    WeightProfile mWeightProfile;

    private D156Profile mD156Profile;
    private D153Profile mD153Profile;
    private RunningProfile runningProfile;
    private Mili1aProfile mili1aProfile;
    private Mili1sProfile mili1sProfile;
    private MipProfile mipProfile;
    private EcgProfile ecgProfile;

    /**
     * Replaces the current device and logs the new one under the "BleTask" tag.
     */
    public void setDevice(BtDevice dev) {
        device = dev;
        Debug.i("BleTask", "set device = " + dev);
    }

    public BtDevice getDevice() {

        return device;
    }

    public void setWeightProfile(WeightProfile profile) {
        mWeightProfile = profile;
    }

    public WeightProfile getWeightProfile() {
        return mWeightProfile;
    }

    public void setMiliProfile(MiLiProfile profile) {
        mMiliProfile = profile;
    }

    public MiLiProfile getMiLiProfile() {
        return mMiliProfile;
    }

    /**
     * Builds the instance the first time it is asked for; later calls return that same object.
     */
    public static BLEManager getInstance() {

        if (_this == null) {
            _this = new BLEManager();
        }
        return _this;
    }

    public void setD156Profile(D156Profile profile) {
        mD156Profile = profile;
    }

    public D156Profile getD156Profile() {
        return mD156Profile;
    }

    /**
     * Returns true unconditionally; no profile or device is consulted.
     */
    public static boolean isMiliConnected() {
        return true;
    }


    /**
     * Likewise returns true without checking any connection.
     */
    public static boolean isD156Connected() {
        return true;
    }

    public void setMili1sProfile(Mili1sProfile mili1sProfile) {
        this.mili1sProfile = mili1sProfile;
    }

    public Mili1sProfile getMili1sProfile() {
        return mili1sProfile;
    }

    public void setMili1aProfile(Mili1aProfile mili1aProfile) {
        this.mili1aProfile = mili1aProfile;
    }

    public Mili1aProfile getMili1aProfile() {
        return mili1aProfile;
    }

    public void setRunningProfile(RunningProfile runningProfile) {
        this.runningProfile = runningProfile;
    }

    public RunningProfile getRunningProfile() {
        return runningProfile;
    }

    public void setD153Profile(D153Profile profile) {

        mD153Profile = profile;
    }

    public D153Profile getD153Profile() {

        return mD153Profile;
    }

    public void setMipProfile(MipProfile profile) {

        mipProfile = profile;
    }

    public MipProfile getMipProfile() {

        return mipProfile;
    }

    public void setEcgProfile(EcgProfile profile) {
        ecgProfile = profile;
    }

    public EcgProfile getEcgProfile() {
        return ecgProfile;
    }
}
