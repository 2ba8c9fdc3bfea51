/*
 * Keeps a daily-reward countdown running across device reboots and fires the reward notification
 * when it ends. On shutdown, the receiver stores the wall-clock time and the countdown time left,
 * because the elapsed-realtime clock used for the deadline restarts from zero after a reboot. On
 * boot, it subtracts the time the device spent off from the time left, sets a new deadline on the
 * fresh elapsed clock and restarts the alarm. When the alarm action arrives, it either schedules
 * the alarm again for a deadline still in the future or fires the notification. Shutdown must be
 * recorded before boot for the boot step to run, since it needs a saved shutdown time above zero.
 */
package com.telvoza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telvoza.helpers.AlarmService;
import com.telvoza.helpers.TelvoZa;

public class DRBroadcastReceivers extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        TelvoZa.getInstance().displayLog(context, "DRBRoadcastReceiver", "onReceived akcija... "+intent.getAction());

        // Besides the standard boot action, a vendor quick-boot action is handled the same way.
        if ((intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))||(intent.getAction().equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON"))) {

            TelvoZa.getInstance().displayLog(context, "DRBRoadcastReceiver", "usao u boot copmleted");

            long shutdownTime= TelvoZa.getInstance().getPref(context).getLong(TelvoZa.SHUTDOWN_time, 0);

            TelvoZa.getInstance().displayLog(context, "DRBRoadcastReceiver", "ShutdownTime je "+shutdownTime);

            if (shutdownTime>0) {
                // Example: shut down at T with 3,600,000 ms left and booted at T + 600,000; the
                // new deadline is elapsedRealtime + 3,000,000.
                long timeSpentDuringShutdown = System.currentTimeMillis() - shutdownTime;
                // A zero or negative gap means the wall clock now reads no later than the saved
                // shutdown time, so the else branch restores the full time left without any
                // subtraction.
                if (timeSpentDuringShutdown>0) {

                    if (!TelvoZa.getInstance().getPref(context).getBoolean(TelvoZa.IS_DAILY_REWARD_AVAILABLE, false)) {
                        // This is negative if the device stayed off longer than the time left,
                        // which puts the deadline before the current elapsed time.
                        long timeReminaingToDailyReward = TelvoZa.getInstance().getPref(context).getLong(TelvoZa.TIME_TO_NOTIFICATION, 0) - timeSpentDuringShutdown;
                        TelvoZa.getInstance().getPref(context).edit().putLong(TelvoZa.DEADLINE_ALARM, SystemClock.elapsedRealtime() + timeReminaingToDailyReward).apply();

                        TelvoZa.getInstance().startAlarmFromReceiver(context);

                        TelvoZa.getInstance().displayLog(context, "DRBRoadcastReceiver", "Startovan je servis koji se opaljuje na time tick");
                        resetCountDownTimer(context);
                    }

                }
                else {

                    // promenjeno vreme aparata! Kazni ga
                    TelvoZa.getInstance().getPref(context).edit().putLong(TelvoZa.DEADLINE_ALARM, SystemClock.elapsedRealtime() + TelvoZa.getInstance().getPref(context).getLong(TelvoZa.TIME_TO_NOTIFICATION, 0)).apply();

                    TelvoZa.getInstance().startAlarmFromReceiver(context);

                    TelvoZa.getInstance().displayLog(context, "DRBRoadcastReceiver", "Startovan je servis koji se opaljuje na time tick, a kaznjen je zbog promene vremena");
                    resetCountDownTimer(context);
                }

            }

            // Cleared after every boot, so a later boot with no recorded shutdown skips the
            // recalculation.
            TelvoZa.getInstance().getPref(context).edit().putLong(TelvoZa.SHUTDOWN_time, 0).apply();
        }
        else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
            TelvoZa.getInstance().getPref(context).edit().putLong(TelvoZa.SHUTDOWN_time, System.currentTimeMillis()).apply();
            TelvoZa.getInstance().displayLog(context, "DRBRoadcastReceiver", "u SHUT_DOWN snimljeno:" + System.currentTimeMillis());

            long deadLinAlarm=TelvoZa.getInstance().getPref(context).getLong(TelvoZa.DEADLINE_ALARM, 0);
            // Stored as a duration rather than a deadline, because elapsedRealtime values are not
            // valid after a reboot. If no deadline was ever saved, the default of 0 makes this
            // value negative.
            TelvoZa.getInstance().getPref(context).edit().putLong(TelvoZa.TIME_TO_NOTIFICATION, deadLinAlarm - SystemClock.elapsedRealtime()).apply();
        }
        else if (intent.getAction().equalsIgnoreCase(context.getApplicationContext().getPackageName()+TelvoZa.OPALI_NOTIFIKACIJU_SUFIX)) {

                boolean isDailyRewardAvailible=TelvoZa.getInstance().getPref(context.getApplicationContext()).getBoolean(TelvoZa.IS_DAILY_REWARD_AVAILABLE, false);
                if (!isDailyRewardAvailible) {
                    long deadlineAlarm=TelvoZa.getInstance().getPref(context).getLong(TelvoZa.DEADLINE_ALARM, 0);
                    // If the deadline is still ahead, the pending alarm is cancelled and set again
                    // for it. Otherwise the countdown is finished and the notification fires.
                    if (deadlineAlarm > SystemClock.elapsedRealtime()) {
                        AlarmService.stopAlarm(context, context.getApplicationContext().getPackageName()+TelvoZa.OPALI_NOTIFIKACIJU_SUFIX);
                        AlarmService.startAlarm(context, deadlineAlarm);
                    }
                    else
                        TelvoZa.fireNotification(context);
                }
        }
        }

    /**
     * Does nothing when no reward timer exists; otherwise it cancels the timer, clears it and
     * starts a new one.
     */
    void resetCountDownTimer(Context context) {

        if (TelvoZa.getInstance().rewardTimer!=null) {
            TelvoZa.getInstance().rewardTimer.cancel();
            TelvoZa.getInstance().rewardTimer=null;

            TelvoZa.getInstance().startCountDownTimer(context);
        }
    }

}
