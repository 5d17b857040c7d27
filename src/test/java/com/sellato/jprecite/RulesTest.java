/*
 * Pins down the rules the jobs rest on: how the ●-delimited word bank is toggled from the card,
 * added to, imported, exported by mail, edited and shown; which sources random words come from;
 * and how the floating card's rest delay, drag offset and alarm times are worked out. The card
 * tests skip the main screen: showCard turns AlarmEnabled on, has CommonOperation.SetAlarm
 * schedule an alarm, sends that alarm's pending operation and returns the card window that
 * results. The word-bank tests open MyWordBankFragment through the launched activity and compare
 * the whole bank string, so record order matters: new and edited records go in front. Imports run
 * through the add dialog down to a file-picker result carrying a real file path.
 */
package com.sellato.jprecite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellato.jprecite.common.CommonOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on. */
public class RulesTest extends AppTest {
	/**
	 * A complete N3 record, used as a word from outside the bank: its type differs from the
	 * custom-word label.
	 */
	static final String EIKYOU = "えいきょう●影響●influence, effect●影響●N3●●";

	/** The service is on; the alarm that SetAlarm sets goes off. */
	View showCard() throws Exception {
		// The flag has to be on first: with AlarmEnabled false, an alarm that fires shows no card.
		// Returns null when no card window appears.
		prefs().edit().putBoolean("AlarmEnabled", true).commit();
		CommonOperation.SetAlarm(app, 5000);
		fireAlarm();
		return card();
	}

