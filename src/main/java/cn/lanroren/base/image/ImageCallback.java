/*
 * Receives the bitmap ImageLoader reads back from disk, on its worker thread.
 */
package cn.lanroren.base.image;

import android.graphics.Bitmap;

public interface ImageCallback {

	public void onBitmapLoaded(Bitmap mBitmap);
}
