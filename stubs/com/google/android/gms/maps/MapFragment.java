/*
 * Stand-in for the Maps API's MapFragment: its view is a plain panel where the GoogleMap
 * stand-in writes its camera and pins.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setBackgroundColor(0xFFDDE8D0);
		view.setTextColor(0xFF263238);
		view.setGravity(Gravity.CENTER);
		// one map for the fragment's life, shown on its current view
		if (mMap == null) {
			mMap = new GoogleMap(view);
		} else {
			mMap.showOn(view);
		}
		return view;
	}

	/**
	 * Null until the view has been created, as with the real fragment.
	 */
	public final GoogleMap getMap() {
		return mMap;
	}
}
