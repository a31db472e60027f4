/*
 * Checks that the app's crash handler, installed by Application.onCreate, writes an uncaught
 * exception with its cause and stack to the log file and then passes it on to the handler that was
 * in place before. The default handler and CrashHandler's static instance are saved first and
 * restored in finally, so later tests see the process as it was.
 */
package com.normezo.test.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.normezo.test.AppSession;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsSavedToTheLogFileAndReachesThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Object instanceBefore = ReflectionHelpers.getStaticField(CrashHandler.class, "instance");
        AtomicReference<Throwable> previous = new AtomicReference<>();
        try {
            // a fresh process: the runtime's handler is in place when the app starts
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
            // Clearing the instance lets onCreate create a new handler, which chains to the
            // recording handler set just above.
            ReflectionHelpers.setStaticField(CrashHandler.class, "instance", null);
            RuntimeEnvironment.getApplication().onCreate();

            IllegalStateException crash = new IllegalStateException("J22 crash", new ArithmeticException("J22 cause"));
            Thread worker = new Thread(() -> {
                throw crash;
            }, "worker");
            worker.start();
            // The uncaught handler runs on the worker before it terminates, so after join both the
            // log write and the forwarded exception are complete.
            worker.join();

            assertSame(crash, previous.get());
            String log = AppSession.readFile(Debug.LOG_FILE);
            assertTrue(log, log.contains(CrashHandler.TAG + ": \njava.lang.IllegalStateException: J22 crash"));
            assertTrue(log, log.contains("Caused by: java.lang.ArithmeticException: J22 cause"));
            // The throw happens in a lambda inside this class, so the logged stack holds a frame
            // from this class.
            assertTrue(log, log.contains("at " + CrashHandlerTest.class.getName()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            ReflectionHelpers.setStaticField(CrashHandler.class, "instance", instanceBefore);
        }
    }
}
