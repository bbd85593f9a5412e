/*
 * Holds the settings of one queued call: the key under which its response is stored, the SOAP
 * parameter string, the type and mode that decide how RequestWorker fetches it, and the callback.
 * The context, image format and cache tag are set after construction.
 */
package cn.lanroren.base.net;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 网络请求对象
 * 
 */

public class LoadRequest {
	//请求URL
	private String url = null;

	/**
	 * In RequestWorker.run, 0 selects WebCallAsync and 1 selects WebCall for text. 2 or 4 selects
	 * an image fetch, and any other value a plain WebCall.
	 */
	private int type = 0;
	//请求参数
	private String params = null;
	//请求模式
	private int mode = 0;
	//请求回调对象
	private ResultCallback listener = null;

	private Context context = null;

	private Bitmap.CompressFormat format;

	private String tag;

	public LoadRequest(int type, String url, String params, int mode,
			ResultCallback listener) {
		this.type = type;
		this.url = url;
		this.params = params;
		this.mode = mode;
		this.listener = listener;
	}

	public ResultCallback getListener() {
		return this.listener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setFormat(Bitmap.CompressFormat format) {
		this.format = format;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getUrl() {
		return this.url;
	}

	public int getType() {
		return this.type;
	}

	public String getParams() {
		return this.params;
	}

	public int getMode() {
		return this.mode;
	}

	public Context getContext() {
		return context;
	}

	public Bitmap.CompressFormat getFormat() {
		return this.format;
	}

	public String getTag() {
		return this.tag;
	}
}
