/*
 * Serializable wrapper around a collection of TranslationStatus values.
 */
package com.evrinex.formIt.nitorgen.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

public class TranslationStatuses implements Serializable {

    /**
     * Maps the JSON key "TranslationStatus" onto this field, since the key's spelling differs from
     * the field name.
     */
    @SerializedName("TranslationStatus")
    private Collection<TranslationStatus> translationStatus;

    public Collection<TranslationStatus> getTranslationStatus() {
        return translationStatus;
    }

    public void setTranslationStatus
            (Collection<TranslationStatus> translationStatus) {
        this.translationStatus = translationStatus;
    }

}
