package cn.lanroren.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtil {

	/**
	 * 读取应用目录下folder中的图片，没有时返回null；compress时按屏幕常用尺寸缩小读取
	 */
	public static Bitmap getImage(String name, String folder, boolean compress) {
		File file = new File(AppConfig.appDirectory + folder, name);
		if (!file.exists())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (compress)
			opts.inSampleSize = sampleSize(file.length(), 100 * 1024);
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * 由Base64文本解码图片，超过maxBytes时缩小读取
	 */
	public static Bitmap decodeBitmap(String base64, int maxBytes) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(data.length, maxBytes);
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * 保存图片到应用目录下的folder中
	 */
	public static void saveImage(String name, Bitmap.CompressFormat format,
			Bitmap bitmap, String folder) throws IOException {
		if (bitmap == null)
			return;
		File dir = new File(AppConfig.appDirectory + folder);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
	}

	private static int sampleSize(long size, int maxBytes) {
		int sample = 1;
		while (size / (sample * sample) > maxBytes)
			sample *= 2;
		return sample;
	}
}
