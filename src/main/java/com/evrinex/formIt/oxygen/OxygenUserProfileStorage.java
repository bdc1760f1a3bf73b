/*
 * Caches a user profile in a private SharedPreferences file together with the time it was saved.
 * saveProfileInfo writes every field plus that timestamp; getProfileInfo reads them back, using ""
 * for any missing key; clearProfileInfo wipes the whole file. userProfileExpired compares the
 * saved time with the current clock to decide whether the cached copy is older than thirty
 * minutes.
 */
package com.evrinex.formIt.oxygen;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrinex.FormitApp;
import com.evrinex.formIt.core.UserProfile;

public class OxygenUserProfileStorage {
	
	public static final String PREFS_USERPROFILE = "OxygenUserProfile";
	private static final String USERID = "id";
	private static final String FIRST_NAME = "FirstName";
	private static final String LAST_NAME = "LastName";
	private static final String COMPANY = "company";
	private static final String JOBTITLE = "jobTitle";
	private static final String EMAIL = "email";
	private static final String THUMBNAILX176 = "thumbnailx176";
	private static final String THUMBNAILX58 = "thumbnailx58";
	private static final String THUMBNAILX50 = "thumbnailx50";
	private static final String THUMBNAILX20 = "thumbnailx20";
	/**
	 * Stored in milliseconds; userProfileExpired converts it to seconds.
	 */
	private static final String SAVE_DATE = "SaveDate";
	/**
	 * Measured in seconds, not milliseconds.
	 */
	private static final long EXPIREDTIME = 1800;	// 30 mins , 60 * 30 = 1800

	public static void saveProfileInfo(UserProfile profile) {
		SharedPreferences settings = FormitApp.getAppContext().getSharedPreferences(PREFS_USERPROFILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(FIRST_NAME, profile.firstName);
		editor.putString(LAST_NAME, profile.lastName);
		editor.putString(COMPANY, profile.company);
		editor.putString(JOBTITLE, profile.jobTitle);
		editor.putString(EMAIL, profile.email);
		editor.putString(USERID, profile.id);
		editor.putString(THUMBNAILX20, profile.thumbnailX20);
		editor.putString(THUMBNAILX50, profile.thumbnailX50);
		editor.putString(THUMBNAILX58, profile.thumbnailX58);
		editor.putString(THUMBNAILX176, profile.thumbnailX176);
		editor.putLong(SAVE_DATE, System.currentTimeMillis());

		// commit writes synchronously on the calling thread; its boolean result is not checked.
		editor.commit();
	}

	public static UserProfile getProfileInfo() {
		SharedPreferences settings = FormitApp.getAppContext().getSharedPreferences(PREFS_USERPROFILE, Context.MODE_PRIVATE);

		// After clearProfileInfo, or before any save, this returns a profile whose fields are all
		// "".
		UserProfile profile = new UserProfile();
		profile.firstName = settings.getString(FIRST_NAME, "");
		profile.lastName = settings.getString(LAST_NAME, "");
		profile.company = settings.getString(COMPANY, "");	
		profile.jobTitle = settings.getString(JOBTITLE, "");
		profile.email = settings.getString(EMAIL, "");
		profile.id = settings.getString(USERID, "");
		profile.thumbnailX20 = settings.getString(THUMBNAILX20, "");
		profile.thumbnailX50 = settings.getString(THUMBNAILX50, "");
		profile.thumbnailX58 = settings.getString(THUMBNAILX58, "");
		profile.thumbnailX176 = settings.getString(THUMBNAILX176, "");

		return profile;
	}

	public static void clearProfileInfo() {
		SharedPreferences settings = FormitApp.getAppContext().getSharedPreferences(PREFS_USERPROFILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removes the save time too, so userProfileExpired reports true afterwards.
		editor.clear();
		editor.commit();
	}

	public static boolean userProfileExpired() {
		SharedPreferences settings = FormitApp.getAppContext().getSharedPreferences(PREFS_USERPROFILE, Context.MODE_PRIVATE);

		long today = System.currentTimeMillis() / 1000; // current time, seconds
		// With no saved time the default 0 gives latestDay 0, so the profile counts as expired
		// once the clock is past 1800 seconds.
		long latestDay = settings.getLong(SAVE_DATE, 0) / 1000;	// time the profile was last saved, seconds

		// UserProfile outdate after EXPIREDTIME, in _seconds
		if (latestDay + EXPIREDTIME < today) {
			return true;
		}

		return false;
	}
}
