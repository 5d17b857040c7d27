package com.sellato.jprecite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** What the app's tests share: the launcher, clicks, the alarm, the card window and the prefs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static {
		// Robolectric's Spinner otherwise calls onItemSelected from setSelection itself, which
		// the settings dialog's listeners (they call setSelection) turn into endless recursion.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		idle();
		SuperToast.cancelAllSuperToasts();
		SuperActivityToast.cancelAllSuperActivityToasts();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("recite_Preference", 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainActivity launch(boolean canDrawOverlays) {
		ShadowSettings.setCanDrawOverlays(canDrawOverlays);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	static long now() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * The alarm that is set was set ms ahead by something done since the given time (the clock
	 * may move while the looper runs frames).
	 */
	void assertAlarmIn(long ms, long since) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("no alarm set", alarm);
		long setAt = alarm.triggerAtTime - ms;
		assertTrue("alarm " + (alarm.triggerAtTime - since) + " ms ahead", setAt >= since && setAt <= now());
	}

	boolean hasAlarm() {
		return alarms().peekNextScheduledAlarm() != null;
	}

	/** Sends what the alarm that is set would send when it goes off. */
	void fireAlarm() throws Exception {
		alarms().getNextScheduledAlarm().operation.send();
		idle();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The floating word card on screen, or null. */
	View card() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			if (v.findViewById(R.id.message_textview) != null)
				return v;
		}
		return null;
	}

	/** Only the given word sources chosen: "mywordbank", "jlpt_1".."jlpt_5", "food". */
	void chooseSources(String... keys) {
		SharedPreferences.Editor e = prefs().edit();
		for (String k : new String[] { "mywordbank", "jlpt_1", "jlpt_2", "jlpt_3", "jlpt_4", "jlpt_5", "food" })
			e.putBoolean(k, false);
		for (String k : keys)
			e.putBoolean(k, true);
		e.commit();
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		}
		return false;
	}
}
