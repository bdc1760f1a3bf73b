package com.evrinex.formIt.nitorgen.pending_operation.operation;

/**
 * Class with the enum that maintains the possible "Operations" available for the Upload service.
 *
 * This class is meant to be abstract since it does not keeps state about the operation on which
 * the information is kept.
 */
abstract public class PendingOperation {
    /**
     * Constant order is part of the integer mapping: valueOf(0) is RENAME and valueOf(1) is
     * DELETE, so reordering or inserting constants changes how stored integers decode.
     */
    public enum OPERATION_TYPE {
        RENAME,
        DELETE;

        /**
         * Integer-to-type lookup by ordinal. Negative or too-large values give null instead of
         * throwing, so callers must handle null.
         */
        public static OPERATION_TYPE valueOf(int type) {
            OPERATION_TYPE returnValue = null;

            OPERATION_TYPE[] types = OPERATION_TYPE.values();
            if (type >= 0 && type < types.length)
                returnValue = types[type];

            return returnValue;
        }
    }

    public abstract OPERATION_TYPE getType();
}
