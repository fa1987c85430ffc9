package com.valrinor.BLEPort;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.valrinor.RFIDLibrary.CAENRFIDException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Instead of simply connect to a CAEN BLE reader passing the BluetoothDevice you must
 * at first scan for a CAEN BLE Reader. You must have the BLE permissions before using
 * this class.
 * To scan you must call BLEPort#findCAENRFIDBLEDevices(timeout, callback)
 */
public class BLEPort {

    private static final String TAG = BLEPort.class.getSimpleName();

    private static final UUID serviceUUID = UUID.fromString("542ee6c2-edd1-11ea-adc1-001999bed156");
    private static final int SCAN_TIME = 3000;
    /**
     * findCAENRFIDBLEDevices waits on this monitor for the scan time, and stopFindingBLEDevices
     * notifies it to end that wait early.
     */
    private static final Object scanningLock = new Object();

    private final BLEPortProxy mBleEventProxy;
    /**
     * Taken from the default adapter when the class loads and again at each scan start, so that a
     * scan finds it once Bluetooth is on. Shared by every scan.
     */
    protected static BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    /**
     * Keeps startScan and stopScan to one call each per scan, even if start or stop is requested
     * twice.
     */
    private static boolean mScanning;
    private static CAENRFIDBleScannerCallBacks mCAENRFIDScannerCallBacks;
    private static final List<ScanFilter> scanFilters = new ArrayList<>();
    private static final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build();

    private static final ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);


                    // Results that arrive before any callbacks have been registered are dropped
                    // here.
                    try {
                        mCAENRFIDScannerCallBacks.onDeviceFound(result.getDevice());
                    } catch (NullPointerException ignored) { }

                    Log.d(TAG, "Found ble device: " + result.getDevice().getName());
                }
            };

    private static void startLeScan() {
        if (!mScanning) {
            mScanning = true;
            bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            bluetoothLeScanner.startScan(scanFilters, scanSettings,
                    leScanCallback);
        }
    }

    private static void stopLeScan() {
        if (mScanning) {
            mScanning = false;
            bluetoothLeScanner.stopScan(leScanCallback);
            // Hands batched results still held by the stack to leScanCallback after the scan has
            // stopped.
            bluetoothLeScanner.flushPendingScanResults(leScanCallback);
        }
    }


    /**
     * Start finding devices
     * @param milliseconds The time to search devices before stopping; values below 1000 use the default scan time
     * @param callBacks The callback activities can catch during the scanning
     */
    public static void findCAENRFIDBLEDevices(long milliseconds, CAENRFIDBleScannerCallBacks callBacks) throws IllegalArgumentException {

        if(callBacks == null)
            throw new IllegalArgumentException("Scanner callbacks cannot be null or instance");

        // The list is rebuilt on every call, so it always holds one filter and only devices
        // advertising the reader service are reported.
        scanFilters.clear();
        scanFilters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(serviceUUID))
                .build());

        mCAENRFIDScannerCallBacks = callBacks;

        // The calling thread stays blocked for the scan time plus 1500 ms before this method
        // returns.
        startLeScan();
        callBacks.onStartScan();

        try {
            synchronized (scanningLock) {
                // A short timeout falls back to SCAN_TIME, e.g. 500 gives 3000 ms and 5000 stays
                // 5000 ms. A notify or an interrupt ends the wait early.
                if (milliseconds < 1000)
                    scanningLock.wait(SCAN_TIME);
                else
                    scanningLock.wait(milliseconds);
            }
        } catch (InterruptedException ignored) {}

        stopLeScan();

        try {
            Thread.sleep(1500);
        } catch (InterruptedException ignored) { }

        callBacks.onStopScan();
    }

    public static void stopFindingBLEDevices() {
        synchronized (scanningLock) {
            // Has effect only while a find call is waiting; a notify sent before the scan starts
            // does not shorten it.
            scanningLock.notify();
        }
    }


    /**
     * Create a connection port object passing the device.
     * To connect you must call BLEPort#connect()
     * @param device The BLE Device
     * @param context The context
     */
    public BLEPort(BluetoothDevice device, Context context) {
        // Nothing is connected yet; connect() blocks until the link is ready or dropped.
        mBleEventProxy = new BLEPortProxy(device, context);
     }

    /**
     * Connect to the CAEN BLE reader
     * @throws IOException Cann't connect to the reader
     */
    public void connect() throws IOException {
        mBleEventProxy.tryStart();
    }

    /**
     * Add an event listener to this port.
     * @param listener
     * 		The listener to add.
     */
    public void addEventListener(BLEPortEventListener listener) {
        mBleEventProxy.addEventListener(listener);
    }

    /**
     * Removes an event listener from this port.
     * @param listener
     * 		The listener to be removed.
     */
    public void removeEventListener(BLEPortEventListener listener) {
        mBleEventProxy.removeEventListener(listener);
    }

    /**
     * Close connection to the CAEN BLE reader
     * @throws CAENRFIDException The connection cannot be closed
     */
    public void close() throws CAENRFIDException {
        try {
            mBleEventProxy.tryClose();
        }catch (IOException ioException)
        {
            // Only the message of the IOException is carried over to the CAENRFIDException.
            throw new CAENRFIDException(ioException.getMessage());
        }
    }

    /**
     * Write data to the CAEN BLE reader
     * @param data The bytes to send
     * @throws IOException The data cannot be written
     */
    public void write(byte[] data) throws IOException {
        try {
            // On interruption the remaining chunks are not sent, and that is reported.
            mBleEventProxy.tryWrite(data);
        } catch (InterruptedException interruptedException){
            Thread.currentThread().interrupt();
            throw new IOException(interruptedException.getMessage());
        }

    }

}
