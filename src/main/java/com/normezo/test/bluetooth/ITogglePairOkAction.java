/*
 * Callback whose onTogglePairOk does nothing unless a subclass overrides it.
 */
package com.normezo.test.bluetooth;

public class ITogglePairOkAction {

    public void onTogglePairOk() {

    }
}
