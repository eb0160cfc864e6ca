/*
 * Turns raw RSSI readings into distances, smoothed RSSI values and the signal or battery icon to
 * show. The static helpers map a number to a drawable with View.setBackgroundResource or to a
 * distance in metres. Each instance keeps a smoothed curRssi that setAndConvertRssi or
 * setAndConvertRssiRu update on every call. setAndConvertRssiRu gets its weight from getAlpha,
 * which converts both readings to metres with calculateDistance and feeds the gap into
 * getPowerLawAlpha. calculateDistance reads RadarFragment.curMode on each call, and distanceFilter
 * keeps one static preDistance shared by every caller.
 */
package com.prirator.tools;

import android.view.View;

import com.prirator.app.MyApplication;
import com.prirator.app.R;
import com.prirator.app.RadarFragment;

public class TinyFormula {
	private float curRssi;
	private float alpha;

	private static final int MOVING_STATE_APPROACHING = 0;
	private static final int MOVING_STATE_LEAVING = 1;
	private static final int MOVING_STATE_STAY = 2;

	private int move_state = MOVING_STATE_STAY;

	/**
	 * Static, so one filtered distance is shared by all instances; -1 marks that no value has been
	 * seen yet.
	 */
	private static float preDistance = -1;
	private static float MAX_INTERVAL = 1;
 
	public static final float RSSI_VERY_NEAR = -60;
	public static final float RSSI_NEAR = -80;
	public static final float RSSI_MID = -86;
	public static final float RSSI_FAR = -89;

	/**
	 * Takes the RSSI as a positive magnitude (larger means weaker) and returns a piecewise
	 * distance from 0 to 25; for example 96 falls in the 93–100 band and gives 5 + 0.625 * 3 =
	 * 6.875. Negative readings are below 84, so they get full signal and 0.
	 */
	public static float _setSignalImage(int avgRssi, View image) {
		float temp = 0;
		float manualDistance = 5;
		if (avgRssi < 84) {
			if (image != null) {
				image.setBackgroundResource(R.drawable.all_signal_5);
			}
		} else if (avgRssi >= 84 && avgRssi < 93) {
			if (image != null) {
				image.setBackgroundResource(R.drawable.all_signal_4);
			}
			temp += (manualDistance / 9) * ((float) (avgRssi - 84));
		} else if (avgRssi >= 93 && avgRssi < 101) {
			if (image != null) {
				image.setBackgroundResource(R.drawable.all_signal_3);
			}
			temp += manualDistance + ((manualDistance / 8) * ((float) (avgRssi - 93)));
		} else if (avgRssi >= 101 && avgRssi < 103) {
			if (image != null) {
				image.setBackgroundResource(R.drawable.all_signal_2);
			}
			temp += (2 * manualDistance) + (manualDistance / 2 * ((float) (avgRssi - 101)));
		} else if (avgRssi >= 103 && avgRssi < 105) {
			if (image != null) {
				image.setBackgroundResource(R.drawable.all_signal_1);
			}
			temp += 3 * manualDistance + ((manualDistance / 2) * ((float) (avgRssi - 103)));
		} else {
			if (image != null) {
				image.setBackgroundResource(R.drawable.all_signal_0);
			}
			// Anything from 105 up gives a fixed 25, while 103–104 tops out at 17.5.
			temp += 5 * manualDistance;
		}
		
		return temp;
	}

	/**
	 * Expects a negative dBm value; for example -75 is not above -60 but is above -80, so it shows
	 * signal_4.
	 */
	public static void setSignalImageNew(int avgRssi, View image) {
		if (image != null) {
			if (avgRssi > RSSI_VERY_NEAR) {
				image.setBackgroundResource(R.drawable.all_signal_5);
			} else if (avgRssi > RSSI_NEAR) {
				image.setBackgroundResource(R.drawable.all_signal_4);
			} else if (avgRssi > RSSI_MID) {
				image.setBackgroundResource(R.drawable.all_signal_3);
			} else if (avgRssi > RSSI_FAR) {
				image.setBackgroundResource(R.drawable.all_signal_2);
			} else {
				// at or below RSSI_FAR
				image.setBackgroundResource(R.drawable.all_signal_1);
			}
		}
	}

