/*
 * Holds process-wide state for the app: the single Application instance, screen metrics, and user
 * settings. The settings are read from one private preferences file in onCreate, and each static
 * setter writes its value back through saveValue. onCreate must run before any static accessor,
 * because mApplication, the settings and timeSetting are assigned only there. Lifecycle callbacks
 * registered in onCreate do per-activity work. On creation they record display metrics and pick a
 * BLE stack until an adapter is found, and on resume they start the BLE worker service and send a
 * version call.
 */
package com.prirator.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.bugsense.trace.BugSenseHandler;
import com.prirator.tools.BleMainWorker;
import com.prirator.tools.ML;
import com.prirator.tools.ServerAPI;
import com.prirator.tools.TimeSetting;
import com.prirator.widget.CustomDialog;

import java.util.Locale;

public class MyApplication extends Application
{
	/**
	 * These are the values expected under Data_Unit, and meter is the default; setUnit stores any
	 * string it is given.
	 */
	public final static String Unit_Meter = "meter";
	public final static String Unit_Feet = "feet";
	public final static String Unit_Signal = "signal";
	
	private final static String TAG = "MyApplication";
	
	/**
	 * Pixel sizes and density come from the most recently created activity; they stay zero until
	 * the first onActivityCreated runs getDeviceInfo.
	 */
	public static int DeviceWidth;
	public static int DeviceHeight;
	public static float DeviceDensity;
	/**
	 * Name of the private preferences file that holds every Data_* key below; setupDefaultValues
	 * and all three saveValue overloads open it by this name.
	 */
	private final static String SystemDataFile = "SystemData";
	private final static String Data_Language = "LanguageToLoad";
	private final static String Data_Country = "LanguageCountry";
	private static final String Data_Unit = "Unit";
	private final static String Data_Frequency = "Frequency";
	private final static String Data_Email = "Email";
	private final static String Data_ShowMainTutorial = "ShowMainTutorial";
	private final static String Data_ShowDetailTutorial = "ShowDetailTutorial";
	private final static String Data_ShowRadarTutorial = "ShowRadarTutorial";
	private final static String Data_CameraUnlock = "CameraUnlock";
	
	/**
	 * Assigned in onCreate; updateResources and every setter go through it, so calling them
	 * earlier throws NullPointerException.
	 */
	private static MyApplication mApplication;
	private static String mLanguage;
	private static String mCountry;
	private static String mUnit;
	/**
	 * Stored as an int; setupDefaultValues gives 5 when nothing has been saved yet.
	 */
	private static int mFrequency;
	private static String mEmail;
	private static boolean showMainTutorial;
	private static boolean showDetailTutorial;
	private static boolean showRadarTutorial;
	private static boolean isCameraUnlock;
	/**
	 * Built only after settings and locale are in place, so it is null until onCreate reaches its
	 * last line.
	 */
	private static TimeSetting timeSetting;
	
	// Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The result of the enable-Bluetooth prompt is delivered to the activity that started it, not
	 * to this class.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		mApplication = this;
		// Registered here so that every activity, including the first, passes through the
		// callbacks below.
		registerActivityLifecycleCallbacks(mActivityCallback);
		
