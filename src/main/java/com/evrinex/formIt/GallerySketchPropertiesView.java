/*
 * Builds a gallery panel around a sliding drawer inflated from the gallery sketch properties
 * layout and shows a sketch's properties inside it. When built from XML with attributes, the
 * drawer's open and close events are forwarded to a listener set by the host, and the content area
 * is given a click listener. setSketchDetails fills the panel's text fields from a
 * SketchProperties object, and the host opens, closes or toggles the drawer through the public
 * methods.
 */
package com.evrinex.formIt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.formIt.ui.panel.material_palette.edit.FormitSlidingDrawer;

public class GallerySketchPropertiesView extends RelativeLayout {

	/* listener notified when the drawer opens or closes */
	GalleryDrawerOpenListener mListener;

	interface GalleryDrawerOpenListener {
		public void onDrawerOpen();

		public void onDrawerClose();
	}

	private View mGallerySketchPropertiesPaletteView = null;
	private FormitSlidingDrawer mSlidingDrawer = null;
	private LinearLayout contentLayoutGallery = null;

	/**
	 * Unlike the AttributeSet constructor, this one registers no drawer callbacks and sets no
	 * click listener on the content area.
	 */
	public GallerySketchPropertiesView(Context context) {
		super(context);

		LayoutInflater mInflater = LayoutInflater.from(context);
		mGallerySketchPropertiesPaletteView = mInflater.inflate(
				R.layout.gallery_sktech_properties_palette, this, true);
		mSlidingDrawer = (FormitSlidingDrawer) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.SlidingDrawer_gallery);

	}

	public GallerySketchPropertiesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = LayoutInflater.from(context);
		mGallerySketchPropertiesPaletteView = mInflater.inflate(
				R.layout.gallery_sktech_properties_palette, this, true);
		mSlidingDrawer = (FormitSlidingDrawer) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.SlidingDrawer_gallery);

		// mListener is dereferenced without a check, so setOpenDrawerListener must be called
		// before the drawer first opens or closes.
		mSlidingDrawer
				.setOnDrawerOpenListener(new FormitSlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {
						mListener
								.onDrawerOpen();
					}
				});

		mSlidingDrawer
				.setOnDrawerCloseListener(new FormitSlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
						mListener.onDrawerClose();
					}
				});

		contentLayoutGallery = (LinearLayout) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.contentLayout_gallery);
		// An empty listener makes the content area take the clicks itself.
		contentLayoutGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});

	}

	/**
	 * The listener replaces any previous one; the drawer callbacks read mListener each time they
	 * fire, so a later call takes effect at once.
	 */
	public void setOpenDrawerListener(final GalleryDrawerOpenListener listener) {
		mListener = listener;
	}

	public void toggleSlidingDrawer() {
		mSlidingDrawer.animateToggle();
	}

	public void close() {
		mSlidingDrawer.close();
	}

	/**
	 * Display sketch properties data on the UI
	 * 
	 * @param sketchProperties
	 *            Sketch properties object
	 */
	public void setSketchDetails(final SketchProperties sketchProperties) {
		// Each field is looked up by ID in the inflated layout on every call; the IDs must exist
		// in that layout or the TextView is null.
		TextView textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.last_updated_title_text);
		// The fixed prefix is set first and the last-updated text is appended, so repeated calls
		// replace the whole text and do not pile it up.
		textView.setText(R.string.last_update_initial_msg);
		textView.append(sketchProperties.getLastUpdatedInfo());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.properties_palette_name_detail);
		// The remaining fields are set straight from the SketchProperties getters, in the same
		// order as the layout IDs.
		textView.setText(sketchProperties.getName());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.properties_palette_location_detail);
		textView.setText(sketchProperties.getLocationDetails());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.panel_material_palette_target_area_detail);
		textView.setText(sketchProperties.getTargetArea());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.properties_palette_site_area_detail);
		textView.setText(sketchProperties.getSiteArea());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.properties_palette_floor_area_ratio_detail);
		textView.setText(sketchProperties.getFloorAreaRatio());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.properties_palette_synced_to_cloud_detail);
		textView.setText(sketchProperties.getSyncedToCloud());

		textView = (TextView) mGallerySketchPropertiesPaletteView
				.findViewById(R.id.properties_palette_conversion_to_revit_detail);
		textView.setText(sketchProperties.getConversionToRevit());
	}

}
