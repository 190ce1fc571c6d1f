/*
 * Lets the user change their mobile number. On start it loads the current user through
 * EndpointClient and fills the phone field with it, or closes the screen if that load fails. The
 * SMS button validates the number and passes a request context to GetVerificationSmsManager.
 * CountDownReceiver is registered in initContent, receives CountDownService broadcasts and is
 * unregistered in onDestroy. Confirm validates the phone and the code, sends both through
 * modifyMobileNo and, on success, stores the new number under USER_NAME before closing.
 */
package com.obtano.customer.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.manager.GetVerificationSmsBusinessContext;
import com.obtano.customer.security.manager.GetVerificationSmsManager;
import com.obtano.customer.security.receiver.CountDownReceiver;
import com.obtano.customer.security.service.CountDownService;

import java.util.HashMap;
import java.util.Map;

public class ModifyPhoneNumberActivity extends BackOnlyActivity {
	private final static String tag = "QR_"+ModifyPhoneNumberActivity.class.getSimpleName();
	
	private Button getVerificationSmsButton;
	private ClearanceEditText phoneEditText;
    private ClearanceEditText verificationCodeEditText;
    
    /**
     * One manager is reused for every SMS request, while each tap builds a fresh context for it.
     */
    private GetVerificationSmsManager getVerificationSmsManager;
	
	/**
	 * Kept so that onDestroy can unregister the same instance that initContent registered.
	 */
	private CountDownReceiver countDownReceiver;
	
