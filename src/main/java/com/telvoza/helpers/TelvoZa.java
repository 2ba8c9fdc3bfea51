/*
 * Runs a daily reward cycle. A deadline on the elapsedRealtime clock is kept in shared preferences
 * and an alarm is set for it through AlarmService. While the app is open, a CountDownTimer sends
 * ticks and a finish event to the registered DRObserver objects. The IS_DAILY_REWARD_AVAILABLE
 * flag turns true when the notification fires or is cancelled, and false when rewardCollected
 * starts a new cycle; startAlarmFromAnApp and startAlarmFromReceiver start nothing while it is
 * true. The getInstance singleton holds the observer list, the timer and the cached preferences,
 * and showNotification reads the text, icon and sound stored by setNotificationComponents.
 */
package com.telvoza.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvoza.receivers.DRBroadcastReceivers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Upravlja odbrojavanjem do dnevne nagrade, alarmom i notifikacijom, i
 * obavestava registrovane posmatrace.
 */

public class TelvoZa implements DRSubject {

	public final static String ACTION_TITLE = "actionTitle";
	public final static String CONTENT_TITLE = "contentTitle";

	/**
	 * Non-null only while a countdown runs. startCountDownTimer starts nothing while it is set,
	 * and onFinish clears it.
	 */
	public CountDownTimer rewardTimer;
	public static final String IS_DAILY_REWARD_AVAILABLE = "isDailyRewardAvailable";
	public final static String CONTENT_TEXT = "contentText";
	public final static String DEADLINE_ALARM = "deadline_alarm";
	public final static String TIME_TO_NOTIFICATION = "time_to_notification";
	public final static String INITIAL_DR_TIME = "initial_reward_time";
	public final static String OPALI_NOTIFIKACIJU_SUFIX = "opali_notifikaciju";
	public final static String ICON_RESOURCE_ID = "iconResourceId";
	public final static String SOUND_RESOURCE_ID = "soundResourceID";
	public final static String SHUTDOWN_time = "shutdown_time";
	/**
	 * Holds the last remaining time from onTick and is reset to 0 when a new timer starts.
	 * register replays it so a new observer has a value before the next tick.
	 */
	public long lastTickedMilliSeconds = 0;
	private List<DRObserver> observers = new ArrayList<DRObserver>();
	private SharedPreferences pref;
	private static TelvoZa sInstance;

	public static synchronized TelvoZa getInstance() {
		if (sInstance == null) {
			sInstance = new TelvoZa();
		}
		return sInstance;
	}

	/**
	 * The first context given decides the cached preferences, and later contexts are ignored. The
	 * file name is the package name plus DRPref.
	 */
	public SharedPreferences getPref(Context context) {
		if (pref == null) {
			pref = context.getSharedPreferences(context.getPackageName() + "DRPref", Context.MODE_PRIVATE);
		}
		return pref;
	}

