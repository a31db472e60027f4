/*
 * Binds the band to a fixed test user. It sends the user info and waits for the band's
 * authentication reply. On authentication failure it waits longer for the band's reset result. It
 * then sets the band clock and reports the device info. Replies come in through the static
 * waitingNotify and waitingNotifyReset, each storing a boxed Integer and waking the matching wait,
 * with -1 meaning no reply. The finish message carries DeviceInfo on success and null on failure,
 * and progress 5 reports an authentication that succeeded at once.
 */
package com.normezo.test.bluetooth.BleTask;

import android.util.Pair;

import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.model.PersonInfo;
import com.normezo.test.utils.Debug;

import java.util.Calendar;

public class D156TogglePairTask extends D156Task{

    private ID156Profile.UserInfo mInfo = null;
    private PersonInfo mPinfo = null;

    private final static Object waitingObj = new Object();
    /**
     * Authentication reply as a boxed Integer; it is set by waitingNotify under waitingObj.
     */
    private static Object waitingResult = new Object();

    private final static Object waitingResetObj = new Object();
    /**
     * Reset reply as a boxed Integer; it is set by waitingNotifyReset under waitingResetObj.
     */
    private static Object waitingResetResult = new Object();

    public D156TogglePairTask(BleCallBack cb) {
        super(cb);
    }

    @Override
    public void doWork(BleCallBack cb) {
        // Cleared before the user info is sent, so a reply that lands before waiting starts is
        // still seen.
        waitingResult = -1;
        if (cb != null){
            cb.sendOnStartMessage();
        }

        mPinfo = new PersonInfo();
        mPinfo.uid = 88888888;
        mPinfo.gender = 1;
        mPinfo.age = 20;
        mPinfo.height = 170;
        // Each field is cast to byte in the UserInfo call below. For example, height 170 keeps its
        // low eight bits and reads as -86 in a signed Java byte.
        mPinfo.weight = 65f;
        if (mPinfo.isValid()){
            byte[] name = mPinfo.nickname.getBytes();
            int len = 10;
            // The nickname is cut to at most 10 bytes. For example, a 12-byte name keeps its first
            // 10 bytes, and a 4-byte name is copied whole.
            len = name.length > len ? len : name.length;
            byte nickname[] = new byte[len];
            System.arraycopy(name, 0, nickname, 0, len);
            mInfo = new ID156Profile.UserInfo((int) mPinfo.uid, (byte) mPinfo.gender, (byte) mPinfo.age, (byte) mPinfo.height, (byte) mPinfo.weight, (byte) 0, nickname);
        }else{
            Debug.fi(TAG, "Person info is InValid! "+mPinfo);
            if (cb != null){
                cb.sendOnFinishMessage(null);
                return;
            }
        }

        Debug.fi(TAG, "user info:\n"+mInfo);
        boolean ret = gattPeripheral.setUserInfo(mInfo);
        if (!ret){
            if (cb != null){
                Debug.i(TAG, "set user info is failed & callback is null");
            }
            if (cb != null){
                cb.sendOnFinishMessage(null);
            }
        }else{
            //等待手环回复状态
            if (((Integer)waitingResult).intValue() == -1) {
                // Waits up to 10 s, and only if no reply has arrived yet.
                waiting(10000);
            }

            if (((Integer)waitingResult).intValue() == ID156Profile.NOTIFY_AUTHENTICATION_SUCCESS) {
                if (cb != null){
                    cb.sendOnProgressMessage(5);//回调被强制设备绑定的信息
                }
            }else if(((Integer)waitingResult).intValue() == ID156Profile.NOTIFY_AUTHENTICATION_FAILED) {
                //等待手环的重置认证结果
                waitingResetResult = -1;
                // Waits up to 30 s for the band's reset result.
                waitingReset(30000);

                // Of the reset replies, reset success and any unlisted value go on to set the
                // clock. No reply and reset failure finish with null. Pair cancel returns without
                // a finish message.
                if (((Integer)waitingResetResult).intValue() == -1) {
                    //未收到手环的通知
                    Debug.i(TAG, " 未收到手环的通知，退出；");
                    if (cb != null) cb.sendOnFinishMessage(null);
                    return;
                }else if (((Integer)waitingResetResult).intValue() == ID156Profile.NOTIFY_RESET_AUTHENTICATION_FAILED) {
                    Debug.i(TAG, "NOTIFY_RESET_AUTHENTICATION_FAILED");
                    if (cb != null) cb.sendOnFinishMessage(null);
                    return;
                }else if (((Integer)waitingResetResult).intValue() == ID156Profile.NOTIFY_RESET_AUTHENTICATION_SUCCESS) {

                }else if (((Integer)waitingResetResult).intValue() == ID156Profile.NOTIFY_PAIR_CANCEL) {
                    //用户取消绑定处理
                    Debug.i(TAG, "Cancel pair now!");
                    return;
                }
            }else if (((Integer)waitingResult).intValue() == -1) {
                // No authentication reply came within 10 s. Any reply other than success, failure
                // or -1 falls through to set the clock.
                Debug.i(TAG, " 未收到手环的通知，退出；");
                if (cb != null) cb.sendOnFinishMessage(null);
                return;
            }

            // Sets the band clock to the phone's current time, then reads it back only for
            // logging.
            ret = gattPeripheral._setDateTime(Calendar.getInstance());
            if (!ret) {
                if (cb != null){
                    cb.sendOnFinishMessage(null);
                }
            } else {
                Pair<Calendar, Calendar> info = gattPeripheral._getDateTime();
                if (info != null){
                    Debug.fi(TAG, "new time:"+info.first.getTime().toString()+",old time:"+info.second.getTime().toString());
                    // A date string containing 1970 is only logged, and the task still finishes
                    // with device info.
                    if (info.first.getTime().toString().contains("1970")) {
                        Debug.fi(TAG, "Band reset to 1970!");
                    }
                }else{
                    Debug.fi(TAG, "can not get bracelet time after _setDateTime");
                }

                ID156Profile.DeviceInfo infoDevice = gattPeripheral.getDeviceInfo();
                Debug.i(TAG, "device info : "+infoDevice);

                if (cb != null){
                    cb.sendOnFinishMessage(infoDevice);
                }

            }
        }
    }

    /**
     * Blocks for up to ms milliseconds or until waitingNotify wakes it. An interrupt ends the wait
     * early.
     */
    public static void waiting(int ms) {
        synchronized(waitingObj) {
            Debug.i(TAG, "before waiting...");
            try {
                waitingObj.wait(ms);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "after waiting..."+waitingResult);
        }
    }

    public static void waitingNotify(Object obj) {
        Debug.i(TAG, "waitingNotify:"+obj);
        synchronized(waitingObj) {
            waitingResult = obj;
            waitingObj.notify();
        }
    }

    public static void waitingReset(int ms) {
        synchronized(waitingResetObj) {
            Debug.i(TAG, "before waitingReset...");
            try {
                waitingResetObj.wait(ms);
            } catch (InterruptedException e) {
            }
            Debug.i(TAG, "after waitingReset..."+waitingResetResult);
        }
    }

    /**
     * Stores the reset reply before notify under the same lock, so the woken waiter reads it.
     */
    public static void waitingNotifyReset(Object obj) {
        Debug.i(TAG, "waitingNotifyReset:"+obj);
        synchronized(waitingResetObj) {
            waitingResetResult = obj;
            waitingResetObj.notify();
        }
    }
}
