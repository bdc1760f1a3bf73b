/*
 * Shows the user's saved sketches in a grid and lets them sort, open, create, duplicate, rename,
 * delete and inspect them. The grid is refilled by a GetSaveFilesTask run on a single-thread
 * executor; non-immediate refreshes are held to one per ten seconds. A long press starts a
 * contextual action mode: the positions checked there drive the file actions and a properties
 * drawer. The drawer is filled in three stages: native model metadata first, then the
 * pending-upload callback, then a background cloud lookup. updateSketchProperties must set the
 * path, AXM name and login flag before it requests pending uploads, because onGetPendingUploadList
 * reads them.
 */
package com.evrinex.formIt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.FormitApp;
import com.evrinex.formIt.adapter.GalleryAdapter;
import com.evrinex.formIt.builder.InformationPopupMenuBuilder;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.UserProfile;
import com.evrinex.formIt.core.nativeStructs.ModelMetaData;
import com.evrinex.formIt.core.nativeStructs.ReadResult;
import com.evrinex.formIt.nitorgen.NitrogenUtils;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFileMetaData;
import com.evrinex.formIt.nitorgen.model.NitrogenFileResponse;
import com.evrinex.formIt.nitorgen.model.TranslationStatus;
import com.evrinex.formIt.nitorgen.model.TranslationStatuses;
import com.evrinex.formIt.nitorgen.service.NitrogenServiceClient;
import com.evrinex.formIt.oxygen.OxygenUserProfileStorage;
import com.evrinex.formIt.storage.GetSaveFilesTask;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.storage.RestoreHelper;
import com.evrinex.formIt.storage.SaveFile;
import com.evrinex.formIt.ui.dialog.LoginDialog;
import com.evrinex.formIt.ui.dialog.RenameDialog;
import com.evrinex.formIt.ui.navigationdrawer.FormitNavigationDrawer;
import com.evrinex.formIt.util.ConnectivityHelper;
import com.evrinex.formIt.util.FileHelper;
import com.evrinex.formIt.util.Logger;
import com.evrinex.formIt.util.MeasureHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements the service listener interfaces to receive upload, download, token and connection
 * events and pending-upload lists, and the drawer listener to follow the drawer's open and closed
 * state.
 */
