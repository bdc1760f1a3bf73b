package com.evrinex.formIt.ui.dialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrinex.FormitApp;
import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.nitorgen.NitrogenUtils;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFile.FileType;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.storage.OAuthTokenStorage.TokenInfo;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Lets the user browse cloud folders and import one .obj model onto the canvas. Folder rows open a
 * folder, the EMPTY row at the top goes back up, and only a FILE row enables the import button.
 */
public class Import3DModelsDialog extends DialogFragment {

	private ArrayList<NitrogenFile> mImport3DFileList = null;

	private ImportModelsAdapter adapter;

	private String cloudSaveFolderId = null;

	private Stack<NitrogenFile> mUpNavigationFolderStack = null;
	
	// Async task related objects
	private ImportFileListTask mRootFolderListTask;
	private ImportFileListTask mFolderListTask;
	private ImportFileListTask mEmptyListTask;

	/**
	 * true: a model has been downloaded from the cloud. 
	 * false: downloading a model failed or was cancelled.
	 * */
	public static boolean is3DModelDownload = false;
	
	private ProgressBar mProgressBar;

	@SuppressWarnings("unused")
	private FireflyEventQueuer mQueuer;

	public Import3DModelsDialog(FireflyEventQueuer aQueuer) {
		super();
		this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		mQueuer = aQueuer;
	}

	/** Used by the system when it re-creates the dialog, for example after a rotation. */
	public Import3DModelsDialog() {
		this(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View importModelsDialogView = inflater.inflate(R.layout.dialog_import_3d_models, container, false);
		final ListView listView = (ListView) importModelsDialogView.findViewById(R.id.import_models_listview);
		mProgressBar = (ProgressBar) importModelsDialogView.findViewById(R.id.import_models_progressbar);

		mImport3DFileList = new ArrayList<NitrogenFile>();
		mUpNavigationFolderStack = new Stack<NitrogenFile>();
		adapter = new ImportModelsAdapter(getActivity(), mImport3DFileList);
		listView.setAdapter(adapter);
		mRootFolderListTask = new ImportFileListTask();
		// An empty id lists the root: the task turns "" into a null folder id.
		mRootFolderListTask.execute("");

		// Set up import button and cancel button
		final Button importModelBtn = (Button) importModelsDialogView.findViewById(R.id.dialog_import_model_btn);
		importModelBtn.setOnClickListener(new OnClickListener() {
			
			// 15 * 1024 * 1024 = 15,728,640 bytes. This fits in int arithmetic before widening to
			// long.
			final long MAX_BYTE_SIZE = 15*1024*1024;
			
			@Override
			public void onClick(View v) {
				if (adapter.getItem(listView.getCheckedItemPosition()).getItemType() == FileType.FILE) {
					String parentFolderPath = null;

					if (!mUpNavigationFolderStack.isEmpty()) {
						// The top of the stack is the folder being shown. The id stays null at the
						// root.
						parentFolderPath = mUpNavigationFolderStack.get(mUpNavigationFolderStack.size() - 1).getId();
					}
					NitrogenFile selectedItem = adapter.getItem(listView.getCheckedItemPosition());
					 
					// The comparison is strict, so a file of exactly 15,728,640 bytes also gets
					// the warning.
					if (selectedItem.getFileSize() < MAX_BYTE_SIZE) {
						new DownloadFileTask(getActivity()).execute(parentFolderPath, selectedItem.getId());
					} else {
						showImport3DWarningDialog(getActivity(), parentFolderPath, selectedItem.getId());
					}
				}
			}
		});
		importModelBtn.setEnabled(false);

		Button cancelBtn = (Button) importModelsDialogView.findViewById(R.id.dialog_import_model_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Set up listener for click item, to navigate folders up or down, clear selection, etc
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NitrogenFile currentClickedItem = adapter.getItem(position);
				if (currentClickedItem.getItemType() == FileType.FOLDER) {
					mImport3DFileList.clear();
					adapter.notifyDataSetChanged();
					mUpNavigationFolderStack.add(currentClickedItem);

					// The back row is an EMPTY entry labelled with the opened folder's name. It is
					// inserted before the task appends the folder's contents, so it stays at index
					// 0.
					mImport3DFileList.add(0, new NitrogenFile("", "", currentClickedItem.getName(), "", "", 0, FileType.EMPTY.toString(), ""));
					cancelListTasks();
					mFolderListTask = new ImportFileListTask();
					mFolderListTask.execute(currentClickedItem.getId());

					listView.clearChoices();
					importModelBtn.setEnabled(false);

				} else if (currentClickedItem.getItemType() == FileType.EMPTY) {
					mImport3DFileList.clear();
					adapter.notifyDataSetChanged();
					String upNavigationFolderID = "";
					if (!mUpNavigationFolderStack.isEmpty()) {
						// leave the current folder
						mUpNavigationFolderStack.pop();
						if (!mUpNavigationFolderStack.isEmpty()) {

							NitrogenFile upNavigation = mUpNavigationFolderStack.peek();
							upNavigationFolderID = upNavigation.getId();
							mImport3DFileList.add(0, new NitrogenFile("", "", upNavigation.getName(), "", "", 0, FileType.EMPTY.toString(), ""));
						}
					}
					cancelListTasks();
					mEmptyListTask = new ImportFileListTask();
					mEmptyListTask.execute(upNavigationFolderID);
					adapter.notifyDataSetChanged();
					listView.clearChoices();
					importModelBtn.setEnabled(false);
				} else if (currentClickedItem.getItemType() == FileType.FILE) {
					importModelBtn.setEnabled(true);
				}
			}
		});

