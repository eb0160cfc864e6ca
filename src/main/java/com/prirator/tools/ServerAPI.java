/*
 * Builds request bodies and posts them to endpoints under one base URL, with one static method per
 * endpoint and a new AsyncHttpClient for each call. Senders that have a body fill a DataObject
 * with string fields and post its print() text as a UTF-8 StringEntity labelled "text/html"; the
 * paypal, product and version calls post no body. Replies arrive later in handlers: sendEmailApi
 * passes them to its caller, the product and version calls parse them, sendNoticeApi records the
 * token on success, and the other calls make only an ML.e call.
 */
package com.prirator.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prirator.app.MainActivity;
import com.prirator.app.MyApplication;
import com.prirator.app.R;
import com.prirator.widget.CustomDialog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI {

	/**
	 * The system property prirator.server.url points the app at another server, such as the
	 * replacement in stubs/ on 127.0.0.1.
	 */
	final public static String SERVER_URL	= System.getProperty("prirator.server.url", "https://www.device-tracker.example");
	/**
	 * Each endpoint URL is concatenated once, when the class is initialised, so the system
	 * property has to be set before ServerAPI is first used; setting it later leaves these values
	 * unchanged.
	 */
	final public static String ProductUrl	= SERVER_URL+"/product";
	final static public String EmailUrl		= SERVER_URL+"/email";
	final static public String MobileUrl	= SERVER_URL+"/mobile";
	final static public String FindUrl		= SERVER_URL+"/find";
	final static public String ReportUrl	= SERVER_URL+"/report";
	final static public String PaypalUrl	= SERVER_URL+"/paypal";
	final static public String VersionUrl	= SERVER_URL+"/version";
	final public static String NoticeUrl	= SERVER_URL+"/notice";
	public static final int CODE_SUCCESS = 200;
	
	private static final String TAG = "ServerAPI";

	/**
	 * Sends name, the stored email, the locale string and the device address as udid, adding lat
	 * and lng only when mLastPos is not null. The reply goes to the caller's responseHandler, so
	 * the caller decides what success or failure means.
	 */
	public static void sendEmailApi(Context context, final String name, final String deviceAddress, final LatLng mLastPos, final AsyncHttpResponseHandler responseHandler){
		AsyncHttpClient client = new AsyncHttpClient();
		String email = MyApplication.getEmail();
		ML.e(TAG, "sendEmailApi! "+mLastPos+","+email);
		DataObject dataObject = new DataObject();
		dataObject.put("name", name);
		dataObject.put("email", email);
		if(mLastPos!=null){
			dataObject.put("lat", "" + mLastPos.latitude);
			dataObject.put("lng", "" + mLastPos.longitude);
		}
		dataObject.put("udid", deviceAddress);
		dataObject.put("locale", getLocaleString());

		StringEntity entity = null;
		try {
			// The body is the text print() returns, encoded as UTF-8. Every sender with a body
			// repeats this pattern.
			entity = new StringEntity(dataObject.print(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(context, EmailUrl, entity, "text/html", responseHandler);
	}
	
	/**
	 * The version field is "Android" joined to the release with no space, so release "4.4" is sent
	 * as "Android4.4".
	 */
	static public void sendDeviceInfoApi(Context context){
		AsyncHttpClient client = new AsyncHttpClient();
		ML.e(TAG, "sendDeviceInfoApi! "+Build.MANUFACTURER+" "+Build.MODEL+", Android"+Build.VERSION.RELEASE);
		DataObject dataObject = new DataObject();
		dataObject.put("name", Build.MANUFACTURER+" "+Build.MODEL);
		dataObject.put("version", "Android"+Build.VERSION.RELEASE);
		dataObject.put("app", "0");
		StringEntity entity = null;
		try {
			entity = new StringEntity(dataObject.print(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.post(context, MobileUrl, entity, "text/html", new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
			  ML.e(TAG, "onSuccess! "+response);
			}
			@Override
			public void onFailure(Throwable e, String response) {
			  ML.e(TAG, "onFailure! "+e+","+response);
			}
		});
	}

	/**
	 * Here the email comes from the argument, while sendEmailApi reads it from MyApplication.
	 */
	public static void sendFindApi(final Context context, final String deviceAddress, final String email){
		AsyncHttpClient client = new AsyncHttpClient();
		ML.e(TAG, "sendFindApi! "+deviceAddress+","+email);
    	DataObject dataObject = new DataObject();
    	dataObject.put("email", email);
		dataObject.put("udid", deviceAddress);
		StringEntity entity = null;
		try {
			entity = new StringEntity(dataObject.print(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.post(context, FindUrl, entity, "text/html", new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String response) {
			  ML.e(TAG, "onSuccess! "+response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
			  ML.e(TAG, "onFailure! "+e+","+response);
			}
		});
	}


	/**
	 * mLastPos is read at once, so callers must pass a non-null Location. Only the coordinates and
	 * udid are sent.
	 */
	public static void sendReportApi(final Context context, final String deviceAddress, final Location mLastPos){
		AsyncHttpClient client = new AsyncHttpClient();
		double la = mLastPos.getLatitude();
		double ln = mLastPos.getLongitude();
		ML.e(TAG, "sendReportApi! "+la+","+ln);
		DataObject dataObject = new DataObject();
		dataObject.put("lat",""+la);
		dataObject.put("lng",""+ln);
		dataObject.put("udid", deviceAddress);
		StringEntity entity = null;
		try {
			entity = new StringEntity(dataObject.print(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.post(context, ReportUrl, entity, "text/html", new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
			  ML.e(TAG, "onSuccess! "+response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
			  ML.e(TAG, "onFailure! "+e+","+response);
			}
		});
	}

	public static void sendPaypalApi(){
		AsyncHttpClient client = new AsyncHttpClient();
		ML.e(TAG, "sendPaypalApi! ");
		client.post(PaypalUrl, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
			  ML.e(TAG, "onSuccess! "+response);
			}
			@Override
			public void onFailure(Throwable e, String response) {
			  ML.e(TAG, "onFailure! "+e+","+response);
			}
		});
	}

	/**
	 * The reply must be a JSON array. It is handed to DataObject.getJsonValue, and that call's
	 * return value is dropped. Any other reply throws a JSONException, which is printed and
	 * otherwise ignored.
	 */
	public static void sendProductApi(){
		AsyncHttpClient client = new AsyncHttpClient();
		ML.e(TAG, "sendProductApi! ");
		client.post(ProductUrl, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
			  ML.e(TAG, "onSuccess! "+response);
				try {
					JSONArray jsonArray = new JSONArray(response);
					DataObject.getJsonValue(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
			  ML.e(TAG, "onFailure! "+e+","+response);
			}
		});
	}

	/**
	 * Reads the server version from the "android" key of the object DataObject.getJsonValue
	 * returns. If that version is newer than the installed one, the update dialog is shown on
	 * activity.
	 */
	public static void sendVersionApi(final Activity activity){
		AsyncHttpClient client = new AsyncHttpClient();
		ML.e(TAG, "sendVersionApi! ");
		client.post(VersionUrl, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(final String response) {
			  ML.e(TAG, "onSuccess! "+response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String versionNew = DataObject.getJsonValue(jsonObject).getString("android");
					// Starts from the version_name_default resource and uses the package's
					// versionName instead when the lookup succeeds.
					String version = activity.getString(R.string.version_name_default);
					try {
						PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						version = pinfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					boolean showUpdate = false;
					String[] verNew = versionNew.split("\\.");
					String[] ver = version.split("\\.");
					// Compares dot-separated parts from left to right and stops at the first
					// difference. For server "1.10" against installed "1.9", 1 equals 1, then 10
					// beats 9, so the update is shown. A missing installed part counts as 0, so
					// "2.1" against "2" also shows it. If every part is equal, no dialog appears.
					for(int i=0; i < verNew.length; i++){
						int check=0,myVer=0;
						// A part that is not a number skips that position, and the comparison goes
						// on with the next part.
						try {
							check = Integer.parseInt(verNew[i]);
							if(ver.length > i){
								myVer = Integer.parseInt(ver[i]);
							}
							if(check>myVer){
								showUpdate=true;
								break;
							}else if(myVer>check){
								showUpdate=false;
								break;
							}
						} catch (NumberFormatException e) {
						}
					}
					if(showUpdate){
						CustomDialog.showUpdateAppDialog(activity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	
	}
	
	/**
	 * storeAlreadySendToken is called only on success. Failures are ignored, so a failed send
	 * stores nothing.
	 */
	public static void sendNoticeApi(final Context context, String token) {
		AsyncHttpClient client = new AsyncHttpClient();
		DataObject dataObject = new DataObject();
		dataObject.put("token", token);
		dataObject.put("os", "A");
		dataObject.put("locale", getLocaleString());
		ML.e(TAG, "sendNoticeApi! "+dataObject);
		StringEntity entity = null;
		try {
			entity = new StringEntity(dataObject.print(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client.post(context, NoticeUrl, entity, "text/html", new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String response) {
			  ML.e(TAG, "onSuccess! "+response);
			  MainActivity.storeAlreadySendToken(context);
			}

			@Override
			public void onFailure(Throwable e, String response) {
			}
		});
	}

	/**
	 * en_US な文字列
	 */
	private static String getLocaleString() {
		String lang = MyApplication.getLanguage();
		String country = MyApplication.getCountry();
		// Fills in an empty country only for two languages: "ja" gives "ja_JP" and "es" gives
		// "es_ES". Any other language with no country ends in a bare underscore, as in "fr_".
		if(country.equals("") && lang.equals("ja")) country="JP"; 
		if(country.equals("") && lang.equals("es")) country="ES"; 
		return lang + "_" + country;
	}

}
