package com.bellalix.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapTool {

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least reqSize,
	 * e.g. a 2400x1800 file with reqSize 600 decodes at 1/2 as 1200x900. Null if the file cannot
	 * be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		while (halfWidth / inSampleSize >= reqSize && halfHeight / inSampleSize >= reqSize) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
