/*
 * Sends a signed OAuth POST to the trial endpoint for the user id given as the first execute
 * argument, then reads the XML reply and extracts the text of its first OperationStatus element.
 * Every failure, whether network, parse or a missing element, is logged and leaves the result
 * null. onPostExecute calls onSuccess only when the result equals "Success"; anything else, null
 * included, calls onFail.
 */
package com.evrinex.formIt.oxygen;

import android.os.AsyncTask;

import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetTrialTask extends AsyncTask<String, String, String> {

	public interface IListener {
		public void onSuccess();
		public void onFail();
	}
	
	private final IListener listener;
	private final String accessToken;
	private final String accessTokenSecret;
	
	public GetTrialTask(String accessToken, String accessTokenSecret, IListener listener) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(String... userId) {
		String trialResult = null;
		HttpsURLConnection httpsClient = null;
		try {
			// Needs at least one execute argument; with none, userId[0] throws, the catch logs it,
			// and the listener gets onFail.
			URL requestUrl = new URL(Config.OXYGEN_URL + "/api/trial/v1/user/" + userId[0] + "/service/formittrial");
			httpsClient = (HttpsURLConnection) requestUrl.openConnection();

			Map<String, String> tokenExtras = new HashMap<String, String>();
			// Only the token goes into the signed extras; the secret is passed separately as the
			// signing key.
			tokenExtras.put("oauth_token", this.accessToken);
			
			httpsClient.setRequestMethod("POST");
			// The signature covers this URL string and the method "POST", so both must match the
			// request actually sent.
			httpsClient.setRequestProperty("authorization", OxygenUtils.getOAuthSignature(requestUrl.toString(), tokenExtras, "POST", this.accessTokenSecret));
			
			// getInputStream sends the request; an HTTP error status makes it throw, which lands
			// in the catch and yields null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpsClient.getInputStream()));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			String requestString = builder.toString();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			// Entity references stay as nodes in the parsed tree instead of being replaced by
			// their text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(requestString)));
			NodeList dd = doc.getElementsByTagName("OperationStatus");
			// With no OperationStatus element item(0) is null, the call throws, and the result
			// stays null.
			trialResult = dd.item(0).getTextContent();
			
		} catch (Exception e) {
			Logger.error("Failed getting trial", e);
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			if (httpsClient != null)
				httpsClient.disconnect();
		}
		return trialResult;
	}
	
	@Override
	protected void onPostExecute(final String trialResult) {
		if (this.listener != null) {
			if ("Success".equals(trialResult))
				this.listener.onSuccess();
			else this.listener.onFail();
		}
	}
	
}
