/*
 * Wraps one public string with a getter and setter; TapData's second constructor attaches one of
 * these to a tap result.
 */
package com.evrinex.formIt.core.nativeStructs;

public class Dimension {

    public String dimensionString;

    public String getDimensionString() {
        return dimensionString;
    }

    public void setDimensionString(String dimensionString) {
        this.dimensionString = dimensionString;
    }
}
