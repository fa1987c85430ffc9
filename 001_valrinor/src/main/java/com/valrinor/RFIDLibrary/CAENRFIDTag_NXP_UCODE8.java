/*
 * Splits a trailing brand identifier off a tag's EPC. The first two constructors copy an existing
 * tag or a notification into the base class, then move the last BRAND_ID_LENGTH bytes of the EPC
 * into the brand identifier and shorten the EPC and its length to match. The other two take the
 * EPC and brand identifier already separated. A source name string is kept beside the base source,
 * which is null for notification-based and name-based tags.
 */
package com.valrinor.RFIDLibrary;

import java.util.Arrays;

public class CAENRFIDTag_NXP_UCODE8 extends CAENRFIDTag {

    public static int BRAND_ID_LENGTH = 2;
    private byte[] _brand_ID;
    private String _source_name;

    public CAENRFIDTag_NXP_UCODE8(CAENRFIDTag tag) throws CAENRFIDException {
        super(tag.GetId(), tag.GetLength(), tag.GetSource(), tag.GetReadPoint());
		short raw_epc_len = GetLength();
        // With a 14-byte EPC, bytes 12 and 13 become the brand identifier and bytes 0 to 11 stay
        // as a 12-byte EPC.
        this._brand_ID = Arrays.copyOfRange(this.GetId(), raw_epc_len - BRAND_ID_LENGTH, raw_epc_len);
        this.setId(Arrays.copyOfRange(this.GetId(), 0, raw_epc_len - BRAND_ID_LENGTH));
        this.setLength((short)(raw_epc_len - BRAND_ID_LENGTH));
        this._source_name = tag.GetSource().GetName();
    }

    public CAENRFIDTag_NXP_UCODE8(CAENRFIDNotify notification) throws CAENRFIDException {
        super(notification.getTagID(), notification.getTagLength(), null, notification.getReadPoint());
        this._brand_ID = Arrays.copyOfRange(this.GetId(), this.GetLength() - BRAND_ID_LENGTH, this.GetLength());
        this.setId(Arrays.copyOfRange(this.GetId(), 0, this.GetLength() - BRAND_ID_LENGTH));
        this.setLength((short)(this.GetLength() - BRAND_ID_LENGTH));
        this._source_name = notification.getTagSource();
    }

    public CAENRFIDTag_NXP_UCODE8(byte[] tag_id, short length, byte[] brand_id, CAENRFIDLogicalSource source, String read_point) throws CAENRFIDException {
        super(tag_id, length, source, read_point);
        this._brand_ID = brand_id.clone();
        this._source_name = "n/a";
    }

    public CAENRFIDTag_NXP_UCODE8(byte[] tag_id, short length, byte[] brand_id, String source_name, String read_point) throws CAENRFIDException {
        super(tag_id, length, null, read_point);
        this._brand_ID = brand_id.clone();
        this._source_name = source_name;
    }

    public byte[] getBrandIdentifier() {
        return this._brand_ID;
    }

    public String getTagSource() {
        return this._source_name;
    }
}
