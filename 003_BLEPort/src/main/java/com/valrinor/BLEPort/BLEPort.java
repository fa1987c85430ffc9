package com.valrinor.BLEPort;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.valrinor.RFIDLibrary.CAENRFIDException;

import event.EventListenerList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The <code>BLEPort</code> class offers method to detect CAEN bluetooth low energy RFID reader
 * and created an instance of the detected device.
 *
 */
public class BLEPort
{
    private static final String TAG = BLEPort.class.getSimpleName(); /** The debug TAG **/

    /**
     * Used both as the scan filter and to look up the reader's GATT service after connecting.
     */
    private static final UUID serviceUUID = UUID.fromString("542ee6c2-edd1-11ea-adc1-001999bed156");
    private static final UUID rxCharUUID = UUID.fromString("542ee91a-edd1-11ea-adc1-001999bed156");
    private static final UUID txCharUUID = UUID.fromString("542eec3a-edd1-11ea-adc1-001999bed156");
    /**
     * Client Characteristic Configuration Descriptor of the rx characteristic; writing it makes
     * the reader send notifications.
     */
    private static final UUID rxConfigDescrUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Longer writes are split into pieces of this size; for example 200 bytes go out as 95, 95 and
     * 10.
     */
    private static final int MAX_TX_CHUNK = 95; /** Max size of a ble transmit chunk **/
    private static final int SCAN_TIME = 3000; /** Ble scanning time in ms **/

    /**
     * Starts with no permits, so connect() blocks until the setup ends in onDescriptorWrite, fails,
     * or the link drops before it is ready.
     */
    private final Semaphore connectionLock = new Semaphore(0); /** The connection lock **/
    /**
     * One permit per onCharacteristicWrite, so a long write sends its next piece only once the
     * previous one is done.
     */
    private final Semaphore writeLock = new Semaphore(0);

    protected Context mContext; /** The App context **/
    protected AtomicBoolean mConnected = new AtomicBoolean(false); /** Bt connection flag **/
    protected AtomicBoolean mConnectionReady = new AtomicBoolean(false); /** Gatt connection ready flag **/
    protected BluetoothGatt mBleGatt; /** The Ble Gatt client **/
    protected BluetoothDevice mDevice; /** Discovered Ble device **/
    protected EventListenerList listenerList = new EventListenerList(); /** The registered listeners **/

    protected BluetoothGattService mGattService; /** The device gatt service **/
    protected BluetoothGattCharacteristic mTxChar; /** The device Tx characteristics **/
    protected BluetoothGattCharacteristic mRxChar; /** The device Rx characteristics **/
    protected BluetoothGattCallback gattCallback; /** The Ble gatt callback **/

    /**
     * Taken from the default adapter when the class loads and again at each scan start, so that a
     * scan finds it once Bluetooth is on. Shared by all ports.
     */
    protected static BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(); /** The Ble scanner **/

    /**
     * The ble scan state
     */
    private static boolean mScanning;

    /**
     * The list of Ble devices discovered
     */
    private static final  HashMap<String, BluetoothDevice> mBleDevices = new HashMap<>();

    /**
     * The list of Ble scan filter
     */
    private static final List<ScanFilter> scanFilters = new ArrayList<>();

    /**
     * The Ble scan setting
     */
    private static final  ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();


