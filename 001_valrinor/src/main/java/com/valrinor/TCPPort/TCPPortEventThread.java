/*
 * Polls a TCP port's input stream until bytes arrive, reads them into a fresh buffer and passes a
 * copy to the port's listeners as a TCPPortEvent.
 */
package com.valrinor.TCPPort;

import java.io.IOException;
import java.io.InputStream;

public class TCPPortEventThread extends Thread {
    
    protected TCPPort mTCPPort; 
    
    public TCPPortEventThread (TCPPort Port) {
        mTCPPort = Port;
    }
    
    @Override
    public void run () {
 
        InputStream TCPIn = null;
        
        try {
            TCPIn = mTCPPort.getInputStream();
        } catch (IOException e) { 
        }
        
        byte[] data = null;
        
        // Any exception ends the thread silently, including a NullPointerException when
        // getInputStream failed and left the stream null.
        try {
        
        int ndata = 0;
        while(true) {
            while (ndata<=0) {
                ndata = TCPIn.available();
                Thread.yield();
            }
            if (ndata>0) {
                data = new byte[ndata];
                TCPIn.read(data, 0, ndata);
                
                mTCPPort.fireOnDataEvent(new TCPPortEvent(this, data.clone()));
                data = null;
                ndata = 0;
            }
        }
        
        } catch (Exception e) {
            return;
        }
        
    }    
}
