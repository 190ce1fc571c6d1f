/*
 * Checks form fields held in TextViews. Each check reads the field's text and stops at the first
 * rule it breaks: it shows a short Toast, sets an error on the field and returns false. It returns
 * true only when every rule passes. Phone, email and Chinese-name formats are checked by the
 * supplied Validator, while the password rules are checked here. The two-field password check runs
 * the single-field check first, so the length and character rules always run before the match
 * test.
 */
package com.obtano.customer.security.util;

import ac.mm.android.util.security.Validator;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorUtil {
	
	/**
	 * 手机号正则表达式验证

	 * @param phoneEditText
	 * @param validator
	 * @return
	 */
	public static boolean validatePhoneNumber(Context context, TextView phoneEditText, Validator validator) {
		String phoneNumber = phoneEditText.getText().toString();
		// The blank test trims, so input made only of spaces counts as empty and never reaches the
		// Validator, while the format check gets the untrimmed text.
		if (phoneNumber == null || "".equals(phoneNumber.trim())) {
			Toast.makeText(context, R.string.phone_hint, Toast.LENGTH_SHORT).show();
			phoneEditText.setError(context.getString(R.string.phone_hint));
			return false;
		} else if (!validator.validatePhoneNumber(phoneNumber)) {
			Toast.makeText(context, "手机号码验证不合法", Toast.LENGTH_SHORT).show();;
			phoneEditText.setError("手机号码验证不合法");
			return false;
		}
		return true;
	}
	
	/**
	 * Email验证正则验证

	 * @param emailEditText
	 * @param validator
	 * @return
	 */
	public static boolean validateEmail(Context context, TextView emailEditText, Validator validator) {
		String email = emailEditText.getText().toString();
		// As with the phone number, text made only of spaces is rejected here and the Validator
		// sees the untrimmed text.
		if (email == null || "".equals(email.trim())) {
			Toast.makeText(context, R.string.email_hint, Toast.LENGTH_SHORT).show();
			emailEditText.setError(context.getString(R.string.email_hint));
			return false;
		} else if (!validator.validateEmail(email)) {
			Toast.makeText(context, "邮箱地址验证不合法", Toast.LENGTH_SHORT).show();;
			emailEditText.setError("邮箱地址验证不合法");
			return false;
		}
		return true;
	}
	
	/**
	 * 密码验证

	 * @param passwordEditText
	 * @return
	 */
	public static boolean validatePassword(Context context, TextView passwordEditText) {
		String password = passwordEditText.getText().toString();
		// Length is counted after trimming, so "  abc  " (7 characters) counts as 3 and is
		// rejected, yet an accepted password keeps its surrounding spaces.
		if (password == null || password.trim().length() < 6) {
			Toast.makeText(context, "密码至少6位", Toast.LENGTH_SHORT).show();
			passwordEditText.setError("密码至少6位");
			return false;
		} else {
			// The range is the CJK Unified Ideographs block, and find() rejects a password with
			// even one such character anywhere, e.g. "abc中def".
			Pattern pat = Pattern.compile("[\u4e00-\u9fa5]+");
			Matcher matcher = pat.matcher(password);
			if(matcher.find()) {
				Toast.makeText(context, "密码不能包含中文", Toast.LENGTH_SHORT).show();;
				passwordEditText.setError("密码不能包含中文");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 两次输入的密码是否一致

	 * @param passwordEditText
	 * @param otherPasswordEditText
	 * @return
	 */
	public static boolean validatePassword(Context context, TextView passwordEditText, TextView otherPasswordEditText) {
		if (!validatePassword(context, passwordEditText)) {
			return false;
		}
		String password = passwordEditText.getText().toString();
		String otherPassword = otherPasswordEditText.getText().toString();
		// The comparison is exact and untrimmed, so a trailing space in only one field fails, and
		// the error is set on the second field.
		if (!password.equals(otherPassword)) {
			Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();;
			otherPasswordEditText.setError("两次输入的密码不一致");
			return false;
		}
		return true;
	}
	
	/**
	 * 姓名
	 * @param nameEditText
	 * @param validator
	 * @return
	 */
	public static boolean validateUserName(Context context, TextView nameEditText, Validator validator) {
		String name = nameEditText.getText().toString();
		if (name == null || "".equals(name.trim())) {
			Toast.makeText(context, R.string.name_hint, Toast.LENGTH_SHORT).show();
			nameEditText.setError(context.getString(R.string.name_hint));
			return false;
		} else {
			// The name must pass validateChinese only when the device locale language is "zh";
			// under any other locale, any non-blank name passes.
			if ("zh".equals(context.getResources().getConfiguration().locale.getLanguage())) {
				if (!validator.validateChinese(name)) {
					Toast.makeText(context, "姓名必须全为中文", Toast.LENGTH_SHORT).show();;
					nameEditText.setError("姓名必须全为中文");
					return false;
				}
			}
		}
		return true;
	}
}
