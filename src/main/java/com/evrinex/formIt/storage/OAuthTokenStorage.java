/*
 * Persists an OAuth-style token response in a private preferences file and answers sign-in
 * questions from it. saveTokenInfo splits the form-encoded response into one preference per key,
 * keeps the raw text and stamps the save time. getTokenInfo, the two expiry checks and
 * isUserSignedIn then read those same keys back, so saveTokenInfo must run before any of them can
 * report a signed-in user. A second preferences file holds the current user's ID on its own, and
 * clearTokenInfo empties only the token file.
 */
package com.evrinex.formIt.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrinex.FormitApp;
import com.evrinex.formIt.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class OAuthTokenStorage
{
    /**
     * Name of a separate preferences file, so the stored user ID outlives clearTokenInfo.
     */
    private final static String LAST_USER = "LastNitrussUserInfo";
    public final static String PREFS_TOKEN = "NitrousTokenPrefsFile";
    public final static String RAW_RESPONSE = "RawResponse";
    /**
     * Key for the wall-clock milliseconds of the last save; both expiry checks measure from it.
     */
    private final static String SAVE_DATE = "SaveDate";

    public static void saveTokenInfo( String tokenInfo )
    {
        SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString( RAW_RESPONSE, tokenInfo );
        try
        {
            // Parses form encoding: "oauth_token=abc&oauth_expires_in=3600" becomes the entries
            // oauth_token=abc and oauth_expires_in=3600, each part URL-decoded; a pair with no "="
            // is stored with an empty value.
            String[] tokens = tokenInfo.split( "&" );
            for ( String token : tokens ) {
                String[] nameValue = token.split( "=" );
                String key = URLDecoder.decode( nameValue[0], "utf-8" );
                String value = "";
                if ( nameValue.length > 1 ) {
                    value = URLDecoder.decode(nameValue[1], "utf-8");
                }
                prefsEditor.putString( key, value );
            }
        }
        catch ( UnsupportedEncodingException e )
        {
            // Entries already put before the failure stay in the editor and are committed below,
            // together with the save time.
            Logger.error( "The token information seems to be invalid. Message:" + e.getMessage() );
        }

        prefsEditor.putLong(SAVE_DATE, System.currentTimeMillis());

        // commit writes synchronously, so the values are on disk when this method returns.
        prefsEditor.commit();
    }

    /**
     * Retrieves information about the authentication tokens.
     *
     * @return A basic container class that holds information about the authentication tokens.
     */
    public static TokenInfo getTokenInfo() {

        SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String token = prefs.getString( "oauth_token", null );
        String secret = prefs.getString("oauth_token_secret", null);
        String session = prefs.getString("oauth_session_handle", null);
        String userName = prefs.getString("x_oauth_user_name", null);
        String userId = prefs.getString("x_oauth_user_guid", null);

        TokenInfo tokenInfo = null;

        // Without a stored access token the result is null; with one, the other fields can still
        // be null individually.
        if (token != null) {
            tokenInfo = new TokenInfo(token, secret, session, userName, userId);
        }

        return tokenInfo;
    }

    public static void clearTokenInfo(  )
    {
        SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Removes every key in the token file, including the raw response and the save time; the
        // user ID in the last-user file is left alone.
        prefsEditor.clear();
        prefsEditor.commit();
    }

    /**
     * Checks if the session handle is expired.
     *
     * @return True if the session handle is expired, false otherwise.
     */
    public static boolean sessionHandlerExpired() {
        SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Both times are cut to whole seconds because the stored lifetime is in seconds. Example:
        // saved at 1,000 s with a lifetime of 3600 means expired once now passes 4,600 s. A
        // missing lifetime reads as 0, so the session counts as expired as soon as the save second
        // has passed.
        long now = System.currentTimeMillis()/1000;
        long saveDate = prefs.getLong(SAVE_DATE, 0)/1000;
        int expiresIn = Integer.parseInt(prefs.getString("oauth_authorization_expires_in", "0"));
        return expiresIn + saveDate < now;
    }

    public static boolean TokenExpired()
     {
         // Same arithmetic as sessionHandlerExpired, but against the access token's own lifetime
         // key.
         SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
         long now = System.currentTimeMillis()/1000;
         long saveDate = prefs.getLong(SAVE_DATE, 0)/1000;
         int expiresIn = Integer.parseInt(prefs.getString("oauth_expires_in", "0"));
         return expiresIn + saveDate < now;
     }

    public static String getCurrentUserId()
    {
        // Reads from the last-user file; an empty string means no user ID was saved.
        SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences(LAST_USER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return prefs.getString("x_oauth_user_guid", "");
    }

    public static void saveCurrentUser(String nitrusID)
    {
        SharedPreferences prefs = FormitApp.getAppContext().getSharedPreferences( LAST_USER, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("x_oauth_user_guid", nitrusID);
        prefsEditor.commit();
    }

    public static boolean isUserSignedIn()
    {
        TokenInfo tokenInfo = getTokenInfo();
        boolean isSignedIn = false;
        // Signed in only when a token is stored and neither the token lifetime nor the
        // session-handle lifetime has run out.
        if ( tokenInfo != null && !TokenExpired() && !sessionHandlerExpired())
        {
            isSignedIn = true;
        }
        return isSignedIn;
    }

    /**
     * A basic container class to track information about the authentication tokens.
     */
    public static class TokenInfo {

        // Access token
        public final String token;

        // Secret for the access token
        public final String secret;

        // Session handle
        public final String session;

        // User's Nitrous name
        public final String username;

        // User's Nitrous ID
        public final String userId;

        /**
         * Initializes the class.
         *
         * @param accessToken The access token.
         * @param tokenSecret The secret associated with the access token.
         * @param sessionHandle The session handle.
         * @param username The user's name.
         * @param userId The user's ID.
         */
        public TokenInfo( final String accessToken, final String tokenSecret,
                          final String sessionHandle, final String username,
                          final String userId ) {
            this.token = accessToken;
            this.secret = tokenSecret;
            this.session = sessionHandle;
            this.username = username;
            this.userId = userId;
        }
    }
}
