package com.evrinex.formIt.nitorgen.model;

import com.evrinex.formIt.oxygen.OxygenUtils;
import com.evrinex.formIt.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Represents Nitrogen responses for Files API. Consolidates parsing/retrieval of files from original Nitrogen response.
 * Abstracts file vs folders to a cleaner/simpler NitrogenFile object
 */
public class NitrogenFileResponse {

    /** Stores parsed files result from Nitrogen **/
    private ArrayList<NitrogenFile> files;
    /** Stores parsed folders result from Nitrogen **/
    private ArrayList<NitrogenFile> folders;
    /** Stores http response status code **/
    private int statusCode = 0;

    /**
     * Private Constructor to avoid instantiation outside the class
     */
    private NitrogenFileResponse() {
    }

    /**
     * Parses a HTTPResponse into a Nitrogen Model object
     *
     * @param httpResponse
     * @return {@link NitrogenFileResponse}
     */
    public static NitrogenFileResponse parse(HttpsURLConnection httpResponse) throws IOException {
        // The status code is read before the body, so it is set even when the JSON below fails to
        // parse.
        NitrogenFileResponse responseObj = new NitrogenFileResponse();
        responseObj.statusCode = httpResponse.getResponseCode();

        String responseBody = OxygenUtils.readResponseBody(httpResponse);
        /* Extract the interesting stuff */
        try {
            JsonParser jsonParser = new JsonParser();
            // If parsing throws JsonParseException, or the body is no JSON object, both lists stay
            // null and the response is still returned with its status code.
            JsonObject responseJson = jsonParser.parse(responseBody).getAsJsonObject();
            Gson parser = new Gson();

            // Without a "Files" key, files stays null rather than empty, so callers must check for
            // null.
            if(responseJson.has("Files")) {
                JsonObject fileWrapper = responseJson.get("Files").getAsJsonObject();
                // "File" may be an array or a single object; both forms end up as a list, so
                // callers need not tell them apart.
                if(fileWrapper.get("File").isJsonArray()) {
                    // Multiple files mode, parse to ArrayList
                    JsonArray filesToParse = fileWrapper.get("File").getAsJsonArray();
                    Type fileArrayType = new TypeToken<List<NitrogenFile>>() {
                    }.getType();
                    responseObj.files = parser.fromJson(filesToParse, fileArrayType);
                } else {
                    // Single file mode
                    responseObj.files = new ArrayList<NitrogenFile>();
                    responseObj.files.add(parser.fromJson(fileWrapper.get("File"), NitrogenFile.class));
                }
            }

            // Same rules as Files: an array or a single object gives a list, and a missing
            // "Folders" key leaves folders null.
            if(responseJson.has("Folders")) {
                JsonObject folderWrapper = responseJson.get("Folders").getAsJsonObject();
                if(folderWrapper.get("Folder").isJsonArray()) {
                    // Multiple folder mode, parse to ArrayList
                    JsonArray folderToParse = folderWrapper.get("Folder").getAsJsonArray();
                    Type folderArrayType = new TypeToken<List<NitrogenFile>>() {
                    }.getType();
                    responseObj.folders = parser.fromJson(folderToParse, folderArrayType);
                } else {
                    responseObj.folders = new ArrayList<NitrogenFile>();
                    responseObj.folders.add(parser.fromJson(folderWrapper.get("Folder"), NitrogenFile.class));
                }
            }

        } catch (JsonParseException | IllegalStateException e) {
            // The error is logged and not rethrown; the caller gets a partly filled or empty
            // response.
            Logger.error("Error parsing JSON. JSON:" + responseBody, e);
        }
        return responseObj;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only an exact 200 counts; other 2xx codes report failure.
     */
    public boolean operationSucceeded() {
        return statusCode == HttpsURLConnection.HTTP_OK;
    }

    /**
     * Matching ignores case and returns the first match. Returns null when there is no match or no
     * files were parsed.
     */
    public NitrogenFile findFileByName(String fileName) {
        NitrogenFile file = null;
        if(files != null) {
            for(NitrogenFile f : files) {
                if(f.getName().equalsIgnoreCase(fileName)) {
                    file = f;
                    break;
                }
            }
        }
        return file;
    }

    /**
     * Matching ignores case and returns the first match. Returns null when there is no match or no
     * folders were parsed.
     */
    public NitrogenFile findFolderByName(String folderName) {
        NitrogenFile folder = null;
        if(folders != null) {
            for(NitrogenFile f : folders) {
                if(f.getName().equalsIgnoreCase(folderName)) {
                    folder = f;
                    break;
                }
            }
        }
        return folder;
    }

    public ArrayList<NitrogenFile> getFiles() {
        return files;
    }

    public ArrayList<NitrogenFile> getFolders() {
        return folders;
    }

}
