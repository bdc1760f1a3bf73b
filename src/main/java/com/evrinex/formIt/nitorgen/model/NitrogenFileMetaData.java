package com.evrinex.formIt.nitorgen.model;

import com.google.gson.annotations.SerializedName;

/**
 * A NitrogenFile entry that also carries a status and translation statuses.
 */
public class NitrogenFileMetaData extends NitrogenFile{

    private String status;
    /**
     * Gson reads this field from the JSON key "translationStatuses".
     */
    @SerializedName("translationStatuses")
    private TranslationStatuses translationStatuses;

    /**
     * Default public constructor needed by GSON to automatically parse JSON to create objects.
     * JSON serialization won't work without default constructor
     */
    public NitrogenFileMetaData() {
        super();
    }

    /**
     * Only the status fields are set here; all inherited NitrogenFile fields stay null or zero.
     */
    public NitrogenFileMetaData(String status, TranslationStatuses translationStatuses) {
        this.status = status;
        this.translationStatuses = translationStatuses;
    }

    public TranslationStatuses getTranslationStatuses() {
        return translationStatuses;
    }

    public String getStatus() {
        return status;
    }
}
