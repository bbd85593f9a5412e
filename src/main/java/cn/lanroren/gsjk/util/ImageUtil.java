/*
 * Loads photos and media into image views through RequestWorker, deletes a cached image file pair,
 * and looks up the current process name. The load methods return at once, and the ImageView is
 * updated later in the ResultCallback.
 */
package cn.lanroren.gsjk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;
import cn.lanroren.base.util.BitmapUtils;

import java.io.File;

public class ImageUtil {

	/**
	 * Finds this process's entry among the running app processes by pid, and returns null if none
	 * matches.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}
	
	/**
	 * Requests method 2019 for sPhotoId and runs the returned bitmap through
	 * BitmapUtils.processBitmap before showing it. A null result or an error leaves the view
	 * unchanged.
	 */
	public static void loadPhoto(final Context activity, final ImageView imageView, final String sPhotoId) {
		RequestWorker
				.getInstance()
				.enqueueRequest(
						2,
						sPhotoId,
						activity,
						".image",
						"method=2019&sPhotoId="
								+ sPhotoId + "&sCode=base64",
						true, true, new ResultCallback() {
							@Override
							protected void onResult(Object result) {
								if (result != null) {
									Bitmap bitmap = BitmapUtils.processBitmap((Bitmap) result);
									imageView.setImageBitmap(bitmap);
								}
							}
							@Override
							protected void onError(String e) {}
						});
	}

	/**
	 * Same flow with method 2017. The media type is sent both in the query and as "." + type, so
	 * type jpg gives ".jpg".
	 */
	public static void loadMedia(final Context activity, final ImageView imageView, final String sMediaId, final String sMediaType, final int defaultId) {
		RequestWorker.getInstance().enqueueRequest(
						2,
						sMediaId,
						activity,
						"." + sMediaType,
						"method=2017"
								+ "&sMediaId=" + sMediaId + "&sMediaType="
								+ sMediaType + "&sCode=base64", true, true,
						new ResultCallback() {
							// The view's tag must hold the media id it currently expects. A null
							// tag accepts any result, and a null result or an error shows defaultId.
							@Override
							protected void onResult(Object result) {
								// skip if the view has since been bound to another media id
								if (imageView.getTag() == null
										|| sMediaId.equals(imageView.getTag()
												.toString())) {
									if (result != null) {
										imageView
												.setImageBitmap((Bitmap) result);
									} else {
										imageView.setImageResource(defaultId);
									}
								}
								
							}

							@Override
							protected void onError(String e) {
								onResult(null);
							}
						});
	}

	public static void deleteImageFiles(String filePath) {
		File tmpf = new File(filePath);
		try {
			if (tmpf.exists()) {
				tmpf.delete();
			}
			// Also removes the sibling file whose path has thumb2 replaced by image, so
			// a/thumb2/x.jpg also removes a/image/x.jpg. A path without thumb2 just rechecks the
			// same file.
			tmpf = new File(filePath.replace("thumb2", "image"));
			if (tmpf.exists()) {
				tmpf.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
