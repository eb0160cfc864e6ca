/*
 * Draws a scan texture that scrolls upward. One bitmap is scaled to the view width and to a sixth
 * of the doubled height, then tiled mCount + 1 times. ScanAnimator, attached in init, repeatedly
 * feeds a 0..1 value into setDrawInterpolator, and each call redraws. Each cycle moves the tiles
 * up by one tile height, and the extra tile covers the bottom. The bitmap is static and is built
 * only once.
 */
package com.prirator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.prirator.app.R;

public class RadarScanViewNew extends View {
	private int mCount = 6;
	private float drawInterpolator;
	
	
	private static Bitmap mRadarScan = null; 
	
	private int DrawWidth;
	private int DrawHeight;
	
	public RadarScanViewNew(Context context) {
		super(context);
		init();
	}
	
	public RadarScanViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setAnimation(new ScanAnimator(this));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DrawWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The reported height is twice the spec height, and the tile size is based on this doubled
		// value.
		DrawHeight = MeasureSpec.getSize(heightMeasureSpec)*2;
		rescaleBitmap();
		setMeasuredDimension(DrawWidth, DrawHeight);
	}
	
	private void rescaleBitmap() {
		// The bitmap is built only for the first nonzero width, and later sizes reuse it.
		if(DrawWidth != 0 && mRadarScan == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_scan);
			// For example, a DrawHeight of 1200 gives tiles 200 px high. A height of 0 skips
			// creation and leaves the bitmap null.
			int height = DrawHeight/mCount;
			if(height != 0) {
				mRadarScan = Bitmap.createScaledBitmap(bitmap, DrawWidth, height, false);
				bitmap.recycle();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//translate to parent window position to get the correct offset
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		Matrix m = new Matrix();
		m.setTranslate(location[0], location[1]);
		// This replaces the canvas matrix with a translation to this view's position on screen.
		canvas.setMatrix(m);
		
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		
		float drawH = (float)mRadarScan.getHeight();

		for(int i = 0; i < mCount+1; i++) {
			// With drawInterpolator 0.25 and tiles 200 px high, tile 0 starts at -50 and tile 6 at
			// 1150.
			float top = i*drawH - drawInterpolator*drawH;
			
			Matrix matrix = new Matrix();
			matrix.postTranslate(0, top);
			
			canvas.drawBitmap(mRadarScan, matrix, paint);
		}
	}

	public void setDrawInterpolator(float interpolator) {
		this.drawInterpolator = interpolator;
		invalidate();
	}
}
