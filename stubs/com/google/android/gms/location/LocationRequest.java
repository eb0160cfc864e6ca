/* Stand-in for Google Play services' LocationRequest: the values a fused request carries. */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * Starts at 0 here, while the Play services request starts at balanced power accuracy.
	 */
	private int mPriority;
	private long mInterval = 3600000;
	private long mFastestInterval = 600000;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}
}
