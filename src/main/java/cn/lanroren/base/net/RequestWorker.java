/*
 * Runs one background thread that takes LoadRequest objects from a shared queue in order and
 * fetches each one through SoapClient, a local data cache or the image caches. It then hands the
 * outcome to the main thread. Callers use getInstance() and one of the submit methods; each builds
 * a LoadRequest whose url field is a lookup key and whose params is the SOAP parameter string, and
 * addRequest wakes the worker. The worker stores the result in the static responseCache under that
 * key and posts a Message. The main-looper handler reads the entry, calls the request's
 * ResultCallback and removes it. Codes are 2 for a result, 4 for no network and 5 for an I/O
 * error.
 */
package cn.lanroren.base.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.lanroren.base.cache.CacheUtils;
import cn.lanroren.base.image.cache.BitmapCache;
import cn.lanroren.base.util.AppConfig;
import cn.lanroren.base.util.DateUtils;
import cn.lanroren.base.util.DensityUtil;
import cn.lanroren.base.util.HashUtils;
import cn.lanroren.base.util.ImageUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通信辅助工作者类 负责网络请求发送、缓存数据处理
 * 
 */

public class RequestWorker extends Thread {

	/**
	 * 网络请求队列
	 */
	private static LinkedList<LoadRequest> queue = null;
	/**
	 * 网络响应数据缓存
	 */
	private static Map<String, Object> responseCache;
	/**
	 * Created and started on the first getInstance() call; later calls return the same running
	 * thread.
	 */
	private static RequestWorker instance = null;

	public static RequestWorker getInstance() {

		if (instance == null) {
			instance = new RequestWorker();
			instance.start();
		}
		return instance;
	}

	/**
	 * Bound to the main looper, so every ResultCallback method runs on the UI thread. For code 2
	 * the listener receives responseCache.get(url), which is null when the worker stored nothing
	 * for that key. The entry is removed even without a listener, so a key reused by a later
	 * request starts empty.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LoadRequest lr = (LoadRequest) msg.obj;
			try {
				if (msg.what == 2) {
					if (lr.getListener() != null) {
						if (lr.getListener() == null)
							return;
						lr.getListener().onResult(
								responseCache.get(lr.getUrl()));
					}
					responseCache.remove(lr.getUrl());
				} else if (msg.what == 3) {

				} else if (msg.what == 2) {
					if (lr.getListener() != null)
						lr.getListener().onError("应用发生未知错误");
				} else if (msg.what == 5) { // time out exception
					if (lr.getListener() != null)
						lr.getListener().onError("网络连接超时，请稍候再试");
				} else if (msg.what == 4) { // network not available
					if (lr.getListener() != null)
						lr.getListener().onError("网络连接不可用，请稍候再试");
				}
			} catch (Exception e) {
				// Any exception thrown inside a callback becomes a long toast shown with the
				// request's context.
				Toast.makeText(lr.getContext(), "网络连接不稳定，请稍候再试！",
						Toast.LENGTH_LONG).show();
			}
		}
	};
	private boolean stopped = false;

	/**
	 * Replaces the static queue and response cache. The map is synchronized because the worker
	 * thread writes it while the main-thread handler reads and removes entries.
	 */
	public RequestWorker() {
		stopped = false;
		queue = new LinkedList<LoadRequest>();
		responseCache = Collections.synchronizedMap(new HashMap<String, Object>());
	}

	/**
	 * 获取保存的GUID值
	 * 
	 * @param context
	 *            android程序上下文对象
	 */
	private String getGuid(Context context) {

		// The saved guid is prepended as "guid=..." to most parameter strings; when the preference
		// is missing, getString returns the empty default.
		String guidPrefsName = DensityUtil.getPrefsName(context, "sharedtag");
		SharedPreferences preferences = context.getSharedPreferences(
				guidPrefsName, Context.MODE_PRIVATE);
		return preferences.getString("guid", "");
	}

	/**
	 * isobjHead puts the request at the front, so it is served before everything already waiting.
	 * notify() wakes the worker if it is blocked in wait() on this monitor.
	 */
	private synchronized void addRequest(LoadRequest request, boolean isobjHead) {
		if (isobjHead)
			queue.add(0, request);
		else
			queue.add(request);
		notify();
	}

	/**
	 * Here the url key is community+params unhashed, and params becomes "guid=<guid>&"+key.
	 * isImage selects mode 4 (memory and disk image caches) instead of mode 0.
	 */
	public void enqueueRequest(int type, String community, Context context,
			String params, String key, boolean isImage, boolean isobjHead,
			ResultCallback listener) {

		LoadRequest request = null;
		if (isImage) {
			request = new LoadRequest(type, community + params, "guid="
					+ getGuid(context) + "&" + key, 4, listener);
		} else {
			request = new LoadRequest(type, community + params, "guid="
					+ getGuid(context) + "&" + key, 0, listener);
		}
		// JPEG unless key contains "picext=png"; the format is only used when a fetched image is
		// saved to disk in mode 4.
		request.setFormat(Bitmap.CompressFormat.JPEG);
		if (key.indexOf("picext=png") != -1) {
			request.setFormat(Bitmap.CompressFormat.PNG);
		}
		request.setContext(context);
		addRequest(request, isobjHead);
	}

