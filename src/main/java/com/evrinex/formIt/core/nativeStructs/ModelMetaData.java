/*
 * Mutable site and building figures for a model, starting at zero with a null address until filled
 * in.
 */
package com.evrinex.formIt.core.nativeStructs;

public class ModelMetaData {
    public double mTargetBuildableArea = 0.0;
    public double mTotalAreaOfSite = 0.0;
    public double mTotalGrossArea = 0.0;
    public int mBuildingType = 0;
    public String mBuildingAddress = null;
}
