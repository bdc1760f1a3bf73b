/*
 * Uploads one save file to a cloud folder as a signed multipart POST on a background thread. If
 * overwrite is set, it first deletes the cloud file of the same name, and a 401 there ends the run
 * as TOKEN_EXPIRED. Next it reads the whole file into a multipart body and sets headers, including
 * an OAuth signature over the request URL. It writes the body and maps the HTTP status to an
 * ExecutionResult. errorMsg is written in the background and read by onPostExecute to describe
 * FAIL.
 */
package com.evrinex.formIt.nitorgen;

import android.os.AsyncTask;

import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.oxygen.OxygenUtils;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.storage.SaveFile;
import com.evrinex.formIt.util.FileHelper;
import com.evrinex.formIt.util.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

@Deprecated
public class UploadFileTask extends AsyncTask<Void, Void, UploadFileTask.ExecutionResult> {
	
	/**
	 * Every callback receives the SaveFile, so one listener can follow several uploads at once.
	 */
	public interface IListener {
		public void onPreExecute(SaveFile file);
		public void onTokenExpired(SaveFile file);
		public void onUnknownError(SaveFile file, String error);
		public void onFileAlreadyExists(SaveFile file);
        public void onComplete(SaveFile file);
	}
	
	/**
	 * FAIL covers exceptions, unexpected status codes and cancellation.
	 */
	public enum ExecutionResult {
		SUCCESS,
		FAIL,
		FILE_ALREADY_EXISTS,
		TOKEN_EXPIRED,
	}
	
	
	private IListener listener;
	private OAuthTokenStorage.TokenInfo tokenInfo;
	
	private SaveFile file;
	private String folderId;
	private boolean overwrite;
	
	/**
	 * Stays empty when FAIL comes from cancellation rather than an error.
	 */
	private String errorMsg = "";
	
	
	public UploadFileTask(SaveFile file, String folderId, OAuthTokenStorage.TokenInfo tokenInfo, boolean overwrite, IListener listener) {
		super();
		this.file = file;
		this.folderId = folderId;
		this.tokenInfo = tokenInfo;
		this.overwrite = overwrite;
		this.listener = listener;
	}
	
	
    @Override
    protected void onPreExecute(){
        if(listener != null){
            listener.onPreExecute(file);
        }
	}
    
    
    @Override
    protected ExecutionResult doInBackground(Void... params) {
    	String name = file.getName();
    	
    	// Delete it first
        if(overwrite){
        	// Only a 401 from the delete is acted on. A null or failed delete response still goes
        	// on to the upload.
        	NitrogenFileResponse deleteOpResult = NitrogenUtils.deleteCloudFile(tokenInfo, folderId, name);
        	if(deleteOpResult != null){
        		// Handle refresh token
        		if(deleteOpResult.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
        			return ExecutionResult.TOKEN_EXPIRED; 
        		}
        	}
            if(isCancelled()){
                return ExecutionResult.FAIL;
            }
        }

        HttpsURLConnection connection = null;
        try {
			// The whole file is loaded into memory. The file name serves as both the part name and
			// the body's file name.
			ByteArrayBody byteArrayBody = new ByteArrayBody(FileHelper.fileToByteArray(file.getFile()), "application/xmodeler", name);
			FormBodyPart formBodyPart = new FormBodyPart(name, byteArrayBody);
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart(formBodyPart);
			
	        String methodType = "POST";

			// baseString includes the format=json query and is the exact URL string that the OAuth
			// signature is computed over.
			URL url = new URL(NitrogenUtils.getNitrogenFileServiceURL(folderId) + "?" + NitrogenUtils.makeQueryParam("format", "json"));		
			String baseString = url.toString();
			
			// Open connection
	        connection = (HttpsURLConnection) url.openConnection();

	        // Build OAuth signature extra params
	        Map<String,String> oauthExtraParams = new HashMap<String, String>();
	        // oauth_token is the only extra signature parameter. The token secret signs it below.
	        oauthExtraParams.put("oauth_token", tokenInfo.token);
	        
	        /**
	         * Configure the upload.
	         */
	        connection.setRequestMethod(methodType);
	        connection.setRequestProperty("Connection",
	                "Keep-Alive");
	        // The length comes from the entity because the body is written by hand to the output
	        // stream.
	        connection.setRequestProperty("Content-Length",    
	                Long.toString(multipartEntity.getContentLength()));
	        connection.setRequestProperty("authorization", 
	                OxygenUtils.getOAuthSignature(baseString, oauthExtraParams, methodType, tokenInfo.secret));
	        connection.setRequestProperty("x-ads-name",
	                file.getName());
	        // The entity's Content-Type carries the multipart boundary, which must match what
	        // writeTo writes.
	        connection.setRequestProperty(multipartEntity.getContentType().getName(),
	                multipartEntity.getContentType().getValue());
	        
	        /**
	         * Upload the file.
	         */
	        connection.setDoOutput(true);
	        // getOutputStream requires setDoOutput(true) first and sends the headers, so every
	        // request property must be set before this call.
	        OutputStream os = connection.getOutputStream();
	        multipartEntity.writeTo(os);
	        os.close();

            /**
             *  Connect and validate
             */
	        connection.connect();

	        // The body has already been sent here, so a cancelled upload may still exist on the
	        // server even though FAIL is returned.
	        if(isCancelled()){
                return ExecutionResult.FAIL;
            }

            ExecutionResult result = ExecutionResult.FAIL;
                
	        // Example: 200 gives SUCCESS, 400 gives FILE_ALREADY_EXISTS, and 500 gives FAIL with
	        // "Unknown Error. Http Status Code: 500".
	        switch(connection.getResponseCode()){
	        	case HttpURLConnection.HTTP_OK:
	            	result = ExecutionResult.SUCCESS;
	            	break;
	        	case HttpURLConnection.HTTP_BAD_REQUEST:
                    result = ExecutionResult.FILE_ALREADY_EXISTS;
                    break;
	            default:
	            	errorMsg = "Unknown Error. Http Status Code: " + connection.getResponseCode();
	            	Logger.error(errorMsg);
	            	break;
	        }
	        
			return result;
		} catch (Exception e) {
			// Any exception, including a failed cast of a non-HTTPS connection, ends here and
			// falls through to FAIL.
			errorMsg = "Error Uploading files to Nitrogen.";
			Logger.error(errorMsg, e);
		} finally {
			// Release the connection
            if(connection != null){
                // Runs after the return inside the try as well, so the connection is released on
                // every path.
                connection.disconnect();
            }
		}
        
    	return ExecutionResult.FAIL;
    }
    
    @Override
    public void onPostExecute(ExecutionResult resultCode) {
        // Broadcast result
        if(listener != null){
            // AsyncTask does not call this for a cancelled task, so cancelled uploads reach no
            // callback.
            switch (resultCode) {
                case SUCCESS:
                    listener.onComplete(file);
                    break;
                case FAIL:
                    listener.onUnknownError(file, errorMsg);
                    break;
                case FILE_ALREADY_EXISTS:
                    listener.onFileAlreadyExists(file);
                    break;
                case TOKEN_EXPIRED:
                    listener.onTokenExpired(file);
                    break;
            }
        }
	}

}
