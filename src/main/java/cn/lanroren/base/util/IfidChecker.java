package cn.lanroren.base.util;

/**
 * 格式校验：接口编号
 */
public class IfidChecker {

	/**
	 * 二维码地址中的接口编号是一个数字段，如 QR/4 中的 4
	 */
	public static boolean isIfid(String str) {
		return str != null && str.matches("\\d+");
	}
}
