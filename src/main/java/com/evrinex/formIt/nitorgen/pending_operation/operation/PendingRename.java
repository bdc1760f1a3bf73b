package com.evrinex.formIt.nitorgen.pending_operation.operation;

/**
 * Thin class wrap-up "Rename" operation, keeps a reference the previous name on which the upload
 * was started and the new incoming name.
 */
public class PendingRename extends PendingOperation {
    /**
     * Name the upload was started under. Final, so a rename never changes after it is queued.
     */
    private final String nameBefore;
    private final String nameAfter;
    /**
     * Always RENAME, set once in the constructor.
     */
    private PendingOperation.OPERATION_TYPE type;

    public PendingRename(String nameBefore, String nameAfter) {
        this.nameBefore = nameBefore;
        this.nameAfter = nameAfter;
        this.type = OPERATION_TYPE.RENAME;
    }

    @Override
    public OPERATION_TYPE getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "type: " + type.toString() + " nameBefore: " + nameBefore
                + " nameAfter " + nameAfter;
    }

    public String getNameBefore() {
        return this.nameBefore;
    }

    public String getNameAfter() {
        return this.nameAfter;
    }
}
