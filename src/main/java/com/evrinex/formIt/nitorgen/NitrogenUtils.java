/*
 * Wraps a cloud storage REST service: listing a folder's contents, optionally filtered by name,
 * creating a folder, uploading, renaming, deleting and fetching files, uploading a preview image,
 * and queuing downloads through Android's DownloadManager. Most requests are built the same way. A
 * URL is formed from one of three base service URLs, a folder or file id and a "format=json"
 * query. An "authorization" header is added, which OxygenUtils signs over the full URL string, the
 * HTTP method, the token and its secret. Then the request is sent, the response parsed, and the
 * connection disconnected in a finally block. Upload, rename and delete first look the file up by
 * exact name with findCloudFilesFilterByName and then act on the id of the first match. The
 * request methods catch and log their errors, so callers receive null, a lookup response or an
 * empty metadata object instead of an exception.
 */
package com.evrinex.formIt.nitorgen;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evrinex.FormitApp;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFileMetaData;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.oxygen.OxygenUtils;
import com.evrinex.formIt.storage.OAuthTokenStorage.TokenInfo;
import com.evrinex.formIt.storage.SaveFile;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.FileHelper;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Only static helpers; the sole mutable state is the static mime type field, and every request
 * opens and disconnects its own connection.
 */
public class NitrogenUtils {
    
    // keys for Nitrogen REST calls
    public static final String FILTER_PARAM = "filter";
    /**
     * Used in two roles: as a request header that carries a name on create, upload and rename, and
     * as the field name inside a filter expression, e.g. "x-ads-name='FormIt'".
     */
    public static final String NAME_PARAM = "x-ads-name";

    /**
     * Filter operators are spliced between the field name and the quoted value when a filter query
     * is built.
     */
    public enum FILTER_OPERATOR {
        CONTAINS_CASE_INSENSITIVE("*"),
        CONTAINS_CASE_SENSITIVE("*="),
        EQUALS("=");

        private String value;
        FILTER_OPERATOR(String value) {
            this.value = value;
        }

        /**
         * Returns the symbol, not the constant name, so string concatenation such as
         * NAME_PARAM+option yields "x-ads-name*=" for CONTAINS_CASE_SENSITIVE.
         */
        public String toString() {
            return value;
        }
    }

    /**
     * Wraps the value in single quotes for the filter syntax, e.g. axm becomes 'axm'; the value
     * itself is passed through unchanged.
     */
    public static String formatFilterValue(String value) {
        return "'"+value+"'";
    }

    /**
     * Encodes key and value separately, so '=', quotes and spaces inside the value can't split the
     * query: ("filter", "x-ads-name='a b'") gives "filter=x-ads-name%3D%27a+b%27". If encoding
     * throws, the error is logged and an empty string is returned.
     */
    public static String makeQueryParam(final String key, final String val) {
        String s = "";
        String charset = "UTF-8";
        try{
            s = URLEncoder.encode(key, charset) + "=" + URLEncoder.encode(val, charset);
        }catch (Exception e){
            Logger.error(e.toString());
        }
        return s;
    }

