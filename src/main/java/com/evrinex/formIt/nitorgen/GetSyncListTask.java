/*
 * Builds a sync plan between local save files and one cloud save folder on a background thread.
 * First it looks up the folder through NitrogenUtils. Then it lists the folder's files and treats
 * all of them as download candidates. Pending local files that still exist are queued for upload.
 * Each local save is then matched by file name against the cloud list, which decides whether it is
 * uploaded or dropped from the download list. The fields are filled in doInBackground and read in
 * onPostExecute, which reports the outcome through a single listener callback.
 */
package com.evrinex.formIt.nitorgen;

import android.os.AsyncTask;

import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.storage.SaveFile;
import com.evrinex.formIt.util.FileHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;

public class GetSyncListTask extends AsyncTask<Void, Void, GetSyncListTask.OPERATION_RESULT> {

	/**
	 * Outcome of doInBackground; onPostExecute maps each value to exactly one listener callback.
	 */
	enum OPERATION_RESULT {
		SUCCESS,
		FAIL,
		TOKEN_EXPIRED,
	}
	
	/**
	 * Called on the UI thread from onPreExecute and onPostExecute; after the start, a run reports
	 * through onTokenExpired, onUnknownError or onComplete.
	 */
	public interface IListener {
		public void onPreExecute();
		public void onTokenExpired();
		public void onUnknownError();
		public void onComplete(String cloudSaveFolderId, ArrayList<NitrogenFile> filesToDownload, ArrayList<SaveFile> filesToUpload);
	}
	
	private IListener listener;
	private OAuthTokenStorage.TokenInfo tokenInfo;
	
	/**
	 * Stored by reference. Entries are compared with the strings from
	 * FileHelper.getSaveFilesNoURI, so both must use the same path form.
	 */
	private HashSet<String> pendingToUpload;
	private String cloudSaveFolderId;
	private ArrayList<NitrogenFile> filesToDownload;
	private ArrayList<SaveFile> filesToUpload;
	
	
	public GetSyncListTask(HashSet<String> pendingToUploadUris, OAuthTokenStorage.TokenInfo tokenInfo, IListener listener) {
		pendingToUpload = pendingToUploadUris;
		this.tokenInfo = tokenInfo;
		this.listener = listener;
		filesToDownload = new ArrayList<NitrogenFile>();
		filesToUpload = new ArrayList<SaveFile>();
	}
	
    @Override
    protected void onPreExecute(){
        if(listener != null){
            listener.onPreExecute();
        }
	}


    @Override
    protected OPERATION_RESULT doInBackground(Void ... params) {
        // Cleared first so that a missing or failed folder lookup falls through to FAIL.
        cloudSaveFolderId = null;

        // Get (or creates) the FormIt folder in ADN and it's id
        NitrogenFileResponse folderResponse = NitrogenUtils.getSaveFolderOrCreateOne(tokenInfo);
        if(folderResponse != null){

            // Handle refresh token
            if(folderResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST){
                // A 400 from the folder lookup is read as an expired token and ends the run before
                // any listing.
                return OPERATION_RESULT.TOKEN_EXPIRED;
            }

            if(folderResponse.operationSucceeded()){
                ArrayList<NitrogenFile> folders = folderResponse.getFolders();
                if(folders != null && folders.size() > 0){
                    // Only the first folder returned is used.
                    NitrogenFile folder = folderResponse.getFolders().get(0);
                    cloudSaveFolderId = folder.getId();
                }
            }
        }

        // Cancellation is checked between the two network calls.
        if(!isCancelled() && cloudSaveFolderId != null){
            // Get file names from cloud
            NitrogenFileResponse listSavesResponse = NitrogenUtils.getCloudSaveFiles(tokenInfo, cloudSaveFolderId);
            if(listSavesResponse != null){

                // Handle refresh token
                if(listSavesResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST){
                    return OPERATION_RESULT.TOKEN_EXPIRED;
                }

                if(listSavesResponse.operationSucceeded()){

                    ArrayList<NitrogenFile> remoteFiles = listSavesResponse.getFiles();

                    // Every remote file starts as a download candidate. Files that also exist
                    // locally are removed in the comparison below.
                    if(remoteFiles != null){
                        for(NitrogenFile file : remoteFiles){
                            filesToDownload.add(file);
                        }
                    }

                    // Upload pending files
                    if(pendingToUpload != null){
                        for(String fileUri : pendingToUpload){
                            File pendingUploadFile = new File(fileUri);
                            // Pending paths that no longer exist on disk are skipped silently.
                            if(pendingUploadFile.exists()){
                                SaveFile nitrogenFile = new SaveFile(pendingUploadFile);
                                filesToUpload.add(nitrogenFile);
                            }
                        }
                    }

                    // Compare local saves to remote
                    ArrayList<String> localSaveUriList = FileHelper.getSaveFilesNoURI();
                    // Example: the cloud has A and B, local has A and C, and nothing is pending.
                    // Downloads end as B and uploads as C.
                    for(String localFileName : localSaveUriList){
                        File localFile = new File(localFileName);
                        NitrogenFile cloudVersion = listSavesResponse.findFileByName(localFile.getName());

                        // If file is not in the cloud, upload, unless it is pending and so
                        // already on the list
                        if(cloudVersion == null){
                            SaveFile nitrogenFile = new SaveFile(localFile);
                            // A pending local file was already queued above, so skipping it here
                            // keeps it from being queued twice.
                            if(pendingToUpload == null || !pendingToUpload.contains(localFileName)){
                                filesToUpload.add(nitrogenFile);
                            }
                        }
                        // The file is on both, no need to download it
                        else{
                        	// The removal relies on NitrogenFile equality with the instance that
                        	// findFileByName returned.
                        	filesToDownload.remove(cloudVersion);
                        }
                    }

                    // A cancel that arrives during the comparison still turns a finished plan into
                    // FAIL.
                    return isCancelled() ? OPERATION_RESULT.FAIL : OPERATION_RESULT.SUCCESS;
                }
            }
        }

        // Reached on a null response, a failed operation, no folder id, or a cancel before
        // listing.
        return OPERATION_RESULT.FAIL;
    }

    /**
     * AsyncTask skips this method for a cancelled task, so a cancelled run reaches no listener
     * callback.
     */
    @Override
    protected void onPostExecute(OPERATION_RESULT result) {
        // Broadcast result
        if(listener != null){
            switch (result) {
                case SUCCESS:
                    listener.onComplete(cloudSaveFolderId, filesToDownload, filesToUpload);
                    break;
                case FAIL:
                    listener.onUnknownError();
                    break;
                case TOKEN_EXPIRED:
                    listener.onTokenExpired();
                    break;
            }
        }
	}
}
