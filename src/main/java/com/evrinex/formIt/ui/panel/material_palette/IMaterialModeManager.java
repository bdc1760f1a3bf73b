/*
 * Contract for an object that reports whether the material palette is in SELECTION or EDITION mode
 * and accepts a callback for mode changes.
 */
package com.evrinex.formIt.ui.panel.material_palette;

public interface IMaterialModeManager {

    interface ModeChangeCallback {
        void OnModeChangeCallback(Mode mode);
    }

    enum Mode {
        SELECTION,
        EDITION
    }

    void setModeChangeCallback(ModeChangeCallback callback);
    Mode getMode();
}
