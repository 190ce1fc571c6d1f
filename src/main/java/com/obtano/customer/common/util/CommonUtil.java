/*
 * Shared static helpers for Android screens: phone and address text cleanup, toast and alert
 * display, soft keyboard hiding, returning to the main tab, and an asynchronous logout. Most
 * helpers act at once on the Context they are given. Logout works differently: it runs the server
 * call on an EndpointClient background task and picks the next screen from the result. The int
 * overloads take string resource ids, and the String overloads take literal text.
 */
package com.obtano.customer.common.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.ui.MainTab;

import java.util.Map;

public class CommonUtil {
	/**
	 * Strips underscores, parentheses, spaces and plus signs, then keeps only the last 11
	 * characters, which drops a country prefix: "+86 (138) 1234 5678" becomes "8613812345678" (13
	 * chars) and then "13812345678". Null or empty input is returned unchanged.
	 */
	public static String formatPhone(String srcPhone){
		String destPhone = srcPhone;
		if(!TextUtils.isEmpty(srcPhone)){
			destPhone = srcPhone.replace("_", "").replace("(", "").replace(")", "").replace(" ", "").replace("+", "");
			int len = destPhone.length();
			if(len > 11){
				destPhone = destPhone.substring(len - 11);
			}
		}
		return destPhone;
	}
	
	public static void shortToast(Context context, int resourceId) {
		showToast(context, resourceId, Toast.LENGTH_SHORT);
	}
	
	public static void longToast(Context context, int resourceId) {
		showToast(context, resourceId, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context context, int resourceId, int duration) {
		Toast.makeText(context, resourceId, duration).show();
	}
	
	public static void shortToast(Context context, String result) {
		showToast(context, result, Toast.LENGTH_SHORT);
	}
	
	public static void longToast(Context context, String result) {
		showToast(context, result, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context context, String result, int duration) {
		Toast.makeText(context, result, duration).show();
	}
	
	public static void showAlertDialog(Context context, int resourceId){
		String message = context.getString(resourceId);
		showAlertDialog(context, message);
	}
	
	/**
	 * The dialog is not cancelable, so it closes only through its confirm button, whose empty
	 * listener leaves the default dismissal as its only effect.
	 */
	public static void showAlertDialog(Context context, String message){
		AlertDialog alertDialog = new AlertDialog.Builder(context).
		    				setIcon(R.drawable.alert).
		    				setTitle(R.string.main_alert_title).
		    				setMessage(message).
		    				setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							}).
		    				setCancelable(false).
		    				create();
		alertDialog.show();
	}
	
	public static void clearSoftKey(Context context, EditText editText){
		InputMethodManager imm =((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * CLEAR_TOP finishes any activities above an existing MainTab instead of stacking a new copy,
	 * and NEW_TASK lets a non-activity Context start it.
	 */
	public static void goHome(Context context) {
		context.startActivity(new Intent(context, MainTab.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	public static String formatAddress(String address){
		return !TextUtils.isEmpty(address)? address.replace("\n", " ") : address;
	}
	
	/**
	 * Shows a cancellable progress dialog and calls logout() off the main thread. On a true
	 * success flag it clears login state and then takes one of two paths. With toBeforeLogout it
	 * opens LoginActivity for a LAUNCH_LOGIN_REQ result. Otherwise it optionally marks the app to
	 * show login later and restarts DistributorActivity. A failed result shows its message, and a
	 * null result only closes the dialog.
	 */
	public static void logout(final MBaseActivity logoutActivity, final boolean toBeforeLogout, final boolean laterShowLogin) {
		final ProgressDialog progressDialog = ProgressDialog.show(logoutActivity, null,
				logoutActivity.getString(R.string.waitting), true, true);
		new EndpointClient(logoutActivity) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return logout();
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if (result != null && (Boolean) result.get("success")) {
					getHttpClient().processUserNotLogin();
					if(toBeforeLogout){
						logoutActivity.startActivityForResult(new Intent(logoutActivity, LoginActivity.class),
								NavigationActivity.LAUNCH_LOGIN_REQ);
					}else{
						if(laterShowLogin){
							logoutActivity.getApp().setLaterShowLogin(true);
						}
						logoutActivity.startActivity(new Intent(logoutActivity, DistributorActivity.class).setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
					}
				} else if (result != null) {
					CommonUtil.showAlertDialog(logoutActivity, (String) result.get("message"));
				}
			}
		}.execute();
	}
}
