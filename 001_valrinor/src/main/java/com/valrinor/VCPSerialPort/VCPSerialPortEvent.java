package com.valrinor.VCPSerialPort;

import java.util.EventObject;

/**
 Event linked with the reception of data from the Vcp that is linked with this Android device
*/
public class VCPSerialPortEvent extends EventObject {
    
    private static final long serialVersionUID = 1L;
	// contains the received data
    protected byte data[];
    
    /**
     * With this constructor, getData returns null.
     */
    public VCPSerialPortEvent(Object source) {
		//constructor to send to the listener	
        super (source);
    }

	public VCPSerialPortEvent(Object source, byte[] _data) {
		//constructor to send to the listener	
        super (source);
        // The array is stored without a copy, and getData returns that same array to every
        // listener.
        data = _data;
    }
    
    /**
    Gets the received data
    * @return the received data
    */
    public byte[] getData() {
        return data;
    }
}
