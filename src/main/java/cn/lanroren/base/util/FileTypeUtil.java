/*
 * Decides whether a file name is an image by its extension, compared without regard to case
 * against a fixed list.
 */
package cn.lanroren.base.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 文件类型判断
 */
public class FileTypeUtil {

	private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png",
			"gif", "bmp", "webp");

	/**
	 * 按扩展名判断是否图片文件
	 */
	public static boolean isImageFile(String fileName) {
		int dot = fileName.lastIndexOf(".");
		// Uses the text after the last dot, so "a.tar.JPG" matches as jpg; a name with no dot
		// never matches.
		return dot != -1 && IMAGE_TYPES.contains(fileName.substring(dot + 1).toLowerCase(Locale.US));
	}
}
