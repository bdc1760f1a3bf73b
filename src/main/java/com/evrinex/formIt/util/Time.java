/*
 * Converts between fractional-hour doubles and hour/minute pairs, and formats times and dates with
 * Android's DateFormat from GregorianCalendar values built from them.
 */
package com.evrinex.formIt.util;

import android.text.format.DateFormat;

import com.evrinex.formIt.core.nativeStructs.SunSaveData;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Conversion between double and Time
 * - Double style : 1.50 hours      e.g: 1:30
 * - Time style   : 1 hour 30 min   e.g: 1:30
 */

public class Time {

    public static final String dateFormat = "MMMM d"; // e.g. "January 4"

    public final int hour;
    public final int minutes;

    Time(int aHour, int aMinutes) {
        this.hour = aHour;
        this.minutes = aMinutes;
    }

    public static Time fromDoubleTime(double aDoubleTime) {
        // The hour is truncated and the rest is rounded to minutes: 1.5 gives 1:30, but 1.995
        // gives hour 1 with 60 minutes.
        int hours = (int) aDoubleTime;
        int residue = (int) Math.round((aDoubleTime - hours) * 60);
        return new Time(hours, residue);
    }

    public static double toDoubleTime(int aHour, int aMinutes) {
        // For example, 1 hour 30 minutes gives 1.5.
        return aHour + aMinutes / 60.0;
    }

    public static double toDoubleTimeClamped(int aHour, int aMinutes, double lowerBound, double upperBound) {
        double t = toDoubleTime(aHour, aMinutes);
        // With bounds 6.0 and 20.0, 21:15 becomes 21.25 and is returned as 20.0.
        if (t < lowerBound)
            t = lowerBound;
        else if (t > upperBound)
            t = upperBound;
        return t;
    }

    // conversion to Gregorian Calendar: we ignore day and months
    private static GregorianCalendar getGregorianCalendar(double doubleTime) {
        Time time = Time.fromDoubleTime(doubleTime);
        // The date is fixed to January 1 of year 1. GregorianCalendar is lenient by default, so 60
        // minutes rolls over and 1.995 reads as 02:00.
        GregorianCalendar cal = new GregorianCalendar(1, 0, 1, time.hour, time.minutes);
        return cal;
    }

    public static CharSequence formatHourAndMinutes(double doubleTime) {
        // "hh" is a 12-hour clock, so 13.5 formats as "01:30".
        return DateFormat.format("hh:mm", getGregorianCalendar(doubleTime));
    }

    public static CharSequence formatHourMinutesAMPM(double doubleTime) {
        return DateFormat.format("hh:mm aaa", getGregorianCalendar(doubleTime));
    }

    // conversion to Gregorian Calendar using full sundata date and time
    private static GregorianCalendar getGregorianCalendar(SunSaveData sundata) {
        Time time = fromDoubleTime(sundata.mSunLocationTime);
        // The stored month is passed as is, and GregorianCalendar counts months from 0.
        return new GregorianCalendar(sundata.mSunLocationYear, sundata.mSunLocationMonth, sundata.mSunLocationDay, time.hour,
                time.minutes);
    }

    public static CharSequence formatHourAndMinutes(SunSaveData sundata) {
        return DateFormat.format("hh:mm", getGregorianCalendar(sundata));
    }

    public static CharSequence formatHourMinutesAMPM(SunSaveData sundata) {
        return DateFormat.format("hh:mm aaa", getGregorianCalendar(sundata));
    }

    public static CharSequence formatDate(int aYear, int aMonth, int aDayOfMonth) {

        // aMonth is 0-based: 0 is January.
        GregorianCalendar cal = new GregorianCalendar(aYear, aMonth, aDayOfMonth);
        return DateFormat.format(dateFormat, cal);
    }


    public static int dayNumber(int aYear,int aMonth, int aDayOFMonth)
    {
        GregorianCalendar calendar = new GregorianCalendar(aYear, aMonth, aDayOFMonth);
        // DAY_OF_YEAR is 1-based, so month 1, day 1 (February 1) gives 32 in any year.
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

}
