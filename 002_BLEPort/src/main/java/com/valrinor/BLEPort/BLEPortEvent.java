/*
 * An event that carries either bytes received from the reader or a connection state change; each
 * constructor leaves the other field null, so a listener can tell which kind it got.
 */
package com.valrinor.BLEPort;

import java.util.EventObject;

public class BLEPortEvent extends EventObject {

    protected byte[] data;
    protected ConnectionEvent event;

    public enum ConnectionEvent{
        CONNECTION_ESTABLISHED,
        CONNECTION_LOST,
        CONNECTION_CLOSED,
    }

    public BLEPortEvent(Object source) {
        super(source);
        event = null;
        data = null;
    }

    /**
     * The array is stored as given, without a copy.
     */
    public BLEPortEvent(Object source, byte[] _data) {
        super(source);
        data = _data;
        event = null;
    }

    public BLEPortEvent(Object source, ConnectionEvent event) {
        super(source);
        data = null;
        this.event = event;
    }

    public byte[] getData(){
        return data;
    }

    public ConnectionEvent getEvent() {
        return event;
    }
}
