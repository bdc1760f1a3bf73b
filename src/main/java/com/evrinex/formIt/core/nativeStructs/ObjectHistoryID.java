/*
 * Value identifier pairing a history number with an object number; equality and hashing both use
 * the two fields, so instances can serve as hash keys. The fields are public and mutable, so
 * changing one while the instance sits in a hash collection would leave it unreachable there.
 */
package com.evrinex.formIt.core.nativeStructs;

public class ObjectHistoryID {

    public int m_nHistory;
    public int m_nObject;

    public ObjectHistoryID(int nHistory, int nObject) {
        this.m_nHistory = nHistory;
        this.m_nObject = nObject;
    }

    /**
     * A default instance uses -1 for both numbers.
     */
    public ObjectHistoryID() {
        this.m_nHistory = -1;
        this.m_nObject = -1;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (!(other instanceof ObjectHistoryID)) {
            return false;
        } else {
            ObjectHistoryID otherID = (ObjectHistoryID) other;
            return
                    this.m_nHistory == otherID.m_nHistory &&
                            this.m_nObject == otherID.m_nObject;
        }
    }

    @Override
    public int hashCode() {
        // Uses the 17/31 combination: for history 2 and object 5 the hash is (17*31+2)*31+5 =
        // 16404.
        int result = 17;
        result = 31 * result + m_nHistory;
        result = 31 * result + m_nObject;
        return result;
    }
}
