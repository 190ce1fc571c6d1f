/*
 * Validates form input and returns a ValidateResult that starts valid. The first rule that fails
 * marks it invalid with a user-facing message, so each check reports one reason. checkUsername
 * reuses the mobile and mail checks. The character-scanning helpers at the end return true for an
 * empty string, except hasNonAsciiChar, which returns false.
 */
package com.obtano.customer.common.util;

import ac.mm.android.map.SerializablePoiItem;

import android.text.TextUtils;

public class TextValidator {
	/**
	 * Rules in order: non-empty, contains '@', at most 100 characters. An '@' anywhere passes the
	 * format rule.
	 */
	public static ValidateResult checkMailAddress(String address) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(address)) {
			vr.validity = false;
			vr.reason = "电子邮箱地址不能为空";
		} else if (address.indexOf("@") == -1) {
			vr.validity = false;
			vr.reason = "非法的电子邮箱地址";
		} else if(address.length() > 100){
			vr.validity = false;
			vr.reason = "电子邮箱地址不能超过" + 100 + "个字符";
		}
		return vr;
	}

	public static ValidateResult checkMobileNo(String mobileNo) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(mobileNo)) {
			vr.validity = false;
			vr.reason = "手机号码不能为空";
		} else {
			// The non-numeric test runs first, so charAt(0) only runs on a non-empty digit string,
			// and all three failures share one message. "13812345678" passes, while "23812345678"
			// fails on its first digit.
			if (!isNumeric(mobileNo)) {
				vr.validity = false;
			} else if (mobileNo.charAt(0) != '1') {
				vr.validity = false;
			} else if (mobileNo.length() != 11) {
				vr.validity = false;
			}
			if (!vr.validity) {
				vr.reason = "非法的手机号码，手机号码应为1开头的11位数字";
			}
		}
		return vr;
	}

	public static ValidateResult checkPassword(String password) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(password)) {
			vr.validity = false;
			vr.reason = "密码不能为空";
		} else if (!isLengthInRange(password, 6, 20)) {
			vr.validity = false;
			vr.reason = "密码长度应为6到20位";
		} else if(hasNonAsciiChar(password)){
			vr.validity = false;
			vr.reason = "密码不能包含中文";
		}
		return vr;
	}

	public static ValidateResult checkUsername(String username) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(username)) {
			vr.validity = false;
			vr.reason = "登录名不能为空";
		} else {
			// Accepts a valid mobile number or, failing that, a valid mail address. Either
			// failure's message is replaced with one generic login-name message.
			vr = TextValidator.checkMobileNo(username);
			if (!vr.validity) {
				vr = TextValidator.checkMailAddress(username);
			}
			if(!vr.validity){
				vr.reason = "非法的登录名";
			}
		}
		return vr;
	}

	public static ValidateResult checkVerifyCode(String verifyCode) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(verifyCode)) {
			vr.validity = false;
			vr.reason = "验证码不能为空";
		} else if (!isLengthInRange(verifyCode, 4, 4)) {
			vr.validity = false;
			vr.reason = "验证码应为4位";
		}
		return vr;
	}

	public static ValidateResult checkMemberCardCode(String memberCardCode) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(memberCardCode)) {
			vr.validity = false;
			vr.reason = "会员卡验证码不能为空";
		} else if (!isLengthInRange(memberCardCode, 8, 8)) {
			vr.validity = false;
			vr.reason = "会员卡验证码应为8位";
		}
		return vr;
	}

	public static ValidateResult checkRealName(String realName) {
		ValidateResult vr = new ValidateResult();
		if ("".equals(realName)) {
			vr.validity = false;
			vr.reason = "姓名不能为空";
		} else {
			// Each non-ASCII char counts as two, so "张三" counts 4 and the 32 limit allows 16
			// Chinese characters.
			String strTmp = TextValidator.convertNonAsciiStr(realName);
			if (strTmp.length() > 32) {
				vr.validity = false;
				vr.reason = "姓名不能超过32位，1个汉字占两位";
			}
		}
		return vr;
	}

	public static ValidateResult checkFlightNo(String flightNo, boolean isMeetAtAirport) {
		ValidateResult vr = new ValidateResult();
		// When meeting at the airport the flight number is required. Otherwise null or empty
		// passes, and only a given value is checked for letters and digits and at most 6
		// characters.
		if (isMeetAtAirport) {
			if ("".equals(flightNo)) {
				vr.validity = false;
				vr.reason = "亲爱的速达会员：为了您能免费享受我们的接机等候服务，请填写正确的航班信息";
			} else if (!isNumberOrAlphabetic(flightNo)) {
				vr.validity = false;
				vr.reason = "亲爱的速达会员：为了您能免费享受我们的接机等候服务，请填写正确的航班信息，航班号必须为字母和数字的组合";
			} else if(flightNo.length() > 6){
				vr.validity = false;
				vr.reason = "亲爱的速达会员：为了您能免费享受我们的接机等候服务，请填写正确的航班信息，航班号不能超过6位";
			}
		} else {
			vr.validity = true;
			if(flightNo == null || "".equals(flightNo)){
				
			}else if (!isNumberOrAlphabetic(flightNo)) {
				vr.validity = false;
				vr.reason = "亲爱的速达会员：为能更准确地为您提供服务，请填写正确的航班信息，航班号必须为字母和数字的组合";
			}  else if(flightNo.length() > 6){
				vr.validity = false;
				vr.reason = "亲爱的速达会员：为能更准确地为您提供服务，请填写正确的航班信息，航班号不能超过6位";
			}  
		}
		return vr;
	}

	public static ValidateResult checkPreferCode(String preferCode) {
		ValidateResult vr = new ValidateResult();
		vr.validity = true;
		// The code is optional: null or empty is valid. Otherwise it must be letters and digits
		// only, with length 6 or 8.
		if(preferCode == null || "".equals(preferCode)){
			
		}else if (!isNumberOrAlphabetic(preferCode)) {
			vr.validity = false;
			vr.reason = "亲爱的速达会员：您输入的速达优惠码有误，请填写正确的优惠码，优惠码必须为字母和数字的组合";
		} else if(preferCode.length() != 8 && preferCode.length() != 6){
			vr.validity = false;
			vr.reason = "亲爱的速达会员：您输入的速达优惠码有误，请填写正确的优惠码，优惠码应为6位或8位";
		} 
		return vr;
	}


	public static ValidateResult checkMapAddress(String addressTitle, SerializablePoiItem mapPoiItem) {
		ValidateResult vr = new ValidateResult();
		if (TextUtils.isEmpty(addressTitle)) {
			vr.validity = false;
			vr.reason = "地址不能为空";
		} else{
			// The typed title must exactly match the chosen map item's title, so editing the text
			// after picking a place makes it invalid.
			if(mapPoiItem == null){
				vr.validity = false;
				vr.reason = "地址未能获取对应的坐标";
			}else if(!addressTitle.equals(mapPoiItem.getTitle())){
				vr.validity = false;
				vr.reason = "地址未能获取对应的坐标";
			}
		}
		return vr;
	}

	public static boolean isAlphabetic(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNumeric(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	public static boolean isNumberOrAlphabetic(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPrintable(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// Space and every control character sort below '!', so they fail.
			if (c < '!') {
				return false;
			}
		}
		return true;
	}

	public static boolean isAscii(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// Passes any char up to U+00FF, a wider range than the U+007F bound in
			// hasNonAsciiChar.
			if (c > '\u00FF') {
				return false;
			}
		}
		return true;
	}

	public static boolean isUtf8Chinese(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// True only when every char is at or above U+0080, so one ASCII char fails the whole
			// string.
			if (c < '\u0080') {
				return false;
			}
		}
		return true;
	}

	public static boolean hasNonAsciiChar(String s) {
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c > '\u007f') {
				return true;
			}
		}
		return false;
	}

	public static boolean isLengthInRange(String s, int min, int max) {
		return (s.length() >= min && s.length() <= max);
	}

	/**
	 * Every non-ASCII char becomes two zeros, so the result's length measures display width for
	 * checkRealName rather than being shown.
	 */
	public static String convertNonAsciiStr(String src) {
		String strReturn = "";
		char c;
		for (int i = 0; i < src.length(); i++) {
			c = src.charAt(i);
			if (c > '\u007f') {
				strReturn += "00";
			} else {
				strReturn += c;
			}
		}
		return strReturn;
	}
}