public class GalleryFragment extends Fragment implements NitrogenServiceClient.IListener,
        NitrogenServiceClient.IPendingUploadListener, GallerySketchPropertiesView.GalleryDrawerOpenListener {
    
    /**
     * The last refresh task launched. A new one starts only when this is null or FINISHED, so at
     * most one refresh is running or queued at a time.
     */
    private AsyncTask<Void, Void, Void> getSaveFileTask = null;

    /**
     * Wall-clock time in milliseconds at which the last refresh finished. Starting at 0 lets the
     * first non-immediate request pass the ten-second check.
     */
    private long lastGalleryUpdateTime = 0;
    /**
     * True while a delayed refresh is posted, so repeated throttled requests schedule only one
     * follow-up.
     */
    private boolean pendingGalleryUpdate = false;

    // Use a single threaded executor service to keep all GetSaveFilesTasks processing on the same
    // thread.
    private Executor getSaveFilesExecutor = Executors.newSingleThreadExecutor();
    /**
     * Shown in place of the grid when a refresh finds no save files.
     */
    private LinearLayout mEmptyGalleryLogo;
    
    private GalleryAdapter adapter;
    /**
     * Static, so each onCreateView overwrites the reference shared by every instance of this
     * fragment.
     */
    public static GridView gridview;
    
    /**
     * Banner made visible when any save file fails the native test load. It stays until the user
     * closes it.
     */
    public static RelativeLayout fileFormatLabelLayout;

    /**
     * Preference key holding the index of the chosen sort entry, so the choice survives a restart.
     */
    private static final String PREF_SELECTED_ORDER = "PREF_SELECTED_ORDER";
    private GallerySketchPropertiesView sketchPropertiesView = null;
    private View view = null;

    /**
     * Adapter positions of checked items, in the order they were checked. The first entry is the
     * item used by duplicate, rename and the properties drawer.
     */
    ArrayList<Integer> selectedItemsPos;

    /**
     * The properties button of the action-mode menu. It is assigned in onCreateActionMode, and its
     * icon follows the drawer's open and closed state.
     */
    private MenuItem sketchProperties;
    /**
     * Properties of the single selected sketch. They are filled synchronously by
     * updateSketchProperties, then by onGetPendingUploadList and CheckCloudFileTask.
     */
    private SketchProperties selectedSketch;

    /**
     * Both new-sketch and open-sketch launches use this code, so onActivityResult handles their
     * results the same way.
     */
    private static final int REQUEST_CODE_EDITOR_MODIFY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.gallery, container, false);
        sketchPropertiesView = (GallerySketchPropertiesView) view
                .findViewById(R.id.GallerySketchPropertiesView);
        // Lets drawer open and close events switch the properties button icon.
        sketchPropertiesView.setOpenDrawerListener(this);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        /*
         * Set up the 'Order By' Spinner For each value in the spinner, set up a OnNavigationListener for setting the
         * sort order
         */
        SpinnerAdapter orderByAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.gallery_order_by_values,
                android.R.layout.simple_spinner_dropdown_item);

        ActionBar actionBar = getActivity().getActionBar();

        // Show the home icon
        actionBar.setDisplayShowHomeEnabled(true);

        // Turn off the title and use list navigation so that we can make use of the drop down menu.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The drop-down entries are indexes into the gallery_order_by_values array. Index 0 sorts
        // by name ascending and 1 by date modified descending; any other index leaves the sort
        // type unchanged, but its index is still saved.
        actionBar.setListNavigationCallbacks(orderByAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {


                switch (itemPosition) {
                    case 0:
                        adapter.setSortType(GalleryAdapter.SORT_TYPE.NAME_ASC);
                        break;
                    case 1:
                        adapter.setSortType(GalleryAdapter.SORT_TYPE.DATE_MODIFIED_DESC);
                        break;

                    default:
                        break;
                }

                // Write the saved setting to preferences.
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefEditor = preferences.edit();

                // The position stored here is read back when the view is next created, for example
                // 1 restores the date-modified sort.
                prefEditor.putInt(PREF_SELECTED_ORDER, itemPosition);
                prefEditor.apply();

                // Redraws the grid so the new sort order takes effect at once.
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        // Read the saved setting and set the selection in the drop down menu.
        int orderBySavedPosition = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PREF_SELECTED_ORDER, 0);
        // Restores the last chosen entry; 0, name ascending, is used when nothing has been stored.
        actionBar.setSelectedNavigationItem(orderBySavedPosition);


        // A fresh selection list for each created view, filled by the multi-choice listener below.
        selectedItemsPos = new ArrayList<Integer>();

        gridview = (GridView) view.findViewById(R.id.gridview);
        
        //file formate lable layout 
        fileFormatLabelLayout = (RelativeLayout) view
                .findViewById(R.id.fileformatlablelayout);

        RelativeLayout closeUnsupportedButton = (RelativeLayout) view
                .findViewById(R.id.closecheck_unsupportlayout);

        closeUnsupportedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the unsupported-format banner until a later refresh finds another file
                // that fails to load.
                fileFormatLabelLayout.setVisibility(View.GONE);
            }
        });

        // A fixed column width of 210 dp converted to pixels, so the number of columns depends on
        // the screen width.
        int GALLERY_ITEM_MIN_WIDTH_DP_IN_PIXEL = (int) MeasureHelper
                .dpToPixel(210);

        // With MULTIPLE_MODAL a long press checks an item and starts the contextual action mode
        // handled by the listener below.
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridview.setColumnWidth(GALLERY_ITEM_MIN_WIDTH_DP_IN_PIXEL);
        
        // Pauses thumbnail loading while the user scrolls by touch; with the last argument false,
        // loading goes on during a fling.
        gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));

        gridview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // The checked count already includes the change being reported, so one item
                // checked gives 1 here.
                int selectCount = gridview.getCheckedItemCount();



                Menu cabMenu = mode.getMenu();
                // With exactly one item checked, duplicate, rename and delete are shown. With
                // more, only delete is shown, and the subtitle's "%s" becomes the count, for
                // example 3.
                switch (selectCount) {
                    case 1:

                        cabMenu.findItem(R.id.button_sketch_duplicate).setVisible(true);
                        cabMenu.findItem(R.id.button_sketch_rename).setVisible(true);
                        cabMenu.findItem(R.id.button_sketch_delete).setVisible(true);
                        mode.setSubtitle(R.string.one_item_selected);

                        break;
                    default:
                        cabMenu.findItem(R.id.button_sketch_duplicate).setVisible(false);
                        cabMenu.findItem(R.id.button_sketch_rename).setVisible(false);
                        cabMenu.findItem(R.id.button_sketch_delete).setVisible(true);
                        mode.setSubtitle(GalleryFragment.this.getString(R.string.x_items_selected).replace(
                                "%s",
                                String.valueOf(selectCount)));
                        break;
                }

                // Unchecking removes by index found with indexOf. Calling remove with the int
                // position would remove the element at that index instead of the matching value.
                if (checked) {
                    selectedItemsPos.add(position);
                } else {
                    int selectedIndex = selectedItemsPos.indexOf(position);
                    if (selectedIndex != -1)
                        selectedItemsPos.remove(selectedIndex);
                }

                int currentSelectCount = gridview.getCheckedItemCount();

                // Refreshes the drawer only while something is still checked; a count above one
                // switches it to the multiple-selection message.
                if (currentSelectCount > 0)
                    updateSketchPropertiesPalette(currentSelectCount);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.gallery_selection_menu, menu);
                mode.setTitle(GalleryFragment.this.getString(R.string.selected_items));

                // The drawer view stays visible for the life of the action mode and is hidden
                // again in onDestroyActionMode.
                sketchPropertiesView.setVisibility(View.VISIBLE);

                sketchProperties = menu.findItem(R.id.button_sketch_properties);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returns false because the menu is adjusted in onItemCheckedStateChanged, not
                // here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.button_sketch_duplicate:

                        // Duplicates the first checked item. A null path from duplicateSaveFile
                        // means the copy failed and a toast is shown; otherwise the new file is
                        // queued for upload. Finishing the mode triggers the reload in
                        // onDestroyActionMode, so the copy appears in the grid.
                        if (selectedItemsPos.size() > 0) {
                            Integer itemPos = selectedItemsPos.get(0);
                            GalleryAdapter.GalleryItem galleryItem = adapter.getItem(itemPos);

                            if (galleryItem != null) {
                                String newFile = FileHelper.duplicateSaveFile(galleryItem.getFileAbsPath(), getActivity());
                                if (newFile == null) {
                                    Toast.makeText(getActivity(), getString(R.string.error_duplicate_sketch), Toast.LENGTH_SHORT).show();
                                } else {
                                    NitrogenServiceClient.get().requestUploadFile(newFile);
                                }
                            }

                            mode.finish();
                        }
                        break;
                    case R.id.button_sketch_rename:

                        // The mode finishes only when the dialog accepts the new name. Cancelling
                        // the dialog leaves the selection and action mode as they were.
                        if (selectedItemsPos.size() > 0) {
                            Integer itemPos = selectedItemsPos.get(0);
                            final GalleryAdapter.GalleryItem galleryItem = adapter.getItem(itemPos);

                            RenameDialog renameDialog = new RenameDialog(getActivity(), R.style.CustomDialog, galleryItem.getFileAbsPath(), new RenameDialog.DialogListener() {
                                @Override
                                public void onValidationSuccess(String newName) {
                                    FileHelper.renameSaveFile(galleryItem.getFileAbsPath(), newName, getActivity());
                                    mode.finish();
                                }
                            });

                            renameDialog.show();
                        }

                        break;
                    case R.id.button_sketch_delete:
                        final Dialog deleteSketchDialog = new Dialog(getActivity(), R.style.CustomDialog);

                        deleteSketchDialog.setContentView(R.layout.dialog_delete_sketch);

                        TextView deleteSketchTextView = (TextView) deleteSketchDialog.findViewById(R.id.delete_sketch_textview);
                        Button deleteButton = (Button) deleteSketchDialog.findViewById(R.id.dialog_delete_sketch_delete_btn);

                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<GalleryAdapter.GalleryItem> itemsToRemove = new ArrayList<GalleryAdapter.GalleryItem>();
                                // Deletes every checked file first, then removes the collected
                                // items from the adapter in one call after the loop. This way the
                                // stored positions still point at the right items while the loop
                                // runs.
                                for (Integer itemPos : selectedItemsPos) {
                                    GalleryAdapter.GalleryItem galleryItem = adapter.getItem(itemPos);
                                    FileHelper.deleteSaveFile(galleryItem.getFileAbsPath(), getActivity());
                                    itemsToRemove.add(galleryItem);
                                }

                                adapter.removeAll(itemsToRemove);
                                // Ending the mode clears the selection and reloads the grid from
                                // storage.
                                mode.finish();
                                deleteSketchDialog.dismiss();
                            }

                        });

                        Button cancelButton = (Button) deleteSketchDialog.findViewById(R.id.dialog_delete_sketch_cancel_btn);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteSketchDialog.dismiss();
                            }
                        });

                        // Replaces "%s" with the number of checked items, for example 2 for a
                        // two-item delete.
                        deleteSketchTextView.setText(getString(R.string.msg_confirm_delete).replace(
                                "%s",
                                String.valueOf(selectedItemsPos.size())));

                        deleteSketchDialog.show();
                        break;
                    case R.id.button_sketch_properties:
                        // Opens or closes the properties drawer without leaving the action mode.
                        sketchPropertiesView.toggleSlidingDrawer();
                        break;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the selection, reloads immediately without the ten-second throttle, and
                // closes and hides the drawer.
                selectedItemsPos.clear();
                getSavedFiles(true);
                sketchPropertiesView.close();
                sketchPropertiesView.setVisibility(View.INVISIBLE);
            }

        });

        adapter = new GalleryAdapter(getActivity(), 200, 136, 5);
        gridview.setAdapter(adapter);

        /* On clicking a thumbnail, try to open the corresponding SaveFile in the Editor. */
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // Cancels any queued upload of the file before the editor opens it. When the
                // editor returns the path, onActivityResult queues the upload again.
                GalleryAdapter.GalleryItem selectedSaveFile = adapter.getItem(position);
                if (selectedSaveFile != null) {
                    NitrogenServiceClient.get().cancelUpload(selectedSaveFile.getFileAbsPath());
                    startEditorModify(selectedSaveFile.getFileAbsPath());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_opening_sketch), Toast.LENGTH_LONG).show();
                }
            }
        });

        mEmptyGalleryLogo = (LinearLayout) view.findViewById(R.id.empty_gallery_layout);

        return view;
    }

    @Override
    public void onDrawerOpen(){
        // Shows the pressed icon while the drawer is open; onDrawerClose restores the normal one.
        sketchProperties.setIcon(R.drawable.btn_properties_panel_selection_pressed);
    }

    @Override
    public void onDrawerClose(){
        sketchProperties.setIcon(R.drawable.btn_properties_panel_selection_normal);
    }

    /**
     * For more than one checked item, the detail layout is hidden and the multiple-selection text
     * is shown. For one item, a new SketchProperties is filled from the first checked item and
     * pushed to the view; its cloud fields arrive later through onGetPendingUploadList.
     */
    public void updateSketchPropertiesPalette(int selectCount) {
        LinearLayout gallery_parent_layout = (LinearLayout) sketchPropertiesView.findViewById(R.id.contentLayout_gallery_parent);
        TextView multipleSketchTextView = (TextView) sketchPropertiesView.findViewById(R.id.multiple_sketches_selected);

        if (selectCount > 1) {
            gallery_parent_layout.setVisibility(View.GONE);
            multipleSketchTextView.setVisibility(View.VISIBLE);
        } else {
            multipleSketchTextView.setVisibility(View.GONE);
            gallery_parent_layout.setVisibility(View.VISIBLE);
            selectedSketch = new SketchProperties();
            updateSketchProperties(selectedSketch);
            sketchPropertiesView.setSketchDetails(selectedSketch);
            sketchPropertiesView.invalidate();

        }
    }

	/**
	 * Path of the sketch shown in the drawer. onGetPendingUploadList checks it against the
	 * pending-upload list.
	 */
	private String filepath;
    /**
     * Sketch name plus ".axm"; CheckCloudFileTask searches for this name in the cloud save folder.
     */
    private String axmFile;
    private static String AXM_EXTNSION = ".axm";

    // Indicate the login status of the user
    private boolean loginStatus = false;

    /**
     * Whether the described sketch appeared in the last pending-upload list.
     */
    private boolean isPending = false;

    /**
     * Fills name, modification time, address, building type and area figures from the file and the
     * native metadata. It also records the path, AXM name and login flag for the asynchronous
     * pending-upload callback that it triggers last.
     */
    private void updateSketchProperties(SketchProperties selectedSketch){
    	String name = getSelectedSketchName();	
		selectedSketch.setName(name);
		
    	filepath = getSelectedSketchFilePath();
        File selectedSketchFile = new File(filepath);
        // Formats the file's modification time as month/day/year with a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String lastModificationTime = (sdf.format(selectedSketchFile.lastModified()));
        selectedSketch.setLastUpdatedInfo(lastModificationTime);

        ModelMetaData modelmetadata = null;
        modelmetadata = FormItCore.inst().nativeGetModelMetaData(filepath);
        selectedSketch.setLocationDetails(modelmetadata.mBuildingAddress);

        String[] BUILDING_TYPE = FormItCore.inst().nativeGetBuildingTypeList();
        int index = modelmetadata.mBuildingType;
        // mBuildingType is used as an index into the list returned by nativeGetBuildingTypeList.
        selectedSketch.setBuildingType(BUILDING_TYPE[index]);

        // Target area returned from Native is double and needs to be parsed as String.
		selectedSketch.setTargetArea(Double.toString(modelmetadata.mTargetBuildableArea)+" sq ft");
        // Double.toString gives, for example, "1500.0 sq ft" for a site area of 1500.
        selectedSketch.setSiteArea(Double.toString(modelmetadata.mTotalAreaOfSite)+" sq ft");

        // Floor area ratio; -1 when the site area is unknown.
        double dFAR = -1.0;
        if (modelmetadata.mTotalAreaOfSite > 0)
        {
            // Gross area divided by site area, for example 30000 / 10000 gives 3.0. A site area of
            // 0 or less leaves -1.0, which is displayed as "-1.0".
            dFAR = (modelmetadata.mTotalGrossArea / modelmetadata.mTotalAreaOfSite);
        }

        selectedSketch.setFloorAreaRatio(Double.toString(dFAR));

        // Saving the AXM file name of the sketch for later.
        axmFile = name + AXM_EXTNSION;

        // The user counts as signed in only if a token is present and the Internet is available.
        loginStatus = false;
        if (OAuthTokenStorage.isUserSignedIn()) {
            loginStatus = true;
        }
        if (!isConnectedToInternet()) {
            loginStatus = false;
        }

        // Must come after the assignments above: the onGetPendingUploadList callback reads
        // filepath, loginStatus, axmFile and selectedSketch.
        NitrogenServiceClient.get().requestPendingUploads();
    }

    /**
     * Check for Internet availability
     * @return boolean flag based on the Internet connection
     */
    public boolean isConnectedToInternet(){
        // Scans every network the ConnectivityManager reports and returns true on the first one in
        // the CONNECTED state. It returns false when there is no manager, no network list, or no
        // connected network.
        ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(GalleryFragment.this.getActivity().CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Returns the first checked item's file name without its extension, for example "tower" for
     * "tower.axm". Returns null when nothing is checked.
     */
    private String getSelectedSketchName(){

        String sketchName = null;
        if (selectedItemsPos.size() > 0) {
            Integer itemPos = selectedItemsPos.get(0);
            GalleryAdapter.GalleryItem galleryItem = adapter.getItem(itemPos);
            File selectedSketchFile = new File(galleryItem.getFileAbsPath());
            String fileName = selectedSketchFile.getName();
            sketchName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return sketchName;
    }
    
    /**
     * Absolute path of the first checked item, or null when nothing is checked.
     */
    private String getSelectedSketchFilePath(){

        String filePath = null;
        if (selectedItemsPos.size() > 0) {
            Integer itemPos = selectedItemsPos.get(0);
            GalleryAdapter.GalleryItem galleryItem = adapter.getItem(itemPos);
            filePath = galleryItem.getFileAbsPath();
        }
        return filePath;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Restore, reload and cloud sync run only while the app is IDLE. The menu is rebuilt on
        // every resume so the login state shown stays current.
        if (FormitApp.getAppState() == FormitApp.AppState.IDLE) {
            RestoreHelper.checkAndRestoreModel();
            getSavedFiles(true);
            syncWithCloud(false);
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reloads the grid at once and asks for a sync, so a freshly saved sketch shows and is offered
     * to the cloud.
     */
    public void onSaveEnd() {
        getSavedFiles(true);
        syncWithCloud(false);
    }

    @Override
	public void onStart() {
		super.onStart();
		// Registers for service and pending-upload events while the fragment is started; onStop
		// removes the service listener.
		NitrogenServiceClient.get().addListener(this);
        NitrogenServiceClient.get().addListenerForPendingUploads(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Invalidates the app's image cache whenever the fragment stops.
		FormitApp.invalidateImageCache();
		NitrogenServiceClient.get().removeListener(this);
	}

    @Override
    
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // A non-empty profile id counts as signed in. The user's first and last name then replace
        // the login button, shown with two leading spaces.
        UserProfile userProfile = OxygenUserProfileStorage
                .getProfileInfo();

        // Let's see if we have user info in the internal state.
        if (userProfile.id.length() > 0) {

            // Hide login button.
            MenuItem mLoginItem = menu.findItem(R.id.login_button);
            mLoginItem.setVisible(false);

            // Set and show user data button.
            MenuItem mUserDataItem = menu.findItem(R.id.user_data_button);
            mUserDataItem.setVisible(true);
            mUserDataItem.setTitle("  " + userProfile.firstName + " "
                    + userProfile.lastName);
            mUserDataItem.setIcon(R.drawable.ic_action_formit_login);

        } else {
            // Make sure user data button is hidden.
            MenuItem mUserDataItem = menu.findItem(R.id.user_data_button);
            mUserDataItem.setVisible(false);

            // Now, show the login button.
            MenuItem mLoginItem = menu.findItem(R.id.login_button);
            mLoginItem.setVisible(true);
        }

    }

    /* Respond to menu option selection. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case still falls through to the superclass call below, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.new_button:
                startSketchEditorActivity();
                break;
            case R.id.refresh_button:
                // Refresh needs a connection. With no token or an expired token it opens the login
                // dialog, which syncs on a non-cancelled dismissal. Otherwise it requests an
                // explicit sync and invalidates the image cache.
                if (ConnectivityHelper.isConnectedOrConnecting())
                {
                    if (OAuthTokenStorage.getTokenInfo() == null || OAuthTokenStorage.TokenExpired())
                    {
                        showLoginDialog();
                    } else
                    {
                        syncWithCloud(true);
                        FormitApp.invalidateImageCache();
                    }
                } else
                {
                    Toast.makeText(getActivity(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.info_button:
                InformationPopupMenuBuilder.createInformationPopupMenu(getActivity(), getActivity().findViewById(R.id.info_button)).show();
                break;
            case R.id.login_button:
                showLoginDialog();
                break;
            case R.id.user_data_button:
                // Logout asks for confirmation first; only the positive button clears the stored
                // user data.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.msg_logout);
                builder.setPositiveButton(getString(R.string.msg_button_logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearUserData();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
            default:
                // Pass control back to the parent activity
        }

        return super.onOptionsItemSelected(item);
    }

    // Launch the SketchEditorActivity to create a new SaveFile.
    private void startSketchEditorActivity() {
        Intent intent = new Intent(getActivity(), SketchEditorActivity.class);
        startActivityForResult(intent, REQUEST_CODE_EDITOR_MODIFY);
    }

    // Launch the Sketch Editor to modify the selected SaveFile.
    private void startEditorModify(String selectedSaveFileAbsPath) {
        Intent intent = new Intent(getActivity(), SketchEditorActivity.class);
        intent.putExtra(SketchEditorActivity.PARAM_FILE_TO_OPEN, selectedSaveFileAbsPath);
        startActivityForResult(intent, REQUEST_CODE_EDITOR_MODIFY);
    }

    /**
     * Signs the user out by clearing the token, the profile and the native entitlements. The menu
     * is then rebuilt so the login button shows again.
     */
    private void clearUserData() {
        OAuthTokenStorage.clearTokenInfo();

        OxygenUserProfileStorage.clearProfileInfo();

        FormItCore.inst().nativeClearEntitlements();

        getActivity().invalidateOptionsMenu();
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK with a non-empty RESULT_PARAM_ACTIVE_SKETCH path, the edited file is queued
        // for upload. Any other result code changes nothing.
        switch (requestCode) {
            case REQUEST_CODE_EDITOR_MODIFY:
                // If the editor has returned to the gallery to upload a file, do that.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            String editedFilePath = data.getStringExtra("RESULT_PARAM_ACTIVE_SKETCH");

                            if (TextUtils.isEmpty(editedFilePath)) {
                                Logger.error("No edited file returned from Sketch Editor!");
                            } else {
                                NitrogenServiceClient.get().requestUploadFile(editedFilePath);
                            }
                        }
                        break;

                    default:
                        // do nothing. retain former state
                }
                break;
        }

    }

    /**
     * Refresh the gallery screen.
     *
     * @param immediate True to update immediately, false to wait until ten seconds
     * have passed since the last update (avoids updating too frequently).
     */
    private void getSavedFiles(boolean immediate) {
        // Example: a non-immediate call 4000 ms after the last refresh posts one retry in 6000 ms.
        // When it fires, 10000 ms have passed and it reloads. While a task is still running, a
        // call that passes the time check starts nothing and is not queued.
        long timeSinceUpdate = System.currentTimeMillis() - lastGalleryUpdateTime;

        if (immediate || timeSinceUpdate >= 10000L) {
            if (getSaveFileTask == null || getSaveFileTask.getStatus() == AsyncTask.Status.FINISHED) {
                getSaveFileTask = new GetSaveFilesTask(new GetSaveFilesTask.Listener() {
                    @Override
                    public void onPreExecute() {
                        ((FormitNavigationDrawer) getActivity()).showProgressDialog("", getString(R.string.msg_loading));
                    }

                    @Override
                    public void onPostExecute(ArrayList<SaveFile> saveFiles) {
                        // Update the adapter using the saveFiles list fetched by the task.
                        adapter.clearItems();

                        // An empty result shows the empty-gallery logo and leaves the adapter
                        // cleared.
                        if (saveFiles.size() == 0) {
                            updateGalleryScreen(false);
                        } else {
                            updateGalleryScreen(true);
                            for (SaveFile saveFile : saveFiles) {
                                String fileName = saveFile.getName();
                                String noExtName = fileName.substring(0, fileName.lastIndexOf("."));

                                // Each file is test-loaded natively. Any result other than LOADED
                                // or GOOD reveals the unsupported-format banner, but the item is
                                // still added to the grid.
                                final ReadResult checkForFile = FormItCore.inst().nativeTestLoad(saveFile.getAbsPath());

                                if (!checkForFile.equals(ReadResult.LOADED) && !checkForFile.equals(ReadResult.GOOD)) {

                                    if (GalleryFragment.fileFormatLabelLayout
                                            .getVisibility() == View.GONE) {
                                        GalleryFragment.fileFormatLabelLayout
                                                .setVisibility(View.VISIBLE);
                                    }
                                }
                                // Items start with the uploading flag off; upload callbacks set it
                                // through setGalleryItemStatus.
                                adapter.addItem(new GalleryAdapter.GalleryItem(saveFile.getAbsPath(), noExtName, saveFile.getFileURI(), saveFile.getFileLastModifiedDate(), saveFile.getModelLastModifiedDate(), false));
                            }

                            adapter.notifyDataSetChanged();
                        }
                        // The timestamp is taken when the refresh finishes, so the ten-second
                        // window counts from completion.
                        lastGalleryUpdateTime = System.currentTimeMillis();
                        ((FormitNavigationDrawer) getActivity()).hideProgressDialog();
                    }
                });
                
                // The single-thread executor runs refresh tasks one after another, on one thread.
                getSaveFileTask.executeOnExecutor(getSaveFilesExecutor);
            }
        } else if (!pendingGalleryUpdate) {
            // Make sure to schedule one last update for the remaining time period.
            pendingGalleryUpdate = true;
            // The Handler posts to the looper of the calling thread. After the remaining time it
            // clears the flag and runs the throttled check again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingGalleryUpdate = false;
                    getSavedFiles(false);
                }
            }, 10000L - timeSinceUpdate);
        }
    }

    /**
     * Shows either the grid or the empty-gallery logo, never both.
     */
    private void updateGalleryScreen(boolean isGalleryItemAvailable)
    {
        if (isGalleryItemAvailable)
        {
            mEmptyGalleryLogo.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
        }
        else
        {
            mEmptyGalleryLogo.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
        }
    }

    private void showLoginDialog()
    {

        // Does nothing if the activity is finishing, so no dialog is shown on a closing screen.
        if (getActivity().isFinishing()) return;

        if (ConnectivityHelper.isConnectedOrConnecting())
        {
            final LoginDialog loginDialog = new LoginDialog(getActivity());
            loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    getActivity().invalidateOptionsMenu();
                    // The menu is refreshed on every dismissal, but a sync runs only when the
                    // login was not cancelled.
                    if (!loginDialog.isCanceled())
                    {
                        syncWithCloud(false);
                    }
                }
            });

            loginDialog.show();
        } else
        {
            Toast.makeText(getActivity(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Finds the item by path and sets its uploading flag, so later bindings show the right state.
     * If the item is on screen, its child view is updated directly: with the first visible
     * position 12 and the item at 15, the child index is 3. Items are matched by identity.
     */
    private void setGalleryItemStatus(String fileAbsPath, boolean isUploading)
    {
        GalleryAdapter.GalleryItem updatedItem = adapter.getItem(fileAbsPath);

        if (updatedItem != null)
        {
            updatedItem.setIsUploading(isUploading);

            // Also update the item's view directly if it is currently visible.
            int start = gridview.getFirstVisiblePosition();
            int lastVisible = gridview.getLastVisiblePosition();

            for (int i = start; i <= lastVisible; i++)
            {
                if (updatedItem == gridview.getItemAtPosition(i))
                {
                    GalleryAdapter.GalleryItemView itemView = (GalleryAdapter.GalleryItemView) gridview.getChildAt(i - start);

                    // Item is visible on screen
                    itemView.setIsUploading(isUploading);
                    return;
                }
            }
        }
    }

    /**
     * Determines whether or not a syncGallery should be called on the service and will issue
     * one if necessary.
     */
    private void syncWithCloud(boolean bExplicitRequest)
    {
        // Syncs only while the service is connected; onServiceConnected requests the sync once a
        // connection exists.
        if (NitrogenServiceClient.get().isConnected())
        {
            NitrogenServiceClient.get().requestSyncGallery(bExplicitRequest);
        }
    }

	@Override
	public void onTokenInvalid() {
		// An invalid token signs the user out locally.
		clearUserData();
	}

    @Override
    public void onUploadUnknownError(String fileAbsPath) {
        // Null paths are ignored. An unknown error clears the uploading flag the same way a
        // success does.
        if (fileAbsPath != null)
        {
            setGalleryItemStatus(fileAbsPath, false);
        }
    }

    @Override
    public void onUploadStarted(String fileAbsPath) {
        if (fileAbsPath != null)
        {
            setGalleryItemStatus(fileAbsPath, true);
        }
    }

    @Override
    public void onUploadSuccess(String fileAbsPath) {
        if (fileAbsPath != null)
        {
            setGalleryItemStatus(fileAbsPath, false);
        }
    }

	@Override
	public void onDownloadSuccess(String fileAbsPath, String fileUri) {
		// Sends the download-complete broadcast, then asks for a throttled refresh, so a burst of
		// downloads leads to few reloads.
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction("com.android.intent.action.DOWNLOAD_COMPLETE");
		getActivity().sendBroadcast(broadCastIntent);
        getSavedFiles(false);
	}

	@Override
	public void onServiceConnected() {
		syncWithCloud(false);
	}
	

	@Override
	public void onServiceDisconnected() {
	}

    @Override
    public void onGetPendingUploadList(boolean isPendingResult, ArrayList<String> pendingUploads) {

        // Pending means the result is valid and the list contains filepath. When not signed in,
        // the sync text depends only on pending, and Revit conversion reports that sign-in is
        // required. When signed in and pending, the sketch shows sync failure and Revit pending.
        // When signed in and not pending, the cloud lookup decides both, and the values set
        // earlier are shown until it finishes.
        isPending = false;

        if (isPendingResult)
            isPending = pendingUploads.contains(filepath);

        if (!loginStatus) {
            if (isPending) {
                selectedSketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_failure));
            } else {
                selectedSketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_success));
            }
            selectedSketch.setConversionToRevit(getString(R.string.revit_msg_sign_in_required));

        } else {

            if (isPending) {
                selectedSketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_failure));
                selectedSketch.setConversionToRevit(getString(R.string.revit_msg_pending));

            } else {
                new CheckCloudFileTask().execute(axmFile);
            }

        }

        sketchPropertiesView.setSketchDetails(selectedSketch);
        sketchPropertiesView.invalidate();
    }

    /**
     * Looks up the sketch's AXM file in the cloud save folder off the UI thread and writes the
     * sync and Revit texts into the captured sketch.
     */
    class CheckCloudFileTask extends AsyncTask<String, Void, Boolean> {
        // The sketch selected when the check started; a later selection does not take its result.
        final SketchProperties sketch = selectedSketch;
        /**
         * Set to true when any translation status reports a completed, successful translation.
         */
        Boolean revitConversionResult = false;
        String axmFileStatusOnServer = null;

        @Override
        protected Boolean doInBackground(String... passedInParams) {
            String axmFileName = null;
            String cloudSaveFolderId = null;

            // A null argument leaves the search name null.
            if (passedInParams[0] != null)
                axmFileName = passedInParams[0];

            OAuthTokenStorage.TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();

            // Needs a token with neither it nor the session handler expired. Otherwise the task
            // returns false without changing the sketch.
            if (tokenInfo != null && !(OAuthTokenStorage.TokenExpired()) && !(OAuthTokenStorage.sessionHandlerExpired())) {
                NitrogenFileResponse getSaveFolderOrCreateOneResponse = NitrogenUtils.getSaveFolderOrCreateOne(tokenInfo);
                if (getSaveFolderOrCreateOneResponse != null) {
                    // A 400 response, or no folder id after a successful or failed call, marks the
                    // sketch as not synced with Revit pending. On success, the id of the first
                    // returned folder is used.
                    if (getSaveFolderOrCreateOneResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        sketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_failure));
                        sketch.setConversionToRevit(getString(R.string.revit_msg_pending));
                        return false;
                    } else if (getSaveFolderOrCreateOneResponse.operationSucceeded()) {
                        ArrayList<NitrogenFile> folders = getSaveFolderOrCreateOneResponse.getFolders();

                        if (folders != null && folders.size() > 0) {
                            cloudSaveFolderId = getSaveFolderOrCreateOneResponse.getFolders().get(0).getId();
                        }
                    }
                }
                
                if (cloudSaveFolderId == null) {
                    sketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_failure));
                    sketch.setConversionToRevit(getString(R.string.revit_msg_pending));

                    return false;
                }
                updateAxmSearchResult(tokenInfo, cloudSaveFolderId, axmFileName);

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Pushes the current selectedSketch to the view, whatever the result.
            sketchPropertiesView.setSketchDetails(selectedSketch);
            sketchPropertiesView.invalidate();
        }
        
    	/**
    	 * Status "Uploaded" marks the sketch synced. If translation statuses exist, Revit shows
    	 * completed when any entry is a successful TranslationCompleted, and submitted otherwise;
    	 * an empty status list leaves the Revit text as it was. Any other non-empty status shows
    	 * not synced with Revit in process, and an empty status changes nothing. A null response
    	 * or null status logs a warning and shows not synced with Revit pending.
    	 */
    	public void updateAxmSearchResult(OAuthTokenStorage.TokenInfo tokenInfo, String parentFolderId, String searchFileName) {
    		
    		NitrogenFileMetaData getFileMetadataResponse = NitrogenUtils.getFileMetadataFromCloud(tokenInfo, parentFolderId, searchFileName,
    				NitrogenUtils.FILTER_OPERATOR.EQUALS);
    		
    		if (getFileMetadataResponse != null && getFileMetadataResponse.getStatus() != null)
    		{
                if (!getFileMetadataResponse.getStatus().isEmpty())
                {
                    axmFileStatusOnServer = getFileMetadataResponse.getStatus();

                    if (axmFileStatusOnServer.equals("Uploaded"))
                    {
                        sketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_success));
                        revitConversionResult = false;

                        if (!getFileMetadataResponse.getTranslationStatuses().getTranslationStatus().isEmpty())
                        {

                            TranslationStatuses translationStatuses = getFileMetadataResponse.getTranslationStatuses();
                            Collection<TranslationStatus> statuses = translationStatuses.getTranslationStatus();

                            Iterator<TranslationStatus> iterator = statuses.iterator();
                            TranslationStatus translationStatus;
                            while (iterator.hasNext())
                            {
                                translationStatus = iterator.next();

                                if (translationStatus.getType().equals("TranslationCompleted") && translationStatus.getSuccess().equals("true"))
                                {
                                    revitConversionResult = true;
                                }

                            }

                            if (revitConversionResult)
                            {
                                sketch.setConversionToRevit(getString(R.string.revit_msg_completed));
                            }
                            else
                            {
                                sketch.setConversionToRevit(getString(R.string.revit_msg_submitted));
                            }
                        }
                    }
                    else
                    {
                        sketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_failure));
                        sketch.setConversionToRevit(getString(R.string.revit_msg_in_process));
                    }
                }
    		}
    		else
    		{
                Logger.warning("Warning: Trying to search non-existent file in Nitrogen." + searchFileName);
                sketch.setSyncedToCloud(getString(R.string.sync_to_cloud_msg_failure));
                sketch.setConversionToRevit(getString(R.string.revit_msg_pending));
    		}
    	}
    }
}
