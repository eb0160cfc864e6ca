/*
 * Draws a device image, cropped by Icon.getCroppedBitmap, scaled to the width of a border bitmap,
 * and then draws the border over it. The view measures itself to the border's size whatever the
 * parent asks for.
 */
package com.prirator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.prirator.app.R;
import com.prirator.tools.Icon;

public class RadarItemView extends View {
	private static final String TAG = RadarItemView.class.getSimpleName();

	private Bitmap mImageBitmap;
	/**
	 * Static, so it is decoded with the resources of the first view built and then reused by every
	 * instance.
	 */
	private static Bitmap mCircleBitmap;
	
	public RadarItemView(Context context, Bitmap bitmap) {
		super(context);
		if (mImageBitmap == null) {
			mImageBitmap = Icon.getCroppedBitmap(bitmap, 3);
		}
		
		if (mCircleBitmap == null) {
			mCircleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_sensor_border);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mCircleBitmap.getWidth(), mCircleBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Scales the image so its width matches the border's; for example a 120 px border over a
		// 240 px image gives 0.5.
		float ratio = mCircleBitmap.getWidth() * 1.0f / mImageBitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		canvas.drawBitmap(mImageBitmap, matrix, paint);
		
		canvas.drawBitmap(mCircleBitmap, 0, 0, paint);
		// The image is drawn first so the border covers its edge.
		super.onDraw(canvas);
	}
	
	/**
	 * RadarItemViewGroup uses this to dim the icon for the disconnected states.
	 */
	public void setImageTranslucent(boolean translucent) {
		if (translucent) {
			setAlpha(0.3f);
		} else {
			setAlpha(1.0f);
		}
	}
	
}
