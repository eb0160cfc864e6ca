/*
 * Lets the user edit two per-device delays, the lost time and the distance time, in whole seconds
 * through minus/plus steppers. Values are kept between 5 and 60 seconds. The device address comes
 * from the fragment arguments, and each change is written immediately to the shared TimeSetting in
 * milliseconds. The initial values are loaded with setValueRaw, which shows a value without
 * calling the listener, so opening the screen writes nothing back.
 */
package com.prirator.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirator.tools.TimeSetting;

public class DelaySettingFragment extends BaseFragment {
    private static final String TAG = "DelaySettingFragment";
    View v;
    private ValueSet groupDisconnect;
    private ValueSet groupDistance;
    private String mAddress;

    public DelaySettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be set with EXTRAS_ADDRESS. ChangeFragment only sets them when the
        // address is non-null; otherwise getArguments() returns null here.
        mAddress = bundle.getString(EXTRAS_ADDRESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_delay_setting, container, false);

        final TimeSetting timeSetting = MyApplication.getTimeSetting();

        groupDisconnect = new ValueSet(v, R.id.text_disconnect,
                R.id.btn_disconnect_minus, R.id.btn_disconnect_plus,
                new OnChangeListener() {
                    @Override
                    public void onChange(int seconds) {
                        // The listener receives seconds that are already clamped, and TimeSetting
                        // stores milliseconds. For example, 15 is saved as 15000.
                        timeSetting.setLostTime(mAddress, seconds * 1000);
                    }
                });

        groupDistance = new ValueSet(v, R.id.text_distance,
                R.id.btn_distance_minus, R.id.btn_distance_plus,
                new OnChangeListener() {
                    @Override
                    public void onChange(int seconds) {
                        timeSetting.setDistanceTime(mAddress, seconds * 1000);
                    }
                });

        // Milliseconds are turned into seconds by integer division, so 7500 shows as 7. A stored
        // 2000 shows as 5 but stays 2000 until a button is pressed.
        groupDisconnect.setValueRaw(timeSetting.getLostTime(mAddress) / 1000);
        groupDistance.setValueRaw(timeSetting.getDistanceTime(mAddress) / 1000);

        // init ActionBar
        initActionBar();

        return v;
    }

    // change action bar to childActionBar
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.text_title))
                .setText(R.string.delay);
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
    }

    private interface OnChangeListener {
        public void onChange(int value);
    }

    private class ValueSet {
        private final EditText editText;
        private final OnChangeListener listener;

        ValueSet(View v, int idText, int idBtnMinus, int idBtnPlus,
                OnChangeListener l) {
            View btnMinus = v.findViewById(idBtnMinus);
            View btnPlus = v.findViewById(idBtnPlus);
            editText = (EditText) v.findViewById(idText);
            listener = l;

            btnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press moves the value by 5 seconds. The result is clamped and saved
                    // through setValue.
                    changeValueBy(-5);
                }
            });

            btnPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeValueBy(5);
                }
            });
        }

        private void changeValueBy(int diff) {
            int current = getValue();
            setValue(current + diff);
        }

        public int getValue() {
            // The field must hold an integer; any other text makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(editText.getText().toString());
        }

        // clamps the value to 5..60 seconds before showing it
        public int setValueRaw(int value) {
            // For example, 65 becomes 60 and 0 becomes 5.
            value = Math.max(Math.min(value, 60), 5);
            editText.setText("" + value);
            return value;
        }

        public void setValue(int value) {
            value = setValueRaw(value);
            // The listener is called even when clamping leaves the value unchanged. For example,
            // plus at 60 saves 60 again.
            listener.onChange(value);
        }
    }
}
