/*
 * Immutable bundle of the sun-position settings to be saved: latitude and longitude, the date and
 * time of day, the UTC time zone, and a daylight-saving offset with its enabled flag.
 */
package com.evrinex.formIt.core.nativeStructs;

public class SunSaveData {
    public final double mLatitude;
    public final double mLongitude;
    public final double mSunLocationTime;
    public final double mUTCTimeZone;
    public final double mDSTOffset;
    public final int mSunLocationDay;
    public final int mSunLocationMonth;
    public final int mSunLocationYear;
    /**
     * The daylight-saving flag is an int, not a boolean, and mDSTOffset is stored whether or not
     * it is enabled.
     */
    public final int mDSTEnabled;

    public SunSaveData(double aLatitude, double aLongitude, double aSunLocationTime, double aUTCTimeZone, double aDSTOffset,
                int aSunLocationDay, int aSunLocationMonth, int aSunLocationYear, int aDSTEnabled) {
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mSunLocationTime = aSunLocationTime;
        mUTCTimeZone = aUTCTimeZone;
        mDSTOffset = aDSTOffset;
        mSunLocationDay = aSunLocationDay;
        mSunLocationMonth = aSunLocationMonth;
        mSunLocationYear = aSunLocationYear;
        mDSTEnabled = aDSTEnabled;
    }
}
