/*
 * Regex checks for an all-digit interface number, a mobile number and a numeric string; null
 * always fails.
 */
package cn.lanroren.base.util;

/**
 * 格式校验：接口编号、手机号码、数字
 */
public class IfidChecker {

	/**
	 * 二维码地址中的接口编号是一个数字段，如 QR/4 中的 4
	 */
	public static boolean isIfid(String str) {
		return str != null && str.matches("\\d+");
	}

	/**
	 * 手机号码：1开头的11位数字
	 */
	public static boolean isMobileNo(String str) {
		// The second digit must be 3 to 9, e.g. 13812345678 passes and 12812345678 does not.
		return str != null && str.matches("1[3-9]\\d{9}");
	}

	/**
	 * 非空且全为数字
	 */
	public static boolean isNumeric(String str) {
		return str != null && str.matches("\\d+");
	}
}
