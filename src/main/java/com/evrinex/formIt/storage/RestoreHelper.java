/*
 * Bridges model restore between the app's save folder and the native core. initializeRestoreSource
 * hands the core a path prefix for restore data. checkAndRestoreModel later looks for a restore
 * file and asks the core to rebuild the model from it. eraseRestoreSource asks the core to drop
 * that data.
 */
package com.evrinex.formIt.storage;

import com.evrinex.FormitApp;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.RestoreResult;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.FileHelper;

import java.io.File;
import java.util.ArrayList;

public class RestoreHelper
{
	public static final String FORMIT_ABSOLUTE_RESTORE_PREFIX = Config.SAVE_FILE_LOCATION + "/r_";
	
    public static void initializeRestoreSource()
    {
    	FormItCore.inst().nativeInitializeRestoreSource( FORMIT_ABSOLUTE_RESTORE_PREFIX );
    }
    
    public static void eraseRestoreSource()
    {
    	FormItCore.inst().nativeEraseRestoreSource();
    }
    
    public static RestoreResult checkAndRestoreModel()
    {
    	RestoreResult result = RestoreResult.NOTHING_TO_RESTORE;
    	ArrayList<File> restoreFiles = FileHelper.getRestoreFiles();
        if( restoreFiles.size() > 0 )
        {
            // The code assumes a single restore file and uses only the first.
            assert restoreFiles.size() == 1;
            File restoreFile = restoreFiles.get( 0 );
            // Only the prefix is taken off; the rest of the name is the UUID.
            String uuid = restoreFile.getName().substring( Config.FORMIT_RESTORE_DB_PREFIX.length() );
            assert uuid.length() > 0;
            File originalFile = FileHelper.getFileForUUID( uuid );
            // If no saved model matches the UUID, the model is restored into a fresh file name,
            // and the flag passed to the core is true in that case.
            String filePath = originalFile != null ? originalFile.getAbsolutePath() : FileHelper.getNewFileName( FormitApp.getAppContext() );
            result = FormItCore.inst().nativeRestore( filePath, restoreFile.getAbsolutePath(), originalFile == null, uuid );
        }
        return result;
    }

}
