/*
 * Holds one lazily created shared instance that records the active WPers value and tests flags
 * against it with a bitwise AND.
 */
package com.valrinor.RFIDLibrary;

class GData {

    private WPers _wpers = WPers.WP_1170X05;

    private GData() {
    }

    private static GData _instance = null;

    public static GData instance() {
        if (_instance == null) {
            _instance = new GData();
        }
        return _instance;
    }

    public WPers getActiveWPers() {
        return this._wpers;
    }

    public boolean isWPersActive(WPers wpers) {
        int flags = this._wpers.value();
        // With WP_1170X05 (0x0002) active, WP_1170E13 (0x0001) gives 0, so false; NO_PERS_ENABLED
        // always gives false.
        return (flags & wpers.value()) > 0;
    }

    public boolean isWPersActive(int wpers_flags_as_int) {
        int flags = this._wpers.value();
        return (flags & wpers_flags_as_int) > 0;
    }
}
