/*
 * Draws a vertical measuring scale with a gray vertical line at the center and 16 evenly spaced
 * horizontal stripes. Every third stripe is bold and carries a label. The two stripe bitmaps are
 * static, so all instances share them. onMeasure stretches them to the view width and sets top and
 * bottom padding to the stripe height, and onDraw subtracts that padding to place the stripes. The
 * label set is picked from the unit read at construction: "feet", "signal", or meters for any
 * other value.
 */
package com.prirator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.prirator.app.MyApplication;
import com.prirator.app.R;

public class RadarScaleViewNew extends RelativeLayout {
	public static final int MAX_METER_SCALE = 30;
	
	/**
	 * Labels run top to bottom, one per bold stripe. The six entries match the bold stripes at i =
	 * 0, 3, 6, 9, 12 and 15.
	 */
	private static final String[] METER_TEXT = { "30m", "20m", "15m", "10m", "5m", "0m" };
	private static final String[] SIGNAL_TEXT = { "0%", "20%", "40%", "60%", "80%", "100%" };
	private static final String[] FEET_TEXT = { "90ft.", "60ft.", "45ft.", "30ft.", "15ft.", "0ft." };
	private static final String TAG = "RadarScaleView";
	
	/**
	 * These are shared by every instance, and each measuring instance rescales them in place.
	 */
	private static Bitmap boldLineBitmap = null;
	private static Bitmap lineBitmap = null;
	
	private Context mContext;
	
	private int DrawWidth;
	private int DrawHeight;
	
	/**
	 * This is read once when the view is built and never reassigned, so a later unit change does
	 * not affect an existing view.
	 */
	private String mUnit = MyApplication.getUnit();
	
	/**
	 * These give MainGridBlock * SmallGridBlock + 1 = 16 stripes, and every SmallGridBlock-th
	 * stripe is bold.
	 */
	private int MainGridBlock = 5;
	private int SmallGridBlock = 3;
	
	public RadarScaleViewNew(Context context) {
		super(context);
		init(context);
	}
	
	public RadarScaleViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		
		if(boldLineBitmap == null) {
			boldLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_horizontal_bold);
		}
		
		if(lineBitmap == null) {
			lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_horizontal);
		}
		
		setWillNotDraw(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The spec sizes are taken as they are, whatever the measure mode.
		DrawWidth = MeasureSpec.getSize(widthMeasureSpec);
		DrawHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(DrawWidth, DrawHeight);
		rescaleBitmap();
	}
	
	private void rescaleBitmap() {
		if(boldLineBitmap == null) {
			boldLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_horizontal_bold);
		}
		
		if(lineBitmap == null) {
			lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radar_horizontal);
		}
		
		// Integer division keeps the height a whole multiple of the bitmap height, at least one.
		// For example, width 720 and a 360x4 bitmap give 2 * 4 = 8. Nothing is scaled to width 0.
		if (DrawWidth <= 0)
			return;
		int height = Math.max(1, DrawWidth/lineBitmap.getWidth())*lineBitmap.getHeight();
		
		boldLineBitmap = Bitmap.createScaledBitmap(boldLineBitmap, DrawWidth, height, false);
		lineBitmap = Bitmap.createScaledBitmap(lineBitmap, DrawWidth, height, false);
		
		// The last stripe starts at DrawHeight minus the bottom padding, so padding equal to the
		// stripe height lets it end exactly at the bottom edge.
		setPadding(0, height, 0, height);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int drawHeight = DrawHeight-getPaddingTop()-getPaddingBottom();
		int totalLineCount = MainGridBlock*SmallGridBlock +1;
		// With DrawHeight 800 and padding 8 on each side, 784 / 15 gives about 52.27 px between
		// stripes.
		float interval = (drawHeight*1.0f)/(totalLineCount-1);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		//set text size to a magic number
		paint.setTextSize(DrawWidth/30);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Adding this to a stripe's top puts the label baseline halfway down that stripe.
		int textHeightHalf = boldLineBitmap.getHeight()/2;
		int textLeft = 10;
		
		int centerX = getWidth()/2;
		// The line uses the laid-out width, while the stripes use the measured DrawWidth.
		canvas.drawLine(centerX, 0, centerX, DrawHeight, paint);
		
		String[] scaleText = METER_TEXT;
		if(mUnit.equals("feet"))
			scaleText = FEET_TEXT;
		else if(mUnit.equals("signal")) {
			scaleText = SIGNAL_TEXT;
		}
		
		for(int i = 0; i < totalLineCount; i++) {
			// idx is used only on bold stripes, where it is 0..5. For example, i = 9 gives idx 3,
			// which is "10m" in meters.
			int idx = i/SmallGridBlock;
			float y = i*interval + getPaddingTop();
			if(i%SmallGridBlock == 0) {
				canvas.drawBitmap(boldLineBitmap, 0, y, paint);
				canvas.drawText(scaleText[idx], textLeft, textHeightHalf + y, paint);
				
				
			}
			else {
				canvas.drawBitmap(lineBitmap, 0, y, paint);
			}
		}
	}
}
