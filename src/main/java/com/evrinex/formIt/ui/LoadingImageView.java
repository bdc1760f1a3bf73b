/*
 * Shows an image, or an indeterminate spinner in its place while something loads. onLoadStart and
 * onLoadEnd swap which child is visible. The view measures itself from the image alone and centres
 * the spinner over it at half its size, no smaller than the configurable minimums.
 */
package com.evrinex.formIt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class LoadingImageView extends ViewGroup
{
	private ProgressBar progressBar;
	private ImageView imageView;
	
	/**
	 * Minimum spinner size in pixels per axis; it takes effect at the next layout in which the
	 * bounds changed.
	 */
	private int progressBarMinSizeX = 1;
	private int progressBarMinSizeY = 1;
	
	public LoadingImageView(Context context)
	{
		super( context );
		initialize( context );
	}

	public LoadingImageView(Context context, AttributeSet attrs)
	{
		super( context, attrs );
		initialize( context );
	}

	public LoadingImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
		initialize( context );
	}
	
	public void setProgressBarMinSizeX( int aX )
	{
		progressBarMinSizeX = aX;
	}
	
	public void setProgressBarMinSizeY( int aY )
	{
		progressBarMinSizeY = aY;
	}
	
	public void initialize( Context context )
	{
		
		progressBar = new ProgressBar( context );
		progressBar.setIndeterminate( true );
		progressBar.setVisibility( View.GONE );
		
		imageView = new ImageView( context );
		
		addView( imageView );
		// Added after the image, so the spinner draws on top of it.
		addView( progressBar );
	}
	
	public void onLoadStart( )
	{
		imageView.setVisibility( View.GONE );
		progressBar.setVisibility( View.VISIBLE );
	}
	
	public void onLoadEnd( )
	{
		imageView.setVisibility( View.VISIBLE );
		progressBar.setVisibility( View.GONE );
	}
	
	public ImageView getImageView( )
	{
		return imageView;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Children are only laid out again when the bounds changed.
		if ( changed )
		{
			// Children are laid out in this view's own coordinates.
			imageView.layout( 0, 0, right - left, bottom - top );
			
			int sizeX = right - left;
			int sizeY = bottom - top;
			
			// Example: a 200 by 100 view with a Y minimum of 80 gives a 100 by 80 spinner at left
			// 50, top 10.
			int barSizeX = Math.max( sizeX / 2, progressBarMinSizeX );
			int barSizeY = Math.max( sizeY / 2, progressBarMinSizeY );
			
			int barLeft = sizeX / 2 - barSizeX / 2;
			int barTop = sizeY / 2 - barSizeY / 2;
			progressBar.layout( barLeft, barTop, barLeft + barSizeX, barTop + barSizeY );
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		// The spinner is never measured here; the whole view takes the image's size.
		imageView.measure( widthMeasureSpec, heightMeasureSpec );
		
		setMeasuredDimension(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
	}
}