	public void uploadImage(int type, String coding, Context context,
			String params, boolean isobjHead, byte[] image,
			ResultCallback listener) {

		// Only the "BASE64" coding produces a request; for any other value the method returns
		// without queuing anything or calling the listener.
		boolean isBase64 = coding.equals("BASE64");
		LoadRequest request = null;
		try {
			if (isBase64) {
				// The Base64.DEFAULT text, URL-encoded as UTF-8, is sent as aData. Its MD5 becomes
				// the response key, so identical image bytes always map to the same key.
				byte[] encodeData = Base64.encode(image, Base64.DEFAULT);
				String str = new String(encodeData);
				str = URLEncoder.encode(str, "UTF-8");
				// The guid is added only when the caller's params do not already contain "guid".
				if (params.indexOf("guid") == -1) {
					request = new LoadRequest(type, HashUtils.md5Hex(str),
							"guid=" + getGuid(context) + "&" + params + "&aData="
									+ str, 4, listener);
				} else
					request = new LoadRequest(type, HashUtils.md5Hex(str), params
							+ "&aData=" + str, 4, listener);
				request.setFormat(Bitmap.CompressFormat.JPEG);
				if (params.indexOf("picext=png") != -1) {
					request.setFormat(Bitmap.CompressFormat.PNG);
				}
				request.setContext(context);
				addRequest(request, isobjHead);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = request;
				handler.sendMessage(msg);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			listener.onError("图片格式不正确！");
		}
	}

	/**
	 * 请求发送接口
	 * 
	 * @param isobjHead
	 *            是否是头请求
	 * @param listener
	 *            回调接口
	 */
	public void submitRequest(String community, Context context,
			String params, String key, boolean isobjHead,
			ResultCallback listener) {

		// Community "3315" gets type 0, which run() sends as WebCallAsync; every other community
		// uses type 1 and WebCall.
		int type = 1;
		if (community.equals("3315")) {
			type = 0;
		}
		LoadRequest request = null;
		// The key picks the mode. "UpdateKey" gives mode 2 (refresh through a stored update key),
		// any other non-null key gives mode 1 (expiring local cache, stored with the key as tag),
		// and null gives mode 0. Every branch keys the response by MD5 of community+params.
		if ("UpdateKey".equals(key)) {
			request = new LoadRequest(type, HashUtils.md5Hex(community
					+ params), "guid=" + getGuid(context) + "&" + params, 2,
					listener);
		} else if (key != null) {
			request = new LoadRequest(type, HashUtils.md5Hex(community
					+ params), "guid=" + getGuid(context) + "&" + params, 1,
					listener);
		} else {
			// Only the null-key branch skips the guid when params already contain "guid"; modes 1
			// and 2 always prepend it.
			if (params.indexOf("guid") == -1)
				request = new LoadRequest(type, HashUtils.md5Hex(community
						+ params), "guid=" + getGuid(context) + "&" + params,
						0, listener);
			else
				request = new LoadRequest(type, HashUtils.md5Hex(community
						+ params), params, 0, listener);
		}
		request.setContext(context);
		request.setTag(key);
		addRequest(request, isobjHead);
	}

	/**
	 * 提交不使用缓存的WebCall请求
	 */
	public void requestCached(String community, Context context,
			String params, boolean isobjHead, ResultCallback listener) {
		// Always type 1 and mode 0: a direct WebCall whose reply is not written to the local
		// cache.
		LoadRequest request = new LoadRequest(1, HashUtils.md5Hex(community
				+ params), "guid=" + getGuid(context) + "&" + params, 0,
				listener);
		request.setContext(context);
		addRequest(request, isobjHead);
	}

	/**
	 * Http请求发送队列，依次发送请求。
	 */
	@Override
	public void run() {
		// temp keeps the last dequeued request so the catch blocks below can address their message
		// to it.
		LoadRequest temp = null;
		Message msg;
		while (true && !stopped) {
			try {
				// The queue monitor is held for the whole drain loop, while each removal also
				// takes this monitor, the same lock addRequest uses to insert.
				synchronized (queue) {
					while (queue.size() > 0) {
						LoadRequest request;
						synchronized (this) {
							request = queue.remove(0);
						}
						temp = request;
						// Types 0 and 1 are text calls, and the mode then picks the cache policy.
						if (request.getType() == 1 || request.getType() == 0) {
							if (request.getMode() == 1) {
								// Mode 1 reuses the cached "Result" string while its "ExpTime" has
								// not passed; otherwise it calls the service.
								HashMap<String, String> cacheItem = CacheUtils
										.getCache(request.getContext(),
												request.getUrl());
								String jsonstr = "";
								if (cacheItem != null
										&& !DateUtils.isPastDate(cacheItem
												.get("ExpTime")))
									jsonstr = cacheItem.get("Result");
								if (TextUtils.isEmpty(jsonstr)) {
									if (DensityUtil
											.isNetworkAvailable(request
													.getContext())) {
										Object obj = null;
										if (request.getType() == 1) {
											obj = SoapClient.getInstance()
													.callService(
															AppConfig.serviceUrl,
															"WebCall",
															request.getParams());
										} else {// WebCallAsync
											obj = SoapClient.getInstance()
													.callService(
															AppConfig.serviceUrl,
															"WebCallAsync",
															request.getParams());
										}
										// The SOAP response is parsed as a JSON object. A non-JSON
										// reply throws and is reported through the generic catch.
										JSONObject json = new JSONObject(obj
												.toString());
										responseCache.put(request.getUrl(),
												json);
										// The reply was already put in responseCache, so it is
										// delivered either way, but only a Result of true is
										// cached. Expiry is now plus the reply's ExpTime seconds,
										// or one month when absent; for example, ExpTime 3600 at
										// 10:00:00 stores 11:00:00 in "yyyy-MM-dd HH:mm:ss" form.
										if (json.getBoolean("Result")) {
											Calendar c = Calendar.getInstance();// 得到当前时间
											if (json.has("ExpTime"))
												c.add(Calendar.SECOND, json.getInt("ExpTime"));
											else
												c.add(Calendar.MONTH, 1);
											CacheUtils.putCache(
													request.getContext(),
													request.getTag(),
													request.getUrl(),
													obj.toString(), DateUtils
															.formatDate(
																	c.getTime(),
																	"yyyy-MM-dd HH:mm:ss"));
										}
										msg = handler.obtainMessage();
										msg.what = 2;
										msg.obj = request;
										handler.sendMessage(msg);
									} else {
										msg = handler.obtainMessage();
										msg.what = 4;
										msg.obj = request;
										handler.sendMessage(msg);
									}
								} else {
									// On a cache hit the stored string is parsed and delivered
									// without any network call.
									responseCache.put(request.getUrl(),
											new JSONObject(jsonstr));
									msg = handler.obtainMessage();
									msg.what = 2;
									msg.obj = request;
									handler.sendMessage(msg);
								}
							} else if (request.getMode() == 2) {
								if (DensityUtil.isNetworkAvailable(request
										.getContext())) {

									// Mode 2 appends the stored item's ItemName, when present, as
									// sUpdateKey to the parameters sent.
									HashMap<String, String> cacheItem = CacheUtils
											.getCache(request.getContext(),
													request.getUrl());
									String params = request.getParams();
									String updateKey = "";
									if (cacheItem != null)
										updateKey = cacheItem.get("ItemName");
									if (!TextUtils.isEmpty(updateKey))
										params += "&sUpdateKey=" + updateKey;
									Object obj = null;
									if (request.getType() == 1) {
										obj = SoapClient.getInstance()
												.callService(
														AppConfig.serviceUrl,
														"WebCall",
														params);
									} else {
										obj = SoapClient.getInstance()
												.callService(
														AppConfig.serviceUrl,
														"WebCallAsync",
														params);
									}
									JSONObject json = new JSONObject(obj
											.toString());
									// On success the new reply is delivered and stored, and the
									// expiry written is the current time with no offset added.
									if (json.getBoolean("Result")) {
										responseCache.put(request.getUrl(),
												json);
										Calendar c = Calendar.getInstance();// 得到当前时间
										// Replaces the old entry with one stored under the
										// UpdateKey from the reply. Without an old key there is
										// nothing to remove (an empty name would clear the whole cache).
										if (!TextUtils.isEmpty(updateKey))
											CacheUtils.removeCache(
													request.getContext(), updateKey);
										CacheUtils.putCache(request
												.getContext(), json
												.optString("UpdateKey"), request
												.getUrl(), obj.toString(), DateUtils
												.formatDate(c.getTime(),
														"yyyy-MM-dd HH:mm:ss"));
									} else if (json.optInt("ErrCode") == 4001) {
										if (cacheItem != null) {
											responseCache.put(request.getUrl(),
													new JSONObject(cacheItem
															.get("Result")));
										}
									}
									msg = handler.obtainMessage();
									msg.what = 2;
									msg.obj = request;
									handler.sendMessage(msg);
								} else {
									msg = handler.obtainMessage();
									msg.what = 4;
									msg.obj = request;
									handler.sendMessage(msg);
								}
							} else {
								// Mode 0 and any other mode call the service and deliver the
								// parsed reply without caching it locally.
								if (DensityUtil.isNetworkAvailable(request
										.getContext())) {
									Object obj = null;
									if (request.getType() == 1) {
										obj = SoapClient.getInstance()
												.callService(
														AppConfig.serviceUrl,
														"WebCall",
														request.getParams());
									} else {
										obj = SoapClient.getInstance()
												.callService(
														AppConfig.serviceUrl,
														"WebCallAsync",
														request.getParams());
									}
									JSONObject json = new JSONObject(obj
											.toString());
									responseCache.put(request.getUrl(), json);
									msg = handler.obtainMessage();
									msg.what = 2;
									msg.obj = request;
									handler.sendMessage(msg);
								} else {
									msg = handler.obtainMessage();
									msg.what = 4;
									msg.obj = request;
									handler.sendMessage(msg);
								}
							}
						} else if (request.getType() == 2
								|| request.getType() == 4) {
							// Types 2 and 4 fetch an image. Mode 4 looks in the memory cache and
							// then in the disk folder "Image" (compressed when params contain
							// "Scale") before using the network.
							Bitmap bitmap = null;
							boolean noNetwork = false;
							if (request.getMode() == 4) {
								bitmap = BitmapCache.getBitmap(request.getUrl());
							}
							if (bitmap == null) {
								if (request.getMode() == 4) {
									String para = request.getParams();
									boolean isCompress = para
											.indexOf("Scale") != -1;
									bitmap = ImageUtil.getImage(
											request.getUrl(), "Image",
											isCompress);
								}
								if (bitmap == null) {
									if (DensityUtil.isNetworkAvailable(request
											.getContext())) {
										// Images are requested through WebCall whatever the type.
										// The reply's Value string is passed to decodeBitmap with
										// a limit of 100*1024 = 102400.
										Object entity = SoapClient
												.getInstance()
												.callService(
														AppConfig.serviceUrl,
														"WebCall",
														request.getParams());
										JSONObject json = new JSONObject(entity
												.toString());
										if (json != null
												&& json.getBoolean("Result")) {
											String jsonstr = json
													.getString("Value");
											bitmap = ImageUtil.decodeBitmap(
													jsonstr, 100 * 1024);
											// Only mode 4 writes the decoded bitmap to the memory
											// cache and to disk in the request's format.
											if (request.getMode() == 4) {
												BitmapCache.putBitmap(
														request.getUrl(),
														bitmap);
												ImageUtil
														.saveImage(
																request.getUrl(),
																request.getFormat(),
																bitmap,
																"Image/");
											}
										}
									} else {
										msg = handler.obtainMessage();
										msg.what = 4;
										msg.obj = request;
										handler.sendMessage(msg);
										noNetwork = true;
									}

								}
							}
							// noNetwork prevents a result message after the no-network one.
							// Otherwise the bitmap is delivered, and it is null when the reply's
							// Result was false.
							if (!noNetwork) {
								responseCache.put(request.getUrl(), bitmap);
								msg = handler.obtainMessage();
								msg.what = 2;
								msg.obj = request;
								handler.sendMessage(msg);
							}
						} else {
							// Any other type makes a plain WebCall with no local caching.
							if (DensityUtil.isNetworkAvailable(request
									.getContext())) {
								Object obj = SoapClient.getInstance()
										.callService(
												AppConfig.serviceUrl,
												"WebCall",
												request.getParams());
								JSONObject json = new JSONObject(obj
										.toString());
								responseCache.put(request.getUrl(), json);
								msg = handler.obtainMessage();
								msg.what = 2;
								msg.obj = request;
								handler.sendMessage(msg);
							} else {
								msg = handler.obtainMessage();
								msg.what = 4;
								msg.obj = request;
								handler.sendMessage(msg);
							}
						}

						// Checked after each request: when set, the remaining queue is dropped and
						// the thread ends.
						if (stopped) {
							synchronized (this) {
								queue.clear();
							}
							return;
						}
						// 队列为空时等待新的请求
						// Checked and waited on under the monitor that addRequest notifies.
						synchronized (this) {
							if (queue.size() == 0) {
								wait();
							}
						}
					}
				}
			} catch (IOException e) {
				// An I/O failure, such as a socket timeout, is reported as code 5 to the last
				// dequeued request, and the outer loop then resumes.
				msg = handler.obtainMessage();
				msg.what = 5;
				msg.obj = temp;
				handler.sendMessage(msg);
			} catch (Exception e) {
				// Any other exception, including JSON parse errors, posts code 2. The listener
				// then gets whatever responseCache holds for that key, or null if nothing was
				// stored.
				msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = temp;
				handler.sendMessage(msg);
			}
		}
	}
}
