/* Stand-in for the Maps API's BitmapDescriptor: the marker image's resource. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
