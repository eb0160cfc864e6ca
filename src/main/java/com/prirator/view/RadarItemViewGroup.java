/*
 * Builds one radar entry: a RadarItemView icon, a popup with name, signal and battery icons,
 * bubble images and a loading spinner inflated from a layout. RadarLayoutNew places the group
 * using the start and end ratios and calls startAnimation to slide it vertically with a one-second
 * translationY animator. setState switches the spinner and dimming by connection code, and
 * updateRssiImage and updateBatteryImage pick icons through TinyFormula. Clicks on the icon report
 * the index and clicks on the popup report the address to the registered listeners.
 */
package com.prirator.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirator.app.R;
import com.prirator.tools.BleMainService;
import com.prirator.tools.BleMainWorker;
import com.prirator.tools.Icon;
import com.prirator.tools.TinyFormula;

import java.util.HashMap;

public class RadarItemViewGroup extends RelativeLayout implements View.OnClickListener {

	private static final String TAG = RadarItemViewGroup.class.getSimpleName();

	/**
	 * Id given to the RadarItemView so onClick can tell it apart from the popup.
	 */
	private static final int FINDER_ID = 1;

	private float endRatioY = 1f;
	private float startRatioY = 1f;
	/**
	 * Copies of the start and end pair last used for a fresh animation; startAnimation compares
	 * against them to decide whether to restart from 0.
	 */
	private float cacheEndRatioY = 1f;
	private float cacheStartRatioY = 1f;

	/**
	 * Starts at TF_CONNECTED, which setState handles like any unknown code, so a first
	 * setState(TF_CONNECTED) does nothing.
	 */
	private int mState = BleMainService.TF_CONNECTED;
	private Context mContext;
	private View popupView;
	private ImageView bubbleImage, loadingImage, bubbleStaticImage;
	private TextView debugView;
	private RadarItemView mRadarItemView;
	private boolean showPopupView = false;
	private int mIndex;
	private String mAddress;
	private OnTinyClickListener mTinyListener;
	private OnPopupClickListener mPopupListener;
	private ObjectAnimator objectAnimator;
	/**
	 * Only stored and returned here; the signal icon is set by updateRssiImage instead.
	 */
	private int mCurrRssi = 0;
 
	public RadarItemViewGroup(Context context, int index, String imagePath, String address, String name) {
		super(context);
		mContext = context;
		mIndex = index;
		mAddress = address;
		
		MarginLayoutParams containerParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(containerParams);
		setGravity(Gravity.CENTER);
		// Animates this group's translationY; the target values are set on each start.
		objectAnimator = ObjectAnimator.ofFloat(this, "translationY", 0);
		objectAnimator.setDuration(1000);
		

		// Inflating into this group attaches the layout to it, so the lookups on view below search
		// this group's children.
		View view = LayoutInflater.from(context).inflate(R.layout.button_finder_view_group, this);
		bubbleImage = (ImageView) view.findViewById(R.id.image_bubble);
		bubbleImage.setVisibility(View.INVISIBLE);

		bubbleStaticImage = (ImageView) view.findViewById(R.id.image_bubble_static);
		bubbleStaticImage.setVisibility(View.INVISIBLE);

		popupView = view.findViewById(R.id.popup_view);
		popupView.setOnClickListener(this);
		popupView.setVisibility(View.INVISIBLE);
		
		((TextView) popupView.findViewById(R.id.text_1)).setText(name);

		loadingImage = (ImageView) view.findViewById(R.id.image_loading);
		loadingImage.setVisibility(View.INVISIBLE);

		// Needs the content_finderview frame from the layout inflated above.
		addFinderView(imagePath, view);
		debugView = (TextView) view.findViewById(R.id.debug_text);
		
		// Shows the last battery and RSSI known for this address right away, so a new entry does
		// not wait for the next update; with no RSSI it shows signal_0.
		HashMap<String, Integer> mAddressBattery = BleMainWorker.getLastBattery();
		if (mAddressBattery.containsKey(address)) {
			int batteryPercentage = mAddressBattery.get(address);
			updateBatteryImage(batteryPercentage);
		}
		HashMap<String, Integer> mAddressRssi= BleMainWorker.getLastRssiMap();
		if (mAddressRssi.containsKey(address)) {
			int rssi = mAddressRssi.get(address);
			updateRssiImage(rssi);
		} else {
			ImageView signalImage = (ImageView) popupView.findViewById(R.id.image_1);
			signalImage.setBackgroundResource(R.drawable.all_signal_0);
		}
	}
	
