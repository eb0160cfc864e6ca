/*
 * Stand-in for Google Play services' fused LocationClient (Play services can't be had here). It
 * hands on to the platform LocationManager: fused updates are the fixes of the passive provider,
 * which sees those of GPS and network alike.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private final LocationManager mLocationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		// The failed listener is never called here, unlike Play services, which reports a failed
		// connection through it.
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener listener : mListeners.values()) {
			mLocationManager.removeUpdates(listener);
		}
		mListeners.clear();
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener platform = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, platform);
		// Only the request's fastest interval is used, and its priority and interval are ignored,
		// unlike the fused provider, which schedules updates by them.
		mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
				request.getFastestInterval(), 0, platform, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platform = mListeners.remove(listener);
		if (platform != null) {
			mLocationManager.removeUpdates(platform);
		}
	}
}
