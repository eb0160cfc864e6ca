/*
 * Holds a row of RadarItemViewGroup entries and arranges them itself in onLayout: each gets an
 * equal horizontal slot, and its vertical place comes from its own start ratio. Each layout pass
 * also starts the item's slide to its end ratio and shows the popup only on the item at
 * curPopupIndex. Clicks on an item's icon change curPopupIndex in onTinyClick, and requestLayout
 * makes the next layout apply the change.
 */
package com.prirator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class RadarLayoutNew extends FrameLayout implements RadarItemViewGroup.OnTinyClickListener {
	
	private static final String TAG = RadarLayoutNew.class.getSimpleName();

	/**
	 * Kept equal to the list size by addFinderView and removeAllViews; onLayout loops over this
	 * count.
	 */
	private int finderCount = 0;
	private ArrayList<RadarItemViewGroup> radarItemViewGroups = new ArrayList<RadarItemViewGroup>();
	private Context mContext;
	private boolean showPopup = false;
	/**
	 * Index of the item whose popup is shown, or -1 for none.
	 */
	private int curPopupIndex = -1;

	public RadarLayoutNew(Context context) {
		super(context);
		init(context);
	}
	
	public RadarLayoutNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RadarLayoutNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		radarItemViewGroups.clear();
		finderCount = 0;
		showPopup = false;
		curPopupIndex = -1;
	}

	public RadarItemViewGroup addFinderView(String imagePath, String address, String name) {
		// The index is the current list size, so each index matches the item's list position.
		RadarItemViewGroup finderView = new RadarItemViewGroup(mContext, radarItemViewGroups.size(), imagePath, address, name);
		finderView.setOnTinyClickListener(this);
		addView(finderView);
		radarItemViewGroups.add(finderView);
		finderCount = radarItemViewGroups.size();
		return finderView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int layoutWidth = this.getMeasuredWidth();
		int layoutHeight = this.getMeasuredHeight();
		if (finderCount > 0) {
			// spread the finders evenly across the width, each centred in its own slot
			float xInterval = layoutWidth / (finderCount * 2);
			for (int i = 0; i < finderCount; i++) {
				RadarItemViewGroup finderView = radarItemViewGroups.get(i);
				int finderViewWidth = finderView.getWidth();
				int finderViewHeight = finderView.getHeight();
				int finderViewOnlyHeight = finderView.getFinderViewHeight();
				int marginTop = finderView.getMarginTop();
				float startRatioY = finderView.getStartRatioY();
				float endRatioY = finderView.getEndRatioY();
				
				
				float left = (i * 2 + 1) * xInterval - finderViewWidth / 2;
				// The start ratio scales the free height (layout height minus icon height) and the
				// popup height is taken off; for example 1000, 100, ratio 0.5 and popup 60 give
				// 390.
				float top = (layoutHeight - finderViewOnlyHeight) * startRatioY - marginTop;
				finderView.layout((int) left, (int) top, (int) left + finderViewWidth, (int) top + finderViewHeight);
				// For example start 0.5 and end 0.8 over a free height of 900 give a 270 px slide.
				float endTranslate = (endRatioY - startRatioY) * (layoutHeight - finderViewOnlyHeight);
				finderView.startAnimation(endTranslate);
				boolean showPopupView = finderView.isShowPopupView();
				if (curPopupIndex == i) {
					if (!showPopupView) {						
						finderView.showPopupView(true);
					}
				} else {
					if (showPopupView) {						
						finderView.showPopupView(false);
					}
				}
			}
		}
	}

	@Override
	public void onTinyClick(int index) {
		if (showPopup) {
			if (curPopupIndex == index) {				
				showPopup = false;
				curPopupIndex = -1;
			} else {
				curPopupIndex = index;
			}
		} else {
			showPopup = true;
			curPopupIndex = index;
		}
		requestLayout();
	}
}
