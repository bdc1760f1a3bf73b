/*
 * Wraps a bound Android service in a lazily created shared client that talks to it through two
 * Messengers. get() builds the instance, which starts the service; connect() binds it, and once
 * onServiceConnected fires the client registers its own receiver so the service can answer.
 * Outgoing requests are Bundles keyed by NitrogenService constants and are dropped with a log
 * while no binder is held. Replies come back on a Handler and are fanned out to every registered
 * IListener, except pending-upload lists, which go to a single IPendingUploadListener.
 */
package com.evrinex.formIt.nitorgen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrinex.FormitApp;
import com.evrinex.formIt.util.Logger;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Nitrogen service client.
 * The service provides an "Pending I/O" queue for user 3D-models. Use this class
 * to interact with the service.
 */
public class NitrogenServiceClient
{
	/**
	 * Created on the first get() call and reused afterwards.
	 */
	private static NitrogenServiceClient instance = null;
	
	public interface IListener {
		public void onServiceConnected();
		public void onServiceDisconnected();
        public void onTokenInvalid();
        public void onUploadUnknownError(String fileUri);
        public void onUploadStarted(String fileUri);
        public void onUploadSuccess(String fileUri);
        public void onDownloadSuccess(String filePath, String sceneUrl);
	}

    public interface IPendingUploadListener {
        void onGetPendingUploadList(boolean isPendingResult, ArrayList<String> pendingUploads);
    }
	
	/**
	 * Listeners are held weakly, so one that is no longer referenced elsewhere drops out without
	 * removeListener. Values are unused, and adding the same listener twice keeps one entry.
	 */
	private WeakHashMap<IListener, Void> listeners = new WeakHashMap<IListener, Void>();
    /**
     * Only one pending-upload listener is kept; adding another replaces it.
     */
    private IPendingUploadListener mPendingUploadListener;
	/**
	 * Handed to the service in REGISTER_REPLY_TO, so every FROM_SERVICE_MSG reply arrives on this
	 * Messenger's Handler.
	 */
	private Messenger messageReceiver;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; sendMessage checks it
	 * before each send.
	 */
	private Messenger messageSender;
	/**
	 * Holds the result of bindService, not whether onServiceConnected has run yet.
	 */
	private boolean connected;
	
