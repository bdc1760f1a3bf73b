/*
 * Exchanges an OAuth request token, its secret and a verifier for an access token off the UI
 * thread. doInBackground fetches the raw response, parses it into a map and keeps oauth_token and
 * oauth_token_secret; onPostExecute then hands those and the raw text to the listener, or the
 * stored error message on failure.
 */
package com.evrinex.formIt.oxygen;

import android.content.Context;
import android.os.AsyncTask;

import com.evrinex.formIt.util.Logger;

import java.util.Map;

public class GetAccessTokenTask extends AsyncTask<Void, Void, Boolean> {
	
	private Context context;
	private IListener listener;
	private String errorMsg;
	private String accessToken;
	private String accessTokenSecret;
	private String requestToken;
	private String requestTokenSecret;
	private String verifier;
	private String rawResponse;
	
	public interface IListener {
		public void onComplete(String token, String tokenSecret, String rawResponse);
		public void onFail(String msg);
	}
	
	public GetAccessTokenTask(Context context, String requestToken, String requestTokenSecret, String verifier,  IListener listener) {
		this.context = context;
		this.requestToken = requestToken;
		this.requestTokenSecret = requestTokenSecret;
		this.verifier = verifier;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			this.rawResponse = OxygenUtils.getAccessToken(this.requestToken, this.requestTokenSecret, this.verifier);
			Map<String, String> getTokenResponse = OxygenUtils.parseTokenRawResponse(this.rawResponse);
			// A missing key leaves the field null, and the task still reports success.
			this.accessToken = getTokenResponse.get("oauth_token");
			this.accessTokenSecret = getTokenResponse.get("oauth_token_secret");
			Logger.debug("raw token response received");
		} catch (Exception e) {
			this.errorMsg = "Error trying to request access token, this may be due a network connection issue.";
			Logger.warning(this.errorMsg + " " + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (this.listener != null)
				this.listener.onComplete(this.accessToken, this.accessTokenSecret, this.rawResponse);
		} else {
			if (this.listener != null)
				this.listener.onFail(this.errorMsg);
		}
	}

}
