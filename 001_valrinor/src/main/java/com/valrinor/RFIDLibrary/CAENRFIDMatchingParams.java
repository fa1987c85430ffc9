package com.valrinor.RFIDLibrary;

/**
 * Typed wrapper for an integer matching code. Its only constant is the deprecated RPCMATCHRFALG,
 * code 0xE.
 */
public class CAENRFIDMatchingParams {
    
    /**
     * When performing tag matching with this flag, the Tag Data Length is inferred from the number of nibbles in the Bit Mask
     * <br><b>Deprecated!</b>
     */
    @Deprecated
    public static final CAENRFIDMatchingParams RPCMATCHRFALG = new CAENRFIDMatchingParams(0xE);
    
    int lValue;
    
    protected CAENRFIDMatchingParams(int value) {
        this.lValue = value;
    }
    
    /**
     * Get the integer representation of this parameter
     * 
     * @return An integer that can be used by the library to manage this parameter 
     */
    public int getIntValue() {
        return lValue;
    }
    
}
