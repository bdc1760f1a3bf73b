/*
 * Immutable pair of a UTC offset and a daylight-saving offset, stored exactly as given.
 */
package com.evrinex.formIt.core.nativeStructs;

public class UTCData {
    public final double mUTC;
    public final double mDSTOffset;

    public UTCData(double aUTC, double aDSTOffset) {
        mUTC = aUTC;
        mDSTOffset = aDSTOffset;
    }
}
