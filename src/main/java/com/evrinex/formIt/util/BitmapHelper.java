package com.evrinex.formIt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Static helpers for scaling, decoding, composing and encoding bitmaps. Several recycle their
 * input, so a passed bitmap must not be used after such a call.
 */
public class BitmapHelper
{
	/**
	 * Both sides are scaled by newWidth / width, keeping the aspect ratio. For example, 400x300 to
	 * 200 gives a scale of 0.5 and a 200x150 result. The input is recycled, so only the returned
	 * bitmap may be used afterwards.
	 */
	public static Bitmap scaleWidth(Bitmap originalBitmap, float newWidth)
	{
		float originalWidth = originalBitmap.getWidth();
		float scale = newWidth / originalWidth;
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * scale),
				(int) (originalBitmap.getHeight() * scale), true);

		originalBitmap.recycle();

		return scaledBitmap;
	}

	/**
	 * When the input is not wider than newWidth it is returned untouched and not recycled.
	 * Otherwise it is recycled as in scaleWidth.
	 */
	public static Bitmap scaleWidthIfBigger(Bitmap originalBitmap, float newWidth)
	{
		return (originalBitmap.getWidth() > newWidth ? scaleWidth(originalBitmap, newWidth) : originalBitmap);
	}

	public static Bitmap decodeFile(String filePath)
	{
		Bitmap bitmap = null;
		try
		{
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inJustDecodeBounds = true;

			File f=new File(filePath);

			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
			// allocates no pixels.
			try (FileInputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, bfOptions);
			}

			//The new size we want to scale to
			final int REQUIRED_SIZE=70;

			//Find the correct scale value. It should be the power of 2.
			int scale=1;
            // The sample size doubles while both halved sides stay at least 70. For example,
            // 1000x800 goes 2, 4, 8 and stops at 8 because 62 < 70, decoding about 125x100.
            while(bfOptions.outWidth/scale/2 >= REQUIRED_SIZE && bfOptions.outHeight/scale/2 >= REQUIRED_SIZE)
            {
                scale*=2;
            }

			//Decode with inSampleSize
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize=scale;

			// The bounds pass consumed the first stream, so a new stream is opened for the real
			// decode.
			try (FileInputStream in = new FileInputStream(f)) {
				bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// This is null when the file is not found or cannot be read.
		return bitmap;
	}

	public static byte[] convertToBitmapArray(String path)
	{
		byte[] screenshot = null;
		if(path != null)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			// A missing or unreadable image gives null, as no path does.
			if (bitmap != null) {
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 0 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, blob);
				screenshot = blob.toByteArray();
			}
		}
		return screenshot;
	}

	/**
	 * Create a bitmap from the given view
	 * @param v view to make bitmap from
	 * @param bmpWidth width of the bitmap
	 * @param bmpHeight height of the bitmap
	 * @param canvasMtx If null, not used. Otherwise, the matrix describing the context within which the view is drawn.
	 * @return the bitmap the view was drawn into
	 */
    public static Bitmap bitmapFromView(View v, int bmpWidth, int bmpHeight, Matrix canvasMtx) {
		Bitmap b = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// A null matrix leaves the canvas at identity, so the view is drawn unscaled at the
		// origin.
		c.setMatrix(canvasMtx);
		v.draw(c);
		return b;
    }

	/**
 	 * Overlays two bitmaps with provided matrix on top of the first.
 	 *
 	 * @param bmp1 Background bitmap
 	 * @param mtx1 Matrix to use to draw bitmap 1
 	 * @param bmp2 Overlaying bitmap
 	 * @param mtx2 Matrix to use to draw bitmap 2
 	 * @param recycleInput If true, the input bitmaps will be recycled.
 	 * @return Overlaid bitmap.
 	 */
	public static Bitmap overlayBitmaps(Bitmap bmp1, Matrix mtx1, Bitmap bmp2, Matrix mtx2, boolean recycleInput) {
		// The result takes the size and config of bmp1, so any part of bmp2 outside those bounds
		// is clipped.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
   		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, mtx1, null);
   		// This is drawn after bmp1 so it lands on top.
   		canvas.drawBitmap(bmp2, mtx2, null);

		// Inputs are recycled only after both draws have finished.
		if(recycleInput) {
			bmp1.recycle();
			bmp2.recycle();
		}

   		return bmOverlay;
	}

	/**
 	 * Overlays two bitmaps with provided matrix on top of the first and then scales the result to the new width.
 	 *
 	 * @param bmp1 Background bitmap
 	 * @param mtx1 Matrix to use to draw bitmap 1
 	 * @param bmp2 Overlaying bitmap
 	 * @param mtx2 Matrix to use to draw bitmap 2
 	 * @param newWidth Width of desired result bitmap
 	 * @param recycleInput If true, the input bitmaps will be recycled.
 	 * @return Overlaid bitmap.
 	 */
	public static Bitmap overlayBitmapsAndScaleWidthResult(Bitmap bmp1,
			Matrix mtx1, Bitmap bmp2, Matrix mtx2, float newWidth, boolean recycleInput) {
		// scaleWidth recycles the intermediate overlay, so only the scaled result survives.
		return scaleWidth(
				overlayBitmaps(bmp1, mtx1, bmp2, mtx2, recycleInput), newWidth);
	}
}
