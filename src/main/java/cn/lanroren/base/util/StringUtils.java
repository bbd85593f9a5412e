package cn.lanroren.base.util;

/**
 * 字符串工具类
 */
public class StringUtils {

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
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
		return str.length() < 2 ? "0" + str : str;
	}
}
