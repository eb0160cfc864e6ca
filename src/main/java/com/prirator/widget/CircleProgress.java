/*
 * Draws a half-ring gauge: a gray upper semicircle, a green arc over it sized by
 * progress/maxProgress, and a percentage label at the bottom center. setProgress jumps to a value
 * at once. setProgressTo animates instead: it starts a Handler loop that steps progress by
 * spinSpeed every delayMillis until it reaches endProgress. On each message the loop checks the
 * first entry of an ordered list of end points, and when progress reaches it, it calls the
 * listener once and removes that entry.
 */
package com.prirator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.prirator.app.R;

import java.util.ArrayList;

public class CircleProgress extends View {
	private final static int GRAY  = 0xff666666;
	private final static int GREEN = 0xff9cd940;
	
	private float strokeWidth = getResources().getDimension(R.dimen.circle_progress_width);
	private Paint textPaint;
	private int delayMillis = 50;
	private int spinSpeed = 1;
	private int progress = 0;
	private int endProgress = 0;
	private int maxProgress = 100;
	private ArrayList<Integer> endPoints;
	private OnProgressEndListener onProgressEndListener;
	private Handler spinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message advances progress and posts the next message, so the loop stops by
			// itself at endProgress. With spinSpeed 1 and 50 ms, going from 0 to 60 takes about 3
			// s.
			if(progress < endProgress) {
				progress += spinSpeed;
				invalidate();
				spinHandler.sendEmptyMessageDelayed(0, delayMillis);
			}
			
			// Only the head of the list is checked, so the points must be in ascending order, and
			// at most one point is cleared per message.
			if (onProgressEndListener!=null && endPoints!=null && endPoints.size()>0) {
				int endValue = endPoints.get(0);
				if (progress >= endValue) {
					onProgressEndListener.onProgressEnd(endValue);
					endPoints.remove(0);
				}
			}
		}
	};
	
	public CircleProgress(Context context) {
		super(context);
		init();
	}
	
	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(getResources().getColor(R.color.text_content_gray));
		textPaint.setTextSize(getResources().getDimension(R.dimen.text_18));
		textPaint.setTextAlign(Paint.Align.CENTER);
		
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		
		RectF oval = new RectF();
		oval.left = 0+strokeWidth/2;
		oval.top = 0+strokeWidth/2;
		oval.right = width-strokeWidth/2;
		// With the bottom at twice the height, the oval's center sits near the view's bottom edge,
		// so the upper half-arc (start 180°, sweep 180°) fills the view.
		oval.bottom = height*2;
		
		canvas.drawArc(oval, 180, 180, false, paint);
		paint.setColor(GREEN);
		// For example, progress 60 of 100 gives a 108° green sweep.
		float angle = 180 * (progress*1f/maxProgress);
		canvas.drawArc(oval, 180, angle, false, paint);
		
		String txt = progress+"%";
		if (progress==maxProgress) 
			textPaint.setColor(GREEN);
		else
			textPaint.setColor(getResources().getColor(R.color.text_content_gray));

		canvas.drawText(txt, width/2, height, textPaint);
    }
	
	public void setProgress(int progress) {
		if(progress <= maxProgress) { //验证是否超过最大
			this.progress = progress;
			invalidate();
		}
	}
	
	public void setProgressTo(int endProgress) {
		// Targets above maxProgress are ignored. A target at or below the current progress moves
		// nothing and only runs the end-point check.
		if(endProgress <= maxProgress) {
			this.endProgress = endProgress;
			spinHandler.sendEmptyMessage(0);
		}
	}
	
	public interface OnProgressEndListener {
		public void onProgressEnd(int endProgress);
	}
	
	public void setOnProgressEndListener(OnProgressEndListener listener,ArrayList<Integer> endPoints){
		this.onProgressEndListener = listener;
		this.endPoints = endPoints;
	}
	
}
