package com.evrinex.formIt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.ui.LoadingImageView;
import com.evrinex.formIt.util.MeasureHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The Class GalleryAdapter provides the data to a list view
 * to display the list of models along with their screenshots.
 */
public class GalleryAdapter extends BaseAdapter {
	
	public enum SORT_TYPE { NAME_ASC, DATE_MODIFIED_ASC, DATE_MODIFIED_DESC } ;
	
	private ArrayList<GalleryItem> items;
	
	private Context context;
	
	private final int itemWidthPix;
	private final int itemHeightPix;
	private final int itemPaddingPix;

	private SORT_TYPE sortType = SORT_TYPE.NAME_ASC;
	
	private Comparator<GalleryItem> nameAscComparator;
	private Comparator<GalleryItem> dateModifiedAscComparator;
	private Comparator<GalleryItem> dateModifiedDescComparator;

	
	/**
	 * The Constructor.
	 *
	 * @param context the context
	 * @param itemWidth the item width
	 * @param itemHeight the item height
	 * @param itemPadding the item padding
	 */
	public GalleryAdapter(Context context, int itemWidth, int itemHeight, int itemPadding) {
		items = new ArrayList<GalleryAdapter.GalleryItem>();
		this.context = context;
		
		// Sizes come in as dp and are stored in pixels. The cast truncates, so a 100.5 px result
		// becomes 100.
		itemWidthPix = (int) MeasureHelper.dpToPixel(itemWidth);
		itemHeightPix = (int) MeasureHelper.dpToPixel(itemHeight);
		itemPaddingPix = (int) MeasureHelper.dpToPixel(itemPadding);

		nameAscComparator = new Comparator<GalleryItem>() {
				@Override
				public int compare(GalleryItem lhs, GalleryItem rhs) {
					// The comparison ignores case, so "a" and "B" sort as a, B. Every item's
					// fileName must be non-null, or sorting throws NullPointerException.
					return lhs.fileName.compareToIgnoreCase(rhs.fileName);
				}
			};

			dateModifiedAscComparator = new Comparator<GalleryItem>() {
				@Override
				public int compare(GalleryItem lhs, GalleryItem rhs) {
					// Both date orders sort on modelModifyDate, not on modifyDate.
					long d1 = lhs.getModelModifyDate();
					long d2 = rhs.getModelModifyDate();
					return Long.valueOf(d1).compareTo(d2);
				}
			};

			dateModifiedDescComparator = new Comparator<GalleryItem>() {
				@Override
				public int compare(GalleryItem lhs, GalleryItem rhs) {
					long d1 = lhs.getModelModifyDate();
					long d2 = rhs.getModelModifyDate();
					return Long.valueOf(d1).compareTo(d2) * -1;
				}
			};
	}
	
	/**
	 * Sets the sort type.
	 *
	 * @param sortType the new sort type
	 */
	public void setSortType(SORT_TYPE sortType) {
		// The new order takes effect only at the next notifyDataSetChanged. Setting it alone
		// leaves the list as it is.
		this.sortType = sortType;
	}

	/**
	 * Adds the item.
	 *
	 * @param item the item
	 */
	public void addItem(GalleryItem item) {
		items.add(item);
	}
	
	/**
	 * Removes the item.
	 *
	 * @param item the item
	 */
	public void removeItem(GalleryItem item) {
		// GalleryItem does not override equals, so this removes only the same instance, not a
		// different item with an equal path.
		items.remove(item);		
	}

	/**
	 * Removes the all.
	 *
	 * @param itemsList the items list
	 */
	public void removeAll(AbstractCollection<GalleryItem> itemsList) {
		items.removeAll(itemsList);		
	}

