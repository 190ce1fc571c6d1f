/*
 * Shows and removes one ongoing status-bar notification that opens a given activity when tapped.
 * Every call uses the same fixed id, so calling notifyRunning again replaces the shown
 * notification instead of adding another. cancelRunningNotification removes that one notification,
 * and cancelAllNotification clears everything this app has posted.
 */
package ac.mm.android.util.communication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** 通知栏通知的助手
 */
public class NotificationUtil {
	
	/**
	 * Fixed notification id that ties notifyRunning to cancelRunningNotification.
	 */
	public static final int RUNNING_NOTIFICATION=0;
	protected NotificationManager notificationManager;
	protected Context context;
	
	public NotificationUtil(Context context){
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	/**
	 * @param intent     点击时调起的活动
	 * @param iconId     通知显示的图标
	 * @param tickerText 通知弹出的文字
	 * @param title 	 通知的标题
	 * @param text       通知显示的文字
	 */
	public void notifyRunning(final Intent intent,final int iconId,final CharSequence tickerText,final CharSequence title,final CharSequence text){
		//使通知成为常驻通知
		Notification notification = new Notification();
		// FLAG_ONGOING_EVENT keeps the notification from being swiped or cleared by the user, so
		// only cancel calls remove it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notification.icon = iconId;
		notification.tickerText = tickerText;
		// setFlags replaces any flags already on the caller's intent. NEW_TASK is needed because
		// the activity is started from outside an activity stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// With request code 0 and FLAG_UPDATE_CURRENT, each call reuses the same PendingIntent and
		// overwrites its extras with those of the newest intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, text, contentIntent);
		notificationManager.notify(RUNNING_NOTIFICATION, notification);
	}
	
	public void cancelRunningNotification(){
		notificationManager.cancel(RUNNING_NOTIFICATION);
	}
	
	public void cancelAllNotification(){
		notificationManager.cancelAll();
	}
	
}
