package com.valrinor.RFIDLibrary;

import java.util.Date;

/**
	This class manages a Tag detected in the RFID field through the CAENRFIDReader
*/
public class CAENRFIDTag {

	/**
	 * Available memory banks of the tag
	 */
	public enum MemBanks {
		/**
		 * Bank numbers run 0 to 3 in declaration order; getBankNum returns the number given here,
		 * not the ordinal.
		 */
		RESERVED(0),
		EPC(1),
		TID(2),
		USER(3);

		private int code;

		MemBanks(int c) {
			code = c;
		}

		public int getBankNum() {
			return code;
		}
	};
  
	/**
	 * Fields that no constructor sets keep these defaults: read point "Not Available", timestamp
	 * null, RSSI 0.
	 */
	private CAENRFIDLogicalSource _source; 
	private String _readpoint = "Not Available";
	private Date _timestamp = null;
	private byte[] _EPC;
	private short _EPC_length;
	private byte[] _TID;
	private byte[] _XPC;
	private byte[] _PC;
	private short _rssi = 0;
	private CAENRFIDProtocol _air_protocol;
	
	/**
	 *   Constructor of a Tag object given its id and source
	 *   @param Id - the TAG unique id
	 *   @param length - the lenght of the Tag id
	 *   @param Source - source that discovered the Tag in the field
	 *   @throws CAENRFIDException - invalid Tag id 
	 */
	public CAENRFIDTag(byte[] Id, short length, CAENRFIDLogicalSource Source) throws CAENRFIDException {
		// Only the array size is checked, against 2048 bytes. length must lie between 0 and
		// Id.length, or the allocation or arraycopy below throws.
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		// Only the first length bytes are copied, so later changes to the caller's Id array do not
		// reach the tag. For example, a 14-byte Id with length 12 keeps bytes 0 to 11.
		_EPC = new byte[_EPC_length];
		_TID = null;
		System.arraycopy(Id,0,_EPC,0,_EPC_length);
		// The public constructors take no protocol, so they always record the multiprotocol value.
		_air_protocol = CAENRFIDProtocol.CAENRFID_MULTYPROTOCOL;
	}
	
