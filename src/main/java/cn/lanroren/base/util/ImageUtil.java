/*
 * Image helpers: loading bitmaps from app storage, assets, Base64 text or a URL; saving them;
 * composing screenshots; and turning picker Uris into file paths. Loads that may be large pass a
 * budget that is turned into a power-of-two sample size, so the decoded bitmap is smaller.
 * sampleSize measures the budget in encoded bytes, decodeFile in pixel count. formatContent
 * overlays emoji tags in post text with pictures from assets. Files in the app folder are found by
 * appending names to AppConfig.appDirectory.
 */
package cn.lanroren.base.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片工具类
 */
public class ImageUtil {

	/**
	 * 帖子内容中的表情标记，如 <img src=../../images/BBS/em/e01.gif></img>
	 */
	private static final Pattern EMOJI_TAG = Pattern.compile(
			"<img src=['\"]?\\.\\./\\.\\./images/BBS/em/([^'\">]+)\\.gif['\"]?\\s*/?>(</img>)?");

	/**
	 * 读取应用目录下folder中的图片，没有时返回null；compress时按屏幕常用尺寸缩小读取
	 */
	public static Bitmap getImage(String name, String folder, boolean compress) {
		// appDirectory and folder are joined as plain text, so any separator between them must be
		// part of the strings.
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
		// The sample size is chosen from the encoded byte count, not from the pixel count.
		opts.inSampleSize = sampleSize(data.length, maxBytes);
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * 读取图片文件，像素数超过maxPixels时缩小读取；文件不存在时返回null
	 */
	public static Bitmap decodeFile(String path, int maxPixels) {
		if (path == null || !new File(path).exists())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the dimensions and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the reduced area fits. For example, 4000x3000 against 1280*960
		// (1228800) gives 12000000 at sample 1, 3000000 at 2 and 750000 at 4, so the sample is 4.
		// An unreadable file reports -1 bounds, so the loop stops at once and the second decode
		// returns null.
		while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels)
			sample *= 2;
		// A fresh Options object clears inJustDecodeBounds, so the second pass decodes pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 读取assets中的图片，没有时返回null
	 */
	public static Bitmap loadAssetBitmap(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 读取应用目录下的图片（相对路径）为Drawable，没有时返回null
	 */
	public static Drawable loadDrawable(String relPath) {
		File file = new File(AppConfig.appDirectory + relPath);
		return file.exists() ? Drawable.createFromPath(file.getPath()) : null;
	}

	/**
	 * 下载网络图片，失败时返回null（须在子线程调用）
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Connecting and reading each give up after 10 seconds; a timeout goes through the
				// IOException path and returns null.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				// The connection is closed even when reading or decoding fails.
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存图片到应用目录下的folder中
	 */
	public static void saveImage(String name, Bitmap.CompressFormat format,
			Bitmap bitmap, String folder) throws IOException {
		// Unlike saveBitmap, write errors propagate to the caller.
		writeBitmap(bitmap, format, AppConfig.appDirectory + folder, name);
	}

	/**
	 * 保存图片为PNG文件dir/name（分享截图用），失败时只打印
	 */
	public static void saveBitmap(Bitmap bitmap, String dir, String name) {
		try {
			writeBitmap(bitmap, Bitmap.CompressFormat.PNG, dir, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format,
			String dir, String name) throws IOException {
		// A null bitmap writes nothing and creates no file.
		if (bitmap == null)
			return;
		File folder = new File(dir);
		// The result of mkdirs is not checked; if the folder cannot be made, opening the stream
		// throws instead.
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			// Quality 100; PNG ignores the quality value.
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	/**
	 * 截取控件为图片；ScrollView截取其全部内容
	 */
	public static Bitmap captureView(View view) {
		int height = view.getHeight();
		if (view instanceof ScrollView) {
			// A ScrollView's own height covers only the visible part, so the heights of its
			// children are summed instead.
			height = 0;
			for (int i = 0; i < ((ScrollView) view).getChildCount(); i++)
				height += ((ScrollView) view).getChildAt(i).getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
		// The view must already be laid out; a zero width or height makes createBitmap throw.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * 把多张图片自上而下拼成一张，宽度不小于屏幕宽度，空白处填bgColor
	 */
	public static Bitmap mergeBitmaps(List<Bitmap> bitmaps, Context context, int bgColor) {
		// Starts at the screen width, so narrower pictures get background margins.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = 0;
		for (Bitmap bitmap : bitmaps) {
			if (bitmap == null)
				continue;
			width = Math.max(width, bitmap.getWidth());
			height += bitmap.getHeight();
		}
		// At least 1 pixel high, so an empty or all-null list still yields a bitmap.
		Bitmap result = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(bgColor);
		int top = 0;
		for (Bitmap bitmap : bitmaps) {
			if (bitmap == null)
				continue;
			// Centres each picture horizontally, e.g. width 1080 and a picture 720 wide give a
			// left edge of 180; null entries are skipped and leave no gap.
			canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, top, null);
			top += bitmap.getHeight();
		}
		return result;
	}

	/**
	 * 按比例缩放图片
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		// Filtering is on, which smooths the scaled result.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 图片转为JPEG字节
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * 控件布局后按其宽度设置高度：高 = 宽 × ratio
	 */
	public static void setHeightRatio(View view, double ratio) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Before layout getWidth is 0, so the height would become 0.
		params.height = (int) (view.getWidth() * ratio);
		view.setLayoutParams(params);
	}

	/**
	 * 把帖子内容中的表情标记显示为表情图片（assets中的同名png），文字本身不变
	 */
	public static SpannableString formatContent(Context context, String content) {
		SpannableString result = new SpannableString(content);
		// The emoji side follows screen density, e.g. 480 dpi gives round(52.8) = 53 px.
		int size = Math.round(0.11F * context.getResources().getDisplayMetrics().densityDpi);
		Matcher m = EMOJI_TAG.matcher(content);
		while (m.find()) {
			// The captured name, e.g. e01 from e01.gif, is looked up as e01.png in assets; if no
			// such picture exists, the tag text stays visible.
			Bitmap bitmap = loadAssetBitmap(context, m.group(1) + ".png");
			// The span covers the whole match, including any closing </img>, so the picture stands
			// in for all of it.
			if (bitmap != null)
				result.setSpan(new ImageSpan(context, Bitmap.createScaledBitmap(bitmap, size, size, true)),
						m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	/**
	 * 由图库、相机或文档选择器返回的Uri得到文件路径，得不到时返回null
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		// file Uris already carry the path.
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		// Document Uris exist from API 19 on; their id has the form type:value and is split at the
		// colon.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String[] id = DocumentsContract.getDocumentId(uri).split(":");
			// Only the primary external volume is mapped; other volumes give null.
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
				return "primary".equalsIgnoreCase(id[0]) && id.length > 1
						? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
			// The part after the colon is used as the row id in the external images table.
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && id.length > 1)
				return queryPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { id[1] });
			return null;
		}
		// Any other Uri is queried directly for its DATA column.
		return queryPath(context, uri, null, null);
	}

	private static String queryPath(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			// Only the first row is read; an empty cursor gives null.
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private static int sampleSize(long size, int maxBytes) {
		int sample = 1;
		// Doubles until size / sample² fits the budget. For example, 512000 bytes against 102400
		// gives 512000 at sample 1, 128000 at 2 and 32000 at 4, so the result is 4.
		while (size / (sample * sample) > maxBytes)
			sample *= 2;
		return sample;
	}
}