    /**
     * Ble scan callback
     */
    private static final ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.d(TAG, "Found ble device: "+result.getDevice().getName());
                    // Keyed by device name, so readers with the same name leave only the last one
                    // seen.
                    mBleDevices.put(result.getDevice().getName(), result.getDevice());
                }
            };

    /**
     * Start Ble scanning.
     */
    private static void startLeScan() {
        // The static flag keeps start and stop from being issued twice for the same callback.
        if(!mScanning) {
            mScanning = true;
            bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            bluetoothLeScanner.startScan(scanFilters, scanSettings, leScanCallback);
        }
    }

    /**
     * Stop Ble scanning.
     */
    private static void stopLeScan() {
        if(mScanning) {
            mScanning = false;
            bluetoothLeScanner.stopScan(leScanCallback);
        }
    }

    /**
     * Blocks the caller for about 3.5 seconds. Returns null if interrupted while scanning, an
     * empty list if nothing was found, and otherwise one unconnected port per distinct name.
     */
    public static List<BLEPort> findBLEDevice(Context context) {
        mBleDevices.clear();
        // Cleared first so repeated calls do not pile up identical filters.
        scanFilters.clear();

        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUUID)).build());

        startLeScan();

        try {
            Thread.sleep(SCAN_TIME);
        }
        catch (InterruptedException e) {
            stopLeScan();
            return null;
        }

        stopLeScan();

        try {
            // Short pause after stopping, before the results are read; an interrupt here is
            // ignored and the list is still built.
            Thread.sleep(500);
        }
        catch (InterruptedException e) {}

        List<BLEPort> ports = new ArrayList<>(mBleDevices.size());
        for(BluetoothDevice dev : mBleDevices.values()) {
            ports.add(new BLEPort(dev, context));
        }

        return ports;
    }

    /**
     * Open connection to the CAEN UHF RFID reader.
     */
    public void connect()  throws IOException {
        // Returns only after the whole chain has run: connection, service discovery, notification
        // setup, and a successful descriptor write.
        mBleGatt = mDevice.connectGatt(mContext, false, gattCallback);
        try {
            connectionLock.acquire();
        }
        catch (InterruptedException e) {
            throw new IOException("Interrupted while connecting to ble reader");
        }
        // A link that dropped or failed its setup before it became ready is let go.
        if (!mConnectionReady.get()) {
            mConnected.set(false);
            mBleGatt.close();
            throw new IOException("Ble rx connection setup failed");
        }
    }

    /**
     * Add event listeners
     *
     * @param listener {@link BLEPortEventListener}
     */
    public void addEventListener(BLEPortEventListener listener) {
        listenerList.add(BLEPortEventListener.class, listener);
    }

    /**
     * Remove event listeners
     *
     * @param listener {@link BLEPortEventListener}
     */
    public void removeEventListener(BLEPortEventListener listener) {
        listenerList.remove(BLEPortEventListener.class, listener);
    }

    /**
     * Fires an response received event.
     */
    public void fireOnDataEvent(BLEPortEvent evt) {

        // The array holds class/listener pairs, so even slots are classes and the next slot is the
        // listener.
        Object[] listeners = listenerList.getListenerList();

        for (int i = 0; i < listeners.length; i=i+2) {
            if (listeners[i] == BLEPortEventListener.class) {
                ((BLEPortEventListener) listeners[i+1]).onDataEvent(evt);
            }
        }
    }

    public String getBleName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    /**
     * Only stores the device; nothing connects until connect().
     */
    public BLEPort(BluetoothDevice device, Context context) {
        mDevice = device;
        mContext = context;

        /**
         * The Gatt callback
         */
        gattCallback =
                new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Stored here because write() and close() use this client.
                            mBleGatt = gatt;
                            mConnected.set(true);
                            // Starts the setup chain that ends in onDescriptorWrite.
                            mBleGatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            mConnected.set(false);
                            // A waiting connect() ends when the link drops before it is ready.
                            if (!mConnectionReady.get()) {
                                connectionLock.release();
                            }
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mGattService = gatt.getService(serviceUUID);

                            mTxChar = mGattService.getCharacteristic(txCharUUID);
                            // No-response writes, so each writeCharacteristic does not wait for a
                            // reply from the reader.
                            mTxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            mRxChar = mGattService.getCharacteristic(rxCharUUID);
                            // This enables notifications only locally; the descriptor write below
                            // switches them on in the reader.
                            gatt.setCharacteristicNotification(mRxChar, true);

                            BluetoothGattDescriptor descriptor = mRxChar.getDescriptor(rxConfigDescrUUID);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                        else {
                            Log.e(TAG, "Error cant't find CAEN RFID service and characteristics");
                            connectionLock.release();
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Set before the release so write() already accepts data when
                            // connect() returns.
                            mConnectionReady.set(true);
                            connectionLock.release();
                            Log.d(TAG, "Ble rx setup finished!");
                        }
                        else {
                            connectionLock.release();
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d(TAG, "Write to characteristics");
                        }
                        writeLock.release();
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);
                        byte[] data = characteristic.getValue();

                        // The port is the event source.
                        fireOnDataEvent(new BLEPortEvent(BLEPort.this, data));
                    }
                };
    }

    /**
     * Close ble connection.
     */
    public void close() throws CAENRFIDException {

        try {
            // A client whose link dropped is closed too.
            if (mBleGatt != null) {
                // Cleared first so write() stops sending before the client is closed.
                mConnectionReady.set(false);
                mBleGatt.close();
            }
        }
        catch (NullPointerException ex) {
            throw new CAENRFIDException("@ Reader not initialized");
        }
    }

    /**
     * Write a generic data packet to tx char
     *
     * @param data The byte array of data
     */
    public void write(byte[] data) {

        // Data passed before setup finishes or after close() is dropped without notice; data must
        // not be null.
        if(mConnectionReady.get()) {

            /**
             * To avoid BtLe packet size limitation we need to split the data
             * in chunks of at most MAX_TX_CHUNK bytes
             */
            if(data.length > MAX_TX_CHUNK) {

                int i;
                // For 200 bytes, div is 2 and mod is 10: the pieces are [0,95), [95,190) and
                // [190,200).
                int div = data.length / MAX_TX_CHUNK;
                int mod = data.length % MAX_TX_CHUNK;

                /**
                 * Send chunk MAX_TX_CHUNK sized
                 */
                writeLock.drainPermits();
                for(i = 0; i < div; i++) {

                    byte[] chunk = Arrays.copyOfRange(data, i * MAX_TX_CHUNK, i * MAX_TX_CHUNK + MAX_TX_CHUNK);
                    mTxChar.setValue(chunk);
                    if(!mBleGatt.writeCharacteristic(mTxChar)) {
                        Log.e(TAG, "Cannot write to characteristics");
                        // Stops at the first refused piece; the earlier pieces have already been
                        // sent.
                        return;
                    }
                    // The next piece is refused while this one is pending, so its callback is
                    // awaited.
                    try {
                        writeLock.tryAcquire(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // Send the last chunk
                if(mod > 0) {
                    // After the loop, i equals div, so this covers the remaining mod bytes.
                    byte[] chunk = Arrays.copyOfRange(data, i * MAX_TX_CHUNK, i * MAX_TX_CHUNK + mod);
                    mTxChar.setValue(chunk);
                    if(!mBleGatt.writeCharacteristic(mTxChar)) {
                        Log.e(TAG, "Cannot write to characteristics");
                    }
                }
            }
            else {
                boolean status;

                status = mTxChar.setValue(data);
                if(!status) {
                    Log.e(TAG, "Cannot set value to characteristic");
                }

                // The write is attempted even when setValue failed.
                status = mBleGatt.writeCharacteristic(mTxChar);
                if(!status) {
                    Log.e(TAG, "Cannot write to characteristic");
                }
            }
        }
    }

}
