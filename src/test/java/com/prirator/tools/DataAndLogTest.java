/*
 * Checks three utilities. DataObject's conversions (plain JSON, encoded JSON, Bundle, storage and
 * key-wise array reversal) must rebuild the same nested sample. LogTool must append timestamped
 * lines to a separate log per address. The tutorial_1 FlyingView must scale design coordinates to
 * its measured size. sample builds one structure, and assertSample checks it the same way after
 * every round trip.
 */
package com.prirator.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellalix.widget.FlyingView;
import com.prirator.app.Host;
import com.prirator.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataAndLogTest {

	/**
	 * {"name": "Keys", "list": ["a", "b", "c"], "finders": [{"id": "x"}, {"id": "y"}]}
	 */
	private static DataObject sample() {
		// Arrays are DataObjects keyed by index. The finders are appended at getArrayCount(), so x
		// lands at 0 and y at 1.
		DataObject data = new DataObject();
		data.put("name", "Keys");
		DataObject list = new DataObject();
		list.put(0, "a");
		list.put(1, "b");
		list.put(2, "c");
		data.put("list", list);
		DataObject finders = new DataObject();
		for (String id : new String[] { "x", "y" }) {
			DataObject finder = new DataObject();
			finder.put("id", id);
			finders.put(finders.getArrayCount(), finder);
		}
		data.put("finders", finders);
		return data;
	}

	private static void assertSample(DataObject data) {
		assertEquals("Keys", data.getString("name"));
		assertEquals(3, data.get("list").getArrayCount());
		assertEquals("b", data.get("list").getString(1));
		// indexOf gives the position of the element whose id matches, 1 for y, and -1 when none
		// does.
		assertEquals(1, data.get("finders").indexOf("id", "y"));
		assertEquals(-1, data.get("finders").indexOf("id", "z"));
	}

	// J24
	@Test
	public void conversionsGiveBackWhatWasPutIn() throws Exception {
		DataObject data = sample();
		assertSample(DataObject.getJsonValue(new JSONObject(data.getAndSaveToJSON().toString())));
		JSONObject encoded = data.getAndEncodeToJSON();
		// The encoded name must differ from the plain one, and only getJsonValueWithBase64 turns
		// it back into the sample.
		assertNotEquals("Keys", encoded.getString("name"));
		assertSample(DataObject.getJsonValueWithBase64(encoded));
		Bundle bundle = DataObject.DataObjectToBundle(data);
		assertSample(DataObject.BundleToDataObject(bundle));
		Host.bleDevice();
		DataObject.WriteToStorage(data, "sample");
		assertSample(DataObject.ReadFromStorage("sample"));

		// The reversed copy has c at 0 and a at 2, while data's own list still holds a at 0, so
		// the reversal leaves its input as it was.
		DataObject inverse = DataObject.InverseDataArrayForKey(data, "list", true);
		assertEquals("c", inverse.get("list").getString(0));
		assertEquals("a", inverse.get("list").getString(2));
		assertEquals("a", data.get("list").getString(0));
	}

	// J25
	@Test
	public void logLinesAreAppendedPerAddressWithTimeAndLevel() {
		Host.bleDevice();
		LogTool log = LogTool.getInstance(RuntimeEnvironment.getApplication());
		log.d("CE:A5:C2:AD:F6:0A", "connect");
		log.w("CE:A5:C2:AD:F6:0A", "weak");
		log.e("F5:0D:CF:C1:75:04", "lost");
		// Only the two lines written for this address come back, in write order. Each line is
		// "dd/dd dd:dd:dd", a space, the level letter, a slash and the message. An address never
		// logged reads as an empty string.
		String[] lines = log.ReadFromFile("CE:A5:C2:AD:F6:0A").split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d D/connect"));
		assertTrue(lines[1].endsWith(" W/weak"));
		assertTrue(log.ReadFromFile("F5:0D:CF:C1:75:04").endsWith(" E/lost\n"));
		assertEquals("", log.ReadFromFile("11:22:33:44:55:66"));
	}

	// J27
	@Test
	public void flyingViewPlacesTheTutorialFromDesignCoordinates() {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View page = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.tutorial_1, parent, false);
		assertTrue(page instanceof FlyingView);
		page.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 400, 640);
		TextView text = (TextView) ((FlyingView) page).getChildAt(0);
		TextView more = (TextView) ((FlyingView) page).getChildAt(1);
		// 800 x 1280 design units on 400 x 640: every unit is half a pixel
		assertEquals(30, text.getLeft());
		// In design units, the left of 30 and top of 200 are 60 and 400, and the 24 px text is 48.
		// The second view ends at 600 and is centred on x 200, half of the 400 width.
		assertEquals(200, text.getTop());
		assertEquals(24, text.getTextSize(), 0.01);
		assertTrue(text.getRight() <= 30 + 340);
		assertEquals(600, more.getBottom());
		assertEquals(200, (more.getLeft() + more.getRight()) / 2, 1);
		assertEquals(18, more.getTextSize(), 0.01);
	}
}
