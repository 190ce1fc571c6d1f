/*
 * Adds the app's login bookkeeping to the base HTTP client, keeping it in the app's private
 * SharedPreferences and on the CustomerApplication. After a successful login it stores the session
 * id, saves the remember-me cookie value from the app's cookie store and marks the app logged on.
 * When the user is not logged in, it marks the app logged off, drops the saved cookie and stops
 * the passenger TCP service if one is returned.
 */
package com.obtano.customer.endpoint;

import ac.mm.android.util.remote.http.client.SimpleHttpClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.common.domain.AppMessage;
import com.obtano.customer.common.service.PassengerTcpService;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class CustomerSimpleHttpClient extends SimpleHttpClient{
	private CustomerApplication app;

	public CustomerSimpleHttpClient(CustomerApplication app) {
		super(app);
		this.app = app;
	}

	public CustomerSimpleHttpClient(CustomerApplication app, Mode mode) {
		super(app, mode);
		this.app = app;
	}

	public void afterSuccessLogin(String sessionId) {
		// A null or empty session id leaves the stored session and sequence number as they were.
		if (sessionId != null && sessionId.length() > 0) {
			updateTcpServiceSessionId(sessionId);
		}
		saveRememberMeCookie();
		app.setLogon(true);
	}

	public void saveRememberMeCookie() {
		List<Cookie> cookies = app.getCookieStore().getCookies();
		Log.d("QR_SimpleHttpClient", "saveRememberMeCookie() called, cookies=" + cookies.size());
		// 保存用户的RememberMe cookie
		for (Cookie cookie : cookies) {
			if (!PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE.equals(cookie.getName())) continue;
			String rememberMeValue = cookie.getValue();
			if (rememberMeValue == null || rememberMeValue.length() == 0) continue;
			SharedPreferences sharedPreferences = getSharedPreferences();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE, rememberMeValue);
			editor.commit();
			break;
		}
	}
	
	public void processUserNotLogin() {
		app.setLogon(false);
		removeRememberMeCookie();
		PassengerTcpService passengerTcpService=app.getPassengerTcpService();
    	if(passengerTcpService!=null){
    		passengerTcpService.stopSelf();
    	}
	}

	public void removeRememberMeCookie() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE);
		editor.commit();
	}

	public void updateTcpServiceSessionId(String sessionId) {
		AppMessage.setSESSION_ID(sessionId);
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PassengerTcpService.SESSION_ID, sessionId);
		// A new session restarts the stored sequence number at 1.
		editor.putInt(PassengerTcpService.SEQ_NO, 1);
		editor.commit();
	}

	public CustomerApplication getCustomerApplication() {
		return app;
	}

	private SharedPreferences getSharedPreferences() {
		// The file is named after the application's class name.
		return app.getSharedPreferences(app.getApplicationInfo().name, Context.MODE_PRIVATE);
	}
	
}
