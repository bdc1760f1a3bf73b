/*
 * Shows cloud folder entries as list rows, choosing the images by each entry's type, and recycles
 * rows through a holder kept in each row's tag. Items are read straight from the list given to the
 * constructor, which the dialog also fills and clears, so what is shown follows that list after
 * each notifyDataSetChanged.
 */
package com.evrinex.formIt.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.model.NitrogenFile.FileType;

import java.util.ArrayList;

public class ImportModelsAdapter extends ArrayAdapter<NitrogenFile>{
	
	private Context context=null;
	private ArrayList<NitrogenFile> list;
		
	public ImportModelsAdapter(Context context, ArrayList<NitrogenFile> objects) {
		super(context, R.layout.import_models_list_item, objects);
		this.context = context;
		list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		final NitrogenFile f = getItem(position);
		
		ViewHolder holder = null;          
		
		// A row is inflated only when no recycled view is offered; its holder caches the three
		// child views so later binds skip the lookups.
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.import_models_list_item, null);
			holder = new ViewHolder(rowView);
			rowView.setTag(holder);
		} else {
	    	holder = (ViewHolder) rowView.getTag();
		}
	
		// Each branch sets both image visibilities, because a recycled row may still hold the
		// state of another type. An EMPTY row, which the dialog uses to go up one folder, shows
		// only the back image.
		if(f.getItemType() == FileType.FILE) {
			holder.backImageView.setVisibility(View.GONE);
	        holder.fileFolderImageView.setVisibility(View.VISIBLE);
			holder.fileFolderImageView.setImageResource(R.drawable.import_model_file_row);
		} else if(f.getItemType() == FileType.FOLDER) {
			holder.backImageView.setVisibility(View.GONE);
			holder.fileFolderImageView.setVisibility(View.VISIBLE);
			holder.fileFolderImageView.setImageResource(R.drawable.import_model_folder_row);
		} else if(f.getItemType() == FileType.EMPTY) {
			holder.backImageView.setVisibility(View.VISIBLE);
			holder.fileFolderImageView.setVisibility(View.GONE);
		}
		// For an EMPTY row this is the name of the folder now open.
		holder.fileNameTextView.setText(f.getName());
		return rowView;
	}

	
	@Override
	public NitrogenFile getItem(int position) {
		// Reads the shared list directly, so the position must be below that list's current size.
		return list.get(position);
	}
	
    /**
     * Holds a row's child views so each bind avoids repeated findViewById calls.
     */
    private static final class ViewHolder {
    	
    	private ImageView backImageView;
         private ImageView fileFolderImageView;
         private TextView fileNameTextView;
          
         public ViewHolder(View view) {
        	 backImageView = (ImageView) view.findViewById(R.id.import_models_back_imageView);
             fileFolderImageView = (ImageView) view.findViewById(R.id.import_models_file_folder_image);
             fileNameTextView = (TextView) view.findViewById(R.id.import_models_filename_textview);
          }
     }
}
