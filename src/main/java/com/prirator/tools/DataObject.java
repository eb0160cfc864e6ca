/*
 * Holds a tree of string values and nested instances in one HashMap keyed by Integer indices or
 * String names, and converts that tree to and from JSON (plain or Base64-encoded per value),
 * Android Bundles and a SharedPreferences file. Arrays are represented by consecutive keys 0, 1,
 * 2…, and each index may be stored either as an int or as its decimal string; the lookups by int
 * fall back to the string form, so both spellings read the same. Read accessors never return null
 * for a missing key: they hand back an empty instance or EMPTY_VALUE. The converters walk the tree
 * recursively, turning each nested DataObject into a nested JSONObject, Bundle or ":"-joined
 * preference key.
 */
package com.prirator.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.prirator.app.MyApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A HashMap-wrapping class that can execute put(index,data) and
 * getString(index) and getData(index) functions, useful like a class of
 * JSONObjects that can work in this Android Java environment
 */

public class DataObject
{
	/**
	 * Returned by getString for absent keys, so callers can call equals on the result without a
	 * null check.
	 */
	public static final String EMPTY_VALUE = "";

	// data map
	private HashMap<Object, Object> myDataMap = new HashMap<Object, Object>();

	// put into myDataMap with the int index as key
	public void put(int index, DataObject data)
	{
		myDataMap.put(index, data);
	}

	// put into myDataMap with the string key
	public void put(String key, DataObject data)
	{
		myDataMap.put(key, data);
	}

	public void put(int index, String value)
	{
		myDataMap.put(index, value);
	}

	public void put(String key, String value)
	{
		myDataMap.put(key, value);
	}

	public void remove(String key)
	{
		myDataMap.remove(key);
	}

	public DataObject get(int index)
	{
		// An int key such as 3 is looked up first as Integer 3, then as "3" through get(String),
		// which never yields null.
		DataObject object = (DataObject) myDataMap.get(index);
		if (object == null)
		{
			object = get(index + "");
		}
		return object;
	}

	public DataObject get(String key)
	{
		DataObject object = (DataObject) myDataMap.get(key);
		// The empty instance made here is not stored in the map, so puts on it are lost; use
		// get(key, true) to attach it.
		if (object == null)
		{
			object = new DataObject();
		}
		return object;
	}

	public DataObject get(String key, boolean makeNew)
	{
		DataObject object = (DataObject) myDataMap.get(key);
		if (object == null)
		{
			// Only with makeNew is the fresh child stored, so later puts through the returned
			// reference appear in this tree; ReadFromStorage builds its nesting this way.
			if (makeNew)
			{
				object = new DataObject();
				myDataMap.put(key, object);
			}
			else
			{
				object = new DataObject();
			}
		}
		return object;
	}

	public String getString(int index)
	{
		String value = (String) myDataMap.get(index);
		if (value == null)
		{
			// Falls back to the string key, and from there to EMPTY_VALUE when neither form
			// exists.
			value = getString(index + "");
		}
		return value;
	}

	public String getString(String key)
	{
		String value = (String) myDataMap.get(key);
		if (value == null)
		{
			value = EMPTY_VALUE;
		}
		return value;
	}

	public int getArrayCount()
	{
		// Counts from 0 up to the first missing index in either key form; with keys 0, 1, "2" and
		// 4 the result is 3, because 3 is absent.
		int i = 0;
		// count consecutive indices stored as int or string keys
		while ((myDataMap.get(i) != null || myDataMap.get(i + "") != null))
		{
			i++;
		}
		return i;
	}

	public int indexOf(String key, String value)
	{
		int r = -1;

		int count = getArrayCount();
		// Linear scan of the array elements, comparing each child's field named key; the first
		// match wins and -1 means none matched.
		for (int i = 0; i < count; i++)
		{
			String data = get(i).getString(key);
			if (data.equals(value))
			{
				r = i;
				break;
			}
		}
		return r;
	}

	@Override
	public String toString()
	{
		return myDataMap.toString();
	}

