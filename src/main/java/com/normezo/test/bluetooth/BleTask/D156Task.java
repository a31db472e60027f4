/*
 * Base for band tasks run on shared executors. A subclass supplies doWork, and run calls it only
 * while the band reports connected; otherwise it sends a failed message if a callback exists. The
 * profile is fetched once, when the task is built.
 */
package com.normezo.test.bluetooth.BleTask;

import com.normezo.test.bluetooth.BLEManager;
import com.normezo.test.bluetooth.profile.d156.D156Profile;
import com.normezo.test.utils.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class D156Task implements Runnable {

    public final static int TASK_START = 0; //起始
    public final static int TASK_STOP = 1;  //停止
    public final static int TASK_SLEEP = 2;
    public final static int TASK_CONTINUE = 2;

    protected BleCallBack callback = null;
    protected D156Profile gattPeripheral = null;
    public static String TAG = "FwUpgradeActivity";

    /**
     * Used by work: a single thread, so these tasks run one after another in submit order.
     */
    private static ExecutorService fixedThreadPool = Executors.newSingleThreadExecutor();

    /**
     * Used by workOrderly: a separate single thread, so this queue runs apart from the work queue.
     */
    private static ExecutorService fixedThreadPoolOrderly = Executors.newSingleThreadExecutor();

    /**
     * Used by workImmediately: up to five threads, so these tasks can run alongside each other and
     * alongside both serial queues.
     */
    private static ExecutorService fixedThreadPoolWorkerImm = Executors.newFixedThreadPool(5);

    public D156Task(BleCallBack cb){
        callback = cb;
        gattPeripheral = BLEManager.getInstance().getD156Profile();
    }

    @Override
    public void run() {
        Debug.fi(TAG, "D156Task Run..........................................in:"+this.getClass().getName());
        if (BLEManager.isD156Connected() == true){
            doWork(callback);
        }else{
            if (callback != null)
                callback.sendOnFailedMessage(false);
        }
        Debug.fi(TAG, "D156Task Run..........................................out:"+this.getClass().getName());
    }

    abstract public void doWork(BleCallBack cb);

    public void work(){
        fixedThreadPool.execute(this);
    }

    public void workImmediately(){
        fixedThreadPoolWorkerImm.execute(this);
    }
    public void workOrderly(){
        fixedThreadPoolOrderly.execute(this);
    }
}
