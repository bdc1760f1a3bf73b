/*
 * Gson fills both fields directly from the JSON keys, and the class exposes them read-only;
 * success stays the raw string, so callers compare text rather than a boolean.
 */
package com.evrinex.formIt.nitorgen.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped status of one translation of a file, for example a Revit conversion.
 */
public class TranslationStatus implements Serializable {

    /**
     * Kind of the status, for example "TranslationCompleted".
     */
    @SerializedName("type")
    private String type;

    /**
     * "true" when the translation succeeded.
     */
    @SerializedName("success")
    private String success;

    public String getType() {
        return type;
    }

    public String getSuccess() {
        return success;
    }

}
