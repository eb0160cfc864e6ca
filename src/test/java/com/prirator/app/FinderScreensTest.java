/*
 * Robolectric tests of the finder screens reached from the All tab: the grid, the detail screen's
 * controls, editing, deletion, alarm switches, delays and the lost-position history. Each test
 * starts from Host.main. detail adds one finder at ADDRESS and taps its cell, and popupItem opens
 * the right-hand menu and taps one of its entries. After each action the stored row is read again
 * through row, so the assertions check what was stored and not only what the screen shows.
 */
package com.prirator.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prirator.data.FinderDBTool;
import com.prirator.data.FinderImageTool;
import com.prirator.data.PriraTor;
import com.prirator.tools.BleMainService;
import com.prirator.tools.RecordingTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FinderScreensTest {
	/**
	 * Every helper and most tests work on the row stored for this address.
	 */
	private static final String ADDRESS = "CE:A5:C2:AD:F6:0A";

	/**
	 * The fragment currently in the main content frame.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.text_title)).getText().toString();
	}

	/**
	 * Compares drawables by the resource id they were created from, because each call builds new
	 * drawable objects.
	 */
	private static int resId(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Read again on every call, so a deleted row comes back as null.
	 */
	private static PriraTor row() {
		return FinderDBTool.getInstance(RuntimeEnvironment.getApplication()).getRowFromAddress(ADDRESS);
	}

	/**
	 * The detail screen of the stored finder, opened from the All grid.
	 */
	private static MainActivity detail() {
		MainActivity main = Host.main();
		Host.addFinder(ADDRESS, "Keys", "3");
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// The stored finder is the first cell, so position 0 opens its detail screen.
		grid.performItemClick(null, 0, 0);
		Host.idle();
		return main;
	}

	private static void popupItem(MainActivity main, int id) {
		main.findViewById(R.id.button_right).performClick();
		// The menu is a PopupWindow, found as the latest one the application's shadow has
		// recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
		Host.idle();
	}

	// J4
	@Test
	public void allGridShowsStoredFindersAndRedraws() {
		MainActivity main = Host.main();
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// An array lets the anonymous observer count into it.
		final int[] redraws = { 0 };
		Host.addFinder(ADDRESS, "Keys", "3");
		Host.addFinder("F5:0D:CF:C1:75:04", "Bag", "");
		ListAdapter adapter = grid.getAdapter();
		// Two finders give three cells; the last one is the extra cell tapped at the end, which
		// opens a dialog.
		assertEquals(3, adapter.getCount());

		View keys = adapter.getView(0, null, grid);
		assertEquals("Keys", ((TextView) keys.findViewById(R.id.text_1)).getText().toString());
		// With no signal or battery reading yet, Keys shows signal 0 and a full battery, and its
		// IMAGE of "3" shows icon_360_4.
		assertEquals(R.drawable.all_signal_0, resId(keys.findViewById(R.id.image_1).getBackground()));
		assertEquals(R.drawable.all_battery_full, resId(keys.findViewById(R.id.image_2).getBackground()));
		assertEquals(R.drawable.icon_360_4, resId(((ImageView) keys.findViewById(R.id.image_3)).getDrawable()));
		View bag = adapter.getView(1, null, grid);
		// An empty IMAGE falls back to the default picture.
		assertEquals(R.drawable.all_default, resId(((ImageView) bag.findViewById(R.id.image_3)).getDrawable()));

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// Readings of -50 and 20 are put where the grid reads them; the refresh broadcast must
		// redraw exactly once and show signal 5 and a low battery.
		BleMainService.getLastRssiMap().put(ADDRESS, -50);
		BleMainService.getLastBattery().put(ADDRESS, 20);
		main.sendBroadcast(new Intent(BleMainService.ACTION_REFRESH));
		Host.idle();
		assertEquals(1, redraws[0]);
		keys = adapter.getView(0, null, grid);
		assertEquals(R.drawable.all_signal_5, resId(keys.findViewById(R.id.image_1).getBackground()));
		assertEquals(R.drawable.all_battery_low, resId(keys.findViewById(R.id.image_2).getBackground()));

		grid.performItemClick(null, adapter.getCount() - 1, 0);
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// J6
	@Test
	public void detailCyclesDistanceTogglesEmailAndFindsTheFinder() {
		MainActivity main = detail();
		RecordingTool tool = RecordingTool.install(ADDRESS);
		assertTrue(shown(main) instanceof DetailFragment);
		assertEquals("Keys", title(main));

		String[] states = { "Near", "Mid", "Far", "OFF" };
		// Each press moves DISTANCE one step round 1, 2, 3, 0 and the label through Near, Mid,
		// Far, OFF; the fourth press gives (3 + 1) % 4 = 0, which is OFF.
		for (int i = 0; i < 4; i++) {
			main.findViewById(R.id.distance_button).performClick();
			assertEquals("" + (i + 1) % 4, row().getDISTANCE());
			assertEquals(states[i], ((TextView) main.findViewById(R.id.distance_state)).getText().toString());
		}

		main.findViewById(R.id.find_it_button).performClick();
		// Find it sends one immediate alert of level 2, recorded by the RecordingTool returned for
		// ADDRESS.
		assertEquals("[sendImmediateAlert [2]]", tool.calls.toString());

		// With an email already stored, the button switches EMAIL_SEND between on and off without
		// asking.
		MyApplication.setEmail("me@example.com");
		main.findViewById(R.id.email_button).performClick();
		assertEquals("on", row().getEMAIL_SEND());
		assertEquals("ON", ((TextView) main.findViewById(R.id.email_state)).getText().toString());
		main.findViewById(R.id.email_button).performClick();
		assertEquals("off", row().getEMAIL_SEND());
	}

	@Test
	public void emailAlarmWithoutAnEmailAsksAndAnEmptyAnswerTurnsItOff() {
		MainActivity main = detail();
		// With no email stored, the button asks for one, and pressing done on an empty field keeps
		// the alarm off.
		MyApplication.setEmail("");
		main.findViewById(R.id.email_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.done_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("off", row().getEMAIL_SEND());
		assertEquals("OFF", ((TextView) main.findViewById(R.id.email_state)).getText().toString());

		main.findViewById(R.id.email_button).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_1)).setText("me@example.com");
		dialog.findViewById(R.id.done_button).performClick();
		assertEquals("on", row().getEMAIL_SEND());
		assertEquals("me@example.com", MyApplication.getEmail());
	}

	@Test
	public void detailTutorialShowsOnFirstVisitOnly() {
		MainActivity main = Host.main();
		// The flag is forced on so that the tutorial appears; tapping its layout removes it and
		// clears the flag, so it does not show on later visits.
		MyApplication.setShowDetailTutorial(true);
		Host.addFinder(ADDRESS, "Keys", "3");
		((GridView) main.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		Host.idle();
		View container = main.findViewById(R.id.tutorial_container);
		container.findViewById(R.id.layout).performClick();
		assertNull(container.findViewById(R.id.layout));
		assertFalse(MyApplication.showDetailTutorial());
	}

	// J7
	@Test
	public void editRenamesPicksAnIconAndStoresAPhoto() throws Exception {
		MainActivity main = detail();
		popupItem(main, R.id.button_edit);
		assertTrue(shown(main) instanceof EditFragment);

		((EditText) main.findViewById(R.id.edit_1)).setText("Wallet");
		GridView icons = (GridView) shown(main).getView().findViewById(R.id.gridView);
		// Position 7 is stored as "7" at once, before the screen is left.
		icons.performItemClick(null, 7, 7);
		assertEquals("7", row().getIMAGE());

		// the device's media store, which hands the camera app a content uri for the file
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		main.findViewById(R.id.button_photo).performClick();
		Intent capture = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		String path = FinderImageTool.getInstance(main).getImageFileUri(ADDRESS).getPath();
		// The test acts as the camera app: it writes a 2400x1800 JPEG to the file the capture
		// intent named, then returns RESULT_OK.
		FileOutputStream photo = new FileOutputStream(path);
		Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, photo);
		photo.close();
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		// The stored IMAGE becomes the photo's file path.
		assertEquals(path, row().getIMAGE());

		// Back pauses the edit screen, and that is when the new name is written.
		main.findViewById(R.id.button_left).performClick();
		Host.idle();
		assertTrue(shown(main) instanceof DetailFragment);
		assertEquals("Wallet", title(main));
		assertEquals("Wallet", row().getNAME());
		Bitmap shownPhoto = ((android.graphics.drawable.BitmapDrawable)
				((ImageView) main.findViewById(R.id.photo_image)).getDrawable()).getBitmap();
		// The 2400-pixel-wide photo is shown at half size, 1200 wide.
		assertEquals(1200, shownPhoto.getWidth());
	}

	/**
	 * Answers every call with one fixed image content uri; all other operations return nothing.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// J8
	@Test
	public void deleteAsksThenRemovesTheRowAndTheConnection() {
		MainActivity main = detail();
		RecordingTool tool = RecordingTool.install(ADDRESS);
		// Delete in the menu asks first, and the message names the finder.
		popupItem(main, R.id.button_delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Keys will be removed.", ((TextView) confirm.findViewById(R.id.text_1)).getText().toString());
		// Confirming removes the row, disconnects and unbonds the finder, and returns to All,
		// where only the extra cell is left.
		confirm.findViewById(R.id.button_ok).performClick();
		Host.idle();
		assertNull(row());
		assertFalse(RecordingTool.isConnected(ADDRESS));
		assertTrue(tool.calls.contains("removeBond"));
		assertTrue(shown(main) instanceof AllFragment);
		assertEquals(1, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	// J9
	@Test
	public void alarmSwitchesAreStoredAndTheFinderAlarmIsWrittenToTheFinder() {
		MainActivity main = detail();
		RecordingTool tool = RecordingTool.install(ADDRESS);
		main.findViewById(R.id.alert_button).performClick();
		Host.idle();
		assertTrue(shown(main) instanceof AlarmSettingFragment);

		// One press turns the phone alarm off and swaps its icon.
		main.findViewById(R.id.button_phone_alarm).performClick();
		assertEquals("off", row().getPHONE_ALARM());
		assertEquals(R.drawable.detail_cp_alarm_off, resId(((ImageView) main.findViewById(R.id.phone_alert_icon)).getDrawable()));
		// Only the finder alarm is written to the device, as a link loss level of 2, and it is the
		// only recorded call.
		main.findViewById(R.id.button_tf_alarm).performClick();
		assertEquals("on", row().getTINY_ALARM());
		assertEquals("[writeLinkLoss [2]]", tool.calls.toString());
		main.findViewById(R.id.button_reconnect_alarm).performClick();
		assertEquals("on", row().getRECONNECT_ALARM());
		// When the reconnect alarm is on, its label turns green.
		assertEquals(main.getResources().getColor(R.color.text_detail_green),
				((TextView) main.findViewById(R.id.reconnect_alert_text)).getCurrentTextColor());
	}

	// J10
	@Test
	public void delaysMoveInFiveSecondStepsWithinFiveToSixtyAndAreKept() {
		MainActivity main = detail();
		main.findViewById(R.id.delay_button).performClick();
		Host.idle();
		// the fields only show the values: no keyboard edits them
		assertFalse(main.findViewById(R.id.text_disconnect).onCheckIsTextEditor());
		assertFalse(main.findViewById(R.id.text_distance).onCheckIsTextEditor());
		// Twenty presses are more than the range needs, so the value must stop at 60 seconds,
		// stored as 60000 ms.
		for (int i = 0; i < 20; i++) {
			main.findViewById(R.id.btn_disconnect_plus).performClick();
		}
		assertEquals("60", ((TextView) main.findViewById(R.id.text_disconnect)).getText().toString());
		assertEquals(60000, MyApplication.getTimeSetting().getLostTime(ADDRESS));
		// In the same way the distance delay stops at 5 seconds, and one plus from there gives 10.
		for (int i = 0; i < 20; i++) {
			main.findViewById(R.id.btn_distance_minus).performClick();
		}
		assertEquals(5000, MyApplication.getTimeSetting().getDistanceTime(ADDRESS));
		main.findViewById(R.id.btn_distance_plus).performClick();
		assertEquals(10000, MyApplication.getTimeSetting().getDistanceTime(ADDRESS));

		// Leaving and reopening the screen shows that both values were kept.
		main.onBackPressed();
		Host.idle();
		main.findViewById(R.id.delay_button).performClick();
		Host.idle();
		assertEquals("60", ((TextView) main.findViewById(R.id.text_disconnect)).getText().toString());
		assertEquals("10", ((TextView) main.findViewById(R.id.text_distance)).getText().toString());
	}

	// J11
	@Test
	public void historyPinsTheLostPositionAndOpensTheLegalNotices() {
		MainActivity main = detail();
		PriraTor finder = row();
		// A lost time, latitude and longitude give the history screen a point to show; the time
		// appears without its seconds.
		finder.writeLostTime(main, "2026/12/01 08:05:59");
		finder.writeLostLat(main, "25.0330");
		finder.writeLostLng(main, "121.5654");
		main.findViewById(R.id.history_button).performClick();
		Host.idle();
		MapFragment history = (MapFragment) shown(main);
		assertTrue(history instanceof HistoryFragment);
		assertEquals("2026/12/01 08:05", ((TextView) main.findViewById(R.id.content_time)).getText().toString());
		// The map holds one pin titled with the finder's name at the lost point, with the camera
		// centred there at zoom 15.
		GoogleMap map = history.getMap();
		assertEquals(1, map.getMarkers().size());
		MarkerOptions pin = map.getMarkers().get(0);
		assertEquals("Keys", pin.getTitle());
		assertEquals(25.0330, pin.getPosition().latitude, 1e-9);
		assertEquals(121.5654, map.getCameraTarget().longitude, 1e-9);
		assertEquals(15, map.getZoom(), 0);

		// The right button opens the legal notices, and back returns to the history map.
		main.findViewById(R.id.button_right).performClick();
		Host.idle();
		assertTrue(shown(main) instanceof LegalInfoFragment);
		main.findViewById(R.id.button_left).performClick();
		Host.idle();
		assertTrue(shown(main) instanceof HistoryFragment);
		// The map view's text lists its pins, so finding the Keys pin at 25.033, 121.5654 shows
		// the pin survived the round trip.
		TextView mapView = (TextView) ((ViewGroup) main.findViewById(R.id.fragment_content)).getChildAt(0);
		assertTrue(mapView.getText().toString().contains("pin \"Keys\" at 25.033, 121.5654"));
	}

	@Test
	public void historyWithoutALostTimeShowsTheNoHistoryDialog() {
		MainActivity main = detail();
		// Without a lost time, the history button stays on the detail screen and shows a dialog
		// instead.
		main.findViewById(R.id.history_button).performClick();
		Host.idle();
		assertTrue(shown(main) instanceof DetailFragment);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("No lost history yet.", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

		// an address with no stored row gets an empty map
		BaseFragment.ChangeFragment(main, new HistoryFragment(), true, "11:22:33:44:55:66");
		Host.idle();
		// Opening from an unknown address still shows the map, with no markers on it.
		assertEquals(0, ((MapFragment) shown(main)).getMap().getMarkers().size());
	}
}