	/**
	 *   Constructor of a Tag given its id, source and the reader's antenna from witch the tag was read 
	 *   @param Id - the TAG unique id
	 *   @param length - the lenght of the Tag id
	 *   @param Source - source that discovered the Tag in the field
	 *   @param ReadPoint - the antenna id from witch the tag was read (available only for compatible devices)
	 *   @throws CAENRFIDException - invalid Tag id    
	 */
	public CAENRFIDTag(byte[] Id, short length, CAENRFIDLogicalSource Source, String ReadPoint) throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		_TID = null;
		System.arraycopy(Id,0,_EPC,0,_EPC_length);
		_air_protocol = CAENRFIDProtocol.CAENRFID_MULTYPROTOCOL;
	}

	/**
	 * Protected constructors let the library record the air protocol together with optional RSSI,
	 * TID, PC/XPC and timestamp.
	 */
	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint) 
			  throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		_TID = null;
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		_air_protocol = type;	
	}

	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint, Date timestamp) 
			  throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		_TID = null;
		_air_protocol = type;	
		_timestamp = timestamp;
	}

	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint, short rssi)
			  throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		_TID = null;
		_air_protocol = type;	
		_rssi = rssi;
	}

	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint, short rssi, byte[] tTID) 
				 throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		// A non-null TID is copied into a new array; a null TID stays null, so GetTID can return
		// null.
		if (tTID != null) {
			_TID = new byte[tTID.length];
			System.arraycopy(tTID, 0, _TID, 0, tTID.length);
		}
		else _TID = null;
		_air_protocol = type;	
		_rssi = rssi;
	}
	
	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint, short rssi, byte[] tTID, Date time)
			throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		if (tTID != null) {
			_TID = new byte[tTID.length];
			System.arraycopy(tTID, 0, _TID, 0, tTID.length);
		}
		else _TID = null;
		_air_protocol = type;
		_rssi = rssi;
		_timestamp = time;
	}

	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint, short rssi, byte[] tTID, byte[] tXPC, Date time) 
				 throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		if (tTID != null) {
			_TID = new byte[tTID.length];
			System.arraycopy(tTID, 0, _TID, 0, tTID.length);
		}
		else _TID = null;
		_air_protocol = type;	
		_rssi = rssi;
		_timestamp = time;
		// The XPC array is stored as given, not copied, so later changes by the caller show
		// through GetXPC.
		_XPC = tXPC;
	}

	protected CAENRFIDTag(byte[] Id, CAENRFIDProtocol type, short length, CAENRFIDLogicalSource Source, String ReadPoint, short rssi, byte[] tTID, byte[] tXPC, byte[] tPC, Date time)
					   throws CAENRFIDException {
		if (Id.length>2048) throw new CAENRFIDException("@ Invalid Tag");
		_source = Source;
		_EPC_length = length;
		_readpoint = ReadPoint;
		_EPC = new byte[_EPC_length];
		System.arraycopy(Id, 0, _EPC, 0, _EPC_length);
		if (tTID != null) {
			_TID = new byte[tTID.length];
			System.arraycopy(tTID, 0, _TID, 0, tTID.length);
		}
		else _TID = null;
		_air_protocol = type;
		_rssi = rssi;
		_timestamp = time;
		_XPC = tXPC;
		// The PC array is also stored without a copy.
		_PC = tPC;
	}

	/**
	 *   return the Tag Id
	 * @return byte[] - unique EPC of the Tag 
	 */
	public byte[] GetId() { 
		// Returns the internal array itself, so changes made by the caller alter this tag.
		return _EPC;
	} 

    /**
     * sets the new Tag Id (only for derived classes)
     */
    protected void setId(byte[] epc) {
        // Does not update the stored length; derived classes call setLength as well to keep the
        // two consistent.
        this._EPC = epc;
    }

	/**
	 *   return the Tag TID
	 * @return byte[] - unique TID of the Tag
	 */
	public byte[] GetTID() {
		return _TID;
	}

	/**
	 *   return the Tag epc length
	 * @return short - epc lenght of the Tag
	 */
	public short GetLength() { return _EPC_length; }

    /**
     *   sets the new Tag Id length (only for derived classes)
     */
    protected void setLength(short epc_length) {
        this._EPC_length = epc_length;
    }

	/**
	 *   return the Tag RSSI, if available
	 * @return short - Tag RSSI
	 */
	public short GetRSSI() {
		return _rssi;
	}
	
	/**
	 *   return the source Id that produced the tag
	 * @return CAENRFIDLogicalSource - source that produced the Tag
	 */
	public CAENRFIDLogicalSource GetSource() {
		return _source;
	}

	/**
	 *   return the type of the Tag
	 * @return CAENRFIDProtocol - protocol of the Tag
	 */
	public CAENRFIDProtocol GetType() {
		return _air_protocol;
	}

	/**
	 *   return the time at which the tag was read
	 * @return Date - timestamp of the Tag
	 */
	public Date GetTimeStamp() {
		return _timestamp;
	}

	/**
	 *   return the Antenna from which the tag was read 
	 * @return String - id of the antenna
	 */
	public String GetAntenna() {
		return _readpoint;
	}

	/**
	 * Gets the XPC of the Tag if available
	 * @return byte[] - XPC of the Tag
	 */
	public byte[] GetXPC() {
		return _XPC;
	}

	/**
	 * Gets the PC of the Tag if available
	 * @return byte[] - PC of the Tag
	 */
	public byte[] GetPC() {
		return _PC;
	}

	/**
	 *   return the Antenna from which the tag was read 
	 * @return String - id of the antenna
	 * @throws CAENRFIDException - read point not available
	 */
	public String GetReadPoint() throws CAENRFIDException {
		// Throws only when the read point is empty. The default "Not Available" text is returned
		// as it is.
		if (_readpoint.equals("")) throw new CAENRFIDException("@ ReadPoint not available");
		return _readpoint;
	} 

}
