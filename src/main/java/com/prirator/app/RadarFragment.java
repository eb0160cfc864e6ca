/*
 * Shows the stored finders as items on a radar view and keeps those items current from broadcasts
 * that carry RSSI, connection state and battery level. onCreate loads the per-address
 * show-on-radar flags and the indoor/outdoor mode from shared preferences. onCreateView then
 * builds the radar through refreshSensorList, which fills allAddressList and finderViewMap from
 * the finder database, and the broadcast receiver finds radar items by address in finderViewMap.
 * The left action-bar button opens a list popup whose rows toggle radar visibility and link
 * enabling for each address, plus a master switch over all of them; the right button opens a mode
 * picker that stores the chosen mode. Closing the left popup rebuilds the radar, so visibility
 * changes show up at that point.
 */
package com.prirator.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.BleMainService;
import com.prirator.tools.BleMainWorker;
import com.prirator.tools.Icon;
import com.prirator.tools.ML;
import com.prirator.tools.TinyFormula;
import com.prirator.view.RadarItemViewGroup;
import com.prirator.view.RadarItemViewGroup.OnPopupClickListener;
import com.prirator.view.RadarLayoutNew;
import com.prirator.view.TutorialViews;
import com.prirator.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RadarFragment extends BaseFragment implements OnClickListener,OnPopupClickListener {
	
	/**
	 * Static, so the value is shared across instances. It is loaded in onCreate and changed by
	 * writeCurMode, and holds MODE_OUTDOOR or MODE_INDOOR.
	 */
	public static int curMode;

	private View radarView;
	
	private RadarLayoutNew radarLayout;
	
	private SwitchButton popupSwitch;
	private RadarListAdapter radarListAdapter;
	/**
	 * State of the master switch in the list popup. checkIsAllOn sets it and each click on that
	 * switch flips it.
	 */
	private boolean isAllOn;
	
	public static final int MODE_OUTDOOR=0;
	public static final int MODE_INDOOR=1;
	
	private static final String KEY_MODE="RadarMode";	
	
	private PopupWindow mPopupWindowLeft;
	private PopupWindow mPopupWindowRight;
	
	/**
	 * Maps an address to its radar item, for shown addresses only. refreshSensorList rebuilds it,
	 * and the receiver ignores any address that has no entry here.
	 */
	private HashMap<String, RadarItemViewGroup> finderViewMap;

    private static final String PREF_SHOW_ON_RADAR = "ShowOnRadar";
    
    private static final String PREF_RADAR = "RadarFragment";


    
    /**
     * Maps each finder address to whether it appears on the radar. An address with no entry counts
     * as shown.
     */
    static HashMap<String,Boolean> mShowOnRadar = new HashMap<String,Boolean>();
    
    private String TAG = "RadarFragment";
    
    /**
     * Holds every finder address from the database, in database order. List-popup positions index
     * into it, and the master switch walks it.
     */
    private ArrayList<String> allAddressList = new ArrayList<String>();


	private TextView debugView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_SHOW_ON_RADAR, Context.MODE_PRIVATE); 
        // Every entry of this preference file is later read as a Boolean keyed by finder address.
        mShowOnRadar =  (HashMap<String, Boolean>) settings.getAll();
 
        SharedPreferences radarSettings = getActivity().getSharedPreferences(PREF_RADAR, Context.MODE_PRIVATE);
        // The mode falls back to outdoor when none has been stored yet.
        curMode=radarSettings.getInt(KEY_MODE, MODE_OUTDOOR);
        
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       radarView=inflater.inflate(R.layout.fragment_radar, container, false);
       
       debugView = (TextView)radarView.findViewById(R.id.debug_console);
 
       if(debugView!=null)
       {
    	   // Only this console view is hidden here. Each radar item still gets its own debug text
    	   // in updateFinderView.
    	   debugView.setVisibility(View.INVISIBLE);
       }
       
       // The map must exist before refreshSensorList, which clears it and then fills it. Until
       // this runs the field is null.
       finderViewMap = new HashMap<String, RadarItemViewGroup>();
       
       initActionBar();
       
		initRadarLayout(radarView);
		
		// This call must come after initRadarLayout, because it calls radarLayout.removeAllViews.
		// It must also come before initPopupWindowLeft, because checkIsAllOn reads the
		// allAddressList it fills to set the master switch's first position.
		refreshSensorList();
	      
	    initPopupWindowLeft(inflater);
	    initPopupWindowRight(inflater);
	    // The tutorial goes into the activity's own tutorial container and starts at step 0.
	    if(MyApplication.showRadarTutorial())
        {
            FrameLayout container_all=(FrameLayout) getActivity().findViewById(R.id.tutorial_container);
            TutorialViews tutorialViews = new TutorialViews(getActivity(), container_all, inflater);
        	tutorialViews.showRadarTutorial(0);
        }
		
       return radarView;
    }

    /**
     * Handles three actions and reads the finder address from a string extra. ACTION_REFRESH
     * ignores that address and instead walks every radar item against the service's latest RSSI
     * map; items with no RSSI entry are left unchanged.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra("com.prirator.EXTRA_DATA_STRING");
        	
        	ML.d(TAG, "received intent" + action + " " + address);
        	
        	if("com.prirator.ACTION_REFRESH".equals(action))
            {
        		HashMap<String,Integer> rssiMap = BleMainService.getLastRssiMap();
        		
        		for(Map.Entry<String, RadarItemViewGroup> entry:finderViewMap.entrySet())
        		{
        			String viewAddress = entry.getKey();
    				RadarItemViewGroup radarItemViewGroup = entry.getValue();
        			
        			if(rssiMap.containsKey(viewAddress))
    				{
        				int rssi = rssiMap.get(viewAddress);
    					radarItemViewGroup.setCurrRssi(rssi);
    					radarItemViewGroup.updateRssiImage(rssi);
    					// updateFinderView also marks the item connected and moves it to match the
    					// new RSSI.
    					updateFinderView(viewAddress,radarItemViewGroup,rssi);
    				}
        		}
            } 
        	else if("com.prirator.ACTION_STATE".equals(action))
        	{
        		// If the intent has no state extra, the state defaults to 0. Addresses that are
        		// not on the radar are ignored.
        		int state = intent.getIntExtra("com.prirator.EXTRA_DATA_INT", 0);
        		if(finderViewMap.containsKey(address))
        		{
        			RadarItemViewGroup radarItemViewGroup = finderViewMap.get(address);
        			radarItemViewGroup.setState(state);
        		}
        	}
        	else if("com.prirator.ACTION_READ_BATTERY".equals(action))
        	{
        		// If the intent has no value extra, the battery value defaults to 0, and addresses
        		// not on the radar are skipped.
        		int value = intent.getIntExtra("com.prirator.EXTRA_DATA_INT", 0);
        		if(finderViewMap.containsKey(address))
        		{
        			RadarItemViewGroup radarItemViewGroup = finderViewMap.get(address);
        			radarItemViewGroup.updateBatteryImage(value);
        		}
        	}
        }
    };
    
    @Override
	public void onResume() {
		super.onResume();
		// Broadcasts reach this fragment only between this registration and the unregister in
		// onStop.
		getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
    
 
	@Override
	public void onStop() {
		super.onStop();

		getActivity().unregisterReceiver(mGattUpdateReceiver);
	}
    	
	/**
	 * Configures the activity's shared title bar. Both buttons send clicks to this fragment's
	 * onClick, and the right button's icon follows curMode.
	 */
	private void initActionBar() {
		
		TextView text=(TextView) getActivity().findViewById(R.id.text_title);
		text.setText(R.string.radar);
		
	    getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
	    getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_list);
	    getActivity().findViewById(R.id.button_left).setOnClickListener(this);
	    
	    getActivity().findViewById(R.id.button_right).setVisibility(View.VISIBLE);
	    int res = curMode==MODE_INDOOR?R.drawable.selector_radar_indoor:R.drawable.selector_radar_outdoor;
	    getActivity().findViewById(R.id.button_right).setBackgroundResource(res);
	    getActivity().findViewById(R.id.button_right).setOnClickListener(this);
	}
	
	private void initRadarLayout(View v) {
		radarLayout = (RadarLayoutNew) v.findViewById(R.id.radar_layout);
	}
	
	private void initPopupWindowLeft(LayoutInflater inflater) {
		View contentView = inflater.inflate(R.layout.popup_radar_list, null);
		mPopupWindowLeft = new PopupWindow(contentView);
		// Because it is neither focusable nor outside-touchable, this popup does not close on
		// touches outside it. It is closed only through the left button's toggle in onClick.
		mPopupWindowLeft.setBackgroundDrawable(null); 
		
		mPopupWindowLeft.setTouchable(true); 
		mPopupWindowLeft.setFocusable(false);
		mPopupWindowLeft.setOutsideTouchable(false);
		mPopupWindowLeft.setWidth(LayoutParams.MATCH_PARENT); 
		mPopupWindowLeft.setHeight(LayoutParams.MATCH_PARENT); 
		
		popupSwitch = (SwitchButton) contentView.findViewById(R.id.switch_all);
		// checkIsAllOn also sets isAllOn, so the first click flips the state the switch is
		// showing.
		popupSwitch.setDefaultSwitch(checkIsAllOn());
		popupSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: if two of three finders are linked, isAllOn starts true, and this click
				// turns it false and then disables both enabled links.
				isAllOn=!isAllOn;
				popupSwitch.setSwitchOn(isAllOn);
				
				if(isAllOn)
				{
					for(int i=0;i<allAddressList.size();i++)
					{
						String address = allAddressList.get(i);
						// Only addresses whose link state differs from the target are written, so
						// each write is an actual change.
						if(!BleMainService.getLinkEnable(address))
						{
							BleMainService.writeLinkEnable(address,true);
							// Only rows that were rendered have a switch; the rest bind fresh.
							if(radarListAdapter.switchButtons.containsKey(i))
								radarListAdapter.switchButtons.get(i).setSwitchOn(true);
						}
					}
				}
				else
				{
					for(int i=0;i<allAddressList.size();i++)
					{
						String address = allAddressList.get(i);
						if(BleMainService.getLinkEnable(address))
						{
							BleMainService.writeLinkEnable(address,false);
							if(radarListAdapter.switchButtons.containsKey(i))
								radarListAdapter.switchButtons.get(i).setSwitchOn(false);
						}
					}
				}
				
				// Rebinding makes each row's switch, and the link state captured in its click
				// handler, match the new values.
				radarListAdapter.notifyDataSetChanged();
			}
		});
		
		
		radarListAdapter = new RadarListAdapter();
		ListView listView = (ListView) contentView.findViewById(R.id.list);
		listView.setAdapter(radarListAdapter);
	}

	private void initPopupWindowRight(LayoutInflater inflater) {
		View contentView = inflater.inflate(R.layout.popup_radar_right, null);
		
		mPopupWindowRight = new PopupWindow(contentView);
		// This popup has a background and is both focusable and outside-touchable, so a touch
		// outside closes it, unlike the left popup.
		mPopupWindowRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.radar_mode_bg)); 
		
		mPopupWindowRight.setTouchable(true); 
		mPopupWindowRight.setFocusable(true); 
		mPopupWindowRight.setOutsideTouchable(true); 
		mPopupWindowRight.setWidth((int)getResources().getDimension(R.dimen.popup_window_width)); 
		mPopupWindowRight.setHeight(LayoutParams.WRAP_CONTENT);
		
		// The mode choices use this fragment's onClick and are told apart by view id.
		contentView.findViewById(R.id.button_outdoor).setOnClickListener(this);
		contentView.findViewById(R.id.button_indoor).setOnClickListener(this);
	}

	/**
	 * Sets the right button icon and the selected choice in the mode popup from curMode. Any value
	 * other than MODE_INDOOR is shown as outdoor.
	 */
	private void updateModeButton() {
		if(curMode==MODE_INDOOR)
		{
			getActivity().findViewById(R.id.button_right).setBackgroundResource(R.drawable.selector_radar_indoor);
			mPopupWindowRight.getContentView().findViewById(R.id.button_indoor).setSelected(true);
			mPopupWindowRight.getContentView().findViewById(R.id.button_outdoor).setSelected(false);
		}
		else
		{
			getActivity().findViewById(R.id.button_right).setBackgroundResource(R.drawable.selector_radar_outdoor);
			mPopupWindowRight.getContentView().findViewById(R.id.button_outdoor).setSelected(true);
			mPopupWindowRight.getContentView().findViewById(R.id.button_indoor).setSelected(false);
		}
	}

	
	// The master switch counts as on while any finder has its link enabled.
	private boolean checkIsAllOn() {
		boolean isAnyLinked = false;
		
		for(String address:allAddressList)
		{
			if(BleMainService.getLinkEnable(address))
			{
				isAnyLinked=true;
				break;
			}
		}
		
		// Besides returning it, the method stores the result in isAllOn. Example: three finders
		// with only one link enabled gives true.
		isAllOn=isAnyLinked;
		
		return isAnyLinked;
	}

	@Override
    public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.button_left:
			// Closing the list rebuilds the radar so that show-on-radar changes made there take
			// effect. Opening the list does not rebuild it.
			if(mPopupWindowLeft.isShowing())
			{
				mPopupWindowLeft.dismiss();
				refreshSensorList();
			}
			else
			{
				// The dimension is converted to pixels and truncated to an int, then used as the
				// popup's vertical offset below the button.
				int px = (int) getResources().getDimension(R.dimen.popup_window_margin_top);
				mPopupWindowLeft.showAsDropDown(v,0,px);
			}
			break;
		case R.id.button_right:
			if(mPopupWindowRight.isShowing())
			{
		        mPopupWindowRight.dismiss();
			}
			else
			{
				int px = (int) getResources().getDimension(R.dimen.popup_window_margin_top);
		        mPopupWindowRight.showAsDropDown(v,0,px);
		        // Runs on every opening, so the highlighted choice always matches curMode.
		        updateModeButton();
			}
			break;

		case R.id.button_outdoor:
			// curMode must be written before updateModeButton runs, because that method reads it.
			writeCurMode(MODE_OUTDOOR);
			mPopupWindowRight.dismiss();
			updateModeButton();
			break;
		case R.id.button_indoor:
			writeCurMode(MODE_INDOOR);
			mPopupWindowRight.dismiss();
			updateModeButton();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPopupClick(String address) {
		// The tapped radar item passes its finder address, and that address is handed to
		// DetailFragment.
		changeFragment(new DetailFragment(), true, address);
	}



	/**
	 * Rebuilds everything from scratch: all lists and radar views are cleared first. Every
	 * database address joins allAddressList, but only shown addresses get a radar item. Items with
	 * a stored RSSI are placed by it, and their state comes from the state map, or
	 * TF_DISCONNECT_SELF when the address has none.
	 */
	private void refreshSensorList()
	{
		FinderDBTool finderDBTool = FinderDBTool.getInstance(getActivity());
		ArrayList<PriraTor> allDataList = finderDBTool.getAllData();
        HashMap<String,Integer> rssiMap = BleMainWorker.getLastRssiMap();
        HashMap<String,Integer> stateMap = BleMainWorker.getStateMap();

		allAddressList.clear();
		finderViewMap.clear();
		
		radarLayout.removeAllViews();
		
        for(int i=0;i<allDataList.size();i++)
		{
			final String address = allDataList.get(i).getADDRESS();

			allAddressList.add(address);

			if(getShowOnRadar(address))
			{
				final String image = allDataList.get(i).getIMAGE();
				final String name = allDataList.get(i).getNAME();

	    		RadarItemViewGroup radarItemViewGroup = radarLayout.addFinderView(image,address,name);
	    		radarItemViewGroup.setOnPopupClickListener(this);
	    		
				finderViewMap.put(address,radarItemViewGroup);

				if(rssiMap.containsKey(address))
				{			
					int RSSI = rssiMap.get(address);
					updateFinderView(address,radarItemViewGroup,RSSI);
				}
				
				// This step runs after updateFinderView, so the stored state replaces the
				// connected state that updateFinderView set.
				if(stateMap.containsKey(address))
				{
					radarItemViewGroup.setState(stateMap.get(address));
				}
				else
				{
					radarItemViewGroup.setState(BleMainService.TF_DISCONNECT_SELF);
				}	
			}
		}
	}

	/**
	 * Marks the item connected, turns the RSSI into a distance and then a draw ratio with
	 * TinyFormula, sets that ratio as the item's vertical end position, and requests a layout so
	 * the radar redraws.
	 */
	private void updateFinderView(String address, RadarItemViewGroup radarItemViewGroup, int RSSI) {
		radarItemViewGroup.setState(BleMainService.TF_CONNECTED);
		float distance = TinyFormula.calculateDistance(RSSI);
		
		float ratio = TinyFormula.getDrawRatio(distance);
		// This is a value from 0 to 99 that changes between updates, so the debug text shows when
		// a new reading arrived.
		int time = (int)(System.currentTimeMillis()%100);

		radarItemViewGroup.setEndRatioY(ratio);
		// The debug text uses the last five characters of the address, so "AA:BB:CC:DD:EE:FF"
		// gives "EE:FF". An address shorter than five characters throws here.
		radarItemViewGroup.setDebugText(RSSI+"\n"+time+"\n"+address.substring(address.length()-5));
		
		radarLayout.requestLayout();
	}

	
	/**
	 * Lists the same three actions that mGattUpdateReceiver checks.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.prirator.ACTION_REFRESH");
        intentFilter.addAction("com.prirator.ACTION_STATE");
     	intentFilter.addAction("com.prirator.ACTION_READ_BATTERY");
        return intentFilter;
    }
	
	private boolean getShowOnRadar(String address) {
		if(mShowOnRadar.containsKey(address))
			return mShowOnRadar.get(address);
		else
			return true;
	}
	
	/**
	 * The stored flag only changes the radar on the next refreshSensorList, which runs when the
	 * list popup closes.
	 */
	private static void writeShowOnRadar(String address,boolean value) {
		
		BleMainService.saveEntry(mShowOnRadar,PREF_SHOW_ON_RADAR,address, value);
	}
	
	 private void writeCurMode(int mode) {
		// The static field is updated before the value is stored.
		curMode=mode;
    	// commit writes synchronously, so the mode is stored before the popup
    	// closes.
    	SharedPreferences settings = getActivity().getSharedPreferences(PREF_RADAR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_MODE, mode);
        editor.commit();
    }

	

	/**
	 * Provides one row per entry in allAddressList. Rows work only by position, so getItem and
	 * getItemId return fixed placeholder values.
	 */
	private class RadarListAdapter extends BaseAdapter {
		/**
		 * Maps a position to the switch last bound at that position. Positions never rendered have
		 * no entry, which the master switch checks for.
		 */
		HashMap<Integer, SwitchButton> switchButtons = new HashMap<Integer, SwitchButton>();
		
		
		@Override
		public int getCount() {
			return allAddressList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.radar_list_item,null);
			}
			
			final String address = allAddressList.get(position);
			// The name and image are read from the database again each time the row is bound.
			PriraTor priraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(address);
			
			final boolean shouldShow = getShowOnRadar(address);
			final boolean shouldLink = BleMainService.getLinkEnable(address);
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			TextView textView = (TextView) convertView.findViewById(R.id.text_1);
			textView.setText(priraTor.getNAME());
			
			String image = priraTor.getIMAGE();
			
			if(shouldShow)
			{
				// Shown finders get their cropped icon scaled to a square of popup_icon_size and
				// darker text. Hidden finders get a plain circle and lighter text.
				Bitmap iconBM = Icon.getCroppedBitmap(Icon.getPriraTorBitmap(getResources(), image), 0);
				int iconSize=Math.round(getResources().getDimension(R.dimen.popup_icon_size));					
				Bitmap smallIconBM = Bitmap.createScaledBitmap(iconBM, iconSize, iconSize, false);
				imageView.setImageBitmap(smallIconBM);
				textView.setTextColor(getResources().getColor(R.color.text_title_gray));
			}
			else
			{
				Bitmap offBM = BitmapFactory.decodeResource(getResources(), R.drawable.circle);
				imageView.setImageBitmap(offBM);
				textView.setTextColor(getResources().getColor(R.color.text_light_gray));
			}
			
			// The toggle writes the opposite of the flag captured at bind time. Rebinding
			// afterwards captures the new flag, so the next click flips it back.
			convertView.findViewById(R.id.item_left).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					writeShowOnRadar(address,!shouldShow);
					radarListAdapter.notifyDataSetChanged();
				}
			});
			
			final SwitchButton switchButton = (SwitchButton) convertView.findViewById(R.id.item_switch);
			switchButtons.put(position, switchButton);
			switchButton.setDefaultSwitch(shouldLink);
			switchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This handler uses the same pattern: it inverts the captured link state, and
					// the rebind refreshes that captured value for the next click.
					BleMainService.writeLinkEnable(address,!shouldLink);
					switchButton.setSwitchOn(!shouldLink);
					radarListAdapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
	}
}
