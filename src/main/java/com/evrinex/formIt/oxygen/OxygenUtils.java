/*
 * Runs the client side of a three-legged OAuth 1.0 exchange with HMAC-SHA1 signatures against the
 * endpoints under Config.OXYGEN_URL. getRequestToken sends a signed GET with the callback and
 * parses the form-encoded reply into a map. getAuthorizationUrl builds the login page for that
 * token. getAccessToken exchanges the token, secret and verifier, and renewAccessToken does the
 * same with a session handle. Every signature comes from getOAuthBaseSignature or its widget
 * variant, which adds a fresh timestamp and nonce; the result is sent either as an Authorization
 * header or appended to a URL by the "4...URL" helpers. The network methods log every exception
 * and return null or "" rather than throwing.
 */
package com.evrinex.formIt.oxygen;

import android.text.TextUtils;

import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.gdata.client.authn.oauth.OAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class OxygenUtils {
	public static final String SESSION_EXPIRES_TIME = "oauth_authorization_expires_in";
	public static final String TOKEN_EXPIRES_TIME = "oauth_expires_in";
	public static final String OAUTH_SESSION_HANDLE = "oauth_session_handle";
	public static final String OAUTH_REDIRECT = "oauth_redirect_url";
	public static final String AUTHORIZATION = "authorization";
	/**
	 * OxygenWebClient stops loading and reports a verifier or a failure when a page starts with
	 * one of these prefixes; the expired one is also sent as the return-to URL of the
	 * authorization page.
	 */
	public static final String LOGIN_SUCCESS = "http://adrmobile/login_success";
	public static final String LOGIN_TOKEN_EXPIRED_FAIL = "http://adrmobile/login_token_expired_fail";
	public static final String X_OAUTH_RETURN_TO_URL = "x_oauth_return_to_url";
	public static final String X_OAUTH_USER_NAME = "x_oauth_user_name";
	public static final String X_OAUTH_USER_GUID = "x_oauth_user_guid";
	public static final String X_OAUTH_ADDITIONAL_ERROR_INFO = "xoauth_additional_error_info";
	public static final String ERROR_INFO_TIMESTAMP_MISMATCH = "timestamp_mismatch";

	/**
	 * Sent as oauth_signature_method, so it has to match the OAuthHmacSigner that computes the
	 * signature.
	 */
	private static final String OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";

	private static final String OAUTH_REQUEST_TOKEN_URL = Config.OXYGEN_URL
			+ "/OAuth/RequestToken";
	private static final String OAUTH_ACCESS_TOKEN_URL = Config.OXYGEN_URL
			+ "/OAuth/AccessToken";
	private static final String OAUTH_AUTHORIZE_URL = Config.OXYGEN_URL
			+ "/OAuth/Authorize";
	private static final String OAUTH_REDIRECT_URL = Config.OXYGEN_URL
			+ "/OAuth/OAuthRedirect";

	/**
	 * There is no token secret yet, so the signing key is the consumer secret alone. The callback
	 * sits in the URL that is signed, so the server checks it as part of the signature. Returns
	 * the parsed reply, or null on any failure, because the catch swallows every exception.
	 */
	public static Map<String, String> getRequestToken(String oauth_callback)
			throws GeneralSecurityException, IOException {
		HttpsURLConnection httpsClient = null;

		try {

			String method = "GET";

			String url = OAUTH_REQUEST_TOKEN_URL + "?oauth_callback="
					+ URLEncoder.encode(oauth_callback, "utf-8");

			URL aURL = new URL(url);
			httpsClient = (HttpsURLConnection) aURL.openConnection();
			httpsClient.setRequestMethod(method);

			/*CONTENT-ENCODING*/
			httpsClient.setRequestProperty("x-ads-gzip",
					"true");

			// Configurar authorization
			httpsClient.setRequestProperty(AUTHORIZATION, OxygenUtils
					.getOAuthSignature(url, null, method, null));

			httpsClient.connect();

			String body = readResponseBody(httpsClient);
			// On an error status, the map holds whatever keys the error body carries, such as
			// xoauth_additional_error_info, so a non-null map does not mean a token was issued.
			return parseTokenRawResponse(body);

		} catch (Exception e) {
			Logger.error("Error requesting oxygen token: " + e);
		} finally {
			// Runs after the body has been read, on success and on failure alike.
			if (httpsClient != null) {
				httpsClient.disconnect();
			}
		}
		return null;
	}

	/**
	 * Returns "" if UTF-8 encoding fails. Example: token "a b" is encoded as oauth_token=a+b.
	 */
	public static String getAuthorizationUrl(String token) {
		String url = "";
		try {

			url = OAUTH_AUTHORIZE_URL
					+ "?oauth_token="
					+ URLEncoder.encode(token, "utf-8")
					+ "&viewmode=mobile&x_oauth_return_to_url="
					+ URLEncoder.encode(LOGIN_TOKEN_EXPIRED_FAIL, "utf-8");

		} catch (UnsupportedEncodingException e) {
			Logger.error(e.toString());
		}
		return url;

	}

	/**
	 * oauth_token goes into the signed parameters and the header but not the query string, and the
	 * token secret joins the consumer secret in the signing key. Returns the raw form-encoded body
	 * unparsed (parseTokenRawResponse can split it), or null on failure.
	 */
	public static String getAccessToken(String oauthToken,
			String oauthTokenSecret, String oauthVerifier)
			throws GeneralSecurityException, IOException {
		HttpsURLConnection httpsClient = null;

		try {

			final String method = "GET";
			String url = OAUTH_ACCESS_TOKEN_URL + "?oauth_verifier="
					+ URLEncoder.encode(oauthVerifier, "utf-8");

			URL aURL = new URL(url);
			httpsClient = (HttpsURLConnection) aURL.openConnection();

			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("oauth_token", oauthToken);

			httpsClient.setRequestMethod(method);

			/*CONTENT-ENCODING*/
			httpsClient.setRequestProperty("x-ads-gzip",
					"true");

			// Configurar authorization
			String oauthHeaderValue = OxygenUtils.getOAuthSignature(url,
					paramsMap, method, oauthTokenSecret);
			httpsClient.setRequestProperty(AUTHORIZATION, oauthHeaderValue);

			httpsClient.connect();
			String body = readResponseBody(httpsClient);

			return body;

		} catch (Exception e) {
			Logger.error("Error getting oxygen access token: " + e);
		} finally {
			if (httpsClient != null) {
				httpsClient.disconnect();
			}
		}
		return null;

	}

	/**
	 * Same exchange as getAccessToken, but the session handle replaces the verifier in the query.
	 * It returns "" instead of null on failure.
	 */
	public static String renewAccessToken(String oauthToken,
			String oauthTokenSecret, String oauthSessionHandle)
			throws GeneralSecurityException, IOException {

		HttpsURLConnection connect = null;

		Map<String, String> paramsMap;

		try {
			String method = "GET";

			String url;
			try {
				url = OAUTH_ACCESS_TOKEN_URL + "?oauth_session_handle="
						+ URLEncoder.encode(oauthSessionHandle, "utf-8");
			} catch (UnsupportedEncodingException e) {
				url = OAUTH_ACCESS_TOKEN_URL + "?oauth_session_handle="
						+ URLEncoder.encode(oauthSessionHandle, "utf-8");
			}

			URL aUrl = new URL(url);
			connect = (HttpsURLConnection) aUrl.openConnection();

			connect.setRequestMethod(method);

			/*CONTENT-ENCODING*/
			connect.setRequestProperty("x-ads-gzip",
					"true");

			paramsMap = new HashMap<String, String>();
			paramsMap.put("oauth_token", oauthToken);
			// Configurar authorization
			String oauthHeaderValue = OxygenUtils.getOAuthSignature(url,
					paramsMap, method, oauthTokenSecret);
			connect.setRequestProperty(AUTHORIZATION, oauthHeaderValue);

			connect.connect();

			return readResponseBody(connect);

		} catch (Exception e) {
			Logger.error(e.toString());
		} finally {
			if (connect != null) {
				connect.disconnect();
			}
		}

		return "";
	}

	/**
	 * Turns the signed parameter map into an Authorization header value through
	 * OAuthUtil.getAuthorizationHeader.
	 */
	public static String getOAuthSignature(String url,
			Map<String, String> paramsMap, String method, String tokenSecret)
			throws GeneralSecurityException {
		Map<String, String> oAuthParams4Header = getOAuthBaseSignature(url,
				paramsMap, method, tokenSecret);
		return OAuthUtil.getAuthorizationHeader(oAuthParams4Header);
	}

	/**
	 * Builds a new map on each call, so each signature gets its own timestamp and nonce. The base
	 * string covers the URL with its query, the method and every parameter.
	 */
	public static Map<String, String> getOAuthBaseSignature(String url,
			Map<String, String> paramsMap, String method, String tokenSecret)
			throws GeneralSecurityException {
		Map<String, String> oAuthParams4Header = new HashMap<String, String>();

		oAuthParams4Header.put("oauth_consumer_key",
				Config.OXYGEN_CONSUMER_KEY);
		oAuthParams4Header.put("oauth_version", "1.0");

		oAuthParams4Header.put("oauth_timestamp", OAuthUtil.getTimestamp());
		oAuthParams4Header.put("oauth_nonce", OAuthUtil.getNonce());
		oAuthParams4Header.put("oauth_signature_method", OAUTH_SIGNATURE_METHOD);

		// Juntar los parametros enviados y los requeridos por oAuth para
		// generar la firma
		if (paramsMap != null) {
			// Caller parameters are merged after the protocol ones, so a caller key with the same
			// name replaces them in both the base string and the header.
			for (Map.Entry<String, String> aEntry : paramsMap.entrySet()) {
				oAuthParams4Header.put(aEntry.getKey(), aEntry.getValue());
			}
		}

		String signatureBaseString = OAuthUtil.getSignatureBaseString(url,
				method, oAuthParams4Header);

		// Agregar String Key (Secret Consumer Key + "&" + Token Secret)
		OAuthHmacSigner signer = new OAuthHmacSigner();
		signer.clientSharedSecret = OAuthUtil
				.encode(Config.OXYGEN_CONSUMER_SECRET);
		// An empty or null secret leaves tokenSharedSecret unset, which is the case for the
		// request-token leg.
		if (!TextUtils.isEmpty(tokenSecret)) {
			signer.tokenSharedSecret = OAuthUtil.encode(tokenSecret);
		}

		String signature = signer.computeSignature(signatureBaseString);
		// Added only after the base string is built, so the signature never signs itself.
		oAuthParams4Header.put("oauth_signature", signature);
		return oAuthParams4Header;
	}

	public static String getOAuthSignature4URL(String url,
			String oauthAccessToken, String oauthTokenSecret)
			throws GeneralSecurityException {

		StringBuilder oAuthSign = new StringBuilder();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("oauth_token", oauthAccessToken);

		Map<String, String> oAuthParams4Header = OxygenUtils
				.getOAuthBaseSignature(url, paramsMap, "GET", oauthTokenSecret);
		for (Map.Entry<String, String> aEntry : oAuthParams4Header.entrySet()) {
			/* Adicionar solo variables de oAuth */
			if (aEntry.getKey().indexOf("oauth_") == 0) {
				if (oAuthSign.length() > 0) {
					oAuthSign.append("&");
				}
				oAuthSign.append(aEntry.getKey()).append("=")
						.append(IOUtils.defaultEncode(aEntry.getValue()));
			}
		}

		// Joins with "&" when the URL already has a query, otherwise starts one with "?".
		if (url.contains("?") && oAuthSign.length() > 0) {
			url += "&" + oAuthSign.toString();
		} else if (oAuthSign.length() > 0) {
			url += "?" + oAuthSign.toString();
		}
		return url;
	}

	/**
	 * Writes straight into the caller's map, so that map ends up holding every protocol parameter
	 * and the signature. Because both names refer to one map, the merge loop puts existing entries
	 * back into the map they came from.
	 */
	public static Map<String, String> getOAuthBaseSignature4Widgets(String url,
			Map<String, String> prmsMap, String strMethod, String tokenSecret)
			throws GeneralSecurityException {
		Map<String, String> oAuthParams4Header = prmsMap;

		oAuthParams4Header.put("oauth_consumer_key",
				Config.OXYGEN_CONSUMER_KEY);
		oAuthParams4Header.put("oauth_version", "1.0");

		oAuthParams4Header.put("oauth_timestamp", OAuthUtil.getTimestamp());
		oAuthParams4Header.put("oauth_nonce", OAuthUtil.getNonce());
		oAuthParams4Header.put("oauth_signature_method", OAUTH_SIGNATURE_METHOD);

		// Juntar los parametros enviados y los requeridos por oAuth para
		// generar la firma
		if (prmsMap != null) {
			for (Map.Entry<String, String> aEntry : prmsMap.entrySet()) {
				oAuthParams4Header.put(aEntry.getKey(), aEntry.getValue());
			}
		}

		String signatureBaseString_4_3_4 = OAuthUtil.getSignatureBaseString(
				url, strMethod, oAuthParams4Header);

		// Agregar String Key (Secret Consumer Key + "&" + Token Secret)
		OAuthHmacSigner signer = new OAuthHmacSigner();
		signer.clientSharedSecret = OAuthUtil
				.encode(Config.OXYGEN_CONSUMER_SECRET);
		if (!TextUtils.isEmpty(tokenSecret)) {
			signer.tokenSharedSecret = OAuthUtil.encode(tokenSecret);
		}

		String signature_4_3_4 = signer
				.computeSignature(signatureBaseString_4_3_4);
		oAuthParams4Header.put("oauth_signature", signature_4_3_4);
		return oAuthParams4Header;
	}

	/**
	 * Adds oauth_token to the caller's map, then signs a copy of it. Every entry is appended, not
	 * only the oauth_ ones, so the caller's own parameters travel in the query as well.
	 */
	public static String getOAuthSignature4WidgetURL(String url,Map<String,String> paramsMap, String oauthAccessToken, String oauthTokenSecret)
			throws GeneralSecurityException {

		StringBuilder oAuthSign = new StringBuilder();
		paramsMap.put("oauth_token", oauthAccessToken);
		final String method = "GET";

		Map<String, String> oAuthParams4Header = getOAuthBaseSignature(url,
				paramsMap, method, oauthTokenSecret);
		for (Map.Entry<String, String> aEntry : oAuthParams4Header.entrySet()) {
			if (oAuthSign.length() > 0) {
				oAuthSign.append("&");
			}
			oAuthSign.append(aEntry.getKey()).append("=")
			.append(IOUtils.defaultEncode(aEntry.getValue()));
		}

		if (url.contains("?") && oAuthSign.length() > 0) {
			url += "&" + oAuthSign.toString();
		} else if (oAuthSign.length() > 0) {
			url += "?" + oAuthSign.toString();
		}
		return url;
	}

	/**
	 * Like getOAuthSignature4URL, but format and trialinfo are signed and appended beside the
	 * OAuth parameters.
	 */
	@SuppressWarnings("deprecation")
	public static String getOAuthSignature4ProURL(String url,
			String oauthAccessToken, String oauthTokenSecret,
			String strMobileFormat, String strTrialInfo)
			throws GeneralSecurityException {

		StringBuilder oAuthSign = new StringBuilder();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("oauth_token", oauthAccessToken);
		paramsMap.put("format", strMobileFormat);
		paramsMap.put("trialinfo", strTrialInfo);

		Map<String, String> oAuthParams4Header = OxygenUtils
				.getOAuthBaseSignature(url, paramsMap, "GET", oauthTokenSecret);
		for (Map.Entry<String, String> aEntry : oAuthParams4Header.entrySet()) {
			if (oAuthSign.length() > 0) {
				oAuthSign.append("&");
			}
			oAuthSign.append(aEntry.getKey()).append("=")
					.append(IOUtils.defaultEncode(aEntry.getValue()));
		}

		if (url.contains("?") && oAuthSign.length() > 0) {
			url += "&" + oAuthSign.toString();
		} else if (oAuthSign.length() > 0) {
			url += "?" + oAuthSign.toString();
		}
		return url;
	}

	/**
	 * Splits on "&" and then "=". Values are UTF-8 decoded; keys are not decoded. A pair without
	 * "=" maps to "", and a later duplicate key wins. Example: "oauth_token=a%2Bb&flag" gives
	 * {oauth_token="a+b", flag=""}. A null or empty body gives an empty map.
	 */
	public static Map<String,String> parseTokenRawResponse(String body) {
		String[] params = null;
		String key = null;
		String tmpValue = null;
		Map<String, String> parameterMap = new HashMap<String, String>();

		if (!TextUtils.isEmpty(body)) {
			params = body.split("&");
			for (int i = 0; i < params.length; i++) {
				String[] prop = params[i].split("=");

				String value = "";

				tmpValue = "";
				if (prop.length > 1) {
					key = prop[0];

					try {
						tmpValue = prop[1];
						value = URLDecoder.decode(tmpValue, "utf-8");
					} catch (UnsupportedEncodingException e) {
						// Falls back to the deprecated decode, which uses the platform default
						// charset.
						value = URLDecoder.decode(tmpValue);
					}
				} else {
					key = prop[0];
				}
				parameterMap.put(key, value);
			}
		}
		return parameterMap;
	}

	/**
	 * Reads the whole body into memory and decodes it as UTF-8. The body of an HTTP error status
	 * comes from the error stream, so it reaches the parsers too. A failure while closing the
	 * stream is only logged.
	 */
	public static String readResponseBody(HttpsURLConnection connection)
			throws IOException {
		InputStream input = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();

		ByteArrayOutputStream bAOStream = new ByteArrayOutputStream();
		IOUtils.copy(input, bAOStream);
		try {
			input.close();
		} catch (Exception e) {
			Logger.error("Exception when close the input stream. Message:"
					+ e.getMessage());
		}
		// Decodes only after the full copy, so a multi-byte character split across read chunks is
		// not broken.
		return bAOStream.toString("utf-8");
	}

}
