/*
 * Loads a numbered image into an ImageView through the shared RequestWorker, showing placeholder
 * drawables and an optional progress view around the load. Set the drawables and the progress view
 * before calling display. display captures the progress view at call time, so a later
 * setLoadingView does not affect a load already under way. The callback checks the view's tag
 * against id+suffix before touching the view, so a recycled list row ignores a result meant for
 * its old image.
 */
package cn.lanroren.base.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.lanroren.base.net.RequestWorker;
import cn.lanroren.base.net.ResultCallback;

/**
 * 按编号把图片加载到ImageView：经RequestWorker取图（内存缓存、本地文件、服务器）。
 * 加载中显示loading图和进度控件，没有编号显示empty图，取不到显示error图。
 */
public class ImageLoader {

	private Context context;
	private int loadingDrawable;
	private int emptyDrawable;
	private int errorDrawable;
	private View loadingView;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void setLoadingDrawable(int resId) {
		loadingDrawable = resId;
	}

	public void setEmptyDrawable(int resId) {
		emptyDrawable = resId;
	}

	public void setErrorDrawable(int resId) {
		errorDrawable = resId;
	}

	/**
	 * 下一次display期间显示的进度控件
	 */
	public void setLoadingView(View view) {
		loadingView = view;
	}

	/**
	 * 加载图片id（缓存名id+suffix），query为请求参数。结果到达时控件的tag已不是id+suffix
	 * （列表行已换绑其他图片）则不显示。
	 */
	public void display(final ImageView imageView, String id, String suffix, String query,
			boolean isImage, boolean isHead) {
		// A resource id of 0 means no drawable was set, and the view is left as it is.
		if (TextUtils.isEmpty(id)) {
			if (emptyDrawable != 0)
				imageView.setImageResource(emptyDrawable);
			return;
		}
		final String key = id + suffix;
		// Copied into a final local so the callback hides the same view that was shown here.
		final View progress = loadingView;
		if (loadingDrawable != 0)
			imageView.setImageResource(loadingDrawable);
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
		RequestWorker.getInstance().enqueueRequest(2, id, context, suffix, query, isImage, isHead,
				new ResultCallback() {
					@Override
					protected void onResult(Object data) {
						show((Bitmap) data);
					}

					@Override
					protected void onError(String errorMsg) {
						show(null);
					}

					private void show(Bitmap bitmap) {
						// A view with no tag accepts any result. With a tag, e.g. id "12" and
						// suffix "_s", only tag text "12_s" passes.
						if (imageView.getTag() != null && !key.equals(imageView.getTag().toString()))
							return;
						if (progress != null)
							progress.setVisibility(View.GONE);
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
						else if (errorDrawable != 0)
							imageView.setImageResource(errorDrawable);
					}
				});
	}
}