	/**
	 * Piecewise linear and continuous at each boundary (67 gives 1, 82 gives 3, 100 gives 11); for
	 * example 85 gives 3 + 3 * 0.42857 ≈ 4.29. Values of 48 or less return 0.
	 */
	public static float _calculateDistance(int rssi) {
		float temp = 0;
		if (rssi > 48) {
			if (48 < rssi && rssi <= 67) { // 0~1 = 1M
				temp += (((float) (rssi - 48)) * 0.05263158f);
			} else if (67 < rssi && rssi <= 77) { // 1~2 = 1M
				temp += 1 + (((float) (rssi - 67)) * 0.1f);
			} else if (77 < rssi && rssi <= 82) { // 2~3 = 1M
				temp += 2 + (((float) (rssi - 77)) * 0.2f);
			} else if (82 < rssi && rssi <= 89) { // 3~6 = 3M
				temp += 3 + (((float) (rssi - 82)) * 0.42857143f);
			} else if (89 < rssi && rssi <= 94) { // 6~9 = 3M
				temp += 6 + (((float) (rssi - 89)) * 0.6f);
			} else if (94 < rssi && rssi <= 100) { // 9~11 = 2M
				temp += 9 + (((float) (rssi - 94)) * 0.33333334f);
			} else { // 11+, 1M per step
				temp += 11 + ((float) (rssi - 100));
			}
		}
		return temp;
	}

	// formula for MODE_OUTDOOR : y = -71.9 - 16.9log10(x)
	// formula otherwise : y = -61.9 - 21.3log10(x)
	public static float calculateDistance(float rssi) {
		// This is the inverse 10^((rssi - para) / A). In MODE_OUTDOOR, -71.9 gives 1 m and -88.8 gives
		// 10 m. The mode is read on every call.
		float para = RadarFragment.curMode == RadarFragment.MODE_OUTDOOR ? -71.9f : -61.9f;
		float A = RadarFragment.curMode == RadarFragment.MODE_OUTDOOR ? -16.9f : -21.3f;
		// In the other mode -61.9 gives 1 m and -83.2 gives 10 m.
		return (float) Math.pow(10, ((rssi - para) / A));
	}

	/**
	 * There is no null check on image here, so callers must pass a view. For example 50 shows the
	 * mid icon and 4 or any negative value shows none.
	 */
	public static void setBatteryImage(int percentage, View image) {
		if (percentage >= 66) {
			image.setBackgroundResource(R.drawable.all_battery_full);
		} else if (percentage < 66 && percentage >= 33) {
			image.setBackgroundResource(R.drawable.all_battery_mid);
		} else if (percentage < 33 && percentage >= 5) {
			image.setBackgroundResource(R.drawable.all_battery_low);
		} else {
			image.setBackgroundResource(R.drawable.all_battery_none);
		}
	}

	// draw_ratio is the share of a 30 m range covered by current_distance (meter)
	// returns 1 - draw_ratio, so distances beyond 30 m give 0
	public static float getDrawRatio(float current_distance) {
		float draw_ratio = 1;
		if (current_distance <= 20) {
			// The first 20 m use 80% of the scale and the last 10 m use 20%; for example 10 m
			// returns 0.6 and 25 m returns 0.1.
			draw_ratio = 0.8f * (current_distance / 20);
		} else if (current_distance <= 30) {
			draw_ratio = 0.8f + 0.2f * ((current_distance - 20) / 10);
		}
		return 1 - draw_ratio;
	}

	/**
	 * Limits each change to MAX_INTERVAL metres per call; for example a previous value of 3
	 * followed by 5.5 returns 4.
	 */
	private static float distanceFilter(float distance) {
		if (preDistance == -1) {
			// first time
			preDistance = distance;
		} else {
			if (preDistance < distance) {
				// increase
				if (distance - preDistance > MAX_INTERVAL) {
					preDistance = preDistance + MAX_INTERVAL;
				} else {
					preDistance = distance;
				}
			} else {
				// decrease
				if (preDistance - distance > MAX_INTERVAL) {
					preDistance = preDistance - MAX_INTERVAL;
				} else {
					preDistance = distance;
				}
			}
		}
		return preDistance;
	}

