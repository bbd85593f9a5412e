/*
 * Runs RequestWorker against the test backend. Each test submits a request with a Collector and
 * lets TestBackend.await run the main looper until the collector is done. It then inspects the
 * reply, the server's call log and the CacheUtils cache. setUp empties the call log and the cache
 * and stores guid G-1, so the tests can index server.calls from 0 and no reply comes from an
 * earlier test's cache.
 */
package cn.lanroren.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.cache.CacheUtils;
import cn.lanroren.base.image.cache.BitmapCache;

@RunWith(RobolectricTestRunner.class)
public class RequestWorkerTest {
	private BackendServer server;
	private Context context;

	/** Collects what the worker hands back on the main thread. */
	static class Collector extends ResultCallback {
		Object data;
		String error;
		boolean done;
		boolean onMainThread;
		int results;

		@Override
		protected void onResult(Object data) {
			results++;
			this.data = data;
			done = true;
			// Records whether the result was delivered on the main looper's thread.
			onMainThread = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
		}

		@Override
		protected void onError(String errorMsg) {
			error = errorMsg;
			done = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		// The server is shared by every test, so its call log carries over unless it is cleared
		// here.
		server.calls.clear();
		context = RuntimeEnvironment.getApplication();
		CacheUtils.clearCache(context);
		// commit() writes synchronously, so the worker sees this guid on the first request. The
		// first test checks that the server received it.
		context.getSharedPreferences("CLAnyHealth", 0).edit().putString("guid", "G-1").commit();
	}

	private Collector submit(String community, String params, String key) throws Exception {
		final Collector c = new Collector();
		RequestWorker.getInstance().submitRequest(community, context, params, key, false, c);
		TestBackend.await(() -> c.done);
		return c;
	}

	@Test
	public void replyReachesListenerOnMainThreadWithGuid() throws Exception {
		Collector c = submit("1000", "method=1000&sOrgSN=ORG&format=json", null);
		JSONObject json = (JSONObject) c.data;
		assertTrue(json.getBoolean("Result"));
		assertNotNull(json.getString("loginid"));
		assertTrue(c.onMainThread);
		// index 0 is the only call this test made.
		assertEquals("G-1", server.calls.get(0).getGuid());
	}

	@Test
	public void unknownMethodAnswersResultFalse() throws Exception {
		JSONObject json = (JSONObject) submit("9999", "method=9999", null).data;
		assertEquals(false, json.getBoolean("Result"));
		assertTrue(json.getString("Message").contains("9999"));
	}

	@Test
	public void cacheKeyStoresReplyAndServesItWithoutACall() throws Exception {
		Collector first = submit("3181", "method=3181", "TreeProgrees");
		assertEquals(1, server.calls.size());
		// The cache id is the MD5 hex of the community followed by the params: "3181" plus
		// "method=3181" gives md5Hex("3181method=3181").
		String queryId = cn.lanroren.base.util.HashUtils.md5Hex("3181method=3181");
		assertEquals("TreeProgrees", CacheUtils.getCache(context, queryId).get("ItemName"));
		Collector second = submit("3181", "method=3181", "TreeProgrees");
		// The count is still one, so the second reply came from the cache without reaching the
		// server.
		assertEquals(1, server.calls.size());
		assertEquals(first.data.toString(), second.data.toString());
	}

	@Test
	public void updateKeyIsSentAndUnchangedReplyServesTheCache() throws Exception {
		submit("3181", "method=3181", "TreeProgrees");
		// Server calls so far: index 0 is the 3181 request and index 1 is this first 1203 request.
		// The repeat below becomes index 2.
		Collector first = submit("1203", "method=1203&sOrgSN=ORG", "UpdateKey");
		// a first keyed reply leaves the other cached replies alone
		assertNotNull(CacheUtils.getCache(context, cn.lanroren.base.util.HashUtils.md5Hex("3181method=3181")));
		String key = ((JSONObject) first.data).getString("UpdateKey");
		Collector second = submit("1203", "method=1203&sOrgSN=ORG", "UpdateKey");
		// The repeated request must send back the UpdateKey from the first reply as sUpdateKey.
		assertEquals(key, server.calls.get(2).get("sUpdateKey"));
		assertEquals(first.data.toString(), second.data.toString());
	}

	@Test
	public void noNetworkGivesError() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the worker must report an error and never contact the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		Collector c = submit("1000", "method=1000&sOrgSN=ORG", null);
		assertEquals("网络连接不可用，请稍候再试", c.error);
		// an image request gets the error alone, not also an empty result
		Collector image = new Collector();
		RequestWorker.getInstance().enqueueRequest(2, "902", context, ".image",
				"method=2017&sMediaId=902&sMediaType=image&sCode=base64", true, false, image);
		TestBackend.await(() -> image.done);
		// The pause and the extra idle give a late onResult time to arrive before the check that
		// none came.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, image.results);
		assertEquals(0, server.calls.size());
	}

	@Test
	public void imageRequestDecodesValueAndKeepsIt() throws Exception {
		final Collector c = new Collector();
		RequestWorker.getInstance().enqueueRequest(2, "901", context, ".image",
				"method=2017&sMediaId=901&sMediaType=image&sCode=base64", true, false, c);
		TestBackend.await(() -> c.done);
		Bitmap bitmap = (Bitmap) c.data;
		assertEquals(64, bitmap.getWidth());
		// The decoded bitmap is kept in BitmapCache under id plus suffix and also written to the
		// Image folder under appDirectory.
		assertNotNull(BitmapCache.getBitmap("901.image"));
		assertTrue(new java.io.File(cn.lanroren.base.util.AppConfig.appDirectory + "Image/901.image").exists());
	}
}