	/**
	 * Clear items.
	 */
	public void clearItems() {
		items.clear();		
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged () {
		// Sorting happens here, before the views are told to refresh, so added or removed items
		// appear in the chosen order only after this call. Collections.sort is stable, so items
		// with equal keys keep their previous relative order.
		switch (sortType) {
		case NAME_ASC :
			Collections.sort(items, nameAscComparator);
			break;
		case DATE_MODIFIED_ASC :
			Collections.sort(items, dateModifiedAscComparator);			
			break;
		case DATE_MODIFIED_DESC :
			Collections.sort(items, dateModifiedDescComparator);			
			break;
		}
		super.notifyDataSetChanged ();
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return (null == items) ? 0 : items.size();
	}
	
	/**
	 * Gets the item.
	 *
	 * @param itemAbsPath the item abs path
	 * @return the item
	 */
	public GalleryItem getItem(String itemAbsPath) {
		GalleryItem rItem = null;
		Iterator<GalleryItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			GalleryItem item = iterator.next();
			// Paths match without regard to case, and the first match wins. With no match, or with
			// a null argument, the result is null.
			if (item.fileAbsPath.equalsIgnoreCase(itemAbsPath)) {
				rItem = item;
				break;
			}
		}
		return rItem;
	}
	

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public GalleryItem getItem(int position) {
		// A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
		return (null == items) ? null : items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever notifyDataSetChanged re-sorts the list.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views keep the layout params they were given when created, so only new views
		// get the fixed item size.
		GalleryItemView view = (GalleryItemView) convertView;
        if (view == null) {
            view = new GalleryItemView(context);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemWidthPix, itemHeightPix);
            view.setLayoutParams(lp);
        }
        
        final LoadingImageView screenshotView = view.screenshotView;
        ImageView imageView = screenshotView.getImageView();
        ImageView statusView = view.statusView;
        TextView nameView = view.nameView;
        