    /**
     * Loads the whole file into one byte array and writes it to the connection's output stream,
     * returning false on any exception. The stream is left open; uploadFile closes it to finish
     * the request body.
     */
    public static boolean sendFile(File file, HttpsURLConnection conn){
        boolean success = true;
        try{
            int length = (int)file.length();
            byte[] bytes = new byte[length];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes);
            buf.close();

            // getOutputStream needs setDoOutput(true) on the connection, which the caller sets
            // before connecting.
            OutputStream out = conn.getOutputStream();
            out.write(bytes);

        }catch(Exception e){
            success = false;
            Logger.error("Error sending file: "+e);
        }
        return success;
    }


    /**
     * Sets the method and the signed header together so the method sent matches the one that was
     * signed. It must run before connect(), because HttpURLConnection rejects request properties
     * once connected. The full URL, query included, is what gets signed.
     */
    public static void setOAuthToken(HttpsURLConnection httpsClient, TokenInfo tokenInfo, String method, URL url) throws Exception
    {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("oauth_token", tokenInfo.token);
        httpsClient.setRequestMethod(method);
        httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(url.toString(), paramMap, method, tokenInfo.secret));
    }

    /**
     * Content-Length is set by hand from the given length, so it has to equal the number of body
     * bytes actually written.
     */
    public static void setFileUploadHeader(HttpsURLConnection httpsClient, String name, long fileContentLength)
    {
        httpsClient.setRequestProperty("Connection", "Keep-Alive");
        httpsClient.setRequestProperty("Content-Length", Long.toString(fileContentLength));
        httpsClient.setRequestProperty(NAME_PARAM, name);
    }

    /**
     * Uploads a local save file into the given folder. It first looks up an existing file with the
     * same exact name. A 401 on that lookup ends the upload and returns the lookup response. A
     * match is overwritten with a raw PUT to its file id; otherwise a multipart POST creates a new
     * file. On success the first file entry of the reply supplies the file and version ids used to
     * upload a preview image. The parsed upload response is returned, or null if an error happens
     * before parsing.
     */
    public static NitrogenFileResponse uploadFile(SaveFile file, String saveFolderId, TokenInfo tokenInfo)
    {
        NitrogenFileResponse saveResponse = null;
        HttpsURLConnection httpsClient = null;
        String fileName = file.getName();

        ArrayList<NitrogenFile> fileResults = null;
        NitrogenFileResponse response = findCloudFilesFilterByName(tokenInfo, saveFolderId, fileName, FILTER_OPERATOR.EQUALS);

        // A null lookup result also passes this test, so a failed lookup falls through to the POST
        // path and creates a new file.
        if (response == null || response.getStatusCode() != HttpsURLConnection.HTTP_UNAUTHORIZED)
        {
            // Results are used only when the lookup did not return 400 and carries a file list; an
            // empty list is reset to null so it also selects the POST path.
            if (response != null && response.getStatusCode() != HttpsURLConnection.HTTP_BAD_REQUEST && response.getFiles() != null)
            {
                fileResults = response.getFiles();
                if (fileResults.size() == 0) fileResults = null;
            }

            try
            {
                URL url;
                if (fileResults != null)
                {
                    final String method = "PUT";
                    // Only the first match is overwritten; any further files with the same name
                    // are left alone.
                    String fileId = fileResults.get(0).getId();
                    String parms = NitrogenUtils.makeQueryParam("format", "json");

                    // Example: folder "abc" and file "f1" give NITROGEN_FILE_SERVICE_URL +
                    // "/folder/abc/file/f1?format=json".
                    url = new URL(NitrogenUtils.getNitrogenFileServiceURL(saveFolderId)+"/file/"+fileId+"?"+parms);
                    httpsClient = (HttpsURLConnection)url.openConnection();

                    httpsClient.setRequestMethod(method);
                    httpsClient.setRequestProperty("Content-Type", formItMimeType);
                    // The length comes from the file on disk, which is the same byte count
                    // sendFile writes.
                    setFileUploadHeader(httpsClient, file.getName(), file.getFile().length());
                    setOAuthToken(httpsClient, tokenInfo, method, url);
                    httpsClient.setDoOutput(true);
                    // The connection is opened before the body is written; every header has been
                    // set above, since none can be added afterwards.
                    httpsClient.connect();

                    if (!sendFile(file.getFile(), httpsClient)) {
                        throw new Exception("Could not send file to "+url);
                    }
                    // Closing the output stream completes the request body so that the response
                    // can be read below.
                    httpsClient.getOutputStream().close();
                }
                else
                {
                    final String method = "POST";

                    // The whole file is read into memory and sent as a single multipart part named
                    // after the file, typed with formItMimeType.
                    ByteArrayBody data = new ByteArrayBody(FileHelper.fileToByteArray(file.getFile()), formItMimeType, fileName);

                    FormBodyPart fileChunk = new FormBodyPart(fileName, data);

                    MultipartEntity reqEntity = new MultipartEntity();
                    reqEntity.addPart(fileChunk);

                    String parms = NitrogenUtils.makeQueryParam("format", "json");
                    url = new URL(NitrogenUtils.getNitrogenFileServiceURL(saveFolderId)+ "?" + parms);
                    httpsClient = (HttpsURLConnection) url.openConnection();

                    httpsClient.setRequestMethod(method);
                    // Uses the entity's length, which includes the multipart boundaries and part
                    // headers, not just the file size.
                    setFileUploadHeader(httpsClient, file.getName(), reqEntity.getContentLength());
                    // Copies the entity's Content-Type, which carries the boundary string the
                    // server needs to split the parts.
                    httpsClient.setRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
                    setOAuthToken(httpsClient, tokenInfo, method, url);
                    httpsClient.setDoOutput(true);

                    httpsClient.connect();

                    OutputStream os = httpsClient.getOutputStream();
                    reqEntity.writeTo(os);
                    os.close();
                }

                // Parsing and the response code below both read the same finished exchange.
                saveResponse = NitrogenFileResponse.parse(httpsClient);

                // Status 200 and 400 are handled alike here: both read the first file entry of the
                // parsed reply. If that reply holds no entry, the lookup throws and the catch
                // below logs it.
                switch (httpsClient.getResponseCode()) {
                    case HttpsURLConnection.HTTP_OK:
                    case HttpsURLConnection.HTTP_BAD_REQUEST:
                    {
                        String saveFileId = saveResponse.getFiles().get(0).getId();
                        String versionId = saveResponse.getFiles().get(0).getVersionId();

                        //upload preview image
                        uploadPreviewImage(file.getAbsPath(), saveFileId, saveFolderId, versionId, tokenInfo);
                        break;
                    }
                    default:
                        Logger.error("Unknown Error. Http Status Code: " + httpsClient.getResponseCode());
                        break;
                }
            }
            catch (Exception e)
            {
                // saveResponse keeps whatever had been parsed before the error, which may still be
                // null.
                Logger.error("Error Uploading files to Nitrogen.", e);
            }
            finally
            {
                // Disconnecting here covers the PUT path, the POST path and the error path alike.
                if (httpsClient != null)
                {
                    httpsClient.disconnect();
                }
            }
        }
        else
        {
            // unauthorized: hand the lookup response back to the caller
            saveResponse = response;
        }

        return saveResponse;
    }

    /**
     * Posts a PNG preview of a saved model to the preview URL of one file version. The image bytes
     * are rendered by the native core from the local file path. Errors, including any status of
     * 400 or above, are only logged, so a failed preview never changes the result of the save.
     */
    public static void uploadPreviewImage(String saveFileNameFullPath, String saveFileId, String saveFolderId, String versionId, TokenInfo tokenInfo)
    {
        HttpsURLConnection httpsClient = null;
        try
        {
            final String imageMimeType = "image/png";
            final String previewFileName = "XMPreviewFile.png";

            // The native call receives the absolute local path, so the saved file must still exist
            // on disk at this point.
            ByteArrayBody data = new ByteArrayBody(FormItCore.inst().nativeGetPreviewImage(saveFileNameFullPath),
                    imageMimeType, previewFileName);

            FormBodyPart fileChunk = new FormBodyPart(previewFileName, data);

            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart(fileChunk);

            String parms = NitrogenUtils.makeQueryParam("format", "json");
            URL url = new URL(NitrogenUtils.getPreviewImageFileServiceURL(saveFolderId, saveFileId, versionId) + "?" + parms);
            httpsClient = (HttpsURLConnection)url.openConnection();
            // This exact string is signed below, so it must match the URL the connection was
            // opened with.
            String urlStr = url.toString();

            httpsClient.setRequestProperty("Connection", "Keep-Alive");
            // Length of the whole multipart entity, boundaries included, as in the POST upload
            // path.
            httpsClient.setRequestProperty("Content-Length", Long.toString(reqEntity.getContentLength()));
            httpsClient.setRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            httpsClient.setRequestMethod("POST");
            // Same signing as setOAuthToken, written out inline, with method and signature both
            // set to POST.
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, "POST", tokenInfo.secret));
            httpsClient.setDoOutput(true);

            httpsClient.connect();

            OutputStream os = httpsClient.getOutputStream();
            reqEntity.writeTo(os);
            os.close();

            int responseCode = httpsClient.getResponseCode();
            // Turns 4xx and 5xx replies into an exception so that they are reported through the
            // single catch below.
            if (responseCode >= 400) {
                throw new Exception("Server returned error code "+Integer.toString(responseCode));
            }

        }
        catch (Exception e)
        {
            Logger.error("Error Uploading preview files to Nitrogen: ",e);
        }
        finally
        {
            if (httpsClient != null) {
                httpsClient.disconnect();
            }
        }
    }

    /**
     * Returns true only while the download with this id is pending, running or paused. The status
     * flags are ORed because setFilterByStatus takes a bitmask. Finished, failed or unknown ids
     * match no row and give false. The cursor is closed before returning.
     */
    public static boolean isAlreadyDownloading(long id){
        DownloadManager dm = (DownloadManager) FormitApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED).setFilterById(id);
        Cursor c = dm.query(query);
        boolean downloading = c.getCount() > 0;
        c.close();
        return downloading;
    }

    /**
     * Queues a download of the given uri over Wi-Fi or mobile data, not while roaming, with a
     * visible notification titled by the file name. The returned id can be passed to
     * isAlreadyDownloading. If signing throws, -1 is returned and nothing is queued.
     */
    public static long queueDownload(NitrogenFile file,Uri uri, TokenInfo tokenInfo){
        DownloadManager dm = (DownloadManager) FormitApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setTitle(file.getName());
        Map<String, String> headers = new HashMap<>();
        // This map feeds only the signature; the token reaches the server inside the signed
        // "authorization" header, not as a header of its own.
        headers.put("oauth_token", tokenInfo.token);
        try{
            // Signed as GET because DownloadManager fetches the uri with a GET request.
            String signature = OxygenUtils.getOAuthSignature(uri.toString(), headers, "GET", tokenInfo.secret);
            request.addRequestHeader("authorization", signature);
        }catch(GeneralSecurityException ex){
            Logger.error("Error forming download signature for "+uri.toString());
            return -1;
        }
        return dm.enqueue(request);
    }

    /**
     * Folder URLs serve listing, filtering and folder creation; file URLs address file content;
     * the translation URL receives preview images.
     */
    private static final String NITROGEN_FOLDER_SERVICE_URL = Config.NITROGEN_URL+"/storage/folders/v1/user/@me/service/my";
    private static final String NITROGEN_FILE_SERVICE_URL = Config.NITROGEN_URL+"/storage/files/v1/user/@me/service/my";
    private static final String NITROGEN_PREVIEW_URL = Config.NITROGEN_URL+"/storage/translation/v1/user/@me/service/my";
    /**
     * Content type for uploaded save files, used by both the PUT and the POST path of uploadFile.
     */
    private static String formItMimeType = "application/formit";

    public static String getNitrogenFolderServiceURL(String parentFolderId)
    {
        return parentFolderId == null ? NITROGEN_FOLDER_SERVICE_URL+"/folder/@root" : NITROGEN_FOLDER_SERVICE_URL+"/folder/"+parentFolderId;
    }

    /**
     * Same null-to-root rule as the folder URL, but built on the file service base.
     */
    public static String getNitrogenFileServiceURL(String parentFolderId)
    {
        return parentFolderId == null ? NITROGEN_FILE_SERVICE_URL+"/folder/@root" : NITROGEN_FILE_SERVICE_URL+"/folder/"+parentFolderId;
    }

    public static String getPreviewImageFileServiceURL(String parentFolderId, String saveFileId, String versionId)
    {
        return parentFolderId == null ?
                NITROGEN_PREVIEW_URL+"/folder/@root/file/"+saveFileId+"/versions/"+versionId+"/XMPreviewFile.png"
                : NITROGEN_PREVIEW_URL+"/folder/"+parentFolderId+"/file/"+saveFileId+"/versions/"+versionId+"/XMPreviewFile.png";
    }

    /*
    Consider changing NitrogenFileResponse to NitrogenResponse. it is a generic error-handling response
    for creating folders, files etc.
     */
    public static NitrogenFileResponse createCloudFolder(TokenInfo tokenInfo, String parentFolderId, String folderName)
    {
        HttpsURLConnection httpsClient = null;
        NitrogenFileResponse response = null;

        try
        {
            // Creates a folder by POSTing to the parent's folder URL with the new name in the name
            // header and no body.
            String parms = NitrogenUtils.makeQueryParam("format","json");
            URL url = new URL(getNitrogenFolderServiceURL(parentFolderId)+"?"+parms);
            httpsClient = (HttpsURLConnection)url.openConnection();
            String urlString = url.toString();

            String method = "POST";
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            httpsClient.setRequestMethod(method);
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlString, paramMap, method, tokenInfo.secret));
            httpsClient.setRequestProperty(NAME_PARAM, folderName);

            // No output is enabled, so the request goes out without a body.
            httpsClient.connect();
            response = NitrogenFileResponse.parse(httpsClient);
            switch (response.getStatusCode()) {
                case HttpsURLConnection.HTTP_OK:
                {
                    break;
                }
                // A 400 is logged as an existing folder, but the response is still returned so the
                // caller can check its status.
                case HttpsURLConnection.HTTP_BAD_REQUEST:
                {
                    Logger.error("Folder already exists: "+getNitrogenFolderServiceURL(parentFolderId)+"/"+folderName);
                    break;
                }
                default:
                {
                    Logger.error("Unknown Error Creating Folder. Http Status Code: "+httpsClient.getResponseCode());
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Error Creating Folder in Nitrogen.", e);
        }
        finally
        {
            if (httpsClient != null)
            {
                httpsClient.disconnect();
            }
        }

        // Null only when an error occurs before the response is parsed.
        return response;
    }

    /**
     * Deletes the first file in the folder whose name matches exactly. When no match is found, a
     * warning is logged and the lookup response is returned unchanged.
     */
    public static NitrogenFileResponse deleteCloudFile(TokenInfo tokenInfo, String parentFolderId, String existingFileName)
    {
        NitrogenFileResponse response = null;
        HttpsURLConnection httpsClient = null;

        response = findCloudFilesFilterByName(tokenInfo, parentFolderId, existingFileName, FILTER_OPERATOR.EQUALS);
        // Same guard as the update path of uploadFile: the lookup must exist, must not be a 400
        // and must carry a file list.
        if (response != null && response.getStatusCode() != HttpsURLConnection.HTTP_BAD_REQUEST && response.getFiles() != null)
        {
            ArrayList<NitrogenFile> fileResults = response.getFiles();

            try
            {
                String fileId = fileResults.get(0).getId();
                String parms = NitrogenUtils.makeQueryParam("format", "json");
                URL url = new URL(getNitrogenFileServiceURL(parentFolderId)+"/file/"+fileId+"?"+parms);
                httpsClient = (HttpsURLConnection)url.openConnection();
                String urlStr = url.toString();

                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("oauth_token", tokenInfo.token);

                httpsClient.setRequestMethod("DELETE");
                httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, "DELETE", tokenInfo.secret));

                // No connect() is called; HttpURLConnection sends the request implicitly the first
                // time the response is read.
                response = NitrogenFileResponse.parse(httpsClient);
                switch (httpsClient.getResponseCode()) {
                    case HttpsURLConnection.HTTP_OK:
                    {
                        break;
                    }
                    default:
                    {
                        Logger.error("Unknown Error Deleting file "+existingFileName+". Http Status Code: "+httpsClient.getResponseCode());
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error("Error Deleting file in Nitrogen.", e);
            }
            finally
            {
                if (httpsClient != null)
                {
                    httpsClient.disconnect();
                }
            }
        }
        else
        {
            // Prints the text "null" when the file sits at the root.
            String parentFolderIdStr = parentFolderId != null ? parentFolderId : "null";
            Logger.warning("Warning: trying to delete non-existent file in Nitrogen. File: "+existingFileName+" ParentFolderId:"+parentFolderIdStr);
        }

        // If an error happens before the DELETE response is parsed, response still holds the
        // lookup result from above and that is what gets returned.
        return response;
    }

    /**
     * Lists the folder's contents filtered by name with the given operator and returns the parsed
     * response whatever its status, or null if an error occurs first. A null folder id searches
     * the root.
     */
    public static NitrogenFileResponse findCloudFilesFilterByName(TokenInfo tokenInfo, String parentFolderId, String fileToFind, FILTER_OPERATOR option)
    {
        NitrogenFileResponse response = null;

        HttpsURLConnection httpsClient = null;
        try
        {
            String method = "GET";

            // Example: fileToFind "FormIt" with EQUALS gives
            // "filter=x-ads-name%3D%27FormIt%27&format=json".
            String parms =
                    makeQueryParam(FILTER_PARAM, NAME_PARAM+option+formatFilterValue(fileToFind))
                    + "&"
                    + makeQueryParam("format", "json");

            // The folder URL is used because the filter is applied to a folder listing, not to a
            // single file.
            URL url = new URL(getNitrogenFolderServiceURL(parentFolderId)+ "?"+ parms);
            httpsClient = (HttpsURLConnection) url.openConnection();
            String urlStr = url.toString();

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            httpsClient.setRequestMethod(method);
            //enable compression
            httpsClient.setRequestProperty("x-ads-gzip", "true");
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, method, tokenInfo.secret));
            httpsClient.connect();

            response = NitrogenFileResponse.parse(httpsClient);
            switch (response.getStatusCode())
            {
                case HttpsURLConnection.HTTP_OK:
                {
                    break;
                }
                default:
                {
                    Logger.error("Unknown Error getting Files by Name. Http Status Code: "+httpsClient.getResponseCode());
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Error getting Files by Name from Nitrogen.", e);
        }
        finally
        {
            if (httpsClient != null)
            {
                httpsClient.disconnect();
            }
        }
        return response;
    }

    /**
     * Runs the same filtered listing but parses the body itself with Gson, mapping the object
     * under "Files" → "File" onto NitrogenFileMetaData. The empty object created first is returned
     * when the reply has no "Files" key or when parsing or the request fails.
     */
    public static NitrogenFileMetaData getFileMetadataFromCloud(TokenInfo tokenInfo, String parentFolderId, String fileToFind, FILTER_OPERATOR option){
        NitrogenFileMetaData resultFile = new NitrogenFileMetaData();
        HttpsURLConnection httpsClient = null;
        try {
            // The method is only signed, never set; HttpURLConnection defaults to GET, which
            // matches the signature.
            String method = "GET";

            String parms =
                    makeQueryParam(FILTER_PARAM, NAME_PARAM+option+formatFilterValue(fileToFind))
                    + "&"
                    + makeQueryParam("format", "json");

            URL url = new URL(getNitrogenFolderServiceURL(parentFolderId)+ "?"+ parms);
            httpsClient = (HttpsURLConnection) url.openConnection();
            String urlStr = url.toString();

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            //enable compression
            httpsClient.setRequestProperty("x-ads-gzip", "true");
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, method, tokenInfo.secret));
            httpsClient.connect();

            String httpBody = OxygenUtils.readResponseBody(httpsClient);
            JsonObject json = new JsonParser().parse(httpBody).getAsJsonObject();
            Gson parser = new Gson();

            if (json.has("Files")) {
                JsonObject filesObject = json.get("Files").getAsJsonObject();
                // "File" is read as a single object; when it holds some other JSON shape, Gson
                // throws a JsonParseException subtype, which the first catch handles.
                resultFile = parser.fromJson(filesObject.get("File"), NitrogenFileMetaData.class);
            }
        }catch(JsonParseException e){
            Logger.error("Error parsing JSON. JSON:"+e);
        }
        catch (Exception e)
        {
            Logger.error("Error getting Files by Name from Nitrogen.", e);
        }
        finally
        {
            if (httpsClient != null)
            {
                httpsClient.disconnect();
            }
        }
        return resultFile;
    }


    /**
     * Finds the "FormIt" folder at the root and creates it there if the lookup succeeded but
     * returned no folders. The result is the lookup response when the folder exists or the lookup
     * failed (including 401), the creation response when it was created, and null when the lookup
     * threw.
     */
    public static NitrogenFileResponse getSaveFolderOrCreateOne(TokenInfo tokenInfo)
    {
        String cloudSaveFolderName = "FormIt";
        NitrogenFileResponse saveFolderResponse = findCloudFilesFilterByName(tokenInfo, null, cloudSaveFolderName, FILTER_OPERATOR.EQUALS);

        if (saveFolderResponse != null && saveFolderResponse.getStatusCode() != HttpsURLConnection.HTTP_UNAUTHORIZED)
        {
            // Creation is attempted only after a lookup that succeeded, so a failed lookup never
            // triggers creating a duplicate folder.
            if (saveFolderResponse.operationSucceeded())
            {
                ArrayList<NitrogenFile> saveFolders = saveFolderResponse.getFolders();

                if (saveFolders == null || saveFolders.size() <= 0)
                {
                    saveFolderResponse = createCloudFolder(tokenInfo, null, cloudSaveFolderName);
                }
            }
        }

        return saveFolderResponse;
    }

    /**
     * Renames the first exact-name match by PUTting to its file id with the new name in the name
     * header. The rename response is returned when a match was found, or the lookup response when
     * none was.
     */
    public static NitrogenFileResponse renameCloudFile(TokenInfo tokenInfo, String parentFolderId, String existingFileName, String newFileName)
    {
        NitrogenFileResponse response = null;
        HttpsURLConnection httpsClient = null;

        NitrogenFileResponse nitrogenFiles = NitrogenUtils.findCloudFilesFilterByName(tokenInfo, parentFolderId, existingFileName, FILTER_OPERATOR.EQUALS);
        if (nitrogenFiles != null && nitrogenFiles.getStatusCode() != HttpsURLConnection.HTTP_BAD_REQUEST && nitrogenFiles.getFiles() != null)
        {
            ArrayList<NitrogenFile> fileResults = nitrogenFiles.getFiles();

            try
            {
                String method = "PUT";
                String enc = "UTF-8";

                String fileId = fileResults.get(0).getId();
                String parms = NitrogenUtils.makeQueryParam("format", "json");

                URL url = new URL(getNitrogenFileServiceURL(parentFolderId)+"/file/"+fileId+"?"+parms);
                httpsClient = (HttpsURLConnection)url.openConnection();
                String urlStr = url.toString();

                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("oauth_token", tokenInfo.token);

                httpsClient.setRequestMethod(method);

                httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, method, tokenInfo.secret));
                // Here the new name is URL-encoded with UTF-8 before going into the header, unlike
                // the plain names sent on upload and folder creation.
                httpsClient.setRequestProperty(NitrogenUtils.NAME_PARAM, URLEncoder.encode(newFileName,enc));

                httpsClient.connect();

                response = NitrogenFileResponse.parse(httpsClient);
                switch (response.getStatusCode())
                {
                    case HttpsURLConnection.HTTP_OK:
                    {
                        break;
                    }
                    default:
                    {
                        Logger.error("Unknown Error Renaming file "+existingFileName+" to "+newFileName+". Http Status Code: "+httpsClient.getResponseCode());
                        break;
                    }
                }

            }
            catch (Exception e)
            {
                Logger.error("Error Renaming file "+existingFileName+" to "+newFileName+" in Nitrogen.", e);
            }
            finally
            {
                if (httpsClient != null)
                {
                    httpsClient.disconnect();
                }
            }

            // After a match, the rename response replaces the lookup result; it stays null if an
            // error happens before parsing.
            nitrogenFiles = response;
        }
        else
        {
            String parentFolderIdStr = parentFolderId != null ? parentFolderId : "null";
            Logger.warning("Warning: Trying to rename non-existent file in Nitrogen. "+
                    "oldFileName: "+existingFileName+" newFileName: "+newFileName+" ParentFolderId:"+parentFolderIdStr);
        }
        return nitrogenFiles;
    }

    /**
     * Lists the save folder filtered to names containing "axm", ignoring case, and returns the
     * parsed response, or null on error.
     */
    public static NitrogenFileResponse getCloudSaveFiles(TokenInfo tokenInfo, String saveFolderId)
    {
        NitrogenFileResponse responseFiles = null;

        HttpsURLConnection httpsClient = null;

        try
        {
            String method = "GET";
            // Example of the built query: "filter=x-ads-name*%27axm%27&format=json"; URLEncoder
            // leaves the '*' operator as it is.
            String parms = NitrogenUtils.makeQueryParam(NitrogenUtils.FILTER_PARAM, NitrogenUtils.NAME_PARAM+ NitrogenUtils.FILTER_OPERATOR.CONTAINS_CASE_INSENSITIVE+ NitrogenUtils.formatFilterValue("axm")) + "&"
                    +NitrogenUtils.makeQueryParam("format", "json");
            URL url = new URL(NitrogenUtils.getNitrogenFolderServiceURL(saveFolderId)+ "?"+ parms);
            httpsClient = (HttpsURLConnection) url.openConnection();
            String urlStr = url.toString();

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            httpsClient.setRequestMethod(method);
            //enable compression
            httpsClient.setRequestProperty("x-ads-gzip", "true");
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, method, tokenInfo.secret));
            httpsClient.connect();

            responseFiles = NitrogenFileResponse.parse(httpsClient);
            switch (responseFiles.getStatusCode()) {
                case HttpsURLConnection.HTTP_OK: {
                    break;
                }
                default: {
                    Logger.error("Unknown Error getting Cloud Save Files. Http Status Code: " + httpsClient.getResponseCode());
                    break;
                }
            }

        }
        catch (Exception e)
        {
            Logger.error("Error getting Cloud Save Files from Nitrogen", e);
        }
        finally
        {
            if (httpsClient != null)
            {
                httpsClient.disconnect();
            }
        }

        return responseFiles;
    }

    /**
     * Downloads one file's content by id to a fixed temp path and returns that File, or null if
     * the request or the copy throws.
     */
    public static File getFileFromCloud(TokenInfo tokenInfo, String saveFolderId, String fileId){
        HttpsURLConnection httpsClient = null;
        try {
            String method = "GET";
            String parms =  NitrogenUtils.makeQueryParam("format", "json");
            URL url = new URL(NitrogenUtils.getNitrogenFileServiceURL(saveFolderId)+"/file/"+fileId+"?"+ parms);
            httpsClient = (HttpsURLConnection) url.openConnection();
            String urlStr = url.toString();

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            httpsClient.setRequestMethod(method);
            //enable compression
            httpsClient.setRequestProperty("x-ads-gzip", "true");
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, method, tokenInfo.secret));
            httpsClient.connect();

            // stream the response body to a temp file on disk
            File f = new File(Config.SAVE_FILE_LOCATION+"/temp.obj");
            // copyStream closes both streams, also on an error.
            IOUtils.copyStream(httpsClient.getInputStream(), new FileOutputStream(f));

            return f;
        }catch(Exception e){
            Logger.error("Error getting obj file from cloud",e);
        } finally{
            if (httpsClient != null){
                httpsClient.disconnect();
            }
        }
        return null;
    }

    /**
     * Lists a folder's full contents without a filter; a null folder id lists the root. Returns
     * the parsed response whatever its status, or null if an error occurs first.
     */
    public static NitrogenFileResponse getFilesFromCloud(TokenInfo tokenInfo, String folderId){
        NitrogenFileResponse responseFiles = null;

        HttpsURLConnection httpsClient = null;

        try
        {
            String method = "GET";
            String parms =  NitrogenUtils.makeQueryParam("format", "json");
            URL url = new URL(NitrogenUtils.getNitrogenFolderServiceURL(folderId) + "?" + parms);
            httpsClient = (HttpsURLConnection) url.openConnection();
            String urlStr = url.toString();

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("oauth_token", tokenInfo.token);

            httpsClient.setRequestMethod(method);
            //enable compression
            httpsClient.setRequestProperty("x-ads-gzip", "true");
            httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(urlStr, paramMap, method, tokenInfo.secret));
            httpsClient.connect();

            responseFiles = NitrogenFileResponse.parse(httpsClient);
            switch (responseFiles.getStatusCode()) {
                case HttpsURLConnection.HTTP_OK:
                {
                    break;
                }
                default:
                {
                    Logger.error("Unknown Error getting Cloud Save Files. Http Status Code: "+httpsClient.getResponseCode());
                    break;
                }
            }

        }
        catch (Exception e)
        {
            Logger.error("Error getting Cloud Save Files from Nitrogen", e);
        }
        finally
        {
            if (httpsClient != null)
            {
                httpsClient.disconnect();
            }
        }

        return responseFiles;
    }
}
