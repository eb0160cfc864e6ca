/*
 * Static helpers that build and show alerts. Most of them reuse the custom_dialog_2 layout,
 * swapping its image and title text and hiding or filling its content line. The disconnect,
 * look-for and out-of-range alerts are raised as system-level windows that turn the screen on and
 * start a ringtone, and the ringtone stops when the dialog is dismissed. Two static fields keep
 * the look-for and out-of-range dialogs, so repeated calls toggle or skip instead of stacking.
 * AlertDialog builders cover the update, unsupported-device and Bluetooth-off prompts.
 */
package com.prirator.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prirator.app.R;
import com.prirator.app.ShareActivity;
import com.prirator.tools.Ringer;

public class CustomDialog {
	public static final int TYPE_DISCONNECT = 3;
	public static final int TYPE_DISCONNECT_NO_GPS = 4;
	public static final int TYPE_NO_HISTORY = 8;
	private static Dialog lookforDialog;
	private static Dialog outofrangeDialog;

	/**
	 * The type picks the variant. An unknown type returns a dialog that was created but never
	 * shown. The name is put before the title text only for the two disconnect types.
	 */
	public static Dialog showDialog(Context context, int type,String name) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);

		switch (type) {
		case TYPE_DISCONNECT:
			// The window type has to be set before show(). The ringtone starts here, while the
			// dialog is still being built.
			setWindowType(dialog);
			setSystemRingtone(context, dialog);

			dialog.setContentView(R.layout.custom_dialog_2);
			dialog.findViewById(R.id.image).setBackgroundResource(R.drawable.tf_missing_icon);
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(name+" "+context.getString(R.string.missed));
			TextView content = (TextView) dialog.findViewById(R.id.content);
			content.setVisibility(View.GONE);

			dialog.findViewById(R.id.button_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialog.show();
			break;
		// The no-history alert is an ordinary in-app dialog, with no system window and no
		// ringtone.
		case TYPE_NO_HISTORY:
			dialog.setContentView(R.layout.custom_dialog_2);
			dialog.findViewById(R.id.image).setBackgroundResource(R.drawable.nohistory);
			TextView noHistoryTitle = (TextView) dialog.findViewById(R.id.title);
			noHistoryTitle.setText(context.getString(R.string.no_history));
			TextView noHistoryContent = (TextView) dialog.findViewById(R.id.content);
			noHistoryContent.setVisibility(View.GONE);

			dialog.findViewById(R.id.button_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialog.show();
			break;
		case TYPE_DISCONNECT_NO_GPS:
			setWindowType(dialog);
			setSystemRingtone(context, dialog);

			dialog.setContentView(R.layout.custom_dialog_2);
			dialog.findViewById(R.id.image).setBackgroundResource(R.drawable.tf_missing_icon);
			TextView noGpsTitle = (TextView) dialog.findViewById(R.id.title);
			noGpsTitle.setText(name+" "+context.getString(R.string.missed));
			TextView noGpsContent = (TextView) dialog.findViewById(R.id.content);
			// Unlike the plain disconnect alert, the content line stays visible and carries the
			// no-GPS notice.
			noGpsContent.setText(R.string.no_gps);

			dialog.findViewById(R.id.button_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialog.show();
			break;
		}

		return dialog;
	}

	/**
	 * For types that don't use the name, such as TYPE_NO_HISTORY.
	 */
	public static Dialog showDialog(Context context, int type) {
		return showDialog(context, type, "");
	}
	
	public static void showLookforDialog(Context context,String name){
		// Works as a toggle. A call while the look-for dialog is showing dismisses it, which stops
		// the ring, and clears the field; otherwise a new dialog is built and shown. Closing it
		// with the button leaves the field set to a dialog that is no longer showing, so the next
		// call builds a fresh one.
		if(lookforDialog!=null&&lookforDialog.isShowing()){
			lookforDialog.dismiss();
			lookforDialog = null;
		}else{
			lookforDialog = new Dialog(context, R.style.CustomDialog);
			
			setWindowType(lookforDialog);
			setSystemRingtone(context, lookforDialog);
			lookforDialog.setContentView(R.layout.custom_dialog_2);
			lookforDialog.findViewById(R.id.image).setBackgroundResource(R.drawable.lookfor);
			TextView title = (TextView) lookforDialog.findViewById(R.id.title);
			title.setText(name+" "+context.getString(R.string.looking_for));

			lookforDialog.findViewById(R.id.button_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							lookforDialog.dismiss();
						}
					});

			lookforDialog.show();
		}
	}
	
	public static void showOutOfRangeDialog(Context context,String name){
		// The out-of-range dialog is created once and then reused, bound to the Context of that
		// first call. While it is showing, further calls do nothing, so repeated alerts neither
		// stack nor restart the ring.
		if(outofrangeDialog==null)
			outofrangeDialog = new Dialog(context, R.style.CustomDialog);
		if(!outofrangeDialog.isShowing()){

			setWindowType(outofrangeDialog);
			setSystemRingtone(context, outofrangeDialog);

			// The content view and the button listener are applied again on every show, because
			// the same dialog object outlives each call.
			outofrangeDialog.setContentView(R.layout.custom_dialog_2);
			outofrangeDialog.findViewById(R.id.image).setBackgroundResource(R.drawable.tf_missing_icon);
			TextView title = (TextView) outofrangeDialog.findViewById(R.id.title);
			title.setText(name+" "+context.getString(R.string.out_of_range));
			TextView content = (TextView) outofrangeDialog.findViewById(R.id.content);
			content.setVisibility(View.GONE);

			outofrangeDialog.findViewById(R.id.button_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							outofrangeDialog.dismiss();
						}
					});

			outofrangeDialog.show();
		}
	}
	
	public static void showReconnectDialog(Context context,String name){
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);

		setWindowType(dialog);
		// Plays R.raw.dindon through Ringer.dindon instead of calling setSystemRingtone, so no
		// dismiss listener is attached here.
		final Ringer ringer = new Ringer(context,R.raw.dindon);
		ringer.dindon();
		
		dialog.setContentView(R.layout.custom_dialog_2);
		dialog.findViewById(R.id.image).setBackgroundResource(R.drawable.tf_missing_icon);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(name+" "+context.getString(R.string.isReconnected));
		TextView content = (TextView) dialog.findViewById(R.id.content);
		content.setVisibility(View.GONE);

		dialog.findViewById(R.id.button_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.show();
		
	}
	
	private static void setWindowType(Dialog dialog){
		// TYPE_SYSTEM_ERROR lets the dialog appear above other apps without an activity window,
		// and FLAG_TURN_SCREEN_ON wakes the display when it shows. Callers apply this before
		// show().
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	private static void setSystemRingtone(Context context,Dialog dialog){
		final Ringer ringer = new Ringer(context);
		ringer.ring();
		// This replaces any earlier dismiss listener on the dialog. The ring stops on every
		// dismissal path, whether by the button or by the toggle in showLookforDialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ringer.stop();
			}
		});
	}
	
	public static void showUpdateAppDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
        .setTitle(R.string.alert_version_1)
        .setMessage(R.string.alert_version_2)
        .setPositiveButton(R.string.alert_version_3, new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String appName = activity.getPackageName();
		        // Tries the store app's market: URI first. If no activity handles it, it falls
		        // back to the web store page for the same package name.
		        try{
		        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName)));
		        }catch(ActivityNotFoundException anfe){
		            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appName)));
		        }
			}})
		.setNegativeButton(R.string.cancel, new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel sends the user to the home screen instead of only closing the dialog.
				// Because the dialog can't be cancelled, back can't close it, and the user must
				// pick one of the two buttons.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				activity.startActivity(intent);
			}})
		.setCancelable(false)
		.show();
	}
	
	public static void showDeviceNotSupportDialog(final Context context,final String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.alert_version_1)
    	       .setMessage(msg)
    	       .setNegativeButton(R.string.exit, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exit kills the app's own process at once.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
    	       })
    	       .setCancelable(false);
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	// The message view exists only after show(), so this lookup has to follow dialog.show().
    	TextView textView = (TextView) dialog.findViewById(android.R.id.message);
    	textView.setAutoLinkMask(Linkify.ALL);
    	// The mask applies to text set after it, so the message is set again.
    	textView.setText(msg);
    	textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public static void showBluetoothCloseDialog(Context context,final Runnable run){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
     	builder.setTitle(R.string.alert_version_1)
     	       .setMessage(R.string.bluetooth_close)
     	       .setNegativeButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						run.run();
					}
     	       })
     	       .setCancelable(false);
     	
     	AlertDialog dialog = builder.create();
     	// Raised as a system window so it can appear outside the app's activities. The button
     	// dismisses the dialog first and then runs the Runnable.
     	setWindowType(dialog);
     	dialog.show();   
	}
	
	public static void showFbUnlockDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		dialog.setContentView(R.layout.dialog_fb_unlock);
		dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Share dismisses the dialog, then starts ShareActivity from the given context.
		dialog.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent i = new Intent(context, ShareActivity.class);
				context.startActivity(i);
			}
		});

		dialog.show();
	}
}
