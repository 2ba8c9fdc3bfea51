/*
 * Schedules and cancels one wakeup alarm that sends a broadcast to DRBroadcastReceivers at a set
 * time on the elapsedRealtime clock. Both methods share the PendingIntent and AlarmManager held in
 * static fields. startAlarm fills those fields. stopAlarm cancels the sender it holds, or rebuilds
 * one from the given action when none is held, and then clears both fields.
 */
package com.telvoza.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.telvoza.receivers.DRBroadcastReceivers;

public class AlarmService {
	public static PendingIntent mAlarmSender;
	public static AlarmManager am;

	public static void startAlarm(Context context, long msTilEvent) {
		// msTilEvent je apsolutno vreme u elapsedRealtime osnovi
		TelvoZa.getInstance().displayLog(context, "DRAlarmService",
				"minutes to fire notification" + (msTilEvent - java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime())) / 60000);
		Intent notifikacija = new Intent(context, DRBroadcastReceivers.class);
		notifikacija.setAction(context.getApplicationContext().getPackageName() + TelvoZa.OPALI_NOTIFIKACIJU_SUFIX);
		// Request code 0 with the same receiver and action lets stopAlarm build an equal
		// PendingIntent and cancel this alarm.
		mAlarmSender = PendingIntent.getBroadcast(context, 0, notifikacija, 0);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// From KitKat on, setExact stops the system from deferring the alarm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, msTilEvent, mAlarmSender);
		} else
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, msTilEvent, mAlarmSender);

	}

	public static void stopAlarm(Context context, String action) {
		TelvoZa.getInstance().displayLog(context, "DRAlarmService", "Stopirana akcija  " + action);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// in a new process the alarm set earlier is found again by its intent
		if (mAlarmSender == null)
			mAlarmSender = PendingIntent.getBroadcast(context, 0, new Intent(context, DRBroadcastReceivers.class).setAction(action), 0);
		am.cancel(mAlarmSender);
		mAlarmSender = null;
		am = null;
	}
}
