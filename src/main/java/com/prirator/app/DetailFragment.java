/*
 * Shows and edits one tracker record, loaded by the address passed in the fragment arguments.
 * onCreateView fetches the PriraTor row. It wires the activity's action bar buttons, the detail
 * buttons and a settings popup to the single onClick dispatcher, then paints the current distance
 * and email states. The distance and email toggles write back through the record and repaint from
 * the distanceIndex and isEmailAlarm fields, which mirror the stored values. Other buttons hand
 * the address to further screens via changeFragment, call BleMainWorker, or delete the record
 * after a confirmation dialog.
 */
package com.prirator.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellalix.widget.BitmapTool;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.BleMainWorker;
import com.prirator.tools.Icon;
import com.prirator.view.TutorialViews;
import com.prirator.widget.CustomDialog;

public class DetailFragment extends BaseFragment implements View.OnClickListener{
	private final static String TAG = "DetailFragment";
	
	private View detailView;
	/**
	 * Indexed by distanceIndex in step with DistanceString: position 0 is the off state and 1 to 3
	 * are near, mid and far. Both arrays need four entries to match the modulo 4 in onDistance.
	 */
	private final static int DistanceIcons[] = {R.drawable.detail_distance_off,
													R.drawable.detail_distance_icon_near,
													R.drawable.detail_distance_icon_mid,
													R.drawable.detail_distance_icon_far};
	private final static int DistanceString[] = {R.string.off,R.string.near,R.string.mid,R.string.far};
	
	private PriraTor mPriraTor;
	private ImageView photoImage;
	private ImageView distanceIcon;
	private ImageView emailIcon;
	private TextView historyText;
	private TextView distanceText;
	private TextView emailText;
	private TextView distanceState;
	private TextView emailState;
	
	/**
	 * Green marks an active setting and gray an off one, in both updateDistanceButton and
	 * updateEmailButton.
	 */
	private int greenColor;
	private int grayColor;
	
	/**
	 * Mirror of the record's DISTANCE field as a value from 0 to 3, kept in memory so a toggle
	 * needs no re-read.
	 */
	private int distanceIndex;
	/**
	 * Mirror of EMAIL_SEND, true only when the stored value is exactly "on".
	 */
	private boolean isEmailAlarm;
	
	private PopupWindow mPopupWindow;
	
