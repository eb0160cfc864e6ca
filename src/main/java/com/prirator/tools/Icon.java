/*
 * Loads device thumbnail bitmaps and crops bitmaps to a circle. A thumbnail path is the index of a
 * bundled icon, an empty string for the default icon, or a file path.
 */
package com.prirator.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.bellalix.widget.BitmapTool;
import com.prirator.app.R;

public class Icon {
	/**
	 * 45 bundled icons. A numeric thumbnail path indexes this array, so valid numbers are 0 to 44.
	 */
	public static final int[] DefaultResIds = { 
        R.drawable.icon_360_1,R.drawable.icon_360_2, R.drawable.icon_360_3,
        R.drawable.icon_360_4,R.drawable.icon_360_5, R.drawable.icon_360_6,
        R.drawable.icon_360_7,R.drawable.icon_360_8, R.drawable.icon_360_9,
        R.drawable.icon_360_10,R.drawable.icon_360_11,R.drawable.icon_360_12,
        R.drawable.icon_360_13,R.drawable.icon_360_14,R.drawable.icon_360_15,
        R.drawable.icon_360_16,R.drawable.icon_360_17,R.drawable.icon_360_18,
        R.drawable.icon_360_19,R.drawable.icon_360_20,R.drawable.icon_360_21,
        R.drawable.icon_360_22,R.drawable.icon_360_23,R.drawable.icon_360_24,
        R.drawable.icon_360_25,R.drawable.icon_360_26,R.drawable.icon_360_27,
        R.drawable.icon_360_28,R.drawable.icon_360_29,R.drawable.icon_360_30,
        R.drawable.icon_360_31,R.drawable.icon_360_32,R.drawable.icon_360_33,
        R.drawable.icon_360_34,R.drawable.icon_360_35,R.drawable.icon_360_36,
        R.drawable.icon_360_37,R.drawable.icon_360_38,R.drawable.icon_360_39,
        R.drawable.icon_360_40,R.drawable.icon_360_41,R.drawable.icon_360_42,
        R.drawable.icon_360_43,R.drawable.icon_360_44,R.drawable.icon_360_45
         };
	
	public static Bitmap getPriraTorBitmap(Resources res, String thumbPath){
        Bitmap bm = null;

        // A string that parses as an integer picks a bundled icon, e.g. "0" gives the first. A
        // parse failure falls through to the empty-string default or a sampled decode of the file.
        // A number outside 0 to 44 throws out of this method.
        try {
        	int i = Integer.parseInt(thumbPath);

        	bm = BitmapFactory.decodeResource(res, DefaultResIds[i]);
		} catch (NumberFormatException e) {

			if (thumbPath.equals("")) {
				bm = BitmapFactory.decodeResource(res,
		                R.drawable.noname);
			} else {
				bm = BitmapTool.decodeSampledBitmapFromFile(thumbPath,  600);
			}
		}
        return bm;
	}
	
	/**
	 * Returns a new ARGB bitmap of the same size holding only the part of the source inside a
	 * centred circle of radius width/2 - offset; the rest is transparent. For example, 100x100
	 * with offset 5 gives a circle of radius 45 at (50, 50). The radius is taken from the width
	 * only.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int offset) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xFF424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
	            bitmap.getWidth() / 2 - offset, paint);

	    // SRC_IN keeps source pixels only where the circle was drawn, so the circle's colour never
	    // shows, only its anti-aliased shape.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    return output;
	}
}
