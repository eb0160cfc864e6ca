/*
 * Stand-in for the Maps API's GoogleMap. A map renderer is not rebuilt: it keeps the markers and
 * the camera it is given, so they can be read, and shows them as text in the fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private TextView mView;
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private LatLng mCameraTarget;
	private float mZoom = 2;
	private boolean mMyLocationEnabled;

	GoogleMap(TextView view) {
		mView = view;
	}

	void showOn(TextView view) {
		mView = view;
		show();
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
	}

	public void animateCamera(CameraUpdate update) {
		apply(update);
	}

	private void apply(CameraUpdate update) {
		if (update.target != null) {
			mCameraTarget = update.target;
		}
		if (update.zoom >= 0) {
			mZoom = update.zoom;
		}
		show();
	}

	public void clear() {
		mMarkers.clear();
		show();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		show();
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}

	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	public float getZoom() {
		return mZoom;
	}

	private void show() {
		StringBuilder text = new StringBuilder("Map (stand-in) zoom " + mZoom);
		if (mCameraTarget != null) {
			text.append("\ncentre ").append(mCameraTarget.latitude).append(", ").append(mCameraTarget.longitude);
		}
		for (MarkerOptions marker : mMarkers) {
			text.append("\npin \"").append(marker.getTitle()).append("\" at ")
					.append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude);
		}
		mView.setText(text);
	}
}