	private NitrogenServiceClient()
	{
        // The no-argument Handler attaches to the Looper of the thread that calls get() first, so
        // that thread must have a Looper, and replies are handled on it.
        this.messageReceiver = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
                NitrogenService.FROM_SERVICE_MSG msgCode = NitrogenService.FROM_SERVICE_MSG.valueOf(msg.what);
                // Empty defaults mean listeners get "" rather than null when the reply carries no
                // Bundle or lacks a key.
                String fileAbsPath = "";
                String fileUri = "";
                Bundle data = msg.getData();

                if (data != null) {
                    fileAbsPath = data.getString(NitrogenService.PARAM_FILE_ABS_PATH, "");
                    fileUri = data.getString(NitrogenService.PARAM_FILE_URL, "");
                }

                Logger.debug("msg from service: " + msgCode + " " + fileAbsPath + " " + fileUri);
                switch (msgCode) {
                    case TOKEN_INVALID:
                        for (IListener listener : listeners.keySet()) {
                            listener.onTokenInvalid();
                        }
                        break;

                    case UPLOAD_UNKNOWN_ERROR:
                        for (IListener listener : listeners.keySet()) {
                            listener.onUploadUnknownError(fileAbsPath);
                        }
                        break;

                    case UPLOAD_STARTED:
                        for (IListener listener : listeners.keySet()) {
                            // The upload callbacks receive the absolute path from
                            // PARAM_FILE_ABS_PATH, not the PARAM_FILE_URL value.
                            listener.onUploadStarted(fileAbsPath);
                        }
                        break;

                    case UPLOAD_SUCCESS:
                        for (IListener listener : listeners.keySet()) {
                            listener.onUploadSuccess(fileAbsPath);
                        }
                        break;

                    // Process Download success message from Nitrogen Service.
                    case DOWNLOAD_SUCCESS:
                        for (IListener listener : listeners.keySet()) {
                            listener.onDownloadSuccess(fileAbsPath, fileUri);
                        }
                        break;

                    case GET_PENDING_UPLOADS:
                        boolean isPendingResult = data.getBoolean(NitrogenService.PENDING_UPLOAD_RESULT);
                        ArrayList<String> pendingUploads = data.getStringArrayList(NitrogenService.PENDING_UPLOAD_FILES);
                        // The listener is cleared by removeListener, a late reply may still arrive.
                        if (mPendingUploadListener != null) {
                            mPendingUploadListener.onGetPendingUploadList(isPendingResult, pendingUploads);
                        }
                        break;

                    default:
                        break;

                }
			}
		});

		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug("Service Connected " + service);

				// Must be set before the registration below, or sendMessage would drop it.
				messageSender = new Messenger(service);
				// Registers the receiver as replyTo with no payload; until this arrives the
				// service has nowhere to send replies.
				sendMessage(NitrogenService.TO_SERVICE_MSG.REGISTER_REPLY_TO, messageReceiver, null);

                // Notifying all connection listeners.
				for (IListener listener : listeners.keySet())
					listener.onServiceConnected();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
                Logger.debug("Service disconnected.");

				// From here on requests are logged and dropped until the service connects again.
				messageSender = null;

                // Notifying all connection listeners that disconnection is happen.
				for (IListener listener : listeners.keySet())
					listener.onServiceDisconnected();
			}
		};

		// Start nitrogen service.
		Context context = FormitApp.getAppContext();
		Intent intent = new Intent(context, NitrogenService.class);
        // Starting the service as well as binding it keeps it running after disconnect() unbinds.
        context.startService(intent);
	}
	
	public static NitrogenServiceClient get(){
		if (instance == null) {
			instance = new NitrogenServiceClient();
		}

		return instance;
	}

	public boolean connect() {
		Context context = FormitApp.getAppContext();
		Intent intent = new Intent(context, NitrogenService.class);
		// BIND_AUTO_CREATE creates the service if needed. A true result only means the bind was
		// accepted; requests sent before onServiceConnected are still dropped.
		this.connected = context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

		return this.connected;
	}

	private void sendMessage(NitrogenService.TO_SERVICE_MSG what, Bundle data) {
		sendMessage(what, null, data);
	}

    private void sendMessage(NitrogenService.TO_SERVICE_MSG what) {
        sendMessage(what, null, null);
    }

	/**
	 * The enum ordinal is the wire code, so reordering TO_SERVICE_MSG changes what the service
	 * receives.
	 */
	private void sendMessage(NitrogenService.TO_SERVICE_MSG what, Messenger replyTo, Bundle data) {
		if (this.messageSender != null) {
			Message msg = Message.obtain(null, what.ordinal());
			msg.setData(data);
	        msg.replyTo = replyTo;

	        try {
	        	messageSender.send(msg);
			} catch (RemoteException e) {
                Logger.error("Error sending message: " + what);
            }
		} else {
            Logger.error("Message sender not available! (probably because service is not connected)");
        }
	}

    /**
     * Request to download the model via the Nitrogen service.
     * @param fileURL to node file to download.
     */
    public void requestDownloadFile(String fileURL, boolean bShowNotification) {
        Bundle data = new Bundle();
        data.putString(NitrogenService.PARAM_FILE_URL, fileURL);
        data.putBoolean(NitrogenService.PARAM_NOTIFY_USER, bShowNotification);

        sendMessage(NitrogenService.TO_SERVICE_MSG.DOWNLOAD_FILE, data);
    }

	public void requestSyncGallery(boolean explicitRequest) {
		Bundle data = new Bundle();
		data.putBoolean(NitrogenService.PARAM_EXPLICIT_REQUEST, explicitRequest);
		
		sendMessage(NitrogenService.TO_SERVICE_MSG.SYNC, data);
	}

    /**
     * Sends an empty Bundle; the answer arrives later as GET_PENDING_UPLOADS and reaches only
     * mPendingUploadListener.
     */
    public void requestPendingUploads() {
        Bundle data = new Bundle();
        sendMessage(NitrogenService.TO_SERVICE_MSG.GET_PENDING_UPLOADS, data);
    }

	public void requestUploadFile(String fileAbsPath)
	{
        Bundle data = new Bundle();
        data.putString(NitrogenService.PARAM_FILE_ABS_PATH, fileAbsPath);

        sendMessage(NitrogenService.TO_SERVICE_MSG.UPLOAD_FILE, data);
    }

    public void cancelUpload(String fileAbsPath)
    {
        Bundle data = new Bundle();
        data.putString(NitrogenService.PARAM_FILE_ABS_PATH, fileAbsPath);

        sendMessage(NitrogenService.TO_SERVICE_MSG.CANCEL_UPLOAD, data);
    }

	public boolean isConnected() {
		return this.connected;
	}

	public void disconnect() {
		Context context = FormitApp.getAppContext();
		// unbindService throws IllegalArgumentException if the connection is not bound, so this
		// needs a successful connect() first.
		context.unbindService(this.serviceConnection);

		this.connected = false;
	}

	public void addListener(IListener listener) {
		this.listeners.put(listener, null);
	}

    public void addListenerForPendingUploads(IPendingUploadListener uploadListener) {
        this.mPendingUploadListener = uploadListener;
    }

	public void removeListener(IListener listener) {
		this.listeners.remove(listener);
        // Clears the pending-upload listener whichever IListener is removed.
        this.mPendingUploadListener = null;
	}


	private ServiceConnection serviceConnection;
}
