/*
 * Has a single constant, so DIALOG_PROGRESS has id 0.
 */
package com.evrinex.formIt.ui.dialog;

/**
 * Ids of the dialogs that activities manage through showDialog; the ordinal is the id.
 */
public enum DialogID {
    DIALOG_PROGRESS
}
