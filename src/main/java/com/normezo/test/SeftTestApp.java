/*
 * Opens the preference store and installs the crash handler once, when the application process
 * starts.
 */
package com.normezo.test;

import android.app.Application;

import com.normezo.test.utils.CrashHandler;

public class SeftTestApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Keeper.init(this);
        CrashHandler.init();
    }
}