	public void setDebugText(String text) {
	}
	
	public int getCurrRssi() {
		return mCurrRssi;
	}
	
	public void setCurrRssi(int currRssi) {
		mCurrRssi = currRssi;
	}
	
	/**
	 * The previous end becomes the new start; for example setting 0.4 and then 0.6 leaves start
	 * 0.4 and end 0.6.
	 */
	public void setEndRatioY(float endRatioY) {
		startRatioY = this.endRatioY;
		this.endRatioY = endRatioY;
	}
	
	public float getEndRatioY() {
		return endRatioY;
	}
	
	public float getStartRatioY() {
		return startRatioY;
	}
	
	/**
	 * onLayout calls this on every layout pass. If the ratio pair is unchanged, the slide carries
	 * on from the current offset; a new pair restarts from 0 because the layout has already moved
	 * the view to the new start.
	 */
	public void startAnimation(float endValue) {
		if (cacheStartRatioY == startRatioY && cacheEndRatioY == endRatioY) {
			continueAnimation(endValue);
		} else {
			startNewAnimation(endValue);
			cacheStartRatioY = startRatioY;
			cacheEndRatioY = endRatioY;
		}
	}

	private void doAnimationBetweenValues(float startValue, float endValue) {
		if (objectAnimator != null) {
			// Cancelling first stops the running slide before its values are replaced.
			objectAnimator.cancel();
		}
		objectAnimator.setFloatValues(startValue, endValue);
		objectAnimator.start();
	}

	private void continueAnimation(float endValue) {
		// Reads the animator's current translationY so the new slide starts where the view is now.
		float startValue = Float.valueOf(objectAnimator.getAnimatedValue("translationY").toString());
		doAnimationBetweenValues(startValue, endValue);
	}

	public void startNewAnimation(float endValue) {
		float startValue = 0;
		doAnimationBetweenValues(startValue, endValue);
	}

	/**
	 * The source bitmap is recycled once RadarItemView's constructor has passed it to
	 * Icon.getCroppedBitmap, so the view draws only the bitmap that call returns.
	 */
	public RadarItemView addFinderView(String imagePath, View view) {
		Bitmap srcBitmap = Icon.getPriraTorBitmap(getResources(), imagePath);
		mRadarItemView = new RadarItemView(mContext, srcBitmap);
		mRadarItemView.setOnClickListener(this);
		mRadarItemView.setId(FINDER_ID);

		View contentView = view.findViewById(R.id.content_finderview);
		((FrameLayout) contentView).addView(mRadarItemView);
		srcBitmap.recycle();
		return mRadarItemView;
	}

	public int getFinderViewHeight() {
		return mRadarItemView.getHeight();
	}

