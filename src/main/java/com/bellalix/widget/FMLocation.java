/*
 * Gets a one-shot device location for a caller and can show a blocking progress dialog while it
 * waits. startGetGPSLocation subscribes one platform listener to both the GPS and network
 * providers, asks the Play services client for high-accuracy updates when it is connected, and
 * starts a one-second countdown timer. Every fix from either source is written to the shared
 * static mLocation. The first qualifying fix, or the end of the countdown, calls
 * stopGetLocationProcess, which hands mLocation to the callback and tears down the listeners,
 * dialog and timer. Because all state is static, overlapping calls share one location, manager and
 * dialog.
 */
package com.bellalix.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.prirator.tools.BleMainService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class FMLocation {

    public static interface FMLocationListener {
        public void onLocationGet(Location location);
    }

    /**
     * Latest fix from any source, and what the callback receives. It persists across calls, so a
     * timeout can deliver a fix from an earlier request, or null if none has ever arrived.
     */
    private static Location mLocation;
    private static ProgressDialog mProgressDialog;
    private static LocationManager mLocationManager;
    /**
     * Taken once when the class loads. It may be null or disconnected, which is why each use goes
     * through isLocationClientConntected.
     */
    private static LocationClient mLocationClient = BleMainService
            .getLocationClient();

    /**
     * Returns false when neither GPS nor network is enabled, and then starts no timer, listeners
     * or dialog; the Play services request is still made in that case. timeout counts one-second
     * ticks, and a non-null progressMsg both shows the dialog and later triggers its dismissal.
     */
    public static boolean startGetGPSLocation(Context ctx, final int timeout,
            final String progressMsg, final FMLocationListener callback) {
        mLocationManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        final boolean isGPSOpen = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean isNetworkOpen = mLocationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        startLocationClientUpdates();

        if (isGPSOpen || isNetworkOpen) {

            final Timer timer = new Timer();
            // A fix on the main thread and a timeout tick on the timer thread may both try to stop;
            // only the first does.
            final AtomicBoolean stopped = new AtomicBoolean(false);
            final android.location.LocationListener mLocationListener = new android.location.LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    mLocation = location;
                    String provider = location.getProvider();
                    // With GPS enabled, only a GPS fix ends the wait, while network fixes just
                    // refresh mLocation for a later timeout; with GPS off, any fix ends it.
                    if ((!isGPSOpen || provider.equals(LocationManager.GPS_PROVIDER))
                            && stopped.compareAndSet(false, true))
                        stopGetLocationProcess(callback, this, progressMsg, timer);
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status,
                        Bundle extras) {
                }
            };

            timer.schedule(new TimerTask() {
                int count = timeout;

                @Override
                public void run() {
                    // The first tick runs immediately (delay 0), so timeout 3 counts 2, 1, 0 at
                    // about 0 s, 1 s and 2 s and stops near 2 s; a timeout of 1 or less stops on
                    // the first tick. When this path wins, the callback runs on the timer thread.
                    if (--count <= 0 && stopped.compareAndSet(false, true))
                        stopGetLocationProcess(callback, mLocationListener,
                                progressMsg, timer);
                }
            }, 0, 1000);

            // Both providers share one listener, with a 1000 ms minimum interval and a 10 m
            // minimum distance.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 10, mLocationListener);
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000, 10,
                    mLocationListener);
            if (progressMsg != null)
                mProgressDialog = ProgressDialog.show(ctx, "", progressMsg,
                        true, false);
        }
        return isGPSOpen || isNetworkOpen;
    }

    private static void startLocationClientUpdates() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        if (isLocationClientConntected())
            mLocationClient.requestLocationUpdates(
                    mLocationRequest, mListener);
    }

    private static boolean isLocationClientConntected() {
        return mLocationClient != null && mLocationClient.isConnected();
    }

    /**
     * Stores the first Play services fix in mLocation and unsubscribes itself, so it adds at most
     * one fix per request unless stopGetLocationProcess removes it first.
     */
    final static LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            mLocationClient.removeLocationUpdates(this);
        }
    };

    /**
     * The callback runs before teardown, so it sees whatever fix was stored last. The dialog is
     * dismissed only for a non-null progressMsg, the same condition under which
     * startGetGPSLocation created it.
     */
    private static void stopGetLocationProcess(FMLocationListener callback,
            android.location.LocationListener mLocationListener, String progressMsg, Timer timer) {
        if (callback != null)
            callback.onLocationGet(mLocation);
        mLocationManager.removeUpdates(mLocationListener);
        if (isLocationClientConntected())
            mLocationClient.removeLocationUpdates(mListener);
        if (progressMsg != null)
            mProgressDialog.dismiss();
        timer.cancel();
    }

    /**
     * Returns null for a null location; otherwise a LatLng with the same latitude and longitude,
     * or null if reading them throws.
     */
    public static LatLng getLatLngByLocation(Location location) {
        LatLng gp = null;
        if (location != null) {
            try {
                double geoLatitude = location.getLatitude();
                double geoLongitude = location.getLongitude();
                gp = new LatLng(geoLatitude, geoLongitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gp;
    }
}
