package com.valrinor.RFIDLibrary;

/**
 *
 * Instances of class CAENRFIDPort may be passed to connect method calls in
 * order to specify which communication channel are to be used for
 * communication.
 *
 */
public final class CAENRFIDPort {

    /**
     * Communication with reader is performed through a TCP connection
     */
    public static final CAENRFIDPort CAENRFID_TCP = new CAENRFIDPort();
    /**
     * Communication with reader is performed through a V24 port of the device
     */
    public static final CAENRFIDPort CAENRFID_RS232 = new CAENRFIDPort();
    /**
     * Communication with reader is performed through a USB cast of the port to
     * be used
     */
    public static final CAENRFIDPort CAENRFID_USB = new CAENRFIDPort();
    /**
     * Communication with reader is performed through a RS485 port of the device
     */
    public static final CAENRFIDPort CAENRFID_RS485 = new CAENRFIDPort();
    /**
     * Communication with reader is performed through Bluetooth port of the
     * device
     */
    public static final CAENRFIDPort CAENRFID_BT = new CAENRFIDPort();
    /**
     * Communication with reader is performed through Virtual_COM_Port port of
     * the device
     */
    public static final CAENRFIDPort CAENRFID_VCP = new CAENRFIDPort();

    /**
     * Class constructor, used only to create the constant port instances
     */
    private CAENRFIDPort() {
    }

}
