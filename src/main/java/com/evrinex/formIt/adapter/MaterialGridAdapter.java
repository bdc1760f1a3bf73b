/*
 * Fills a GridView with material swatches whose IDs come from the native core, in the sketch or
 * non-sketch scope set by the sketch flag. Cells are reused, and getView reads a swatch from the
 * core again only when its tag is marked modified or names a different ID; reloadItem sets that
 * mark on visible cells so the next redraw refreshes them. Each cell shows either a texture tinted
 * by the material colour or a plain colour fill. It also shows a lock icon when the material
 * cannot be modified, and its background follows the mode manager's current mode. Tapping an
 * unlocked cell passes its ID and the sketch flag to the editor.
 */
package com.evrinex.formIt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.MaterialData;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.ui.panel.material_palette.IMaterialModeManager;
import com.evrinex.formIt.ui.panel.material_palette.edit.IMaterialEditor;
import com.evrinex.formIt.util.MeasureHelper;

import java.util.ArrayList;

public class MaterialGridAdapter extends BaseAdapter {

	// ----------------------------------------------------
	// Inner Class
	private class MaterialItemViewTag
	{
		/**
		 * ID the cell last drew; getView compares it with the position's ID to decide whether the
		 * cached image is still valid.
		 */
		public ObjectHistoryID kID = null;
		/**
		 * Starts true so a new cell always loads on its first bind; reloadItem sets it back to
		 * true to force a reload, and getView clears it once data is fetched.
		 */
		public boolean kModified = true;
	}
	
	// ----------------------------------------------------
	// Inner Class
	private class MaterialItemView extends RelativeLayout
	{
		private ImageView mMaterialView;
		private ImageView mLockView;

		public MaterialItemView(Context context) 
		{
			super(context);
			// The image is capped and sized to the item pixel size, and centred with a 3 dp margin
			// on each side inside the cell.
			mMaterialView = new ImageView(context);
			mMaterialView.setMaxWidth(mItemWidthPix);
			mMaterialView.setMaxHeight(mItemHeightPix);
			RelativeLayout.LayoutParams materialParams = new RelativeLayout.LayoutParams(mItemWidthPix, mItemHeightPix);
			materialParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			int p = (int)MeasureHelper.dpToPixel(3);
			materialParams.setMargins(p, p, p, p);
			addView(mMaterialView, materialParams);
				
			mLockView = new ImageView(context);
			mLockView.setImageDrawable(getResources().getDrawable(R.drawable.lock));
			// Starts INVISIBLE, so isLocked reports false until setLock runs; a cell whose
			// material data was never found stays unlocked.
			mLockView.setVisibility(View.INVISIBLE);	
			mLockView.setPadding(p, 0, 0, p);
			LayoutParams lockParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Lock icon sits in the bottom-left corner, padded 3 dp in from the left and bottom
			// edges.
			lockParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lockParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			addView(mLockView, lockParams);
		}
		
		public void setLock(boolean aCanModify)
		{
			// isLocked only tests VISIBLE, so both GONE and the initial INVISIBLE count as
			// unlocked.
			if (aCanModify)
				mLockView.setVisibility(View.GONE);
			else
				mLockView.setVisibility(View.VISIBLE);			
		}
		
		public boolean isLocked()
		{
			return (mLockView.getVisibility() == View.VISIBLE);
		}
		
		public void setEditMode(IMaterialModeManager.Mode aMode)
		{
			// Any other mode leaves whatever background the cell already had, including one set
			// while bound to another position.
			if (aMode == IMaterialModeManager.Mode.EDITION)
				setBackgroundColor(getResources().getColor(R.color.android_light_blue));
			else if (aMode == IMaterialModeManager.Mode.SELECTION)
				setBackgroundColor(getResources().getColor(R.color.black_alpha));
		}
	
		public ImageView getMaterialView()
		{
			return mMaterialView;
		}
	}
	
	// ----------------------------------------------------
	// Attributes
	private ArrayList<ObjectHistoryID> mItems = new ArrayList<ObjectHistoryID>();
	private Context mContext;
	private boolean mIsInSketch;
	private final IMaterialEditor mEditor;
	private final int mItemWidthPix;
	private final int mItemHeightPix;
	private IMaterialModeManager mModeManager = null;

	// ----------------------------------------------------
	// Constructor
	public MaterialGridAdapter(Context context, 
							   int itemWidthDp, int itemHeightDp, 
							   IMaterialModeManager aModeManager, 
							   IMaterialEditor aEditor)
	{
		mContext = context;
		mEditor = aEditor;
		
		// Converted once and truncated to int; for example, a dpToPixel result of 149.6 gives a
		// 149 px cell.
		mItemWidthPix = (int)MeasureHelper.dpToPixel(itemWidthDp);
		mItemHeightPix = (int)MeasureHelper.dpToPixel(itemHeightDp);	
	
		mModeManager = aModeManager;
	}

	// ----------------------------------------------------
	// Accessors
	@Override
	public int getCount() {
		return mItems == null ? 0: mItems.size();
	}

