/*
 * Map screen for one record's last lost position. It subclasses MapFragment: onCreate loads the
 * row by the EXTRAS_ADDRESS argument, and onCreateView nests the map's own view inside the
 * fragment_content frame of fragment_history. Once the map is obtained, initLayout shows the lost
 * time, drops a single pin at the stored coordinates and centers the camera there.
 */
package com.prirator.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.ML;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryFragment extends MapFragment {

	private final static String TAG = "HistoryFragment";
	/**
	 * Null until getMap returns a map; setUpMapIfNeeded fills it once.
	 */
	private GoogleMap mMap;
	
	private PriraTor mPriraTor;

	public void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		String address = getArguments().getString("EXTRAS_ADDRESS");
		// Stays null when no row matches, and initActionBar and initLayout check for that.
		mPriraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(address);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history, null);
		// The parent's map view is placed inside this screen's own layout, not returned directly.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		
		FrameLayout content = (FrameLayout) v.findViewById(R.id.fragment_content);
		content.addView(mapView);

		initActionBar();
		// The map must be obtained before initLayout, which places the marker and moves the camera
		// on mMap.
		setUpMapIfNeeded();
		initLayout(v);
		return v;
	}

	private void initActionBar() {
		// A null record leaves the activity's title unchanged.
		if (mPriraTor != null)
			((TextView) getActivity().findViewById(R.id.text_title)).setText(mPriraTor.getNAME());
		getActivity().findViewById(R.id.button_right).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.button_right).setBackgroundResource(R.drawable.selector_history_legal);
		getActivity().findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not being a BaseFragment, this class switches screens through the static
				// ChangeFragment with its activity.
				BaseFragment.ChangeFragment(getActivity(), new LegalInfoFragment(), true, null);
			}
		});
	}
	
	private void initLayout(View v) {
		if (mPriraTor != null) {
			String name = mPriraTor.getNAME(); 
			String time = mPriraTor.getLOST_TIME();
			
			// LOST_TIME is parsed with seconds and shown without them, so 10:15:42 becomes 10:15.
			// If parsing fails, the label stays empty.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date date_value;
			String showTime = "";
			try {
				date_value = formatter.parse(time);
				showTime = date_formatter.format(date_value);
			} catch(ParseException e) {}
			
			// Missing or non-numeric coordinates keep 0, 0; parseDouble throws
			// NullPointerException on a null string, hence the second catch.
			double latitude = 0, longitude = 0;
			
			try {
				latitude = Double.parseDouble(mPriraTor.getLOST_LAT());
				longitude = Double.parseDouble(mPriraTor.getLOST_LNG());
			} catch (NumberFormatException e) {
			} catch (NullPointerException e) {}

			((TextView)v.findViewById(R.id.content_time)).setText(showTime);
			markerLastPosition(latitude, longitude, name);
			moveToLocation(latitude, longitude);
		}
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// Turns on the map's own my-location layer.
		mMap.setMyLocationEnabled(true);
	}

	private void moveToLocation(Double latitude, Double longitude) {
		ML.d(TAG, "move to Location => " + latitude + ", " + longitude);
		LatLng location = new LatLng(latitude, longitude);
		// The camera centers instantly, then animates the zoom to level 15.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
	}

	private void markerLastPosition(Double latitude, Double longitude, String name) {
		// Clearing first removes earlier markers, so only one pin is shown.
		mMap.clear();

		mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
	}
}