		return importModelsDialogView;
	}

	/**
	 * A listing still running would add its rows to the folder shown next. Cancelling a finished
	 * one does nothing.
	 */
	private void cancelListTasks() {
		for (ImportFileListTask task : new ImportFileListTask[] {mRootFolderListTask, mFolderListTask, mEmptyListTask}) {
			if (task != null) {
				task.cancel(true);
			}
		}
	}

	/**
	 * This method is used to popup an AlertDialog once the user selects a 
	 * model to download which is of file size not smaller than MAX_BYTE_SIZE.
	 */
	private void showImport3DWarningDialog (final Context context, final String parentFolderPath, final String id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.import_obj_dialog_larger_obj_title))
			    .setMessage(context.getString(R.string.import_obj_dialog_larger_obj_msg))
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setPositiveButton(context.getString(R.string.import_obj_dialog_larger_obj_proceed), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	new DownloadFileTask(context).execute(parentFolderPath, id);
						// Starts the download, then closes this picker. onDismiss cancels only the
						// list tasks, so the download keeps running.
						dismiss();
			        }
			     })
			     .setNegativeButton(context.getString(R.string.import_obj_dialog_larger_obj_cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	is3DModelDownload = false;
			        	dismiss();
			        }
			     }).show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The list tasks are cancelled. The list and stack are then nulled and are rebuilt only
		// in onCreateView.
		cancelListTasks();

		mUpNavigationFolderStack.clear();
		mUpNavigationFolderStack = null;
		mImport3DFileList.clear();
		mImport3DFileList = null;
	}


	/**
	 * This task is used to navigate the list of folder when clicking on a Folder row so
	 * as to download its item for the user to view.
	 */
	private class ImportFileListTask extends AsyncTask<String, Void, ArrayList<NitrogenFile>> {

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<NitrogenFile> doInBackground(String... folderId) {
			ArrayList<NitrogenFile> retFileList = null;
			ArrayList<NitrogenFile> found = new ArrayList<NitrogenFile>();
			cloudSaveFolderId = null;
			// Empty means root: cloudSaveFolderId stays null for the request.
			if (!folderId[0].isEmpty()) {
				cloudSaveFolderId = folderId[0];
			}

			TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();
			if (tokenInfo != null 
					&& !OAuthTokenStorage.TokenExpired()
					&& !OAuthTokenStorage.sessionHandlerExpired()) {
				NitrogenFileResponse listSaveFilesResponse = NitrogenUtils.getFilesFromCloud(tokenInfo,
						cloudSaveFolderId);
				
				if (listSaveFilesResponse != null) {
					// A 400 response returns null without adding rows. onPostExecute still
					// refreshes the adapter.
					if(listSaveFilesResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST)
						return null;
					else if(listSaveFilesResponse.operationSucceeded()){
						if (listSaveFilesResponse.getFolders() != null) {
							for (NitrogenFile f : listSaveFilesResponse.getFolders()) {
								// Checking before each add stops filling the list part-way once
								// the task is cancelled.
								if (!isCancelled()) {
									found.add(f);
								}
								else {
									break;
								}
							}
						}
						if (listSaveFilesResponse.getFiles() != null) {
							for (NitrogenFile f : listSaveFilesResponse.getFiles()) {
								// The suffix test ignores case, so "Model.OBJ" is listed.
								// Non-matching files are skipped without a cancellation check.
								if (f.getName().toLowerCase().endsWith("obj")) {
									if (!isCancelled()) {
										found.add(f);
									}
									else {
										break;
									}
								}
							}
						}
					}
				}

				// Returns the rows found, or null when there is no valid token or session.
				// onPostExecute adds them to the shared list on the UI thread.
				retFileList = found;
			}

			return retFileList;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled(ArrayList<NitrogenFile> result) {
			super.onCancelled(result);
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<NitrogenFile> result) {
			super.onPostExecute(result);
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
			}
			if (result != null) {
				mImport3DFileList.addAll(result);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * This task is used to download the model from the cloud so that the
	 * downloaded obj file can be loaded on the canvas via native code.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, File> {

		private Context mContext;
		
		public DownloadFileTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			// ArrayAdapter.clear empties the backing list, so the picker shows no rows during the
			// download, and there is no row left to import.
			adapter.clear();
			getView().findViewById(R.id.dialog_import_model_btn).setEnabled(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected File doInBackground(String... params) {

			String parentFolderId = null;
			// A null entry stays null. The parent id is null when the file sits at the root.
			if (params[0] != null) {
				parentFolderId = params[0];
			}
			String fileId = null;
			if (params[1] != null) {
				fileId = params[1];
			}

			File retFileResponse = null;
			TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();
			if (tokenInfo != null 
					&& !OAuthTokenStorage.TokenExpired()
					&& !OAuthTokenStorage.sessionHandlerExpired()) {
				retFileResponse = NitrogenUtils.getFileFromCloud(tokenInfo, parentFolderId, fileId);
			}

			return retFileResponse;
		}

		@Override
		protected void onPostExecute(File result) {
			if (result != null) {
				is3DModelDownload = true;
				// Once the file is downloaded, import it on to the canvas via the activity's event queue
				Runnable queued = new Runnable() {
					@Override
					public void run() {
						// Loads the model from the fixed path under Config.SAVE_FILE_LOCATION, not
						// from the returned File. It then fits the view and closes the picker from
						// the queued event.
						FormItCore.inst().nativeLoadObjFile(Config.SAVE_FILE_LOCATION + "/temp.obj", "", 0.0, 0.0);
						FormItCore.inst().nativeOnFitToModelPressed();
						dismiss();
					}
				};
				((SketchEditorActivity) mContext).queueEvent(queued);
			} else {
				is3DModelDownload = false;
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(FormitApp.getAppContext(), FormitApp.getAppContext().getString(R.string.import_obj_dialog_failed_to_load), Toast.LENGTH_LONG).show();
			}
		}
	}
}
