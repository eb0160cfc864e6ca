/*
 * Passes its linear 0..1 progress to the scan view on every frame. It restarts forever on a 2000
 * ms cycle and leaves the Transformation itself unchanged.
 */
package com.prirator.view;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class ScanAnimator extends Animation {
	RadarScanViewNew radarScanView;
	
	public ScanAnimator(RadarScanViewNew view) {
		radarScanView = view;
		setInterpolator(new LinearInterpolator());
		setRepeatMode(RESTART);
		setRepeatCount(INFINITE);
		setDuration(2000);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		radarScanView.setDrawInterpolator(interpolatedTime);
	}
	
}