	/**
	 * Holds only the latest progress dialog, because the confirm handler replaces it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.modify_mobile_no); 
		
		initNavTopBar(R.string.modify_phone_number);
		
		initContent();
	}
	
	void initContent() {
		
		phoneEditText = (ClearanceEditText)findViewById(R.id.phone);
		verificationCodeEditText = (ClearanceEditText)findViewById(R.id.verification_code);
		getVerificationSmsButton = (Button)findViewById(R.id.get_verification_code); 
	
		// The action is CountDownService's full class name, so only broadcasts sent with exactly
		// that action reach the receiver.
		IntentFilter intentFilter = new IntentFilter(CountDownService.class.getName());
		countDownReceiver = new CountDownReceiver(getVerificationSmsButton);
		registerReceiver(countDownReceiver, intentFilter);
		
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(Integer.MAX_VALUE);
		
		// The SMS button becomes visible one second (1000 ms) after the content is set up.
		new Handler().postDelayed(new Runnable(){

			public void run() {
				
				getVerificationSmsButton.setVisibility(View.VISIBLE);
			}
			
		}, 1000);
		
		
		// The dialog is indeterminate and cancelable, so the user can back out of the wait; the
		// response still arrives later and dismisses it.
		progressDialog = ProgressDialog.show(ModifyPhoneNumberActivity.this,
				null, getString(R.string.waitting), true, true);
		
		EndpointClient endpointClient = new EndpointClient(this){

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return getUser();
			}

			@Override
			protected void onEndpointClientPostExecute(
					Map<String, Object> returnMap) {
				
				progressDialog.dismiss();
				
				// A null map means the request itself failed. Without the user data the screen
				// cannot go on, so it closes.
				if(null == returnMap){
					longToast(R.string.request_fail);
					finish();
				}else{
					// On success "message" is a map that holds "mobile". On failure it is the
					// error text shown to the user.
					Boolean success = (Boolean) returnMap.get("success");
					
					if(success){
						
						phoneEditText.setText((String)((Map)returnMap.get("message")).get("mobile"));
						// Moves the cursor after the prefilled number so that typing appends to
						// it.
						phoneEditText.setSelection(phoneEditText.getText().length());
						
					}else{
						longToast((String)returnMap.get("message"));
						finish();
					}
				}
					
			
			}
			
		};
		
		endpointClient.execute();
		
		getVerificationSmsManager = new GetVerificationSmsManager();
		
		getVerificationSmsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The label equals get_sms_code only when no countdown is showing. Any other text
				// means a code was requested recently, so the tap is refused.
				if (!getString(R.string.get_sms_code).equals(
						getVerificationSmsButton.getText())) {

					shortToast(R.string.main_wait_count_down);
				
				} else {

					ValidateResult result = TextValidator.checkMobileNo(phoneEditText.getText().toString().trim());
					
					if (!result.validity) {
						
						shortToast(result.reason);
						phoneEditText.requestFocus();
					
					} else {
						
						// The context carries this activity, the button and the parameters
						// mobileNo, url and isRegist set to "false".
						GetVerificationSmsBusinessContext getVerificationSmsBusinessContext = 
							new GetVerificationSmsBusinessContext();
						getVerificationSmsBusinessContext.setContext(ModifyPhoneNumberActivity.this);
						getVerificationSmsBusinessContext.setGetVerificationSmsButton(getVerificationSmsButton);
						getVerificationSmsBusinessContext.getParams().put("mobileNo", phoneEditText.getText().toString().trim());
						getVerificationSmsBusinessContext.getParams().put("url", getString(R.string.get_verification_code_url));
						getVerificationSmsBusinessContext.getParams().put("isRegist", "false");
						
						getVerificationSmsManager.execute(getVerificationSmsBusinessContext);
					
					}
				}
			}
		});
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		final Button confirm = (Button) findViewById(R.id.confirm);
		
		
		confirm.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				if (validateMobileInfo()) {
					
					// The button stays disabled until the response arrives, so repeated taps
					// cannot send several change requests; it is enabled again for every outcome.
					confirm.setEnabled(false);
					
					progressDialog = ProgressDialog.show(ModifyPhoneNumberActivity.this,
							null, getString(R.string.waitting), true, true);
					
					EndpointClient endpointClient = new EndpointClient(ModifyPhoneNumberActivity.this){

						@Override
						protected Map<String, Object> doInBackground(
								Void... arg0) {
							
							Map<String, String> params = new HashMap<String, String>();
							
							params.put("mobileNo", phoneEditText.getText().toString().trim());
							params.put("checkNo", verificationCodeEditText.getText().toString().trim());
							return modifyMobileNo(params);
						}

						@Override
						protected void onEndpointClientPostExecute(
								Map<String, Object> returnMap) {
							
							progressDialog.dismiss();
							confirm.setEnabled(true);
							
							// A null map reports a generic modify failure. Unlike the initial
							// load, it keeps the screen open so the user can retry.
							if(null == returnMap){
								longToast(R.string.modify_fail);
							}else{
								Boolean success = (Boolean) returnMap.get("success");
								
								if(success){
									// The screen may be gone already when the dialog was cancelled
									// and the user left; there is no window to show it in then.
									if (isFinishing()) {
										return;
									}
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                                    .setIcon(R.drawable.alert)
                                    .setTitle(R.string.main_alert_title)
                                    .setMessage(R.string.main_modify_moible_success)
                                    .setPositiveButton(
                                    		R.string.confirm,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                	
                                                	// The new trimmed number replaces USER_NAME. Because
                                                	// commit writes synchronously, the value is stored
                                                	// before the screen finishes.
                                                	SharedPreferences sharedPreferences = ModifyPhoneNumberActivity.this.getSharedPreferences();
                                                	
                                    				SharedPreferences.Editor editor = sharedPreferences.edit();
                                    				editor.putString("USER_NAME", phoneEditText.getText().toString().trim());
                                    				editor.commit();
                                                	
                                                	ModifyPhoneNumberActivity.this.finish();
                                                }
                                            }).setCancelable(false);
                                    alertDialog.show();
                                    
									
								}else{
									// On failure the server's message text is shown and the form
									// stays open.
									longToast((String)returnMap.get("message"));
								}
							}
						}
						
					};
					
					endpointClient.execute();
				}
		
			}
		});

		
	
	}
	/**
	 * Checks the phone first and the code only if the phone passes, so only the first problem is
	 * toasted and focus moves to that field. Returns true only when both checks pass.
	 */
	private boolean validateMobileInfo() {
		boolean validity = false;

		ValidateResult result = TextValidator.checkMobileNo(phoneEditText.getText().toString().trim());

		if (!result.validity) {
			shortToast(result.reason);
			phoneEditText.requestFocus();
		} else {

			result = TextValidator.checkVerifyCode(verificationCodeEditText.getText()
					.toString().trim());
			
			if (!result.validity) {
				shortToast(result.reason);
				verificationCodeEditText.requestFocus();
			} else {

				validity = true;
			}

		}
		return validity;
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	
		// Dismissing here keeps a dialog from outliving its window when the screen closes during a
		// request.
		if(null != progressDialog){
			progressDialog.dismiss();
		}
		
		// Pairs with the registerReceiver call in initContent; without it the receiver would stay
		// registered after the activity is gone.
		unregisterReceiver(countDownReceiver);
	}
	
	
}
