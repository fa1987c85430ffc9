/*
 * Manages one GATT link to a reader on behalf of BLEPort. tryStart connects and blocks until
 * notifications on the reader's rx characteristic are turned on. tryWrite splits outgoing bytes
 * into chunks and writes them one at a time to the tx characteristic, and tryClose disconnects.
 * The caller's thread and the GATT callback thread meet through two semaphores: one for setup and
 * teardown, and one for each written chunk. Atomic flags track whether the link is up, ready or
 * dropped. Incoming notifications and connection changes reach the registered listeners as
 * BLEPortEvent objects.
 */
package com.valrinor.BLEPort;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLEPortProxy {

    private final static String TAG = BLEPortProxy.class.getSimpleName();

    /**
     * Same service UUID that BLEPort's scan filter matches, so a device found by the scan offers
     * the service looked up here.
     */
    private final static UUID serviceUUID = UUID.fromString("542ee6c2-edd1-11ea-adc1-001999bed156");
    private final static UUID rxCharUUID = UUID.fromString("542ee91a-edd1-11ea-adc1-001999bed156");
    private final static UUID txCharUUID = UUID.fromString("542eec3a-edd1-11ea-adc1-001999bed156");

    /**
     * Descriptor on the rx characteristic that setup writes with ENABLE_NOTIFICATION_VALUE.
     */
    private final static UUID rxConfigDescrUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Largest number of bytes handed to a single characteristic write.
     */
    private final static int MAX_TX_CHUNK = 95;

    /**
     * Number of attempts for each chunk before writeChunk gives up and throws.
     */
    private static final int MAX_WRITE_RETRY = 20;

    /**
     * Released when the rx notification setup succeeds or fails, or when a link that never became
     * ready disconnects. connect and close block on it.
     */
    private final Semaphore connectionLock = new Semaphore(0);
    /**
     * Gets one permit from each onCharacteristicWrite callback. writeChunk takes it before
     * returning, so only one chunk is in flight at a time.
     */
    private final Semaphore waitForWriteResponseLock = new Semaphore(0);

    protected BluetoothDevice mDevice;
    protected BluetoothGatt mBleGatt;
    protected BluetoothGattService mGattService;
    protected BluetoothGattCharacteristic mTxChar, mRxChar;
    /**
     * mConnected is true from the STATE_CONNECTED callback until a disconnect or a failed connect.
     * mConnectionReady becomes true only once the notification descriptor write succeeds, and
     * tryWrite checks it.
     */
    protected AtomicBoolean mConnected = new AtomicBoolean(false), mConnectionReady = new AtomicBoolean(false);
    /**
     * Set when a ready link drops without close being called. close uses it to release the GATT
     * client without waiting for a callback that already came.
     */
    protected AtomicBoolean mConnectionLostByEvent = new AtomicBoolean(false);
    protected Context mContext;
    protected List<BLEPortEventListener> listenerList;
    protected BluetoothGattCallback gattCallback;


    /**
     * Only stores the device and context and builds the callback. No connection is attempted until
     * tryStart.
     */
    protected BLEPortProxy(BluetoothDevice device, Context context) {

        // Listeners may be added or removed while the Bluetooth callback thread fires events.
        listenerList = new CopyOnWriteArrayList<>();

        mDevice = device;
        mContext = context;

        if(gattCallback == null) {
            // The callbacks form the setup chain: connected, then services discovered, then
            // notification descriptor written. Each step is started by the one before, and the
            // semaphores that caller threads block on are released along the way.
            gattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mBleGatt = gatt;
                        mConnected.set(true);
                        // The result comes back in onServicesDiscovered, which continues the
                        // setup.
                        mBleGatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // Readiness is read and cleared in one step. tryWrite refuses writes from
                        // here on, and the old value picks the branch below.
                        boolean prevConnStatus = mConnectionReady.getAndSet(false);

                        mConnected.set(false);

                        // An unexpected drop of a ready link is reported as lost, otherwise a waiting connect/close is released
                        if(prevConnStatus) {
                            mConnectionLostByEvent.set(true);
                            fireOnConnectionEvent(new BLEPortEvent(BLEPortProxy.this,
                                    BLEPortEvent.ConnectionEvent.CONNECTION_LOST));
                        } else
                            connectionLock.release();

                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        mGattService = gatt.getService(serviceUUID);
                        mTxChar = mGattService.getCharacteristic(txCharUUID);
                        // Chunks are sent without waiting for an ATT response from the reader.
                        mTxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mRxChar = mGattService.getCharacteristic(rxCharUUID);

                        // This only turns on local delivery of notifications. The descriptor write
                        // that follows asks the reader to send them, and its outcome arrives in
                        // onDescriptorWrite.
                        gatt.setCharacteristicNotification(mRxChar, true);
                        BluetoothGattDescriptor descriptor = mRxChar.getDescriptor(rxConfigDescrUUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);

                    } else {
                        Log.e(TAG, "Error cant't find CAEN RFID service and characteristics");
                        // Releasing without setting readiness makes the waiting connect fail and
                        // close the client.
                        connectionLock.release();
                    }

                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                    Log.d(TAG, "onDescriptorWrite");

                    super.onDescriptorWrite(gatt, descriptor, status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Readiness is set before the release, so connect sees true as soon as its
                        // acquire returns.
                        mConnectionReady.set(true);
                        connectionLock.release();
                        Log.d(TAG, "Ble rx connection setup established!");
                    } else
                        connectionLock.release();

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    Log.d(TAG, "onCharacteristicWrite");

                    super.onCharacteristicWrite(gatt, characteristic, status);

                    if (status == BluetoothGatt.GATT_SUCCESS)
                        Log.d(TAG, "Write to characteristics data: ");
                    else {
                        Log.e(TAG, "Write to characteristic failed with status: " + status);
                    }

                    // Released whatever the status, so a waiting writeChunk never stalls. A failed
                    // status is only logged, and the chunk is not resent.
                    waitForWriteResponseLock.release();

                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                    Log.d(TAG, "onCharacteristicChanged");

                    super.onCharacteristicChanged(gatt, characteristic);

                    // Each notification is passed on as one data event with no reassembly, so a
                    // reply may arrive split across several events.
                    byte[] data = characteristic.getValue();
                    fireOnDataEvent(new BLEPortEvent(BLEPortProxy.this, data));
                }
            };
        }

    }

    /**
     * Blocks the calling thread. The acquire has no timeout.
     */
    private void connect() throws IOException {
        // autoConnect false makes a direct connection attempt. The acquire waits for
        // onDescriptorWrite, a failed setup step or a disconnect.
        mBleGatt = mDevice.connectGatt(mContext, false, gattCallback);
        try {
            connectionLock.acquire();
        } catch (InterruptedException interruptedException)
        {
            throw new IOException("Interrupted while connecting to ble reader");
        }
        // A link that dropped or failed its setup before it became ready is let go.
        if (!mConnectionReady.get()) {
            mConnected.set(false);
            // Releases the GATT client of a link that never became ready.
            mBleGatt.close();
            throw new IOException("Ble rx connection setup failed");
        }
    }

    protected void addEventListener(BLEPortEventListener listener) {
        listenerList.add(listener);
    }

    protected void removeEventListener(BLEPortEventListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Listeners run on the thread that fires the event: the GATT callback thread for data and
     * CONNECTION_LOST, and the caller's thread for CONNECTION_ESTABLISHED and CONNECTION_CLOSED.
     */
    private void fireOnDataEvent(BLEPortEvent evt) {
        for (BLEPortEventListener listener : listenerList)
            listener.onDataEvent(evt);
    }

    private void fireOnConnectionEvent(BLEPortEvent evt) {
        for (BLEPortEventListener listener : listenerList)
            listener.onConnectionEvent(evt);
    }

    /**
     * Any IOException from connect, including an interrupted wait, is replaced by one that names
     * the device. CONNECTION_ESTABLISHED fires only after setup has fully succeeded.
     */
    public void tryStart() throws IOException {

        try {
            connect();
            fireOnConnectionEvent(new BLEPortEvent(this,
                    BLEPortEvent.ConnectionEvent.CONNECTION_ESTABLISHED));
        } catch (IOException ioException) {
            throw  new IOException("Cannot connect to " + mDevice.getName());
        }
    }

    /**
     * Example: 200 bytes give div 2 and mod 10, so the chunks are bytes 0 to 94, 95 to 189 and 190
     * to 199. Data of 95 bytes or fewer, including an empty array, is written as one chunk. An
     * interrupt stops the remaining chunks.
     */
    public void tryWrite(byte[] data) throws IOException, InterruptedException {


        // While the link is not ready, nothing is sent and an IOException is raised.
        if(mConnectionReady.get()) {
            // Data longer than one chunk is sent in MAX_TX_CHUNK sized pieces
            if (data.length > MAX_TX_CHUNK) {
                int div = data.length / MAX_TX_CHUNK;
                int mod = data.length % MAX_TX_CHUNK;

                int i;
                byte[] chunk;

                for (i = 0; i < div; i++) {
                    chunk = Arrays.copyOfRange(data, i * MAX_TX_CHUNK, i * MAX_TX_CHUNK + MAX_TX_CHUNK);
                    writeChunk(chunk);
                }

                if (mod > 0) {
                    chunk = Arrays.copyOfRange(data, i * MAX_TX_CHUNK, i * MAX_TX_CHUNK + mod);
                    writeChunk(chunk);
                }
            } else
                writeChunk(data);

        } else
            throw new IOException("Ble connection not ready");
    }

    /**
     * Retries a chunk whose write is refused, up to MAX_WRITE_RETRY attempts. Once writeChar
     * succeeds, it waits for the matching onCharacteristicWrite before returning.
     */
    private void writeChunk(byte[] data) throws IOException, InterruptedException {

        int retry = 0;

        while (retry != -1) {

            try {

                if (retry < MAX_WRITE_RETRY) {
                    writeChar(data);
                    // Marks the chunk as sent, so the loop ends after the response wait below.
                    retry = -1;
                    try {
                        // Waits with no timeout for the permit released by onCharacteristicWrite.
                        waitForWriteResponseLock.acquire();
                    } catch (InterruptedException ex) {
                        throw new InterruptedException("Write characteristic interrupted");
                    }
                }

            } catch (IOException ioException) {

                try {
                    // A refused write gets no callback, so the wait before the retry is bounded.
                    waitForWriteResponseLock.tryAcquire(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interruptedException) {
                    throw new InterruptedException("Write characteristic interrupted");
                }

                // Example: on the twentieth refused write, retry reaches MAX_WRITE_RETRY and the
                // last IOException is rethrown.
                ++retry;
                Log.e(TAG, Objects.requireNonNull(ioException.getMessage()));

                if(retry == MAX_WRITE_RETRY)
                    throw ioException;

            } catch (IllegalArgumentException illegalArgumentException) {
                // A failed setValue is retried at once, with no wait, and counts toward the same
                // limit.
                ++retry;
                Log.e(TAG, Objects.requireNonNull(illegalArgumentException.getMessage()));

                if(retry == MAX_WRITE_RETRY)
                    throw new IOException(illegalArgumentException.getMessage());
            }
        }
    }

    /**
     * setValue failing raises IllegalArgumentException, and writeCharacteristic failing raises
     * IOException. writeChunk handles the two cases differently.
     */
    private void writeChar(byte[] data) throws IOException, IllegalArgumentException {

        Log.d(TAG, "writeChar.setValue");

        boolean success = mTxChar.setValue(data);

        if (!success) {
            throw new IllegalArgumentException("Cannot set value to write characteristic.");
        }

        Log.d(TAG, "writeChar.writeCharacteristic");

        // Returns false when the stack does not start the write. No callback follows, and no
        // permit is released.
        success = mBleGatt.writeCharacteristic(mTxChar);
        if (!success) {
            throw new IOException("Cannot write to characteristic");
        }
    }

    /**
     * Does nothing unless the link is up or was lost by event. Any NullPointerException inside is
     * replaced by one with the message "Reader not initialized!". An interrupt is swallowed.
     */
    private void close() throws NullPointerException {

        try {
            // A link lost by event still holds its GATT client.
            if(mConnected.get() || mConnectionLostByEvent.get()) {

                // Clearing readiness before disconnecting sends the coming STATE_DISCONNECTED
                // callback to connectionLock.release instead of a CONNECTION_LOST event. The
                // acquire below depends on that release.
                mConnectionReady.set(false);
                mBleGatt.disconnect();

                if(!mConnectionLostByEvent.get()) {

                    try {
                        connectionLock.acquire();
                    } catch (InterruptedException
                            ignored) { }

                    // Fired only after the disconnect callback has come in.
                    fireOnConnectionEvent(new BLEPortEvent(this
                            , BLEPortEvent.ConnectionEvent.CONNECTION_CLOSED));

                    mBleGatt.close();
                    Thread.sleep(200);
                }else {
                    // Cleared so that a second close finds both flags false and does nothing.
                    mConnectionLostByEvent.set(false);
                    mBleGatt.close();
                }
            }
        }catch (NullPointerException ex)
        {
            throw new NullPointerException("Reader not initialized!");
        } catch (InterruptedException ignored) { }
    }

    /**
     * Public entry used by BLEPort.close. The IOException it declares is not raised by close
     * itself.
     */
    public void tryClose() throws IOException {
        close();
    }
}
