package com.valrinor.RFIDLibrary;

/**
 * CAENRFIDRFRegulations This class represents the RF Regulations which can be
 * fixed in the reader.<br>
 */
public final class CAENRFIDRFRegulations {

    /**
     * ETSI 302208 (2 Watt ERP) / Europe, certain Middle-East countries,
     * Australia
     */
    public static final CAENRFIDRFRegulations ETSI_302208 = new CAENRFIDRFRegulations((short) 0);

    /**
     * ETSI 300220 (500 mWatt ERP) / Europe, certain Middle-East countries
     */
    public static final CAENRFIDRFRegulations ETSI_300220 = new CAENRFIDRFRegulations((short) 1);

    /**
     * FCC CFR Part 15 Rule 30 / North America, certain South America countries
     */
    public static final CAENRFIDRFRegulations FCC_US = new CAENRFIDRFRegulations((short) 2);

    /**
     * US-MALAYSIA (Malaysia)
     */
    public static final CAENRFIDRFRegulations MALAYSIA = new CAENRFIDRFRegulations((short) 3);

    /**
     * JAPAN UHF / HF (TI2) / Japan
     */
    public static final CAENRFIDRFRegulations JAPAN = new CAENRFIDRFRegulations((short) 4);

    /**
     * KCIC / Korea, certain Far-East countries
     */
    public static final CAENRFIDRFRegulations KOREA = new CAENRFIDRFRegulations((short) 5);

    /**
     * N15-09 / Australia, certain Pacific countries
     */
    public static final CAENRFIDRFRegulations AUSTRALIA = new CAENRFIDRFRegulations((short) 6);

    /**
     * China
     */
    public static final CAENRFIDRFRegulations CHINA = new CAENRFIDRFRegulations((short) 7);

    /**
     * PD T-2100-53/2007 / Taiwan
     */
    public static final CAENRFIDRFRegulations TAIWAN = new CAENRFIDRFRegulations((short) 8);

    /**
     * Singapore
     */
    public static final CAENRFIDRFRegulations SINGAPORE = new CAENRFIDRFRegulations((short) 9);

    /**
     * Brasil
     */
    public static final CAENRFIDRFRegulations BRAZIL = new CAENRFIDRFRegulations((short) 10);

    /**
     * RCR STD-27C HF / Japan
     */
    public static final CAENRFIDRFRegulations JAPAN_STD_T106 = new CAENRFIDRFRegulations((short) 11);

    /**
     * RCR STD-T107v2.0 / Japan
     */
    public static final CAENRFIDRFRegulations JAPAN_STD_T107 = new CAENRFIDRFRegulations((short) 12);

    /**
     * PERU HF Peru DMHF
     */
    public static final CAENRFIDRFRegulations PERU = new CAENRFIDRFRegulations((short) 13);

    /**
     * Regulation for South Africa (SABS-0227-182-01) /South Africa
     */
    public static final CAENRFIDRFRegulations SOUTH_AFRICA = new CAENRFIDRFRegulations((short) 14);

    /**
     * CLRFID Chile (Pd418) /Chile
     */
    public static final CAENRFIDRFRegulations CHILE = new CAENRFIDRFRegulations((short) 15);

    /**
     * JAPAN_STD_T106 Low Power part see JAPAN_STD_T107 /Japan
     */
    public static final CAENRFIDRFRegulations JAPAN_STD_T106_L = new CAENRFIDRFRegulations((short) 16);

    /**
     * ITU-R FCCH-4450 /Hong Kong
     */
    public static final CAENRFIDRFRegulations HONG_KONG = new CAENRFIDRFRegulations((short) 17);

    /**
     * UHF Regulations according to RRI/Juklak Mengkomdigi No. 29/PER/M. KOMINFO
     * /12/ 2014 /Indonesia
     */
    public static final CAENRFIDRFRegulations INDONESIA = new CAENRFIDRFRegulations((short) 18);

    /**
     * UHF Regulations according to ISRAEL GOVERNMENT /ISRAEL
     */
    public static final CAENRFIDRFRegulations ISRAEL = new CAENRFIDRFRegulations((short) 19);

    /**
     * Internal value assigned to the constant
     */
    short lValue;

    /**
     * The constants use codes 0 to 19 without gaps. getshortValue hands these codes to the
     * library, so renumbering an existing constant changes what the library receives. The
     * constructor is protected, so outside subclasses are the only other way to create instances.
     * The class does not override equals, so two instances compare equal only when they are the
     * same object, even if their codes match. Compare against the constants, or compare
     * getshortValue results, when checking a regulation.
     */
    protected CAENRFIDRFRegulations(short value) {
        this.lValue = value;
    }

    /**
     * Get the short representation of this regulation
     *
     * @return A short that can be used by the library to manage this
     * regulation
     */
    public short getshortValue() {
        // Returns the code unchanged, 0 for ETSI_302208 up to 19 for ISRAEL.
        return lValue;
    }

}
