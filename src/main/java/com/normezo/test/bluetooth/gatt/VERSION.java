/*
 * Prints the literal text __GIT_TAG__ to standard output when run as a program.
 */
package com.normezo.test.bluetooth.gatt;

public final class VERSION {
    public static void main(String[] args) {
        System.out.println("__GIT_TAG__");
    }
}
