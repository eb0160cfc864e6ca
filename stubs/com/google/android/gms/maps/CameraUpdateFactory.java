/* Stand-in for the Maps API's CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	/**
	 * This stub works before any map exists, unlike the Maps API, whose factory throws until maps
	 * are initialized.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, -1);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
