/*
 * Lets the user add, replace, crop or remove a material's texture image and hands the outcome back
 * to the activity that started it. The caller's extras seed the shared state: the bitmap-present
 * flag, the image path and the two scales. Camera and gallery images are copied into a path
 * supplied by FormItCore, rotated upright from their EXIF tag, and then sent straight to
 * CropMaterialTextureActivity with a new scale. The crop result updates the path and scales. Save
 * returns RESULT_OK with "Texture", "TextureScaleX" and "TextureScaleY". Home and back go through
 * the overridden finish and report RESULT_CANCELED.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.panel.material_palette.edit.cropview.CropMaterialTextureActivity;
import com.evrinex.formIt.util.BitmapHelper;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <h1>EditMaterialTextureActivity</h1>
 * <p>
 * Activity to choose option for editing a texture of a selected material
 * </p>
 */
public class EditMaterialTextureActivity extends Activity {
	
	/**
	 * Request codes let onActivityResult tell which started activity is answering.
	 */
	final private int CROP_TEXTURE_IMAGE = 10;
	final private int CAMERA_CAPTURED_IMAGE = 20;
	private int GALLERY_CAPTURED_IMAGE = 30;

	/**
	 * Extra keys shared with the caller and with CropMaterialTextureActivity; the texture path and
	 * scales travel under the literal keys "Texture", "TextureScaleX" and "TextureScaleY".
	 */
	public static String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";
	public static String SCALE_X_KEY = "SCALE_X_KEY";
	public static String SCALE_Y_KEY = "SCALE_Y_KEY";
	public static String SCALE_IS_NEW_KEY = "SCALE_IS_NEW_KEY";
	public static String BITMAP_PRESENT_KEY = "BITMAP_PRESENT_KEY";
	public static String OPERATION_RESULT_KEY = "OPERATION_RESULT_KEY";

	private ImageView textureImageView;

	/**
	 * Texture scales: set to 1 for a newly imported image, taken from the crop result, and zeroed
	 * once the image is gone.
	 */
	private double mScaleX;
	private double mScaleY;

	private boolean mIsBitmapPresent = false;

	private String mFinalFilePath = null;

	/**
	 * File URI handed to the camera as its output target; onActivityResult reads the photo back
	 * from it.
	 */
	private Uri mImageUri;

