/*
 * Login screen that signs a user in with a mobile number, a password and a server-issued captcha
 * image. onCreate restores the saved user name and auto-login state and wires the buttons, and
 * onResume and the captcha link fetch a fresh captcha through EndpointClient. The login button
 * validates the three fields, shows a non-cancelable dialog and posts Spring Security form fields.
 * On success it saves the user name, hands the session id to the HTTP client, starts
 * PassengerTcpService and returns RESULT_OK with realName and userName before finishing. Register
 * and reset-password screens are opened for result.
 */
package com.obtano.customer.security.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.communication.PhoneUtil;
import ac.mm.android.util.graphics.DisplayUtil;
import ac.mm.android.util.security.Validator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.util.AutoLoginUtil;
import com.obtano.customer.trans.activity.RentCarWithSydeDexActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class LoginActivity extends MBaseActivity {
	public static final String REAL_NAME = "REAL_NAME";
	public static final String USER_NAME = "USER_NAME";
	/**
	 * Preference key that is absent on the first run, so checkFirstLogin treats its default of
	 * true as a first login.
	 */
	public static final String FIRST_LOGIN = "FIRST_LOGIN";
	public static final String SPRING_SECURITY_REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE";
	/**
	 * Request codes that onActivityResult uses to tell which screen returned its lastInput map.
	 */
	public static final int REGISTER_REQ = 110;
	public static final int RESET_PASSWORD_REQ = 111;
	/**
	 * 校验类
	 * */
	private Validator validator;
	private CustomerApplication app;
	private ClearanceEditText userNameEditText;
	private ClearanceEditText userPasswordEditText;
	private ClearanceEditText captchaEditText;
	private CheckBox autoLoginCheckBox;
	private TextView verificationCodeTextView;
	private DisplayUtil displayUtil;
	/**
	 * 进度条
	 * */
	private ProgressDialog progressDialog;
	
	/**
	 * Null until RegisterActivity returns RESULT_OK, then passed back to it as the registerInput
	 * extra on its next launch.
	 */
	private Map<String, String> registerInput;
	
	/**
	 * Same round trip for ResetPasswordActivity under the resetPassowordInput extra.
	 */
	private Map<String, String> resetPassowordInput;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both flags are set before super.onCreate, so the base class's onCreate already sees
		// exitedApp false and debug false.
		app = (CustomerApplication) getApplication();
		app.setExitedApp(false);
		app.setDebug(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		new PhoneUtil(this);
		displayUtil = new DisplayUtil(this);

		validator = new Validator();

		userNameEditText = (ClearanceEditText) findViewById(R.id.user_name);
		// getUserName falls back to an empty string, so the field is blank until a login has
		// succeeded once.
		userNameEditText.setText(getUserName());
		
		userPasswordEditText = (ClearanceEditText) findViewById(R.id.user_password);
		
		captchaEditText = (ClearanceEditText) findViewById(R.id.verification_code);
		
		autoLoginCheckBox = (CheckBox) findViewById(R.id.auto_login);
		// Runs before the checkbox is set so that a first run shows it checked. The listener is
		// attached afterwards, so this initial setChecked neither shows a toast nor calls
		// AutoLoginUtil.
		checkFirstLogin();
		
		
		autoLoginCheckBox.setChecked(AutoLoginUtil
				.isAutoLogin(LoginActivity.this));

		// 自动登录选择框事件
		autoLoginCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							AutoLoginUtil.enableAutoLogin(LoginActivity.this);
							shortToast(getString(R.string.enable) + getString(R.string.auto_login));
						} else {
							AutoLoginUtil.unableAutoLogin(LoginActivity.this);
							shortToast(getString(R.string.cancel) + getString(R.string.auto_login));
							
						}
					}
				});

		// 看不清按钮事件
		verificationCodeTextView = (TextView) findViewById(R.id.get_verification_code);
		verificationCodeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setVerificationCode();
			}
		});

		// 忘记密码按钮事件
		Button findPassword = (Button) findViewById(R.id.find_password);
		findPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class).putExtra("resetPassowordInput", (Serializable)resetPassowordInput);
				startActivityForResult(intent,RESET_PASSWORD_REQ);
				
			}
		});

		// 成为我们的用户按钮事件
		Button registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class).putExtra("registerInput", (Serializable)registerInput);
				startActivityForResult(intent,REGISTER_REQ);
			}
		});

		// 登录按钮事件
		Button loginButton = (Button) findViewById(R.id.login);
		// Only when the application reports debug mode does a long press on login open
		// RentCarWithSydeDexActivity directly, with no validation or server call.
		if(((ExpandApplication)getApplication()).isDebug()){

			loginButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(LoginActivity.this,RentCarWithSydeDexActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (true == validateLoginInfo()) {

					// Not cancelable, so the user has to wait for the reply; login's callback or
					// onDestroy dismisses it.
					progressDialog = ProgressDialog.show(LoginActivity.this,
							null, getString(R.string.logining), true, false);

					login();
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}
	
	/**
	 * Enables auto-login once per preference store. The first call writes FIRST_LOGIN false with a
	 * synchronous commit, so later runs keep whatever the user chose on the checkbox.
	 */
	private void checkFirstLogin(){
		SharedPreferences sharedPreferences = getSharedPreferences();
		boolean firstLogin = sharedPreferences.getBoolean(FIRST_LOGIN, true);
		if(firstLogin){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(FIRST_LOGIN,false);
			editor.commit();
			AutoLoginUtil.enableAutoLogin(LoginActivity.this);
		}
	}
		
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replaces a saved input map, and a canceled screen leaves the previous map
		// in place.
		if(requestCode==REGISTER_REQ&&resultCode==RESULT_OK){
			registerInput = (Map<String,String>)data.getSerializableExtra("lastInput");
		}else if(requestCode==RESET_PASSWORD_REQ&&resultCode==RESULT_OK){
			resetPassowordInput = (Map<String,String>)data.getSerializableExtra("lastInput");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {

		// Fetched on every resume, including returns from the register and reset-password screens,
		// so each visit shows a new captcha.
		setVerificationCode();

		super.onResume();
	}

	/**
	 * @description 登录
	 * */
	private void login() {
		new EndpointClient(LoginActivity.this) {

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> loginInfo = new HashMap<String, String>();
				// The user name is trimmed, as in validateLoginInfo, while the password is sent
				// untrimmed so spaces in it count.
				loginInfo.put("j_username", userNameEditText.getText()
						.toString().trim());
				loginInfo.put("j_password", userPasswordEditText.getText()
						.toString());
				loginInfo.put("j_captcha_response", captchaEditText.getText()
						.toString());
				// Remember-me is always requested, whatever the auto-login checkbox shows.
				loginInfo.put("_spring_security_remember_me", "true");

				return login(loginInfo);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();

				if (result == null) {
					longToast(R.string.login_fail);
					return;
				}

				Boolean success = ((Boolean) result.get("success"));

				// On success the message entry must be a map holding sessionId and realName. The
				// launching intent is reused to carry realName and userName back to the caller.
				if (success) {
					longToast(R.string.login_success);
					saveUserName();
					Map<String, String> dataMsgMap = (Map<String, String>) result.get("message");
					String sessionId = dataMsgMap.get("sessionId");
					this.getHttpClient().afterSuccessLogin(sessionId);
					startService(new Intent(LoginActivity.this,PassengerTcpService.class));
					Intent intent = getIntent();
					intent.putExtra("realName", dataMsgMap.get("realName"));
					intent.putExtra("userName", userNameEditText.getText().toString().trim());
					LoginActivity.this.setResult(RESULT_OK, intent);
					LoginActivity.this.finish();

				} else {
					longToast((String) result.get("message"));
					// After a refused login a new captcha is fetched, which also clears the
					// captcha field once the image arrives.
					setVerificationCode();
				}
			};
		}.execute();
	}

	/**
	 * @description 设置验证码
	 * */
	private void setVerificationCode() {
		// The link is disabled and dimmed while a captcha is loading so taps cannot start
		// overlapping requests. The callback restores it whatever the result.
		verificationCodeTextView.setEnabled(false);
		verificationCodeTextView.setTextColor(getResources().getColor(
				R.color.ivory));
		new EndpointClient(LoginActivity.this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return getCaptcha();
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				verificationCodeTextView.setEnabled(true);
				verificationCodeTextView.setTextColor(getResources().getColor(
						R.color.dark));
				// 将返回的服务端创建的验证码图片，绘制出来
				if (result != null && result.get("captcha") != null) {
					Drawable verificationCodeImage = displayUtil
							.bytes2Drawable((byte[]) result.get("captcha"));
					// Sized to 90 by 30 dp, converted to pixels for this screen, and drawn above
					// the link text.
					verificationCodeImage.setBounds(0, 0, displayUtil.dip2px(90),
							displayUtil.dip2px(30));
					verificationCodeTextView.setCompoundDrawables(null,
							verificationCodeImage, null, null);

					// 清空验证码输入输入框的内容
					captchaEditText.setText("");
				}
			}
		}.execute();
	}

	/**
	 * @description 校验用户名和密码
	 * */
	private boolean validateLoginInfo() {
		// Checks run in order: mobile number, password, captcha. The first failure shows its
		// reason, focuses that field and stops. For example, a valid number with a rejected
		// password reports only the password reason, even if the captcha would also fail.
		ValidateResult result = TextValidator.checkMobileNo(userNameEditText.getText().toString().trim());
		if(!result.validity){
			shortToast(result.reason);
			userNameEditText.requestFocus();
			return false;
		}
		
		result = TextValidator.checkPassword(userPasswordEditText.getText().toString());
		if(!result.validity){
			shortToast(result.reason);
			userPasswordEditText.requestFocus();
			return false;
		}
		
		result = TextValidator.checkVerifyCode(captchaEditText.getText().toString().trim());
		if(!result.validity){
			shortToast(result.reason);
			captchaEditText.requestFocus();
			return false;
		}
		
		return true;
	}

	/**
	 * @description 获取用户名
	 * */
	private String getUserName() {
		return getSharedPreferences().getString(USER_NAME, "");
	}

	/**
	 * @description 保存用户名
	 * */
	private void saveUserName() {
		// Written only after a successful login, so a rejected name never replaces the stored one.
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(USER_NAME, userNameEditText.getText().toString().trim());
		editor.commit();
	}

	/**
	 * @description 保存cookie
	 * */
	private void saveCookie() {
		Cookie cookie = app.getCookieByName(SPRING_SECURITY_REMEMBER_ME_COOKIE);
		if (cookie != null) {
			SharedPreferences sharedPreferences = getSharedPreferences();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(SPRING_SECURITY_REMEMBER_ME_COOKIE,
					cookie.getValue());
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing from a pending login so it does not outlive the
		// activity.
		super.onDestroy();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
