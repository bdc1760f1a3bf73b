/*
 * Fetches and parses the signed-in user's profile. createHttpRequest builds the profile URL, signs
 * it with an OAuth header made from the user token and secret, and opens the connection.
 * getUserProfile takes that connection, checks the status, optionally unwraps gzip, and passes the
 * body to parse. parse walks the JSON with a streaming reader and fills a UserProfile. Parse
 * errors are logged, not thrown, so a caller can get a profile that has only the fields read
 * before the error.
 */
package com.evrinex.formIt.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evrinex.formIt.core.UserProfile;
import com.evrinex.formIt.oxygen.OxygenUtils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("FieldCanBeLocal")
public class UserProfileUtils {

    // JSON elements
    private static final String USER_ID = "Id";
    private static final String USER_PROFILE = "Profile";
    private static final String USER_PROFILE_FIRSTNAME = "FirstName";
    private static final String USER_PROFILE_LASTNAME = "LastName";
    private static final String USER_PROPROFESSIONALINFO = "UserProfessionalInfo";
    private static final String USER_PROPROFESSIONALINFO_COMPANY = "Company";
    private static final String USER_PROPROFESSIONALINFO_JOBTITLE = "JobTitle";
    private static final String USER_EMAIL = "Email";
    private static final String USER_IMAGECOLLECTION = "ImageCollection";
    private static final String USER_IMAGECOLLECTION_SIZEX20 = "SizeX20";
    private static final String USER_IMAGECOLLECTION_SIZEX50 = "SizeX50";
    private static final String USER_IMAGECOLLECTION_SIZEX58 = "SizeX58";
    private static final String USER_IMAGECOLLECTION_SIZEX176 = "SizeX176";
    // Get UserProfile v1
    private static final String PATH = "/api/accounts/v1/user/@me";