        GalleryItem item = getItem(position);
        if (item != null) {
        	// Visibility is set on every bind, because a recycled view still shows the previous
        	// item's upload state.
        	if (item.isUploading) {
        		statusView.setVisibility(View.VISIBLE);
        	} else {
        		statusView.setVisibility(View.GONE);
        	}
        	
        	ImageLoader.getInstance().displayImage(item.fileUri, imageView, new SimpleImageLoadingListener() {
        		@Override
        		public void onLoadingStarted(String imageUri, View view) {
        			// Clearing the bitmap stops a recycled view from showing the previous item's
        			// screenshot while the new one loads.
        			screenshotView.getImageView().setImageBitmap(null);
        			screenshotView.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        			screenshotView.onLoadStart();
        		}
        		
        		@Override
        		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        			// A failed load shows the alert icon in place of the screenshot.
        			screenshotView.getImageView().setImageResource(R.drawable.alert_icon);
        			screenshotView.onLoadEnd();
        		}
        		
        		@Override
        		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        			screenshotView.onLoadEnd();
        		}
        		
        		@Override
        		public void onLoadingCancelled(String imageUri, View view) {
        			screenshotView.onLoadEnd();
        		}
        	});
        	
            nameView.setText(item.fileName);
        }
        
        view.invalidate();
        return view;
	}
	
	/**
	 * Container for the item views
	 *
	 */
	public class GalleryItemView extends RelativeLayout implements Checkable {

		private TextView nameView;
		private LoadingImageView screenshotView;
		private ImageView statusView;

		/**
		 * Being Checkable lets a list in choice mode mark this view. The checked state is kept
		 * here and shown only as the background colour.
		 */
		private boolean mChecked;


		/**
		 * The Constructor.
		 *
		 * @param context the context
		 */
		public GalleryItemView(Context context) {
			super(context);
			
			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			
			nameView = new TextView(context);
	        nameView.setSingleLine(true);
	        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	        nameView.setGravity(Gravity.CENTER);
	        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT);
	        nameLp.setMargins(0, 0, 0, 0);

	        screenshotView = new LoadingImageView(context);
	        screenshotView.getImageView().setMaxWidth(itemWidthPix);
	        screenshotView.getImageView().setMaxHeight(itemHeightPix);
	        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                0);
	        // With zero height and weight 1, the screenshot takes all the height left after the
	        // name line.
	        imageLp.weight = 1;
	        imageLp.setMargins(0, 0, 0, 0);
	        
	        statusView = new ImageView(context);
	        statusView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        statusView.setImageResource(R.drawable.cloud_sync_active);
	        LayoutParams statusViewLp = new LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
	        statusViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        statusViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        
	        itemLayout.addView(screenshotView, imageLp);
	        itemLayout.addView(nameView, nameLp);
	        
	        RelativeLayout.LayoutParams itemLayoutParams 
	        	= new RelativeLayout.LayoutParams(
	        			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        
	        // Padding is applied as margins inside the fixed item size, so it shrinks the content
	        // rather than the cell.
	        itemLayoutParams.setMargins(itemPaddingPix, itemPaddingPix, 
	        		itemPaddingPix, itemPaddingPix);
	        addView(itemLayout, itemLayoutParams);
	        // The status icon is added after itemLayout so it draws on top of it, in the
	        // bottom-right corner.
	        addView(statusView, statusViewLp);
		}

		/* (non-Javadoc)
		 * @see android.widget.Checkable#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return mChecked;
		}

		/**
		 * Sets the checked state.
		 *
		 * @param checked the new checked
		 */
		@Override
		public void setChecked(boolean checked) {
			mChecked = checked;
			setBackgroundDrawable(checked ? getResources().getDrawable(R.color.android_light_blue) : null);
		}
		
		/**
		 * Sets the is uploading.
		 *
		 * @param isUploading the new uploading state
		 */
		public void setIsUploading(boolean isUploading) {
			// This changes only the view. The item's own isUploading flag is separate, and getView
			// reapplies it on the next bind.
			if (isUploading) {
        		statusView.setVisibility(View.VISIBLE);
        	} else {
        		statusView.setVisibility(View.GONE);
        	}
		}


		/* (non-Javadoc)
		 * @see android.widget.Checkable#toggle()
		 */
		@Override
		public void toggle() {
			setChecked(!mChecked);
		}
	}

	/**
	 * Container for the data for each item
	 *
	 */
	public static class GalleryItem {
		/**
		 * Only isUploading can change after construction. All other fields are fixed by the
		 * constructor.
		 */
		private String fileName;
		private String fileAbsPath;
		private String fileUri;
		private long modifyDate;
		private long modelModifyDate;
		private boolean isUploading;

		/**
		 * The Constructor.
		 *
		 * @param fileAbsPath the file abs path
		 * @param fileName the file name
		 * @param fileUri the file uri
		 * @param modifyDate the modify date
		 * @param modelModifyDate the model modify date
		 * @param isUploading the is uploading
		 */
		public GalleryItem(String fileAbsPath, String fileName, String fileUri, long modifyDate, 
				long modelModifyDate, boolean isUploading) {
			this.fileAbsPath = fileAbsPath;
			this.fileName = fileName;
			this.fileUri = fileUri;
			this.modifyDate = modifyDate;
			this.modelModifyDate = modelModifyDate;
			this.isUploading = isUploading;
		}
		

		/**
		 * Gets the model modify date.
		 *
		 * @return the model modify date
		 */
		public long getModelModifyDate() {
			return modelModifyDate;
		}

		/**
		 * Gets the modify date.
		 *
		 * @return the modify date
		 */
		public long getModifyDate() {
			return modifyDate;
		}

		/**
		 * Gets the file name.
		 *
		 * @return the file name
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * Gets the file abs path.
		 *
		 * @return the file abs path
		 */
		public String getFileAbsPath() {
			return fileAbsPath;
		}
		
		/**
		 * Gets the file uri.
		 *
		 * @return the file uri
		 */
		public String getFileUri() {
			return fileUri;
		}
		
		/**
		 * Checks if is uploading.
		 *
		 * @return true, if is uploading
		 */
		public boolean isUploading() {
			return isUploading;
		}

		/**
		 * Sets the is uploading.
		 *
		 * @param isUploading the new uploading state
		 */
		public void setIsUploading(boolean isUploading) {
			this.isUploading
			= isUploading;
		}
	}
	
}
