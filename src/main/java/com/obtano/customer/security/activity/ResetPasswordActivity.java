/*
 * Drives a password reset screen: the user enters a phone number, a new password twice and an SMS
 * code, then submits them to the server. The code button hands a context to
 * GetVerificationSmsManager, which starts CountDownService and requests the SMS. The service's
 * broadcasts reach CountDownReceiver, registered here in onCreate and unregistered in onDestroy,
 * which rewrites the button text each tick. Leaving by back press returns the typed values as a
 * result extra, and onPostCreate refills the fields from an intent extra, so onCreate must have
 * found the views first. Protected hooks let subclasses swap the layout, the buttons and the SMS
 * parameters.
 */
package com.obtano.customer.security.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.manager.GetVerificationSmsBusinessContext;
import com.obtano.customer.security.manager.GetVerificationSmsManager;
import com.obtano.customer.security.receiver.CountDownReceiver;
import com.obtano.customer.security.service.CountDownService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The unchecked warning comes from casting the serializable extra to Map<String, String> in
 * initContent.
 */
@SuppressWarnings("unchecked")
public class ResetPasswordActivity extends MBaseActivity {
	protected ClearanceEditText phoneEditText;
	protected ClearanceEditText userPasswordEditText;
	protected ClearanceEditText againPasswordEditText;
	protected ClearanceEditText verificationCodeEditText;
	private Button getVerificationSmsButton;
	private GetVerificationSmsManager getVerificationSmsManager;
	protected ProgressDialog progressDialog;
	/**
	 * Lives as long as the activity and holds the code button, so broadcasts from the count down
	 * service can change its text.
	 */
	private CountDownReceiver countDownReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getContentResource is a hook, so a subclass layout must still provide every id looked up
		// below, or the casts and later calls fail.
		setContentView(getContentResource());
		phoneEditText = (ClearanceEditText) findViewById(R.id.phone);
		userPasswordEditText = (ClearanceEditText) findViewById(R.id.user_password);
		againPasswordEditText = (ClearanceEditText) findViewById(R.id.again_password);
		verificationCodeEditText = (ClearanceEditText) findViewById(R.id.verification_code);
		getVerificationSmsButton = (Button) findViewById(R.id.get_verification_code);
		countDownReceiver = new CountDownReceiver(getVerificationSmsButton);
		// The filter's action is the service's class name, the same action CountDownReceiver
		// checks before acting.
		registerReceiver(countDownReceiver, new IntentFilter(CountDownService.class.getName()));
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.setPriority(Integer.MAX_VALUE);
		
		// The code button is made visible one second (1000 ms) after creation.
		new Handler().postDelayed(new Runnable() {
			public void run() {
		    	  getVerificationSmsButton.setVisibility(View.VISIBLE);
			}
		}, 1000);
		
