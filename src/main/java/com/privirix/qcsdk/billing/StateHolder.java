/*
 * Keeps static screenHeight and screenWidth fields, a lazily created shared instance, and an
 * isAllowed check that returns true for any input.
 */
package com.privirix.qcsdk.billing;

public class StateHolder {

    public static int screenHeight;
    public static int screenWidth;
    public static StateHolder instance;

    public static StateHolder getInstance() {
        if (StateHolder.instance == null)
            StateHolder.instance = new StateHolder();
        return StateHolder.instance;
    }

    public static boolean isAllowed(String state) {
        return true;
    }
}
