package com.valrinor.BLEPort;

import java.util.EventListener;

/**
 * The <code>BLEPortEventListener</code> allow to get data from the UHF Rfid reader
 */
public interface BLEPortEventListener extends EventListener
{
    /**
     * Called once for each rx notification, on the thread that fires it.
     */
    void onDataEvent(BLEPortEvent evt);
}
