package com.valrinor.RFIDLibrary;

import java.util.Date;

/**
 * CAENRFIDNotify <br>
 * This class holds the rfid tag notification datas.
 *
 */
public class CAENRFIDNotify {

    // ///////////////////////////////////////////////////////////////////////////
    // Fields
    private CAENRFIDTagEventType _status;
    private CAENRFIDProtocol _air_protocol;
    private String _source_name;
    /**
     * Kept unless a constructor taking AntennaName runs. getReadPoint documents this string as the
     * fallback.
     */
    private String _readpoint = "Not Available";
    private java.util.Date _timestamp;
    private byte[] _EPC;
    private short _EPC_length;
    private byte[] _TID;
    private byte[] _XPC;
    private byte[] _PC;
    /**
     * Stays 0 when no RSSI is passed.
     */
    private short _rssi = 0;
    /**
     * Stays 0 unless the event_code constructor is used. getSWEventType maps it to an enum value.
     */
    private int _event_code;

    // ///////////////////////////////////////////////////////////////////////////
    // Constructors
    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDTagEventType St) {
        // The EPC bytes are copied, so later changes to the caller's array do not reach this
        // object. id must not be null.
        _EPC = new byte[id.length];
        System.arraycopy(id, 0, _EPC, 0, id.length);
        _source_name = LS;
        // Stored as given and not checked against id.length.
        _EPC_length = len;
        _status = St;
    }

    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDTagEventType St, int event_code) {
        this(id, LS, len, St);
        _event_code = event_code;
    }

    /**
     * The constructors chain, each adding fields on top of the previous one. Fields no constructor
     * in the chain sets stay null or 0.
     */
    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDProtocol type, CAENRFIDTagEventType St) {
        this(id, LS, len, St);
        _air_protocol = type;
    }

    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDProtocol type, CAENRFIDTagEventType St,
            Date ts) {
        this(id, LS, len, type, St);
        _timestamp = ts;
    }

    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDProtocol type, CAENRFIDTagEventType St,
            Date ts, short rssi, String AntennaName) {
        this(id, LS, len, type, St, ts);
        // Replaces the "Not Available" default even when AntennaName is null.
        this._readpoint = AntennaName;
        this._rssi = rssi;
    }

    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDProtocol type, CAENRFIDTagEventType St,
            Date ts, short rssi, byte[] tTID, String AntennaName) {
        this(id, LS, len, type, St, ts, rssi, AntennaName);
        // TID, XPC and PC are kept by reference, unlike the EPC, which is copied.
        _TID = tTID;
    }

    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDProtocol type, CAENRFIDTagEventType St,
            Date ts, short rssi, byte[] tTID, byte[] tXPC, String AntennaName) {
        this(id, LS, len, type, St, ts, rssi, tTID, AntennaName);
        _XPC = tXPC;
    }

    protected CAENRFIDNotify(byte[] id, String LS, short len, CAENRFIDProtocol type, CAENRFIDTagEventType St,
            Date ts, short rssi, byte[] tTID, byte[] tXPC, byte[] tPC, String AntennaName) {
        this(id, LS, len, type, St, ts, rssi, tTID, tXPC, AntennaName);
        _PC = tPC;
    }
    // ///////////////////////////////////////////////////////////////////////////
    // Public methods
    /**
     * Returns the ID of the tag that has been seen during the inventory
     * operation.
     *
     * @return The ID of the tag
     */
    public byte[] getTagID() {
        // Returns the internal copy itself, so changes by the caller alter this notification.
        return _EPC;
    }

    /**
     * Allows to get the information about the source of the tag ID. <br>
     * The source is the information about the memory bank used for getting the
     * tag ID and it is presented as an hexadecimal string <br>
     * following this schema <br>
     * <b>Source string: </b> NNNNNN - TTNNNN <br>
     * T = 00 Bank Tag <br>
     *
     * @return the Source of the tag ID
     */
    public String getTagSource() {
        return _source_name;
    }

    /**
     * Returns the length of the tag ID (EPC code) that has been seen during the
     * inventory operation. <br>
     * The returned length is number of <b>GID96</b> strings (shorts).
     *
     * @return The length of the tag ID
     */
    public short getTagLength() {
        return _EPC_length;
    }

    /**
     * Returns the radio protocol type that has been seen during the inventory.
     *
     * @return The radio protocol type
     */
    public CAENRFIDProtocol getTagType() {
        // Null when built with one of the constructors that take no protocol.
        return _air_protocol;
    }

    /**
     * <i>(Immediate Tag Management Only)</i> <br>
     * Gets the software event type.
     *
     * @return the software event type
     */
    public CAENRFIDReader.SWEventReturnType getSWEventType() {
        // if none of the required personalizations is active, return undefined
        if (!GData.instance().isWPersActive(WPers.WP_1170E13.value() | WPers.WP_1170X05.value())) {
            return CAENRFIDReader.SWEventReturnType.EVT_TYPE_UNDEF;
        }
        // read the code passed at initialization time and return the
        // corresponding enum value
        CAENRFIDReader.SWEventReturnType event_enum = CAENRFIDReader.SWEventReturnType.enumFrom(_event_code);
        // A null from enumFrom falls through to EVT_TYPE_NOP, so this method never returns null.
        if (event_enum != null) {
            return event_enum;
        }
        return CAENRFIDReader.SWEventReturnType.EVT_TYPE_NOP;
    }

    /**
     * Returns the tag status to search for in the inventory operation.
     *
     * <br>
     * <b>Deprecated</b>
     *
     * @return The tag status
     */
    @Deprecated
    public CAENRFIDTagEventType getStatus() {
        return _status;
    }

    /**
     * Allows to get the information about the Identifier of the antenna which
     * has seen this tag.
     *
     * <br>
     * It is a synonym of getReadPoint <br>
     * <b>Deprecated</b>
     *
     * @see #getReadPoint()
     * @return the Antenna Identifier
     */
    @Deprecated
    public String getAntenna() {
        return _readpoint;
    }

    /**
     * Allows to get the information about the Identifier of the antenna which
     * has seen this tag.
     *
     * <br>
     * If this field is not available,<br>
     * the string "Not Available" is returned
     *
     * @return the ReadPoint value
     */
    public String getReadPoint() {
        return _readpoint;
    }

    /**
     * getDate Gets the date of tag read
     *
     * @return the date of read tag
     */
    public java.util.Date getDate() {
        // Null unless a constructor taking a Date was used.
        return _timestamp;
    }

    /**
     * Returns the RSSI information of the detected tag.
     *
     * @return the RSSI value of the detected tag
     */
    public short getRSSI() {
        return _rssi;
    }

    /**
     * Returns the TID of the detected tag.
     *
     * @return the TID value of the detected tag
     */
    public byte[] getTID() {
        // Null when built without a TID. The same holds for getXPC and GetPC.
        return _TID;
    }

    /**
     * Returns the XPC of the detected tag<BR>
     * <b>Valid ONLY</b> for Gen2 tags.
     *
     * @return the XPC value of the detected tag
     */
    public byte[] getXPC() {
        return _XPC;
    }

    /**
     * Returns the PC of the detected tag<BR>
     * <b>Valid ONLY</b> for Gen2 tags.
     *
     * @return the PC value of the detected tag
     */
    public byte[] GetPC() {
        return _PC;
    }

}
