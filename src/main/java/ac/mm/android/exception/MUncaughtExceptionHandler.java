/*
 * Registers itself as the process-wide default uncaught-exception handler and keeps the handler
 * that was installed before it. On a crash it stores one JSON crash report in private shared
 * preferences, then either passes the crash to the earlier handler or schedules the root activity
 * to start again and ends the process. handleException creates the info map and then calls
 * collectCrashDeviceInfo, which writes into that same map, so the map must exist before that call.
 * getCrashReport and clearCrashReport let the app read the stored report and then remove it so
 * that a later crash can be recorded.
 */
package ac.mm.android.exception;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.coder.Encoder;
import ac.mm.android.util.coder.impl.JsonObjectCoder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class MUncaughtExceptionHandler implements UncaughtExceptionHandler {
	public static final String TAG = "MUncaughtExceptionHandler";
	private static final String VERSION_NAME = "versionName";
	private static final String VERSION_CODE = "versionCode";
	private static final String CRASH_REPORT = "CRASH_REPORT";
	private static MUncaughtExceptionHandler INSTANCE;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private ExpandApplication mContext;
	private Map<String, String> mDeviceCrashInfo;
	private Encoder<Map<String,String>, Void, String> jsonObjectCoder;

	private MUncaughtExceptionHandler() {
		
	}
	
	private MUncaughtExceptionHandler (ExpandApplication ctx) {
		init(ctx);
	}
	
	/**
	 * Only the first call's ctx is used; later calls return the existing instance and ignore their
	 * argument.
	 */
	public static MUncaughtExceptionHandler getInstance(ExpandApplication ctx) {
		if (INSTANCE == null) {
			INSTANCE = new MUncaughtExceptionHandler(ctx);
		}
		return INSTANCE;
	}
	
	private void init(ExpandApplication ctx) {
		mContext = ctx;
		// The earlier default is saved before being replaced, so a crash that produces no new
		// report can still be passed on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is delegated only when no new report was written and an earlier handler
		// exists. Otherwise the restart path runs, which includes the case where a report was
		// already stored and there is no earlier handler.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// Restart the app
			PendingIntent restartIntent = PendingIntent.getActivity(mContext, 0, mContext.getRootActivity().getIntent(),
					Intent.FLAG_ACTIVITY_NEW_TASK);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// The RTC alarm fires at wall-clock time three seconds from now, after the process
			// below has ended, and sends the root activity's intent again.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000,
					restartIntent);
			mContext.exitApp();
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
	
	private boolean handleException(Throwable ex) {
			boolean crashInfoCollected = false;
			if (ex != null) {
				String msg = "出现异常！程序退出\n" + ex.getClass().getName() +": "+ ex.getLocalizedMessage();
				Log.e(TAG, msg, ex);
				 //先判断是否已经有崩溃报告了，没有的话，再生成
				String crashReport = this.getCrashReport();
				// A stored non-blank report blocks a new one, so only the first crash since the
				// last clearCrashReport is kept.
				if(crashReport == null || "".equals(crashReport.trim())) {
					jsonObjectCoder = new JsonObjectCoder<String>();
					//收集崩溃信息
					mDeviceCrashInfo = new HashMap<String, String>();
					mDeviceCrashInfo.put("ExceptionName", ex.getClass().getName());
					mDeviceCrashInfo.put("StackTrace", Log.getStackTraceString(ex));
					collectCrashDeviceInfo(mContext);
					Editor editor = getSharedPreferences().edit();
					// The whole map (exception name, stack trace, package data and Build fields)
					// is stored as one JSON string under CRASH_REPORT. commit writes
					// synchronously, before the process is ended.
					editor.putString(CRASH_REPORT, jsonObjectCoder.encode(mDeviceCrashInfo, null));
					editor.commit();
					
					crashInfoCollected = true;
				}
			}
			return crashInfoCollected;
		}

		public void collectCrashDeviceInfo(Context ctx) {
			mDeviceCrashInfo.put("packageName", ctx.getPackageName());
			try {
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					mDeviceCrashInfo.put("appName", pi.applicationInfo.loadLabel(pm).toString());
					mDeviceCrashInfo.put(VERSION_NAME, pi.versionName == null ? "not set" : pi.versionName);
					mDeviceCrashInfo.put(VERSION_CODE, String.valueOf(pi.versionCode));
				}
			} catch (NameNotFoundException e) {
				Log.e(TAG, "Error while collect package info", e);
			}

			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					// Each static field of Build is read with a null receiver. A field that cannot
					// be read, or whose value is null, throws here and is only logged, so the
					// report leaves it out.
					mDeviceCrashInfo.put(field.getName(), field.get(null).toString());
					Log.d(TAG, field.getName() + " : " + field.get(null));
				} catch (Exception e) {
					Log.e(TAG, "Error while collect crash info", e);
				}
			}
		}
		
		public String getCrashReport() {
			return getSharedPreferences().getString(CRASH_REPORT, "");
		}
		
		private SharedPreferences getSharedPreferences() {
			// Both storing and reading use a private preference file named by
			// ApplicationInfo.name, so they must resolve to the same name.
			return this.mContext.getSharedPreferences(this.mContext.getApplicationInfo().name, ExpandApplication.MODE_PRIVATE);
		}
		
		public void clearCrashReport() {
			Editor editor = getSharedPreferences().edit();
			editor.remove(CRASH_REPORT);
			editor.commit();
		}
}
