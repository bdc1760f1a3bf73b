/*
 * Watches the authorization page in a WebView and turns provider redirects into listener
 * callbacks. A page starting with LOGIN_SUCCESS is stopped, and its oauth_verifier goes to
 * onOauthVerifier, or onFail is called if none is present. The expired-token redirect and
 * connection-level load errors also reach onFail. Other navigations stay in the same view, except
 * privacy links, which open in an external viewer.
 */
package com.evrinex.formIt.oxygen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrinex.formIt.util.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class OxygenWebClient extends WebViewClient {

	private Context context;

	public interface IListener {
		public void onOauthVerifier(String verifier);

		public void onFail(String message);
	}

	private IListener listener;

	public OxygenWebClient(IListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.debug("OxygenWebClient start=" + url);

		// A prefix match, so the query string that follows still matches.
		if (url.startsWith(OxygenUtils.LOGIN_SUCCESS)) {
			view.stopLoading();
			List<NameValuePair> params;
			try {
				params = URLEncodedUtils.parse(new URI(url), "utf-8");
			} catch (URISyntaxException e) {
				// A malformed redirect throws unchecked instead of reaching onFail.
				throw new RuntimeException("The url:" + url
						+ " seems to be invalid", e);
			}
			String oauth_verifier = null;
			for (NameValuePair param : params) {
				if ("oauth_verifier".equals(param.getName())) {
					oauth_verifier = param.getValue();
					break;
				}
			}

			// With no listener, the stopped redirect is dropped silently.
			if (listener != null) {
				if (oauth_verifier != null) {
					listener.onOauthVerifier(oauth_verifier);
				} else {
					listener.onFail("No Verifier found on the success login redirection: "
							+ url);
				}
			}

		} else if (url.startsWith(OxygenUtils.LOGIN_TOKEN_EXPIRED_FAIL)) {
			view.stopLoading();
			if (listener != null) {
				listener.onFail("Login Token Expired");
			}

		}
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		Logger.error("OxygenWebClient errorcode=" + errorCode);

		view.stopLoading();
		// Only connection-level failures are reported to the listener
		switch (errorCode) {

		case ERROR_FAILED_SSL_HANDSHAKE:
		case ERROR_CONNECT:
		case ERROR_HOST_LOOKUP:
		case ERROR_UNKNOWN: {
			if (listener != null) {
				listener.onFail("Error loading url:" + failingUrl
						+ " Description:" + description);
			}
			break;
		}

		default:
			break;
		}
	}

	public void onPageFinished(WebView view, String url) {
		Logger.debug("OxygenWebClient finish=" + url);

	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.contains("www.vendor.example/privacy"))
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(i);
		} 
		else 
		{     
			view.loadUrl(url);
		}
		// Returning true means the WebView never handles the URL itself; it is either loaded
		// explicitly or handed off.
		return true;
	}
}
