/*
 * Checks an 18-character ID number in stages and returns the first failure message, or the string
 * "true" when all pass. The stages are length, digit pattern, a real birth date in characters 7 to
 * 14 that is neither before 1900 nor in the future, and then the weighted checksum.
 */
package cn.lanroren.gsjk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号码校验
 */
public class IdCardUtil {

	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * 号码有效时返回"true"，否则返回无效的原因
	 */
	public static String check(String idNum) {
		if (idNum.length() != 18) {
			return "身份证号码应为18位";
		}
		if (!idNum.matches("\\d{17}[0-9Xx]")) {
			return "身份证号码前17位应为数字，最后一位应为数字或X";
		}
		// 第7到14位为出生日期yyyyMMdd
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing rejects impossible days, such as the 30th of February, instead of rolling
		// them over into the next month.
		df.setLenient(false);
		Date birthday;
		try {
			birthday = df.parse(idNum.substring(6, 14));
		} catch (ParseException e) {
			return "身份证号码中的出生日期无效";
		}
		if (birthday.after(new Date()) || Integer.parseInt(idNum.substring(6, 10)) < 1900) {
			return "身份证号码中的出生日期无效";
		}
		// 前17位加权求和模11得校验位
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idNum.charAt(i) - '0') * WEIGHTS[i];
		}
		// The remainder indexes CHECK_CODES, so remainder 2 requires X; a lowercase x passes
		// through toUpperCase.
		if (Character.toUpperCase(idNum.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
			return "身份证号码校验位不正确";
		}
		return "true";
	}
}
