/*
 * Lays out the children of a RelativeLayout at absolute coordinates given for a reference canvas
 * of baseWidth by baseHeight (800 by 1280 unless set in XML), scaled to the real size at layout
 * time. Each child's FlyingView.LayoutParams holds left and top, optional right, bottom, centerX
 * and centerY anchors, size, text size and maximum width, read from attributes in the
 * application's own resource namespace. onLayout multiplies x-values by the width ratio and
 * y-values by the height ratio, resizes TextViews and places each child directly.
 */
package com.bellalix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirator.app.R;

public class FlyingView extends RelativeLayout {

	/**
	 * Shared by all instances. LayoutParams(Context, AttributeSet) reads its attributes under this
	 * namespace, so a FlyingView constructor must have run first.
	 */
	private static String Namespace;

    @SuppressWarnings("unused")
	private static final String TAG = "FlyingView";

	public int baseWidth = 800;
	public int baseHeight = 1280;

	public FlyingView(Context context) {
		super(context);
		Namespace = "http://schemas.android.com/apk/res/"
				+ context.getApplicationContext().getPackageName();
	}

	public FlyingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Namespace = "http://schemas.android.com/apk/res/"
				+ context.getApplicationContext().getPackageName();
		baseWidth = attrs.getAttributeIntValue(Namespace, "baseWidth", 800);
		baseHeight = attrs.getAttributeIntValue(Namespace, "baseHeight", 1280);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Width and height scale independently. A 400x640 layout gives baseRate 0.5 and heightRate
		// 0.5, so left 100 becomes 50 and width 200 becomes 100.
		float baseRate = (float) ((float) (r - l) * 1.0 / (float) baseWidth);
		float heightRate = (float) ((float) (b - t) * 1.0 / (float) baseHeight);
		Math.min(baseRate, heightRate);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			LayoutParams lp;
			View child = getChildAt(i);
			lp = (LayoutParams) child.getLayoutParams();
			// A width or height of 0 means none was given; it is filled from the measured size
			// further down.
			int width = Math.round(baseRate * (float) lp.width);
			int height = Math.round(heightRate * (float) lp.height);

			if (child instanceof TextView) {
				int myMaxWidth = Math.round(baseRate * (float) lp.maxWidth);
				TextView tv = (TextView) child;

				// Text size scales by the width ratio only and is applied in pixels (unit 0), so
				// textSize 40 on a 400-wide layout becomes 20 px.
				float mytextSize = baseRate * (float) lp.textSize;
				tv.setTextSize(0, mytextSize);
				tv.measure(r - l, b - t);
				
				if (width == 0)
					width = tv.getMeasuredWidth();
				if (height == 0)
					height = tv.getMeasuredHeight();
				
				//如果有最大宽度并且当前尺寸超过限制后自动换行并重新计算尺寸
				if (myMaxWidth > 0 && width > myMaxWidth) {
					// Remeasuring at exactly myMaxWidth lets the text wrap, and the new measured
					// height replaces the one found above.
					int myWidthSpec = MeasureSpec.makeMeasureSpec(myMaxWidth,
							MeasureSpec.EXACTLY);
					tv.measure(myWidthSpec, b - t);
					width = myMaxWidth;
					tv.setWidth(width);
					height = tv.getMeasuredHeight();
				}
				tv.setHeight(height);
			}

			if (width == 0)
				width = child.getMeasuredWidth();
			if (height == 0)
				height = child.getMeasuredHeight();

			int newLeft = Math.round(baseRate * (float) lp.left);
			int newTop = Math.round(heightRate * (float) lp.top);
			int newRight = newLeft + width;
			int newBottom = newTop + height;

			// Anchors apply in the order right, bottom, centerX, centerY, and a center anchor
			// overrides the edge anchor on its axis. With a right or bottom anchor, the clamp to 0
			// keeps the end edge and shrinks the child; with a center anchor, it keeps the size
			// and shifts the child.
			if (lp.right > -1) {
				newRight = Math.round(baseRate * (float) lp.right);
				newLeft = newRight - width;
				if (newLeft < 0)
					newLeft = 0;
			}
			if (lp.bottom > -1) {
				newBottom = Math.round(heightRate * (float) lp.bottom);
				newTop = newBottom - height;
				if (newTop < 0)
					newTop = 0;
			}
			// Example: centerX 400 at baseRate 0.5 gives 200, so a child 100 wide spans 150 to
			// 250.
			if (lp.centerX > -1) {
				int centerX = Math.round(baseRate * (float) lp.centerX);
				newLeft = centerX - width / 2;
				if (newLeft < 0)
					newLeft = 0;
				newRight = newLeft + width;
			}
			if (lp.centerY > -1) {
				int centerY = Math.round(heightRate * (float) lp.centerY);
				newTop = centerY - height / 2;
				if (newTop < 0)
					newTop = 0;
				newBottom = newTop + height;
			}
			child.layout(newLeft, newTop, newRight, newBottom);
		}

	}

	@Override
	protected LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * These params keep their own width and height, which hide the inherited ones, and onLayout
	 * reads these. An anchor of -1 means unused. The constructor from another
	 * ViewGroup.LayoutParams sets none of them, so such children get left and top 0, no anchors,
	 * text size 40 and their measured size.
	 */
	public static class LayoutParams extends RelativeLayout.LayoutParams {

		private int top;
		private int left;
		private int bottom = -1;
		private int right = -1;
		private int centerX = -1;
		private int centerY = -1;
		private int width;
		private int height;
		private int textSize = 40;

		private int maxWidth;

		public LayoutParams(int l, int t, int w, int h) {
			super(w, h);
			width = w;
			height = h;
			top = t;
			left = l;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			top = attrs.getAttributeIntValue(Namespace, "top", 0);
			left = attrs.getAttributeIntValue(Namespace, "left", 0);
			bottom = attrs.getAttributeIntValue(Namespace, "bottom", -1);
			right = attrs.getAttributeIntValue(Namespace, "right", -1);
			centerX = attrs.getAttributeIntValue(Namespace, "centerX", -1);
			centerY = attrs.getAttributeIntValue(Namespace, "centerY", -1);

			width = attrs.getAttributeIntValue(Namespace, "width", 0);
			height = attrs.getAttributeIntValue(Namespace, "height", 0);
			textSize = attrs.getAttributeIntValue(Namespace, "textSize", 40);
			maxWidth = attrs.getAttributeIntValue(Namespace, "maxWidth", 0);
			TypedArray a = context.obtainStyledAttributes(
					attrs.getStyleAttribute(), R.styleable.FlyingView);
			// The styled value at index 10 is used only when the XML textSize is absent or exactly
			// 40.
			if (textSize == 40) {
				textSize = a.getInt(10, 40);
			}
			a.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

	}

}
