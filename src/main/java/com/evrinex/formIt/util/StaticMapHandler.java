/*
 * Fetches a satellite picture for a map image layer from a static-map web service and hands it to
 * the native core on the GL thread. A notification observer reacts to layers being shown or
 * hidden: when shown, it looks up the layer's cached image path, and if that is empty or only a
 * placeholder it starts two downloads, an AsyncTask making its own HTTPS request and an
 * ImageLoader request posted to the UI thread. On success either path re-encodes the bitmap as PNG
 * and queues a native layer reload plus map visor updates. Two synchronized sets track which
 * layers have an ImageLoader request in flight and which were hidden meanwhile, so that late
 * results for hidden layers are dropped.
 */
package com.evrinex.formIt.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.core.notifications.NotificationEvent;
import com.evrinex.formIt.core.notifications.NotificationObserverAdapter;
import com.evrinex.formIt.core.notifications.SimpleNotificationObserver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class StaticMapHandler {

    /**
     * Native layer reloads and the map visor updates that follow them are queued through this onto
     * the GL thread.
     */
    private FireflyEventQueuer glThreadDispatcher = null;
    /**
     * Used only for runOnUiThread, both to cancel the AsyncTask and to start ImageLoader requests.
     */
    private Activity uiThreadDispatcher = null;
    private IMapVisor mMapVisor = null;
    /**
     * The most recently started AsyncTask download; cancelTask acts on this one only.
     */
    private GetSatelliteImageTask getSatelliteImageTask = null;
    private StaticMapHandlerNotificationObserver observer = new StaticMapHandlerNotificationObserver();
    /**
     * The base address comes from a system property with a default. The placeholders are centre
     * latitude and longitude, zoom level, and width x height in pixels.
     */
    private static final String SATELLITE_IMAGE_URL = System.getProperty("formit.staticmap.url", "https://maps.google.com") + "/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&sensor=true&maptype=satellite&scale=2";
    private static final String MAPS_BY_GOOGLE_LINK = "https://maps.google.com/?ll=%f,%f&spn=%f,%f&t=k";
    /**
     * Visibility events carrying this layer id are ignored.
     */
    private static final int INVALID_IMAGE_ID = -1;

    /**
     * Layers with an ImageLoader request in flight; a layer already here is not requested again
     * until one of the listener callbacks removes it.
     */
    private Set<Integer> downloadingImages = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Layers hidden while their ImageLoader request was in flight; a completed download for such a
     * layer is not applied, and the queued placeholder reload checks it too.
     */
    private Set<Integer> cancelledImages = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Carries one layer's download outcome from the download code to the GL-thread runnable;
     * mSatImage stays null when no image was obtained.
     */
    private class GetSatelliteImageTaskResult {
        public int mLayerID;
        public IMapVisor.SatelliteData mSatData;
        public byte[] mSatImage;
    }

    public StaticMapHandler(FireflyEventQueuer aGLDispatcher,
            Activity aUIDispatcher,
            IMapVisor aMapVisor) {
        // These asserts only run when assertions are enabled, so otherwise null arguments are not
        // rejected here.
        assert (aGLDispatcher != null);
        assert (aUIDispatcher != null);
        assert (aMapVisor != null);

        glThreadDispatcher = aGLDispatcher;
        uiThreadDispatcher = aUIDispatcher;
        mMapVisor = aMapVisor;
    }

    /**
     * Link to the web map centred on the layer's position and showing its spans. Locale.US keeps
     * '.' as the decimal separator whatever the device locale.
     */
    public static String getMapURL(IMapVisor.SatelliteData aData) {
        assert (aData != null);
        return String.format(Locale.US, MAPS_BY_GOOGLE_LINK, aData.mLatitude, aData.mLongitude, aData.mLatSpan, aData.mLonSpan);
    }

    private static int getZoomLevel(double aLonSpan, int aWidth) {
        // scale of the requested span per pixel; zoom 21 is the most detailed level
        double pixelScale = 8.544565944705395E07 * aLonSpan * Math.PI / (180.0 * aWidth);
        // Rounds log2 of the per-pixel scale, so doubling the span at the same width raises log2
        // by one and lowers the level by one. Expects a positive span and width.
        int level = (int) (21 - Math.round((Math.log(pixelScale) / Math.log(2.0))));
        return level;
    }

    /**
     * Subscribes the inner observer to the satellite-image visible and hidden events;
     * removeFromRelevantEvents undoes it.
     */
    public void addToRelevantEvents(NotificationObserverAdapter aNotificationCenter) {
        observer.addToRelevantEvents(aNotificationCenter);
    }

    public void removeFromRelevantEvents(NotificationObserverAdapter aNotificationCenter) {
        observer.removeFromRelevantEvents(aNotificationCenter);
    }

    public void cancelTask(){
        if (getSatelliteImageTask != null){
            if(getSatelliteImageTask.getStatus() != AsyncTask.Status.FINISHED){
                // The task running now, not one started before the runnable runs.
                final GetSatelliteImageTask task = getSatelliteImageTask;
                uiThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cancel(true) and disconnect run on the UI thread; disconnect closes the
                        // HTTPS connection the background thread may be reading from.
                        task.cancel(true);
                        if (task.httpsClient != null){
                            task.httpsClient.disconnect();
                        }
                    }
                });
            } else {
                // A finished task is simply dropped.
                getSatelliteImageTask = null;
            }
        }
    }

    /**
     * Replays the visible handling, which rechecks the cached path and downloads again if needed.
     * ImageLoader requests already in flight are not cancelled here.
     */
    public void reloadTask(int aHistoryID, int aLayerID){
        cancelTask();
        observer.satelliteImageLayerIsVisible(aHistoryID, aLayerID);
    }

    private class StaticMapHandlerNotificationObserver extends SimpleNotificationObserver {

        public void addToRelevantEvents(NotificationObserverAdapter aNotificationCenter) {
            aNotificationCenter.addObserver(this, NotificationEvent.SatelliteImageIsHidden);
            aNotificationCenter.addObserver(this, NotificationEvent.SatelliteImageIsVisible);
        }

        public void removeFromRelevantEvents(NotificationObserverAdapter aNotificationCenter) {
            aNotificationCenter.removeObserver(this, NotificationEvent.SatelliteImageIsVisible);
            aNotificationCenter.removeObserver(this, NotificationEvent.SatelliteImageIsHidden);
        }

        /**
         * Runs on the UI thread, posted from satelliteImageLayerIsVisible. Removing the cancelled
         * mark first lets a layer that was hidden and shown again apply the result of a request
         * still in flight.
         */
        private void downloadMapImage(final int aLayerID) {
            cancelledImages.remove(aLayerID);
            if (!downloadingImages.contains(aLayerID)) {
                ImageLayerData data = FormItCore.inst().nativeGetImageLayerData(aLayerID);

                final GetSatelliteImageTaskResult result = new GetSatelliteImageTaskResult();
                result.mSatImage = null;
                result.mLayerID = aLayerID;
                result.mSatData = new IMapVisor.SatelliteData(data.mLatitude, data.mLongitude,
                        data.mLatSpan, data.mLonSpan);
                // This is the same URL that doInBackground requests.
                String imageURL = String.format(Locale.US, SATELLITE_IMAGE_URL,
                        data.mLatitude,
                        data.mLongitude,
                        getZoomLevel(data.mLonSpan, data.mWidthInPixels),
                        data.mWidthInPixels,
                        data.mHeightInPixels);
                // The layer is marked before loadImage, so a repeated call for it is skipped until
                // a callback clears the mark.
                downloadingImages.add(aLayerID);
                ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        // Failure and cancellation clear both marks, so the layer can be requested
                        // again.
                        cancelledImages.remove(result.mLayerID);
                        downloadingImages.remove(result.mLayerID);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        if (loadedImage != null) {
                            // The native reload receives PNG bytes, not the Bitmap.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            loadedImage.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                            result.mSatImage = bos.toByteArray();
                        }
                        if (result != null && result.mSatImage != null) {
                            // A layer hidden during the download is not updated, but its marks are
                            // still cleared below.
                            if(!cancelledImages.contains(result.mLayerID)){
                                glThreadDispatcher.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        FormItCore.inst().nativeReloadLayer(result.mLayerID, result.mSatImage);
                                        mMapVisor.setSatelliteImageLayerData(result.mSatData);
                                        mMapVisor.setMapVisibleButtonVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            cancelledImages.remove(result.mLayerID);
                            downloadingImages.remove(result.mLayerID);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        cancelledImages.remove(result.mLayerID);
                        downloadingImages.remove(result.mLayerID);
                    }
                });
            }
        }

        @Override
        public void satelliteImageLayerIsVisible(int aHistoryID, final int aLayerID) {
            // With a real layer id, an empty cached path or a placeholder path leads to a
            // download; any other path means a picture is already cached.
            if(aLayerID != INVALID_IMAGE_ID){

                boolean downloadMap = false;
                //check if image is cached
                String satelliteImagePath = FormItCore.inst().nativeGetImageLayerPath(aHistoryID, aLayerID);

                assert (satelliteImagePath != null);

                if (satelliteImagePath.isEmpty()) {
                    downloadMap = true;

                    // reload placeholder image
                    glThreadDispatcher.queueEvent(new Runnable() {
                        @Override public void run() {
                            if (!cancelledImages.contains(aLayerID)) {
                                FormItCore.inst().nativeReloadLayerWithPlaceholder(aLayerID, "no_satellite_image_placeholder.png");
                            }
                        }
                    });
                } else if (satelliteImagePath.contains("no_satellite_image_placeholder.png")) {
                    // A cached placeholder is downloaded again without reloading the placeholder.
                    downloadMap = true;
                }

                if(downloadMap){
                    // download the image using the async task
                    getSatelliteImageTask = new GetSatelliteImageTask();
                    // Both downloads start. On success, each one queues the same native reload.
                    getSatelliteImageTask.execute(aLayerID);

                    uiThreadDispatcher.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            //download using universal image loader
                            downloadMapImage(aLayerID);
                        }
                    });

                } else {
                    // A real picture is already cached, so only the button is shown.
                    mMapVisor.setMapVisibleButtonVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void satelliteImageLayerIsHidden(int aHistoryID, int aLayerID) {
            // Cancels the AsyncTask. An ImageLoader request in flight is only marked in
            // cancelledImages, so its completion skips applying the image.
            cancelTask();
            if(downloadingImages.contains(aLayerID)){
                cancelledImages.add(aLayerID);
            }
            mMapVisor.setMapVisibleButtonVisibility(View.INVISIBLE);
        }
    }

    private class GetSatelliteImageTask extends AsyncTask<Integer, Void, GetSatelliteImageTaskResult>
    {
        /**
         * Set on the background thread in getBitmap and read on the UI thread by cancelTask, which
         * disconnects it to stop a running download.
         */
        private HttpsURLConnection httpsClient = null;
        private Bitmap getBitmap(String url) {
            Bitmap bmp = null;

            // With no connectivity, no request is made and null is returned.
            if (ConnectivityHelper.isConnectedOrConnecting()) {
                InputStream in = null;
                try {

                    URL aURL = new URL(url);
                    httpsClient = (HttpsURLConnection) aURL.openConnection();
                    httpsClient.connect();
                    in = httpsClient.getInputStream();
                    // Decoding is skipped if the task was cancelled while connecting.
                    if (!isCancelled()){
                        bmp = BitmapFactory.decodeStream(in);
                    }
                } catch (InterruptedIOException e) {
                    // Every exception is logged and leaves bmp null.
                    Logger.error("We had an InterrupterIOException without aborting",  e);
                } catch (SocketException e) {
                    Logger.error("We had an SocketException without aborting",  e);
                } catch (Exception e) {
                    Logger.error("Exception getting satellite image: ",  e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            Logger.error("Error closing InputStream on getBitmap():", e);
                        }
                    }
                }
            }
            return bmp;
        }

        @Override
        protected GetSatelliteImageTaskResult doInBackground(Integer... aLayerID)
        {
            // Runs on the background thread, and only the first layer id is used.
            ImageLayerData data = FormItCore.inst().nativeGetImageLayerData(aLayerID[0]);

            final GetSatelliteImageTaskResult result = new GetSatelliteImageTaskResult();
            result.mSatImage = null;
            result.mLayerID = aLayerID[0];
            result.mSatData = new IMapVisor.SatelliteData(data.mLatitude, data.mLongitude,
                    data.mLatSpan, data.mLonSpan);
            Bitmap mapImage = getBitmap(String.format(Locale.US, SATELLITE_IMAGE_URL,
                    data.mLatitude,
                    data.mLongitude,
                    getZoomLevel(data.mLonSpan,data.mWidthInPixels),
                    data.mWidthInPixels,
                    data.mHeightInPixels));
            // When the download fails, mSatImage stays null, and onPostExecute then has nothing to
            // apply.
            if (mapImage != null){
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mapImage.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                result.mSatImage = bos.toByteArray();
            }

            return result;
        }

        /**
         * Runs on the UI thread after a run that was not cancelled. Unlike the ImageLoader path,
         * it does not consult cancelledImages.
         */
        protected void onPostExecute(final GetSatelliteImageTaskResult data)
        {
            if (data != null && data.mSatImage != null) {
                glThreadDispatcher.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        FormItCore.inst().nativeReloadLayer(data.mLayerID, data.mSatImage);
                        mMapVisor.setSatelliteImageLayerData(data.mSatData);
                        mMapVisor.setMapVisibleButtonVisibility(View.VISIBLE);
                    }
                });
            }
            // The connection is released whether or not an image arrived.
            if(httpsClient != null){
                httpsClient.disconnect();
                httpsClient = null;
            }
        }

        @Override
        protected void onCancelled(GetSatelliteImageTaskResult data) {
            if(httpsClient != null){
                httpsClient.disconnect();
                httpsClient = null;
            }
            if (data != null){
                data.mSatImage = null;
            }
        }
    }
}
