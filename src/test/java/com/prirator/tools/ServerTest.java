/*
 * Robolectric tests that run the app's activity and ServerAPI calls against a StandInServer from
 * Host.server, then read the JSON bodies it received on each path. They cover the version check
 * and its update dialog, sending the push token and resending it when the language changes, the
 * bodies of several API calls, and the retry of a lost-finder email that failed. Posts are
 * asynchronous, so each test waits on Host.await with a condition on the received bodies before
 * asserting. The server lives in a field that each test sets and stopServer stops.
 */
package com.prirator.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prirator.app.Host;
import com.prirator.app.MainActivity;
import com.prirator.app.MyApplication;
import com.prirator.app.R;
import com.prirator.data.FinderDBTool;
import com.prirator.data.PriraTor;
import com.prirator.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private static final String ADDRESS = "CE:A5:C2:AD:F6:0A";
	private StandInServer server;

	/**
	 * Runs after every test, so a server a test left running is stopped before the next test
	 * starts its own.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Parses the newest body received on the path. With none received, get(-1) throws, so call
	 * this only after waiting for a post.
	 */
	private JSONObject last(String path) throws Exception {
		List<String> bodies = server.received(path);
		return new JSONObject(bodies.get(bodies.size() - 1));
	}

	/**
	 * True only when the latest dialog is a showing AlertDialog with the alert_version_2 message,
	 * so another dialog, or an update dialog already dismissed, counts as no offer.
	 */
	private static boolean updateDialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing()
				&& app().getString(R.string.alert_version_2).equals(shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	/**
	 * Asks for the version as a resume does and waits for the answer to be handled.
	 */
	private boolean updateOffered(MainActivity main, String newest) throws Exception {
		// Each round starts a fresh server that announces newest, and clears the dialog record so
		// a dialog from an earlier round can't be read as this round's answer.
		if (server != null) server.stop();
		server = Host.server(newest);
		ShadowDialog.reset();
		final boolean[] answered = { false };
		ServerAPI.sendVersionApi(main);
		// A second post to the same URL, made after the app's own, acts as a marker: once its
		// answer arrives, the main looper is idled so the app's answer is handled before the
		// dialog is read.
		new com.loopj.android.http.AsyncHttpClient().post(ServerAPI.VersionUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				answered[0] = true;
			}
		});
		Host.await(() -> answered[0]);
		Host.idle();
		return updateDialogShowing();
	}

	// J17
	@Test
	public void aNewerVersionOnResumeShowsTheUpdateDialog() {
		// The server already offers 1.0.1 when the activity starts, so the check made on resume
		// must bring up the dialog by itself.
		server = Host.server("1.0.1");
		Host.main();
		Host.await(ServerTest::updateDialogShowing);
	}

	@Test
	public void versionsAreComparedSegmentBySegment() throws Exception {
		MainActivity main = Host.main();
		assertFalse(updateOffered(main, "1.0.0"));
		assertFalse(updateOffered(main, "0.9.9"));
		assertTrue(updateOffered(main, "1.0.10"));
		assertTrue(updateOffered(main, "1.0.0.1"));
		assertFalse(updateOffered(main, "1.0"));
		// With no server, the request fails; waiting and idling shows that a failed check opens no
		// dialog.
		server.stop();
		server = null;
		ShadowDialog.reset();
		ServerAPI.sendVersionApi(main);
		Thread.sleep(300);
		Host.idle();
		assertFalse(updateDialogShowing());
	}

	// J18
	@Test
	public void thePushTokenIsSentOnceAndAgainWithANewLanguage() throws Exception {
		server = Host.server("1.0.0");
		MainActivity main = Host.main();
		Host.await(() -> server.received("/notice").size() == 1);
		JSONObject notice = last("/notice");
		String token = notice.getString("token");
		assertFalse(token.isEmpty());
		assertEquals("A", notice.getString("os"));
		assertEquals(MyApplication.getLanguage() + "_" + MyApplication.getCountry(), notice.getString("locale"));
		// The flag must be stored before a second activity starts, and that start must then post
		// no second notice.
		Host.await(() -> app().getSharedPreferences("PushData", 0).getBoolean("AlreadySendToken", false));

		Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(300);
		Host.idle();
		assertEquals(1, server.received("/notice").size());

		// Picking items 3, 5, 6 and 1 of the language list should send these locales; a language
		// with no country leaves the part after the underscore empty, as in fr_.
		String[] expected = { "ja_JP", "es_ES", "fr_", "zh_TW" };
		int[] choices = { 3, 5, 6, 1 };
		main.findViewById(R.id.tab_info).performClick();
		Host.idle();
		for (int i = 0; i < choices.length; i++) {
			main.findViewById(R.id.languageButton).findViewById(R.id.button_bg).performClick();
			AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(languages).clickOnItem(choices[i]);
			languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The startup notice was the first, so round i expects i + 2 notices in all, each with
			// the same token.
			final int sent = i + 2;
			Host.await(() -> server.received("/notice").size() == sent);
			assertEquals(expected[i], last("/notice").getString("locale"));
			assertEquals(token, last("/notice").getString("token"));
		}
	}

	// J23
	@Test
	public void eachCallDeliversItsBody() throws Exception {
		server = Host.server("1.0.0");
		server.addProduct("{\"name\":\"priraTor\",\"price\":\"19.99\"}");
		Host.main();
		MyApplication.setEmail("me@example.com");
		final boolean[] emailed = { false };
		ServerAPI.sendEmailApi(app(), "鍵", ADDRESS, new LatLng(25.033, 121.5654), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				emailed[0] = true;
			}
		});
		ServerAPI.sendFindApi(app(), ADDRESS, "me@example.com");
		Location here = new Location("gps");
		here.setLatitude(25.5);
		here.setLongitude(121.25);
		ServerAPI.sendReportApi(app(), ADDRESS, here);
		ServerAPI.sendPaypalApi();
		ServerAPI.sendProductApi();
		BleMainService.addDevice(ADDRESS, new RecordingTool());
		// One wait covers every call, since the posts are asynchronous and may arrive in any
		// order; the email is counted by its own handler.
		Host.await(() -> emailed[0] && server.received("/find").size() == 1 && server.received("/report").size() == 1
				&& server.received("/paypal").size() == 1 && server.received("/mobile").size() == 1);

		JSONObject email = last("/email");
		assertEquals("鍵", email.getString("name"));
		assertEquals("me@example.com", email.getString("email"));
		// Coordinates come back as the same decimal strings they were given, such as 25.033 and
		// 121.5654.
		assertEquals("25.033", email.getString("lat"));
		assertEquals("121.5654", email.getString("lng"));
		assertEquals(ADDRESS, email.getString("udid"));
		assertEquals("me@example.com", last("/find").getString("email"));
		assertEquals("25.5", last("/report").getString("lat"));
		assertEquals(ADDRESS, last("/report").getString("udid"));
		JSONObject mobile = last("/mobile");
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, mobile.getString("name"));
		assertEquals("Android" + Build.VERSION.RELEASE, mobile.getString("version"));
		// The finder's stored name is expected to match the name of the product the server
		// offered.
		assertEquals("priraTor", FinderDBTool.getInstance(app()).getRowFromAddress(ADDRESS).getNAME());
	}

	@Test
	public void aFailedLostEmailWithAPositionIsSentAgainLater() throws Exception {
		Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		PriraTor finder = FinderDBTool.getInstance(app()).getRowFromAddress(ADDRESS);
		finder.writeEmailSend(app(), "on");
		MyApplication.setEmail("me@example.com");
		// The last position is kept in preferences named after the address with its colons turned
		// into underscores.
		app().getSharedPreferences(ADDRESS.replace(":", "_"), 0).edit()
				.putString("lat", "25.033").putString("lng", "121.5654").commit();
		FinderLostTool.getInstance(app()).startLostProcess(finder);
		// the post fails while no server runs; the app tries again 10 s later
		Thread.sleep(1000);
		Host.idle();
		// The server starts only after the first attempt failed, so the single /email that arrives
		// must come from the retry.
		server = Host.server("1.0.0");
		Host.await(() -> server.received("/email").size() == 1);
		assertEquals("25.033", last("/email").getString("lat"));
		assertEquals("Keys", last("/email").getString("name"));
	}
}
