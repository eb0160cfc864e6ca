/*
 * Shows tutorial screens one at a time inside a root FrameLayout. Each show method inflates a
 * layout, replaces every child of the root with it, and plays the show_in animation. The main
 * tutorial moves from page 0 to 1 to 2 on taps. Page 2 opens an email panel whose skip or done
 * button slides it out and then shows page 3, and a tap there ends the tutorial. The radar
 * tutorial has two pages and the detail tutorial one. Each final tap empties the root and clears
 * its own flag in MyApplication.
 */
package com.prirator.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirator.app.MyApplication;
import com.prirator.app.R;

public class TutorialViews {
	/**
	 * The page argument indexes this array, so only 0..3 are valid.
	 */
	private static final int[] LayoutResId = new int[] { R.layout.tutorial_1, R.layout.tutorial_2, R.layout.tutorial_3, R.layout.tutorial_4 };
	private static final int[] RadarResId = new int[] { R.layout.tutorial_radar_1, R.layout.tutorial_radar_2 };
	
	private Context mContext;
	private FrameLayout mRootLayout;
	private LayoutInflater mInflater;
	
	public TutorialViews(Context context, FrameLayout rootLayout, LayoutInflater inflater) {
		mContext = context;
		mRootLayout = rootLayout;
		mInflater = inflater;
	}
	
	public void showTutorial(final int page) {
		final View view = mInflater.inflate(LayoutResId[page], null);
		mRootLayout.removeAllViews();
		mRootLayout.addView(view);
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.show_in);
		view.startAnimation(anim);
		
		// Pages 0 and 1 advance when R.id.layout is tapped. Page 2 sets no tap handler there and
		// moves on only through the email panel.
		if(page == 0 || page == 1) {
			view.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTutorial(page + 1);
				}
			});
		}
		else if(page == 2) {
			showEmailView(view);
		}
		else {
			// Any other page, in practice 3, ends the main tutorial.
			view.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mRootLayout.removeAllViews();
					MyApplication.setShowMainTutorial(false);
				}
			});
		}
	}
	
	public void showDetailTutorial() {
		View view = mInflater.inflate(R.layout.tutorial_detail, null);
		
		// Both fonts are loaded from assets again on every call.
		Typeface stateFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/GOTHICB.TTF");
		Typeface textFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/GOTHIC.TTF");
		
		((TextView)view.findViewById(R.id.distance_state)).setTypeface(stateFont);
		((TextView)view.findViewById(R.id.email_state)).setTypeface(stateFont);
		((TextView)view.findViewById(R.id.distance_text)).setTypeface(textFont);
		((TextView)view.findViewById(R.id.email_text)).setTypeface(textFont);
		
		mRootLayout.removeAllViews();
		mRootLayout.addView(view);
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.show_in);
		view.startAnimation(anim);

		view.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRootLayout.removeAllViews();
				MyApplication.setShowDetailTutorial(false);
			}
		});

	}

	public void showRadarTutorial(final int page) {
		final View view = mInflater.inflate(RadarResId[page], null);
		mRootLayout.removeAllViews();
		mRootLayout.addView(view);
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.show_in);
		view.startAnimation(anim);
		
		// Page 0 leads to page 1, and any other index finishes the radar tutorial.
		if(page == 0) {
			view.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showRadarTutorial(1);
				}
			});
		}
		else {
			view.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mRootLayout.removeAllViews();
					MyApplication.setShowRadarTutorial(false);
				}
			});
		}
	}
	
	private void showEmailView(View view) {
		final View emailView = view.findViewById(R.id.email_view);
		final EditText editText = (EditText) emailView.findViewById(R.id.edit_1);
		// The field is prefilled with the stored email.
		editText.setText(MyApplication.getEmail());
	
		emailView.findViewById(R.id.button_pass).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissEmailView(emailView);
			}
		});
		
		emailView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is stored as typed, even when empty, and this code does not check it.
				String email = editText.getText().toString();
				MyApplication.setEmail(email);
				dismissEmailView(emailView);
			}
		});
		
		
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
		emailView.startAnimation(anim);
	}
	
	private void dismissEmailView(View emailView) {
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
		emailView.startAnimation(anim);
		// The listener is attached on the same thread before any frame runs the animation, so
		// onAnimationEnd still fires.
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) { 
				// This replaces the whole current page, including the email panel, with the last
				// page.
				showTutorial(3);
			}
		});
	}
}
