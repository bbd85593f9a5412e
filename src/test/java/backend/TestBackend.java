package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

/** The backend stand-in for tests: one server at app.baseUrl, and a wait that runs the main looper. */
public class TestBackend {
	private static BackendServer server;

	public static synchronized BackendServer get() throws Exception {
		if (server == null) {
			server = new BackendServer();
			server.start(URI.create(System.getProperty("app.baseUrl")).getPort());
		}
		return server;
	}

	/** A session guid for the seed user (13800138000), as a login would issue it. */
	public static String login() {
		try {
			BackendServer server = get();
			synchronized (server.store) {
				return AccountMethods.newSession(server.store, server.store.seed.getJSONArray("users").getJSONObject(0));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
