/*
 * Wraps the bytes of one received notification, with the sending port as source, for delivery to
 * listeners.
 */
package com.valrinor.BLEPort;

import java.util.EventObject;

public class BLEPortEvent extends EventObject
{
    protected byte[] data; /** The rx data **/

    public BLEPortEvent(Object source) {
        super(source);
    }

    public BLEPortEvent(Object source, byte[] _data) {
        super(source);
        data = _data;
    }

    /**
     * Returns null when the event was built without data.
     */
    public byte[] getData() {
        return data;
    }
}
