/*
 * Small stateless string helpers: hex encoding, padding, rounding, truncation, joining, phone
 * number cleanup, key=value parsing and file names made from the current time.
 */
package cn.lanroren.base.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// Masking with 0xff turns negative bytes into 0–255, e.g. -1 becomes "ff".
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 数字补足两位：2 -> 02
	 */
	public static String padDigits(String str) {
		// Pads by one character only; an empty string becomes "0".
		return str.length() < 2 ? "0" + str : str;
	}

	/**
	 * 由文本生成整数键（提醒闹钟的请求码）：同一文本总得到同一个值
	 */
	public static int hash(String str) {
		// Equal text gives equal values, but different texts can share a value.
		return str.hashCode();
	}

	/**
	 * 四舍五入保留places位小数
	 */
	public static double round(double value, int places) {
		// Going through Double.toString uses the shortest decimal form, so 2.675 rounds to 2.68
		// rather than the 2.67 the exact binary value would give.
		return new BigDecimal(Double.toString(value)).setScale(places,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 超过maxLength个字符时截断并加"..."
	 */
	public static String truncate(int maxLength, String str) {
		if (str == null)
			return "";
		// maxLength counts UTF-16 chars, and the result can be up to 3 longer because of the dots.
		return str.length() > maxLength ? str.substring(0, maxLength) + "..." : str;
	}

	/**
	 * 用分隔符连接各项
	 */
	public static String join(List<String> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			// A separator goes in only once the builder holds text, so leading empty items add
			// none, e.g. ["", "a"] gives "a".
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * 手机号码只保留数字，去掉国家代码86
	 */
	public static String normalize(String phone) {
		if (phone == null)
			return "";
		String digits = phone.replaceAll("\\D", "");
		// Drops 86 only when more than 11 digits remain, e.g. "+86 138-1234-5678" becomes
		// 13812345678, while an 11-digit number starting with 86 stays whole.
		if (digits.startsWith("86") && digits.length() > 11)
			digits = digits.substring(2);
		return digits;
	}

	/**
	 * 解析查询串：a=1&b=2
	 */
	public static Hashtable<String, String> parseQueryString(String query) {
		return parseKeyValues(query, "&");
	}

	/**
	 * 解析以separator分隔的键值对：K=V;K=V。没有"="的项跳过（Hashtable不能存null）
	 */
	public static Hashtable<String, String> parseKeyValues(String str, String separator) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (str == null)
			return table;
		// Pattern.quote makes the separator literal, so characters such as | or . split as plain
		// text.
		for (String part : str.split(Pattern.quote(separator))) {
			int i = part.indexOf("=");
			// The key must be non-empty. For example, a=1=2 stores a -> 1=2, while =x is skipped.
			// A later duplicate key overwrites the earlier one.
			if (i > 0)
				table.put(part.substring(0, i), part.substring(i + 1));
		}
		return table;
	}

	/**
	 * 由当前时间生成文件名（不含扩展名）
	 */
	public static String createFileName() {
		// Millisecond resolution; two calls in the same millisecond give the same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
	}
}
