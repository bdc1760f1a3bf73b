/*
 * Holds one file or folder entry. Its fields are filled either by the full constructor or by Gson
 * through the no-argument constructor, and the getters read them back. getItemType turns the raw
 * itemType string into a FileType.
 */
package com.evrinex.formIt.nitorgen.model;

public class NitrogenFile {

    public enum FileType {FILE, FOLDER, EMPTY};

    private String id;
    private String versionId;
    private String name;
    private String created;
    private String modified;
    /**
     * Size is kept as an int, so Gson reads the JSON value into an int field.
     */
    private int fileSize;
    /**
     * Raw type text as received; callers read it only through getItemType.
     */
    private String itemType;
    private String mimeType;

    /**
     * Default public constructor needed by GSON to automatically parse JSON to create objects.
     * JSON serialization won't work without default constructor
     */
    public NitrogenFile() {
    }

    public NitrogenFile(String id, String versionId, String name, String created, String modified, int fileSize, String itemType, String mimeType) {
        this.id = id;
        this.versionId = versionId;
        this.name = name;
        this.created = created;
        this.modified = modified;
        this.fileSize = fileSize;
        this.itemType = itemType;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getName() {
        return name;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    public int getFileSize() {
        return fileSize;
    }

    public FileType getItemType() {
        // Matching ignores case, so "Folder" gives FOLDER, "FILE" gives FILE, and any other text,
        // such as "link", gives EMPTY.
        return itemType.equalsIgnoreCase("file") ? FileType.FILE : itemType.equalsIgnoreCase("folder") ? FileType.FOLDER : FileType.EMPTY;
    }

    public String getMimeType() {
        return mimeType;
    }
}