	private static double DEFAULT_SCALE_VAL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_edit_texture_layout);
		// Restores the camera output URI when the activity is re-created while the camera app is
		// in front.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("imageUri");
		}
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.actionbar_edit_bitmap_title));
		}
		textureImageView = (ImageView) findViewById(R.id.edit_texture_image);
		Bundle extras = getIntent().getExtras();
		// Without extras no click listener is set, and the flag, path and scales keep their
		// defaults.
		if (extras != null) {
			mIsBitmapPresent = extras.getBoolean(EditMaterialTextureActivity.BITMAP_PRESENT_KEY);
			if(mIsBitmapPresent) {
				mFinalFilePath = extras.getString(EditMaterialTextureActivity.IMAGE_PATH_KEY);
				textureImageView.setImageBitmap(BitmapHelper.decodeFile(mFinalFilePath));
				textureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mScaleX = extras.getDouble(EditMaterialTextureActivity.SCALE_X_KEY);
				mScaleY  = extras.getDouble(EditMaterialTextureActivity.SCALE_Y_KEY);
			}
			else {
				textureImageView.setImageBitmap(null);  
			}
			// Tapping the image re-crops the current texture with its current scales.
			textureImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchCropActivity(false);
				}

			});
		}
	}   

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's photo address outlives a re-creation while the camera is open.
		outState.putParcelable("imageUri", mImageUri);
	}

	/**
	 * Does nothing when no bitmap is present. aNewScale is true right after an import, so the crop
	 * screen gets no scales to start from; otherwise it gets the current mScaleX and mScaleY.
	 */
	private void launchCropActivity(boolean aNewScale) {
		if (mIsBitmapPresent) {
			Intent i = new Intent(EditMaterialTextureActivity.this, CropMaterialTextureActivity.class);
			i.putExtra(EditMaterialTextureActivity.IMAGE_PATH_KEY, mFinalFilePath);
			i.putExtra(EditMaterialTextureActivity.SCALE_IS_NEW_KEY, aNewScale);

			if (!aNewScale) {
			    //editing currently applied texture
			    i.putExtra(EditMaterialTextureActivity.SCALE_X_KEY, mScaleX);
			    i.putExtra(EditMaterialTextureActivity.SCALE_Y_KEY, mScaleY);
			}
			startActivityForResult(i, CROP_TEXTURE_IMAGE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_material_texture_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.material_texture_edit_bitmap_menu:
			launchCropActivity(false);
			break;
		case R.id.material_texture_fromcamera_menu:
			// The photo goes to a temp file in the default temporary-file directory, and
			// setWritable(true, false) opens it to writes from any user so that the camera app can
			// fill it.
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photo = null;
			try {
				photo = File
						.createTempFile("photo_image_tmp", ".jpg", null);
				photo.setWritable(true, false);
			} catch (Exception e) {

			}
			mImageUri = Uri.fromFile(photo);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			camera.putExtra("return-data", true);
			startActivityForResult(camera,CAMERA_CAPTURED_IMAGE);
			break;
		case R.id.material_texture_fromgallery_menu:
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			i.putExtra("return-data", true);
			startActivityForResult(i, GALLERY_CAPTURED_IMAGE);
			break;
		// Removal asks for confirmation, and only when there is a bitmap to remove.
		case R.id.material_texture_delete_menu:
			if(mIsBitmapPresent) {
				deleteBitmap();
			}
			break;
		case R.id.material_texture_save_menu:
			finishWithResult();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void deleteBitmap() {
		showDeleteBitmapAlert();
	}

	/**
	 * Clears only the view and the flag; the path and scales stay, but finishWithResult sends them
	 * only while the flag is true.
	 */
	public void completeTrashAction() {
		textureImageView.setImageBitmap(null);
		mIsBitmapPresent = false;
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it, so the user must press Yes or Cancel.
	 */
	public void showDeleteBitmapAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Remove");
		alertDialog.setMessage("Are you sure you want to delete the material's bitmap?");
		alertDialog.setCancelable(false);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mIsBitmapPresent = false;
				completeTrashAction();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// From the menu the dialog appears only when the flag is already true, so Cancel
				// keeps the bitmap.
				mIsBitmapPresent = true;
			}
		});

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();
	}

	/**
	 * ignoreImage leaves the view and state untouched. adjustTexture marks a fresh camera or
	 * gallery image that must be copied with rotation into relocatedPath and then cropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ignoreImage = false;
		boolean adjustTexture = false;

		String imagePath = null;
		String relocatedPath = null;
		if(resultCode == RESULT_OK){
			if (requestCode == CAMERA_CAPTURED_IMAGE) {
				// For the camera's file URI this yields the plain file path.
				imagePath = getFilePathFromUri(mImageUri);
				String imgExt = "jpg";
				// The destination comes from the native core, keyed by the image extension.
				relocatedPath = FormItCore.inst().nativeGetPathWithNameForTemporalImage(imgExt);
				mFinalFilePath = relocatedPath;

				adjustTexture = true;
				mIsBitmapPresent = true;
				mScaleX = DEFAULT_SCALE_VAL;
				mScaleY = DEFAULT_SCALE_VAL;
			}
			else if(requestCode == GALLERY_CAPTURED_IMAGE) {
				File file;
				// Gallery content is copied through the provider into a local temp file, because
				// copyWithRotation reads EXIF data and pixels from a file path.
				ContentProviderClient cpc = this.getContentResolver().acquireContentProviderClient(data.getData());
				file = null;

				try {
					ParcelFileDescriptor pfd = cpc.openFile(data.getData(), "r");

					InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
					file = File.createTempFile("image", ".jpg", null);
					OutputStream outS = new FileOutputStream(file);

					IOUtils.copyStream(is, outS);
				}
				catch (RemoteException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					cpc.release();
				}

				if (file != null) {
					imagePath = file.getAbsolutePath();

					// The temp file was created with a ".jpg" suffix, so for ".../image123.jpg"
					// this yields "jpg".
					String imgExt = imagePath.substring(imagePath.lastIndexOf(".") + 1); //get the extension coming in from the file we are reading
					relocatedPath = FormItCore.inst().nativeGetPathWithNameForTemporalImage(imgExt);
					mFinalFilePath = relocatedPath;
					mScaleX = DEFAULT_SCALE_VAL;
					mScaleY = DEFAULT_SCALE_VAL;

					mIsBitmapPresent = true;

					adjustTexture = true;
				}
				else {
					// No local copy exists, so the gallery result leaves the view and state
					// unchanged.
					ignoreImage = true;
				}
			}
			else if (requestCode == CROP_TEXTURE_IMAGE) {
		    	// A false or missing OPERATION_RESULT_KEY drops into the else branch below, which
		    	// clears the path, scales and view.
		    	mIsBitmapPresent = data.getBooleanExtra(EditMaterialTextureActivity.OPERATION_RESULT_KEY, false);
		    	if(mIsBitmapPresent) {
		    		mScaleX = data.getDoubleExtra("TextureScaleX", 0);
		    		mScaleY = data.getDoubleExtra("TextureScaleY", 0);
		    		assert(mScaleX > 0 && mScaleY > 0);

		    		mFinalFilePath = data.getStringExtra("Texture");
		    		assert(mFinalFilePath.length() > 0);
		    	}
			}
		}
		else {
			// A canceled or failed child activity leaves everything as it was.
			ignoreImage = true;
		}

		/* relocating */
		if(adjustTexture) {
			// The flag becomes the copy's success, and the source temp file is deleted either way.
			mIsBitmapPresent = copyWithRotation(imagePath, relocatedPath);
			(new File(imagePath)).delete();
		}

		if(!ignoreImage) {
			if(mIsBitmapPresent) {
				textureImageView.setImageBitmap(BitmapHelper.decodeFile(mFinalFilePath));
				textureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// A fresh image goes straight to cropping with a new scale.
				if (adjustTexture) {
					launchCropActivity(true);
				}
			}
			else {
				mScaleX = mScaleY = 0;
				mFinalFilePath = null;
				textureImageView.setImageBitmap(null);
			}
		}
	}

	/**
	 * A content URI is resolved through the MediaStore DATA column of its first row; any other URI
	 * returns its path part.
	 */
	private String getFilePathFromUri(Uri uri) {
		String result;
		if (uri != null && "content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
			cursor.moveToFirst();
			result = cursor.getString(0);
			cursor.close();
		} else {
			result = uri.getPath();
		}
		return result;
	}

	/**
	 * Returns true only when the destination was fully written. Unrotated images are copied byte
	 * for byte; rotated ones are decoded, turned and re-encoded as JPEG at quality 100.
	 */
	private boolean copyWithRotation(String aImageSrc, String aImageDst)
	{
		boolean res = false;
		InputStream is = null;
		OutputStream os = null;
		try
		{
			ExifInterface exif = new ExifInterface(aImageSrc);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int rotate = 0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				// Rotating by -90 degrees gives the same result as 270.
				rotate = -90;
				break;
			}

			os = new FileOutputStream(aImageDst);

			// Normal, missing or any other orientation tag (for example, a flipped one) leaves
			// rotate at 0.
			if(rotate == 0)
			{
				is = new FileInputStream(aImageSrc);

				IOUtils.copy(is, os);

				is.close();
			} else {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inInputShareable = true;
				options.inPurgeable = true;

				Bitmap srcBitmap = BitmapFactory.decodeFile(aImageSrc, options);
				// The last argument, true, filters the pixels while the matrix rotates them.
				Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
						srcBitmap.getWidth(), srcBitmap.getHeight(), matrix,
						true);
				dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				// Both bitmaps are recycled at once to free their pixel memory.
				srcBitmap.recycle();
				dstBitmap.recycle();
			}

			os.close();
			res = true;
		}
		catch(IOException e)
		{
			Logger.error("Exception copying/rotating files Message:" + e.getMessage());
		} catch (Exception e) {
			Logger.error("BIG: Exception copying/rotating files Message:" + e.getMessage());
		}
		finally {
			// Closes the streams again on the failure paths; a FileOutputStream that is already
			// closed ignores a second close.
			try {
				if (os != null)os.close();
				if (is != null)is.close();
			} catch (IOException e) {
				Logger.error("Couldn't close streams");
			}
		}

		return res;
	}

	/**
	 * Calls super.finish directly, because the overridden finish would replace this result with
	 * RESULT_CANCELED.
	 */
	private void finishWithResult() {
		Intent textureEditIntent = new Intent();
		textureEditIntent.putExtra(EditMaterialTextureActivity.BITMAP_PRESENT_KEY, mIsBitmapPresent);
		if(mIsBitmapPresent) {
			textureEditIntent.putExtra("Texture", mFinalFilePath);
			textureEditIntent.putExtra("TextureScaleX", mScaleX);
			textureEditIntent.putExtra("TextureScaleY", mScaleY);
		}
		setResult(RESULT_OK, textureEditIntent);
		super.finish();
	}

	/**
	 * Home, back and any other finish call report a cancel, so the caller keeps its texture.
	 */
	@Override
	public void finish() {
		setResult(RESULT_CANCELED);
		super.finish();
	}
}
