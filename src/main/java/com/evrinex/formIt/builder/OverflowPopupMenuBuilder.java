/*
 * Builds the sketch editor's overflow popup menu and handles its entries: importing gallery
 * images, importing 3D models, saving an image, exporting an OBJ, and email. Image import, 3D
 * import and OBJ export are disabled while solar analysis mode is active. 3D import and export
 * need a logged-in user and a connection; without a login, a login dialog is shown and, on
 * success, the chosen action resumes. Export writes an OBJ through the native core, then uploads a
 * zip on an AsyncTask, with a shared progress dialog and a toast for the outcome. Several actions
 * cast the context to SketchEditorActivity, so it must be one.
 */
package com.evrinex.formIt.builder;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.FormitApp;
import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.UserProfile;
import com.evrinex.formIt.nitorgen.NitrogenUtils;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.oxygen.OxygenUserProfileStorage;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.storage.SaveFile;
import com.evrinex.formIt.ui.dialog.Import3DModelsDialog;
import com.evrinex.formIt.ui.dialog.LoginDialog;
import com.evrinex.formIt.ui.dialog.TransparentProgressDialog;
import com.evrinex.formIt.util.Config;
import com.evrinex.formIt.util.ConnectivityHelper;
import com.evrinex.formIt.util.CustomToast;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class OverflowPopupMenuBuilder
{
	/**
	 * Static, so showExportObjectDialog and UploadFileTask's callbacks use the same dialog; each
	 * export replaces it with a new one.
	 */
	private static TransparentProgressDialog progressDialog;

	/**
	 * Records which action the login check guards, so it can resume after a successful login.
	 */
	private enum OverflowActionType
	{
		IMPORT_3D_MODELS,
		EXPORT_OBJECT
	};
  	/**
  	 * Request code for the image picker; the result comes back to the activity under this value.
  	 */
  	public static final int ADD_IMAGES = 10;

  	public static PopupMenu createOverflowPopupMenu (final Activity context,
  			View anchor, 
  			final FireflyEventQueuer queuer,
  			String activeFile)
	{
		PopupMenu popup = new PopupMenu(context, anchor);

		popup.inflate(R.menu.toolbar_overflow_menu);

		MenuItem importImages = popup.getMenu().findItem(
				R.id.sketcheditor_import_images);
		MenuItem import3dModels = popup.getMenu().findItem(
				R.id.sketcheditor_import_3d_models);
		MenuItem saveObj = popup.getMenu().findItem(
				R.id.sketcheditor_save_object);

		// Disable menu items in solar analysis mode
		if (SketchEditorActivity.solarAnalysisModeActive)
		{
			importImages.setEnabled(false);
			import3dModels.setEnabled(false);
			saveObj.setEnabled(false);
		}
		else
		{
			importImages.setEnabled(true);
			import3dModels.setEnabled(true);
			saveObj.setEnabled(true);
		}

		// Same reflection as the information menu: force item icons on through mPopup's
		// setForceShowIcon, and on any exception print the trace and keep the menu without icons.
		try
		{
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields)
			{
				if ("mPopup".equals(field.getName()))
				{
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			private Toast mExportObjectStatusToast;
			private TextView mExportObjectStatusText;

			/**
			 * Is the user already logged in?
			 * 
			 * @return true if the user is logged in, otherwise returns false
			 */
			private boolean isUserLogin()
			{
				UserProfile userProfile = OxygenUserProfileStorage
						.getProfileInfo();

				// Logged in means the stored profile has an id of at least one character.
				if (userProfile.id.length() > 0)
					return true;

				return false;
			}

			/**
			 * Checks if the user is logged in or not.
			 * 
			 * @param actionType
			 *            The activity that the user wants to perform.
			 */
			private void checkLoginStatus(OverflowActionType actionType)
			{
				// Import checks connectivity here; export checks it inside showExportObjectDialog,
				// and the login path checks before showing its dialog.
				if (isUserLogin())
				{
					if (actionType == OverflowActionType.IMPORT_3D_MODELS) {

						if (ConnectivityHelper.isConnectedOrConnecting())
						{
							showImport3DDialogDialog();
						}
						else
						{
							Toast.makeText(
									context,
									context.getString(R.string.error_no_internet),
									Toast.LENGTH_LONG).show();
						}
					}
					else if (actionType == OverflowActionType.EXPORT_OBJECT)
					{
						showExportObjectDialog();
					}
				}
				else
				{
					showLoginDialog(actionType);
				}
			}

			/**
			 * Shows the Import 3D Models dialog
			 */
			private void showImport3DDialogDialog()
			{
				FragmentManager fm = context.getFragmentManager();
				Import3DModelsDialog importDialog = new Import3DModelsDialog(
						queuer);
				importDialog.show(fm, "import 3D dialog");
			}

			/**
			 * Shows a dialog prompting the user to log in
			 * 
			 * @param actionType
			 *            The activity that the user wants to perform.
			 */
			private void showLoginDialog(final OverflowActionType actionType)
			{
				// Nothing is shown while the activity is finishing.
				if (!context.isFinishing())
				{
					if (ConnectivityHelper.isConnectedOrConnecting())
					{
						final LoginDialog loginDialog = new LoginDialog(context);

						loginDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(
											DialogInterface dialog)
									{
										// Refreshes the options menu on every dismiss, cancelled
										// or not, so it reflects the current login state.
										context.invalidateOptionsMenu();

										// Don't sync if canceled
										if (!loginDialog.isCanceled())
										{
											SketchEditorActivity activity = (SketchEditorActivity) context;
											SketchEditorActivity
													.syncWithCloud(false);
										}
									}
								});

						loginDialog
								.setonLoginListener(new LoginDialog.onLoginListener()
								{
									@Override
									public void onLoginSuccess()
									{
										// Resumes the action that triggered the login;
										// onLoginFailed does nothing, so a failed login just ends.
										if (actionType == OverflowActionType.IMPORT_3D_MODELS)
										{
											showImport3DDialogDialog();
										}
										else if (actionType == OverflowActionType.EXPORT_OBJECT)
										{
											showExportObjectDialog();
										}
									}

									@Override
									public void onLoginFailed()
									{

									}
								});

						loginDialog.show();
					}
					else
					{
						Toast.makeText(
								context,
								context.getString(R.string.error_no_internet),
								Toast.LENGTH_LONG).show();
					}
				}
			}

			/**
			 * Exports the current sketch as OBJ and uploads the resulting archive.
			 */
			private void showExportObjectDialog()
			{
				if (ConnectivityHelper.isConnectedOrConnecting()) {
					// Create the Progress Dialog
					progressDialog = new TransparentProgressDialog(context, R.drawable.spinner);

					SketchEditorActivity activity = ((SketchEditorActivity) context);
					String sketchName = activity.getActionBarTitle();
					// With a title of House, the OBJ is written to SAVE_FILE_LOCATION/House.obj
					// and SAVE_FILE_LOCATION/House.zip is uploaded. If the export returns false,
					// nothing is uploaded and no message is shown.
					String filePath = Config.SAVE_FILE_LOCATION + File.separator + sketchName + ".obj";
					boolean result = FormItCore.inst().nativeExportObjFile(
							filePath);
					if (result)
					{
						UploadFileTask uploadFileTask = new UploadFileTask();
						uploadFileTask.execute(Config.SAVE_FILE_LOCATION + "/"
								+ sketchName + ".zip");
					}
				} else {
					Toast.makeText(context, context.getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
				}
			}

			/**
			 * Prepare the "Add Image" action and launch the image picker
			 */
			private void launchAddImagesActivity()
			{
				((SketchEditorActivity) context).mOnNonDisruptiveActivityStarted = true;
				Intent i = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				// The picker's result comes back to the activity under ADD_IMAGES.
				i.putExtra("return-data", true);
				context.startActivityForResult(i, ADD_IMAGES);
			}

			/**
			 * Handle the click events
			 */
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId()) {
				case R.id.sketcheditor_import_images:
					launchAddImagesActivity();
					break;
				case R.id.sketcheditor_import_3d_models:
					checkLoginStatus(OverflowActionType.IMPORT_3D_MODELS);
					break;
				case R.id.sketcheditor_save_image:
					((SketchEditorActivity) context).saveImage();
					break;
				case R.id.sketcheditor_save_object:
					checkLoginStatus(OverflowActionType.EXPORT_OBJECT);
					break;
				case R.id.sketcheditor_email:
					((SketchEditorActivity) context).sendEmail();
					break;
				}

				// false reports the click as not consumed.
				return false;
			}

			// doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on
			// it, showing and dismissing the progress dialog around the upload.
			class UploadFileTask extends AsyncTask<String, Void, Boolean>
			{
				@Override
				protected void onPreExecute() {
					progressDialog.show();

				}

				@Override
				protected Boolean doInBackground(String... params) {
					// A null path stays null, so new File throws inside the try; the error is
					// logged and false is returned.
					String absFilePath = null;
					if(params[0] != null){
						absFilePath = params[0];
					}
					OAuthTokenStorage.TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();
					// No upload without a token, or when the token or session handler has expired;
					// false leads to the failure toast.
					if(tokenInfo == null || OAuthTokenStorage.TokenExpired() || OAuthTokenStorage.sessionHandlerExpired()){
						return false;
					}else{
						try{
							// Gets the save folder, creating it if needed, and uploads into the
							// first folder in the response; an empty folder list throws and is
							// caught below.
							NitrogenFileResponse response = NitrogenUtils
									.getSaveFolderOrCreateOne(tokenInfo);
							String folderId = response.getFolders().get(0).getId();
							File file = new File(absFilePath);
							SaveFile uploadFile = new SaveFile(file);
							NitrogenFileResponse responseObj = NitrogenUtils
									.uploadFile(uploadFile, folderId, tokenInfo);

							// Only 200 counts as success. Any other status or exception ends in
							// the failure toast.
							switch (responseObj.getStatusCode()){
							case HttpURLConnection.HTTP_OK:
								return true;
							}
						} catch (Exception e){
							Log.e("Export OBJ", e.toString());
						}
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					// Dismissed only if it is still showing.
					if (progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// true only for an HTTP 200 upload response; every other path gives false and
					// the alert toast.
					if(aBoolean){
						CustomToast.getInstance();
						CustomToast.showToast(
								FormitApp.getAppContext().getString(R.string.object_export_success_msg),
								FormItCore.TooltipType.toInt((FormItCore.TooltipType.NONE)),
								false);
					}else{
						CustomToast.getInstance();
						CustomToast.showAlertToast(FormitApp.getAppContext().getString(R.string.object_export_failed_msg), false);
					}
				}
			}
		});

		return popup;
	}
}