    /**
     * Order matters here. The URL is made final, with the optional format query, before signing,
     * so the signature covers the exact URL requested. Both headers are set before connect(),
     * because a URLConnection rejects request properties once it is connected.
     */
    public static HttpsURLConnection createHttpRequest(String userToken, String secret) throws GeneralSecurityException, IOException {
        String url = getRequestUrl();
        // For any URL that does not contain this host, format=json is appended. For example, a URL
        // ending in /user/@me becomes /user/@me?format=json.
        if (!url.contains("https://mobile.api.evrinex.com")) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("format", "json").build().toString();
        }
        // The cast needs an https URL, since openConnection returns an HttpsURLConnection only for
        // that scheme; any other scheme fails here with ClassCastException.
        HttpsURLConnection httpURLConnection = (HttpsURLConnection) new URL(url).openConnection();
        httpURLConnection.setRequestProperty("x-ads-gzip", "true");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("oauth_token", userToken);
        // The signature is computed from the final URL, the token passed as the oauth_token
        // parameter, the GET method and the secret. The declared GeneralSecurityException comes
        // from this signing step.
        String header = OxygenUtils.getOAuthSignature(url, parameters, "GET", secret);
        httpURLConnection.setRequestProperty("authorization", header);
        httpURLConnection.connect();
        return httpURLConnection;
    }

	/**
	 * @return request Url for the Get Current UserProfile (V1) call
	 */
	public static String getRequestUrl() {
        return Config.OXYGEN_URL + PATH;
	}
	
    /**
     * Response specific exceptions
     */
    public static class HandlerException extends IOException {

        public HandlerException(String message) {
            super(message);
        }

        /**
         * The message goes to super and the cause is attached through initCause. This works
         * because super(message) leaves the cause unset, and initCause may be called only once.
         */
        public HandlerException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }

        @Override
        public String toString() {
            // Gives "message: cause" when a cause is present, otherwise the message alone. Unlike
            // the default Throwable.toString, the class name is left out.
            return getCause() != null ? getLocalizedMessage() + ": " + getCause() : getLocalizedMessage();
        }
    }

    /**
     * Expects a connection already opened, as createHttpRequest returns it. Any status other than
     * 200 raises HandlerException before the body is read.
     */
    public static UserProfile getUserProfile(HttpsURLConnection urlConnection) throws IOException {
        int status = urlConnection.getResponseCode();
        String contentEncoding = urlConnection.getHeaderField("Accept-Encoding");
        if (status != HttpURLConnection.HTTP_OK) {
            throw new HandlerException("Unexpected server response :" + urlConnection.getResponseMessage());
        }
        InputStream inputStream;
        // Gzip decoding is chosen whenever the response carries an Accept-Encoding header; the
        // header's value is never inspected.
        if (contentEncoding != null) {
            inputStream = new GZIPInputStream(urlConnection.getInputStream());
        } else {
            inputStream = urlConnection.getInputStream();
        }
        // The stream is closed in finally whether or not parse succeeds. A failure on close is
        // only logged, so it cannot replace the parsed result.
        try {
            return parse(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Logger.error("User Profile Network exception", e);
            }
        }
    }

    /**
     * Expects a top-level object whose first member's value is the user payload object. Any
     * exception during reading is caught and logged, and the profile is returned as filled so far,
     * so an empty or malformed stream yields an unfilled profile. Only the declared
     * UnsupportedEncodingException can escape, and utf-8 is a charset every Java platform must
     * support.
     */
    public static UserProfile parse(InputStream in) throws UnsupportedEncodingException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "utf-8"));
        UserProfile userProfile = new UserProfile();
        try {
            // readflag stays false until the first member's payload has been read; every later
            // top-level value is skipped. For example, {"a":{...},"b":"x"} reads a's object and
            // skips "x".
            boolean readflag = false;
            reader.beginObject();
            while (reader.hasNext()) {
                reader.nextName(); // name of field
                if (readflag) {
                    reader.skipValue();
                    // read over the "String" field...
                    continue;
                }
                // The first member's value must be an object. If it is a string or a number,
                // beginObject throws, and the catch ends the whole parse.
                reader.beginObject(); // <payload>

                while (reader.hasNext()) {
                    String field = reader.nextName();
                    if (USER_ID.equals(field)) {
                        userProfile.id = readString(reader);
                    } else if (USER_PROFILE.equals(field)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            field = reader.nextName();
                            if (USER_PROFILE_FIRSTNAME.equals(field)) {
                                userProfile.firstName = readString(reader);
                            } else if (USER_PROFILE_LASTNAME.equals(field)) {
                                userProfile.lastName = readString(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if (USER_PROPROFESSIONALINFO.equals(field)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            field = reader.nextName();
                            if (USER_PROPROFESSIONALINFO_COMPANY.equals(field)) {
                                userProfile.company = readString(reader);
                            } else if (USER_PROPROFESSIONALINFO_JOBTITLE.equals(field)) {
                                userProfile.jobTitle = readString(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if (USER_EMAIL.equals(field)) {
                        userProfile.email = readString(reader);
                    } else if (USER_IMAGECOLLECTION.equals(field)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            field = reader.nextName();
                            if (USER_IMAGECOLLECTION_SIZEX20.equals(field)) {
                                String thumbnail = readString(reader);
                                // Strips a query string from the image URL: "img.png?s=1" becomes
                                // "img.png". When there is no "?", or it sits at index 0, the
                                // whole string is kept, and an empty string from readString stays
                                // empty. The three size branches below work the same way.
                                int indexFilter = thumbnail.indexOf("?");
                                if (indexFilter > 0) {
                                    userProfile.thumbnailX20 = thumbnail.substring(0, indexFilter);
                                } else {
                                    userProfile.thumbnailX20 = thumbnail;
                                }
                            } else if (USER_IMAGECOLLECTION_SIZEX50.equals(field)) {
                                String thumbnail = readString(reader);
                                int indexFilter = thumbnail.indexOf("?");
                                if (indexFilter > 0) {
                                    userProfile.thumbnailX50 = thumbnail.substring(0, indexFilter);
                                } else {
                                    userProfile.thumbnailX50 = thumbnail;
                                }
                            } else if (USER_IMAGECOLLECTION_SIZEX58.equals(field)) {
                                String thumbnail = readString(reader);
                                int indexFilter = thumbnail.indexOf("?");
                                if (indexFilter > 0) {
                                    userProfile.thumbnailX58 = thumbnail.substring(0, indexFilter);
                                } else {
                                    userProfile.thumbnailX58 = thumbnail;
                                }
                            } else if (USER_IMAGECOLLECTION_SIZEX176.equals(field)) {
                                String thumbnail = readString(reader);
                                int indexFilter = thumbnail.indexOf("?");
                                if (indexFilter > 0) {
                                    userProfile.thumbnailX176 = thumbnail.substring(0, indexFilter);
                                } else {
                                    userProfile.thumbnailX176 = thumbnail;
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject(); // </payload>
                readflag = true;
            }

            // Consumes the closing brace of the top-level object. It is reached only after every
            // remaining member has been skipped.
            reader.endObject();

        } catch (Exception ex) {
            Logger.error("Excepiton for parse GetUserProfile response", ex);
        }

        return userProfile;

    }

    /**
     * Returns "" instead of throwing when the value cannot be read as a string, and for a null,
     * which is read over. Gson's nextString also returns numbers as text.
     */
    private static String readString(JsonReader reader) {
        String s = "";
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
            } else {
                s = reader.nextString();
            }
        } catch (Exception e) {
            Logger.error("Error in Json Reader String",e);
        }

        return s;
    }


    /**
     * Builds "packageName/versionName (versionCode) (gzip)" for this app's own package. It returns
     * null when the package manager cannot find that package.
     */
    private static String buildUserAgent(Context c) {
        String userAgent = null;
        try {
            PackageManager packageManager = c.getPackageManager();
            PackageInfo info =
                    packageManager.getPackageInfo(c.getPackageName(), 0);
            userAgent =
                    info.packageName + "/" + info.versionName + " (" + info.versionCode
                            + ") (gzip)";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return userAgent;
    }
}
