/*
 * Runs a firmware upgrade for one band on a task thread. It loads the image from a file or takes
 * the given bytes, then sends the size, the versions and a MAC-masked CRC. It waits for the band's
 * check reply before sending the data, then waits again for the update reply. Both replies come in
 * through static lock and result pairs: waitingNotify fills the check result and
 * waitingNotifyFwUpdate fills the update result, each waking the matching wait. Since these pairs
 * are static, every instance of the class shares them. The finish message carries 1 for failure
 * and 2 when the band accepted the image and rebooted.
 */
package com.normezo.test.bluetooth.BleTask;

import com.normezo.test.bluetooth.GattUtils;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.utils.Debug;

import java.io.FileInputStream;

public class D156FwUpgradeTask extends D156Task {

    private final static String TAG = "FwUpgradeActivity";

    //固件升级同步方法--同步给手环发送的升级包的版本结果
    private final static Object waitingObj = new Object();
    /**
     * Holds the check reply as a boxed Integer, where -1 means no reply yet; it is written under
     * waitingObj by waitingNotify.
     */
    private static Object waitingResult = new Object();

    //固件升级同步方法--同步手环返回的升级结果
    private final static Object waitingFwUpdateObj = new Object();
    /**
     * Holds the update reply as a boxed Integer, where -1 means no reply yet; it is written under
     * waitingFwUpdateObj by waitingNotifyFwUpdate.
     */
    private static Object waitingFwUpdateResult = new Object();

    private String mFwPath = null;
    private String mBtAddress = null;
    private byte [] mFwData = null;

    public D156FwUpgradeTask(String mac, String firmwareFilelocation, BleCallBack cb){
        super(cb);
        mFwPath = firmwareFilelocation;
        mBtAddress = mac;
    }

    public D156FwUpgradeTask(String mac, byte [] firmwareData, BleCallBack cb){
        super(cb);
        mFwData = firmwareData;
        mBtAddress = mac;
    }

    @Override
    public void doWork(BleCallBack cb) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Reset before the info packet goes out, so a reply that arrives before waiting() starts
        // is kept and the wait is skipped.
        waitingResult = -1;
        cb.sendOnStartMessage();

        // A file path wins over a given byte array, and a read error leaves mFwData null, which
        // ends the task with status 1 just below.
        if (mFwPath != null){
            FileInputStream is = null;
            try{
                is = new FileInputStream(mFwPath);
                mFwData = new byte[is.available()];
                is.read(mFwData);
            }catch(Exception e){
                mFwData = null;
            }finally{
                try{
                    if (is != null) is.close();
                }catch(Exception e){
                }
            }
        }

        if (mFwData == null || mFwData.length < 1){
            Debug.i(TAG, "no fw data!");
            cb.sendOnFinishMessage(1);
            return;
        }

        int newVersion = D156Profile.getVersionCodeFromFwData(mFwData);
        Debug.i(TAG, "new firmware version:"+newVersion);

        // CRC is masked with the last two bytes of the MAC address
        String [] byteMac = mBtAddress.split(":");
        // Example: address AA:BB:CC:DD:EE:FF gives mask 0xEEFF. The address must have at least six
        // colon-separated hex parts.
        int crcMask = ((Integer.decode("0x"+byteMac[4])&0xff) << 8) | (Integer.decode("0x"+byteMac[5])&0xff);

        int crc = GattUtils.CRC16(mFwData)^crcMask;

        // A null device info is taken as a lost connection, and the task returns here without a
        // finish message.
        ID156Profile.DeviceInfo info = gattPeripheral.getDeviceInfo();
        if (info == null) {
            Debug.i(TAG, "====== DisConnected =======");
            return;
        }

        int oldVersion = info.firmwareVersion;

        //-------begin 发送文件信息------------
        boolean ret = gattPeripheral.sendFirmwareInfo(oldVersion, newVersion, mFwData.length, crc);
        if (!ret) {
            Debug.i(TAG, "prepareFirmwareUpdate failed!");
            cb.sendOnFinishMessage(1);
            return;
        }
        //-------end-发送文件信息------------

        if (((Integer)waitingResult).intValue() == -1) {
            Debug.i("BleTask", "FW Waiting NOTIFY_FW_CHECK...");
            waiting();
        }

        if (((Integer)waitingResult).intValue() != ID156Profile.NOTIFY_FW_CHECK_SUCCESS) {
            cb.sendOnFinishMessage(1);
            return;
        }

        // Cleared before the data is sent, for the same reason as the check result.
        waitingFwUpdateResult = -1;
        ret = gattPeripheral.sendFirmwareData(mFwData);
        if (!ret) {
            Debug.i(TAG, "sendFirmwareData failed!");
            cb.sendOnFinishMessage(1);
            gattPeripheral.resetFirmwareUpdatingProgress();
            return;
        }

        if (((Integer)waitingFwUpdateResult).intValue() == -1) {
            Debug.i(TAG, "FW Waiting NOTIFY_FW_UPDATE...");
            waitingFwUpdate();
        }

        int fwUpgradeStatus = ((Integer)waitingFwUpdateResult).intValue();
        // No update reply within the timeout counts as failure.
        if (fwUpgradeStatus == -1) fwUpgradeStatus = 1;
        ret = false;

        if (fwUpgradeStatus == ID156Profile.NOTIFY_FIRMWARE_UPDATE_SUCCESS){
            //重启手环
            ret = gattPeripheral._reboot();
            if (ret) gattPeripheral.refreshGatt();
        }

        // Status 2 needs both a successful update reply and a reboot call returning true; every
        // other path reports 1.
        if (ret) fwUpgradeStatus = 2;
        else fwUpgradeStatus = 1;
        cb.sendOnFinishMessage(fwUpgradeStatus);
        gattPeripheral.resetFirmwareUpdatingProgress();
    }

    /**
     * Blocks for up to 10000 ms or until waitingNotify wakes it. An interrupt ends the wait early
     * and leaves the result as it stands.
     */
    public static void waiting() {
        synchronized(waitingObj) {
            Debug.i(TAG, "156FwUpgradeTask before waiting...");
            try {
                waitingObj.wait(10000);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "156FwUpgradeTask after waiting..."+waitingResult);
        }
    }

    /**
     * The result is stored before notify under the same lock, so the woken waiter reads the new
     * value.
     */
    public static void waitingNotify(Object obj) {
        Debug.i(TAG, "waitingNotify:"+obj);
        synchronized(waitingObj) {
            waitingResult = obj;
            waitingObj.notify();
        }
    }

    public static void waitingFwUpdate() {
        synchronized(waitingFwUpdateObj) {
            Debug.i(TAG, "BleFwUpgradeTask before waitingFwUpdate...");
            try {
                waitingFwUpdateObj.wait(10000);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "BleFwUpgradeTask after waitingFwUpdate..."+waitingFwUpdateResult);
        }
    }

    public static void waitingNotifyFwUpdate(Object obj) {
        Debug.i(TAG, "waitingNotifyFwUpdate:"+obj);
        synchronized(waitingFwUpdateObj) {
            waitingFwUpdateResult = obj;
            waitingFwUpdateObj.notify();
        }
    }
}
