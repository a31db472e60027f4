/*
 * Turns asynchronous BluetoothGatt reads, writes and RSSI requests into blocking calls that return
 * a status. Each synchronized* method holds this object's monitor, so only one operation runs at a
 * time. Characteristic and descriptor operations post a Runnable to a private HandlerThread, which
 * starts the platform call; waitGattOperation then blocks until a platform callback, or the
 * Runnable on an immediate failure, reports through notifyGattOperation. RSSI reads start the call
 * on the caller's thread and wait on m_RSSILock. A wait that runs past 30 seconds counts the owed
 * callback so that callback is dropped when it arrives.
 */
package com.normezo.test.bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.HandlerThread;

import com.normezo.test.utils.Catlog;
import com.normezo.test.utils.Utils;

abstract class SynchronizedGattCallback extends BluetoothGattCallback {
    private static final String CLASS_NAME = SynchronizedGattCallback.class.getSimpleName();
    private static final String GATT_QUEUE_THREAD_NAME = CLASS_NAME;

    /**
     * Platform statuses from callbacks are returned unchanged. The codes from 0xFF00 up are
     * produced only by this class.
     */
    protected static final int ERROR_GATT_SUCCESS					= BluetoothGatt.GATT_SUCCESS;
    private static final int ERROR_UNKNOWN			    			= 0xFF00;
    private static final int ERROR_GATT_INVALID		                = 0xFF01;
    private static final int ERROR_GATT_OPERATION_FAILED		    = 0xFF02;
    private static final int ERROR_GATT_OPERATION_TIMEOUT			= 0xFF03;
    private static final int ERROR_GATT_NOT_CONNECTED				= 0xFF04;
    private static final int ERROR_POST							    = 0xFF05;

    /**
     * Milliseconds each wait allows: 30000 ms is 30 seconds.
     */
    private static final long GATT_OPERATION_TIMEOUT = 30000L;

    private final Object m_GattOperationLock = new Object();
    /**
     * True while a caller waits for its result. notifyGattOperation or cleanup clears it under
     * m_GattOperationLock, and waiters loop on it.
     */
    private boolean m_isGattOperationLocking = false;
    private int m_GattOperationStatus = ERROR_UNKNOWN;
    /**
     * Callbacks still owed by operations that timed out. Each one that arrives later is dropped,
     * so it cannot complete the operation that waits then. The same holds for RSSI reads.
     */
    private int m_LateGattCallbacks = 0;

    /**
     * Returned by synchronizedReadRemoteRSSI when it has no reading.
     */
    private static final int INVALID_RSSI = Integer.MAX_VALUE;
    private final Object m_RSSILock = new Object();
    private boolean m_isRSSILocking = false;
    private int m_ReadRSSIStatus = ERROR_UNKNOWN;
    private int m_RSSI = INVALID_RSSI;
    private int m_LateRSSICallbacks = 0;

    /**
     * Posted operations run one after another on this thread, separate from the caller and from
     * platform callback threads.
     */
    private final HandlerThread m_GattQueueThread;
    private final Handler m_GattQueue;

