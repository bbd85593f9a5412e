package cn.lanroren.gsjk.base;

/**
 * 应用在服务端的标识（占位值，发布时换成机构分配的值）
 */
public class AppKeys {
	/** 机构编号，请求中的sOrgSN */
	public static final String appKey = "GSJK0001";
	/** 登录密码摘要所用的密钥 */
	public static final String appSecret = "0000000000000000";
}
