package com.evrinex.formIt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.IOResult;
import com.evrinex.formIt.core.nativeStructs.ReadResult;
import com.evrinex.formIt.core.nativeStructs.WriteResult;
import com.evrinex.formIt.nitorgen.pending_operation.PendingOperationsManager;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingDelete;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingRename;
import com.evrinex.formIt.storage.SaveFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for sketch files in Config.SAVE_FILE_LOCATION. A sketch is an .axm file,
 * optionally paired with a .sat file of the same base name, and duplicate, delete and rename act
 * on both.
 */
public class FileHelper {
    /**
     * SharedPreferences key holding the next sketch number to try when naming a new sketch.
     */
    public static final String PREF_SKETCH_NUMBER = "PREF_SKETCH_NUMBER";

    public static String getFileExtension(File file) {
        String absFileName = file.getAbsolutePath();
        // Searches the whole absolute path for the last dot. Example: "/x/Sketch 3.axm" gives
        // "axm", and a path with no dot gives an empty string.
        int lastIndexOf = absFileName.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return "";
        }
        return absFileName.substring(lastIndexOf + 1);
    }

    /**
     * True if File is SaveFile
     *
     * @param aFile
     * @return
     */
    public static boolean isSaveFile(File aFile) {
        // The comparison is case sensitive, so "AXM" does not count as a save file.
        if (getFileExtension(aFile).compareTo("axm") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True if file is restore file
     *
     * @param aFile
     * @return
     */
    public static boolean isRestoreFile(File aFile) {
        // Restore files are named by the prefix followed by the model UUID.
        if (aFile.getName().startsWith(Config.FORMIT_RESTORE_DB_PREFIX)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if File has a given UUID
     *
     * @param aFile
     * @return
     */
    public static boolean hasUUID(File aFile, String aUUID) {
        boolean isUUIDContained = FormItCore.inst().nativeHasFileUUID(aFile.getAbsolutePath(), aUUID);
        return isUUIDContained;
    }


    /**
     * Reads the whole file into a byte array.
     *
     * @return
     */
    public static byte[] fileToByteArray(File aFile) throws IOException {
        int size = (int) aFile.length();
        byte[] bytes = new byte[size];
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(aFile));
        buf.read(bytes, 0, bytes.length);
        buf.close();
        return bytes;
    }

    /**
     * Return all the saved files in the sketch folder.
     *
     * @return
     */
    public static ArrayList<SaveFile> getSaveFiles() {
        // Skips directories and keeps only .axm files, each paired with the modification time
        // reported by the native core.
        ArrayList<SaveFile> result = new ArrayList<SaveFile>();
        File f = new File(Config.SAVE_FILE_LOCATION);
        File[] files = f.listFiles();
        for (File currentFile : files) {
            if (currentFile.isDirectory()) {
                continue;
            }

            if (isSaveFile(currentFile)) {
                // Stays 0 when the native core returns null for this file.
                long modelModTime = 0;
                Double response = FormItCore.inst().nativeGetModificationTime(currentFile.getAbsolutePath());
                if (response != null) {
                    modelModTime = response.longValue();
                }
                SaveFile currentSave = new SaveFile(currentFile, modelModTime);
                result.add(currentSave);
            }
        }
        return result;
    }

    /**
     * Returns the restore files in the current location
     *
     * @return
     */
    public static ArrayList<File> getRestoreFiles() {
        ArrayList<File> result = new ArrayList<File>();
        File f = new File(Config.SAVE_FILE_LOCATION);
        File[] files = f.listFiles();
        for (File currentFile : files) {
            if (currentFile.isDirectory()) {
                continue;
            }
            // Unlike the save file listings, this keeps any file whose name starts with "r_",
            // whatever its extension.
            if (isRestoreFile(currentFile)) {
                result.add(currentFile);
            }
        }
        return result;
    }


    /**
     * Returns the list of absoulte path file
     *
     * @return
     */
    public static ArrayList<String> getSaveFilesNoURI() {
        ArrayList<String> result = new ArrayList<String>();
        File f = new File(Config.SAVE_FILE_LOCATION);
        File[] files = f.listFiles();
        for (File currentFile : files) {
            if (currentFile.isDirectory()) {
                continue;
            }
            if (isSaveFile(currentFile)) {
                result.add(currentFile.getAbsolutePath());
            }
        }
        return result;
    }


    /**
     * Get the File for a given UUID. Returns null if try fails.
     *
     * @param aUUID
     * @return
     */
    public static File getFileForUUID(String aUUID) {
        File f = new File(Config.SAVE_FILE_LOCATION);
        File[] files = f.listFiles();
        // Returns the first match in listFiles order and makes one native UUID check per .axm file
        // until it finds one.
        for (File currentFile : files) {
            if (currentFile.isDirectory()) {
                continue;
            }
            if (isSaveFile(currentFile)) {
                if (hasUUID(currentFile, aUUID)) {
                    return currentFile;
                }
            }
        }
        return null;
    }

    /**
     * Create a new axm unique file name
     *
     * @param aContext
     * @return
     */
    public synchronized static String getNewFileName(Context aContext) {
        // Synchronized so two callers cannot read the same counter and hand out the same name
        // before it is written back.
        String newFilePath = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        int sketchNumber = prefs.getInt(PREF_SKETCH_NUMBER, 0);
        File activeFileObj;
        do {
            // The "%s" in the string resource is replaced by the counter, which is bumped until
            // the path is free. Example: with counter 2 and files for 2 and 3 on disk, this
            // returns the path for 4 and stores 5.
            newFilePath = Config.SAVE_FILE_LOCATION + "/"
                    + aContext.getString(R.string.new_sketch_name).replace("%s",
                    String.valueOf(sketchNumber)) + ".axm";
            activeFileObj = new File(newFilePath);
            sketchNumber++;
        } while (activeFileObj.exists());

        //Save back the sketch number.
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Stores the number after the one returned, so the next call starts past it even if this
        // file is never created.
        prefEditor.putInt(PREF_SKETCH_NUMBER, sketchNumber);
        //Call apply() instead of commit() - save in the background
        prefEditor.apply();
        assert (newFilePath.isEmpty() != true);
        return newFilePath;
    }

    /**
     * Given a file path returns the file name without extension
     *
     * @param fileAbsPath
     * @return
     */
    public static String getFileNameFromFilePath(String fileAbsPath) {
        String fileName = null;
        // Returns null for a null path or a path with no dot. Only the last extension is cut, so
        // "a.b.axm" gives "a.b".
        if (fileAbsPath != null && fileAbsPath.contains(".")) {
            File f = new File(fileAbsPath);
            fileName = f.getName();
            int extentionIndex = fileName.lastIndexOf(".");
            fileName = fileName.substring(0, extentionIndex);

        }
        return fileName;
    }

    /**
     * Returns the AbsoultePath based on the given filename and the storeage location
     *
     * @param filename
     * @return
     */
    public static String getSaveFilePathFromFileName(String filename) {
        return getFilePathWithExtension(filename, "axm");
    }

    /**
     * Returns the AbsoultePath based on the given filename and the storeage location
     *
     * @param filename
     * @return
     */
    public static String getSatFilePathFromFileName(String filename) {
        return getFilePathWithExtension(filename, "sat");
    }

    private static String getFilePathWithExtension(String filename, String extension) {
        String extensionPath = null;
        // An empty name gives null rather than a path ending in "/.ext".
        if (filename.length() > 0) {
            extensionPath = Config.SAVE_FILE_LOCATION + "/" + filename + "." + extension;
        }
        return extensionPath;
    }

    /**
     * Duplicate the Sat file
     *
     * @param aName
     * @param aDuplicateName
     */
    private static void duplicateSatFile(String aName, String aDuplicateName) {
        // Best effort: a missing source .sat or any copy error is swallowed, and the caller is not
        // told.
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(new File(getSatFilePathFromFileName(aName)));
            os = new FileOutputStream(new File(getSatFilePathFromFileName(aDuplicateName)));
            IOUtils.copy(is, os);
        } catch (IOException e) {
            //Do nothing.
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //Do nothing.
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    //Do nothing.
                }
            }
        }
    }

    /**
     * Duplicate the SaveFile of the give path.
     *
     * @param fileAbsPath
     * @param aContext
     * @return
     */
    public static String duplicateSaveFile(String fileAbsPath, Context aContext) {
        String duplicatedFilePath = null;
        File currentFile = new File(fileAbsPath);
        if (currentFile.exists()) {
            String fileName = getFileNameFromFilePath(fileAbsPath);
            int copyNumber = 0;
            String newFileName;
            File newFile;
            /** Find a name for the duplicate that doesn't exist yet*/
            do {
                // Example: "House" tries "House <suffix> 0", then "House <suffix> 1", until no
                // .axm of that name exists.
                newFileName = fileName + " " + aContext.getResources().getString(R.string.rename_suffix) + " " + copyNumber;
                newFile = new File(getSaveFilePathFromFileName(newFileName));
                copyNumber++;
            } while (newFile.exists());

            // The native core copies the model. Success needs both a LOADED read and a GOOD write.
            IOResult result = FormItCore.inst().nativeCopyModel(currentFile.getAbsolutePath(), newFile.getAbsolutePath());
            boolean success = result.readResult == ReadResult.LOADED && result.writeResult == WriteResult.GOOD;

            if (!success) {
                Logger.error(String.format("Error duplicating sketch: Read result: %s; Write result: %s",
                                           result.readResult.toString(), result.writeResult.toString()));
                Logger.error(String.format("Error duplicating sketch: original: %s; duplicate: %s",
                                           currentFile.getAbsolutePath(), newFile.getAbsolutePath()));
            }

            // The .sat copy follows only a successful model copy, and its outcome does not change
            // the returned path.
            if (success) {
                duplicateSatFile(fileName, newFileName);
            }
            duplicatedFilePath = success ? newFile.getAbsolutePath() : null;
        } else {
            duplicatedFilePath = null;
        }
        return duplicatedFilePath;
    }

    /**
     * Delete the file at the given AbsoultePath.
     *
     * @param fileAbsPath
     * @param aContext
     */
    public static void deleteSaveFile(String fileAbsPath, Context aContext) {
        boolean success = true;
        File toDelete = new File(fileAbsPath);
        // A PendingDelete is queued only after a real delete, never for a file that is missing or
        // still present.
        if (toDelete.exists() && toDelete.delete()) {
            // Add an operation on the pending operations manager
            PendingOperationsManager.get().addOperation(new PendingDelete(fileAbsPath));
        } else { // Error, the file doesn't exist or can't be deleted
            Logger.error("Error deleting file " + fileAbsPath + ". File does not exists, or can't be deleted.");
            // Shows a Toast, so this must run on a thread that can show one.
            Toast.makeText(aContext, aContext.getResources().getString(R.string.error_delete_file), Toast.LENGTH_SHORT).show();
            success = false;
        }

        if (success) {
            String fileName = getFileNameFromFilePath(fileAbsPath);
            String satFileAbsPath = getSatFilePathFromFileName(fileName);
            File satFileToDelete = new File(satFileAbsPath);
            // The .sat is removed only after the .axm is gone, and the result of this delete is
            // ignored.
            satFileToDelete.delete();
        }
    }

    /**
     * Checks that newName is a valid sketch name: not empty, without invalid characters and
     * not already used by another sketch than the one at fileAbsPath. On error shows a Toast
     * or sets the error on errorText.
     *
     * @param newName
     * @param fileAbsPath
     * @param aContext
     * @param aToastOrSetError
     * @param errorText
     */
    public static boolean verifyFileNameForPath(String newName, String fileAbsPath, Context aContext, boolean aToastOrSetError, EditText errorText) {
        boolean success = true;
        String errorString = "";

        // Validate Input
        if (TextUtils.isEmpty(newName) || newName.trim().length() == 0) {
            errorString = aContext.getString(R.string.error_rename_empty_name);
            success = false;
        }

        // Validate invalid Characters
        if (success) {
            String invalidChars = validateInputString(newName);
            if (!TextUtils.isEmpty(invalidChars)) {
                errorString = aContext.getString(R.string.error_rename_invalid_char).replace("%s", invalidChars);
                success = false;
            }
        }

        // Validate that it doesn't exist
        if (success) {
            File newFile = new File(getSaveFilePathFromFileName(newName));
            // Keeping the sketch's current name is allowed. Only a name already used by another
            // existing .axm is rejected, and the comparison is case sensitive.
            if (!getFileNameFromFilePath(fileAbsPath).equals(newName) && newFile.exists()) {
                errorString = aContext.getString(R.string.error_renaming_sketch_already_exists);
                success = false;
            }
        }

        // Use the error string
        if (!success) {
            // When aToastOrSetError is false, errorText must not be null.
            if (aToastOrSetError) // Show Toast
                Toast.makeText(aContext, errorString, Toast.LENGTH_LONG).show();
            else // Set the error
            {
                errorText.setError(errorString);
            }
        }

        return success;
    }

    /**
     * Renames the .axm and its .sat and queues a PendingRename. Returns false if the source is
     * missing, the name fails verification (which shows a Toast), or renameTo fails.
     */
    public static boolean renameSaveFile(String fileAbsPath, String newName, Context aContext) {
        File fileToRename = new File(fileAbsPath);
        boolean success = false;

        if (fileToRename.exists()) {
            File currentFile = new File(fileAbsPath);

            String fileExtension = getFileExtension(fileToRename);

            success = verifyFileNameForPath(newName, fileAbsPath, aContext, true, null);

            if (success) {
                File newFile = new File(getSaveFilePathFromFileName(newName));
                if (currentFile.renameTo(newFile)) {
                    success = true;
                    // The pending rename uses the source file's real extension, while the file on
                    // disk is always renamed to .axm.
                    String fullFileNameWithExt = getFileNameFromFilePath(fileAbsPath) + "." + fileExtension;
                    String newFileFullNameWithExt = newName + "." + fileExtension;

                    // Add the pending rename operation for Nitorgen
                    PendingOperationsManager.get().addOperation(new PendingRename(fullFileNameWithExt, newFileFullNameWithExt));

                } else {
                    success = false;
                    Toast.makeText(aContext, aContext.getString(R.string.error_renaming_sketch_cant_create_file), Toast.LENGTH_LONG).show();
                }
            }

            //Rename the matching Sat file as well.
            if (success) {
                String satFileAbsPath = getSatFilePathFromFileName(getFileNameFromFilePath(fileAbsPath));
                File currentSatFile = new File(satFileAbsPath);
                // The result of the .sat rename is ignored, so a sketch without a .sat still
                // counts as renamed.
                currentSatFile.renameTo(new File(getSatFilePathFromFileName(newName)));
            }
        }

        return success;
    }

    /**
     * Checks for character illegal in Windows file names. Called from many places.
     *
     * @param inputString
     * @return All of the illegal characters, or empty string if there are none
     */
    public static String validateInputString(String inputString) {
        // The rejected set is * & % / ^ ? : | < > and backslash. Each occurrence is appended in
        // order, so "a*b*" gives "**".
        Pattern p = Pattern.compile("([*&%/^?:|<>\\\\])");
        Matcher m = p.matcher(inputString);
        String outputString = "";
        while (m.find())
            outputString += m.group(1);
        return outputString;
    }
}