	/**
	 * Always stores doDRbonusa as the initial duration. A new deadline is set only when none is
	 * stored and the reward is not available. For example, now 5000 with doDRbonusa 60000 gives a
	 * deadline of 65000. An existing deadline is kept, so calling again does not restart the wait.
	 */
	public void startAlarmFromAnApp(Context context, long doDRbonusa) {
		getInstance().getPref(context).edit().putLong(INITIAL_DR_TIME, doDRbonusa).apply();
		if (getInstance().getPref(context).getLong(DEADLINE_ALARM, 0) == 0 && !getPref(context).getBoolean(IS_DAILY_REWARD_AVAILABLE, false)) {
			getPref(context).edit().putBoolean(IS_DAILY_REWARD_AVAILABLE, false).apply();
			long msTilEvent = (java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime())) + doDRbonusa;
			// Cancelling the alarm for the same action first keeps only one alarm scheduled.
			AlarmService.stopAlarm(context, context.getApplicationContext().getPackageName() + OPALI_NOTIFIKACIJU_SUFIX);
			AlarmService.startAlarm(context, msTilEvent);
			// The pref field is already filled by the getPref calls above.
			pref.edit().putLong(DEADLINE_ALARM, msTilEvent).apply();

		}
		// The timer counts down to whatever deadline is stored, whether it was just set or kept
		// from earlier.
		if (!getPref(context).getBoolean(IS_DAILY_REWARD_AVAILABLE, false)) {
			startCountDownTimer(context);
		}
	}

	/**
	 * Reschedules from the stored deadline. Nothing happens once the reward is available.
	 */
	public void startAlarmFromReceiver(Context context) {
		if (!getPref(context).getBoolean(IS_DAILY_REWARD_AVAILABLE, false)) {
			long msTilEvent = getInstance().getPref(context).getLong(DEADLINE_ALARM, 0);
			long initDevTime = getInstance().getPref(context).getLong(INITIAL_DR_TIME, 86400000);
			// A deadline larger than the initial duration is clamped down to it and saved. For
			// example, stored 500000 with initial 60000 becomes 60000.
			if (msTilEvent > initDevTime) {
				getInstance().displayLog(context, "DRAlarmService", "extreman slucaj neregularnog pozivanja evenata, vrxcamo na inicijalno vreme: " + initDevTime);
				msTilEvent = initDevTime;
				getInstance().getPref(context).edit().putLong(DEADLINE_ALARM, msTilEvent).apply();
			}
			long now = (java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime()));
			// A future deadline is set again as an alarm. A past one, or a stored 0 meaning no
			// deadline, goes to the else branch: it sends at once the broadcast the alarm would
			// send, then clears the deadline.
			if (msTilEvent > now) {
				AlarmService.stopAlarm(context, context.getApplicationContext().getPackageName() + OPALI_NOTIFIKACIJU_SUFIX);
				AlarmService.startAlarm(context, msTilEvent);
			} else {

				getInstance().displayLog(context, "TELVOZA", "opaljuje notifikaciju iz receivera jer je vec proslo vreme");
				Intent notifikacija = new Intent(context, DRBroadcastReceivers.class);
				notifikacija.setAction(context.getApplicationContext().getPackageName() + OPALI_NOTIFIKACIJU_SUFIX);
				context.sendBroadcast(notifikacija);
				getInstance().getPref(context).edit().putLong(DEADLINE_ALARM, 0).apply();
			}
		}
	}

	/**
	 * Throws on null and replays the last tick to the new observer. Activity, Fragment and Dialog
	 * observers are added once each, and if the reward is already available they also get
	 * onTimeFinish and all app notifications are cleared. Other types get the tick but are not
	 * stored. Every observer must implement DRObserver, or the cast throws ClassCastException.
	 */
	@Override
	public void register(Object observer) {
		if (observer == null)
			throw new NullPointerException("Null Observer");

		if (lastTickedMilliSeconds >= 0)
			((DRObserver) observer).onTimeTick(lastTickedMilliSeconds);

		if (observer instanceof Activity) {
			if (!observers.contains(observer)) {
				observers.add((DRObserver) observer);
			}
			if (isDailyRewardAvailable(((Activity) observer))) {
				((DRObserver) observer).onTimeFinish();
				NotificationManager notificationManager = (NotificationManager) ((Activity) observer).getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			}
		} else if (observer instanceof Fragment) {
			if (!observers.contains(observer)) {
				observers.add((DRObserver) observer);
			}
			if (isDailyRewardAvailable(((Fragment) observer).getActivity())) {
				((DRObserver) observer).onTimeFinish();
				NotificationManager notificationManager = (NotificationManager) ((Fragment) observer).getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			}

		} else if (observer instanceof Dialog) {
			if (!observers.contains(observer)) {
				observers.add((DRObserver) observer);
			}
			if (isDailyRewardAvailable(((Dialog) observer).getContext())) {
				((DRObserver) observer).onTimeFinish();
				NotificationManager notificationManager = (NotificationManager) ((Dialog) observer).getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			}
		}

	}

	/**
	 * Removes by equals. An object that was never registered is ignored.
	 */
	@Override
	public void unregister(Object observer) {
		observers.remove(observer);

	}

	/**
	 * Does nothing while a timer exists. The remaining time is the stored deadline minus now: a
	 * deadline of 65000 at now 20000 gives 45000 ms in one-second ticks. Zero or less, which
	 * includes having no deadline, finishes every current observer at once.
	 */
	public void startCountDownTimer(final Context context) {

		if (rewardTimer == null) {
			lastTickedMilliSeconds = 0;

			long milisekundiDoBonusa = getPref(context).getLong(DEADLINE_ALARM, 0) - java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime());
			if (milisekundiDoBonusa > 0) {
				rewardTimer = new CountDownTimer(milisekundiDoBonusa, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						// Stored so that register can pass it to observers that join
						// mid-countdown.
						lastTickedMilliSeconds = millisUntilFinished;
						if (observers != null) {
							for (DRObserver observer : observers) {
								if (observer != null)
									observer.onTimeTick(millisUntilFinished);
							}
						}
					}

					@Override
					public void onFinish() {
						// Clearing the field first lets a later startCountDownTimer call create a
						// new timer.
						rewardTimer = null;
						// Resetting the deadline to 0 lets startAlarmFromAnApp set a fresh one for
						// the next cycle.
						if (TelvoZa.getInstance().getPref(context).getLong(DEADLINE_ALARM, 0) != 0) {
							TelvoZa.getInstance().getPref(context).edit().putLong(DEADLINE_ALARM, 0).apply();
						}
						for (DRObserver observer : observers) {
							if (observer != null)
								observer.onTimeFinish();
						}
					}
				}.start();
			} else {
				// rok je vec istekao
				for (DRObserver observer : observers) {
					if (observer != null)
						observer.onTimeFinish();
				}
			}
		}
	}

	/**
	 * Stores the values under the keys showNotification reads. An icon or sound id of 0 or less
	 * leaves that part out of the notification.
	 */
	public void setNotificationComponents(Context context, int iconResourceId, String contentTitle, String contenText, String actionTitle, int soundResourceID) {
		getPref(context).edit().putInt(ICON_RESOURCE_ID, iconResourceId).putString(CONTENT_TITLE, contentTitle).putString(CONTENT_TEXT, contenText).putString(ACTION_TITLE, actionTitle)
				.putInt(SOUND_RESOURCE_ID, soundResourceID).apply();
	}

	/**
	 * Starts or keeps the cycle with deadlineAlarm as its length, then stores the notification
	 * parts.
	 */
	public void initTelvoZa(Context context, long deadlineAlarm, int iconResourceId, String contentTitle, String contenText, String actionTitle, int soundResourceID) {
		getInstance().getPref(context);
		getInstance().startAlarmFromAnApp(context, deadlineAlarm);
		setNotificationComponents(context, iconResourceId, contentTitle, contenText, actionTitle, soundResourceID);
	}

	public void onResume(Object object) {
		register(object);
	}

	public void onStop(Object object) {
		unregister(object);
	}

	/**
	 * The flag is cleared before startAlarmFromAnApp is called, because that method schedules only
	 * while the reward is not available.
	 */
	public void rewardCollected(Context context, long deadLine) {
		getInstance().getPref(context).edit().putBoolean(IS_DAILY_REWARD_AVAILABLE, false).apply();
		getInstance().displayLog(context, "DRUpdate", "IS_DAILY_REWARD_AVAILABLE je false");
		startAlarmFromAnApp(context, deadLine);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Gives the same end state as fireNotification without showing anything: the flag is true,
	 * there is no alarm or deadline, and every app notification is cleared.
	 */
	public void cancelCurrentNotification(Context context) {
		getInstance().getPref(context.getApplicationContext()).edit().putBoolean(IS_DAILY_REWARD_AVAILABLE, true).apply();
		AlarmService.stopAlarm(context, context.getApplicationContext().getPackageName() + OPALI_NOTIFIKACIJU_SUFIX);
		getInstance().getPref(context).edit().putLong(DEADLINE_ALARM, 0).apply();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

	}

	public boolean isDailyRewardAvailable(Context context) {
		return getPref(context).getBoolean(IS_DAILY_REWARD_AVAILABLE, false);
	}

	/**
	 * Logs only when checkFromGooglePlay returns false.
	 */
	public void displayLog(Context context, String tag, String logMessage) {
		if (!checkFromGooglePlay(context))
			Log.i(tag, logMessage);
	}

	/**
	 * Appends a line with an HH:mm:ss time to a file in the external storage root and creates the
	 * file first if needed. IO errors are only printed.
	 */
	public void appendLog(Context context, String text) {
		File logFile = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "_TelvoZaLog.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			Date date = new Date();
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			buf.append(timeFormat.format(date) + "  " + text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the installer package name starts with the checked prefix and false when
	 * there is no installer. If the lookup throws, the initial true is kept.
	 */
	public static boolean checkFromGooglePlay(Context c) {
		boolean result = true;
		try {
			String installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());
			result = (installer == null) ? false : installer.startsWith("com.android.vending");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Runs once per cycle. The flag set here makes later calls skip until rewardCollected clears
	 * it. After the notification is shown, the alarm is cancelled and the deadline is cleared.
	 */
	public static void fireNotification(Context context) {
		if (!getInstance().getPref(context.getApplicationContext()).getBoolean(IS_DAILY_REWARD_AVAILABLE, false)) {
			showNotification(context.getApplicationContext());
			getInstance().displayLog(context, "DRUpdate", "Notifikacija");
			getInstance().getPref(context.getApplicationContext()).edit().putBoolean(IS_DAILY_REWARD_AVAILABLE, true).apply();
			getInstance().displayLog(context, "DRUpdate", "IS_DAILY_REWARD_AVAILABLE je true");
			getInstance().displayLog(context, "DRUpdate", context.getApplicationContext() == null ? "CONTEXT JE NULL" : "NIJE NULL");
			AlarmService.stopAlarm(context, context.getApplicationContext().getPackageName() + OPALI_NOTIFIKACIJU_SUFIX);// stopamo
			getInstance().getPref(context).edit().putLong(DEADLINE_ALARM, 0).apply();
		}
	}

	public static void showNotification(Context context) {
		// Tapping the notification or its action opens the app's own launch intent on a fresh
		// task.
		Intent resultIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(getInstance().getPref(context).getString(CONTENT_TITLE, "")).setContentText(getInstance().getPref(context).getString(CONTENT_TEXT, "")).setAutoCancel(true);
		try {
			// Sound is added only from 10:00 to 21:59 local time and only for a stored id above 0.
			// For example, at 22:15 the notification is silent.
			if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 10 && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22)) {

				if (getInstance().getPref(context).getInt(SOUND_RESOURCE_ID, 0) > 0) {
					builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + getInstance().getPref(context).getInt(SOUND_RESOURCE_ID, 0)));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			getInstance().displayLog(context, "DRUpdateService", "Problem sa zvukom notifikacije, usao u catch");

		}
		// Without a stored icon id above 0, no small icon or action button is set.
		if (getInstance().getPref(context).getInt(ICON_RESOURCE_ID, 0) > 0) {
			builder.setSmallIcon(getInstance().getPref(context).getInt(ICON_RESOURCE_ID, 0));
			builder.addAction(getInstance().getPref(context).getInt(ICON_RESOURCE_ID, 0), getInstance().getPref(context).getString(ACTION_TITLE, ""), resultPendingIntent);
		}
		// only a sound that is set, and not at night
		if (getInstance().getPref(context).getInt(ICON_RESOURCE_ID, 0) > 0 && getInstance().getPref(context).getInt(SOUND_RESOURCE_ID, 0) > 0
				&& Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 10 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22)
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + getInstance().getPref(context).getInt(SOUND_RESOURCE_ID, 0)));
		builder.setContentIntent(resultPendingIntent);
		// A random id from 0 to 4512 is used, so a new notification replaces an earlier one only
		// when the ids match.
		mNM.notify(new Random().nextInt(4513), builder.build());
	}

}
