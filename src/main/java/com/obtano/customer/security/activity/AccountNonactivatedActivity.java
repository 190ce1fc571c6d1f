/*
 * Screen for an account that is not yet activated: it loads the current user's email from the
 * server into an editable field and lets the user request an activation email. Two EndpointClient
 * tasks run in turn: getUser fills the field while a cancelable progress dialog shows, and the
 * confirm button, after email validation, calls sendActiveEmail with the field's text. The single
 * progressDialog field is reused by both steps, and onDestroy dismisses whichever dialog it holds
 * last.
 */
package com.obtano.customer.security.activity;

import ac.mm.android.util.security.Validator;
import ac.mm.android.view.MProgressDialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.util.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * @title AccountNonactivatedActivity.java
 * @packageName com.obtano.customer.security.activity
 * @description 账户尚未激活活动
 * 
 * */
public class AccountNonactivatedActivity extends MBaseActivity {
	
	private ProgressDialog progressDialog;
	/**
	 * 验证工具对象
	 * */
	private Validator validator;
	/**
	 * 电子邮箱
	 * */
	private EditText emailEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_nonactivated);
		// Shown before the fetch starts. Cancelling it only hides the dialog; the getUser request
		// keeps running and still fills the field.
		progressDialog = MProgressDialog.show(this, null, getString(R.string.loading), true, true,new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				progressDialog.dismiss();
			}
		});
		
		// 验证工具对象实例化
		validator = new Validator();
		
		emailEditText = (EditText)findViewById(R.id.email);
		
		new EndpointClient(AccountNonactivatedActivity.this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return getUser();
			}
			
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				// On a null result or success false the field stays empty and no message is shown,
				// so the user can type the address.
				if (result == null || (false==(Boolean)result.get("success"))) {
					return;
				} 
				
				// The message entry is a map here, holding the customer's email.
				Map<String, Object> customer = (Map<String, Object>)result.get("message");
				emailEditText.setText((String)customer.get("email"));
			}
		}.execute();
		
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountNonactivatedActivity.this.finish();
			}
		});
		
		final Button confirm = (Button)findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (false == ValidatorUtil.validateEmail(AccountNonactivatedActivity.this, emailEditText, validator)) {
					return;
				}
				
				// Disabled until the reply arrives so a second tap cannot send a second request,
				// and re-enabled on every outcome.
				confirm.setEnabled(false);
				
				progressDialog = ProgressDialog.show(AccountNonactivatedActivity.this, null, getString(R.string.waitting), true, true);
				
				new EndpointClient(AccountNonactivatedActivity.this) {
					@Override
					protected Map<String, Object> doInBackground(Void... arg0) {
						Map<String, String> params = new HashMap<String, String>();
						// Sends the text as typed, which ValidatorUtil has already accepted.
						params.put("email", emailEditText.getText().toString());
						return sendActiveEmail(params);
					}
					
					@Override
					protected void onEndpointClientPostExecute(Map<String, Object> result) {
						confirm.setEnabled(true);
						progressDialog.dismiss();
						
						// A null result shows the register_fail string, while a false success
						// shows the server's message text instead.
						if (result == null) {
							Toast.makeText(AccountNonactivatedActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show();
							return;
						}
						
						Boolean success = ((Boolean)result.get("success"));
						if (true == success) {
							Toast.makeText(AccountNonactivatedActivity.this, AccountNonactivatedActivity.this.getString(R.string.request_success)+" 激活邮件已发往您的邮箱，请查收", Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(AccountNonactivatedActivity.this, (String)result.get("message"), Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
