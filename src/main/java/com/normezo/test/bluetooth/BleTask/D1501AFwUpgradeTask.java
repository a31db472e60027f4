/*
 * Same upgrade flow as the MiLi task, for the profile typed by IMili1aProfile. doWork drives it
 * through the gattPeripheral field inherited from D1501ABleTask and parks its thread on one of two
 * static monitors. Meanwhile another thread posts the band's replies through waitingNotify and
 * waitingNotifyFwUpdate. Each reply slot is set to -1 before the matching write, so -1 after the
 * wait means ten seconds passed with no reply. Every outcome reaches the caller through cb, which
 * posts to the main thread.
 */
package com.normezo.test.bluetooth.BleTask;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.bluetooth.profile.mili1a.Mili1aProfile;
import com.normezo.test.utils.Debug;

/**
 * Single-image firmware upgrade: sends the firmware info, waits for the band's check result
 * (12 = ok), sends the data, waits for the update result (2 = ok), then reboots the band.
 * Finishes with 2 on success and 1 on failure. Replies arrive through the static waitingNotify
 * methods, so all instances share one set of result slots.
 */
public class D1501AFwUpgradeTask extends D1501ABleTask {

    private final static String TAG = "D1501AFwUpgradeTask";

    private final static Object waitingObj = new Object();
    private static Object waitingResult = new Object();

    private final static Object waitingFwUpdateObj = new Object();
    private static Object waitingFwUpdateResult = new Object();

    private String mBtAddress = null;
    private byte [] mFwData = null;

    public D1501AFwUpgradeTask(String mac, byte [] firmwareData, BleCallBack cb){
        super(cb);
        mFwData = firmwareData;
        mBtAddress = mac;
    }

    @Override
    public void doWork(BleCallBack cb) {
        // This priority is set on whatever thread runs doWork and stays on it after the task ends.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Reset before sending the file info, so a reply that lands during the send is kept and
        // the wait below is skipped.
        waitingResult = -1;
        cb.sendOnStartMessage();

        // cb is used without a null check throughout, so this task needs a non-null callback.
        if (mFwData == null || mFwData.length < 1){
            Debug.i(TAG, "no fw data!");
            cb.sendOnFinishMessage(1);
            return;
        }

        // The new version comes from the image bytes through a static helper, not from the
        // connected band.
        int newVersion = Mili1aProfile.getVersionCodeFromFwData(mFwData);
        Debug.i(TAG, "new firmware version:"+newVersion);

        // CRC is masked with the last two bytes of the MAC address
        String [] byteMac = mBtAddress.split(":");
        // The fifth and sixth MAC fields give the high and low byte: fields "12" and "34" give
        // 0x1234, which is XORed into the CRC16 of the whole image. The address needs at least six
        // colon-separated hex fields, or this line throws.
        int crcMask = ((Integer.decode("0x"+byteMac[4])&0xff) << 8) | (Integer.decode("0x"+byteMac[5])&0xff);
        int crc = GattUtils.CRC16(mFwData)^crcMask;

        // A null result is taken as a lost connection. The old version sent below comes from this
        // info.
        IMili1aProfile.DeviceInfo info = gattPeripheral.getDeviceInfo();
        if (info == null) {
            Debug.i(TAG, "====== DisConnected =======");
            cb.sendOnFinishMessage(1);
            return;
        }

        int oldVersion = info.firmwareVersion;

        boolean ret = gattPeripheral.sendFirmwareInfo(oldVersion, newVersion, mFwData.length, crc);
        if (!ret) {
            Debug.i(TAG, "prepareFirmwareUpdate failed!");
            cb.sendOnFinishMessage(1);
            return;
        }

        if (((Integer)waitingResult).intValue() == -1) {
            Debug.i(TAG, "FW Waiting NOTIFY_FW_CHECK...");
            waiting();
        }

        // Only 12 lets the upgrade go on. A timeout (-1) or any other reply finishes with 1.
        if (((Integer)waitingResult).intValue() != IMili1aProfile.NOTIFY_FW_CHECK_SUCCESS) {
            cb.sendOnFinishMessage(1);
            return;
        }

        // Cleared before the data goes out, for the same reason as the first result.
        waitingFwUpdateResult = -1;
        ret = gattPeripheral.sendFirmwareData(mFwData);
        if (!ret) {
            Debug.i(TAG, "sendFirmwareData failed!");
            cb.sendOnFinishMessage(1);
            // The profile's upload progress is reset on this failure path as well as at the normal
            // end.
            gattPeripheral.resetFirmwareUpdatingProgress();
            return;
        }

        if (((Integer)waitingFwUpdateResult).intValue() == -1) {
            Debug.i(TAG, "FW Waiting NOTIFY_FW_UPDATE...");
            waitingFwUpdate();
        }

        int fwUpgradeStatus = ((Integer)waitingFwUpdateResult).intValue();
        ret = false;

        if (fwUpgradeStatus == IMili1aProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS){
            // refreshGatt runs only after the reboot command was written. A failed reboot write
            // leaves ret false, and the task finishes with 1.
            ret = gattPeripheral._reboot();
            if (ret) gattPeripheral.refreshGatt();
        }

        // 2 only when the band reported success and the reboot command went out.
        cb.sendOnFinishMessage(ret ? 2 : 1);
        // Runs after both a successful and a failed update result, so the progress is reset on
        // every path that got past sendFirmwareData.
        gattPeripheral.resetFirmwareUpdatingProgress();
    }

    /**
     * Returns after a notify, after 10 seconds, or on interrupt, which is ignored. The caller
     * reads the outcome from waitingResult.
     */
    private static void waiting() {
        synchronized(waitingObj) {
            Debug.i(TAG, "before waiting...");
            try {
                waitingObj.wait(10000);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "after waiting..."+waitingResult);
        }
    }

    /**
     * The result is stored under the lock before notify, so the waiter sees it when it wakes.
     */
    public static void waitingNotify(Object obj) {
        Debug.i(TAG, "waitingNotify:"+obj);
        synchronized(waitingObj) {
            waitingResult = obj;
            waitingObj.notify();
        }
    }

    /**
     * Same timed wait as waiting(), but on its own monitor, so a late check reply cannot end the
     * update wait.
     */
    private static void waitingFwUpdate() {
        synchronized(waitingFwUpdateObj) {
            Debug.i(TAG, "before waitingFwUpdate...");
            try {
                waitingFwUpdateObj.wait(10000);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "after waitingFwUpdate..."+waitingFwUpdateResult);
        }
    }

    /**
     * With no thread waiting, the value simply stays in the slot for the check in doWork.
     */
    public static void waitingNotifyFwUpdate(Object obj) {
        Debug.i(TAG, "waitingNotifyFwUpdate:"+obj);
        synchronized(waitingFwUpdateObj) {
            waitingFwUpdateResult = obj;
            waitingFwUpdateObj.notify();
        }
    }
}
