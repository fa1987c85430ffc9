/*
 * Bit flag values that GData combines with a bitwise AND to test which one is active.
 */
package com.valrinor.RFIDLibrary;

/**
Available WPers flags
 */
enum WPers {
    NO_PERS_ENABLED(0x0000),
    WP_1170E13(0x0001),
    WP_1170X05(0x0002);

    private int _value;
    WPers (int value) {
        this._value = value;
    }

    public int value() {
        return this._value;
    }
}
