/*
 * Application subclass that sets up process-wide services on start: it wipes and recreates the
 * external cache folder, connects the service client, configures the shared image loader and,
 * outside the service process, starts the native core. It also holds shared state: a static self
 * reference behind the static getters, a screenshot/save AppState that the notify methods change
 * on the main thread and announce to weakly held listeners, and a count of started activities that
 * drives one analytics session.
 */
package com.evrinex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.nitorgen.service.NitrogenServiceClient;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class FormitApp extends Application {
	
	public enum AppState {
		IDLE,
		TAKING_SCREENSHOT,
		SAVING
	}
	
	public static interface AppStateListener {
		public void onSaveBegin();
		public void onSaveEnd();
		public void onTakeScreenshotBegin();
		public void onTakeScreenshotEnd();
	}
	
	/**
	 * Byte limits for the image loader: 4,194,304 for the LRU memory cache and 8,388,608 for the
	 * disk cache folder.
	 */
	private static final int MEM_CACHE_SIZE = 1024 * 1024 * 4;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 8;
	
	/**
	 * Set in onCreate; until then get() and getAppContext() return null and getAppResources()
	 * throws NullPointerException.
	 */
	private static FormitApp reference;
	/**
	 * Keys are held weakly, so a listener that is never removed drops out once nothing else
	 * references it; the values are unused.
	 */
	private static WeakHashMap<AppStateListener, Void> listeners = new WeakHashMap<FormitApp.AppStateListener, Void>();
	
	private static AppState appState = AppState.IDLE;
	/**
	 * Main-looper handler: the notify methods post through it, so state changes and listener
	 * callbacks run on the main thread in the order the calls were made.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private static boolean bFlurryEnabled = true;
	private static boolean bFlurrySessionRunning = false;
	/**
	 * Number of activities started but not yet stopped; the analytics session opens on its 0-to-1
	 * step.
	 */
	private int numRunningActivities = 0;
	
	public static boolean  isFlurryEnabled(){
		return bFlurryEnabled;
	}
	
	public static void	setFlurryEnabled(boolean isEnabled){
		bFlurryEnabled = isEnabled;
	}
	
	/**
	 *  Flurry events should be logged _ONLY_ when a Flurry session is active, otherwise the events will be lost
	 */
	public static void logFlurryEvent(String str){
		if(bFlurrySessionRunning)
			FlurryAgent.logEvent(str);
	}
	
	/**
	 * Reads FLAG_DEBUGGABLE from the application info; if called before onCreate has set the
	 * reference, it reports true.
	 */
	public static boolean isDebugBuild() {
		boolean isDebug = true;
        if (reference != null) {
                isDebug = (0 != (reference.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));
        }
        return isDebug;
	}

	public static Context getAppContext() {
		return reference;
	}

	public static Resources getAppResources() {
		return reference.getResources();
	}
	
	public static AppState getAppState() {
		return appState;
	}
	
	public static FormitApp get() {
		return reference;
	}
	
	public static void addListener(AppStateListener listener) {
		listeners.put(listener, null);
	}
	
	public static void removeListener(AppStateListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Clears the memory and disk caches of the shared loader configured in onCreate.
	 */
	public static void invalidateImageCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}
	
	/**
	 * Posts the change rather than applying it, so a caller on any thread sees appState updated
	 * only after the main thread runs the runnable.
	 */
	public void notifyTakeScreenshotBegin() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				appState = AppState.TAKING_SCREENSHOT;
				Logger.debug("appState change:" + appState);
				
				for (AppStateListener currentListener : listeners.keySet()) {
					currentListener.onTakeScreenshotBegin();
				}
			}
		});
	}
	
	public void notifyTakeScreenshotEnd() {
		// The check reads appState when the posted runnable runs, after any begin runnable posted
		// before this call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (appState == AppState.TAKING_SCREENSHOT) {
					for (AppStateListener currentListener : listeners.keySet()) {
						currentListener.onTakeScreenshotEnd();
					}
					appState = AppState.IDLE;
					Logger.debug("appState change:" + appState);
				}
			}
		});
	}
	
	/**
	 * Overwrites any current state: a save begun during a screenshot leaves SAVING, so the later
	 * screenshot end finds no match and its listeners get no onTakeScreenshotEnd.
	 */
	public void notifySaveBegin() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				appState = AppState.SAVING;
				Logger.debug("appState change:" + appState);
				
				for (AppStateListener currentListener : listeners.keySet()) {
					currentListener.onSaveBegin();
				}
			}
		});
	}
	
	public void notifySaveEnd() {
		// Same rule as the screenshot end: nothing happens unless the state is SAVING when the
		// posted runnable runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (appState == AppState.SAVING) {
					for (AppStateListener currentListener : listeners.keySet()) {
						currentListener.onSaveEnd();
					}
					appState = AppState.IDLE;
					Logger.debug("appState change:" + appState);
				}
			}
		});
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		reference = this;
		
		initializeExternalCacheDirectory();
		// Initialize the NitrogenService connection
		NitrogenServiceClient.get().connect();
		
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferQualityOverSpeed = false;
				
		// RGB_565 stores two bytes per pixel and no alpha, half of ARGB_8888; IN_SAMPLE_INT
		// subsamples by whole factors while decoding.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true).decodingOptions(decodeOptions)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		
	    // Two loader threads, and at most one cached size of each image in memory, within the byte
	    // limits above.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        	.defaultDisplayImageOptions(defaultOptions)
        	.threadPoolSize(2)
        	.denyCacheImageMultipleSizesInMemory()
        	.memoryCache(new LruMemoryCache(MEM_CACHE_SIZE))
        	.discCache(new TotalSizeLimitedDiscCache(StorageUtils.getCacheDirectory(this), DISK_CACHE_SIZE))	        	
        	.imageDecoder(new BaseImageDecoder(false) {
        		@Override
        		public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        			// Every decoded image is halved again, with filtering: 800x600 becomes
        			// 400x300. A null decode stays null.
        			Bitmap bmp = super.decode(decodingInfo);
        			return bmp != null? Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true) : null;
        		}
        	})
        	.imageDownloader(new BaseImageDownloader(this) {
        		@Override
        		protected InputStream getStreamFromOtherSource(String imageUri,	Object extra) throws IOException {
        			if (imageUri.startsWith("formitsave://")) {
						String savedModel = imageUri.substring("formitsave://".length());
						byte[] imageBytes = FormItCore.inst().nativeGetPreviewImage(savedModel);
						if (imageBytes == null) {
							Logger.error("Error getting Preview Image from file " + " " + savedModel);
							return null;
						}
						return new ByteArrayInputStream(imageBytes);
	
					} else {
						return super.getStreamFromOtherSource(imageUri, extra);
					}
        		}
        	})
	        .build();
        
	    ImageLoader.getInstance().init(config);
	    
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override public void onActivityResumed(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityDestroyed(Activity activity) { }
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			
			@Override
			public void onActivityStarted(Activity activity) {
				// The first started activity, with analytics enabled, opens the session; later
				// starts only raise the count.
				if (numRunningActivities == 0 && bFlurryEnabled) {
					FlurryAgent.onStartSession(activity, Config.FLURRY_API_KEY);
					bFlurrySessionRunning = true;
				}
				
				++numRunningActivities;
			}
			
			@Override
			public void onActivityStopped(Activity activity) {
				// The session ends when the last started activity stops, or at any stop once
				// analytics has been disabled. Re-enabling then opens a new session only at a
				// start with the count back at zero.
				--numRunningActivities;
				
				// Ensure that we correctly close any opened Flurry sessions
				if ((numRunningActivities == 0 || !bFlurryEnabled) && bFlurrySessionRunning) {
					FlurryAgent.onEndSession(activity);
					bFlurrySessionRunning = false;
				}
			}
		});

		// The native core is started only in processes whose name lacks the marker checked in
		// isFormItAppForService.
		if (!isFormItAppForService()) {
			// Initialize the native code
			FormItCore.inst().configureAndStart(this);
		}
	}
	
	/**
	 * Deletes the whole external cache folder if it exists and is writable, recreates it, and adds
	 * a .nomedia file so media scanners skip it. Nothing happens when getExternalCacheDir returns
	 * null, and a failed file creation is ignored.
	 */
	private void initializeExternalCacheDirectory() {
		File cacheDir = getExternalCacheDir();
		
		if (cacheDir != null) {
			if (cacheDir.exists() && cacheDir.canWrite())
				IOUtils.recursiveRemove(cacheDir);
			
			cacheDir.mkdirs();
			
			File f;
			try {
				f = new File(cacheDir, ".nomedia");
				f.createNewFile();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Finds this process's name by matching its pid among the running processes. If the pid is not
	 * listed, processName stays null and contains throws.
	 */
	private boolean isFormItAppForService() {
		int currentPID = android.os.Process.myPid();
		String processName = null;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
			if (currentPID == processInfo.pid) {
				processName = processInfo.processName;
				break;
			}
		}
		assert (processName != null);
		// True for the service process, which then skips the native core start in onCreate.
		return processName.contains("nitrogen_service_thread");
	}

	public abstract static class DataBase
	{
		public abstract ArrayList<String[]>	getTable(String tableName);
		public abstract void insertTransaction(String tableName, String[][] returnValues) ;
		public abstract ArrayList<String[]> createTable(String tableName, String[] fieldNames);
		public abstract void update(String table, String key, String value, String[] returns);
	}
	
	public DataBase getDatabase()
	{
		return null;
	}

}