	/**
	 * RadarLayoutNew subtracts this popup height when placing the group; it is 0 before the first
	 * layout.
	 */
	public int getMarginTop() {
		return popupView.getHeight();
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public boolean isShowPopupView() {
		return showPopupView;
	}

	/**
	 * Shows or hides the popup, the pulsing bubble and the static bubble together. It returns
	 * early when nothing changes, so the layout pass that calls it on every item does not reload
	 * the animation.
	 */
	public void showPopupView(boolean show) {
		if (showPopupView != show) {
			if (show) {
				popupView.setVisibility(View.VISIBLE);
				bubbleImage.setVisibility(View.VISIBLE);
				bubbleImage.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.scale_bubble));

				bubbleStaticImage.setVisibility(View.VISIBLE);
			} else {
				popupView.setVisibility(View.INVISIBLE);
				bubbleImage.setVisibility(View.INVISIBLE);
				bubbleImage.setAnimation(null);

				bubbleStaticImage.setVisibility(View.INVISIBLE);
			}
			showPopupView = show;
		}
	}

	/**
	 * TF_DISCONNECTED and TF_CONNECTING show the spinning loader, and TF_TRY_CONNECTING and
	 * TF_DISCONNECT_SELF hide it. TF_DISCONNECTED and TF_DISCONNECT_SELF dim the icon, and all four
	 * reset the signal. Any other code hides the loader and keeps the signal. Repeating
	 * the current code is ignored.
	 */
	public void setState(int state) {
		if (mState != state) {
			mState = state;
			if (mState == BleMainService.TF_CONNECTING) {
				loadingImage.setVisibility(View.VISIBLE);
				loadingImage.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_scan));
				
				ImageView signalImage = (ImageView) popupView.findViewById(R.id.image_1);
				signalImage.setBackgroundResource(R.drawable.all_signal_0);
				mRadarItemView.setImageTranslucent(false);
			} else if (mState == BleMainService.TF_DISCONNECTED) {
				loadingImage.setVisibility(View.VISIBLE);
				loadingImage.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_scan));
				
				ImageView signalImage = (ImageView) popupView.findViewById(R.id.image_1);
				signalImage.setBackgroundResource(R.drawable.all_signal_0);
				mRadarItemView.setImageTranslucent(true);
			} else if (mState == BleMainService.TF_TRY_CONNECTING) {
				loadingImage.setVisibility(View.INVISIBLE);
				loadingImage.setAnimation(null);
				
				ImageView signalImage = (ImageView) popupView.findViewById(R.id.image_1);
				signalImage.setBackgroundResource(R.drawable.all_signal_0);
				mRadarItemView.setImageTranslucent(false);
			} else if (mState == BleMainService.TF_DISCONNECT_SELF) {
				loadingImage.setVisibility(View.INVISIBLE);
				loadingImage.setAnimation(null);
				
				ImageView signalImage = (ImageView) popupView.findViewById(R.id.image_1);
				signalImage.setBackgroundResource(R.drawable.all_signal_0);

				mRadarItemView.setImageTranslucent(true);
			} else {
				loadingImage.setVisibility(View.INVISIBLE);
				loadingImage.setAnimation(null);
				
				mRadarItemView.setImageTranslucent(false);
			}
		}
	}

	/**
	 * Expects a negative dBm value, which is passed through to TinyFormula.setSignalImageNew.
	 */
	public void updateRssiImage(int currRssi) {
		ImageView signalImage = (ImageView) popupView.findViewById(R.id.image_1);
		TinyFormula.setSignalImageNew(currRssi, signalImage);
	}
	
	public void updateBatteryImage(int percentage) {
		ImageView batteryImg = (ImageView) popupView.findViewById(R.id.image_2);
		TinyFormula.setBatteryImage(percentage, batteryImg);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case FINDER_ID:
				if (mTinyListener != null) {
					mTinyListener.onTinyClick(mIndex);
				}
				break;
			case R.id.popup_view:
				if (mPopupListener != null) {
					mPopupListener.onPopupClick(mAddress);
				}
				break;

			default:
				break;
		}
	}
	
	public void setOnTinyClickListener(OnTinyClickListener listener) {
		mTinyListener = listener;
	}
	
	public void setOnPopupClickListener(OnPopupClickListener listener) {
		mPopupListener = listener;
	}

	public interface OnTinyClickListener {
		public void onTinyClick(int index);
	}
	
	public interface OnPopupClickListener {
		public void onPopupClick(String address);
	}
}
