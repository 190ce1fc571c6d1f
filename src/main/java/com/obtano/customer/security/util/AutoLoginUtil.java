/*
 * Keeps one auto-login on/off flag in a private SharedPreferences file. Enabling and disabling
 * write the flag synchronously with commit. Reading returns false when the flag was never written.
 */
package com.obtano.customer.security.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoLoginUtil {
	public static final String AUTO_LOGIN = "AUTO_LOGIN";

	public static void enableAutoLogin(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(AUTO_LOGIN, true);
		editor.commit();
	}
	
	public static void unableAutoLogin(Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(AUTO_LOGIN, false);
		editor.commit();
	}
	
	public static boolean isAutoLogin(Context context) {
		return getSharedPreferences(context).getBoolean(AUTO_LOGIN, false);
	}
	
	private static SharedPreferences getSharedPreferences(Context context) {
		// All three public methods go through this helper, so they read and write the same file,
		// keyed by the application info's name field.
		return context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE);
	}
}
