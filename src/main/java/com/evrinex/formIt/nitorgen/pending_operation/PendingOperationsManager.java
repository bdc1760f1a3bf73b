/*
 * Keeps cloud file operations (rename and delete) in a persistent first-in, first-out queue and
 * replays them against the Nitrogen service. addOperation appends to PendingOpsDB. execute drains
 * the queue on a background thread: it looks up the save folder id once, then repeatedly peeks the
 * head, sends the matching request, and removes the head only when the response counts as done.
 * Results go to the caller's listener on the main thread through the main-looper handler. get
 * creates the single manager on its first call and reuses it afterwards.
 */
package com.evrinex.formIt.nitorgen.pending_operation;

import android.os.Handler;
import android.os.Looper;

import com.evrinex.FormitApp;
import com.evrinex.formIt.nitorgen.NitrogenUtils;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingDelete;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingOperation;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingRename;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PendingOperationsManager {

    /**
     * Set by the first call to get and returned by every later call.
     */
    private static PendingOperationsManager instance = null;

    /** UI thread handler **/
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Thread of the current replay. execute keeps it so it can tell whether a replay is still
     * running.
     */
    private Thread workingThread = null;

    /**
     * Queue shared by addOperation, which appends to it, and the worker thread, which reads and
     * removes the head.
     */
    private PendingOpsDB pendingOpsDB;

    /**
     * Private constructor to avoid instantiation outside the class
     */
    private PendingOperationsManager() {
        pendingOpsDB = new PendingOpsDB(FormitApp.getAppContext());
    }

    /**
     * Each replay thread posts at most one of these callbacks, because every post is followed by a
     * return or by the end of run.
     */
    public interface IListener {
        void onComplete();

        void onError();
    }

    /**
     * Returns the only instance of this class
     *
     * @return PendingOperationsManager Instance
     */
    public static PendingOperationsManager get() {
        if(instance == null) {
            instance = new PendingOperationsManager();
        }
        return instance;
    }

    /**
     * The id that pushTail returns is dropped here, so a failed insert is only logged inside
     * PendingOpsDB.
     */
    public void addOperation(PendingOperation pendingOperation) {
        pendingOpsDB.pushTail(pendingOperation);
    }

    /**
     * If a replay thread is still alive, the call does nothing and this listener is never
     * notified.
     */
    public void execute(final OAuthTokenStorage.TokenInfo tokenInfo, final IListener listener) {
        // If we're already executing the Pending Operations, don't trigger again.
        if(workingThread == null || !workingThread.isAlive()) {
             workingThread = new Thread(new Runnable() {
                 @Override
                 public void run() {

                     String cloudSaveFolderId = null;

                     // The queue is peeked before the save folder lookup, so the network call
                     // happens only when there is work. An empty queue goes straight to
                     // onComplete.
                     PendingOperation pendingOp = pendingOpsDB.peekHead();
                     if (pendingOp != null) {
                         // Get save folder
                         NitrogenFileResponse folderResponse = NitrogenUtils.getSaveFolderOrCreateOne(tokenInfo);
                         if(folderResponse != null && folderResponse.operationSucceeded()) {
                             ArrayList<NitrogenFile> folderList = folderResponse.getFolders();
                             if(folderList != null && folderList.size() > 0){
                                 // The first folder in the response is taken as the save folder.
                                 cloudSaveFolderId = folderResponse.getFolders().get(0).getId();
                             }
                         }
                         // If we do not have a valid id for the save folder, notify error and exit
                         if(cloudSaveFolderId == null) {
                             Logger.error("Error retrieving save folder Id from nitrogen when trying to execute Pending Operations");
                             if(listener != null) {
                                 handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         listener.onError();
                                     }
                                 });
                             }
                             // Returning before the loop leaves every operation in the queue for a
                             // later execute.
                             return;
                         }
                     }

                     // Each pass handles the current head, removes it only after success, then
                     // peeks again. A null from peekHead, whether the table is empty or the read
                     // failed, ends the loop with onComplete.
                     while (pendingOp != null) {
                         switch (pendingOp.getType()) {
                             case RENAME:
                                 PendingRename pendingRename = (PendingRename) pendingOp;
                                 Logger.debug("Processing PendingOp RENAME from:" + pendingRename.getNameBefore() + " to " + pendingRename.getNameAfter());
                                 // The rename is sent with the save folder id and both names,
                                 // taken from the queued operation.
                                 NitrogenFileResponse response = NitrogenUtils.renameCloudFile(tokenInfo, cloudSaveFolderId, pendingRename.getNameBefore(), pendingRename.getNameAfter());
                                 // A 200 or 400 response counts as done; anything else stops the loop
                                 if (response == null || (response.getStatusCode() != HttpURLConnection.HTTP_OK && response.getStatusCode() != HttpURLConnection.HTTP_BAD_REQUEST)) {
                                     Logger.error("Error renaming file in Nitrogen. oldName: " + pendingRename.getNameBefore() + " newName: " + pendingRename.getNameAfter());
                                     // notify and exit loop
                                     if(listener != null) {
                                         handler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 listener.onError();
                                             }
                                         });
                                     }
                                     // The failed rename stays at the head, so the next execute
                                     // retries it first.
                                     return;
                                 }
                                 break;
                             case DELETE:
                                 PendingDelete pendingDelete = (PendingDelete) pendingOp;
                                 Logger.debug("Processing PendingOp DELETE " + pendingDelete.getFileAbsPath());
                                 String filePathToDelete = pendingDelete.getFileAbsPath();
                                 // Only the part after the last "/" is sent. For "/forms/a.xml"
                                 // that is "a.xml". With no slash, lastIndexOf gives -1, so the
                                 // whole string is used.
                                 String fileToDelete = filePathToDelete.substring(filePathToDelete.lastIndexOf("/") + 1);
                                 NitrogenFileResponse fileResponse = NitrogenUtils.deleteCloudFile(tokenInfo, cloudSaveFolderId, fileToDelete);
                                 // A 200 or 400 response counts as done; anything else aborts.
                                 if (fileResponse == null || (fileResponse.getStatusCode() != HttpURLConnection.HTTP_OK && fileResponse.getStatusCode() != HttpURLConnection.HTTP_BAD_REQUEST)) {
                                     Logger.error("Error deleting file in Nitrogen. File: " + fileToDelete);
                                     // notify and exit loop
                                     if(listener != null) {
                                         handler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 listener.onError();
                                             }
                                         });
                                     }
                                     return;
                                 }
                                 break;
                         }
                         // The head is removed only after its request is done. An operation whose
                         // type matches no case is also removed, without any request.
                         pendingOpsDB.deleteHead();

                         pendingOp = pendingOpsDB.peekHead();
                     }
                     // notify no more pending operations
                     if(listener != null) {
                         handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 listener.onComplete();
                             }
                         });
                     }

                 }

             });
            workingThread.start();
        }
    }

}
