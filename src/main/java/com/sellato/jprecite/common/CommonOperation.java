package com.sellato.jprecite.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.sellato.jprecite.AlarmReceiver;
import com.sellato.jprecite.MainActivity;
import com.sellato.jprecite.R;
import com.sellato.jprecite.WordInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;

/**
 * Shared by the screens and the receivers. Receivers may run without MainActivity in the
 * process, so everything here works from the context alone.
 */
public class CommonOperation {
	static final String WORDS_FILE = "words.tsv";
	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL_ID = "jprecite";
	/** The settings keys of the word sources and the word_jp type each one stands for. */
	static final String[] SOURCE_KEYS = { "jlpt_1", "jlpt_2", "jlpt_3", "jlpt_4", "jlpt_5", "food" };
	static final String[] SOURCE_TYPES = { "N1", "N2", "N3", "N4", "N5", "食物" };

	static PendingIntent AlarmIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("msg", "alarm_com.sellato.jprecite");
		// One request code: a new alarm replaces the one before.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** One alarm, ms milliseconds from now, that shows the word card. */
	public static void SetAlarm(Context context, long ms) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, AlarmIntent(context));
	}

	public static void CancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(AlarmIntent(context));
	}

	/** The word database's file, built from the shipped word list when it is missing. */
	public static String GetDBPath(Context context) {
		File file = context.getDatabasePath(MainActivity.DB_NAME_DST);
		if (!file.exists()) {
			// Built under another name and renamed when complete, so a failed build is retried.
			File tmp = new File(file.getPath() + ".tmp");
			tmp.getParentFile().mkdirs();
			SQLiteDatabase.deleteDatabase(tmp);
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
			db.beginTransaction();
			try {
				db.execSQL("create table word_jp (word text, hybrid text, desc_eng text, desc_zh text, type text, extra text)");
				db.execSQL("create table word_category (name text)");
				// Each line: word, hybrid, desc_eng, desc_zh, type, extra, separated by tabs.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						context.getAssets().open(WORDS_FILE), "UTF-8"));
				LinkedHashSet<String> categories = new LinkedHashSet<String>();
				String line;
				while ((line = br.readLine()) != null) {
					if (line.equals(""))
						continue;
					String[] fields = line.split("\t", -1);
					db.execSQL("insert into word_jp values (?,?,?,?,?,?)", fields);
					categories.add(fields[4]);
				}
				br.close();
				// The categories in the order the word list first names them.
				for (String category : categories)
					db.execSQL("insert into word_category values (?)", new Object[] { category });
				db.setTransactionSuccessful();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				db.endTransaction();
				db.close();
			}
			tmp.renameTo(file);
		}
		return file.getPath();
	}

	/** A word_jp row; empty columns give "". */
	public static WordInfo GetWordInfo(Cursor cursor) {
		WordInfo w = new WordInfo();
		w.word = Column(cursor, "word");
		w.hybrid = Column(cursor, "hybrid");
		w.desc_eng = Column(cursor, "desc_eng");
		w.desc_zh = Column(cursor, "desc_zh");
		w.type = Column(cursor, "type");
		w.extra = Column(cursor, "extra");
		return w;
	}

	static String Column(Cursor cursor, String name) {
		String value = cursor.getString(cursor.getColumnIndex(name));
		return value == null ? "" : value;
	}

	/**
	 * A random word among the chosen sources: the saved words of MyWordBank when "mywordbank" is
	 * set, and the database's words of each chosen type. With none, a WordInfo with empty text.
	 */
	public static WordInfo GetRandomWordFromDB(Context context) {
		SharedPreferences settings = context.getSharedPreferences("recite_Preference", Context.MODE_PRIVATE);
		ArrayList<WordInfo> saved = new ArrayList<WordInfo>();
		if (settings.getBoolean("mywordbank", true)) {
			String[] fields = settings.getString("MyWordBank", "").split("●", -1);
			for (int i = 0; i + 5 < fields.length && fields.length > 1; i += 6) {
				WordInfo w = new WordInfo();
				w.word = fields[i];
				w.hybrid = fields[i + 1];
				w.desc_eng = fields[i + 2];
				w.desc_zh = fields[i + 3];
				w.type = fields[i + 4];
				w.extra = fields[i + 5];
				saved.add(w);
			}
		}
		ArrayList<String> types = new ArrayList<String>();
		for (int i = 0; i < SOURCE_KEYS.length; i++) {
			if (settings.getBoolean(SOURCE_KEYS[i], true))
				types.add(SOURCE_TYPES[i]);
		}
		String[] marks = new String[types.size()];
		Arrays.fill(marks, "?");
		WordInfo result = new WordInfo();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(GetDBPath(context), null);
		Cursor cursor = db.rawQuery("select * from word_jp where type in (" + String.join(",", marks) + ")",
				types.toArray(new String[0]));
		int total = saved.size() + cursor.getCount();
		if (total > 0) {
			int pick = new Random().nextInt(total);
			if (pick < saved.size()) {
				result = saved.get(pick);
			} else {
				cursor.moveToPosition(pick - saved.size());
				result = GetWordInfo(cursor);
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/** An ongoing notification; tapping it opens the main screen. */
	public static void SetupNotificationBar(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "單字卡服務",
				NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("瘋狂背日語")
				.setContentText("單字卡服務執行中")
				.setOngoing(true)
				.setContentIntent(open)
				.build();
		nm.notify(NOTIFICATION_ID, notification);
	}

	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
}
