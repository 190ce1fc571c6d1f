/*
 * Registers a new customer account, reusing the phone, password and SMS-code form of its parent
 * screen and adding a real-name field and a terms checkbox. onCreate finds the views and builds a
 * tappable terms link, then setupFunctionView attaches the cancel and register handlers. Register
 * validates the form, posts it through an EndpointClient and reports the outcome in a dialog or
 * toast. initContent and getLastInput use the same five map keys, so input can be restored from
 * the "registerInput" intent extra.
 */
package com.obtano.customer.security.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.manager.GetVerificationSmsBusinessContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册
 *
 */
public class RegisterActivity extends ResetPasswordActivity{

    /**
     * Views owned by this screen; the phone, password and code fields used below are inherited.
     */
    private ClearanceEditText nameEditText;
	private CheckBox registerProvisionCheckBox;
	private TextView registerProvisionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lookups depend on the content view already being set when super.onCreate returns.
        nameEditText = (ClearanceEditText) findViewById(R.id.name);
       	registerProvisionCheckBox = (CheckBox)findViewById(R.id.registerProvisionCheckBox);
    	registerProvisionText = (TextView) findViewById(R.id.registerProvisionText);
    	
    	SpannableString sp = new SpannableString("服务条款");
    	// All three spans run from index 0 to 4, which is the whole four-character label, so the
    	// entire label becomes a red, bold link to the domain string joined with the agreement
    	// path.
    	sp.setSpan(new URLSpan(getString(R.string.domain)+getString(R.string.get_agreement_url)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	sp.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    	sp.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    	registerProvisionText.setText(sp);
    	// Without LinkMovementMethod the link would be drawn but tapping it would do nothing.
    	registerProvisionText.setMovementMethod(LinkMovementMethod.getInstance());
    	
        setupFunctionView();
    }


    /**
     * @see com.obtano.customer.security.activity.ResetPasswordActivity#configSmsVerifyContext(com.obtano.customer.security.manager.GetVerificationSmsBusinessContext)
     */
    @Override
    protected void configSmsVerifyContext(GetVerificationSmsBusinessContext smsBusinessContext){
    	// Marks the SMS request as a registration and sends it to the number currently typed,
    	// trimmed.
    	smsBusinessContext.getParams().put("mobileNo", phoneEditText.getText().toString().trim());
    	smsBusinessContext.getParams().put("url", getString(R.string.get_verification_code_url));
    	smsBusinessContext.getParams().put("isRegist", "true");
    }

    @Override
    protected void setupFunctionView(){
        //取消
        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

        //注册
        final Button register = (Button)findViewById(R.id.register);
        register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A failed check has already shown its own toast and focused a field.
				if(!validateRegisterInfo()){
					return ;
				}
				// Stops a second submission while the request runs; the post-execute callback
				// re-enables the button.
				register.setEnabled(false);
				progressDialog = ProgressDialog.show(RegisterActivity.this, null, getString(R.string.registering), true, true);
				new EndpointClient(RegisterActivity.this){
	            	@Override
                    protected  Map<String, Object> doInBackground(Void... params) {
	            		// Phone and name are trimmed, but both passwords and the code are sent
	            		// exactly as typed.
	            		Map<String, String> registInfo = new HashMap<String, String>();
	            		registInfo.put("mobile", phoneEditText.getText().toString().trim());
	            		registInfo.put("realName", nameEditText.getText().toString().trim());
	            		registInfo.put("password", userPasswordEditText.getText().toString());
	            		registInfo.put("rePassword", againPasswordEditText.getText().toString());
	            		registInfo.put("registCode", verificationCodeEditText.getText().toString());
	                    return regist(registInfo);
                    }

                    protected void onEndpointClientPostExecute(Map<String, Object> result) {
                    	register.setEnabled(true);
                    	progressDialog.dismiss();
                    	// A null result is a plain failure; otherwise the success flag chooses
                    	// between the confirmation dialog and an alert with the returned message
                    	// appended.
                    	if(result == null){
                    		longToast(R.string.register_fail);
                    	}else{
                    		Boolean success = (Boolean) result.get("success");
        					if(success){
        						// The dialog cannot be dismissed by cancelling, so the user must
        						// press confirm, which closes this screen.
        						new AlertDialog.Builder(RegisterActivity.this)
        						.setIcon(R.drawable.ic_menu_more)
        						.setTitle(R.string.main_alert_title)
        						.setMessage(R.string.register_success)
        						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int whichButton) {
        								finish();
        							}
        						})
        						.setCancelable(false).show();
        					}else{
        						showAlertDialog(getString(R.string.register_fail) + result.get("message"));
        					}
                    	}
                    };
                    
                }.execute();
			}
		});

    }


	/**
	 * @see com.obtano.customer.security.activity.ResetPasswordActivity#initContent()
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void initContent() {
		// The keys must match those written by getLastInput; with no extra the form is left as it
		// is.
		Map<String,String> lastInput = (Map<String,String>)getIntent().getSerializableExtra("registerInput");
		if(lastInput != null){
			phoneEditText.setText(lastInput.get("phone"));
			nameEditText.setText(lastInput.get("name"));
			userPasswordEditText.setText(lastInput.get("userPassword"));
			againPasswordEditText.setText(lastInput.get("againPassword"));
			verificationCodeEditText.setText(lastInput.get("verificationCode"));
		}
	}
	
	@Override
	protected Map<String,String> getLastInput(){
		// Raw, untrimmed text, so a restored form shows exactly what was typed.
		Map<String, String> input = new HashMap<String, String>();
		input.put("phone", phoneEditText.getText().toString());
		input.put("name", nameEditText.getText().toString());
		input.put("userPassword", userPasswordEditText.getText().toString());
		input.put("againPassword", againPasswordEditText.getText().toString());
		input.put("verificationCode", verificationCodeEditText.getText().toString());
		
		return input;
	}


	/**
	 * Stops at the first failure, in this order: real name, then the inherited reset-password
	 * checks, then the terms box. For example, a valid name and passing parent checks with the box
	 * unticked shows the terms toast, focuses the box and returns false.
	 */
	private boolean validateRegisterInfo() {
		boolean valid = false;
		ValidateResult result = TextValidator.checkRealName(nameEditText.getText().toString().trim());
		if(!result.validity){
			shortToast(result.reason);
			nameEditText.requestFocus();
		}else if(validateResetPasswordInfo()){
			if(!registerProvisionCheckBox.isChecked()){
				shortToast(R.string.main_term_not_check);
			    registerProvisionCheckBox.requestFocus();
			}else{
				valid = true;
			}
			
		}
		
		return valid;
	}

	/**
	 * Gives the registration layout id to the inherited screen setup.
	 */
	@Override
	protected int getContentResource() {
		return R.layout.register;
	}
}
