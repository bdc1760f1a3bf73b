/*
 * Immutable sunrise and sunset times in decimal hours, plus a SunType decoded from a native code
 * that tells whether that day has a normal sunrise and sunset or the sun never sets or never
 * rises.
 */
package com.evrinex.formIt.core.nativeStructs;

public class SunRiseAndSet {
    public final double mSunRise; // In decimal hour
    public final double mSunSet; // In decimal hour
    public final SunType mSunType;

    /**
     * Decimal hours put minutes in the fraction, so 18.75 means 18:45. The times are stored as
     * given even when mSunType is NEVER_SETS or NEVER_RISES, and nothing here checks them.
     */
    public SunRiseAndSet(double aSunRise, double aSunSet, int aSunType) {
        mSunRise = aSunRise;
        mSunSet = aSunSet;
        mSunType = SunType.sunTypeWithInt(aSunType);
    }

    public enum SunType  {
        SETS_AND_RISES( 0x0),
        NEVER_SETS( 0x1),
        NEVER_RISES( 0x2);
        private int mType;
        private SunType(int aType) {
            mType = aType;
        }

        /**
         * Each known code maps to the constant with the same value. Unknown codes fail the assert
         * and otherwise fall back to SETS_AND_RISES.
         */
        public static SunType sunTypeWithInt(int  aInt)
        {
            SunType type;

            switch (aInt)
            {
            case 0x0:
                type = SETS_AND_RISES;
                break;
            case 0x1:
                type = NEVER_SETS;
                break;
            case 0x2:
                type = NEVER_RISES;
                break;
            default:
                assert false;
                type = SETS_AND_RISES;
                break;
            }
            return type;

        }

        /**
         * Returns the native code, so sunTypeWithInt(t.getAsInt()) gives back t for every
         * constant.
         */
        public int getAsInt() {
            return mType;
        }
    }

}