	@Override
	public ObjectHistoryID getItem(int position) {
		return mItems == null ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the position itself, so an item's ID changes when items before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Recycled views are cast straight to MaterialItemView, and their tags to
		// MaterialItemViewTag, as created just below.
		MaterialItemView v = (MaterialItemView)convertView;
		
		if (v == null)
		{	
			v = new MaterialItemView(mContext);
			// AbsListView params because the cell's parent is the grid; they fix every cell to the
			// item pixel size.
			v.setLayoutParams(new AbsListView.LayoutParams(mItemWidthPix, mItemHeightPix));
			v.setTag(new MaterialItemViewTag());
		}
		
		ObjectHistoryID item = getItem(position);
		MaterialItemViewTag currentTag = (MaterialItemViewTag)v.getTag();
		// Reload when forced, never bound, or bound to another ID; otherwise the existing image
		// and lock state are kept, skipping the native call and bitmap decode.
		if (currentTag.kModified || currentTag.kID == null || !currentTag.kID.equals(item))
		{
			// Set image
			ImageView materialView = v.getMaterialView();
			// A null result leaves the cell and its tag unchanged, so the next getView for it
			// tries the lookup again.
			MaterialData materialData = FormItCore.inst().nativeGetMaterialData(mIsInSketch, item.m_nHistory, item.m_nObject);
			if (materialData != null)
			{
				if (materialData.mTextureImage != null)
				{
					// The texture bytes are decoded and tinted by MULTIPLY with the material ARGB;
					// a white, opaque colour leaves the texture as it is.
					Bitmap bMap = BitmapFactory.decodeByteArray(materialData.mTextureImage, 0, materialData.mTextureImage.length);
					materialView.setImageBitmap(bMap);
					materialView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					materialView.setColorFilter(Color.argb(materialData.mA, materialData.mR, materialData.mG, materialData.mB), PorterDuff.Mode.MULTIPLY);
					// Also clears any colour fill left from a plain-colour material this cell
					// showed before.
					materialView.setBackgroundColor(0); // transparent
				}
				else
				{
					// set color
					materialView.setImageBitmap(null);
					// Removes a tint left from a textured material this cell showed before.
					materialView.clearColorFilter();
					materialView.setBackgroundColor(Color.argb(materialData.mA, materialData.mR, materialData.mG, materialData.mB));
				}
		
				// Set lock state
				v.setLock(materialData.mCanModify);
				
				// Reset tag
				currentTag.kID = item;
				// Marked clean only after a successful fetch.
				currentTag.kModified = false;
				v.setTag(currentTag);
			}		
		}
		
		// Applied on every bind, cached or not, because the mode can change without any material
		// changing.
		v.setEditMode(mModeManager.getMode());

		return v;
	}

	public void clearItems()
	{
		mItems.clear();
	}

	/**
	 * Sets the scope first because the native ID query reads it, then refills the list from the
	 * core. This method does not notify the grid.
	 */
	public void addItems(boolean aIsInSketch)
	{
		this.setSketchChecked(aIsInSketch);
		clearItems();
		if (mItems.isEmpty())
			FormItCore.inst().nativeGetMaterialIDs(mIsInSketch, mItems);
	}

	public boolean getSketchChecked() 
	{
		return mIsInSketch;
	}

	public void setSketchChecked(boolean aisInSketch) 
	{
		mIsInSketch = aisInSketch;
	}
	
	public boolean isVisible(int position, GridView aGrid)
	{
		// Inclusive at both ends of the grid's visible range.
		return (position >= aGrid.getFirstVisiblePosition() && position <= aGrid.getLastVisiblePosition());
	}

	/**
	 * Only on-screen cells are checked, and the child index is the position minus the first
	 * visible position: if position 12 is first visible, position 14 is child 2. A matching cell
	 * is marked modified before notifyDataSetChanged, so the rebind refetches it.
	 */
	public void reloadItem(ObjectHistoryID aID, GridView aGrid)
	{
		int firstItem = aGrid.getFirstVisiblePosition();
		for (int item = firstItem; item <= aGrid.getLastVisiblePosition(); item++)
		{
			MaterialItemView iv = (MaterialItemView)aGrid.getChildAt(item - firstItem);
			if (iv != null)
			{
				MaterialItemViewTag tag = (MaterialItemViewTag)iv.getTag();
				if (tag.kID != null && tag.kID.equals(aID))
				{
					tag.kModified = true;
					iv.setTag(tag);
					notifyDataSetChanged();
					iv.invalidate();
				}
			}
		}
	}
	
	public void removeItem(ObjectHistoryID aItem)
	{
		// ArrayList.remove(Object) drops only the first element equal to aItem.
		mItems.remove(aItem);
		this.notifyDataSetChanged();
	}
	
	// ----------------------------------------------------
	// operations
	public void startEditing(View aView, int aPosition) 
	{
		assert(aPosition < mItems.size());
		MaterialItemView miv = (MaterialItemView)aView;
		// Locked cells ignore the request, and the ID is read from the cell's tag rather than from
		// aPosition.
		if (!miv.isLocked())
		{
			MaterialItemViewTag tag = (MaterialItemViewTag)aView.getTag();
			startEditing(tag.kID);
		}
	}
	

	public void startEditing(ObjectHistoryID aID)
	{
		// Passes the current scope so the editor works on the same set the grid lists.
		mEditor.startEditing(aID, this.getSketchChecked());
	}
	
	public int indexOf(ObjectHistoryID aID)
	{
		// -1 when the ID is not in the list.
		return mItems.indexOf(aID);
	}

}
