/*
 * Collects the app's fixed settings as static constants read from elsewhere in the program: paths,
 * image and map sizes, unit factors, file extensions and service endpoints. The private
 * activeServers value picks between production and staging values for the Oxygen credentials and
 * the Oxygen, Nitrogen and GBS base URLs. Those URLs can also be replaced at run time through JVM
 * system properties. Some values are computed when the class first loads, so their inputs must be
 * ready by then.
 */
package com.evrinex.formIt.util;

import android.app.DownloadManager;

import com.evrinex.FormitApp;

public class Config
{
	/**
	 * Enum to indicate the active servers.
	 */
	private enum ServersType
	{
		PROD,
		STAGING
	}

	/**
	 * Every PROD/STAGING choice below reads this value, so changing it switches the credentials
	 * and base URLs together; NAVIGATION_URL does not depend on it.
	 */
	private static final ServersType activeServers = ServersType.PROD;

	public static final int SIMULTANEOUS_UPLOADS = 1;

	/**
	 * Evaluated once, on first access to Config, through FormitApp.getAppContext(), so Config must
	 * not be touched before the application context is available.
	 */
	public static final String SAVE_FILE_LOCATION = FormitApp.getAppContext().getFilesDir().getAbsolutePath();

	public static final String BASE_PATH = SAVE_FILE_LOCATION;

	public static final int IMAGE_WIDTH = 200;

	public static final int IMAGE_HEIGHT = 136;

	public static final String X_ADS_GZIP = "x-ads-gzip";

	public static final int GALLERY_MIN_UPDATE_INTERVAL_MILLISECS = 10000;

	public static final int MATERIAL_DIMENSION = 100;

	/** Oxygen constants*/
	public static final String OXYGEN_CONSUMER_KEY = (activeServers == ServersType.PROD ? "YOUR_OXYGEN_CONSUMER_KEY" :
															 "YOUR_OXYGEN_STAGING_CONSUMER_KEY");

	public static final String OXYGEN_CONSUMER_SECRET = (activeServers == ServersType.PROD ? "YOUR_OXYGEN_CONSUMER_SECRET" :
																"YOUR_OXYGEN_STAGING_CONSUMER_SECRET");

	/**
	 * A system property with this name, if set, wins over the server-based default; the Nitrogen
	 * and GBS URLs follow the same pattern.
	 */
	public static final String OXYGEN_URL = System.getProperty("formit.oxygen.url", activeServers == ServersType.PROD ? "https://accounts.vendor.example" :
											 "https://accounts-staging.vendor.example");

	public static final String NITROGEN_URL = System.getProperty("formit.nitrogen.url", activeServers == ServersType.PROD ? "https://api.vendor.example" :
											   "https://api-staging.vendor.example");

	public static final String NITROGEN_FORMIT_FOLDER = "FormIt";

	public static final String DATA_ROOT = "";

	public static final String NAVIGATION_URL = "https://mobile.api.vendor.example";

	public static final String FORMAT_PARAM = "format";

	public static final String FORMAT_JSON = "json";

	public static final String DEFAULT_ENCODING = "utf-8";

	public static final String SKETCH_SCREENSHOT_NAME = "sketch_screenshot.png";

	public static final String NO_SATELLITE_IMAGE_PLACEHOLDER = "no_satellite_image_placeholder.png";

	/**
	 * 320 * 2 = 640 pixels.
	 */
	public static final int MAP_SIZE_IN_PIXELS = 320 * 2;

	/**
	 * For example, 10 m * 3.2808399 gives about 32.81 ft.
	 */
	public static final double METERS_TO_FEET_CONSTANT = 3.2808399;

	public static final int DEFAULT_ZOOM_LEVEL = 0;

	public static final int MIN_IMPORT_ZOOM_LEVEL = 12;

	public static final float MIN_IMPORT_ZOOM_DIFFERENCE = 0.0001f;

	public static final int DEFAULT_IMPORT_ZOOM_LEVEL = 18;

	public static final double DEFAULT_LONGITUDE = -122.4193;

	public static final double DEFAULT_LATITUDE = 37.7756;

	public static final long LOCATION_UPDATE_INTERVAL = 5000; // milliseconds

	public static final int GALLERY_DECODING_THREADS = 2;

	/**
	 * Bitwise OR of the two flags, so a download may run over either Wi-Fi or mobile data.
	 */
	public static final int DOWNLOAD_MANAGER_ALLOWED_NETWORKS = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;

	public static final int MATERIALS_SPACING = 4;

	/** Padding between the frame and the image. */
	public static final int FRAME_TO_IMAGE_PADDING = 5;

	/** Padding between the frame and the material. */
	public static final int FRAME_TO_MATERIAL_PADDING = 3;

	public static final String OBJ_FILE_EXTENSION = "obj";

	public static final String SAT_FILE_EXTENSION = "sat";

	public static final String SAVE_FILE_EXTENSION = "axm";

	/**
	 * The Java literal ends in four backslashes, which yields two backslash characters at run
	 * time.
	 */
	public static final String FILE_NAME_EXCLUDED_CHARS_EXP = "*&%/^?:|<>\\\\";

	public static final int EMAIL_SCREENSHOT_WIDTH = 1024;

	public static final String FORMIT_RESTORE_DB_PREFIX = "r_";

	private static final String GBS_BASE_URL = System.getProperty("formit.gbs.url", activeServers == ServersType.PROD ? "https://gbs.vendor.example" :
																"https://gbs-stg4.vendor.example");

	/**
	 * All four weather URLs are built from GBS_BASE_URL, so overriding formit.gbs.url moves every
	 * one of them.
	 */
	public static final String WEATHER_DATA_URL = GBS_BASE_URL + "/gbs/api/v1/weather/data/nearest/";

	public static final String WEATHER_DASHBOARD_URL = GBS_BASE_URL + "/Dashboard/OpenApi/v1/dashboard/?applicationContainers=Weather&applications=formit";

	public static final String WEATHER_WIDGET_URL = GBS_BASE_URL + "/Dashboard/OpenAPI/v1/widget/generate/";
	
	public static final String WEATHER_STATIONS_URL = GBS_BASE_URL + "/gbs/api/v1/weather/getNearestStations/";

	/**
	 * Chosen by build type, not by activeServers, so debug and release builds differ here
	 * whichever servers are active.
	 */
	public static final String FLURRY_API_KEY = FormitApp.isDebugBuild() ? "YOUR_FLURRY_DEBUG_API_KEY" :
																			"YOUR_FLURRY_API_KEY";

	public static final String FORMIT_SAVE_URI = "formitsave://";
}
