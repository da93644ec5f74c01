package com.fb.antiloss.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照、相册选图和裁剪, each through the platform's standard intents.
 */
public class PhotoUtil {

	/** createTempUri 的类型: 图片 **/
	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * A file Uri for a new picture file, not yet made, in the app's external pictures folder, or
	 * its cache folder when there is no external storage. Only MEDIA_TYPE_IMAGE is known; other
	 * types give null.
	 */
	public static Uri createTempUri(Context context, int type) {
		if (type != MEDIA_TYPE_IMAGE) {
			return null;
		}
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// Harmless when the folder already exists; the file itself is made by whoever writes to
		// the Uri.
		dir.mkdirs();
		// nanoTime keeps names apart even for calls within the same millisecond.
		return Uri.fromFile(new File(dir, "IMG_" + System.nanoTime() + ".jpg"));
	}

	/**
	 * 拍照, the camera writing its picture to output.
	 */
	public static void takePhoto(Activity activity, Uri output, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera app writes the full picture there instead of returning
		// a thumbnail in the result's data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从相册选图; the picked image's Uri comes back as the result's data.
	 */
	public static void pickPhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 裁剪图片 src into dst at the given aspect ratio and output size.
	 */
	public static void cropPhoto(Activity activity, Uri src, Uri dst, int requestCode,
			int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// With return-data false, the crop writes to dst instead of returning a bitmap inside the
		// result intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
		intent.putExtra("outputFormat", "JPEG");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The file path of a file or content Uri; null when it has none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		if ("content".equals(uri.getScheme())) {
			// Asks the provider for the DATA column; getColumnIndexOrThrow throws when the
			// provider has no such column.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				// An empty cursor leaves path null.
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
		}
		return path;
	}
}
