/*
 * Runs an OAuth sign-in inside a dialog. It clears the stored token and profile, fetches a request
 * token, then shows the login page in a WebView. When the web client reports a verifier, it
 * exchanges that for an access token, saves it, then fetches and saves the user profile. Each step
 * starts the next from its callback, so the order is fixed. Any failure shows a toast, clears the
 * stored data, tells the listener and dismisses, and dismissing cancels every task still tracked.
 */
package com.evrinex.formIt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.R;
import com.evrinex.formIt.core.UserProfile;
import com.evrinex.formIt.gbs.GBSWeatherMain;
import com.evrinex.formIt.oxygen.GetAccessTokenTask;
import com.evrinex.formIt.oxygen.GetRequestTokenTask;
import com.evrinex.formIt.oxygen.GetUserDataTask;
import com.evrinex.formIt.oxygen.OxygenUserProfileStorage;
import com.evrinex.formIt.oxygen.OxygenWebClient;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.util.Logger;

import java.util.WeakHashMap;

public class LoginDialog extends Dialog {
	
	public interface onLoginListener
	{
		void onLoginSuccess();
		void onLoginFailed();
	}
	
	/**
	 * Used only as a set of running tasks to cancel on dismiss; weak keys let finished tasks be
	 * collected, and the values are unused.
	 */
	private WeakHashMap<AsyncTask, Void> workingTasks = new WeakHashMap<AsyncTask, Void>();
	
	/**
	 * Set by the request-token callback before the login page loads, so both are in place when the
	 * verifier arrives.
	 */
	private String oauthToken;
	private String oauthTokenSecret;
	private onLoginListener mLoginListener;
	
	private Context context;
	private WebView loginWebView;
	private ProgressBar progressBar;
	/**
	 * Set only by the cancel listener, on back press or a touch outside; a dismiss after success
	 * or an error leaves it false.
	 */
	private boolean isCanceled;
	
	public LoginDialog(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		
		View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
		setContentView(view);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		progressBar.setVisibility(View.VISIBLE);
		
		// Set Login Dialog Size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		
		// For example, a 1920 by 1080 display gives a 1670 by 1030 window.
		getWindow().setLayout(width-250,height-50);
		getWindow().setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(true);
		isCanceled = false;
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				isCanceled = true;
			}
		});
		
		loginWebView = (WebView) view.findViewById(R.id.oxygen_webview);
		loginWebView.getSettings().setJavaScriptEnabled(true);
		loginWebView.getSettings().setSaveFormData(false);
		loginWebView.getSettings().setSavePassword(false);
		loginWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		loginWebView.setVisibility(View.GONE);
		
		// Starts from no stored token or profile, so nothing from an earlier session stays while
		// signing in again.
		clearUserData();
		
		AsyncTask<Void, Void, Boolean> task = new GetRequestTokenTask(new GetRequestTokenTask.IGetRequestTokenListener(){

			@Override
			public void onComplete(final String oauthToken, final String oauthTokenSecret, final String loginURL) 
			{
				// Posting through the WebView's handler runs the cookie clearing, page load and
				// visibility changes on the thread that owns the WebView.
				loginWebView.getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					
					LoginDialog.this.oauthToken = oauthToken;
					LoginDialog.this.oauthTokenSecret = oauthTokenSecret;
					loginWebView.loadUrl(loginURL);
					
					progressBar.setVisibility(View.GONE);
					loginWebView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onFail(String errorMsg) {
				showError(errorMsg);
			}});
		task.execute();
		// Tracked so that dismiss can cancel it.
		workingTasks.put(task, null);
		
		OxygenWebClient webClient = new OxygenWebClient(new OxygenWebClient.IListener(){
	
			@Override
			public void onOauthVerifier(String oauthVerifier) {
				AsyncTask<Void, Void, Boolean> accessTokenTask = new GetAccessTokenTask(context, oauthToken, oauthTokenSecret, oauthVerifier, new GetAccessTokenTask.IListener(){
	
					@Override
					public void onComplete(final String oauthToken, final String oauthTokenSecret, String rawResponse)
					{
						// Only a non-null raw response is saved and leads to the profile request;
						// with null this callback takes no further step.
						if(rawResponse!=null)
						{
							Logger.debug("Access Token Granted!");
							
							OAuthTokenStorage.saveTokenInfo(rawResponse);
							
							AsyncTask<Void, Void, Boolean> userDataTask = new GetUserDataTask(oauthToken, oauthTokenSecret, context,
									new GetUserDataTask.IListener(){
										@Override
										public void onComplete(UserProfile userProfile) {
											OxygenUserProfileStorage.saveProfileInfo(userProfile);
											// The profile is stored before finishing, so the
											// success listener sees it.
											finishLoginProcess();
										}

										@Override
										public void onFail(String errorMsg) {
											showError(errorMsg);
										}}).execute();
							workingTasks.put(userDataTask, null);
						}
					}

					@Override
					public void onFail(String errorMsg) {
						showError(errorMsg);
					}});
				accessTokenTask.execute();
				workingTasks.put(accessTokenTask, null);
			}

			@Override
			public void onFail(String errorMsg) {
				showError(errorMsg);
			}}, context);
		loginWebView.setWebViewClient(webClient);
	}

	public void finishLoginProcess()
	{
		//Close Dialog
		dismiss();
		// Weather stations are shown around the current location only while the map screen is
		// visible.
		if(MapActivity.activityVisible)
		{
			Location location = MapActivity.googleMap.getMyLocation();
			// With no location fix yet there is nothing to look up stations around.
			if (location != null) {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				GBSWeatherMain gbsWeather = new GBSWeatherMain(lat, lng);
				gbsWeather.showWeatherStations();
			}
		}
		
		if (mLoginListener != null)
			mLoginListener.onLoginSuccess();
	}
	
	public boolean isCanceled()
	{
		return isCanceled;
	}

	/**
	 * Clearing here also removes an access token saved before a later profile failure, so a
	 * half-finished login leaves nothing stored.
	 */
	private void showError(String errorMsg)
	{		
		Toast.makeText(context, context.getString(R.string.error_login) + " " + errorMsg, Toast.LENGTH_LONG).show();
		clearUserData();
		if(mLoginListener!=null)
			mLoginListener.onLoginFailed();
		dismiss();
	}
	
	@Override
	public void dismiss() 
	{
		super.dismiss();
		// Cancelling a task that has already finished has no effect.
		for(AsyncTask task : workingTasks.keySet())
			task.cancel(true);
	}
	
	private void clearUserData()
	{
		OAuthTokenStorage.clearTokenInfo();
		OxygenUserProfileStorage.clearProfileInfo();
	}
	
	@Override
	public void onBackPressed()
	{
	    // For a cancelable dialog, super cancels it, which runs the cancel listener and sets
	    // isCanceled; dismiss then cancels the tracked tasks.
	    super.onBackPressed();
		dismiss();
	}

	/**
	 * Set Listener object for this dialog
	 */
	public void setonLoginListener(onLoginListener loginListener){
		// May be left null; success and error paths check before calling it.
		mLoginListener = loginListener;
	}

}
