/*
 * Lets subclass screens swap a support fragment into a layout container with one call; the class
 * keeps no state.
 */
package com.normezo.test.ui;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that host support fragments (the ECG test screen).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Puts the fragment into the container contentId, tagged with its class simple name. State
     * loss is allowed, so a commit after the state is saved does not throw. A null fragment does
     * nothing.
     */
    protected void addFragment(Fragment fragment, int contentId) {
        if (fragment != null) {
            // replace drops any fragment already in contentId, so repeated calls leave only the
            // newest one there.
            getSupportFragmentManager().beginTransaction()
                    .replace(contentId, fragment, fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }
    }
}
