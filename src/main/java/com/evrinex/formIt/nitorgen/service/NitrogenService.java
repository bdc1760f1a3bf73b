/*
 * Keeps local save files and a cloud save folder in step, running as a bound service that talks to
 * its client only through Messenger messages. Incoming what codes are TO_SERVICE_MSG ordinals, and
 * replies are FROM_SERVICE_MSG ordinals sent to the Messenger stored by REGISTER_REPLY_TO; until
 * that message arrives, replies are only logged. A SYNC first runs the pending operations, then
 * builds download and upload lists on a single-thread executor. It then submits each upload to a
 * one-thread pool and queues each download with the system DownloadManager. Pending uploads are a
 * string set in the default SharedPreferences, and pending downloads are a URL-to-id map in a
 * separate preferences file; DownloadReceiver checks each finished download with the native loader
 * before copying it into the save folder.
 */
package com.evrinex.formIt.nitorgen.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrinex.FormitApp;
import com.evrinex.formIt.GalleryFragment;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.ReadResult;
import com.evrinex.formIt.nitorgen.NitrogenUtils;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.nitorgen.pending_operation.PendingOperationsManager;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.storage.SaveFile;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.FileHelper;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NitrogenService extends Service {

    /**
     * Keys of the GET_PENDING_UPLOADS reply bundle: the list of pending paths, and a boolean that
     * is true only when that list is present and non-empty.
     */
    public final static String PENDING_UPLOAD_FILES = "PENDING_UPLOAD_FILES";
    public final static String PENDING_UPLOAD_RESULT = "PENDING_UPLOAD_RESULT";
    /**
     * Bundle keys a client uses in requests: the path for UPLOAD_FILE and CANCEL_UPLOAD, the URL
     * and Toast flag for DOWNLOAD_FILE, and the explicit flag for SYNC.
     */
    public final static String PARAM_FILE_ABS_PATH = "FILE_ABS_PATH";
    public final static String PARAM_FILE_URL = "PARAM_FILE_URL";
    public final static String PARAM_NOTIFY_USER = "PARAM_NOTIFY_USER";
    public final static String PARAM_EXPLICIT_REQUEST="PARAM_EXPLICIT_REQUEST";
    /**
     * Key of the pending-upload string set inside the default SharedPreferences.
     */
    public final static String PREF_PENDING_TO_UPLOAD = "PREF_PENDING_TO_UPLOAD";
    /**
     * Used as the name of a separate SharedPreferences file whose keys are download URLs and whose
     * values are DownloadManager ids, not as a key.
     */
    public final static String PREF_PENDING_TO_DOWNLOAD = "PREF_PENDING_TO_DOWNLOAD";

    // Messenger of the bound client, used to send replies back to it
    private static Messenger replyTo;
    /**
     * Download ids whose completion should show a Toast; DOWNLOAD_FILE adds one when
     * PARAM_NOTIFY_USER is true. The field is static because the static DownloadReceiver reads it.
     */
    private static ArrayList<Long> downloadsToNotify = new ArrayList<>();
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    /**
     * Runs getSyncList off the main thread, one sync at a time; the GetSyncListListener callbacks
     * also run on this thread.
     */
    private ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * A pool of one thread, so uploads run one after another in the order they were submitted.
     */
    private ExecutorService uploadExecutor = Executors.newFixedThreadPool(1);
    /**
     * Maps an absolute path to its upload Future so that CANCEL_UPLOAD can find it; an entry is
     * removed on cancel and when its task finishes.
     */
    private WeakHashMap<String, Future<?>> uploadingOperations = new WeakHashMap<>();
    /**
     * Stops overlapping syncs: it is set when a sync starts and cleared in every completion and
     * error callback of that sync.
     */
    private boolean syncing = false;
    /**
     * Overwritten by each SYNC message and read in getSyncList; only when it is true may a newer
     * cloud copy replace a local file.
     */
    private boolean bExplicitSyncRequest=false;

    /**
     * Request codes sent as Message.what by ordinal, so the order of these constants is part of
     * the protocol with the client.
     */
    public enum TO_SERVICE_MSG {
        REGISTER_REPLY_TO,
        SYNC,
        GET_PENDING_UPLOADS,
        UPLOAD_FILE,
        CANCEL_UPLOAD,
        DOWNLOAD_FILE;

        /**
         * Returns null instead of throwing for an out-of-range code; with six constants, 0 to 5
         * are valid, so valueOf(6) gives null.
         */
        public static TO_SERVICE_MSG valueOf(int ordinal) {
            TO_SERVICE_MSG msg = null;
            if (ordinal >= 0 && ordinal < values().length) {
                msg = values()[ordinal];
            }
            return msg;
        }
    }

    /**
     * Reply codes, also sent by ordinal in Message.what, so the client must use the same constant
     * order.
     */
    public enum FROM_SERVICE_MSG {
        TOKEN_INVALID,
        UPLOAD_UNKNOWN_ERROR,
        GET_PENDING_UPLOADS,
        UPLOAD_STARTED,
        UPLOAD_SUCCESS,
        DOWNLOAD_SUCCESS;

        /**
         * Same lookup as above: the six reply codes map to ordinals 0 to 5, and any other value
         * gives null.
         */
        public static FROM_SERVICE_MSG valueOf(int ordinal) {
            FROM_SERVICE_MSG msg = null;
            if (ordinal >= 0 && ordinal < values().length) {
                msg = values()[ordinal];
            }
            return msg;
        }
    }

    /**
     * Target we publish for clients to send messages to.
     */
    private Messenger messenger = new Messenger(new Handler() {
        // The Handler is created while the service object is built, so messages are handled on the
        // main thread; slow work is handed to the executors or to DownloadManager.
        @Override
        public void handleMessage(Message msg) {
            TO_SERVICE_MSG msgCode = TO_SERVICE_MSG.valueOf(msg.what);
            Bundle data = msg.getData();

            switch (msgCode) {
                // Only one client is kept: a later REGISTER_REPLY_TO replaces the earlier
                // Messenger, and every reply, including those from DownloadReceiver, goes to the
                // latest one.
                case REGISTER_REPLY_TO:
                    replyTo = msg.replyTo;
                    break;
                // UPLOAD_FILE only records the path in the pending set; the upload itself happens
                // on the next sync, which reads that set in getSyncList.
                case UPLOAD_FILE:
                    if (data != null) {
                        String fileAbsPath = data.getString(PARAM_FILE_ABS_PATH);
                        if (fileAbsPath != null) {
                            addToPendingUpload(fileAbsPath);
                        }
                    }
                    break;
                case CANCEL_UPLOAD:
                    if (data != null) {
                        String fileAbsPath = data.getString(PARAM_FILE_ABS_PATH);
                        if (fileAbsPath != null) {
                            // cancel(true) interrupts a running upload, or stops a queued one from
                            // starting. The path stays in the pending set, so the next sync tries
                            // it again.
                            Future<?> uploadTask = uploadingOperations.get(fileAbsPath);
                            if (uploadTask != null) {
                                uploadTask.cancel(true);
                                uploadingOperations.remove(fileAbsPath);
                                Logger.debug("Service: Upload Canceled on " + fileAbsPath);

                            }

                        }
                    }
                    break;
                // The reply always carries PENDING_UPLOAD_RESULT; the path list is added only when
                // there is at least one entry, copied into an ArrayList because that is what the
                // Bundle accepts.
                case GET_PENDING_UPLOADS:
                    Boolean isPending=false;
                    data = new Bundle();
                    HashSet<String> pendingToUploadSet=getPendingUploads();
                    if (pendingToUploadSet != null && pendingToUploadSet.size() > 0) {
                        isPending = true;
                        ArrayList<String> pendingToUploadList=new ArrayList<>(pendingToUploadSet);
                        data.putStringArrayList(PENDING_UPLOAD_FILES, pendingToUploadList);
                    }
                    data.putBoolean(PENDING_UPLOAD_RESULT, isPending);
                    sendMessageToClient(FROM_SERVICE_MSG.GET_PENDING_UPLOADS, data);
                    break;
                // Enqueues the URL straight into DownloadManager without recording it in the
                // pending-download preferences; its completion is still handled by
                // DownloadReceiver, like downloads from a sync.
                case DOWNLOAD_FILE:
                    if (data != null) {
                        String fileURL = data.getString(PARAM_FILE_URL);
                        Boolean notifyUser = data.getBoolean(PARAM_NOTIFY_USER, false);
                        if (fileURL != null) {
                            Uri uri = Uri.parse(fileURL);
                            DownloadManager downloadManager = (DownloadManager) FormitApp.getAppContext().getSystemService(DOWNLOAD_SERVICE);
                            DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
                            // Allows Wi-Fi or mobile data but not roaming, and shows the system
                            // notification while the download runs.
                            downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                    .setAllowedOverRoaming(false)
                                    .setShowRunningNotification(true);
                            long downloadId = downloadManager.enqueue(downloadRequest);
                            if (notifyUser) {
                                downloadsToNotify.add(downloadId);
                            }
                        }
                    }
                    break;
                case SYNC:
                    // A missing token, an expired token or an expired session sends TOKEN_INVALID
                    // and starts no work.
                    OAuthTokenStorage.TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();
                    bExplicitSyncRequest=data.getBoolean(PARAM_EXPLICIT_REQUEST,false);
                    if (tokenInfo == null || OAuthTokenStorage.TokenExpired() || OAuthTokenStorage.sessionHandlerExpired()) {
                        sendMessageToClient(FROM_SERVICE_MSG.TOKEN_INVALID);
                    } else {
                        // A SYNC that arrives while one is running is ignored, apart from the
                        // explicit flag already stored above.
                        if (!syncing) {
                            Logger.debug("Service: SYNC REQUESTED!");

                            syncing = true;
                            // Pending operations run first, and the sync list is fetched only
                            // after they complete, so queued changes reach the server before local
                            // and cloud files are compared.
                            PendingOperationsManager.get().execute(tokenInfo, new PendingOperationsManager.IListener() {
                                @Override
                                public void onComplete() {
                                    getSyncList(tokenInfo,
                                            new GetSyncListListener() {
                                                @Override
                                                public void onComplete(String cloudSaveFolderId,
                                                                       ArrayList<NitrogenFile> filesToDownload,
                                                                       ArrayList<SaveFile> filesToUpload) {
                                                    // syncing is cleared before uploads and downloads
                                                    // are handed off; they keep running after this, so a
                                                    // new SYNC may start while earlier uploads are still
                                                    // queued.
                                                    syncing = false;
                                                    Logger.debug("Service: sync in process, filesToDownload: " + filesToDownload.size() +
                                                    " filesToUpload: " + filesToUpload.size());
                                                    // Both calls return quickly: uploads are submitted
                                                    // to uploadExecutor and downloads are enqueued with
                                                    // DownloadManager.
                                                    uploadFiles(tokenInfo, cloudSaveFolderId, filesToUpload);
                                                    downloadFiles(tokenInfo, cloudSaveFolderId, filesToDownload);
                                                }

                                                @Override
                                                public void onUnknownError() {
                                                    syncing = false;
                                                    Logger.error("Service: Unknown Error while retrieving sync list");
                                                }

                                                @Override
                                                public void onTokenExpired() {
                                                    syncing = false;
                                                    sendMessageToClient(FROM_SERVICE_MSG.TOKEN_INVALID);
                                                }
                                            });
                                }

                                @Override
                                public void onError() {
                                    // The sync list is not fetched when pending operations fail;
                                    // clearing the flag lets the next SYNC try again.
                                    Logger.error("Service: Error processing Pending Operations.");
                                    syncing = false;
                                }
                            });

                        }
                    }
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        // The receiver is registered for the lifetime of the service and handles downloads from
        // syncs and from DOWNLOAD_FILE.
        registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not restart a killed instance, so work happens mainly
        // while a client is bound.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get the Messenger's binder and send TO_SERVICE_MSG codes through it.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Queues only cloud files whose name ends in "axm". For each one, it builds the URL from the
     * folder service URL, "/file/" and the file id, then adds format=json; for file id f1 that
     * gives ".../file/f1?format=json". A URL that still has a live download is skipped and
     * counted.
     */
    private void downloadFiles(final OAuthTokenStorage.TokenInfo tokenInfo, final String cloudSaveFolderId, ArrayList<NitrogenFile> filesToDownload) {
        int alreadyDownloadingCount = 0;
        for (NitrogenFile file : filesToDownload) {
            if (file.getName().endsWith("axm")) {
                Uri uri = Uri.parse(NitrogenUtils.getNitrogenFileServiceURL(cloudSaveFolderId) + "/file/" +
                        file.getId()).buildUpon().appendQueryParameter("format", "json").build();
                Log.d("NitrogenService", "in downloadFiles cloudSaveFolderId ==> " + cloudSaveFolderId);
                String fileURL = uri.toString();
                Log.d("NitrogenService", "in downloadFiles fileURL ==> " + fileURL);
                // The URL-to-id map in preferences is kept across syncs, so a file still
                // downloading from an earlier sync is not queued twice.
                if (!isAlreadyDownloading(fileURL)) {
                    long downloadId = NitrogenUtils.queueDownload(file, uri, tokenInfo);
                    // Records the new id under its URL so that isAlreadyDownloading can find it on
                    // the next sync.
                    addToPendingDownloads(fileURL, downloadId);
                } else {
                    alreadyDownloadingCount++;
                }
            }
        }
        Logger.debug("Service: Already downloading " + alreadyDownloadingCount + " files.");
    }

    /**
     * Submits one task per file; the Future is stored by path so the upload can be cancelled.
     * UPLOAD_STARTED is sent when the task begins to run, not when it is queued.
     */
    private void uploadFiles(final OAuthTokenStorage.TokenInfo tokenInfo, final String cloudSaveFolderId, ArrayList<SaveFile> filesToUpload) {

        for (final SaveFile file : filesToUpload) {
            Future<?> task = uploadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    Bundle data = new Bundle();
                    data.putString(PARAM_FILE_ABS_PATH, file.getAbsPath());
                    sendMessageToClient(FROM_SERVICE_MSG.UPLOAD_STARTED, data);
                    // Blocking network call on the upload thread; its status code picks the reply
                    // below.
                    NitrogenFileResponse nitrogenFileResponse = NitrogenUtils.uploadFile(file, cloudSaveFolderId, tokenInfo);

                    Bundle resultData = new Bundle();
                    resultData.putString(PARAM_FILE_ABS_PATH, file.getAbsPath());
                    // 401 sends TOKEN_INVALID and then an error for this path; 200 clears the path
                    // from the pending set. Any other status only reports an error, so a pending
                    // path stays pending and is retried on the next sync.
                    switch (nitrogenFileResponse.getStatusCode()) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            sendMessageToClient(FROM_SERVICE_MSG.TOKEN_INVALID);
                            sendMessageToClient(FROM_SERVICE_MSG.UPLOAD_UNKNOWN_ERROR, resultData);
                            break;
                        case HttpURLConnection.HTTP_OK:
                            removeFromPendingUploads(file.getAbsPath());
                            sendMessageToClient(FROM_SERVICE_MSG.UPLOAD_SUCCESS, resultData);
                            break;
                        default:
                            sendMessageToClient(FROM_SERVICE_MSG.UPLOAD_UNKNOWN_ERROR, resultData);
                    }
                    // Runs after every outcome, so a finished upload can no longer be cancelled
                    // through CANCEL_UPLOAD.
                    uploadingOperations.remove(file.getAbsPath());
                }
            });
            uploadingOperations.put(file.getAbsPath(), task);
        }
    }

    /**
     * Result callbacks of getSyncList; exactly one of them is called per run, on the syncExecutor
     * thread.
     */
    private interface GetSyncListListener {
        void onComplete(String cloudSaveFolderId, ArrayList<NitrogenFile> filesToDownload,
                        ArrayList<SaveFile> filesToUpload);

        void onTokenExpired();

        void onUnknownError();
    }

    /**
     * Resolves the cloud save folder, lists its files, then decides file by file. Each cloud file
     * starts on the download list. Local saves with no cloud file of the same name are uploaded,
     * and a name found on both sides is either kept locally or downloaded, by comparing
     * modification times.
     */
    private void getSyncList(final OAuthTokenStorage.TokenInfo tokenInfo, final GetSyncListListener listener) {
        syncExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SaveFile> filesToUpload = new ArrayList<>();
                final ArrayList<NitrogenFile> filesToDownload = new ArrayList<>();
                HashSet<String> pendingToUpload = getPendingUploads();
                String cloudSaveFolderId = null;
                // A 400 status from the folder lookup is treated as an expired token; on success
                // the id of the first returned folder is used.
                NitrogenFileResponse createFolderResponse = NitrogenUtils.getSaveFolderOrCreateOne(tokenInfo);
                if (createFolderResponse != null) {
                    if (createFolderResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        listener.onTokenExpired();
                        return;
                    } else if (createFolderResponse.operationSucceeded()) {
                        ArrayList<NitrogenFile> createdFolderList = createFolderResponse.getFolders();
                        if ( createdFolderList != null  && createdFolderList.size() > 0) {
                            cloudSaveFolderId = createFolderResponse.getFolders().get(0).getId();
                        }
                    }
                }
                // Reached when the folder call returned null, failed, or returned no folders.
                if (cloudSaveFolderId == null) {
                    listener.onUnknownError();
                    return;
                } else {
                    NitrogenFileResponse listSaveFilesResponse = NitrogenUtils.getCloudSaveFiles(tokenInfo, cloudSaveFolderId);
                    if (listSaveFilesResponse != null) {
                        if (listSaveFilesResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                            listener.onTokenExpired();
                            return;
                        } else if (listSaveFilesResponse.operationSucceeded()) {
                            if (listSaveFilesResponse.getFiles() != null) {
                                for (NitrogenFile nitrogenFile : listSaveFilesResponse.getFiles()) {
                                    filesToDownload.add(nitrogenFile);
                                }
                            }
                            // Pending paths whose file no longer exists are skipped here but stay
                            // in the stored set.
                            if (pendingToUpload != null) {
                                for (String path : pendingToUpload) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        SaveFile saveFile = new SaveFile(file);
                                        filesToUpload.add(saveFile);
                                    }
                                }
                            }
                            // Matching is by file name only; a local save with no cloud match is
                            // added unless it is already on the list as a pending upload, so no
                            // file is queued twice.
                            for ( String saveFilePath : FileHelper.getSaveFilesNoURI()) {
                                File localSave = new File(saveFilePath);
                                NitrogenFile cloudSave=listSaveFilesResponse.findFileByName(localSave.getName());
                                if (cloudSave == null) {
                                    // A pending save is already on the list.
                                    if (pendingToUpload == null || !pendingToUpload.contains(saveFilePath)) {
                                        filesToUpload.add(new SaveFile(localSave));
                                    }
                                    continue;
                                } else {
                                    // The last character of the cloud timestamp is dropped before
                                    // parsing it as GMT with milliseconds. If parsing fails or the
                                    // value is null, cloudlastmodified stays 0, so the local file
                                    // is kept.
                                    long locallastmodified=localSave.lastModified();
                                    long cloudlastmodified = 0;
                                    String cloudlastmodifiedStr=cloudSave.getModified();
                                    SimpleDateFormat clouddateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    clouddateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    Date date = new Date();
                                    try {
                                        cloudlastmodifiedStr = cloudlastmodifiedStr.substring(0, cloudlastmodifiedStr.length() - 1);
                                        date = clouddateFormat.parse(cloudlastmodifiedStr);
                                        cloudlastmodified = date.getTime();
                                    } catch (ParseException | RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                    // The cloud copy only replaces the local one when it is more than
                                    // 5 seconds newer and the sync was explicitly requested
                                    boolean bKeepLocalFile=true;
                                    // Example: local 1000 ms and cloud 7000 ms gives 6000 < 7000,
                                    // so an explicit sync downloads the cloud copy; a cloud time
                                    // of 5500 ms gives 6000 < 5500, which is false, so the local
                                    // file is kept.
                                    if((locallastmodified+5000L)<cloudlastmodified &&
                                            bExplicitSyncRequest==true)
                                    {
                                        bKeepLocalFile=false;
                                    }
                                    if(bKeepLocalFile) {
                                        // When the local copy is kept, the cloud entry is dropped
                                        // from the downloads, and this branch does not add the
                                        // local file to the uploads either.
                                        filesToDownload.remove(cloudSave);
                                    }
                                }

                            }
                        } else {
                            // The listing call failed with a status other than 400.
                            listener.onUnknownError();
                            return;
                        }
                    } else {
                        // A null listing response is reported as an unknown error, like a failed
                        // one.
                        listener.onUnknownError();
                        return;
                    }
                }
                // Called on the syncExecutor thread; the listener then hands the lists to
                // uploadFiles and downloadFiles.
                listener.onComplete(cloudSaveFolderId, filesToDownload, filesToUpload);
            }
        });
    }

    private void sendMessageToClient(FROM_SERVICE_MSG what) {
        sendMessageToClient(what, null);
    }

    /**
     * Static so that DownloadReceiver can reply. With no registered client the message is dropped
     * and logged; a RemoteException, for example when the client process has gone, is logged and
     * not rethrown.
     */
    private static void sendMessageToClient(FROM_SERVICE_MSG what, Bundle data) {
        if (replyTo != null) {
            Message msg = Message.obtain(null, what.ordinal());
            if (data != null) {
                msg.setData(data);
            }
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                Logger.error("Service: Error sending message: " + what);
            }
        } else {
            Logger.error("Service: Message sender not available! (probably because service is not binded)");
        }
    }

    /**
     * Read, copy, add, write back; adding a path that is already there leaves the set unchanged.
     * apply() writes to disk in the background, but later reads already see the new set.
     */
    private void addToPendingUpload(String fileAbsPath) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FormitApp.getAppContext());

        Set<String> pendingToUpload = preferences.getStringSet(PREF_PENDING_TO_UPLOAD, null);
        if (pendingToUpload == null) {
            pendingToUpload = new HashSet<String>();
        } else {
            // The set returned by SharedPreferences must not be modified, work on a copy
            pendingToUpload = new HashSet<String>(pendingToUpload);
        }
        pendingToUpload.add(fileAbsPath);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putStringSet(PREF_PENDING_TO_UPLOAD, pendingToUpload);
        preferencesEditor.apply();

    }

    /**
     * Does nothing when no set was ever stored; removing a path that is not in the set rewrites
     * the set unchanged.
     */
    private void removeFromPendingUploads(String fileAbsPath) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FormitApp.getAppContext());

        Set<String> storedPendingToUpload = preferences.getStringSet(PREF_PENDING_TO_UPLOAD, null);
        if (storedPendingToUpload != null) {
            // The set returned by SharedPreferences must not be modified, work on a copy
            HashSet<String> pendingToUpload = new HashSet<String>(storedPendingToUpload);
            pendingToUpload.remove(fileAbsPath);

            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putStringSet(PREF_PENDING_TO_UPLOAD, pendingToUpload);
            preferencesEditor.apply();
        }

    }

    /**
     * Returns null when nothing was ever stored, which both callers check. Callers only read the
     * returned set and never modify it.
     */
    private HashSet<String> getPendingUploads() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FormitApp.getAppContext());
        HashSet<String> pendingToUpload= (HashSet<String>)preferences.getStringSet(PREF_PENDING_TO_UPLOAD, null);

        return pendingToUpload;

    }

    /**
     * Uses the separate preferences file, with the download URL as the key.
     */
    private void addToPendingDownloads(String fileURL, long downloadId) {
        SharedPreferences preferences = FormitApp.getAppContext().getSharedPreferences(PREF_PENDING_TO_DOWNLOAD, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong(fileURL, downloadId);
        preferencesEditor.apply();

    }

    private void removeFromPendingDownloads(String fileURL) {
        SharedPreferences preferences = FormitApp.getAppContext().getSharedPreferences(PREF_PENDING_TO_DOWNLOAD, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.remove(fileURL);
        preferencesEditor.apply();
    }

    /**
     * Long.MIN_VALUE marks a URL that has no recorded download.
     */
    private long getPendingDownloadId(String fileURL) {
        SharedPreferences preferences = FormitApp.getAppContext().getSharedPreferences(PREF_PENDING_TO_DOWNLOAD,
                Context.MODE_PRIVATE);
        return preferences.getLong(fileURL, Long.MIN_VALUE);
    }

    /**
     * A recorded id that NitrogenUtils reports as no longer downloading is removed from the map,
     * so the next sync may queue that URL again.
     */
    private boolean isAlreadyDownloading(String fileURL) {
        boolean alreadyDownloading;
        long pendingDownloadId = getPendingDownloadId(fileURL);
        if (pendingDownloadId == Long.MIN_VALUE) {
            alreadyDownloading = false;
        } else {
            alreadyDownloading = NitrogenUtils.isAlreadyDownloading(pendingDownloadId);
            if (!alreadyDownloading) {
                removeFromPendingDownloads(fileURL);
            }
        }
        return alreadyDownloading;
    }

    /**
     * Uses only static state (downloadsToNotify, replyTo through sendMessageToClient), so the
     * service registers a plain instance without passing anything in.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        /**
         * Compares canonical paths, so ".." and symlinks are resolved first. The separator is
         * appended so that a folder "/saves" does not match a file "/saves2/a".
         */
        private static boolean isInsideFolder(File folder, File file) throws IOException {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is missing; such intents are ignored below.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && downloadId != -1) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);

                if (downloadManager == null) {
                    Logger.error("Service: Can't get DownloadManager service!!");
                } else {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // Looks up the finished download by id; the cursor is closed in both branches
                    // below.
                    Cursor cursor = downloadManager.query(query);

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        String downloadFileName = cursor.getString(columnIndex);

                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        String downloadPath = cursor.getString(columnIndex);

                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                        String uri = cursor.getString(columnIndex);

                        FileOutputStream outputStream = null;

                        // True only for downloads started by DOWNLOAD_FILE with PARAM_NOTIFY_USER
                        // set; it controls the Toasts.
                        boolean notifyUser = downloadsToNotify.contains(downloadId);
                        {

                            try {
                                if (downloadPath == null) {
                                    Logger.error("Service: Can't get Download Path from cursor!");
                                } else {
                                    // The native loader checks the downloaded file before anything
                                    // is copied into the save folder.
                                    ReadResult formitTestResult = FormItCore.inst().nativeTestLoad(downloadPath);
                                    // Shows the gallery's format label for any result other than
                                    // LOADED or GOOD, OLDERFILE included, even though OLDERFILE
                                    // files are still copied below.
                                    if (formitTestResult != null
                                            && !(formitTestResult.equals(ReadResult.LOADED) ||
                                            formitTestResult.equals(ReadResult.GOOD))
                                            && GalleryFragment.fileFormatLabelLayout.getVisibility() == View.GONE) {
                                        GalleryFragment.fileFormatLabelLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (formitTestResult == null) {
                                        Logger.error("Service: Calling 'nativeTestLoad' returns null on " + downloadPath);
                                        if (notifyUser) {
                                            Toast.makeText(context, "Error downloading file " + uri , Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Only OLDERFILE, LOADED and GOOD are copied. Every
                                        // other result goes to the default branch.
                                        switch (formitTestResult) {
                                            case OLDERFILE:
                                            case LOADED:
                                            case GOOD:
                                                // The destination name is the download's title
                                                // column, placed in the save folder.
                                                String fileAbsDestination = Config.SAVE_FILE_LOCATION + "/" + downloadFileName;
                                                // Rejects a null title, or a title whose resolved
                                                // path leaves the save folder, such as one
                                                // containing "../"; such a file is not copied.
                                                if (downloadFileName == null
                                                        || !isInsideFolder(new File(String.valueOf(Config.SAVE_FILE_LOCATION)), new File(fileAbsDestination))) {
                                                    Logger.error("Service: Invalid download file name: " + downloadFileName);
                                                    break;
                                                }

                                                // Reads the content through DownloadManager rather
                                                // than from COLUMN_LOCAL_FILENAME.
                                                ParcelFileDescriptor selectedFile = downloadManager.openDownloadedFile(downloadId);
                                                ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(selectedFile);

                                                // FileOutputStream replaces any existing save file
                                                // with the same name.
                                                outputStream = new FileOutputStream(fileAbsDestination);
                                                try {
                                                    Logger.debug("Service: Copying downloaded file... " + downloadFileName);
                                                    // DOWNLOAD_SUCCESS is sent only after the copy
                                                    // completes, with the local path and the source URI.
                                                    IOUtils.copy(autoCloseInputStream, outputStream);
                                                    Logger.debug("Service: Download Success! " + downloadFileName);

                                                    Bundle data = new Bundle();
                                                    data.putString(PARAM_FILE_ABS_PATH, fileAbsDestination);
                                                    data.putString(PARAM_FILE_URL, uri);
                                                    sendMessageToClient(FROM_SERVICE_MSG.DOWNLOAD_SUCCESS, data);
                                                    if (notifyUser) {
                                                        Toast.makeText(context, "Download success!" + uri, Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception ex) {
                                                    Logger.error("Service: Error writing download file to local folder.", ex);
                                                } finally {
                                                    // Closes the input here; the output stream is closed
                                                    // in the outer finally block.
                                                    autoCloseInputStream.close();
                                                }
                                                break;
                                            // Every result except OLDERFILE, LOADED and GOOD lands
                                            // here: the file is logged and not copied, and a Toast
                                            // is shown only if the user asked for one.
                                            default:
                                                Logger.error("Service: Error checking downloaded file with 'nativeTestLoad()'. File: " +
                                                        downloadFileName + " Status:" + formitTestResult.toString());
                                                if (notifyUser) {
                                                    Toast.makeText(context, "Error, file "+ uri +" is corrupted." , Toast.LENGTH_LONG).show();
                                                }
                                        }
                                    }

                                }
                            } catch (Exception ex) {
                                // Catches errors from the native check, the folder check, opening
                                // the file and creating the output, so the receiver does not
                                // throw.
                                Logger.error("Service: Error writing download file to local folder.", ex);
                            } finally {
                                // Null when no copy was attempted, for example after an invalid
                                // name or a rejected file.
                                if (outputStream != null) {
                                    try {
                                        outputStream.close();
                                    } catch (IOException exc) {
                                        Logger.error("Service: Can't close outputStream on GalleryFragment download.", exc);
                                    }
                                }
                                // Closed here after every outcome of the block above.
                                cursor.close();
                            }
                        }
                    } else {
                        cursor.close();
                    }
                }
            }
        }
    }
}
