/*
 * Static constants shared across the app: the preferences file name, response format, QR category,
 * third-party app identifiers, and directory and service addresses built by string concatenation
 * from AppConfig values.
 */
package cn.lanroren.gsjk.base;

import java.io.File;

import cn.lanroren.base.util.AppConfig;

/**
 * 应用常量：数据格式、第三方应用标识、目录与服务地址
 */
public class Constants {
	/** 应用唯一的配置文件名（清单中的sharedtag） */
	public static final String prefsName = "CLAnyHealth";
	/** 请求返回的数据格式 */
	public static final String format = "json";
	/** 本应用二维码的类别（二维码地址为 baseUrl + "QR/4?act=..."） */
	public static final String categoryId = "4";

	/** 微信、QQ开放平台的应用标识（占位值） */
	public static final String wxAppId = "wx0000000000000000";
	public static final String wxAppSecret = "00000000000000000000000000000000";
	public static final String qqAppId = "100000000";

	/** 目录，均以分隔符结尾 */
	public static final String sdcardDir = AppConfig.appDirectory;
	/**
	 * Folder names are appended to appDirectory and end in File.separator, so file names can be
	 * added directly.
	 */
	public static final String imageDir = AppConfig.appDirectory + "Share" + File.separator;
	public static final String circlePicDir = AppConfig.appDirectory + "Circle" + File.separator;

	/** 服务地址 */
	public static final String baseUrl = AppConfig.baseUrl;
	/**
	 * Paths are appended to baseUrl with no separator inserted between them.
	 */
	public static final String mediaUrl = baseUrl + "media";
	public static final String photoUrl = baseUrl + "media/photo";
	public static final String conventionUrl = baseUrl + "ORG/ZGRS/CircleConvention.html";
	public static final String shopUrl = baseUrl + "MT/SHOP/index.html";
	public static final String weixinUrl = baseUrl + "MT/YJT/index.html";
}
