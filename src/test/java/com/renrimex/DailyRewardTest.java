/*
 * Checks the daily reward countdown of TelvoZa under Robolectric: the timer text, the alarm set in
 * elapsed real time, how a shutdown and boot pair moves that alarm, the notification it ends in,
 * cancelling an alarm, and the notification sound by hour of day. Each test starts and ends with a
 * reset of the TelvoZa singleton, and the helpers read the alarm and notification services of the
 * Robolectric application.
 */
package com.renrimex;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.renrimex.parsers.SettingsParser;
import com.telvoza.helpers.AlarmService;
import com.telvoza.helpers.TelvoZa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily reward countdown, its alarm, notification and the boot/shutdown receiver. */
@RunWith(RobolectricTestRunner.class)
// instrumented, so that its System.currentTimeMillis() (the shutdown time) follows the test clock
@Config(instrumentedPackages = "com.telvoza")
public class DailyRewardTest {

	/** TelvoZa is a singleton: no countdown, observers or prefs of another test's app. */
	static void resetTelvoZa() {
		// The countdown timer is cancelled before it is dropped so it stops ticking into a later
		// test.
		TelvoZa telvoZa = TelvoZa.getInstance();
		if (telvoZa.rewardTimer != null)
			telvoZa.rewardTimer.cancel();
		telvoZa.rewardTimer = null;
		telvoZa.lastTickedMilliSeconds = 0;
		// The observers field is private, so it is reached and cleared by reflection; pref is set
		// to null the same way.
		ReflectionHelpers.<List<?>>getField(telvoZa, "observers").clear();
		ReflectionHelpers.setField(telvoZa, "pref", null);
	}

	@Before
	public void setUp() {
		resetTelvoZa();
	}

	@After
	public void tearDown() {
		resetTelvoZa();
	}

	static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		// Returns only the earliest scheduled alarm, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	static List<Notification> notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		// Running the looper lets the broadcast's receiver run before the caller checks anything.
		AppHarness.idle(0);
	}

	@Test
	public void countdownFromTheStartEndsInANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long day = SettingsParser.bonusTimeInSeconds * 1000L;
		long start = SystemClock.elapsedRealtime();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The alarm is due one bonus time after the activity started, on the elapsedRealtime
		// clock.
		assertEquals(start + day, nextAlarm().triggerAtTime);
		ActivityController<PuzzlesActivity> list = Robolectric.buildActivity(PuzzlesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		TextView timer = (TextView) list.get().findViewById(R.id.txtDailyRewardTimer);
		assertEquals("24:00:00", timer.getText().toString());
		AppHarness.idle(2000);
		// The text rounds up to whole seconds: 2000 ms into a 24-hour count leaves 86,398,000 ms,
		// which is 86398 s, shown as 23:59:58.
		assertEquals("23:59:58", timer.getText().toString());

		// the device shuts down (the app with it), is off for two hours and boots
		list.pause().stop().destroy();
		resetTelvoZa();
		// The time left is taken before the shutdown broadcast, because the clock is moved on
		// afterwards.
		long left = start + day - SystemClock.elapsedRealtime();
		broadcast(Intent.ACTION_SHUTDOWN);
		// Cancelling every alarm makes the device lose its alarms as a real shutdown would, so the
		// next alarm can only come from the boot receiver.
		app.getSystemService(AlarmManager.class).cancelAll();
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// a real boot restarts the clock; here it runs on, and the receiver caps the deadline at one bonus time
		assertEquals(SystemClock.elapsedRealtime() + left - Duration.ofHours(2).toMillis(), nextAlarm().triggerAtTime, 1000);
		assertTrue(notifications().isEmpty());

		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
		// The clock is moved to the trigger time and the alarm's PendingIntent is sent by hand to
		// make it fire.
		ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
		alarm.operation.send();
		AppHarness.idle(0);
		assertEquals(1, notifications().size());
		assertEquals(app.getString(R.string.notificationTitle), shadowOf(notifications().get(0)).getContentTitle());
		assertTrue(TelvoZa.getInstance().isDailyRewardAvailable(app));
	}

	@Test
	public void bootCountsTheTimeOffAgainstTheTimeLeft() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// ten hours left of a day's countdown
		TelvoZa.getInstance().getPref(app).edit().putLong(TelvoZa.INITIAL_DR_TIME, Duration.ofDays(1).toMillis())
				.putLong(TelvoZa.DEADLINE_ALARM, SystemClock.elapsedRealtime() + Duration.ofHours(10).toMillis()).commit();
		broadcast(Intent.ACTION_SHUTDOWN);
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(SystemClock.elapsedRealtime() + Duration.ofHours(8).toMillis(), nextAlarm().triggerAtTime);
		assertTrue(notifications().isEmpty());

		// off for longer than was left: the boot fires the notification at once
		broadcast(Intent.ACTION_SHUTDOWN);
		// Nine hours off against the eight still left means the deadline has passed by the time of
		// the boot.
		ShadowSystemClock.advanceBy(Duration.ofHours(9));
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(1, notifications().size());
		assertTrue(TelvoZa.getInstance().isDailyRewardAvailable(app));
	}

	@Test
	public void rewardTakenWhileTheCountdownRunsCancelsTheAlarmOfAnEarlierProcess() {
		Application app = RuntimeEnvironment.getApplication();
		TelvoZa.getInstance().startAlarmFromAnApp(app, Duration.ofHours(1).toMillis());
		// Clearing the static sender makes the cancel run as a new process would, without the
		// sender that scheduled the alarm.
		AlarmService.mAlarmSender = null; // the app's process was started anew
		TelvoZa.getInstance().cancelCurrentNotification(app);
		assertNull(nextAlarm());
	}

	// the notification of a clock showing that hour of the day
	private static Notification notificationAt(int hour) {
		TimeZone zone = TimeZone.getDefault();
		// Earlier notifications are cleared so that index 0 is the one shown here.
		RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
		try {
			TimeZone.setDefault(new SimpleTimeZone(0, "UTC"));
			// The zone is first set to UTC so the Calendar hour is the UTC hour, and the offset
			// then shifts it to the wanted hour: at 15:00 UTC, asking for 3 gives an offset of -12
			// hours and a local hour of 3.
			TimeZone.setDefault(new SimpleTimeZone((hour - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) * 3600000, "test"));
			TelvoZa.showNotification(RuntimeEnvironment.getApplication());
		} finally {
			// The real default zone is put back even if showing the notification throws.
			TimeZone.setDefault(zone);
		}
		return notifications().get(0);
	}

	@Test
	public void notificationSoundsOnlyInTheDay() {
		Application app = RuntimeEnvironment.getApplication();
		TelvoZa.getInstance().setNotificationComponents(app, R.drawable.ic_launcher, "title", "text", "action", R.raw.reward_ready);
		// At noon the sound is the raw resource's android.resource URI, built from the package
		// name and the resource id.
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.reward_ready, String.valueOf(notificationAt(12).sound));
		assertNull(notificationAt(3).sound);
		// no sound set: none, in the day as well
		TelvoZa.getInstance().setNotificationComponents(app, R.drawable.ic_launcher, "title", "text", "action", 0);
		// A sound id of 0 gives no sound, even at noon.
		assertNull(notificationAt(12).sound);
	}
}
