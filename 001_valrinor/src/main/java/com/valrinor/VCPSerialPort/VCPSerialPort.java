package com.valrinor.VCPSerialPort;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.valrinor.RFIDLibrary.CAENRFIDException;
import com.valrinor.VCPSerialPort.driver.FtdiSerialDriver;
import com.valrinor.VCPSerialPort.driver.UsbSerialDriver;
import com.valrinor.VCPSerialPort.driver.UsbSerialPort;
import com.valrinor.VCPSerialPort.driver.UsbSerialProber;
import com.valrinor.VCPSerialPort.util.SerialInputOutputManager;

import event.EventListenerList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class represent the CAEN VCP connection
 */
public class VCPSerialPort {
    
    protected EventListenerList mListenerList = new EventListenerList();
    /**
     * Static and set only by findVCPDevice, so findVCPDevice must run before connect.
     */
    private static UsbManager mUsbManager;
    private static int TIMEOUT = 4000;

    private UsbSerialPort usbSerialPort;
    private SerialInputOutputManager mSerialInputOutputManager;
    private ExecutorService mSingleThreadExecutor;

    /**
     * Find available VCPs connected to Device
     * @param context
     * @return List<VCPSerialPort> - VCPs available
     */
    public static final List<VCPSerialPort> findVCPDevice(Context context) {
        // Produces one VCPSerialPort for every port of every detected driver, so a multi-port
        // device gives several entries.
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        List<VCPSerialPort> result = new ArrayList<VCPSerialPort>();
        for (UsbSerialDriver driver : drivers) {
            List<UsbSerialPort> ports = driver.getPorts();
            for (UsbSerialPort port: ports) {
                result.add(new VCPSerialPort(port));
            }
        }
        return result;
    }

    /**
     * Instances come only from findVCPDevice.
     */
    private VCPSerialPort(UsbSerialPort port) {
        usbSerialPort = port;
    }

    public UsbDevice getDriverDevice() {
        return usbSerialPort.getDriver().getDevice();
    }

    public String getDriverClassName() {
        return usbSerialPort.getDriver().getClass().getSimpleName();
    }

    public String getUsbDeviceName() {
        return usbSerialPort.getDriver().getDevice().getDeviceName();
    }

    /**
     * Send data to the device.
     *
     * @param data 	Byte buffer to send to the device.
     */
    public void write(byte[] data) {
        // Requires a successful connect first, since the manager is created there. Data is queued,
        // not sent synchronously.
        mSerialInputOutputManager.writeAsync(data);
    }

    public void fireOnDataEvent(VCPSerialPortEvent evt) {
        // The list holds pairs of listener class and listener, so the loop steps by 2.
        Object[] listeners = mListenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == VCPSerialPortEventListener.class) {
                ((VCPSerialPortEventListener) listeners[i + 1]).onDataEvent(evt);
            }
        }
    }

    /**
     * Connect to the device
     * @throws IOException if something go wrong during the connection
     */
    public void connect() throws IOException {
        // Permission must already be granted, because no request is made here.
        if(!mUsbManager.hasPermission(usbSerialPort.getDriver().getDevice())) {
            throw new IOException("UsbManager doesn't have permission to work with this vcp.");
        }
        else {
            UsbDeviceConnection connection = mUsbManager.openDevice(usbSerialPort.getDriver().getDevice());
            if (connection == null) {
                throw new IOException("Cannot open device");
            }
            else {
                try {
                    usbSerialPort.open(connection);
                    // Uses 115200 baud, 8 data bits and 1 stop bit, with parity code 0.
                    usbSerialPort.setParameters(115200, 8, 1, 0);
                    // Only an exact FtdiSerialDriver class matches; subclasses do not.
                    if(usbSerialPort.getDriver().getClass().equals(FtdiSerialDriver.class)) {
                        ((FtdiSerialDriver) usbSerialPort.getDriver()).setMessageHeaderStatusEnabled(false);
                    }
                } catch (IOException e) {
                    // The port is closed on failure, errors from that close are ignored, and the
                    // original exception is rethrown.
                    try {
                        usbSerialPort.close();
                    } catch (IOException e2) {}
                    throw e;
                }
            }
        }
        mSerialInputOutputManager = new SerialInputOutputManager(usbSerialPort);
        mSerialInputOutputManager.setTimeout(TIMEOUT);
        mSerialInputOutputManager.setListener(new SerialInputOutputManager.Listener() {

            @Override
            public void onNewData(byte[] data) {
                // Copies the data so each event holds its own buffer.
                byte _data[] = new byte[data.length];
                System.arraycopy(data,0,_data,0,data.length);
                fireOnDataEvent(new VCPSerialPortEvent(VCPSerialPort.this,_data));
            }

            @Override
            public void onRunError(Exception e) {
                try {
                    // A failure in the reading loop closes the port quietly; listeners get no
                    // notice.
                    pclose();
                } catch (IOException e1) {}
            }
        });

        // Every connect creates a new executor, which runs the I/O manager on its own thread.
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        mSingleThreadExecutor.submit(mSerialInputOutputManager);
    }

    /**
     * Add an event listener for this vcp
     * @param listener -
     * @throws TooManyListenersException if there are too many listeners
     */
    public void addEventListener(VCPSerialPortEventListener listener) throws TooManyListenersException {
        mListenerList.add(VCPSerialPortEventListener.class, listener);
    }

    /**
     * Remove an event listener from this vcp
     * @param listener
     */
    public void removeEventListener(VCPSerialPortEventListener listener) {
        mListenerList.remove(VCPSerialPortEventListener.class, listener);
    }

    private void pclose() throws IOException {
        usbSerialPort.close();
    }

    /**
     * Close the active connection to this vcp
     * @throws CAENRFIDException case of any problem while closing the VCP connection
     */
    public void close() throws CAENRFIDException {
        // Requires a prior connect. Stops the I/O manager and its executor's thread before closing
        // the port, and reports a close failure as CAENRFIDException.
        mSerialInputOutputManager.stop();
        mSingleThreadExecutor.shutdown();
        try {
            usbSerialPort.close();
        } catch (IOException e) {
            throw new CAENRFIDException("Error on closing device");
        }
    }
}
