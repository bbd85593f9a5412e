/*
 * Holds app-wide settings as static fields: server endpoints built from the app.baseUrl system
 * property (or a default), plus local storage paths, folder names and the PDF extension. Derived
 * values are computed once when the class initializes, so reassigning baseUrl later leaves them
 * unchanged.
 */
package cn.lanroren.base.util;

import android.os.Environment;

import java.io.File;

/**
 * App配置信息
 */
public class AppConfig {
	public static String baseUrl = System.getProperty("app.baseUrl", "https://www.app-portal.example/");
	public static String checkUpdateUrl = baseUrl + "DOWN/CheckNew.aspx";
	public static String downloadUrl = baseUrl + "DOWN/dl.aspx?app=6&sys=Android";
	public static final String serviceUrl= baseUrl + "public/sfai.asmx";
	public static String reportUploadUrl = baseUrl + "report/PExamUp.ashx";
	
	/**
	 * Always ends with a separator, so reportDirectory can append a folder name directly.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory().getPath() + File.separator + "HEALTHAPP" + File.separator;
	public static String reportDirectory = appDirectory + "Report" + File.separator;
	
	public static String pdfExtension = ".pdf";
	
	public static String textFolder = "text";
	public static String imageFolder = "image";
	public static String thumb1Folder = "thumb1";
	public static String thumb2Folder = "thumb2";
	public static String thumb3Folder = "thumb3";
}
