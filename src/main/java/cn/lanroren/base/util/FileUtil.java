/*
 * File helpers for reading bytes, shrinking images to JPEG, making thumbnails and deleting
 * folders. compressImage and createThumbnail both decode through ImageUtil.decodeFile with a pixel
 * budget. They then share writeJpeg, which creates parent folders and saves at quality 80.
 */
package cn.lanroren.base.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类：读取、压缩图片、缩略图、删除目录
 */
public class FileUtil {

	/**
	 * 读取文件全部字节
	 */
	public static byte[] readBytes(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			// Loops because a single read may return fewer bytes than asked; it stops early at end
			// of stream.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * 把图片压缩（不超过1280×960像素，JPEG）保存为dest；keepSource为false时删除原文件
	 */
	public static void compressImage(String source, String dest, boolean keepSource) {
		// The source is deleted only when the JPEG was written, so a failed decode or write keeps
		// it.
		if (writeJpeg(ImageUtil.decodeFile(source, 1280 * 960), dest) && !keepSource)
			new File(source).delete();
	}

	/**
	 * 由srcDir中的name.image生成宽200像素的缩略图destDir中的name.thumb2
	 */
	public static void createThumbnail(String srcDir, String destDir, String name) {
		Bitmap bitmap = ImageUtil.decodeFile(srcDir + name + ".image", 400 * 400);
		if (bitmap != null) {
			// The same factor on both axes keeps the aspect ratio, e.g. a 400x300 bitmap gives
			// 200x150.
			float scale = 200f / bitmap.getWidth();
			writeJpeg(ImageUtil.scaleBitmap(bitmap, scale, scale), destDir + name + ".thumb2");
		}
	}

	private static boolean writeJpeg(Bitmap bitmap, String path) {
		if (bitmap == null)
			return false;
		try {
			// Creates any missing parent folders before the stream opens.
			new File(path).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除目录及其中全部文件
	 */
	public static void deleteDirectory(String path) {
		File dir = new File(path);
		// listFiles gives null for a missing path or a plain file; then only the delete on the
		// path itself runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					deleteDirectory(file.getPath());
				else
					file.delete();
			}
		}
		dir.delete();
	}
}