	public String print()
	{
		// Every value, including a nested DataObject's map text, is printed as a quoted string, so
		// the output is not nested JSON.
		String print = "{";
		int i = 0;
		for (Object key : myDataMap.keySet())
		{
			if (i != 0)
				print += ",";
			print += "\"" + key + "\":\"" + myDataMap.get(key) + "\"";
			i++;
		}
		return print + "}";
	}

	public JSONObject getAndSaveToJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		for (Object key : myDataMap.keySet())
		{
			// find value
			Object tempObject = myDataMap.get(key);

			// nested DataObjects are converted recursively, other values as strings
			if (tempObject instanceof DataObject)
			{
				// Int keys become their decimal string names in the JSONObject, so array-shaped
				// data is saved as a keyed object, not a JSONArray.
				jsonObject.put(key.toString(), ((DataObject) tempObject)
						.getAndSaveToJSON());
			}
			else
			{
				jsonObject.put(key.toString(), tempObject.toString());
			}
		}
		return jsonObject;
	}

	public JSONObject getAndEncodeToJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		for (Object key : myDataMap.keySet())
		{
			// find value
			Object tempObject = myDataMap.get(key);

			// nested DataObjects are converted recursively, other values Base64 encoded
			if (tempObject instanceof DataObject)
			{
				jsonObject.put(key.toString(), ((DataObject) tempObject)
						.getAndEncodeToJSON());
			}
			else
			{
				// Each leaf's text is Base64-encoded from the platform default charset with
				// NO_WRAP, giving one line without line breaks.
				String encode = Base64.encodeToString(tempObject.toString()
						.getBytes(), Base64.NO_WRAP);
				jsonObject.put(key.toString(), encode);
			}
		}
		return jsonObject;
	}

	public JSONObject getAndEncodeToJSONForUploadPhoto() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		for (Object key : myDataMap.keySet())
		{
			// find value
			Object tempObject = myDataMap.get(key);

			// nested DataObjects are converted recursively, other values Base64 encoded
			if (tempObject instanceof DataObject)
			{
				jsonObject.put(key.toString(), ((DataObject) tempObject)
						.getAndEncodeToJSONForUploadPhoto());
			}
			else
			{
				// the photo data is put as it is
				if (key.equals("photo_base"))
				{
					// Only the "photo_base" leaf, at any nesting depth, is put unencoded; every
					// other leaf is encoded as in getAndEncodeToJSON.
					jsonObject.put(key.toString(), tempObject);
				}
				else
				{
					String encode = Base64.encodeToString(tempObject
							.toString().getBytes(), Base64.NO_WRAP);
					jsonObject.put(key.toString(), encode);
				}
			}
		}
		return jsonObject;
	}

	public static Bundle DataObjectToBundle(DataObject data)
	{
		Bundle bundle = new Bundle();
		// Reads the private map of the argument directly, which a static method of the same class
		// may do.
		HashMap<Object, Object> dataMap = data.myDataMap;
		for (Object key : dataMap.keySet())
		{
			// find value
			Object tempObject = dataMap.get(key);

			// nested DataObjects become nested Bundles, other values strings
			if (tempObject instanceof DataObject)
			{
				bundle.putBundle(
						key.toString(),
						DataObjectToBundle((DataObject) tempObject));
			}
			else
			{
				bundle.putString(key.toString(), tempObject.toString());
			}
		}
		return bundle;
	}

	public static DataObject BundleToDataObject(Bundle bundle)
	{
		DataObject data = new DataObject();
		for (String key : bundle.keySet())
		{
			// find value
			Object tempObject = bundle.get(key);

			// numeric keys are stored as int indices, others as string keys
			try
			{
				// Any key that parses as an int, such as "0" or "-1", becomes an Integer key, so a
				// DataObjectToBundle round trip keeps array indices usable by getArrayCount.
				int index = Integer.parseInt(key);
				if (tempObject instanceof Bundle)
				{
					data.put(index, BundleToDataObject((Bundle) tempObject));
				}
				else
				{
					data.put(index, tempObject.toString());
				}
			}
			catch (NumberFormatException e)
			{
				if (tempObject instanceof Bundle)
				{
					data.put(key, BundleToDataObject((Bundle) tempObject));
				}
				else
				{
					data.put(key, tempObject.toString());
				}
			}
		}
		return data;
	}

	public static void WriteToStorage(DataObject data, String filename)
	{
		SharedPreferences prefs = MyApplication.getInstance()
				.getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = prefs.edit();
		// The file is cleared and committed before writing so that keys from an earlier write do
		// not survive; the recursive overload does not clear.
		mEditor.clear();
		mEditor.commit();

		HashMap<Object, Object> dataMap = data.myDataMap;
		for (Object key : dataMap.keySet())
		{
			// find value
			Object tempObject = dataMap.get(key);

			// nested DataObjects are written with ":"-joined keys
			if (tempObject instanceof DataObject)
			{
				// A child under key "user" is passed "user" as prefix, so its leaf "name" is
				// stored as "user:name".
				WriteToStorage((DataObject) tempObject, filename,
						key.toString());
			}
			else
			{
				mEditor.putString(key.toString(), tempObject.toString());
				// Each leaf is committed immediately, synchronously writing the file once per
				// value.
				mEditor.commit();
			}
		}
	}

	private static void WriteToStorage(DataObject data, String filename,
			String appendKey)
	{
		SharedPreferences prefs = MyApplication.getInstance()
				.getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = prefs.edit();

		HashMap<Object, Object> dataMap = data.myDataMap;
		for (Object key : dataMap.keySet())
		{
			// find value
			Object tempObject = dataMap.get(key);

			// nested DataObjects are written with ":"-joined keys
			if (tempObject instanceof DataObject)
			{
				// Deeper levels extend the prefix, e.g. "user:address:city".
				WriteToStorage((DataObject) tempObject, filename, appendKey
						+ ":" + key);
			}
			else
			{
				mEditor.putString(appendKey + ":" + key, tempObject.toString());
				mEditor.commit();
			}
		}
	}

	public static DataObject ReadFromStorage(String filename)
	{
		DataObject data = new DataObject();
		DataObject temp = new DataObject();
		SharedPreferences prefs = MyApplication.getInstance()
				.getSharedPreferences(filename, Context.MODE_PRIVATE);

		Map<String, ?> map = prefs.getAll();
		for (String key : map.keySet())
		{
			// Splitting on ":" restores the nesting made by WriteToStorage; a top-level key that
			// itself contained ":" is read back as nested.
			String[] names = key.split(":");
			if (names.length == 1)
			{
				data.put(names[0], map.get(key).toString());
			}
			else
			{
				for (int i = 0; i < names.length; i++)
				{
					if (i == 0)
					{
						// For "user:address:city" the loop fetches or creates "user", then
						// "address", and puts the value under "city"; every level is stored as a
						// String key, so indices come back as "0", "1", readable through the int
						// getters' fallback.
						temp = data.get(names[i], true);
					}
					else if (i == names.length - 1)
					{
						temp.put(names[i], map.get(key).toString());
					}
					else
					{
						temp = temp.get(names[i], true);
					}
				}
			}

		}
		return data;
	}

	public static DataObject InverseDataArrayForKey(DataObject data,
			String key, boolean isString)
	{
		// The clone is shallow, but the reversed array replaces the key in the copy, so the
		// original's array under key stays unchanged.
		DataObject result = data.clone();
		DataObject temp = new DataObject();

		DataObject dataObject = (DataObject) (data.myDataMap.get(key));
		int count = dataObject.getArrayCount();
		for (int i = 0; i < count; i++)
		{
			if (isString)
			{
				// Element i moves to count-1-i; with count 3, index 0 goes to 2 and 2 goes to 0.
				temp.put(count - 1 - i, dataObject.getString(i));
			}
			else
			{
				temp.put(count - 1 - i, dataObject.get(i));
			}
		}
		result.put(key, temp);
		return result;
	}

	@Override
	public DataObject clone()
	{
		DataObject result = new DataObject();
		// HashMap.clone copies the map but not its values, so nested DataObjects are shared
		// between the original and the clone.
		@SuppressWarnings("unchecked")
		HashMap<Object, Object> dataMap = (HashMap<Object, Object>) myDataMap
				.clone();
		result.myDataMap = dataMap;
		return result;
	}

	public static DataObject getJsonValueWithBase64(JSONObject jsonObject)
	{
		DataObject object = new DataObject();
		Iterator<?> iterator = jsonObject.keys();
		while (iterator.hasNext())
		{
			String key = (String) iterator.next();
			JSONObject tempObject = jsonObject.optJSONObject(key);
			JSONArray tempArray = jsonObject.optJSONArray(key);
			if (tempObject != null)
			{
				object.put(key, getJsonValueWithBase64(tempObject));
			}
			else if (tempArray != null)
			{
				object.put(key, getJsonValueWithBase64(tempArray));
			}
			else
			{
				try
				{
					// Android Base64.decode throws IllegalArgumentException for input that is not
					// valid Base64, which falls through to storing the raw string.
					String plaintext = new String(Base64.decode(
							jsonObject.optString(key), Base64.NO_WRAP));
					try
					{
						// A decoded value that parses as a JSON object is expanded into a nested
						// tree with getJsonValue, so its own leaves are not Base64-decoded again.
						JSONObject tryJson = new JSONObject(plaintext);
						if (tryJson != null)
						{
							object.put(key, getJsonValue(tryJson));
						}
					}
					catch (JSONException e)
					{
						object.put(key, plaintext);
					}
				}
				catch (IllegalArgumentException e)
				{
					// The raw string is kept when decoding fails.
					object.put(key, jsonObject.optString(key));
				}
			}
		}
		return object;
	}

	public static DataObject getJsonValueWithBase64(JSONArray jsonArray)
	{
		DataObject object = new DataObject();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject tempObject = jsonArray.optJSONObject(i);
			JSONArray tempArray = jsonArray.optJSONArray(i);
			if (tempObject != null)
			{
				object.put(i, getJsonValueWithBase64(tempObject));
			}
			else if (tempArray != null)
			{
				object.put(i, getJsonValueWithBase64(tempArray));
			}
			else
			{
				try
				{

					String plaintext = new String(Base64.decode(
							jsonArray.optString(i), Base64.NO_WRAP));
					try
					{
						JSONObject tryJson = new JSONObject(plaintext);
						if (tryJson != null)
						{
							object.put(i, getJsonValue(tryJson));
						}
					}
					catch (JSONException e)
					{
						object.put(i, plaintext);
					}
				}
				catch (IllegalArgumentException e)
				{
					object.put(i, jsonArray.optString(i));
				}
			}
		}
		return object;
	}

	public static DataObject getJsonValue(JSONObject jsonObject)
	{
		DataObject object = new DataObject();
		Iterator<?> iterator = jsonObject.keys();
		while (iterator.hasNext())
		{
			String key = (String) iterator.next();
			JSONObject tempObject = jsonObject.optJSONObject(key);
			JSONArray tempArray = jsonObject.optJSONArray(key);
			if (tempObject != null)
			{
				object.put(key, getJsonValue(tempObject));
			}
			else if (tempArray != null)
			{
				object.put(key, getJsonValue(tempArray));
			}
			else
			{
				String value = jsonObject.optString(key);
				try
				{
					// A string leaf that itself parses as a JSON object is expanded into a nested
					// DataObject; any other text is kept as is.
					JSONObject tryJson = new JSONObject(value);
					if (tryJson != null)
					{
						object.put(key, getJsonValue(tryJson));
					}
				}
				catch (JSONException e)
				{
					object.put(key, value);
				}
			}
		}
		return object;
	}

	public static DataObject getJsonValue(JSONArray jsonArray)
	{
		DataObject object = new DataObject();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject tempObject = jsonArray.optJSONObject(i);
			JSONArray tempArray = jsonArray.optJSONArray(i);
			if (tempObject != null)
			{
				object.put(i, getJsonValue(tempObject));
			}
			else if (tempArray != null)
			{
				object.put(i, getJsonValue(tempArray));
			}
			else
			{
				// optString turns numbers and booleans into their text, so every leaf ends up a
				// String.
				String value = jsonArray.optString(i);
				try
				{
					JSONObject tryJson = new JSONObject(value);
					if (tryJson != null)
					{
						object.put(i, getJsonValue(tryJson));
					}
				}
				catch (JSONException e)
				{
					object.put(i, value);
				}
			}
		}
		return object;
	}

}
