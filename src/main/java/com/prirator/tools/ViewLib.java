/*
 * Greys out a view and disables it by drawing a colour filter over its background with SRC_ATOP;
 * clearing the filter restores the background. The view must have a background, and invalidate
 * forces the redraw.
 */
package com.prirator.tools;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewLib {

	/**
	 * 通过 setEnable，如需设为 true，则清除背景上的滤镜即可
	 * 如需设为false，则在背景上叠加半透明的灰色滤镜
	 */
	public static void setEnable(View view, boolean enable) {
		view.setEnabled(enable);
		setGrey(view, !enable);
	}
	
	public static void setGrey(View view, boolean grey) {
	    Drawable draw = view.getBackground();
		if (grey) {
			draw.setColorFilter(0x44000000, PorterDuff.Mode.SRC_ATOP);
		} else {
			view.getBackground().clearColorFilter();
		}
		view.invalidate();
	}

}