		getVerificationSmsManager = new GetVerificationSmsManager();
		getVerificationSmsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While counting down the button shows the remaining seconds instead of its label
				if(!getString(R.string.get_sms_code).equals(getVerificationSmsButton.getText())){
					shortToast(R.string.main_wait_count_down);
					return ;
				}
				// The number is checked before anything else, so an invalid number neither starts
				// the count down nor reaches the server.
				ValidateResult result=TextValidator.checkMobileNo(phoneEditText.getText().toString().trim());
				if(!result.validity){
					shortToast(result.reason);
					phoneEditText.requestFocus();
					return ;
				}
				GetVerificationSmsBusinessContext getVerificationSmsBusinessContext = new GetVerificationSmsBusinessContext();
				getVerificationSmsBusinessContext.setContext(ResetPasswordActivity.this);
				getVerificationSmsBusinessContext.setGetVerificationSmsButton(getVerificationSmsButton);
				// The hook fills the request parameters, the number and the endpoint URL, and a
				// subclass may replace them.
				configSmsVerifyContext(getVerificationSmsBusinessContext);
				getVerificationSmsManager.execute(getVerificationSmsBusinessContext);
			}
		});

		setupFunctionView();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs once, after the subclass's onCreate, so edits survive a trip to another screen.
		super.onPostCreate(savedInstanceState);
		initContent();
	}
	
	/**
	 * Cancel goes through onBackPressed, so cancelling also returns the typed values; confirm
	 * validates the fields and then submits them.
	 */
	protected void setupFunctionView(){
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		final Button retrieve = (Button)findViewById(R.id.confirm);
		retrieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!validateResetPasswordInfo()) return;
				// Confirm stays disabled until the response arrives, which prevents duplicate
				// submissions; cancelling the progress dialog does not re-enable it.
				retrieve.setEnabled(false);
				progressDialog = ProgressDialog.show(ResetPasswordActivity.this, null, getString(R.string.waitting), true, true);
				new EndpointClient(ResetPasswordActivity.this) {
					@Override
					protected Map<String, Object> doInBackground(Void... arg0) {
						Map<String, String> params = new HashMap<String, String>();
						// The phone number and code are trimmed but the passwords are sent exactly as
						// typed, spaces included.
						params.put("mobileNo", phoneEditText.getText().toString().trim());
						params.put("password", userPasswordEditText.getText().toString());
						params.put("rePassword", againPasswordEditText.getText().toString());
						params.put("checkSign", verificationCodeEditText.getText().toString().trim());
						// A null result from this call is treated below as a failed request.
						return retrievePassword(params);
					}

					@Override
					protected void onEndpointClientPostExecute(Map<String, Object> result) {
						retrieve.setEnabled(true);
						progressDialog.dismiss();
						if(result == null){
							longToast(R.string.request_fail);	
						} else {
							// On success a non-cancelable dialog is shown whose confirm button
							// closes the screen; on failure the server's message is shown instead.
							Boolean success = (Boolean)result.get("success");
							if(success){
								new AlertDialog.Builder(ResetPasswordActivity.this)
									.setIcon(R.drawable.ic_menu_more)
									.setTitle(R.string.main_alert_title)
									.setMessage(R.string.main_reset_password_success)
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int whichButton) {
											finish();
										}
									})
									.setCancelable(false)
									.show();
							} else {
								showAlertDialog((String)result.get("message"));
							}
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Prefills all four fields from a map under the extra resetPassowordInput, keyed phone,
	 * userPassword, againPassword and verificationCode; without that extra the fields stay as the
	 * layout left them.
	 */
	protected void initContent() {
		Map<String, String> lastInput = (Map<String, String>)getIntent().getSerializableExtra("resetPassowordInput");
		if(lastInput != null){
			phoneEditText.setText(lastInput.get("phone"));
			userPasswordEditText.setText(lastInput.get("userPassword"));
			againPasswordEditText.setText(lastInput.get("againPassword"));
			verificationCodeEditText.setText(lastInput.get("verificationCode"));
		}
	}
	
	protected int getContentResource(){
		return R.layout.reset_password;
	}
	
	/**
	 * Reuses the launching intent and adds the current input under lastInput, with the same four
	 * keys that initContent reads.
	 */
	protected Intent getResultIntent(){
		Intent intent = getIntent();
		intent.putExtra("lastInput", (Serializable)getLastInput());
		return intent;
	}
	
	protected Map<String, String> getLastInput() {
		Map<String, String> input = new HashMap<String, String>();
		input.put("phone", phoneEditText.getText().toString());
		input.put("userPassword", userPasswordEditText.getText().toString());
		input.put("againPassword", againPasswordEditText.getText().toString());
		input.put("verificationCode", verificationCodeEditText.getText().toString());
		return input;
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or it would not
		// reach the caller.
		setResult(RESULT_OK, getResultIntent());
		super.onBackPressed();
	}
	
	/**
	 * Checks the fields in screen order and stops at the first failure, showing its reason and
	 * focusing that field. Only the first password goes through checkPassword; the second only has
	 * to equal it exactly, so "abc123 " and "abc123" fail as not the same.
	 */
	protected boolean validateResetPasswordInfo() {
		ValidateResult result=TextValidator.checkMobileNo(phoneEditText.getText().toString().trim());
		if(!result.validity){
			shortToast(result.reason);
			phoneEditText.requestFocus();
			return false;
		}
		result=TextValidator.checkPassword(userPasswordEditText.getText().toString());
		if(!result.validity){
			shortToast(result.reason);
			userPasswordEditText.requestFocus();
			return false;
		}
		String password=userPasswordEditText.getText().toString();
		String otherPassword=againPasswordEditText.getText().toString();
		if(!password.equals(otherPassword)){
			shortToast(R.string.main_password_not_same);
			againPasswordEditText.requestFocus();
			return false;
		}
		result=TextValidator.checkVerifyCode(verificationCodeEditText.getText().toString().trim());
		if(!result.validity){
			shortToast(result.reason);
			verificationCodeEditText.requestFocus();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so it does not outlive the window, and the receiver is
		// unregistered to match its registration in onCreate.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		unregisterReceiver(countDownReceiver);
	}
	
	/**
	 * Writes the trimmed phone number and the reset-password SMS URL into the context's params,
	 * which the manager passes to getSmsVerifyCode.
	 */
	protected void configSmsVerifyContext(GetVerificationSmsBusinessContext smsBusinessContext) {
		smsBusinessContext.getParams().put("mobileNo",phoneEditText.getText().toString().trim());
		smsBusinessContext.getParams().put("url", getString(R.string.send_retrieve_password_sms_url));
	}
}
