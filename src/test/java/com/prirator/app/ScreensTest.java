/*
 * Exercises the radar, tutorial, settings and help screens of MainActivity by clicking their views
 * and reading back views, stored settings and the service's static maps. Every test starts from
 * Host.main() or Host.bleDevice(). radar() adds two finders through the app's own store and opens
 * the radar tab. openPopup, settingRow and shown reach popups, setting rows and the fragment in
 * the tab container. drawnTexts records the strings a custom view draws, so the scale labels can
 * be checked without reading pixels. Broadcasts sent from the activity and explicit idle calls
 * stand in for the monitoring service's updates.
 */
package com.prirator.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirator.data.FinderDBTool;
import com.prirator.tools.BleMainService;
import com.prirator.tools.TinyFormula;
import com.prirator.view.RadarItemViewGroup;
import com.prirator.view.RadarLayoutNew;
import com.prirator.view.RadarScaleViewNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Addresses of the two finders that radar() stores, named Keys and Bag; the tests use them as
	 * keys into BleMainService's RSSI map and link settings.
	 */
	private static final String KEYS = "CE:A5:C2:AD:F6:0A";
	private static final String BAG = "F5:0D:CF:C1:75:04";

	/**
	 * The fragment currently in the tab content container, which tab clicks, setting rows and back
	 * presses swap.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The tutorial overlay container; a tutorial is showing while it has children, and an empty
	 * container means none.
	 */
	private static View tutorial(MainActivity main) {
		return main.findViewById(R.id.tutorial_container);
	}

	/**
	 * The finders are stored before the radar tab opens, so the radar builds a child view for
	 * each; the tests treat child 0 as Keys.
	 */
	private static MainActivity radar() {
		MainActivity main = Host.main();
		Host.addFinder(KEYS, "Keys", "3");
		Host.addFinder(BAG, "Bag", "");
		main.findViewById(R.id.tab_radar).performClick();
		Host.idle();
		return main;
	}

	private static RadarItemViewGroup finderView(MainActivity main, int index) {
		return (RadarItemViewGroup) ((RadarLayoutNew) main.findViewById(R.id.radar_layout)).getChildAt(index);
	}

	/**
	 * The popup is read back as the application's latest popup window, so this must run right
	 * after the click that opens it.
	 */
	private static PopupWindow openPopup(MainActivity main, int button) {
		main.findViewById(button).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Setting rows are compound views clicked through their button_bg; idling then runs the
	 * fragment change or dialog that the click posts.
	 */
	private static void settingRow(MainActivity main, int id) {
		main.findViewById(id).findViewById(R.id.button_bg).performClick();
		Host.idle();
	}

	/**
	 * The texts a view draws.
	 */
	private static List<String> drawnTexts(View view) {
		// Strings passed to drawText(String, float, float, Paint) are recorded in draw order
		// instead of drawn.
		final List<String> texts = new ArrayList<String>();
		// The bitmap is at least 1×1 because createBitmap rejects a zero size, which a view that
		// has not been laid out would give.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	// J3
	@Test
	public void firstRunTutorialTakesTheEmailAndShowsOnlyOnce() {
		// MainActivity is built directly, and bleDevice leaves the tutorial flags as they are, so
		// the main tutorial shows on its first page.
		Host.bleDevice();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Tap + to add a priraTor finder.", ((TextView) ((ViewGroup) tutorial(main).findViewById(R.id.layout)).getChildAt(0)).getText().toString());
		// Two clicks page forward to the email page; after done and 400 ms of looper time, the
		// email is stored and its view is gone, and one more click closes the tutorial and clears
		// its flag.
		tutorial(main).findViewById(R.id.layout).performClick();
		tutorial(main).findViewById(R.id.layout).performClick();
		((EditText) tutorial(main).findViewById(R.id.edit_1)).setText("me@example.com");
		tutorial(main).findViewById(R.id.done_button).performClick();
		Host.idleFor(400);
		assertEquals("me@example.com", MyApplication.getEmail());
		assertNull(tutorial(main).findViewById(R.id.email_view));
		tutorial(main).findViewById(R.id.layout).performClick();
		assertNull(tutorial(main).findViewById(R.id.layout));
		assertFalse(MyApplication.showMainTutorial());

		// A second MainActivity reads the cleared flag and leaves the tutorial container empty.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, ((ViewGroup) tutorial(again)).getChildCount());
	}

	// J14
	@Test
	public void radarPlacesFindersBySignalAndOpensTheirDetail() throws Exception {
		MainActivity main = radar();
		// laid out for portrait, the radar does not turn with the phone
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
		com.prirator.tools.RecordingTool.installReady(KEYS);
		assertEquals(2, ((RadarLayoutNew) main.findViewById(R.id.radar_layout)).getChildCount());
		RadarItemViewGroup keys = finderView(main, 0);

		// An RSSI of -80 placed in the service's static map and a refresh broadcast move Keys to
		// the ratio TinyFormula gives for that distance. A battery broadcast with 20 switches the
		// popup's icon to low battery, and the signal icon becomes level 3.
		BleMainService.getLastRssiMap().put(KEYS, -80);
		main.sendBroadcast(new Intent(BleMainService.ACTION_REFRESH));
		main.sendBroadcast(new Intent(BleMainService.ACTION_READ_BATTERY)
				.putExtra(BleMainService.EXTRA_DATA_STRING, KEYS).putExtra(BleMainService.EXTRA_DATA_INT, 20));
		Host.idle();
		assertEquals(TinyFormula.getDrawRatio(TinyFormula.calculateDistance(-80)), keys.getEndRatioY(), 1e-6);
		View popup = keys.findViewById(R.id.popup_view);
		assertEquals(R.drawable.all_signal_3, shadowOf(popup.findViewById(R.id.image_1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.all_battery_low, shadowOf(popup.findViewById(R.id.image_2).getBackground()).getCreatedFromResId());
		// A TF_DISCONNECT_SELF state broadcast dims the finder's first content child to alpha 0.3.
		main.sendBroadcast(new Intent(BleMainService.ACTION_STATE)
				.putExtra(BleMainService.EXTRA_DATA_STRING, KEYS).putExtra(BleMainService.EXTRA_DATA_INT, BleMainService.TF_DISCONNECT_SELF));
		Host.idle();
		assertEquals(0.3f, ((ViewGroup) keys.findViewById(R.id.content_finderview)).getChildAt(0).getAlpha(), 1e-6);

		// The popup stays invisible until the finder's icon is clicked.
		assertEquals(View.INVISIBLE, popup.getVisibility());
		((ViewGroup) keys.findViewById(R.id.content_finderview)).getChildAt(0).performClick();
		// the popup's bubble animates without end, so the next layout pass is run by hand
		View radar = main.findViewById(R.id.radar_layout);
		radar.measure(View.MeasureSpec.makeMeasureSpec(radar.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(radar.getHeight(), View.MeasureSpec.EXACTLY));
		radar.layout(radar.getLeft(), radar.getTop(), radar.getRight(), radar.getBottom());
		assertEquals(View.VISIBLE, popup.getVisibility());
		// executePendingTransactions commits the detail transaction at once, so the title already
		// shows the finder's name.
		popup.performClick();
		main.getFragmentManager().executePendingTransactions();
		assertTrue(shown(main) instanceof DetailFragment);
		assertEquals("Keys", text(main.getWindow().getDecorView(), R.id.text_title));
	}

	@Test
	public void outdoorAndIndoorUseTheirOwnFormulaAndAreStored() {
		MainActivity main = radar();
		// The distance for -80 is taken before switching, under the mode in force when the radar
		// opened.
		float outdoor = TinyFormula.calculateDistance(-80);
		PopupWindow modes = openPopup(main, R.id.button_right);
		// Choosing indoor sets the static curMode and stores it under RadarMode in the
		// RadarFragment preferences (-1 stands for no stored value), and calculateDistance(-80)
		// then gives a longer distance than before.
		modes.getContentView().findViewById(R.id.button_indoor).performClick();
		assertEquals(RadarFragment.MODE_INDOOR, RadarFragment.curMode);
		assertEquals(RadarFragment.MODE_INDOOR, main.getSharedPreferences("RadarFragment", 0).getInt("RadarMode", -1));
		assertTrue(TinyFormula.calculateDistance(-80) > outdoor);
		openPopup(main, R.id.button_right).getContentView().findViewById(R.id.button_outdoor).performClick();
		assertEquals(RadarFragment.MODE_OUTDOOR, RadarFragment.curMode);
	}

	@Test
	public void theListHidesFindersWhenClosedAndSwitchesTheirLinks() {
		MainActivity main = radar();
		// Rows come straight from the adapter's getView, so they need not be on screen; item_left
		// on row 0 marks Keys, and item_switch on row 1 turns Bag's link off.
		PopupWindow list = openPopup(main, R.id.button_left);
		ListView rows = (ListView) list.getContentView().findViewById(R.id.list);
		View first = rows.getAdapter().getView(0, null, rows);
		first.findViewById(R.id.item_left).performClick();
		View second = rows.getAdapter().getView(1, null, rows);
		second.findViewById(R.id.item_switch).performClick();
		assertFalse(BleMainService.getLinkEnable(BAG));
		// Keys is still drawn while the list is open; it leaves the radar only when button_left
		// closes the list.
		assertEquals(2, ((RadarLayoutNew) main.findViewById(R.id.radar_layout)).getChildCount());

		main.findViewById(R.id.button_left).performClick();
		assertEquals(1, ((RadarLayoutNew) main.findViewById(R.id.radar_layout)).getChildCount());

		// a third finder whose row the list never showed
		Host.addFinder("F5:0D:CF:C1:75:05", "Wallet", "");
		// The list is opened and closed once more after Wallet is stored; switch_all is then
		// pressed on the first popup's content view.
		main.findViewById(R.id.button_left).performClick();
		main.findViewById(R.id.button_left).performClick();
		// The first switch_all press turns the links off, and the second turns them back on, Bag's
		// included, even though Bag's was off before; the row view built earlier then reads isOn
		// as true.
		list.getContentView().findViewById(R.id.switch_all).performClick();
		assertFalse(BleMainService.getLinkEnable(KEYS));
		list.getContentView().findViewById(R.id.switch_all).performClick();
		assertTrue(BleMainService.getLinkEnable(KEYS));
		assertTrue(BleMainService.getLinkEnable(BAG));
		assertEquals(true, Host.getField(second.findViewById(R.id.item_switch), "isOn"));
	}

	@Test
	public void scaleLabelsFollowTheUnitAndTheRadarTutorialShowsOnce() {
		// The unit is set to feet before radar(), so the scale's first draw already uses feet.
		MyApplication.setUnit(MyApplication.Unit_Feet);
		MainActivity main = radar();
		View scale = null;
		// The scale is found as the RadarScaleViewNew sibling of the radar layout inside their
		// common parent.
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.radar_layout).getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof RadarScaleViewNew) scale = frame.getChildAt(i);
		}
		assertEquals("[90ft., 60ft., 45ft., 30ft., 15ft., 0ft.]", drawnTexts(scale).toString());
		// measured narrower, then at no width, then back: the scale stands and draws the same
		int width = scale.getWidth(), height = scale.getHeight();
		scale.measure(View.MeasureSpec.makeMeasureSpec(width / 2, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		scale.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		scale.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		assertEquals("[90ft., 60ft., 45ft., 30ft., 15ft., 0ft.]", drawnTexts(scale).toString());

		// Switching tabs away and back rebuilds the radar screen, which reads the flag and shows
		// the tutorial; two clicks close it and clear the flag, so the next switch leaves the
		// container empty.
		MyApplication.setShowRadarTutorial(true);
		main.findViewById(R.id.tab_all).performClick();
		main.findViewById(R.id.tab_radar).performClick();
		Host.idle();
		tutorial(main).findViewById(R.id.layout).performClick();
		tutorial(main).findViewById(R.id.layout).performClick();
		assertFalse(MyApplication.showRadarTutorial());
		main.findViewById(R.id.tab_all).performClick();
		main.findViewById(R.id.tab_radar).performClick();
		Host.idle();
		assertEquals(0, ((ViewGroup) tutorial(main)).getChildCount());
	}

	// J15
	@Test
	public void settingsChangeLanguageSensitivityUnitAndEmail() {
		MainActivity main = Host.main();
		main.findViewById(R.id.tab_info).performClick();
		Host.idle();
		View info = shown(main).getView();

		settingRow(main, R.id.languageButton);
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choice 3 stores the language ja, and the language row, title and All tab then read in
		// Japanese.
		shadowOf(languages).clickOnItem(3);
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("ja", MyApplication.getLanguage());
		assertEquals("", MyApplication.getCountry());
		assertEquals("日本語", text(info.findViewById(R.id.languageButton), R.id.content));
		assertEquals("情報", text(main.getWindow().getDecorView(), R.id.text_title));
		assertEquals("すべて", text(main.getWindow().getDecorView(), R.id.tab_all));

		// Each click on the sensitivity row moves to the next level, in the order high, medium,
		// low; after the three clicks the stored frequency is 5.
		String[] sensitivity = { "高", "中", "低" };
		for (String expected : sensitivity) {
			settingRow(main, R.id.frequencyButton);
			assertEquals(expected, text(info.findViewById(R.id.frequencyButton), R.id.content));
		}
		assertEquals(5, MyApplication.getFrequency());

		settingRow(main, R.id.unitButton);
		AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choice 2 in the unit list is feet.
		shadowOf(units).clickOnItem(2);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(MyApplication.Unit_Feet, MyApplication.getUnit());

		settingRow(main, R.id.emailButton);
		Dialog email = ShadowDialog.getLatestDialog();
		((EditText) email.findViewById(R.id.edit_1)).setText("me@example.com");
		email.findViewById(R.id.done_button).performClick();
		assertEquals("me@example.com", MyApplication.getEmail());
		assertEquals("me@example.com", text(info.findViewById(R.id.emailButton), R.id.content));

		settingRow(main, R.id.termsButton);
		assertTrue(shown(main) instanceof TermsFragment);
		assertTrue(text(shown(main).getView(), R.id.text_1).startsWith("Terms of Use"));
	}

	@Test
	public void theStoredLanguageIsTheCheckedChoice() {
		MainActivity main = Host.main();
		// zh with country CN is stored before the Info tab opens, so the language dialog checks
		// item 2.
		MyApplication.setLanguage("zh");
		MyApplication.setCountry("CN");
		main.findViewById(R.id.tab_info).performClick();
		Host.idle();
		settingRow(main, R.id.languageButton);
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, languages.getListView().getCheckedItemPosition());

		// a cancelled choice is dropped: the dialog and the unit row show what is stored
		shadowOf(languages).clickOnItem(5);
		languages.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		settingRow(main, R.id.languageButton);
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		View info = shown(main).getView();
		String unit = text(info.findViewById(R.id.unitButton), R.id.content);
		settingRow(main, R.id.unitButton);
		AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(units).clickOnItem(2);
		units.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// Confirming the email dialog updates the info rows again, so the unit row must still show
		// the value read before the cancelled unit choice.
		settingRow(main, R.id.emailButton);
		ShadowDialog.getLatestDialog().findViewById(R.id.done_button).performClick();
		assertEquals(unit, text(info.findViewById(R.id.unitButton), R.id.content));
	}

	// J16
	@Test
	public void helpShowsTroubleshootingTheManualAndAVideoWhoseFullscreenBackLeavesFirst() {
		MainActivity main = Host.main();
		main.findViewById(R.id.tab_info).performClick();
		Host.idle();
		settingRow(main, R.id.helpButton);
		HelpFragment help = (HelpFragment) shown(main);
		// The video is the first child of youtube_view; a click switches it to fullscreen, the
		// first back only leaves fullscreen, and the second back returns to Settings.
		TextView video = (TextView) ((ViewGroup) help.getView().findViewById(R.id.youtube_view)).getChildAt(0);
		assertEquals("Video CQKYzhzr9z0", video.getText().toString());
		video.performClick();
		assertEquals("Video CQKYzhzr9z0 (fullscreen)", video.getText().toString());
		main.onBackPressed();
		Host.idle();
		assertEquals("Video CQKYzhzr9z0", video.getText().toString());
		assertTrue(shown(main) instanceof HelpFragment);
		main.onBackPressed();
		Host.idle();
		assertTrue(shown(main) instanceof SettingFragment);

		settingRow(main, R.id.helpButton);
		settingRow(main, R.id.troubleshootButton);
		// The troubleshooting page goes to the WebView through loadDataWithBaseURL; button_left
		// then leaves it for the help page, whose manual row is clicked next.
		WebView web = (WebView) shown(main).getView().findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Troubleshooting"));
		main.findViewById(R.id.button_left).performClick();
		Host.idle();

		settingRow(main, R.id.manualButton);
		// The manual row starts an activity instead of swapping a fragment, so its intent is used
		// to build the TutorialActivity.
		Intent manual = shadowOf(main).getNextStartedActivity();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, manual).setup().get();
		View root = ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
		root.findViewById(R.id.layout).performClick();
		root.findViewById(R.id.layout).performClick();
		// After two pages, button_pass and 400 ms of looper time still leave the tutorial running;
		// one more page click finishes it.
		root.findViewById(R.id.button_pass).performClick();
		Host.idleFor(400);
		assertFalse(tutorial.isFinishing());
		root.findViewById(R.id.layout).performClick();
		Host.idle();
		assertTrue(tutorial.isFinishing());
	}
}
