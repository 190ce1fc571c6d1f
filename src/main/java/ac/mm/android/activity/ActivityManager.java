/*
 * Keeps one insertion-ordered registry of live activities for the process, keyed by each
 * activity's toString() text, so activities can be finished together or by name and the oldest one
 * still present can be found. getActivityManager creates the only instance and the shared
 * synchronized LinkedHashMap together, so every instance method can rely on the map existing. Push
 * and pop calls bracket an activity's lifetime. finishActivityByName leaves entries in the map,
 * while finishAllActivities clears it.
 */
package ac.mm.android.activity;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Activity管理类,用来管理Activity
 * 
 */
public class ActivityManager {

	private final static String TAG = "QR_ActivityManager";

	// 采用有序的LinkedHashMap保存activity
	private static volatile Map<String, Activity> activityMap;
	private static ActivityManager instance;

	private ActivityManager() {
	}

	public static synchronized ActivityManager getActivityManager() {
		if (instance == null) {
			activityMap = Collections
					.synchronizedMap(new LinkedHashMap<String, Activity>());
			instance = new ActivityManager();
		}
		return instance;
	}

	/**
	 * 将activity从栈中弹出
	 * 
	 * @param popActivity
	 *            需要弹出的activity
	 */
	public synchronized Activity popActivity(Activity popActivity) {
		Log.d(TAG, "pop activity name:" + popActivity.toString());
		// Returns the removed activity, or null when nothing was registered under that activity's
		// toString() key.
		return activityMap.remove(popActivity.toString());
	}

	/**
	 * 跟据传进来的名称关闭相应的activity
	 * 
	 * @param activityName
	 *            activityName
	 */
	public synchronized void finishActivityByName(String activityName) {
		Set<String> keySet = activityMap.keySet();
		for (String name : keySet) {
			// This is a substring test on the key, so one name can finish several activities; the
			// entries stay until each activity pops itself.
			if (name.contains(activityName)) {
				Activity activity = activityMap.get(name);
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
					Log.d(TAG, "finish activity:" + activityName);
				}
			}
		}
	}

	/**
	 * 关闭栈中所有的activity并清空栈
	 * 
	 */
	public synchronized void finishAllActivities() {
		for (Activity activity : activityMap.values()) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
				Log.d(TAG, "finish activity:" + activity.toString());
			}
		}
		// Clearing here means later pops from the finished activities' onDestroy find nothing and
		// return null.
		activityMap.clear();

	}

	/**
	 * 将activity压入栈中
	 * 
	 * @param pushActivity
	 *            需要压入栈的activity
	 */
	public synchronized Activity pushActivity(Activity pushActivity) {
		Log.d(TAG, "push activity name:" + pushActivity.toString());
		// An activity whose toString() equals an existing key replaces that entry, and put returns
		// the replaced activity.
		return activityMap.put(pushActivity.toString(), pushActivity);
	}

	/**
	 * 获取栈中底部的Activity
	 */
	public Activity getRootActivity() {
		// Insertion order makes the first value the earliest pushed activity still registered; an
		// empty map falls through and returns null.
		Iterator<Activity> iterator = activityMap.values().iterator();
		while (iterator.hasNext()) {
			return iterator.next();
		}
		return null;
	}

}
