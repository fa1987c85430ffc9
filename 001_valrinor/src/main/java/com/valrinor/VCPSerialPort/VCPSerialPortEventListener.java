package com.valrinor.VCPSerialPort;

import java.util.EventListener;

/**
 Is the listener for the VCP data reception event
*/
public interface VCPSerialPortEventListener extends EventListener {
    
	/**
	 * Called by fireOnDataEvent once for each received chunk, with a copy of that chunk made by
	 * the port.
	 */
	public void onDataEvent(VCPSerialPortEvent evt);
	
}