	/**
	 * 讲rssi 转换成 已处理过的rssi
	 */
	public float setAndConvertRssi(float new_rssi) {
		// The tolerated jump depends on the current smoothed value, so a strong signal allows
		// bigger swings; for example -85 lies in [-86, -80) and gets 7.
		int cutoff;
		if (RSSI_NEAR <= curRssi)
			cutoff = 15;
		else if (RSSI_MID <= curRssi && curRssi < RSSI_NEAR)
			cutoff = 7;
		else if (RSSI_FAR <= curRssi && curRssi < RSSI_MID)
			cutoff = 4;
		else
			cutoff = 2;

		// A rise in RSSI counts as approaching. Each change of direction resets alpha, and
		// repeated moves in the same direction raise it by 0.2 up to 1.
		int newState = new_rssi - curRssi > 0 ? MOVING_STATE_APPROACHING : (new_rssi - curRssi < 0) ? MOVING_STATE_LEAVING : MOVING_STATE_STAY;
		if (newState != move_state) { // 方向不一致
			if (newState == MOVING_STATE_STAY) {
				alpha = 0.2f;
			} else
				alpha = 0.1f;
		} else if (newState != MOVING_STATE_STAY) { // 方向相同且不是静止的话
			alpha += 0.2;
			alpha = Math.min(alpha, 1);
		}
		move_state = newState;

		// A jump larger than cutoff is damped to weight 0.1. Because curRssi starts at 0, a first
		// reading of -70 gives 0.1 * -70 = -7.
		float A = Math.abs(new_rssi - curRssi) > cutoff ? 0.1f : alpha;
		// The cast truncates toward zero, so -7.9 becomes -7.
		curRssi = (int) (new_rssi * A + (1.0 - A) * curRssi);
		return curRssi;
	}


	private double getWeightedAvg(double alpha, double new_value,  double old_value) {
		double result = alpha * new_value + (1 - alpha) * old_value;
		return result;
	}
	
	/**
	 * Repeats the blend once per integer below scanFrequency (2.5 gives 3 passes, 0 or less gives
	 * none). Each pass recomputes alpha from the updated curRssi, so the weight rises as the value
	 * approaches new_rssi.
	 */
	public float setAndConvertRssiRu(float new_rssi){
		float scanFrequency = MyApplication.getFrequency(); // 获取手机扫描频率
		
		for (int i = 0; i < scanFrequency; i++) {
			double alpha =  getAlpha(curRssi,new_rssi,scanFrequency);
			ML.v("TinyFormula.setAndConvertRssiRu", "i,curr,new, A "+i+ " \t" + curRssi+" \t" + new_rssi + " \t" + alpha);
			curRssi = (float) getWeightedAvg(alpha, new_rssi, curRssi);
		}
		
		return curRssi;
	}
	
	/**
	 * 根据两次rssi对应的距离差，计算应当赋予new_rssi的权重
	 */
	public double getAlpha(float old_rssi,float new_rssi, float scanFrequency) {
		float oldDistance = calculateDistance(old_rssi);
		float newDistance = calculateDistance(new_rssi);
		float delta_distance = Math.abs(oldDistance - newDistance);
		double alpha =  getPowerLawAlpha(delta_distance,scanFrequency);
		return alpha;
	}

	
	/**
	 * Returns 1.0 for any input, so delta_time has no effect on either alpha rule.
	 */
	private double getTimeFactor(double delta_time) {
		double timeFactor = 1.0;
		return timeFactor;
	}

	/**
	 * 指数规则
	 */
	private double getExponentialAlpha(float delta_distance, float delta_time) {
		float optimalParameter = 1.0f;
		double timeFactor = getTimeFactor(delta_time);
		// e^-d, for example 1 m gives about 0.368.
		return Math.exp( -optimalParameter * delta_distance * timeFactor);
	}
	
	/**
	 * 幂率原则
	 */
	private double getPowerLawAlpha(float delta_distance, float delta_time) {
		float optimalParameter = 0.7f;
		double timeFactor = getTimeFactor(delta_time);
		// (1 + d)^-0.7: 0 m gives 1, 1 m gives about 0.616 and 9 m gives about 0.2.
		return Math.pow(1+delta_distance * timeFactor,-optimalParameter);
	}

	
	public float getCurrRssi() {
		return curRssi;
	}

	public String getDebugInfo(String tag, float rssi) {
		// For example, -70 in the non-outdoor mode prints about 2.40 m.
		return String.format("%s:\trssi:\t%.2f\t=%.2fm\n", tag, rssi, calculateDistance(rssi));
	}

}
