/*
 * Runs a two-part firmware upgrade over BLE. doWork loads the image from a file path or from the
 * given bytes, derives a CRC mask from the device address, slices out part 2 and part 1, and
 * passes each to doUpgrade. doUpgrade sends the part's info and blocks in waiting() until
 * waitingNotify delivers the check reply. It then streams the data and blocks in waitingFwUpdate
 * until waitingNotifyFwUpdate delivers the update result. The lock objects and reply slots are
 * static, so all instances share them, and each wait gives up after 10 seconds.
 */
package com.normezo.test.bluetooth.BleTask;

import android.content.Context;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.ProfileUtils;
import com.normezo.test.bluetooth.profile.IFirmwareUpgradeCb;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile;
import com.normezo.test.utils.Debug;

import java.io.FileInputStream;

public class D155FwUpgradeTask extends D155BleTask {
    private static final String TAG = "D155FwUpgradeTask";
    /**
     * Lock and slot for the firmware check reply, stored as a boxed Integer where -1 means no
     * reply yet.
     */
    private static final Object waitingObj = new Object();
    private static Object waitingResult = new Object();

    /**
     * Lock and slot for the firmware update result, with the same -1 convention as the check
     * reply.
     */
    private static final Object waitingFwUpdateObj = new Object();
    private static Object waitingFwUpdateResult = new Object();

    private String mFwPath = null;
    private String mBtAddress = null;
    private byte[] mFwData = null;
    private IFirmwareUpgradeCb mfwCb = null;
    private Context mContext;
    /**
     * Kept by doWork so that doUpgrade can send finish messages through the same callback.
     */
    private BleCallBack bleCallBack;

    /**
     * With a path, the image is read in doWork rather than here.
     */
    public D155FwUpgradeTask(Context context, String btAddress, String fwPath, BleCallBack cb) {
        super(cb);
        mContext = context;
        mFwPath = fwPath;
        mBtAddress = btAddress;
    }

    /**
     * With raw bytes, the image is used as given and mContext stays null.
     */
    public D155FwUpgradeTask(String btAddress, byte[] data, BleCallBack cb) {
        super(cb);
        mFwData = data;
        mBtAddress = btAddress;
    }

