/*
 * Wraps one view found by id inside a parent and looks up children within it on each call. setText
 * writes only to TextView children, while setImage and setOnClickListener act on the child with id
 * button_bg.
 */
package com.prirator.view;

import android.view.View;
import android.widget.TextView;

import com.prirator.app.R;

public class SettingButtonTool {
	private View layout;
	public SettingButtonTool(View parent, int id) {
		layout = parent.findViewById(id);
	}
	
	public void setText(int id, CharSequence text) {
		View v = layout.findViewById(id);
		// If the id is missing or is not a TextView, nothing happens.
		if(v != null && (v instanceof TextView))
			((TextView)v).setText(text);
	}
	
	public void setImage(int resid) {
		View v = layout.findViewById(R.id.button_bg);
		if(v != null)
			v.setBackgroundResource(resid);
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		layout.findViewById(R.id.button_bg).setOnClickListener(listener);
	}
}
