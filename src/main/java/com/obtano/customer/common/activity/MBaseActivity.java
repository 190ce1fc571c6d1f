/*
 * Common base for the app's activities. onCreate creates a notification helper and caches the
 * CustomerApplication. onResume locks the screen to portrait and posts a running notification. The
 * remaining helpers show toasts and dialogs, read shared preferences, hide the keyboard, go to the
 * main tab or ask before exiting.
 */
package com.obtano.customer.common.activity;

import ac.mm.android.activity.BaseActivity;
import ac.mm.android.app.ExpandApplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.common.util.MNotificationUtil;
import com.obtano.customer.ui.MainTab;

/**
 * 基本activity
 */
public abstract class MBaseActivity extends BaseActivity {

	protected MNotificationUtil notificationUtil;

	/**
	 * Stays null until onCreate runs, so getApp() called before that returns null.
	 */
	private CustomerApplication app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationUtil = new MNotificationUtil(this);
		app = (CustomerApplication) getApplication();
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume so the portrait request is already made when the activity
		// resumes.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onResume();
		// Called on every resume, so the notification is posted again each time any subclass comes
		// to the front.
		notificationUtil.notifyRunning();
	}

	public CustomerApplication getApp() {
		return app;
	}

	protected void goHome() {
		Intent intent = new Intent(MBaseActivity.this, MainTab.class);
		// CLEAR_TOP finishes the activities above an existing MainTab and brings it forward,
		// instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	protected void exitApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(
					R.drawable.ic_menu_more).setTitle(R.string.exit_app).setMessage(
					R.string.confirm_exit).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((ExpandApplication)getApplication())
									.exitApp();
						}
					}).setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	
	public SharedPreferences getSharedPreferences() {
		// The preferences file is named after the application class name from ApplicationInfo, so
		// every subclass shares the same private file.
		return getSharedPreferences(
				getApplicationInfo().name, Context.MODE_PRIVATE);
	}

	/**
	 * 弹出短时间提示
	 * 
	 * @param resid
	 */
	protected void shortToast(int resid) {
		showToast(resid, Toast.LENGTH_SHORT);
	}

	/**
	 * 弹出长时间提示
	 * 
	 * @param resid
	 */
	protected void longToast(int resid) {
		showToast(resid, Toast.LENGTH_LONG);
	}

	protected void showToast(int resid, int duration) {
		Toast.makeText(this, resid, duration).show();
	}

	/**
	 * 弹出短时间提示
	 * 
	 * @param text
	 */
	protected void shortToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	/**
	 * 弹出长时间提示
	 * 
	 * @param text
	 */
	protected void longToast(String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	protected void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/**
	 * 弹出警告提示
	 * 
	 * @param content
	 */
	protected void showAlertDialog(int content) {
		String message = getString(content);
		showAlertDialog(message);
	}

	/**
	 * 弹出警告提示
	 * 
	 * @param message
	 */
	protected void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert)
				.setTitle(R.string.main_alert_title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							// Empty handler: the button only dismisses the dialog. Because
							// setCancelable(false) blocks back and outside taps, this button is
							// the only way to close it.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(false);
		alertDialog.show();
	}
	/**
	 * 隐藏输入法
	 * @param text
	 */
	protected void clearSoftKey(EditText text) {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the given field to find the window whose keyboard should close;
		// flags 0 means no extra conditions.
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}
}
