/*
 * Universal Image Loader displayer that passes each loaded bitmap through
 * BitmapUtils.processBitmap and sets the result on the target, whatever source it was loaded from.
 */
package cn.lanroren.base.view.displayer;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import cn.lanroren.base.util.BitmapUtils;

/**
 * 头像的显示方式：取图片中间的正方形，裁成圆形。
 */
public class ImageDisplayer implements BitmapDisplayer {

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(BitmapUtils.processBitmap(bitmap));
	}
}
