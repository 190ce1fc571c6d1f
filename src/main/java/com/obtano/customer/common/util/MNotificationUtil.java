/*
 * Extends the library NotificationUtil, using its inherited context and notificationManager, to
 * post a running notice and a car-arrival alert. A static volatile flag records whether the
 * arrival alert is showing. cancelCarArriveNotification only cancels after notifyCarArrive has
 * posted it.
 */
package com.obtano.customer.common.util;

import ac.mm.android.util.communication.NotificationUtil;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;

public class MNotificationUtil extends NotificationUtil {
	public static final int CAR_ARRIVE_NOTIFICATION = 1000;
	public static volatile boolean isNotifyCarArrive;

	public MNotificationUtil(Context context) {
		super(context);
	}

	public void notifyRunning() {
		// The context must be an Activity, because its intent and title feed the notice.
		notifyRunning(((Activity)context).getIntent(), R.drawable.icon,
				context.getString(R.string.app_name) + context.getString(R.string.running), context.getString(R.string.app_name), ((Activity)context).getTitle());
	}
	
	public synchronized void notifyCarArrive(){
		// icon bar
		Notification notification = new Notification();
		notification.icon = R.drawable.car;
		notification.tickerText = context.getString(R.string.car_arrive);
		notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		// INSISTENT repeats the alert until it is cancelled or opened, and AUTO_CANCEL removes it
		// when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

		Intent intent = new Intent();
		intent.setClass(context, DistributorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// FLAG_UPDATE_CURRENT reuses any pending intent with this request code and replaces its
		// extras, so repeated alerts do not pile up separate intents.
		PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// drop-down pane
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.car_arrive),
					contentIntent);
		notificationManager.notify(CAR_ARRIVE_NOTIFICATION, notification);
		isNotifyCarArrive = true;
	}
	
	public synchronized void cancelCarArriveNotification(){
		if(isNotifyCarArrive){
			notificationManager.cancel(CAR_ARRIVE_NOTIFICATION);
			isNotifyCarArrive = false;
		}
	}
}
