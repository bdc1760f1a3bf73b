/*
 * Fetches the user's profile in the background using the access token and secret, and saves it to
 * OxygenUserProfileStorage only when the fetch succeeded. On the UI thread the listener gets the
 * profile, or an error string read from resources.
 */
package com.evrinex.formIt.oxygen;

import android.content.Context;
import android.os.AsyncTask;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.UserProfile;
import com.evrinex.formIt.util.Logger;
import com.evrinex.formIt.util.UserProfileUtils;

public class GetUserDataTask extends AsyncTask<Void, Void, Boolean> {
	
	private Context context;
	
	private final String accessToken;
	private final String accessTokenSecret;
	
	private final IListener listener;
	private UserProfile userProfile = null;
	private String errorMsg = "";
	
	public interface IListener {
		public void onComplete(UserProfile userProfile);
		public void onFail(String msg);
	}
	
	public GetUserDataTask(String accessToken, String accessTokenSecret, Context context, IListener listener) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			this.userProfile = UserProfileUtils.getUserProfile(
					UserProfileUtils.createHttpRequest(this.accessToken, this.accessTokenSecret));
		} catch (Exception e) {
			// The Context is used only to read this error string.
			this.errorMsg = context.getString(R.string.error_request_user_data);
			Logger.error(this.errorMsg, e);
			return false;
		}
		// Runs on the background thread and is reached only on success.
		OxygenUserProfileStorage.saveProfileInfo(this.userProfile);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Drops the Context once the task is finished so the task stops holding it.
		this.context = null;
		if (this.listener != null) {
			if (result) {
				this.listener.onComplete(this.userProfile);
			} else {
				this.listener.onFail(this.errorMsg);
			}
		}
	}
	
}