		// Settings must load first, because updateResources builds its Locale from mLanguage and
		// mCountry.
		setupDefaultValues();
		updateResources();
		timeSetting = new TimeSetting(this);
	}
	
	public static MyApplication getInstance()
	{
		return mApplication;
	}

	private ActivityLifecycleCallbacks mActivityCallback = new ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			// Only MainActivity asks the user to turn Bluetooth on; other activities start
			// without the prompt. Asked on start, not on resume: closing the prompt resumes
			// MainActivity, which must not ask again at once.
			if(activity instanceof MainActivity)
			{
				// The adapter is null when initBleAdapter found no BLE support, so unsupported
				// devices are never prompted.
				if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			if (mBluetoothAdapter != null)
			{
				// Runs on every resume of any activity once an adapter exists; repeated
				// startService calls reach the running service as new start commands.
				Intent service = new Intent(activity, BleMainWorker.GetServiceClass());
				startService(service);
			}
			
			// Sent on each resume, whether or not Bluetooth is supported.
			ServerAPI.sendVersionApi(activity);
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			ML.e(TAG, "onActivityCreated!");
			// Metrics refresh for every activity, but the adapter lookup only does work while
			// mBluetoothAdapter is still null.
			getDeviceInfo(activity);
			initBleAdapter(activity);
		}
	};
	
	/**
	 * Below API 18 the vendor GATT class must be loadable; from API 18 the BLE system feature must
	 * be present. On success the chosen stack is recorded in BleMainWorker.SdkType. On any failure
	 * a not-supported dialog appears and mBluetoothAdapter stays null, so the next created
	 * activity repeats the check and the dialog.
	 */
	private void initBleAdapter(final Activity activity)
	{
		// Initializes Bluetooth adapter.
		if (mBluetoothAdapter == null)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				try {
					// Loads the class only to test that it exists; ClassNotFoundException means
					// that SDK is absent.
					Class.forName("com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter");
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// Samsung BLE SDK
					BleMainWorker.SdkType = BleMainWorker.TYPE_SAMSUNG;
				} catch (ClassNotFoundException e) {
					CustomDialog.showDeviceNotSupportDialog(activity, getString(R.string.device_not_supported));
					return;
				}
			}
			else
			{	
				// Use this check to determine whether BLE is supported on the device.  Then you can
				// selectively disable BLE-related features.
				if (!mApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					CustomDialog.showDeviceNotSupportDialog(activity, getString(R.string.ble_not_supported));
					return;
				}
				// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
				// BluetoothAdapter through BluetoothManager.
				final BluetoothManager bluetoothManager = getBluetoothManager();
				// The service lookup sits in its own @TargetApi method, and this branch runs only
				// at API 18 or above.
				mBluetoothAdapter = bluetoothManager.getAdapter();
				// Standard Android BLE API
				BleMainWorker.SdkType = BleMainWorker.TYPE_GOOGLE;
			}

			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null)
			{
				CustomDialog.showDeviceNotSupportDialog(activity, getString(R.string.error_bluetooth_not_supported));
				return;
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private BluetoothManager getBluetoothManager()
	{
		return (BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE);
	}
	
	public boolean isBleEnabled()
	{
		// Returns false both when no adapter was found and when Bluetooth is switched off.
		return (mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled());
	}
	
	private void setupDefaultValues()
	{
		SharedPreferences systemSetting = getSharedPreferences(SystemDataFile, Activity.MODE_PRIVATE);
		// On first launch the defaults come from the device locale. Once setLanguage or setCountry
		// stores a value, that value wins over later system locale changes.
		mLanguage = systemSetting.getString(Data_Language, Locale.getDefault().getLanguage());
		mCountry = systemSetting.getString(Data_Country, Locale.getDefault().getCountry());
		mFrequency = systemSetting.getInt(Data_Frequency, 5);
		mUnit = systemSetting.getString(Data_Unit, Unit_Meter);
		mEmail = systemSetting.getString(Data_Email, "");
		showMainTutorial = systemSetting.getBoolean(Data_ShowMainTutorial, true);
		showDetailTutorial = systemSetting.getBoolean(Data_ShowDetailTutorial, true);
		showRadarTutorial = systemSetting.getBoolean(Data_ShowRadarTutorial, true);
		isCameraUnlock = systemSetting.getBoolean(Data_CameraUnlock, false);
	}
	
	public static void updateResources()
	{	
		// Change locale
		Locale locale = new Locale(mLanguage, mCountry);
		mApplication.getResources().getConfiguration().locale = locale;
		mApplication.getResources().updateConfiguration(mApplication.getResources().getConfiguration(), mApplication.getResources().getDisplayMetrics());
	}
	
	private void getDeviceInfo(Activity activity)
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// These are absolute pixels of the default display; a density of 2.0 means one dp equals
		// two pixels.
		DeviceHeight = displaymetrics.heightPixels;
		DeviceWidth = displaymetrics.widthPixels;
		DeviceDensity = displaymetrics.density;
	}
	
	public static String getLanguage()
	{
		return mLanguage;
	}
	
	/**
	 * Like each setter below, this updates the in-memory copy first and then persists it at once,
	 * without checking the value.
	 */
	public static void setLanguage(String languageToLoad)
	{
		mLanguage = languageToLoad;
		saveValue(Data_Language, mLanguage);
	}
	
	public static String getCountry()
	{
		return mCountry;
	}
	
	public static void setCountry(String countryCode)
	{
		mCountry = countryCode;
		saveValue(Data_Country, mCountry);
	}
	
	public static String getUnit()
	{
		return mUnit;
	}
	
	public static void setUnit(String unit)
	{
		mUnit = unit;
		saveValue(Data_Unit, mUnit);
	}
	
	public static int getFrequency()
	{
		return mFrequency;
	}
	
	public static void setFrequency(int minutes)
	{
		mFrequency = minutes;
		saveValue(Data_Frequency, minutes);
	}
	
	public static String getEmail()
	{
		return mEmail;
	}
	
	public static void setEmail(String email)
	{
		mEmail = email;
		saveValue(Data_Email, email);
	}
	
	public static boolean showMainTutorial()
	{
		return showMainTutorial;
	}
	
	public static void setShowMainTutorial(boolean showMainTutorial)
	{
		MyApplication.showMainTutorial = showMainTutorial;
		saveValue(Data_ShowMainTutorial, showMainTutorial);
	}
	
	public static boolean showDetailTutorial()
	{
		return showDetailTutorial;
	}
	
	public static void setShowDetailTutorial(boolean showDetailTutorial)
	{
		MyApplication.showDetailTutorial = showDetailTutorial;
		saveValue(Data_ShowDetailTutorial, showDetailTutorial);
	}
	
	public static boolean showRadarTutorial()
	{
		return showRadarTutorial;
	}
	
	public static void setShowRadarTutorial(boolean showRadarTutorial)
	{
		MyApplication.showRadarTutorial = showRadarTutorial;
		saveValue(Data_ShowRadarTutorial, showRadarTutorial);
	}
	
	public static boolean isCameraUnlock()
	{
		return isCameraUnlock;
	}
	
	public static void setCameraUnlock(boolean isCameraUnlock)
	{
		MyApplication.isCameraUnlock = isCameraUnlock;
		saveValue(Data_CameraUnlock, isCameraUnlock);
	}
	
	/**
	 * commit writes synchronously on the calling thread and returns a success flag that is ignored
	 * here. Each call reopens the same file by name.
	 */
	private static void saveValue(String key, boolean value)
	{
		SharedPreferences systemSetting = mApplication.getSharedPreferences(SystemDataFile, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = systemSetting.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private static void saveValue(String key, String value)
	{
		SharedPreferences systemSetting = mApplication.getSharedPreferences(SystemDataFile, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = systemSetting.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private static void saveValue(String key, int value)
	{
		SharedPreferences systemSetting = mApplication.getSharedPreferences(SystemDataFile, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = systemSetting.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Returns null if called before onCreate has finished.
	 */
	public static TimeSetting getTimeSetting()
	{
		return timeSetting;
	}
}