    @Override
    public void doWork(BleCallBack cb) {
        bleCallBack = cb;
        final Thread t = Thread.currentThread();
        t.setPriority(Thread.MAX_PRIORITY);
        // -1 means no check reply yet. doUpgrade clears the slot again before each part's info
        // and blocks only while it is still -1, so a reply that arrives before the wait starts is
        // kept.
        waitingResult = -1;
        boolean ret = false;

        cb.sendOnStartMessage();

        if (mFwPath != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mFwPath);
                // available() is taken as the file length, and one read fills the buffer.
                int flen = fis.available();
                mFwData = new byte[flen];

                fis.read(mFwData);
            } catch (Exception e) {
                // Any exception while opening or reading drops the image, and the check below then
                // finishes with code 1.
                mFwData = null;
            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (Exception e) {
                }
            }
        }

        // A missing or empty image ends the task before any device I/O.
        if (mFwData == null || mFwData.length < 1) {
            cb.sendOnFinishMessage(1);
            return;
        }

        // CRC mask built from the last two bytes of the MAC address
        String arr[] = mBtAddress.split(":");
        Integer hex5 = Integer.decode("0x" + arr[4]);
        Integer hex6 = Integer.decode("0x" + arr[5]);
        int crcMask = 0;
        // byteValue sign-extends values from 0x80 up, so the masks below are needed. For example,
        // fields "9A" and "2F" give mostL -102 but crcMask 0x9A2F. The address needs at least six
        // colon-separated fields.
        int mostL = hex5.byteValue();
        int lesstL = hex6.byteValue();
        crcMask |= ((lesstL & 0xff)| ((mostL<<8) & 0xff00));

        // Null device info is treated as a lost connection and reported through the failed
        // message, not the finish message.
        IMili1sProfile.DeviceInfo deviceinfo = gattPeripheral.getDeviceInfo();
        if (deviceinfo == null) {
            Debug.i(TAG, "====== DisConnected =======");
            cb.sendOnFailedMessage(1);
            return;
        }

        // Major versions go with part 1 and minor versions with part 2, both when comparing with
        // the device and when sending the info.
        int new_ver_major = ProfileUtils.getFw1Version(mFwData);
        int new_ver_minor = ProfileUtils.getFw2Version(mFwData);

        int old_ver_major = deviceinfo.firmwareVersion;
        int old_ver_minor = deviceinfo.firmware2Version;

        Debug.i(TAG, "old firmware version"+1+":" + old_ver_major +",version"+2+" : "+ old_ver_minor);
        Debug.i(TAG, "new firmware version"+1+":" + new_ver_major +", version"+2+": "+ new_ver_minor);

        int i_fw2_offset = ProfileUtils.getFw2Start(mFwData);
        int i_fw2_size = ProfileUtils.getFw2Size(mFwData);
        int i_fw1_offset = ProfileUtils.getFw1Start(mFwData);
        int i_fw1_size = ProfileUtils.getFw1Size(mFwData);
        
        byte[] data2 = new byte[i_fw2_size];
        System.arraycopy(mFwData, i_fw2_offset, data2, 0, i_fw2_size);
        // Each part's CRC16 is XORed with the address mask. For example, a CRC of 0x1234 with mask
        // 0x9A2F is sent as 0x881B.
        int CRC2 = GattUtils.CRC16(data2) ^ crcMask;

        byte[] data1 = new byte[i_fw1_size];
        System.arraycopy(mFwData, i_fw1_offset, data1, 0, i_fw1_size);
        int CRC1 = GattUtils.CRC16(data1) ^ crcMask;

        Debug.i(TAG, "size1:"+i_fw1_size+",size2:"+i_fw2_size+",data1 len:"+data1.length+",data2 len:"+data2.length);
        boolean getFw2Valid = ProfileUtils.getFw2Valid(mFwData);
        boolean getFw1Valid = ProfileUtils.getFw1Valid(mFwData);
        Debug.i(TAG,"getFw2Valid:" + getFw2Valid);
        Debug.i(TAG,"getFw1Valid:" + getFw1Valid);
        boolean seq = ProfileUtils.revertUpgradeSeq(mFwData);
        Debug.i(TAG, "seq:" + seq);
        // fw1 runs only after fw2 succeeds. If fw2 is not valid, ret stays false, the task
        // finishes with 1 and nothing is sent. Only the call for the last valid part asks for a
        // reboot, and it sends the finish message itself, also on failure; a failed fw2 call
        // before fw1 is reported here.
        if (getFw2Valid) {
            Debug.i(TAG,"getFw2Valid");
            ret = doUpgrade(data2, old_ver_minor, new_ver_minor, CRC2, 1, !getFw1Valid);
        }
        Debug.i(TAG, "fw2 upgrade ：" + ret);
        if (!ret && (getFw1Valid || !getFw2Valid)) {
            cb.sendOnFinishMessage(1);
        }
        if (ret && getFw1Valid) {
            Debug.i(TAG,"ret && getFw1Valid");
            // Part 1 always passes flag 0 and needReboot true, so its doUpgrade call sends the
            // task's finish message.
            ret = doUpgrade(data1, old_ver_major, new_ver_major, CRC1, 0, true);
        }

        Debug.i(TAG, "doUpgrade : " + ret);
    }

    /*
     * return true after sendFirmwareData 
     */
    private boolean doUpgrade(byte[] data, int oldfwVer, int newfwVer, int crcResult, int flag, boolean needReboot) {
        // Flag -1 uses the four-argument sendFirmwareInfo, and flag -2 sends 0 through the
        // five-argument form. Any other flag is passed through as given, and doWork passes only 1
        // and 0.
        boolean ret;
        waitingResult = -1;
        if (flag == -1) {
            ret = gattPeripheral.sendFirmwareInfo(oldfwVer, newfwVer, data.length, crcResult);
        } else if (flag == -2) {
            ret = gattPeripheral.sendFirmwareInfo(oldfwVer, newfwVer, data.length, crcResult, 0);
        }else {
            ret = gattPeripheral.sendFirmwareInfo(oldfwVer, newfwVer, data.length, crcResult, flag);
        }

        if (!ret) {
            Debug.i(TAG, "prepareFirmwareUpdate failed!");
            if (needReboot) {
                bleCallBack.sendOnFinishMessage(1);
            }
            return false;
        } else {
            if ((Integer) waitingResult == -1) {
                Debug.i(TAG, "FW Waiting NOTIFY_FW_CHECK...");
                waiting();
            }

            // A timeout leaves the slot at -1, which fails this check in the same way as a wrong
            // reply.
            if ((Integer) waitingResult != IMili1sProfile.NOTIFY_FW_CHECK_SUCCESS) {
                Debug.i(TAG, "FW Waiting NOTIFY_FW_CHECK...failed");
                if (needReboot) {
                    bleCallBack.sendOnFinishMessage(1);
                }
                return false;
            }
        }

        // Cleared before streaming so that an update result arriving during sendFirmwareData is
        // kept and the wait below is skipped.
        waitingFwUpdateResult = -1;
        ret = gattPeripheral.sendFirmwareData(data);
        if (!ret) {
            Debug.i(TAG, "sendFirmwareData failed!");
            if (needReboot) {
                bleCallBack.sendOnFinishMessage(1);
                gattPeripheral.resetFirmwareUpdatingProgress();
            } else {
                gattPeripheral.resetFirmwareUpdatingProgress();
            }
            return false;
        }

        if ((Integer) waitingFwUpdateResult == -1) {
            Debug.i(TAG, "FW Waiting NOTIFY_FW_UPDATE...UNKNOWN");
            waitingFwUpdate();
        }

        // If no update result arrives within the timeout, the slot stays -1 and updateResult keeps
        // 1.
        int updateResult = 1;
        if ((Integer) waitingFwUpdateResult != -1) {
            updateResult = (Integer) waitingFwUpdateResult;
        }

        ret = false;
        // The device reboots only for the last part and only on a successful update. The GATT is
        // refreshed only after a reboot that succeeds.
        if (needReboot && updateResult == IMili1sProfile.NOTIFY_FIRMWARE_UPDATE_SUCCESS) {
            Debug.i(TAG, "FW Waiting NOTIFY_FW_UPDATE SUCCESS");
            ret = gattPeripheral._reboot();
            if (ret) {
                gattPeripheral.refreshGatt();
            }
            Debug.i(TAG, "_reboot: " + ret);
        }

        if (needReboot) {
            // Code 2 means the update and reboot both succeeded, and 1 covers every other outcome.
            bleCallBack.sendOnFinishMessage(ret ? 2 : 1);
        }
        // Progress is reset on each path that gets past streaming, whether or not this part asked
        // for a reboot.
        gattPeripheral.resetFirmwareUpdatingProgress();
        return true;

    }

    /**
     * Waits at most 10 seconds. An interrupt is swallowed like a timeout, and the method returns
     * after a single wake-up, so the caller rereads waitingResult itself.
     */
    public static void waiting() {
        synchronized (waitingObj) {
            Debug.i(TAG, "BleFwUpgradeTask  -----before-----  waiting...");
            try {
                waitingObj.wait(10000L);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "BleFwUpgradeTask  -----after-----  waiting..." + waitingResult);
        }
    }

    /**
     * Stores the reply under the same lock the waiter uses, then wakes one waiting thread, which
     * then sees the new value.
     */
    public static void waitingNotify(Object obj) {
        Debug.i(TAG, "waitingNotify:" + obj);
        synchronized (waitingObj) {
            waitingResult = obj;
            waitingObj.notify();
        }
    }

    /**
     * Same timed wait as waiting(), but on the update-result lock.
     */
    public static void waitingFwUpdate() {
        synchronized (waitingFwUpdateObj) {
            Debug.i(TAG, "BleFwUpgradeTask  ---before---  waitingFwUpdate...");
            try {
                waitingFwUpdateObj.wait(10000L);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "BleFwUpgradeTask  ---after---  waitingFwUpdate..." + waitingFwUpdateResult);
        }
    }

    /**
     * Same as waitingNotify, but for the update result read after sendFirmwareData.
     */
    public static void waitingNotifyFwUpdate(Object obj) {
        Debug.i(TAG, "waitingNotifyFwUpdate:" + obj);
        synchronized (waitingFwUpdateObj) {
            waitingFwUpdateResult = obj;
            waitingFwUpdateObj.notify();
        }
    }
}
