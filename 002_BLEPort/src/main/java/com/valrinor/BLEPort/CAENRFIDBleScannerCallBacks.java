/*
 * Lets a caller follow a BLE scan: its start, each result and its stop.
 */
package com.valrinor.BLEPort;

import android.bluetooth.BluetoothDevice;

public interface CAENRFIDBleScannerCallBacks {

    void onStartScan();
    void onDeviceFound(BluetoothDevice foundDevice);
    void onStopScan();

}
