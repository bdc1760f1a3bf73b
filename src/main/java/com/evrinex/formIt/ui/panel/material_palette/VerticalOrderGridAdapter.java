/*
 * Binds a list of ImageLayerData to grid cells that each show an image and a name. It inflates a
 * cell layout only when no recycled view is given and caches the cell's child views in a holder
 * stored as the view's tag. An entry with an empty path is drawn as a grey blank cell.
 */
package com.evrinex.formIt.ui.panel.material_palette;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.util.BitmapHelper;

import java.util.ArrayList;

public class VerticalOrderGridAdapter extends ArrayAdapter<ImageLayerData> {

	private final Context mContext;
	private final int mLayoutRes;
	private final ArrayList<ImageLayerData> mImageLayerDataList;
	private final LayoutInflater mLayoutInflater;

	public VerticalOrderGridAdapter(Context context, int resource, ArrayList<ImageLayerData> objects) {
		super(context, resource, objects);
		
		mContext = context;
		mLayoutRes = resource;
		// getCount and getItem read this same list object, not a list of their own.
		mImageLayerDataList = objects;
		mLayoutInflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return this.mImageLayerDataList.size();
	}

	@Override
	public ImageLayerData getItem(int position) {
		return this.mImageLayerDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id follows the slot, not the entry, if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder viewHolder;
		// Only a new view is inflated and searched for its children; a recycled view reuses the
		// holder in its tag.
		if (view == null) {
			view = mLayoutInflater.inflate(mLayoutRes, null);
			viewHolder = new ViewHolder();
			viewHolder.verticalOrderImage = (ImageView) view.findViewById(R.id.vertical_order_image);
			viewHolder.verticalOrderName = (TextView) view.findViewById(R.id.vertical_order_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Both branches set the image and the text, because a recycled view still shows the
		// previous entry's content.
		if (this.getItem(position).mPath.isEmpty()) {
			viewHolder.verticalOrderImage.setBackgroundColor(Color.GRAY);
			viewHolder.verticalOrderImage.setImageBitmap(null);
			viewHolder.verticalOrderName.setText("");
		}
		else {
			// The file is decoded from its path every time the cell is bound.
			viewHolder.verticalOrderImage.setImageBitmap(BitmapHelper.decodeFile(this.getItem(position).mPath));
			viewHolder.verticalOrderName.setText(this.getItem(position).mName);
		}
		return view;
	}

	static class ViewHolder {
		ImageView verticalOrderImage;
		TextView verticalOrderName;
	}
}
