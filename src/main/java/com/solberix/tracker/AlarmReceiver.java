package com.solberix.tracker;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solberix.tracker.activity.ActivityAlert;
import com.solberix.tracker.activity.ActivitySplash;

import java.util.Calendar;

/**
 * Posts the notification of a fired alarm (extras "title", "text", "not_id"). A monthly custom
 * alarm ("type" "2") fires once, so it is set again for next month; a cycle alarm ("type" "1")
 * has the cycle alarms scheduled again, for the next predicted dates.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	private static final String CHANNEL_ID = "alarms";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

		PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, ActivitySplash.class), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("text"))
				.setContentIntent(openApp)
				.setAutoCancel(true);

		notificationManager.notify(intent.getIntExtra("not_id", 0), builder.build());

		if ("2".equals(intent.getStringExtra("type")))
			setNextMonthlyAlarm(context, intent);
		else if ("1".equals(intent.getStringExtra("type")))
			ActivityAlert.refreshAlarms(context);
	}

	private static void setNextMonthlyAlarm(Context context, Intent intent)
	{
		Calendar fireDate = Calendar.getInstance();
		fireDate.set(Calendar.DAY_OF_MONTH, 1);
		fireDate.add(Calendar.MONTH, 1);
		// A day the next month lacks (31 in April) becomes its last day
		fireDate.set(Calendar.DAY_OF_MONTH, Math.min(intent.getIntExtra("day", 1), fireDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
		fireDate.set(Calendar.HOUR, intent.getIntExtra("hour", 0)); // 12 hour format, as NotificationsUtils sets it
		fireDate.set(Calendar.MINUTE, intent.getIntExtra("minute", 0));
		fireDate.set(Calendar.SECOND, 0);
		fireDate.set(Calendar.MILLISECOND, 0);
		fireDate.set(Calendar.AM_PM, intent.getIntExtra("ampm", Calendar.AM));

		Intent nextIntent = new Intent(context, AlarmReceiver.class).putExtras(intent);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intent.getIntExtra("alarmID", 0), nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTimeInMillis(), pendingIntent);
	}
}
