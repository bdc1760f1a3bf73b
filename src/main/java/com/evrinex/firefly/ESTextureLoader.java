/*
 * Creates OpenGL textures from text or from image resources and files through the static gl
 * handle, which must be set before any create or release call. Each created texture is cached in a
 * hashtable under a key (the image name, or font, text, size and width for text), and a repeat
 * request returns the same info object with its refCount raised; ReleaseTexture lowers the count
 * and deletes the GL texture at zero. TextSize gives the same text measurements without touching
 * GL. Sizes are padded up to powers of two, e.g. 100 becomes 128 and 64 stays 64.
 */
package com.evrinex.firefly;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class ESTextureLoader {

		private Resources mResource = null;
		private RenderCapabilities mRenderCaps = null;
		/**
		 * Maps each cache key to the shared info object; an entry lives until its refCount returns
		 * to zero.
		 */
		private Hashtable <String,ESTextureInfo> textureIDHash;
		
		public static GL10 gl = null;
		
		public ESTextureLoader(Resources resource, RenderCapabilities renderCaps)
		{
			mResource = resource;
			mRenderCaps = renderCaps;
			textureIDHash = new Hashtable <String,ESTextureInfo> ();
		}

		/**
		 * Scans every entry for the given GL id, so cost grows with the cache size. It returns
		 * true whenever the id was found, even if other users keep the texture alive, and false
		 * for an unknown id.
		 */
		public boolean ReleaseTexture(int tid){
			Enumeration<String> e = textureIDHash.keys();
			while( e.hasMoreElements() )
			{
				String key = e.nextElement();
				ESTextureInfo info = textureIDHash.get(key);
				if(tid == info.textureID){
					info.refCount--;
					if(info.refCount == 0){
						textureIDHash.remove(key);
						int[] textures = { tid };
						gl.glDeleteTextures(1, textures, 0);
					}
					return true;
				}
				
			}
			return false;
		}
		
		/**
		 * White anti-aliased paint with the default typeface; each call builds a new one.
		 */
		private static Paint CreateTextPaint() {
			Paint textPaint;
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
			return textPaint;
		}
		
		/**
		 * Measures text like CreateTextTexture but creates no texture: textureID is 0, textWidth
		 * and textHeight are the measured size after any truncation, and width and height their
		 * power-of-two padding.
		 */
		public static ESTextureInfo TextSize(String fontName, int size, String text, int maxwidth)
		{
			Paint textPaint = CreateTextPaint();
			textPaint.setTextSize(size);
			// Paint reports ascent as negative, hence the negation; e.g. ascent -11.2 and descent
			// 2.9 give 12 + 3 = 15 rows.
			int ascent = (int) Math.ceil(- textPaint.ascent());
			int descent = (int) Math.ceil(textPaint.descent());
			int textWidth = (int)Math.ceil(textPaint.measureText(text));
			int textHeight = ascent + descent;
			
			int minwidth = (int)Math.ceil(textPaint.measureText("..."));
			// Truncation runs only when maxwidth is wider than "...". Example: 20 chars measuring
			// 200 px with maxwidth 100 gives ratio 0.5 and keeps 20*0.5-3 = 7 chars plus "..."; a
			// count below zero keeps none. The loop repeats until the text fits.
			while(maxwidth > minwidth && maxwidth < textWidth)  //look for ellipsis if there isn't enough room
			{
				float ratio = ((float)maxwidth) / textWidth;
				int newlength = Math.max(0, (int)(text.length()*ratio - 3.0f));
				text = text.substring(0, newlength);
				text += "...";
				textWidth = (int)Math.ceil(textPaint.measureText(text));
			}
			
			int width = textWidth;
			// (w-1)&w is zero only for powers of two and for zero, so those sizes are kept; for
			// 100 the loop stops at 128.
			if ((width != 1) && (((width - 1) & width) > 0)) {
				// Round up to next power of 2
				int i;
				for (i = 1; i < width; i *= 2)
					;
				width = i;
			}

			int height = textHeight;
			if ((height != 1) && (((height - 1) & height) > 0)) {
				// Round up to next power of 2
				int i;
				for (i = 1; i < height; i *= 2)
					;
				height = i;
			}
			
			ESTextureInfo returned = new ESTextureInfo();
			returned.textureID = 0;
			returned.width = width;
			returned.height = height;
			returned.textWidth = textWidth;
			returned.textHeight = textHeight;
			return returned;
		}
		
		//create and bind a new texture from a string
		public ESTextureInfo CreateTextTexture(String fontName, int size, String text, int maxwidth)
		{
			ESTextureInfo returned;
			// The key is built from the untruncated text; e.g. font Sans, text OK, size 12,
			// maxwidth 100 gives "SansOK 12 100".
			String hashKey = fontName + text + " " + String.valueOf(size) + " " + String.valueOf(maxwidth);
			if(textureIDHash.containsKey(hashKey)){
				returned = textureIDHash.get(hashKey);
				// A cache hit returns the same object with one more reference, so each caller
				// should release it once.
				returned.Reuse();
				return returned;
			}
			
			
			int[] textures = new int[1];
			
			Paint textPaint;
			textPaint = CreateTextPaint();
			textPaint.setTextSize(size);
			int ascent = (int) Math.ceil(- textPaint.ascent());
			int descent = (int) Math.ceil(textPaint.descent());
			int textWidth = (int)Math.ceil(textPaint.measureText(text));
			int textHeight = ascent + descent;
			
			int minwidth = (int)Math.ceil(textPaint.measureText("..."));
			while(maxwidth > minwidth && maxwidth < textWidth)  //look for ellipsis if there isn't enough room
			{
				float ratio = ((float)maxwidth) / textWidth;
				int newlength = Math.max(0, (int)(text.length()*ratio - 3.0f));
				text = text.substring(0, newlength);
				text += "...";
				textWidth = (int)Math.ceil(textPaint.measureText(text));
			}
			
			int width = textWidth;
			if ((width != 1) && (((width - 1) & width) > 0)) {
				// Round up to next power of 2
				int i;
				for (i = 1; i < width; i *= 2)
					;
				width = i;
			}

			int height = textHeight;
			if ((height != 1) && (((height - 1) & height) > 0)) {
				// Round up to next power of 2
				int i;
				for (i = 1; i < height; i *= 2)
					;
				height = i;
			}

			Bitmap textBitmap;
			// ALPHA_8 keeps only glyph coverage. The white paint colour is not stored. The
			// baseline at ascent puts the glyph tops at row 0.
			Bitmap.Config bitmapConfig = Bitmap.Config.ALPHA_8;
			// The bitmap has the padded size; the text fills its top-left textWidth by textHeight
			// area and the rest stays transparent.
			textBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
			Canvas canvas = new Canvas(textBitmap);
			textBitmap.eraseColor(0x00000000);
			canvas.drawText(text, 0, ascent, textPaint);

			// Bind the new texture and stuff
			gl.glGenTextures(1, textures, 0);
			int textureID = textures[0];
			// glTexParameterf acts on the currently bound texture, so the bind must come first.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER,
					(GL10.GL_LINEAR));
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER,
					(GL10.GL_LINEAR));
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			// Uploads the alpha-only bitmap; it can be recycled right after because GL keeps its
			// own copy of the pixels.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textBitmap, 0);
			textBitmap.recycle();
			returned = new ESTextureInfo();
			returned.textureID = textureID;
			returned.width = width;
			returned.height = height;
			returned.textWidth = textWidth;
			returned.textHeight = textHeight;
			textureIDHash.put(hashKey, returned);
			return returned;	
		}
		
		

		//create and bind a new texture from an asset image
		public ESTextureInfo CreateTexture(boolean resourceAsset,
				String textureName, boolean clamp, float physicalWidth,
				int texturePixelsPerMeter) {

			
			// The key is the name alone: a second request with a different clamp flag gets the
			// first cached texture.
			String hashKey = textureName;
			ESTextureInfo returned;
			if(textureIDHash.containsKey(hashKey)){
				returned = textureIDHash.get(hashKey);
				returned.Reuse();
				return returned;
			}
			
			int[] textures = new int[1];

			gl.glGenTextures(1, textures, 0);
			int textureID = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			// Set up texture parameters
			if (clamp) {
				// Clamped textures use nearest filtering and edge clamping; the other branch
				// repeats and samples mipmaps.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER,
						(GL10.GL_NEAREST));
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER,
						(GL10.GL_NEAREST));
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);
			} else {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER,
						(GL10.GL_LINEAR));
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER,
						(GL10.GL_LINEAR_MIPMAP_NEAREST));
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_REPEAT);
			}

			try {

				Bitmap bitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				InputStream is = null;
				if (resourceAsset) {
					// With null type and package, textureName must be a full package:type/name
					// resource name.
					int resourceID = mResource.getIdentifier(textureName,
							null, null);
					is = mResource.openRawResource(resourceID);
				} else {
					// File path: first read only the header for the size, then rewind through the
					// channel, whose position is the stream's file position, and decode the same
					// stream again.
					FileInputStream fis = new FileInputStream(textureName);
					FileChannel fc = fis.getChannel();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(fis,null,options);
					// Images over a million pixels are subsampled by the largest power of two not
					// above maxDimension/1000: 3000x2000 gives 3, log2 3 = 1.58, floor 1, so
					// inSampleSize 2 and a 1500x1000 bitmap.
					if( (options.outHeight*options.outWidth) > 1000000){
						double sampleSizeF = 1000.0;  //really maxDimension/1000
						if(options.outHeight > options.outWidth)
							sampleSizeF = options.outHeight/sampleSizeF;
						else
							sampleSizeF = options.outWidth/sampleSizeF;
						double temp = Math.floor(Math.log(sampleSizeF)/Math.log(2.));
						options.inSampleSize=(int) Math.pow(2,temp);
						options.inPurgeable = true;
						options.inInputShareable = true;
					}
					options.inJustDecodeBounds = false;
					fc.position(0);
					is = fis;

				}
		         bitmap = BitmapFactory.decodeStream(is,null,options);
				is.close();
				// A null bitmap becomes an IOException so the shared failure path below runs.
				if (bitmap == null) {
					throw new IOException("Cannot decode " + textureName);
				}
				
		        // width and height record the decoded size, not any power-of-two size uploaded,
		        // and the UV scales stay 1 because the upload below stretches rather than pads.
		        returned = new ESTextureInfo();
				returned.textureID = textureID;
				returned.width = bitmap.getWidth();
				returned.height = bitmap.getHeight();
				returned.uScale = 1.0f;
				returned.vScale = 1.0f;
				returned.hasAlpha = bitmap.hasAlpha();
				
				// Flip the bitmap vertically
		        Matrix mtx = new Matrix();
		        // Flips rows so the image's bottom row becomes row 0 of the upload, matching GL's
		        // bottom-left texture origin.
		        mtx.postScale(1.0f, -1.0f);
		        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		        
		    	
		    	int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                bitmap.recycle();
                System.gc();
                
                // Uploaded as is only when non-power-of-two textures are supported and not
                // preferred against; otherwise sizes are rounded up.
                if ( mRenderCaps.SupportsGLESNonPowerOfTwoTextures() && ! mRenderCaps.PrefersGLESPowerOfTwoTextures() ) {
                	// Nothing to do with height and width.
                	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, flippedBitmap, 0);
                } else {
        			if ((width != 1) && (((width - 1) & width) > 0)) {
        				// Round up to next power of 2
        				int i;
        				for (i = 1; i < width; i *= 2)
        					;
        				width = i;
        			}

        			if ((height != 1) && (((height - 1) & height) > 0)) {
        				// Round up to next power of 2
        				int i;
        				for (i = 1; i < height; i *= 2)
        					;
        				height = i;
        			}
        			// Already power-of-two sizes upload directly; otherwise the image is stretched
        			// onto a new bitmap of the rounded size, e.g. 300x200 onto 512x256.
        			if (flippedBitmap.getWidth() == width && flippedBitmap.getHeight() == height) {                           
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, flippedBitmap, 0);
                    } else {
                            // Resize image to POT size
                            Bitmap scaledBitmap = Bitmap.createBitmap(width, height, flippedBitmap.getConfig());
                            Canvas smallScaleCanvas = new Canvas(scaledBitmap);
                            smallScaleCanvas.drawBitmap(flippedBitmap, new Rect(0, 0, flippedBitmap.getWidth(),
                            		flippedBitmap.getHeight()), new Rect(0, 0, width, height), null);
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaledBitmap, 0);
                            scaledBitmap.recycle();

                    }
                }

                GLES20.glGenerateMipmap(GL10.GL_TEXTURE_2D);
                
                flippedBitmap.recycle();
				textureIDHash.put(hashKey, returned);
				return returned;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an IO or decode failure. Nothing is cached for this name, and
			// the texture name made above is given back.
			gl.glDeleteTextures(1, textures, 0);
			return null;
		}
		
		/**
		 * Asserts at collection that every cached texture was released down to zero.
		 */
		protected void finalize() throws Throwable {
		    try {
		    	assert( textureIDHash.size() == 0 );
		    } finally {
		        super.finalize();
		    }
		}

}
