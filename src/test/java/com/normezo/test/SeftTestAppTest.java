/*
 * Checks that Robolectric runs the app class and that Keeper reads and writes the same preferences
 * file that the app itself opens.
 */
package com.normezo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeftTestAppTest {

    @Test
    public void appStartsKeeperAndSettingsReachItsPreferencesFile() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SeftTestApp);
        // Before anything is saved, the scan time reads back as the default of 30.
        assertEquals(30, Keeper.readScanTime());

        Keeper.keepScanTime(12);

        // Reading the raw preference shows that Keeper wrote to Constant.KEEP_XML under the key
        // "scan_time".
        assertEquals(12, app.getSharedPreferences(Constant.KEEP_XML, Context.MODE_PRIVATE).getInt("scan_time", 0));
        assertEquals(12, Keeper.readScanTime());
    }
}
