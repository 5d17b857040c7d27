/*
 * Runs nine end-to-end jobs under Robolectric, each begun the way Android begins it: launching
 * MainActivity, clicking its views, sending a system broadcast or creating the background service.
 * The results are read from what the app leaves behind: prefs, toasts, dialogs, fragments, the
 * next scheduled alarm, started or stopped services, and notifications. The AppTest helpers do the
 * shared work: launch fixes the overlay-permission answer before the activity is built, click and
 * idle drain the main looper after each action, and assertAlarmIn checks the next alarm's offset
 * from a recorded time. Each test records now() just before the action whose alarm it checks,
 * because running the looper can move the clock.
 */
package com.sellato.jprecite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–9: each started the way Android starts it. */
public class JobsTest extends AppTest {

	/**
	 * Looks the fragment up by the tag it was added under; both a missing fragment and one without
	 * a view give null.
	 */
	static View fragmentView(MainActivity a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null ? null : f.getView();
	}

	@Test
	public void job1_mainScreenAsksForOverlayPermissionAndReportsTheGrant() {
		// false makes ShadowSettings deny the overlay permission, so the main screen has a reason
		// to ask for it.
		MainActivity a = launch(false);
		View root = a.getWindow().getDecorView();
		assertTrue(shows(root, "我的單字庫") && shows(root, "設定") && shows(root, "服務"));
		// The ad container must hold exactly one child view after launch.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.adviewcontainer)).getChildCount());

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Accepting the dialog has to start the system overlay-permission screen for a result,
		// addressed to this app's package URI.
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
		assertEquals("package:com.sellato.jprecite", request.getDataString());

		ShadowSettings.setCanDrawOverlays(true);
		// The result code is RESULT_CANCELED, yet the granted toast is expected, so the app checks
		// the permission state itself rather than trusting the code.
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("單字卡視窗所需權限已開啟", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job2_serviceToggleSetsAlarmServiceAndNotification() {
		MainActivity a = launch(true);
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.tbtn_alarm);
		// While the service is off the toggle carries a RotateAnimation; turning it on swaps in a
		// ScaleAnimation, and turning it off swaps the rotation back.
		assertTrue(toggle.getAnimation() instanceof RotateAnimation);

		// Taken before the click, so an alarm set 5000 ms after any moment between t0 and the
		// assertion passes.
		long t0 = now();
		click(toggle);
		assertTrue(toggle.isChecked() && prefs().getBoolean("AlarmEnabled", false));
		assertAlarmIn(5000, t0);
		assertEquals(BackgroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, notifications().size());
		assertTrue(toggle.getAnimation() instanceof ScaleAnimation);
		assertTrue(shows(a.getWindow().getDecorView(), "服務啟動"));

		while (shadowOf(app).getNextStoppedService() != null)
			; // drops the stop that building the screen made
		// The service row, not only the toggle, turns the service off: the flag, the alarm, the
		// service and the notification all go.
		click(a.findViewById(R.id.ll_service));
		assertFalse(toggle.isChecked() || prefs().getBoolean("AlarmEnabled", true));
		assertFalse(hasAlarm());
		assertEquals(BackgroundService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, notifications().size());
		assertTrue(toggle.getAnimation() instanceof RotateAnimation);
	}

	@Test
	public void job3_settingsDialogSavesSourcesAndCardSettings() {
		MainActivity a = launch(true);
		click(a.findViewById(R.id.ll_setting));
		Dialog d = ShadowDialog.getLatestDialog();
		// With all seven sources unchecked, the save is refused by a toast and not even the food
		// key is written, so a refusal writes nothing.
		for (int id : new int[] { R.id.cb_mywordbank, R.id.cb_jlpt_1, R.id.cb_jlpt_2, R.id.cb_jlpt_3,
				R.id.cb_jlpt_4, R.id.cb_jlpt_5, R.id.cb_food })
			((CheckBox) d.findViewById(id)).setChecked(false);
		click(d.findViewById(R.id.setup_wordlevel));
		assertEquals("請至少選擇一項", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("food"));

		((CheckBox) d.findViewById(R.id.cb_food)).setChecked(true);
		// Once one source is checked, saving writes every key; the unchecked ones read false even
		// when the default passed is true.
		click(d.findViewById(R.id.setup_wordlevel));
		assertTrue(prefs().getBoolean("food", false));
		assertFalse(prefs().getBoolean("jlpt_1", true) || prefs().getBoolean("mywordbank", true));

		((EditText) d.findViewById(R.id.edit_frequency)).setText("");
		// An empty frequency field is enough for the card settings to be refused.
		click(d.findViewById(R.id.btn_setup));
		assertEquals("請輸入顯示秒數與間隔秒數", ShadowToast.getTextOfLatestToast());

		((EditText) d.findViewById(R.id.edit_frequency)).setText("12");
		((EditText) d.findViewById(R.id.edit_duration)).setText("9");
		((Spinner) d.findViewById(R.id.sp_txtsize)).setSelection(2);
		((Spinner) d.findViewById(R.id.sp_showchinese)).setSelection(1);
		((Spinner) d.findViewById(R.id.sp_webdict)).setSelection(1);
		((Spinner) d.findViewById(R.id.sp_windowcolor)).setSelection(7);
		((Spinner) d.findViewById(R.id.sp_autovoice)).setSelection(1);
		// Spinner positions 2, 1, 1, 7 and 1 are stored as the entries' display strings, not as
		// indexes, in the order size, Chinese, dictionary, colour, auto voice.
		click(d.findViewById(R.id.btn_setup));
		assertEquals("設定完成", ShadowToast.getTextOfLatestToast());
		assertEquals(12, prefs().getInt("window_frequency", 0));
		assertEquals(9, prefs().getInt("window_duration", 0));
		assertEquals("大 英 weblio 自動 開啟", prefs().getString("saved_windowtxtsize", "") + " "
				+ prefs().getString("saved_showchinese", "") + " " + prefs().getString("saved_webdict", "") + " "
				+ prefs().getString("saved_windowcolor", "") + " " + prefs().getString("saved_autovoice", ""));

		// Cancel only closes the dialog; the sources and card settings saved above stay in prefs.
		click(d.findViewById(R.id.btn_cancel));
		assertFalse(d.isShowing());
	}

	@Test
	public void job4_myWordBankAddsTranslatesAndDeletes() {
		// The bank is a single string of records, each made of six fields that each end in ●:
		// word, hybrid, a third field, description, type and a sixth field.
		prefs().edit().putString("MyWordBank", "みず●水●water●水●N5●●").commit();
		MainActivity a = launch(true);
		click(a.findViewById(R.id.ll_mywordbank));
		View bank = fragmentView(a, "MyWordBankFragment");
		ListView list = (ListView) bank.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());

		click(bank.findViewById(R.id.btn_add));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.et_name)).setText("ねこ");
		((EditText) add.findViewById(R.id.et_hybrid)).setText("猫");
		((EditText) add.findViewById(R.id.et_desc)).setText("貓");
		click(add.getButton(AlertDialog.BUTTON_POSITIVE));
		// The new record goes in front of the old one; the add dialog fills no third or sixth
		// field, and the type is the custom-word label.
		assertEquals("ねこ●猫●●貓●自訂單字●●みず●水●water●水●N5●●", prefs().getString("MyWordBank", ""));
		assertEquals(2, list.getAdapter().getCount());

		View row = list.getChildAt(0);
		assertEquals("ねこ", ((TextView) row.findViewById(R.id.tv_word)).getText().toString());
		// Translate opens a WebViewDialogFragment that shows the word and loads the translate URL
		// with the word appended after the ja/zh-TW path.
		click(row.findViewById(R.id.btn_translate));
		View web = fragmentView(a, "WebViewDialogFragment");
		assertTrue(shows(web, "ねこ"));
		assertEquals("https://translate.google.com.tw/m/translate?hl=zh-TW#ja/zh-TW/ねこ",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		click(web.findViewById(R.id.btn_webclose));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment"));
		// Closing removes the fragment by tag and also clears the fragment's static bCreated flag.
		assertFalse(WebViewDialogFragment.bCreated);

		// Row 1 is the older record; the positive button of the dialog it opens deletes it and
		// leaves only the new word.
		click(list.getChildAt(1));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("ねこ●猫●●貓●自訂單字●●", prefs().getString("MyWordBank", ""));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void job5_allWordsSearchCategoriesAndFavourite() {
		MainActivity a = launch(true);
		click(a.findViewById(R.id.ll_setting));
		// The settings dialog's all-words button opens SearchVendorFragment over every source, 30
		// words in total.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_all));
		View all = fragmentView(a, "SearchVendorFragment");
		TextView summary = (TextView) all.findViewById(R.id.tv_summary);
		assertEquals("共 30 筆搜尋結果.", summary.getText().toString());

		((EditText) all.findViewById(R.id.et_search)).setText("water");
		// Filtering happens as the text changes, without pressing a button: water matches 1 word,
		// and btn_del clears the filter back to 30.
		assertEquals("共 1 筆搜尋結果.", summary.getText().toString());
		click(all.findViewById(R.id.btn_del));
		assertEquals("共 30 筆搜尋結果.", summary.getText().toString());

		// The category bar: 全部單字, N1..N5, 食物; the chosen one has the selected look.
		ViewGroup menu = (ViewGroup) ((ViewGroup) all.findViewById(R.id.listview_menu)).getChildAt(0);
		assertEquals("食物", ((TextView) menu.getChildAt(6)).getText().toString());
		click(menu.getChildAt(6));
		assertEquals("共 5 筆搜尋結果.", summary.getText().toString());
		// The bar is fetched again after the click so the colours are read from the bar as it
		// stands after the selection: 0xFF3949AB on the chosen category, 0xFFE0E0E0 on the others.
		menu = (ViewGroup) ((ViewGroup) all.findViewById(R.id.listview_menu)).getChildAt(0);
		int selected = ((ColorDrawable) menu.getChildAt(6).getBackground()).getColor();
		int plain = ((ColorDrawable) menu.getChildAt(0).getBackground()).getColor();
		assertEquals(0xFF3949AB, selected);
		assertEquals(0xFFE0E0E0, plain);

		ListView list = (ListView) all.findViewById(R.id.listview_result);
		// Favouriting the first food row appends its record with its type unchanged, and the row's
		// heart switches to ic_love.
		click(list.getChildAt(0).findViewById(R.id.btn_fav));
		assertEquals("すし●寿司●sushi●壽司●食物●●", prefs().getString("MyWordBank", ""));
		View row = list.getChildAt(0);
		assertEquals(R.drawable.ic_love, shadowOf(row.findViewById(R.id.btn_fav).getBackground()).getCreatedFromResId());
	}

	@Test
	public void job6_cardShowsAChosenWordSavesItAndClosesByItself() throws Exception {
		// With only jlpt_3 chosen the card must show an N3 word, and AlarmEnabled lets launch set
		// the first alarm.
		chooseSources("jlpt_3");
		prefs().edit().putBoolean("AlarmEnabled", true).commit();
		launch(true); // sets the first alarm 5 s ahead
		long t0 = now();
		fireAlarm();
		View card = card();
		String text = ((TextView) card.findViewById(R.id.message_textview)).getText().toString();
		// The detail button toasts the type of the word on the card.
		click(card.findViewById(R.id.btn_detail));
		assertEquals("N3", ShadowToast.getTextOfLatestToast());
		assertAlarmIn(37000, t0);
		assertEquals(1, notifications().size());

		View save = card.findViewById(R.id.btn_save);
		assertEquals(R.drawable.ic_nolove, shadowOf(save.getBackground()).getCreatedFromResId());
		click(save);
		String saved = prefs().getString("MyWordBank", "");
		// The saved record's first field must equal the card text's first word, followed there by
		// a space, and the record must end in N3 and an empty sixth field.
		assertTrue(saved.endsWith("●N3●●") && text.startsWith(saved.substring(0, saved.indexOf('●')) + " "));
		assertEquals(R.drawable.ic_love, shadowOf(save.getBackground()).getCreatedFromResId());

		t0 = now();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(card());
		// While the card is up the alarm is 37000 ms from firing; once the card closes by itself
		// within 7 s of looper time, the alarm is reset 30000 ms ahead, so it still ends about 37
		// s after firing.
		assertAlarmIn(30000, t0);
	}

	@Test
	public void job7_bootSetsTheAlarmFromWindowFrequency() {
		prefs().edit().putBoolean("AlarmEnabled", true).putInt("window_frequency", 20).commit();
		long t0 = now();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// window_frequency 20 gives an alarm 20000 ms ahead, so the frequency is counted in
		// seconds.
		assertAlarmIn(20000, t0);
	}

	@Test
	public void job8_screenOnThroughTheServicesReceiverSetsTheAlarm() {
		prefs().edit().putBoolean("AlarmEnabled", true).commit();
		// The service is only created, never started; creation alone has to register the receiver
		// that reacts to screen-on.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
		long t0 = now();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertAlarmIn(5000, t0);

		// After the service is destroyed, user-present sets no alarm, so the receiver goes away
		// with the service.
		service.destroy();
		alarms().getNextScheduledAlarm(); // takes the alarm off
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertFalse(hasAlarm());
	}

	@Test
	public void job9_notificationOpensTheAppAndHidesFromSettings() throws Exception {
		MainActivity a = launch(true);
		click(a.findViewById(R.id.tbtn_alarm));
		// Turning the service on posts an ongoing notification whose content intent opens
		// MainActivity.
		Notification n = notifications().getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		click(a.findViewById(R.id.ll_setting));
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.sp_shownotification)).setSelection(1);
		// Saving with sp_shownotification at position 1 removes the notification straight away.
		click(d.findViewById(R.id.btn_setup));
		assertEquals(0, notifications().size());
	}
}
