/*
 * Shows and edits the phone, tiny and reconnect alarm flags of one PriraTor row. onCreate loads
 * the row by address and registers a database observer; onCreateView sets the action bar, binds
 * views, hooks up clicks and draws the initial state from the row. Each boolean field mirrors one
 * flag and is the only thing the update methods read, so it must change before the matching
 * redraw. The observer re-reads the row on data changes but resyncs only the reconnect flag. The
 * tiny alarm toggle also pushes link loss to BleMainWorker.
 */
package com.prirator.app;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirator.data.FinderDBObserver;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.BleMainWorker;
import com.prirator.widget.SwitchButton;

/**
 * Alarm toggles for one PriraTor chosen by address. Each switch flips its local flag, writes
 * "on"/"off" to the row, then redraws its switch, icon and text colour.
 */
public class AlarmSettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Key for every row lookup, including the re-query in onDataChange. It stays null when the
     * fragment has no arguments.
     */
    private String mAddress;
    private PriraTor mPriraTor;

    private SwitchButton phoneSwitch;
    private SwitchButton TFSwitch;
    private ImageView phoneIcon;
    private TextView phoneText;
    private ImageView TFIcon;
    private TextView TFText;
    /**
     * Local mirrors of the row's flags. The click handlers flip these rather than re-reading the
     * row.
     */
    private boolean isPhoneAlarm;
    private boolean isTFAlarm;
    private boolean isReconnectAlarm;
    private ImageView reconnectIcon;
    private TextView reconnectText;
    private SwitchButton reconnectSwitch;

    /**
     * Both colours are loaded in onCreate, before onCreateView's first redraw uses them.
     */
    private int grayColor;

    private int greenColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments must carry the address of an existing row. setDefaultState dereferences
            // mPriraTor without a null check.
            mAddress = args.getString("EXTRAS_ADDRESS");
            mPriraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(mAddress);
        }
        grayColor = getResources().getColor(R.color.text_detail_gray);
        greenColor = getResources().getColor(R.color.text_detail_green);

        FinderDBTool finderDBTool = FinderDBTool.getInstance(getActivity());
        // Registered after mAddress is set, because the observer re-queries the row with it.
        finderDBTool.addObserver(getClass().getSimpleName(), new DBObserver());
    }

    private class DBObserver extends FinderDBObserver {

        @Override
        public void onDataChange() {
            // Only the reconnect flag is resynced from the database. The phone and tiny flags keep
            // their local values until the view is recreated, and a null row leaves the screen
            // unchanged.
            mPriraTor = FinderDBTool.getInstance(getActivity()).getRowFromAddress(mAddress);

            if (mPriraTor == null)
                return;

            boolean value = mPriraTor.showReconnectAlarm();
            // Redraws only when the value changed, so unrelated edits do not restart the icon
            // animation.
            if (isReconnectAlarm != value) {
                isReconnectAlarm = value;
                updateReconnectButton();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_setting, null);
        initActionBar();
        // Order matters: this fills the fields that setOnClickListener and setDefaultState then
        // use.
        getViewComponent(rootView);
        setOnClickListener(rootView);
        setDefaultState();
        return rootView;
    }

    private void initActionBar() {
        // Reaches into the host activity's title bar, so the activity layout must contain
        // text_title and button_right.
        TextView title = (TextView) getActivity().findViewById(R.id.text_title);
        title.setText(R.string.alarm_setting);
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);

    }

    private void getViewComponent(View v) {
        phoneIcon = (ImageView) v.findViewById(R.id.phone_alert_icon);
        phoneText = (TextView) v.findViewById(R.id.phone_alert_text);
        phoneSwitch = (SwitchButton) v.findViewById(R.id.button_phone_alarm);
        TFIcon = (ImageView) v.findViewById(R.id.tf_alert_icon);
        TFText = (TextView) v.findViewById(R.id.tf_alert_text);
        TFSwitch = (SwitchButton) v.findViewById(R.id.button_tf_alarm);
        reconnectIcon = (ImageView) v.findViewById(R.id.reconnect_alert_icon);
        reconnectText = (TextView) v.findViewById(R.id.reconnect_alert_text);
        reconnectSwitch = (SwitchButton) v.findViewById(R.id.button_reconnect_alarm);
    }

    private void setOnClickListener(View v) {
        phoneSwitch.setOnClickListener(this);
        TFSwitch.setOnClickListener(this);
        reconnectSwitch.setOnClickListener(this);
    }

    private void setDefaultState() {
        // All three labels share this font asset, which is loaded again each time the view is
        // created.
        Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHIC.TTF");
        phoneText.setTypeface(textFont);
        TFText.setTypeface(textFont);
        reconnectText.setTypeface(textFont);

        isPhoneAlarm = mPriraTor.showPhoneAlarm();
        isTFAlarm = mPriraTor.showTinyAlarm();
        isReconnectAlarm = mPriraTor.showReconnectAlarm();
        updatePhoneButton();
        updateTinyButton();
        updateReconnectButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_phone_alarm: {
                isPhoneAlarm = !isPhoneAlarm;
                String state = isPhoneAlarm ? "on" : "off";
                mPriraTor.writePhoneAlarm(getActivity(), state);
                updatePhoneButton();
                break;
            }
            case R.id.button_tf_alarm: {
                onPriraTorAlarm();
                break;
            }
            case R.id.button_reconnect_alarm: {
                isReconnectAlarm = !isReconnectAlarm;
                String state = isReconnectAlarm ? "on" : "off";
                mPriraTor.writeReconnectAlarm(getActivity(), state);
                updateReconnectButton();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unlike the other two toggles, this one also sends the new state to
     * BleMainWorker.writeLinkLoss for the device's address, after saving and redrawing.
     */
    public void onPriraTorAlarm() {
        isTFAlarm = !isTFAlarm;
        String state = isTFAlarm ? "on" : "off";
        mPriraTor.writeTinyAlarm(getActivity(), state);
        updateTinyButton();
        BleMainWorker.writeLinkLoss(mPriraTor.getADDRESS(), isTFAlarm);
    }

    private void updatePhoneButton() {
        phoneSwitch.setSwitchOn(isPhoneAlarm);
        if (isPhoneAlarm) {
            phoneIcon.setImageResource(R.drawable.anim_detail_cp_alarm);
            // The cast requires anim_detail_cp_alarm to be an animation drawable, and the
            // animation does not run until start is called.
            AnimationDrawable frameAnimation = (AnimationDrawable) phoneIcon.getDrawable();
            frameAnimation.start();
            phoneText.setTextColor(greenColor);
        } else {
            phoneIcon.setImageResource(R.drawable.detail_cp_alarm_off);
            phoneText.setTextColor(grayColor);
        }
    }

    private void updateTinyButton() {
        TFSwitch.setSwitchOn(isTFAlarm);
        if (isTFAlarm) {
            TFIcon.setImageResource(R.drawable.anim_detail_tf_alarm);
            AnimationDrawable frameAnimation = (AnimationDrawable) TFIcon.getDrawable();
            frameAnimation.start();
            TFText.setTextColor(greenColor);
        } else {
            TFIcon.setImageResource(R.drawable.detail_tf_alarm_off);
            TFText.setTextColor(grayColor);
        }
    }

    private void updateReconnectButton() {
        reconnectSwitch.setSwitchOn(isReconnectAlarm);
        if (isReconnectAlarm) {
            // The reconnect row reuses the tiny alarm's icons.
            reconnectIcon.setImageResource(R.drawable.anim_detail_tf_alarm);
            AnimationDrawable frameAnimation = (AnimationDrawable) reconnectIcon.getDrawable();
            frameAnimation.start();
            reconnectText.setTextColor(greenColor);
        } else {
            reconnectIcon.setImageResource(R.drawable.detail_tf_alarm_off);
            reconnectText.setTextColor(grayColor);
        }
    }
}
