/*
 * Backend stand-in (see BackendServer): the app update check (2350) and the download of the apk
 * it names, both from seed.json's "update" (the app id, latest version, notes and apk file).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class UpdateMethods {

	/** Plain URL of the apks: /update/<apk>. */
	public static final String APK_PATH = "/update/";

	public static void register(final BackendServer server) {
		server.register("2350", new BackendServer.Method() {
			private boolean serving;

			public JSONObject call(Call c) throws Exception {
				JSONObject update = server.store.seed.getJSONObject("update");
				if (!update.getString("iAppID").equals(c.get("iAppID")) || !"Android".equals(c.get("sSys")))
					return BackendServer.fail("没有该应用的版本信息");
				// the download URL lives on the running server, so it is added at the first check
				if (!serving) {
					server.handle(APK_PATH, new HttpHandler() {
						public void handle(HttpExchange ex) throws IOException {
							serveApk(ex);
						}
					});
					serving = true;
				}
				return BackendServer.ok().put("ver", update.getString("ver")).put("desc", update.getString("desc"))
						.put("url", server.url() + APK_PATH.substring(1) + update.getString("apk"));
			}
		});
	}

	private static void serveApk(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(APK_PATH.length());
		InputStream in = name.contains("/") ? null : UpdateMethods.class.getResourceAsStream("update/" + name);
		if (in == null) {
			BackendServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		try {
			BackendServer.reply(ex, 200, "application/vnd.android.package-archive", BackendServer.readAll(in));
		} finally {
			in.close();
		}
	}
}
