/*
 * Process-wide in-memory bitmap cache shared through static methods; once the total size passes
 * one eighth of the heap limit, the least recently used entries are evicted.
 */
package cn.lanroren.base.image.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存
 */
public class BitmapCache {

	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Weighs each entry by its pixel bytes, so the limit above is counted in bytes.
			return bitmap.getByteCount();
		}
	};

	public static Bitmap getBitmap(String key) {
		return cache.get(key);
	}

	public static void putBitmap(String key, Bitmap bitmap) {
		if (bitmap != null)
			cache.put(key, bitmap);
	}
}
