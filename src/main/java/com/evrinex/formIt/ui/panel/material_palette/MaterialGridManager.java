/*
 * Shows the material palette as a two-column GridView backed by a MaterialGridAdapter, and
 * switches it between selection and edition modes. In selection mode a tap queues a native
 * apply-material call on the event dispatcher. A long tap switches to edition and starts editing
 * the tapped cell. Reloads are posted to the grid's UI thread before they touch the adapter.
 * scrollToAndEdit scrolls a material into view first and starts its edit once a temporary scroll
 * listener sees it on screen.
 */
package com.evrinex.formIt.ui.panel.material_palette;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrinex.formIt.adapter.MaterialGridAdapter;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.ui.panel.material_palette.edit.IMaterialEditor;
import com.evrinex.formIt.util.FireflyEventQueuer;
import com.evrinex.formIt.util.Logger;
import com.evrinex.formIt.util.MeasureHelper;

public class MaterialGridManager implements IMaterialModeManager {

	GridView mGridView;
	final FireflyEventQueuer mGLDispatcher;
	MaterialGridAdapter mAdapter;

	private Mode mMode;
	private ModeChangeCallback mModeChangeCallback;

	public MaterialGridManager(GridView aGridView, FireflyEventQueuer aGLDispatcher, final IMaterialEditor aEditor) {
		
		mGLDispatcher = aGLDispatcher;
		mGridView = aGridView;
		mMode = Mode.SELECTION;
		
		// Sizes are given in dp and converted to pixels, and the grid is made exactly two columns
		// plus one gap wide: 106 + 106 + 4 dp, or 216 dp in pixels.
		int itemWidth = (int) MeasureHelper.dpToPixel(106.0f);
		int spacing = (int) MeasureHelper.dpToPixel(4.0f);
		mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
		mGridView.setColumnWidth(itemWidth);
		mGridView.setHorizontalSpacing(spacing);
		mGridView.setVerticalSpacing(spacing);
		
		ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
		lp.width = (itemWidth * 2) + spacing;
		mGridView.setLayoutParams(lp);

		mAdapter = new MaterialGridAdapter(mGridView.getContext(), 100, 100, this, aEditor);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
			  // In edition mode a tap moves editing to the tapped cell and applies nothing.
			  if (mMode == Mode.EDITION) {
					mAdapter.startEditing(view, position);
			  } else if (mMode == Mode.SELECTION) {
					// pick material
					// The item is looked up on the UI thread when the tap happens, not when the
					// queued event runs on the dispatcher's thread.
					final ObjectHistoryID material = mAdapter.getItem(position);
					// The sketch flag is read at tap time as well, so the queued call uses the
					// adapter state the user saw.
					final boolean sketchChecked = mAdapter.getSketchChecked();
					mGLDispatcher.queueEvent(new Runnable() {
						public void run() {
							FormItCore.inst().nativeApplyMaterial(sketchChecked,
									material.m_nHistory, material.m_nObject);
						}
					});
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// edit material
				boolean isStartingEditMode = false;
				
				// Returning false here leaves the press unconsumed; only the long press that
				// enters edition mode consumes it.
				if (mMode == Mode.EDITION) {
					isStartingEditMode = false;
				} else {  // prepare to start edition mode
					// The mode is switched before editing starts, so the callback and the adapter
					// refresh see EDITION first.
					setMode(Mode.EDITION);
					mAdapter.startEditing(view, position);
					isStartingEditMode = true;
				}
				return isStartingEditMode;
			}
		});
	}

	public void reloadGrid(final boolean aIsInSketch) {

		// Adapter contents are replaced only on the grid's UI thread. The rebuild clears, refills
		// for the given sketch flag, then notifies the grid.
		mGridView.post(new Runnable() {
			public void run() {
				mAdapter.clearItems();
				mAdapter.addItems(aIsInSketch);
				mAdapter.notifyDataSetChanged();				
			}
		});
	}
	
	public void reloadItem(final ObjectHistoryID aID) {
		// Posted for the same reason as reloadGrid: the adapter reloads the item against the live
		// grid on the UI thread.
		mGridView.post(new Runnable() {
			public void run() {
				mAdapter.reloadItem(aID,mGridView);
			}});

	}
	
	public void setMode(Mode aMode) {
		// Setting the current mode again is a no-op, with no callback and no refresh.
		if (mMode != aMode) {
			mMode = aMode;
			
			if (mModeChangeCallback != null) {
				mModeChangeCallback.OnModeChangeCallback(mMode);
			}	
			
			mAdapter.notifyDataSetChanged();				
		}
	}
	
	public Mode getMode() {
		return mMode;
	}

	public void setModeChangeCallback(ModeChangeCallback aCallback) {
		mModeChangeCallback = aCallback;
	}
	
	public void scrollToAndEdit(final ObjectHistoryID aID) {
		
		final int destination = mAdapter.indexOf(aID);

		// indexOf gives -1 for a material not in the adapter; the error is logged and nothing
		// scrolls.
		if (destination == -1) {
			Logger.error("Material not found");
		} else {
			
			final Runnable startEditingRunnable = new Runnable() {
				@Override
				public void run() {
					mAdapter.startEditing(aID);
				}
			};
			
			if (mAdapter.isVisible(destination, mGridView)) {
				mGridView.post(startEditingRunnable);
			} else {
				// This replaces any scroll listener already on the grid. On each scroll event it
				// checks whether the target is inside the visible window, e.g. first 6 and count 4
				// cover 6 to 9. Once it is, the listener removes itself, so editing starts once.
				// Until then it keeps asking the grid to scroll toward the target.
				mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// no-op
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						if (destination >= firstVisibleItem && destination < (firstVisibleItem + visibleItemCount)) {
							mGridView.setOnScrollListener(null);
							mGridView.post(startEditingRunnable);
						} else {
							mGridView.smoothScrollToPosition(destination);
						}
					}
				});

				// The first scroll is posted, and the index is looked up again when it runs.
				mGridView.post(new Runnable() {

					@Override
					public void run() {
						Log.d("MaterialGridManager", "in scrollToAndEdit smoothScrollToPosition aID ==> "+mAdapter.indexOf(aID));
						mGridView.smoothScrollToPosition(mAdapter.indexOf(aID));
					}
				});

				
			}
		}
	}
}