	@Override
	public void onCreate(Bundle savedInstanceSate){
		super.onCreate(savedInstanceSate);
		
		// Colors are resolved here, before onCreateView, because setDefaultState needs them while
		// building the view.
		grayColor = getResources().getColor(R.color.text_detail_gray);
		greenColor = getResources().getColor(R.color.text_detail_green);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceSate){
		detailView = inflater.inflate(R.layout.fragment_detail, container, false);
		
		// The caller must supply the address under EXTRAS_ADDRESS, since it is the lookup key for
		// the record.
		String address = getArguments().getString("EXTRAS_ADDRESS");
		 
     	mPriraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(address);
     	// With no matching row the fragment returns no view and none of the setup below runs, so
     	// the view fields stay null.
     	if (mPriraTor == null) {
     		return null;
     	}
		
		// Order matters: the view fields must be found before setDefaultState writes fonts, icons
		// and text into them.
		initActionBar();
		getViewComponent(detailView);
		setOnClickListener(detailView);
		setDefaultState();
		
		// The popup holds the edit and delete buttons, and the right action bar button opens and
		// closes it in onClick.
		View popupView= inflater.inflate(R.layout.popup_detail, null);
		mPopupWindow = new PopupWindow(popupView);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.detail_setting_bg));
		mPopupWindow.setTouchable(true);
		// Focusable together with outside-touchable lets a tap outside the window close it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setWidth((int)getResources().getDimension(R.dimen.popup_window_width));
		mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		popupView.findViewById(R.id.button_edit).setOnClickListener(this);
		popupView.findViewById(R.id.button_delete).setOnClickListener(this);
		
		// The tutorial overlay is drawn into the activity's tutorial_container, not into this
		// fragment's view.
		if (MyApplication.showDetailTutorial()) {
			FrameLayout rootLayout = (FrameLayout)getActivity().findViewById(R.id.tutorial_container);
			TutorialViews tutorialViews  = new TutorialViews(getActivity(), rootLayout, inflater);
			tutorialViews.showDetailTutorial();
		}
		
		return detailView;
	}
	
	/**
	 * The title and both buttons belong to the activity, so this screen re-labels them and points
	 * their clicks at this fragment's onClick.
	 */
	private void initActionBar(){
		((TextView)getActivity().findViewById(R.id.text_title)).setText(mPriraTor.getNAME());
		getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.button_right).setVisibility(View.VISIBLE);
		
		getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_back);
		getActivity().findViewById(R.id.button_right).setBackgroundResource(R.drawable.selector_detail_setting);
		
		getActivity().findViewById(R.id.button_left).setOnClickListener(this);
		getActivity().findViewById(R.id.button_right).setOnClickListener(this);
	}
	
	private void getViewComponent(View v){
		photoImage = (ImageView)v.findViewById(R.id.photo_image);
		distanceIcon = (ImageView)v.findViewById(R.id.distance_icon);
		emailIcon = (ImageView) v.findViewById(R.id.email_icon);
		historyText = (TextView)v.findViewById(R.id.history_text);
		distanceText = (TextView)v.findViewById(R.id.distance_text);
		emailText = (TextView)v.findViewById(R.id.email_text);
		distanceState = (TextView) v.findViewById(R.id.distance_state);
		emailState = (TextView)v.findViewById(R.id.email_state);
	}
	
	private void setOnClickListener(View v){
		v.findViewById(R.id.photo_image).setOnClickListener(this);
		v.findViewById(R.id.find_it_button).setOnClickListener(this);
		v.findViewById(R.id.history_button).setOnClickListener(this);
		v.findViewById(R.id.alert_button).setOnClickListener(this);
		v.findViewById(R.id.delay_button).setOnClickListener(this);
		v.findViewById(R.id.distance_button).setOnClickListener(this);
		v.findViewById(R.id.email_button).setOnClickListener(this);
	}
	
	private void setDefaultState(){
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),"fonts/GOTHICB.TTF");
		Typeface face2 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/GOTHIC.TTF");
		
		historyText.setTypeface(face);
		distanceState.setTypeface(face);
		emailState.setTypeface(face);
		distanceText.setTypeface(face2);
		emailText.setTypeface(face2);
		
		try {
			// A non-numeric DISTANCE leaves distanceIndex unchanged, which is 0 (off) on a fresh
			// fragment.
			distanceIndex = Integer.parseInt(mPriraTor.getDISTANCE());
		} catch (NumberFormatException e) {}
		isEmailAlarm = mPriraTor.getEMAIL_SEND().equals("on") ? true : false;
		
		updateDistanceButton();
		updateEmailButton();
		
		// IMAGE holds either a number, used as an index into Icon.DefaultResIds, or a file path.
		// For example "2" picks the third preset icon, while a path fails parseInt and is decoded
		// from the file by BitmapTool.
		String image = mPriraTor.getIMAGE();
		try {
			int index = Integer.parseInt(image);
			photoImage.setImageResource(Icon.DefaultResIds[index]);
		} catch (NumberFormatException e) {
			Bitmap bitmap = BitmapTool.decodeSampledBitmapFromFile(image, 600);
			photoImage.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Icon and label come straight from the index. For example, index 2 shows the mid icon and the
	 * mid string, both in green, while index 0 turns the label and text gray.
	 */
	private void updateDistanceButton() {
    	distanceIcon.setImageResource(DistanceIcons[distanceIndex]);
    	distanceState.setText(getString(DistanceString[distanceIndex]));
    	
    	if (distanceIndex == 0) {
    		distanceText.setTextColor(grayColor);
    		distanceState.setTextColor(grayColor);
    	} else {
    		distanceText.setTextColor(greenColor);
    		distanceState.setTextColor(greenColor);
    	}
	}
	
	/**
	 * Same pattern as the distance button, driven only by isEmailAlarm.
	 */
	private void updateEmailButton() {
		if (isEmailAlarm) {
			emailIcon.setImageResource(R.drawable.detail_email_on);
			emailState.setText(R.string.on);
			emailText.setTextColor(greenColor);
			emailState.setTextColor(greenColor);
		} else {
			emailIcon.setImageResource(R.drawable.detail_email_off);
			emailState.setText(R.string.off);
			emailText.setTextColor(grayColor);
			emailState.setTextColor(grayColor);
		}
	}
    
	@Override
	public void onClick(View v){
		// Every clickable view here shares this one listener, so dispatch is by view id: action
		// bar buttons, detail buttons, and the popup's edit and delete.
		switch (v.getId()){
			case R.id.button_left:
				onBackPress();
				break;
			case R.id.button_right:
				// The right action bar button toggles the settings popup.
				if(mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				else{
					// The popup drops below the tapped button, pushed down by the
					// popup_window_margin_top dimension.
					int offsetY = (int)getResources().getDimension(R.dimen.popup_window_margin_top);
					mPopupWindow.showAsDropDown(v, 0, offsetY);
				}
				break;
			case R.id.photo_image:
				onEditClick();
				break;
			case R.id.find_it_button:
				onFindIt(v);
				break;
			case R.id.history_button:
				onHistory();
				break;
			case R.id.alert_button:
				goAlarmSetting();
				break;
			case R.id.delay_button:
				goDelaySetting();
				break;
			case R.id.distance_button:
				onDistance();
				break;
			case R.id.email_button:
				onEmail();
				break;
			case R.id.button_edit:
				// The popup is closed before moving to the edit screen.
				mPopupWindow.dismiss();
				onEditClick();
				break;
			case R.id.button_delete:
				mPopupWindow.dismiss();
				
				// The confirmation dialog names the record that will be removed.
				final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
				dialog.setContentView(R.layout.custom_dialog);
				
				((TextView)dialog.findViewById(R.id.text_1)).setText(mPriraTor.getNAME() + " " + getString(R.string.will_be_remove)); 
				
				dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// remove the device, then its database record
						BleMainWorker.RemoveDevice(mPriraTor.getADDRESS());

						FinderDBTool dbTool = FinderDBTool.getInstance(getActivity());
						dbTool.deleteFromId(mPriraTor.getKEY_ID());
						// onBackPress leaves this screen, whose record no longer exists.
						onBackPress();
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
		}
	}
	
	public void onEditClick(){
		changeFragment(new EditFragment(), true, mPriraTor.getADDRESS());
	}
	
	public void onFindIt(View v){
		// Asks BleMainWorker to alert the device at this record's address.
		BleMainWorker.sendImmediateAlert(mPriraTor.getADDRESS(), true);
	}
	
	public void onHistory(){
		// The row is re-read because LOST_TIME may have been written after this fragment loaded
		// it. The cached mPriraTor is replaced.
		mPriraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(mPriraTor.getADDRESS());
		// An empty LOST_TIME leaves HistoryFragment nothing to show, so a dialog is shown instead.
		if (mPriraTor.getLOST_TIME().equals("")) {
			CustomDialog.showDialog(getActivity(), 8);
		} else {
			changeFragment(new HistoryFragment(), true, mPriraTor.getADDRESS());
		}
	}

	private void goAlarmSetting() {
		changeFragment(new AlarmSettingFragment(), true, mPriraTor.getADDRESS());
	}
	
	private void goDelaySetting(){
		changeFragment(new DelaySettingFragment(), true, mPriraTor.getADDRESS());
	}
	
	public void onDistance(){
		// Cycles 0, 1, 2, 3 and back to 0, so from far (3) the next tap wraps to off (0). The
		// value is stored as its decimal string, which setDefaultState parses back.
		distanceIndex = (distanceIndex + 1) % 4;
		mPriraTor.writeDistance(getActivity(), "" + distanceIndex);
		
		updateDistanceButton();
	}
	
	public void onEmail(){
		// The toggle is persisted as "on" or "off", the same strings setDefaultState compares
		// against.
		isEmailAlarm = isEmailAlarm ? false : true;
		String email_send = isEmailAlarm ? "on" : "off";
		mPriraTor.writeEmailSend(getActivity(), email_send);
		
		updateEmailButton();
		
		// Switching email on without a saved address asks for one; switching it off never shows
		// the dialog.
		if (isEmailAlarm && MyApplication.getEmail().equals("")) {
			final Dialog emailDialog = new Dialog(getActivity(), R.style.CustomDialog);
			emailDialog.setContentView(R.layout.dialog_enter_email);

			final EditText editText = (EditText) emailDialog.findViewById(R.id.edit_1);
			emailDialog.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calling onEmail again flips the alarm back off and persists that. Since the
					// alarm is then off, no second dialog opens.
					onEmail();
					emailDialog.dismiss();
				}
			});

			emailDialog.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = editText.getText().toString();
					MyApplication.setEmail(email);
					// An empty entry is still saved, but the alarm is turned back off, so email
					// stays on only with a non-empty address.
					if (email.equals("")) {
						onEmail();
					}
					emailDialog.dismiss();
				}
			});

			emailDialog.show();
		}
	}
}
