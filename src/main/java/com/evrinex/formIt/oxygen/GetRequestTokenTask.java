/*
 * Asks for an OAuth request token in the background and builds the login URL from it. A response
 * that reports timestamp_mismatch is turned into a failure, which is why the error message points
 * the user at the device clock. On the UI thread the listener gets the token, secret and URL, or
 * the error message; with no listener the result is dropped.
 */
package com.evrinex.formIt.oxygen;

import android.os.AsyncTask;

import com.evrinex.formIt.util.Logger;

import java.util.Map;

public class GetRequestTokenTask extends AsyncTask<Void, Void, Boolean> {
	
	public interface IGetRequestTokenListener {
		public void onComplete(String requestToken, String requestTokenSecret, String loginURL);
		public void onFail(String msg);
	}
	
	private IGetRequestTokenListener listener;
	private String errorMsg = "";
	private String loginURL;
	private String oauthToken;
	private String oauthTokenSecret;
	
	public GetRequestTokenTask(IGetRequestTokenListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {		
		try {
			Map<String, String> oauthResponse = OxygenUtils.getRequestToken(OxygenUtils.LOGIN_SUCCESS);
			this.oauthToken = oauthResponse.get("oauth_token");
			this.oauthTokenSecret = oauthResponse.get("oauth_token_secret");
			// Token and secret are already stored before this check, but the failure path reports
			// only errorMsg to the listener.
			if ("timestamp_mismatch".equals(oauthResponse.get("xoauth_additional_error_info")))
					throw new Exception("OAuth Timestamp Mismatch!");
			this.loginURL = OxygenUtils.getAuthorizationUrl(oauthToken);
		} catch (Exception e) {
			this.errorMsg = "Error trying to get a requestToken. Please check that the date/time on your device is correct.";
			Logger.error(this.errorMsg, e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (this.listener != null) {
			if (result) {
				this.listener.onComplete(this.oauthToken, this.oauthTokenSecret, this.loginURL);
			} else {
				this.listener.onFail(errorMsg);
			}
		}
	}
	
}
