/*
 * Draws an on/off toggle by clipping a sliding switch image to a mask shape and framing it with a
 * border image, and sizes itself to the border bitmap. The switch image's horizontal offset is the
 * only moving state: setDefaultSwitch sets it at once and redraws, while setSwitchOn runs a 200 ms
 * linear animation that moves it between 0 (on) and a negative displacement (off), redrawing on
 * each frame.
 */
package com.prirator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.prirator.app.R;

public class SwitchButton extends View {
    private Bitmap borderBitmap;
    private Bitmap switchBitmap;
    private Bitmap maskBitmap;
    private Canvas duplicateCanvas;
    private Bitmap duplicate;
    private CustomAnimator mAnimation;
    private boolean isOn = true;
    private float mSwitchPaddingX = 0;
	
	public SwitchButton(Context context) {
		super(context);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		mAnimation = new CustomAnimator();
		Resources res = context.getResources();
		borderBitmap = BitmapFactory.decodeResource(res, R.drawable.radar_list_switch_border);
		switchBitmap = BitmapFactory.decodeResource(res, R.drawable.radar_list_switch);
		maskBitmap = BitmapFactory.decodeResource(res, R.drawable.radar_list_switch_mask);
	    // The offscreen bitmap matches the mask's size and keeps an alpha channel, so the mask's
	    // shape can limit where the switch image shows.
	    duplicate = Bitmap.createBitmap(maskBitmap.getWidth(), 
				maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    duplicateCanvas = new Canvas(duplicate);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(borderBitmap.getWidth(), borderBitmap.getHeight());
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // The mask goes in first, so that SRC_IN then keeps switch pixels only where the mask has
	    // alpha.
	    duplicateCanvas.drawBitmap(maskBitmap, 0, 0, mPaint);
	    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    
	    duplicateCanvas.drawBitmap(switchBitmap, mSwitchPaddingX, 0, mPaint);
	    
	    float defaultPadding = getResources().getDimension(R.dimen.switch_button_padding);
	    // The clipped switch is inset by the padding dimension and the border is drawn last, so
	    // the border frames it.
	    canvas.drawBitmap(duplicate, defaultPadding, defaultPadding, null);
	    canvas.drawBitmap(borderBitmap, 0, 0, null);
	}
	
	public void setDefaultSwitch(boolean isOn){
		this.isOn = isOn;
		// With no animation, the off state jumps straight to the full displacement.
		mSwitchPaddingX = isOn ? 0 : mAnimation.getDisplacement();
		invalidate();
	}
	
	public void setSwitchOn(boolean isOn){
		this.isOn = isOn;
		// The flag is set before the animation starts because applyTransformation reads it to
		// choose the direction.
		startAnimation(mAnimation);
	}
	
	private class CustomAnimator extends Animation {
		public CustomAnimator() {
			setInterpolator(new LinearInterpolator());
			setDuration(200);
		}
		
		/**
		 * Example: for a border 100 px wide, this gives -50 - 4 = -54.
		 */
		public float getDisplacement(){
			// slide distance: half the border width plus a twenty-fifth of it, to the left
			return - borderBitmap.getWidth() / 2.0f - borderBitmap.getWidth() / 25.0f; 
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float displacement = getDisplacement();
			// When turning on, the offset runs from the displacement to 0; when turning off, it
			// runs from 0 to the displacement. With -54, both reach -27 at halfway.
			if(isOn)
				mSwitchPaddingX = displacement - (interpolatedTime * displacement);
			else
				mSwitchPaddingX = interpolatedTime * displacement;
			invalidate();
		}
	}
}
