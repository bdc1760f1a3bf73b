/*
 * Immutable day and month paired with a solar-noon time, which Time.fromDoubleTime converts from a
 * double at construction.
 */
package com.evrinex.formIt.core.nativeStructs;

import com.evrinex.formIt.util.Time;

public class SimpleDateData {
    public final int mDay;
    public final int mMonth;
    public final Time mNoonTime; // Time of solar noon

    public SimpleDateData(int aDay, int aMonth, double aNoonTime) {
        mDay = aDay;
        mMonth = aMonth;
        mNoonTime = Time.fromDoubleTime(aNoonTime);
    }
}
