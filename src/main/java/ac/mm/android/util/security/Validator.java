/*
 * Three independent checks each run a regular expression against the whole input with
 * Matcher.matches, so a string passes only if every character fits the pattern; each call compiles
 * its pattern anew and no state is shared between calls.
 */
package ac.mm.android.util.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {
	/**
	 * 验证是否是合法的email
	 * 允许26个字母（大小写无区分）、阿拉伯数字0-9、英文句号"."、下划线"_"、连接符"-"、"+"、百分号"%"
	 * 表示法："[a-zA-Z0-9_\\.\\-\\+%]"
	 * '@'之前是邮件的前半部分，'@'是邮箱特殊字符
	 * 允许域名中英文句号"."、连接符"-"和数字
	 * 顶级域名是由.字符隔开的最后部分，至少是2位数。
	 * @param email
	 * @return
	 */
	public boolean validateEmail(String email) {
		Pattern pat = Pattern.compile("^([a-zA-Z0-9_\\.\\-\\+%])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");
		Matcher matcher = pat.matcher(email);
		return matcher.matches();
	}
	
	/**
	 * 验证是否是手机号码，可加前缀0，仅限中国手机
	 * @param phoneNumber
	 * @return
	 */
	public boolean validatePhoneNumber(String phoneNumber) {
		// Example: "13812345678" matches as a 1 followed by ten digits, eleven in all, and
		// "013812345678" also matches through the optional leading 0.
		Pattern pat = Pattern.compile("^0{0,1}(1)[0-9]{10}$");
		Matcher matcher = pat.matcher(phoneNumber);
		return matcher.matches();
	}
	
	/**
	 * 验证字符串中是否只有中文汉字符
	 * @param chinese
	 * @return
	 */
	public boolean validateChinese(String chinese) {
		Pattern pat = Pattern.compile("[\u4e00-\u9fa5]+");
		Matcher matcher = pat.matcher(chinese);
		return matcher.matches();
	}
}
