/*
 * Signs the entitlements URL with the stored OAuth token, fetches the reply in the background and
 * passes the JSON to the native core to load. After a successful load the listener gets the two
 * entitlement values read back from the core; otherwise it gets a failure message. Every listener
 * call happens inside doInBackground, so on the worker thread rather than the UI thread, and the
 * task always returns null.
 */
package com.evrinex.formIt.oxygen;

import android.os.AsyncTask;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.Entitlement;
import com.evrinex.formIt.gbs.GetWeatherHandler;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.util.Config;

import java.security.GeneralSecurityException;

/**
 * Class that makes a request to Oxygen server to get the available services for the
 * user.
 */
public class GetUserEntitlementTask extends AsyncTask<String, String, String> {
	private static final String USER_ENTITLEMENTS =
			Config.OXYGEN_URL + "/api/services/entitlements/v1/user/@me";

	private IListener listener = null;
    /**
     * Both values are passed into the signed URL along with the token.
     */
    private final String format = "json";
    private final String trialinfo = "all";

	public interface IListener {
		/**
		 * On user entitlements success.
		 */
		public void onComplete(int entitlements, int expiredEntitlements);
		
		/**
		 * On user entitlements fail.
		 */
		public void onFail(String msg);
	}

	public GetUserEntitlementTask(IListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... strings) {
		GetWeatherHandler stationsHandler = new GetWeatherHandler();
		OAuthTokenStorage.TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();
		String proURL;
		String jsonString;

		try {
			proURL = OxygenUtils.getOAuthSignature4ProURL(USER_ENTITLEMENTS, tokenInfo.token,
					tokenInfo.secret,this.format,this.trialinfo);
		} catch (
				GeneralSecurityException e
		) {
			e.printStackTrace();

			if(this.listener != null) {
				this.listener.onFail(e.getLocalizedMessage());
			}

			return null;
		}

		// A null reply is taken as a failed request.
		jsonString = stationsHandler.makeServiceCall(proURL, 1);

		if(jsonString != null) {
			int format = Entitlement.RespFormatType.ENTITLEMENT_RESP_FORMAT_JSON.getAsInt();
			// The two values are read from the native core only after this load returns true, so
			// they reflect this response.
			if(FormItCore.inst().nativeLoadEntitlementsForCurrentUser(jsonString, format)) {
				if (this.listener != null) {
					this.listener.onComplete(FormItCore.inst().nativeGetEntitlements(),
							FormItCore.inst().nativeGetExpiredEntitlements());
				}

			} else if (this.listener != null) {
				// The full response text goes into the failure message.
				this.listener.onFail("Error parsing the entitlements response. Resp: " + jsonString);
			}

		} else {
			if (this.listener != null) {
				this.listener.onFail("Error requesting user's entitlements");
			}
		}

		return null;
	}
}