    SynchronizedGattCallback() {
        Catlog.TRACE_CALL();
        m_GattQueueThread = new HandlerThread(GATT_QUEUE_THREAD_NAME);
        // Exceptions thrown by posted operations are printed here.
        m_GattQueueThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
            }
        });
        m_GattQueueThread.start();
        // getLooper waits until the started thread has created its Looper, so start must come
        // first.
        m_GattQueue = new Handler(m_GattQueueThread.getLooper());
    }

    /**
     * Wakes every waiter on both locks with its flag cleared. A waiting characteristic or
     * descriptor operation then returns ERROR_UNKNOWN, and an RSSI read returns INVALID_RSSI. The
     * late counters are reset, so callbacks still owed by timed-out operations are no longer
     * dropped.
     */
    protected void cleanup() {
        Catlog.TRACE_CALL();
        synchronized (m_GattOperationLock) {
            m_isGattOperationLocking = false;
            m_GattOperationStatus = ERROR_UNKNOWN;
            m_LateGattCallbacks = 0;
            Catlog.DEBUG_LOCK("RELEASE: m_GattOperationLock");
            m_GattOperationLock.notifyAll();
        }

        synchronized (m_RSSILock) {
            m_isRSSILocking = false;
            m_ReadRSSIStatus = ERROR_UNKNOWN;
            m_RSSI = 0;
            m_LateRSSICallbacks = 0;
            Catlog.DEBUG_LOCK("RELEASE: m_RSSILock");
            m_RSSILock.notifyAll();
        }
    }

    protected void close() {
        Catlog.TRACE_CALL();
        // quitSafely runs messages already due and drops later ones. Posts made after it return
        // false, so later operations return ERROR_POST.
        m_GattQueueThread.quitSafely();
    }

    /**
     * Checked before each operation starts. This base version always allows the operation, and
     * subclasses can override it to report the link state.
     */
    protected boolean isConnected() {
        Catlog.TRACE_CALL();
        return true;
    }

    /*
     * Read remote RSSI synchronously.
     */
    final synchronized int synchronizedReadRemoteRSSI(final BluetoothGatt gatt) {
        // readRemoteRssi is called on the caller's thread while m_RSSILock is held.
        // onReadRemoteRssi can take the lock only once wait releases it, so the result cannot
        // arrive before the wait begins. The RSSI is returned only when the callback reported
        // GATT_SUCCESS; a null gatt, no connection, a refused call or a timeout all give
        // INVALID_RSSI.
        Catlog.TRACE_CALL(gatt);
        Catlog.ASSERT(gatt != null, "gatt == null");

        int ret = INVALID_RSSI;
        if (gatt != null && isConnected()) {
            synchronized (m_RSSILock) {
                m_isRSSILocking = true;
                m_ReadRSSIStatus = ERROR_UNKNOWN;
                boolean readRSSI = gatt.readRemoteRssi();
                Catlog.ASSERT(readRSSI, "readRemoteRssi()");
                if (readRSSI) {
                    while (m_isRSSILocking) {
                        Catlog.DEBUG_LOCK("WAIT: readRemoteRSSI()");
                        try {
                            m_RSSILock.wait(GATT_OPERATION_TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // On a timeout the flag stays set and the status stays ERROR_UNKNOWN, so
                        // INVALID_RSSI is returned. The count makes onReadRemoteRssi discard this
                        // read's callback if it still comes.
                        if (m_isRSSILocking) {
                            // timeout.
                            m_LateRSSICallbacks++;
                            Catlog.WARN("GATT OPERATION TIMEOUT");
                            Catlog.DEBUG_LOCK("CONTINUE: readRemoteRSSI()");
                            break;
                        } else {
                            Catlog.DEBUG_LOCK("CONTINUE: readRemoteRSSI()");
                        }
                    }

                    ret = (m_ReadRSSIStatus == ERROR_GATT_SUCCESS) ? m_RSSI : INVALID_RSSI;
                } else {
                    // No callback comes for a refused call, so the flag is cleared here.
                    m_isRSSILocking = false;
                }
            }
        }

        return ret;
    }

    /*
     * Read a characteristic synchronously.
     */
    final synchronized int synchronizedReadCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Returns the status only; on success the value read is left in the characteristic. On the
        // queue thread the Runnable only starts the read, and onCharacteristicRead reports the
        // status later. If the read cannot start, the Runnable reports a status itself, so the
        // caller does not wait the full 30 seconds.
        Catlog.TRACE_CALL(gatt, characteristic);
        Catlog.ASSERT(gatt != null, "gatt == null");
        Catlog.ASSERT(characteristic != null, "characteristic == null");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Catlog.ASSERT(gatt != null, "gatt == null");
                if (gatt == null) {
                    notifyGattOperation(ERROR_GATT_INVALID);
                } else if (!isConnected()) {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                } else {
                    boolean readCharacteristic = gatt.readCharacteristic(characteristic);
                    Catlog.ASSERT(readCharacteristic, "readCharacteristic()");
                    if (!readCharacteristic) {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };

        return waitGattOperation(gatt, r);
    }

    /*
     * Write a characteristic synchronously.
     */
    final synchronized int synchronizedWriteCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // Same flow as the read, completed by onCharacteristicWrite. setValue runs on the queue
        // thread just before the write is sent.
        Catlog.TRACE_CALL(gatt, characteristic, value);
        Catlog.ASSERT(gatt != null, "gatt == null");
        Catlog.ASSERT(characteristic != null, "characteristic == null");
        Catlog.ASSERT(value != null, "value == null");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Catlog.ASSERT(gatt != null, "gatt == null");
                if (gatt == null) {
                    notifyGattOperation(ERROR_GATT_INVALID);
                } else if (!isConnected()) {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                } else {
                    characteristic.setValue(value);
                    boolean writeCharacteristic = gatt.writeCharacteristic(characteristic);
                    Catlog.ASSERT(writeCharacteristic, "writeCharacteristic()");
                    if (!writeCharacteristic) {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };

        return waitGattOperation(gatt, r);
    }

    /*
     * Read a descriptor synchronously.
     */
    final synchronized int synchronizedReadDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        // Same flow for descriptor reads, completed by onDescriptorRead.
        Catlog.TRACE_CALL(gatt, descriptor);
        Catlog.ASSERT(gatt != null, "gatt == null");
        Catlog.ASSERT(descriptor != null, "descriptor == null");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Catlog.ASSERT(gatt != null, "gatt == null");
                if (gatt == null) {
                    notifyGattOperation(ERROR_GATT_INVALID);
                } else if (!isConnected()) {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                } else {
                    boolean readDescriptor = gatt.readDescriptor(descriptor);
                    Catlog.ASSERT(readDescriptor, "readDescriptor()");
                    if (!readDescriptor) {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };

        return waitGattOperation(gatt, r);
    }

    /*
     * Write a descriptor synchronously.
     */
    final synchronized int synchronizedWriteDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final byte[] value) {
        // Same flow for descriptor writes, completed by onDescriptorWrite.
        Catlog.TRACE_CALL(gatt, descriptor, value);
        Catlog.ASSERT(gatt != null, "gatt == null");
        Catlog.ASSERT(descriptor != null, "descriptor == null");
        Catlog.ASSERT(value != null, "value == null");

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Catlog.ASSERT(gatt != null, "gatt == null");
                if (gatt == null) {
                    notifyGattOperation(ERROR_GATT_INVALID);
                } else if (!isConnected()) {
                    notifyGattOperation(ERROR_GATT_NOT_CONNECTED);
                } else {
                    descriptor.setValue(value);
                    boolean writeDescriptor = gatt.writeDescriptor(descriptor);
                    Catlog.ASSERT(writeDescriptor, "writeDescriptor()");
                    if (!writeDescriptor) {
                        notifyGattOperation(ERROR_GATT_OPERATION_FAILED);
                    }
                }
            }
        };

        return waitGattOperation(gatt, r);
    }

    /**
     * Completes synchronizedReadRemoteRSSI by storing the RSSI and status under m_RSSILock.
     */
    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Catlog.TRACE_CALL(gatt, rssi, status);
        Catlog.ASSERT(status == ERROR_GATT_SUCCESS, "status == ERROR_GATT_SUCCESS: " + status);

        Catlog.DEBUG("RSSI: " + rssi);
        synchronized (m_RSSILock) {
            // Drops one callback owed by a timed-out read, leaving the current caller waiting for
            // its own.
            if (m_LateRSSICallbacks > 0) {
                m_LateRSSICallbacks--;
                return;
            }
            m_RSSI = rssi;
            m_ReadRSSIStatus = status;
            Catlog.DEBUG_LOCK("NOTIFY: onReadRemoteRssi(): " + m_ReadRSSIStatus);
            m_isRSSILocking = false;
            // notify is enough: the caller's synchronized method lets only one RSSI read wait at a
            // time.
            m_RSSILock.notify();
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Catlog.TRACE_CALL(gatt, characteristic, status);
        Catlog.ASSERT(status == ERROR_GATT_SUCCESS, "status != ERROR_GATT_SUCCESS: " + status);

        Catlog.DEBUG("Characteristic Read: " + Utils.bytesToHexString(characteristic.getValue()));
        // A failed platform status is passed on unchanged and becomes the caller's return value.
        notifyGattCallback(status);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Catlog.TRACE_CALL(gatt, characteristic, status);
        Catlog.ASSERT(status == ERROR_GATT_SUCCESS, "status == ERROR_GATT_SUCCESS: " + status);

        Catlog.DEBUG("Characteristic Write: " + Utils.bytesToHexString(characteristic.getValue()));
        notifyGattCallback(status);
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Catlog.TRACE_CALL(gatt, descriptor, status);
        Catlog.ASSERT(status == ERROR_GATT_SUCCESS, "status == ERROR_GATT_SUCCESS: " + status);

        Catlog.DEBUG("Descriptor Read: " + Utils.bytesToHexString(descriptor.getValue()));
        notifyGattCallback(status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Catlog.TRACE_CALL(gatt, descriptor, status);
        Catlog.ASSERT(status == ERROR_GATT_SUCCESS, "status == ERROR_GATT_SUCCESS" + status);

        Catlog.DEBUG("Descriptor Write: " + Utils.bytesToHexString(descriptor.getValue()));
        notifyGattCallback(status);
    }

    /**
     * Called from the platform callbacks. A callback owed by an operation that timed out is
     * dropped, so it cannot complete the operation that waits now.
     */
    private void notifyGattCallback(int status) {
        synchronized (m_GattOperationLock) {
            // Example: a read times out and the count rises to 1. Its callback then arrives while
            // a write waits, lowers the count to 0 and is ignored, and the write keeps waiting for
            // its own callback.
            if (m_LateGattCallbacks > 0) {
                m_LateGattCallbacks--;
                return;
            }
            notifyGattOperation(status);
        }
    }

    /**
     * Called from the queue thread, and through notifyGattCallback from platform callback
     * threads. The lock makes the waiter see the status and the cleared flag together.
     */
    private void notifyGattOperation(int status) {
        synchronized (m_GattOperationLock) {
            m_GattOperationStatus = status;
            Catlog.DEBUG_LOCK("NOTIFY", 1);
            m_isGattOperationLocking = false;
            // notify wakes the one waiter, since the synchronized* methods let only one operation
            // wait at a time.
            m_GattOperationLock.notify();
        }
    }

    /**
     * The flag is set and the Runnable posted while the lock is held, and the lock is kept until
     * wait releases it. A Runnable or callback that reports at once therefore blocks until the
     * caller waits, and its notify is not lost. Returns a platform status or one of this class's
     * codes.
     */
    private int waitGattOperation(BluetoothGatt gatt, Runnable r) {
        synchronized (m_GattOperationLock) {
            m_isGattOperationLocking = true;
            boolean post = m_GattQueue.post(r);
            Catlog.ASSERT(post, "post()");
            if (!post) {
                return ERROR_POST;
            }

            while (m_isGattOperationLocking) {
                if (gatt == null) {
                    Catlog.WARN("NO CONNECTION");
                    break;
                }

                Catlog.DEBUG_LOCK("WAIT", 1);
                try {
                    m_GattOperationLock.wait(GATT_OPERATION_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On a timeout the status is overwritten with ERROR_GATT_OPERATION_TIMEOUT, and
                // the owed count rises so that notifyGattCallback discards this operation's
                // callback when it comes.
                if (m_isGattOperationLocking) {
                    // timeout.
                    m_GattOperationStatus = ERROR_GATT_OPERATION_TIMEOUT;
                    m_LateGattCallbacks++;
                    Catlog.WARN("GATT OPERATION TIMEOUT");
                    Catlog.DEBUG_LOCK("CONTINUE", 1);
                    break;
                } else {
                    Catlog.DEBUG_LOCK("CONTINUE", 1);
                }
            }

            return m_GattOperationStatus;
        }
    }
}
