package com.evrinex.formIt.nitorgen.pending_operation.operation;

/**
 *
 * Thin class wrap-up "Delete" operation, keeps the absolute file path of the on which the
 * operation should take place.
 */
public class PendingDelete extends PendingOperation {
    /**
     * Absolute path of the file this pending delete targets, exactly as given to the constructor.
     */
    private String fileAbsPath;
    /**
     * Always DELETE, set once in the constructor.
     */
    private OPERATION_TYPE type;

    public PendingDelete(String fileAbsPath) {
        this.fileAbsPath = fileAbsPath;
        this.type = OPERATION_TYPE.DELETE;
    }

    public String getFileAbsPath() {
        return fileAbsPath;
    }

    @Override
    public OPERATION_TYPE getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "type: " + type.toString() + " fileAbsPath: " + fileAbsPath;
    }
}