	/**
	 * Builds the event with down time, event time and meta state at 0; tap sends down then up at
	 * the same point, which, unlike the drag, makes the extra panel with the rest button visible.
	 */
	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, MotionEvent.ACTION_UP, 100, 100);
	}

	/**
	 * The save button's background resource: ic_love while the card's word is in the bank,
	 * ic_nolove otherwise.
	 */
	int heart(View card) {
		return shadowOf(card.findViewById(R.id.btn_save).getBackground()).getCreatedFromResId();
	}

	View openMyWordBank() {
		MainActivity a = launch(true);
		click(a.findViewById(R.id.ll_mywordbank));
		return a.getSupportFragmentManager().findFragmentByTag("MyWordBankFragment").getView();
	}

	@Test
	public void savedRecordTogglesOnTheCardAndListsInTheWordBank() throws Exception {
		// With the bank as the only source and one record in it, the card must show EIKYOU; save
		// removes it, leaving an empty string rather than no key, and a second save puts back
		// exactly the same record, type included.
		prefs().edit().putString("MyWordBank", EIKYOU).commit();
		chooseSources("mywordbank");
		View card = showCard();
		assertEquals(R.drawable.ic_love, heart(card));
		click(card.findViewById(R.id.btn_save));
		assertEquals("", prefs().getString("MyWordBank", null));
		assertEquals(R.drawable.ic_nolove, heart(card));
		click(card.findViewById(R.id.btn_save));
		assertEquals(EIKYOU, prefs().getString("MyWordBank", null));
		assertEquals(R.drawable.ic_love, heart(card));

		ListView list = (ListView) openMyWordBank().findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		String shown = "";
		for (int id : new int[] { R.id.tv_word, R.id.tv_hybrid, R.id.tv_desc, R.id.tv_type })
			shown += ((TextView) row.findViewById(id)).getText() + " ";
		// The row shows word, hybrid, description and type; the third field is not shown.
		assertEquals("えいきょう 影響 影響 N3 ", shown);
	}

	@Test
	public void addingAWordRefusesEmptyFieldsAndDuplicates() {
		String neko = "ねこ●猫●●貓●自訂單字●●";
		prefs().edit().putString("MyWordBank", neko).commit();
		View bank = openMyWordBank();
		// The first try has an empty description; the second repeats the name ねこ with a different
		// hybrid, and it is still refused, so duplicates are caught by name.
		String[][] tries = { { "ねこ", "ネコ", "" }, { "ねこ", "ネコ", "貓" } };
		String[] toasts = { "請輸入單字名稱與單字說明", "單字ねこ已存在我的單字庫" };
		for (int i = 0; i < tries.length; i++) {
			click(bank.findViewById(R.id.btn_add));
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) add.findViewById(R.id.et_name)).setText(tries[i][0]);
			((EditText) add.findViewById(R.id.et_hybrid)).setText(tries[i][1]);
			((EditText) add.findViewById(R.id.et_desc)).setText(tries[i][2]);
			click(add.getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(neko, prefs().getString("MyWordBank", ""));
		}
	}

	@Test
	public void wordsComeOnlyFromTheChosenSources() throws Exception {
		chooseSources("jlpt_3");
		// Twenty draws are all N3 when jlpt_3 is the only source.
		for (int i = 0; i < 20; i++)
			assertEquals("N3", CommonOperation.GetRandomWordFromDB(app).type);

		prefs().edit().putString("MyWordBank", "ねこ●猫●●貓●自訂單字●●").commit();
		chooseSources("mywordbank", "food");
		Set<String> types = new HashSet<String>();
		// A hundred draws over the bank and food give exactly the custom and food types, so both
		// sources are used and nothing else is.
		for (int i = 0; i < 100; i++)
			types.add(CommonOperation.GetRandomWordFromDB(app).type);
		assertEquals(new HashSet<String>(Arrays.asList("自訂單字", "食物")), types);

		// With no source chosen, a word with an empty word field comes back; the card still
		// appears, but saving it is refused and the bank stays as it was.
		chooseSources();
		assertEquals("", CommonOperation.GetRandomWordFromDB(app).word);
		View card = showCard();
		click(card.findViewById(R.id.btn_save));
		assertEquals("無法將該單字加入我的單字庫", ShadowToast.getTextOfLatestToast());
		assertEquals("ねこ●猫●●貓●自訂單字●●", prefs().getString("MyWordBank", ""));
	}

	/** The word bank's import, from its add dialog to the file the file browser returns. */
	void importFile(View bank, String content) throws Exception {
		// The content is written as UTF-8; then the add dialog's neutral button and two positive
		// confirmations lead to the picker intent, which is answered with the file's path.
		File file = new File(app.getCacheDir(), "import.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		click(bank.findViewById(R.id.btn_add));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Activity a = controller.get();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("ua.com.vassiliev.androidfilebrowser.filePathRet", file.getPath()));
		idle();
	}

	@Test
	public void importRefusesABrokenFileAndAddsNewWordsOfAGoodOne() throws Exception {
		String inu = "いぬ●犬●dog●狗●自訂單字●●";
		prefs().edit().putString("MyWordBank", inu).commit();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		View bank = openMyWordBank();

		// The second line has only two fields, so the whole file is refused and even the valid
		// first line is not added.
		importFile(bank, "とり●鳥●bird●鳥●N5●●\r\nさる●猿\r\n");
		assertEquals("匯入格式錯誤", ShadowToast.getTextOfLatestToast());
		assertEquals(inu, prefs().getString("MyWordBank", ""));

		// いぬ is skipped although its type and sixth field differ from the stored record, so
		// matching is by name; とり is put in front, with N5 replaced by the custom type.
		importFile(bank, "いぬ●犬●dog●狗●N5●x●\r\nとり●鳥●bird●鳥●N5●●\r\n");
		assertEquals("匯入作業完成", ShadowToast.getTextOfLatestToast());
		assertEquals("とり●鳥●bird●鳥●自訂單字●●" + inu, prefs().getString("MyWordBank", ""));
		assertEquals(2, ((ListView) bank.findViewById(R.id.listview)).getAdapter().getCount());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void emailBackupWritesBothFilesAndItsListImportsBack() throws Exception {
		// The backup files go to the external storage root; with an empty bank the email button
		// only toasts and writes neither file.
		File dir = Environment.getExternalStorageDirectory();
		File html = new File(dir, "WordList.html"), txt = new File(dir, "FormattedList.txt");
		View bank = openMyWordBank();
		MainActivity a = controller.get();
		click(bank.findViewById(R.id.btn_email));
		assertEquals("目前沒有單字收藏", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(html.exists() || txt.exists());

		String neko = "ねこ●猫●●貓●自訂單字●●";
		prefs().edit().putString("MyWordBank", neko + EIKYOU).commit();
		// Cancel and reopen, so the fragment reads the bank written just above.
		click(bank.findViewById(R.id.btn_cancel));
		click(a.findViewById(R.id.ll_mywordbank));
		bank = a.getSupportFragmentManager().findFragmentByTag("MyWordBankFragment").getView();
		click(bank.findViewById(R.id.btn_email));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// The backup goes out as a chooser wrapping ACTION_SEND_MULTIPLE, with the HTML and text
		// files' URIs in that order.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(html), Uri.fromFile(txt)),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(read(html).contains("單字： <b>ねこ</b>") && read(html).contains("單字： <b>えいきょう</b>"));
		// The text file holds one record per line, each ending in CRLF, in the bank's order.
		assertEquals(neko + "\r\n" + EIKYOU + "\r\n", read(txt));

		// Back through the import into an emptied bank: every word returns as a custom word.
		prefs().edit().putString("MyWordBank", "").commit();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		importFile(bank, read(txt));
		// Each imported line is put in front of the bank, so the two records come back reversed,
		// and N3 becomes the custom type.
		assertEquals("えいきょう●影響●influence, effect●影響●自訂單字●●" + neko, prefs().getString("MyWordBank", ""));
		assertEquals(2, ((ListView) bank.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void emailBackupThatCannotWriteItsFileSendsNothing() {
		// a folder where the backup's file goes
		new File(Environment.getExternalStorageDirectory(), "WordList.html").mkdirs();
		prefs().edit().putString("MyWordBank", EIKYOU).commit();
		View bank = openMyWordBank();
		click(bank.findViewById(R.id.btn_email));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// A directory sits at the HTML file's path, so writing fails: the failure toast appears
		// and no activity is started.
		assertEquals("備份檔案寫入失敗", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void onlyACustomWordIsEditedAndTheEditNeedsADescription() {
		String neko = "ねこ●猫●●貓●自訂單字●●";
		prefs().edit().putString("MyWordBank", EIKYOU + neko).commit();
		ListView list = (ListView) openMyWordBank().findViewById(R.id.listview);
		// Row 0 holds the N3 record; its dialog offers delete, and the neutral edit button is gone
		// because only custom words can be edited.
		click(list.getChildAt(0));
		AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("刪除", other.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, other.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		String[] descs = { "", "小貓" };
		String[] toasts = { "請輸入單字名稱與單字說明", "已將單字こねこ存入我的單字庫" };
		// The refused edit leaves the bank unchanged; the accepted one replaces ねこ and puts the
		// edited record first, with the third field still empty.
		String[] banks = { EIKYOU + neko, "こねこ●子猫●●小貓●自訂單字●●" + EIKYOU };
		for (int i = 0; i < descs.length; i++) {
			click(list.getChildAt(1));
			click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
			AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("貓", ((EditText) edit.findViewById(R.id.et_desc)).getText().toString());
			((EditText) edit.findViewById(R.id.et_name)).setText("こねこ");
			((EditText) edit.findViewById(R.id.et_hybrid)).setText("子猫");
			((EditText) edit.findViewById(R.id.et_desc)).setText(descs[i]);
			click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(banks[i], prefs().getString("MyWordBank", ""));
		}
		assertEquals("こねこ", ((TextView) list.getChildAt(0).findViewById(R.id.tv_word)).getText().toString());
	}

	@Test
	public void paintModeKeepsTheWordThenTheHybridThenAll() {
		prefs().edit().putString("MyWordBank", EIKYOU).commit();
		View bank = openMyWordBank();
		ListView list = (ListView) bank.findViewById(R.id.listview);
		int[] ids = { R.id.tv_word, R.id.tv_desc, R.id.tv_type, R.id.tv_hybrid };
		// Each press of btn_paint moves one step: only the word is fully opaque with the rest at
		// 0.1, then only the hybrid, then everything back at 1.
		float[][] states = { { 1, .1f, .1f, .1f }, { .1f, .1f, .1f, 1 }, { 1, 1, 1, 1 } };
		for (float[] alphas : states) {
			click(bank.findViewById(R.id.btn_paint));
			for (int i = 0; i < ids.length; i++)
				assertEquals(alphas[i], list.getChildAt(0).findViewById(ids[i]).getAlpha(), 0.001f);
		}
	}

	@Test
	public void restWaitsFiveIntervalsAndAtLeastAMinute() throws Exception {
		// Rest waits max(5 × frequency, 60) seconds: 30 gives 150, and 10 gives 50, which is
		// raised to 60.
		int[][] cases = { { 30, 150 }, { 10, 60 } };
		for (int[] c : cases) {
			prefs().edit().putInt("window_frequency", c[0]).commit();
			View card = showCard();
			tap(card);
			View rest = card.findViewById(R.id.btn_rest);
			assertEquals(View.VISIBLE, rest.getVisibility());
			long t0 = now();
			click(rest);
			assertAlarmIn(c[1] * 1000, t0);
			assertEquals("Take a break. (約" + c[1] + "秒)", ShadowToast.getTextOfLatestToast());
			assertNull(card());
		}
	}

	@Test
	public void windowOffsetIsKeptAfterADrag() throws Exception {
		// 70 dp in pixels, rounded; the card's default y offset.
		int base = (int) (70 * app.getResources().getDisplayMetrics().density + 0.5f);
		View card = showCard();
		touch(card, MotionEvent.ACTION_DOWN, 100, 100);
		touch(card, MotionEvent.ACTION_MOVE, 130, 80);
		touch(card, MotionEvent.ACTION_UP, 130, 80);
		// The drag moved the card by +30, -20 and left the extra panel hidden; cancel then saves
		// that delta.
		assertEquals(View.GONE, card.findViewById(R.id.ll_extrapannel).getVisibility());
		click(card.findViewById(R.id.btn_cancel));
		assertEquals(30, prefs().getInt("lastdeltax", 0));
		assertEquals(-20, prefs().getInt("lastdeltay", 0));

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) showCard().getLayoutParams();
		assertEquals(30, params.x);
		// On the next card x is the saved dx, 30, and y is base minus the saved dy, base - (-20).
		assertEquals(base + 20, params.y);
	}

	@Test
	public void alarmTimes() throws Exception {
		prefs().edit().putBoolean("AlarmEnabled", true).putInt("window_frequency", 20).commit();
		// The alarm going off with the screen off: again in 5 minutes, and the service started.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
		// With the display off, the fired alarm shows no card, reschedules itself 300000 ms (5
		// minutes) ahead and starts the service.
		CommonOperation.SetAlarm(app, 5000);
		long t0 = now();
		fireAlarm();
		assertNull(card());
		assertAlarmIn(300000, t0);
		assertEquals(BackgroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Screen off through the service's receiver: 5 minutes.
		Robolectric.buildService(BackgroundService.class).create();
		alarms().getNextScheduledAlarm(); // takes the alarm off
		t0 = now();
		// Creating the service registered its receiver, so screen-off also sets the alarm 5
		// minutes ahead.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertAlarmIn(300000, t0);

		// With the service off, boot cancels the alarm and an alarm going off shows nothing.
		prefs().edit().putBoolean("AlarmEnabled", false).commit();
		// With AlarmEnabled false, boot cancels the alarm; SetAlarm still schedules one, but when
		// it fires nothing is shown and nothing is rescheduled.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertFalse(hasAlarm());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
		CommonOperation.SetAlarm(app, 5000);
		fireAlarm();
		assertNull(card());
		assertFalse(hasAlarm());
	}
}
