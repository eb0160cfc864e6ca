/*
 * A scan and connect dialog whose content is chosen by a state constant. The four contents are a
 * spinning scan view that lists found devices, a found notice that closes itself, a not-found
 * screen, and a connect screen with a CircleProgress gauge. Instances are made only through
 * showDialog, which first dismisses the previous dialog held in a static field, so only one of
 * them is shown at a time. Scan results come in through addDevice and updateRssiImage. Connect
 * stages come in through setStateProgress, which animates the gauge toward the PROGRESS_* values,
 * and the end points it reaches change the status text.
 */
package com.prirator.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prirator.app.BaseFragment;
import com.prirator.app.R;
import com.prirator.app.TroubleshootFragment;
import com.prirator.tools.BleMainWorker;
import com.prirator.tools.ML;
import com.prirator.tools.TinyFormula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDeviceDialog extends Dialog {
	
	private static final String TAG = "ScanDeviceDialog";

	public static final int STATE_PROGRESS 	  = 0;
	public static final int STATE_FOUND 	  = 1;
	public static final int STATE_NOT_FOUND   = 2;
	public static final int STATE_CONNECTING  = 3;
	/**
	 * Stage targets for the connect gauge, passed in through setStateProgress. PROGRESS_BONDED and
	 * PROGRESS_READLLS are both 100, so reaching either one fires the last end point.
	 */
	public static final int PROGRESS_START =  20;
	public static final int PROGRESS_CONNECT =40;
	
	public static final int PROGRESS_READY = 60;
	public static final int PROGRESS_BONDING = 80; 
	public static final int PROGRESS_BONDED = 100;
	public static final int PROGRESS_READLLS = 100;
	
	
	private float maxHeight;
	private int curProgress = 0;	
	private boolean alreadySetHeight = false;
	private LayoutInflater mInflater;
	private LinearLayout linearLayout;
	private ScrollView scrollView;
	/**
	 * These static fields are shared by all instances. showDialog sets mActivity and mDialog, the
	 * most recent connecting dialog sets mProgress, and setScanCancelListener sets mListener.
	 */
	private static Activity mActivity;
	private static Dialog mDialog;
	private static View.OnClickListener mListener;
	private static CircleProgress mProgress;
	private ArrayList<String> addressList = new ArrayList<String>();
	private HashMap<String,ImageView> rssiViewMap = new HashMap<String, ImageView>();
	
	private ScanDeviceDialog(Activity context, int state) {
		super(context, R.style.CustomDialog);
		// The back key can't dismiss the dialog, so each state gives its own button for closing
		// it.
		setCancelable(false);
		
		mInflater = LayoutInflater.from(context);
		maxHeight = context.getResources().getDimension(R.dimen.dialog_scan_max_height);
		
		switch (state) {
		case STATE_PROGRESS:
			showSpinningProgress(context, null);
			break;
		case STATE_FOUND:
			setContentView(R.layout.dialog_found);
			// TimerTask runs on the Timer's own thread, not the UI thread. A tap on the button
			// closes the dialog at once and ends the timer.
			final Timer t=new Timer();
			findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {@Override
			public void onClick(View v) {t.cancel(); dismiss();}});
			// close automatically after two seconds
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					t.cancel();
					dismiss();
		        }
			}, 2000l);
			break;
		case STATE_NOT_FOUND:
			setContentView(R.layout.dialog_connect_error);
			findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {@Override
			public void onClick(View v) {dismiss();}});
			findViewById(R.id.button_2).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// Opens the troubleshooting screen through BaseFragment.ChangeFragment before
					// closing.
					BaseFragment.ChangeFragment(context, new TroubleshootFragment(), true, null);
					dismiss();
				}
			});
			break;
		case STATE_CONNECTING:
			showConnectingProgress();
			break;
		}
	}

	
	private void showSpinningProgress(Context context, String statusMsg) {
		setContentView(R.layout.dialog_scan_device);
		
		ImageView contentImg = (ImageView) findViewById(R.id.image_1);
		if(statusMsg!=null){
			TextView textView = (TextView) findViewById(R.id.text_1);
			textView.setText(statusMsg);
		}
		contentImg.setAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_scan));
		findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared cancel listener runs first, then the scan stops and the dialog
				// closes.
				if (mListener!=null)
					mListener.onClick(v);
				BleMainWorker.StopLeScan();
				dismiss();
			}
		});
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		linearLayout = (LinearLayout) findViewById(R.id.layout);
		
		// The list and its title stay hidden until addDevice brings in the first device.
		scrollView.setVisibility(View.GONE);
		findViewById(R.id.text_title).setVisibility(View.GONE);
	}

	
	
   private void showConnectingProgress(){
   	setContentView(R.layout.dialog_connecting);
   	
   	findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BleMainWorker.CancelFirstConnect();
				dismiss();		
			}
		});
   	
    mProgress = (CircleProgress)findViewById(R.id.circleProgress);
    final TextView mTextView = (TextView)findViewById(R.id.text_1);
    final TextView mStateText = (TextView)findViewById(R.id.text_state);
    
 	// The points must stay ascending because CircleProgress checks only the first one. Reaching 60
 	// shows the pairing text, and reaching 100 shows the testing text and turns text_1 green.
 	ArrayList<Integer> points = new ArrayList<Integer>();
 	points.add(PROGRESS_READY);
 	points.add(PROGRESS_READLLS);
 	mProgress.setOnProgressEndListener(new CircleProgress.OnProgressEndListener() {
			@Override
			public void onProgressEnd(int endProgress) {
				if(endProgress == PROGRESS_READY) {
					mStateText.setText(R.string.pairing);
				}else if (endProgress == PROGRESS_READLLS) {
					mStateText.setText(R.string.testing);
					// The color is read through the static mActivity, which showDialog sets before
					// it constructs the dialog.
					mTextView.setTextColor(mActivity.getResources().getColor(R.color.text_connect_green));
				}
			}
	},points);
   }
	
	public void addDevice(final String address) {
		// Duplicate addresses are ignored, so repeated scan results for one device add a single
		// row. This works only on a dialog built in STATE_PROGRESS, since scrollView and
		// linearLayout are set only there.
		if (!addressList.contains(address)) {
			addressList.add(address);
			ML.e(TAG, "add device: "+address);

			if (scrollView.getVisibility() == View.GONE){
				scrollView.setVisibility(View.VISIBLE);
				findViewById(R.id.text_title).setVisibility(View.VISIBLE);
			}			
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 5, 0, 5);
			View tfview = mInflater.inflate(R.layout.dialog_scan_list_item, null);
			
			ImageView rssiImage = (ImageView) tfview.findViewById(R.id.image_1);
			rssiViewMap.put(address, rssiImage);
			
			tfview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ML.e(TAG, "tryFirstConnect: "+address);
					BleMainWorker.StopLeScan();
					// A tap stops scanning and replaces this dialog with a connecting one
					// (showDialog dismisses this one), then starts the connection.
					ScanDeviceDialog.showDialog(mActivity, ScanDeviceDialog.STATE_CONNECTING);
					BleMainWorker.TryFirstConnect(address);
				}
			});
			linearLayout.addView(tfview, params);
			
			// The measured height comes from the last layout pass, not from the row just added.
			// The first time it exceeds maxHeight, the scroll view is fixed at that height once,
			// and later rows scroll inside it.
			int height = scrollView.getMeasuredHeight();
			if(height>maxHeight && !alreadySetHeight){
				alreadySetHeight = true;
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
				scrollView.setLayoutParams(params2);
			}
		}	
	}

	public void updateRssiImage(final String address,int rssi) {
		ImageView rssiImage = rssiViewMap.get(address);
		// Addresses that were never added are ignored.
		if (rssiImage!=null)
			TinyFormula.setSignalImageNew(rssi, rssiImage);
	}
   
	
	public void setStateProgress(int progress) {
		// Because mProgress is static, this drives the gauge of the most recently built connecting
		// dialog, and it stays null until one has been built.
		if (mProgress!=null) {
			mProgress.setProgressTo(progress);
		}
	}

	
	public static ScanDeviceDialog showDialog(Activity context, int state) {
		mActivity = context;
		if (mDialog!=null)
			mDialog.dismiss();
		ScanDeviceDialog dialog = new ScanDeviceDialog(context, state);
		// A BadTokenException, for example when the activity's window is gone, is swallowed, and
		// the dialog is still stored and returned.
		try {dialog.show();}
		catch (WindowManager.BadTokenException e) {}
		mDialog = dialog;
		
		return dialog;
	}

	public static void setScanCancelListener(View.OnClickListener listener) {
		mListener = listener;
	}
	
}
