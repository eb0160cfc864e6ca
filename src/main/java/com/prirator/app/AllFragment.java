/*
 * Shows every device stored in the FinderDBTool database as a cell in a grid, followed by one
 * extra "add" cell that opens a scan dialog and may start a BLE scan. Tapping a device cell opens
 * DetailFragment for that device's address. Each cell draws its signal and battery icons from the
 * last values BleMainService holds for the address, so the grid is simply redrawn whenever one of
 * three broadcasts arrives. When the database reports an insert, the list is rebuilt from the
 * database on the UI thread.
 */
package com.prirator.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalix.widget.BitmapTool;
import com.prirator.data.FinderDBObserver;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.BleMainService;
import com.prirator.tools.BleMainWorker;
import com.prirator.tools.DeviceInfo;
import com.prirator.tools.Icon;
import com.prirator.tools.ML;
import com.prirator.tools.TinyFormula;
import com.prirator.widget.ScanDeviceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AllFragment extends BaseFragment {
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private View allView;
    private String TAG = "AllFragment";

    public AllFragment() {
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so coming back through the back
        // stack reuses the same layout. The adapter, however, is rebuilt and reloaded from the
        // database on every call.
        if(allView == null)
            allView = inflater.inflate(R.layout.fragment_all, container, false);

        // init ActionBar
        initActionBar();

        // init listview
        mLeDeviceListAdapter = new LeDeviceListAdapter();

        FinderDBTool finderDBTool = FinderDBTool.getInstance(getActivity());
        // The observer is registered under this class's simple name. Its onDataInsert reloads the
        // whole grid from the database.
        finderDBTool.addObserver(getClass().getSimpleName(), new DBObserver());
        ArrayList<PriraTor> dataList = finderDBTool.getAllData();

        // This is the initial fill. addDevice skips rows already present, so a repeated row shows
        // only once.
        for(PriraTor device : dataList)
        {
            mLeDeviceListAdapter.addDevice(device);
        }

        GridView gridView = (GridView)allView.findViewById(R.id.gridView);
        gridView.setAdapter(mLeDeviceListAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is always the add cell, because getCount adds one to the list
                // size. For example, with 3 devices, positions 0 to 2 are devices and position 3
                // opens the scan dialog.
                if (position == mLeDeviceListAdapter.getCount() - 1) {
                    ScanDeviceDialog dialog = ScanDeviceDialog.showDialog(getActivity(), 0);
                    // Cancelling the dialog stops any scan that StartLeScan began.
                    ScanDeviceDialog.setScanCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BleMainWorker.StopLeScan();
                        }
                    });

                    // check database size
                    FinderDBTool finderDBTool = FinderDBTool.getInstance(getActivity());
                    // The dialog opens every time, but a scan is started only while the stored
                    // device count is below DeviceInfo.getGattLimit(). At the limit, the dialog
                    // appears with no scan running.
                    if(finderDBTool.getDataCount() < DeviceInfo.getGattLimit()) {
                        BleMainWorker.StartLeScan(getActivity(), dialog);
                    }
                } else {
                    // Every other position indexes mLeDevices directly. The address reaches
                    // DetailFragment as the EXTRAS_ADDRESS argument, and the transaction is added
                    // to the back stack so Back returns here.
                    PriraTor priraTor = mLeDeviceListAdapter.mLeDevices.get(position);
                    changeFragment(new DetailFragment(), true, priraTor.getADDRESS());
                }
            }
        });
        return allView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three registered actions only trigger a redraw, and the redraw re-reads the RSSI and
        // battery maps in getView.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    //change action bar to childActionBar
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.all_title);
        // These buttons belong to the activity's shared action bar, so this fragment hides them on
        // every view creation.
        getActivity().findViewById(R.id.button_left).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
    }

    // Adapter for device list view
    private class LeDeviceListAdapter extends BaseAdapter {
        public ArrayList<PriraTor> mLeDevices;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<PriraTor>();
        }

        public void addDevice(PriraTor device) {
            // Duplicates, as judged by PriraTor.equals, are skipped, so reloading the same rows
            // adds nothing.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        public void clear(){
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            // One is added for the add cell. With an empty database the count is 1, so the grid
            // shows only that cell.
            return mLeDevices.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // This returns the position, not the device. The click handler reads mLeDevices
            // itself.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View viewNew;
            // Each call inflates a new cell rather than reusing the view passed in, and sizes it
            // with setViewSize.
            if (i == getCount() - 1) {
                viewNew = getActivity().getLayoutInflater().inflate(R.layout.sensor_cube_add, null);
                setViewSize(viewNew);
            } else {
                viewNew = getActivity().getLayoutInflater().inflate(R.layout.sensor_cube_new, null);
                setViewSize(viewNew);

                TextView text1 = (TextView)viewNew.findViewById(R.id.text_1);

                ImageView rssiImage = (ImageView) viewNew.findViewById(R.id.image_1);
                ImageView battaryImage = (ImageView) viewNew.findViewById(R.id.image_2);
                ImageView photoImage = (ImageView) viewNew.findViewById(R.id.image_3);

                final PriraTor priraTor = mLeDevices.get(i);

                text1.setText(priraTor.getNAME());
                String address = priraTor.getADDRESS();

                // signal
                HashMap<String, Integer> mAddressRSSI = BleMainService.getLastRssiMap();
                // Values are looked up by device address on every bind. An address missing from
                // the map gets the zero-signal icon; a missing battery entry shows the
                // full-battery icon.
                if(mAddressRSSI.containsKey(address)) {
                    int rssi = mAddressRSSI.get(address);
                    TinyFormula.setSignalImageNew(rssi, rssiImage);
                } else {
                    rssiImage.setBackgroundResource(R.drawable.all_signal_0);
                }
                // battery
                HashMap<String, Integer> mAddressBattery = BleMainService.getLastBattery();

                if(mAddressBattery.containsKey(address))
                {
                    int batteryValue = mAddressBattery.get(address);
                    TinyFormula.setBatteryImage(batteryValue, battaryImage);
                } else {
                    battaryImage.setBackgroundResource(R.drawable.all_battery_full);
                }

                // photo
                String imgStore = priraTor.getIMAGE();

                // The IMAGE field holds a numeric index into Icon.DefaultResIds, an empty string,
                // or a file path, and the parse attempt decides which. For example, "2" selects
                // DefaultResIds[2], while a path fails to parse and is decoded from the file.
                try {
                    // Default Image
                    int typeIndex = Integer.parseInt(imgStore);
                    photoImage.setImageResource(Icon.DefaultResIds[typeIndex]);
                } catch (NumberFormatException nfe){
                    if(imgStore.equals("")) {
                        photoImage.setImageResource(R.drawable.all_default);
                    } else {
                        // load bitmap from file
                        Bitmap bitmap = BitmapTool.decodeSampledBitmapFromFile(imgStore, 600);
                        photoImage.setImageBitmap(bitmap);
                    }
                }
            }
            return viewNew;
        }

        // In pixel
        private void setViewSize(View view){
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = 198;
            int height = 231;
            int padding = 10;
            int DeviceWidth = displaymetrics.widthPixels;
            float density = displaymetrics.density;
            float mWidth = (DeviceWidth - 4.0f * density * padding) / 3;
            float mHeight = mWidth / width * height;
            view.setLayoutParams(new GridView.LayoutParams((int) mWidth, (int) mHeight));
        }
    }

    private String createFakeAddress()
    {
        String newAddress = "";
        Random r = new Random();
        for(int i = 0; i < 10; i++) {
            if(i != 0 && i%2 == 0) {
                newAddress += ":";
            }
            // A - Y int value 65 ~ 89
            int index = r.nextInt(25) + 65;
            byte[] intByte = {(byte)index};
            newAddress += new String(intByte);
        }

        return newAddress;
    }

    // BLE broadcasts receiver
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String mDeviceAddress = intent.getStringExtra("com.prirator.EXTRA_DATA_STRING");
            ML.d(TAG, "received intent" + action + " " + mDeviceAddress);

            if ("com.prirator.ACTION_REFRESH".equals(action)){
                mLeDeviceListAdapter.notifyDataSetChanged();
            } else if ("com.prirator.ACTION_READ_BATTERY".equals(action)) {
                mLeDeviceListAdapter.notifyDataSetChanged();
            } else if("com.prirator.ACTION_STATE".equals(action)) {
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * A new filter is built for each registration in onResume.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prirator.ACTION_READ_BATTERY");
        intentFilter.addAction("com.prirator.ACTION_STATE");
        intentFilter.addAction("com.prirator.ACTION_REFRESH");
        return intentFilter;
    }

    // Observer for FinderDBTool
    private class DBObserver extends FinderDBObserver {
        @Override
        public void onDataInsert() {
            ML.e(TAG, "Insert New Data!");

            // getActivity() is null once the fragment is detached. The insert is then not shown
            // until the next onCreateView reloads from the database.
            Activity activity = getActivity();
            if(activity != null) {
                // The adapter and its GridView must be changed on the UI thread, so the reload is
                // posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes the database the sole source of the list and its
                        // order, dropping any device that is no longer stored.
                        mLeDeviceListAdapter.clear();
                        FinderDBTool finderDBTool = FinderDBTool.getInstance(getActivity());
                        ArrayList<PriraTor> dataList = finderDBTool.getAllData();

                        for(PriraTor device : dataList)
                        {
                            mLeDeviceListAdapter.addDevice(device);
                        }

                        mLeDeviceListAdapter.notifyDataSetChanged();

                    }
                });
            }
        }
    }

}
