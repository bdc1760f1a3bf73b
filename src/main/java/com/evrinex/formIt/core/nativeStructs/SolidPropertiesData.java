package com.evrinex.formIt.core.nativeStructs;

/**
 * Reporting is uniform by default, and area reporting is off.
 */
public class SolidPropertiesData {

    public String mName = "";
    public double mArea = 0.0;
    public double mVolume = 0.0;
    public boolean mReportArea = false;
    public boolean mUniformReport = true;
}
