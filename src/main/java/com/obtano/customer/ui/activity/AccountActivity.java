/*
 * Account settings screen whose rows open editors: the real-name and password dialogs validate
 * locally and then go through submit, which calls the matching endpoint and reports the reply,
 * while the phone row opens ModifyPhoneNumberActivity. The version line is read from the package
 * info, and the auto-login checkbox mirrors and writes AutoLoginUtil's stored setting.
 */
package com.obtano.customer.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.util.AutoLoginUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Account page: version, real name, password, mobile number and the auto-login switch.
 */
public class AccountActivity extends BackOnlyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_account);
		initNavTopBar(R.string.main_title_account);
		// If the package info can't be read, the version line keeps its layout text and the screen
		// still opens.
		try {
			((TextView) findViewById(R.id.main_account_version)).setText("版本:   "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.main_account_modify_account_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showModifyNameDialog();
			}
		});
		findViewById(R.id.main_account_modify_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showModifyPasswordDialog();
			}
		});
		findViewById(R.id.main_account_modify_phone_number).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AccountActivity.this, ModifyPhoneNumberActivity.class));
			}
		});
		CheckBox autoLogin = (CheckBox) findViewById(R.id.main_account_auto_login);
		// The stored state is applied before the listener is attached, so opening the screen never
		// re-enables or disables auto-login.
		autoLogin.setChecked(AutoLoginUtil.isAutoLogin(this));
		autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each change is written at once; there is no separate save step.
				if (isChecked) {
					AutoLoginUtil.enableAutoLogin(AccountActivity.this);
				} else {
					AutoLoginUtil.unableAutoLogin(AccountActivity.this);
				}
			}
		});
	}

	private void showModifyNameDialog() {
		final EditText nameEditText = new EditText(this);
		nameEditText.setHint(R.string.name_hint);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.main_modify_real_name)
				.setView(nameEditText).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).show();
		// Set after show() so a bad name or a failed request leaves the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leading and trailing spaces are dropped before validation and are never sent.
				final String realName = nameEditText.getText().toString().trim();
				ValidateResult result = TextValidator.checkRealName(realName);
				if (!result.validity) {
					// A rejected name shows the validator's reason and keeps the dialog and the
					// typed text.
					shortToast(result.reason);
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("realName", realName);
				submit(dialog, params, false, R.string.main_modify_name_success);
			}
		});
	}

	private void showModifyPasswordDialog() {
		final View view = getLayoutInflater().inflate(R.layout.main_modify_password, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.main_modify_password)
				.setView(view).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldPassword = ((EditText) view.findViewById(R.id.user_password)).getText().toString();
				String password = ((EditText) view.findViewById(R.id.new_password)).getText().toString();
				String rePassword = ((EditText) view.findViewById(R.id.again_password)).getText().toString();
				ValidateResult result = TextValidator.checkPassword(password);
				// Checks run in order and only the first problem is shown: an empty old password,
				// then the new password rules, then a mismatched repeat; the old password is only
				// checked for being non-empty.
				if ("".equals(oldPassword)) {
					shortToast(R.string.user_password_hint);
				} else if (!result.validity) {
					shortToast(result.reason);
				} else if (!password.equals(rePassword)) {
					shortToast(R.string.main_password_not_same);
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oldPassword", oldPassword);
					params.put("password", password);
					// rePassword is sent as well, even though the two were compared just above.
					params.put("rePassword", rePassword);
					submit(dialog, params, true, R.string.main_modify_password_success);
				}
			}
		});
	}

	/**
	 * Sends updateUser or modifyPassword, whose reply carries success and message. Success closes the dialog and confirms.
	 */
	private void submit(final AlertDialog dialog, final Map<String, String> params, final boolean isPassword, final int successId) {
		// The progress dialog can be cancelled, which only hides it; the reply is still handled.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				// isPassword picks the endpoint call; params carry either realName or the three
				// password fields.
				return isPassword ? modifyPassword(params) : updateUser(params);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				// A null result shows a generic failure and keeps the edit dialog open for another
				// try.
				if (result == null) {
					longToast(R.string.modify_fail);
				} else if ((Boolean) result.get("success")) {
					dialog.dismiss();
					showAlertDialog(successId);
				} else {
					// A refused change shows the server's message and leaves the dialog open so
					// the values can be corrected.
					longToast((String) result.get("message"));
				}
			}
		}.execute();
	}
}
