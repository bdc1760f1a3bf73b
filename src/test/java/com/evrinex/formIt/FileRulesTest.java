/*
 * Tests the file rules behind the sketch gallery against the recording engine: name checks,
 * generated and copy names, and restore after a crash. verify() turns the boolean result of the
 * name check into the error text set on a throwaway field. sketch() creates saved sketches so that
 * names are taken.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.evrinex.FormitApp;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.RestoreResult;
import com.evrinex.formIt.storage.RestoreHelper;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.FileHelper;

import org.junit.Test;

import java.io.File;

/**
 * The rules the gallery's file jobs rest on: sketch names, new names, copies and crash restore.
 */
public class FileRulesTest extends AppTest {

    private final Context context = FormitApp.getAppContext();

    /**
     * Returns null when the name is accepted, or the error that the check set on the field.
     */
    private String verify(String newName, String path) {
        EditText field = new EditText(context);
        return FileHelper.verifyFileNameForPath(newName, path, context, false, field) ? null : field.getError().toString();
    }

    @Test
    public void namesMustBeNonEmptyFreeOfReservedCharactersAndUnused() {
        String house = sketch("House", "");
        sketch("Barn", "");
        // A name made only of spaces counts as empty.
        assertEquals(context.getString(R.string.error_rename_empty_name), verify("  ", house));
        // Every reserved character found is named, in order.
        assertEquals(context.getString(R.string.error_rename_invalid_char).replace("%s", "*?\\"), verify("a*b?c\\", house));
        assertEquals(context.getString(R.string.error_renaming_sketch_already_exists), verify("Barn", house));
        // Keeping the sketch's own name, or a new free one, is allowed.
        assertEquals(null, verify("House", house));
        assertEquals(null, verify("Shed (2)", house));
    }

    @Test
    public void newNamesCountUpPastTakenOnesAndCopiesTakeTheNextFreeNumber() throws Exception {
        assertEquals(Config.SAVE_FILE_LOCATION + "/Sketch 0.axm", FileHelper.getNewFileName(context));
        sketch("Sketch 1", "");
        sketch("Sketch 2", "");
        // 1 and 2 are taken, so the next new sketch is 3, and the one after it 4.
        assertEquals(Config.SAVE_FILE_LOCATION + "/Sketch 3.axm", FileHelper.getNewFileName(context));
        // A second call without saving still moves on to 4, so a name once handed out counts as
        // taken.
        assertEquals(Config.SAVE_FILE_LOCATION + "/Sketch 4.axm", FileHelper.getNewFileName(context));

        String house = sketch("House", "");
        // Copies get " copy N" with the first free N, starting at 0.
        assertEquals(Config.SAVE_FILE_LOCATION + "/House copy 0.axm", FileHelper.duplicateSaveFile(house, context));
        assertEquals(Config.SAVE_FILE_LOCATION + "/House copy 1.axm", FileHelper.duplicateSaveFile(house, context));
    }

    @Test
    public void aRestoreWithoutItsOriginalBecomesANewSketch() {
        FormItCore.inst().nativeCreateDefaultLevels();
        // Sets up restore data whose original file is then removed, with an address to trace
        // through the restore.
        FormItCore.inst().nativeInitializeRestoreSource(RestoreHelper.FORMIT_ABSOLUTE_RESTORE_PREFIX);
        FormItCore.inst().nativeSetBuildingAddress("never saved");
        FormItCore.inst().nativeSaveModel(Config.SAVE_FILE_LOCATION + "/unused.axm", true, null, true, true);
        sketch("Other", "");

        // With no original to restore into, the data is saved under the next free new name, and
        // the address shows that it is the restored model and not "Other".
        assertEquals(RestoreResult.RESTORED, RestoreHelper.checkAndRestoreModel());
        File restored = new File(Config.SAVE_FILE_LOCATION, "Sketch 0.axm");
        assertTrue(restored.isFile());
        assertEquals("never saved", FormItCore.inst().nativeGetModelMetaData(restored.getPath()).mBuildingAddress);
        assertEquals("", FormItCore.inst().nativeGetModelMetaData(Config.SAVE_FILE_LOCATION + "/Other.axm").mBuildingAddress);
        assertFalse(new File(Config.SAVE_FILE_LOCATION, "unused.axm").exists());
        // Nothing is left to restore.
        assertEquals(RestoreResult.NOTHING_TO_RESTORE, RestoreHelper.checkAndRestoreModel());
    }
}
