package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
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

	/** A session guid for the user of the UID. */
	public static String login(String uid) throws Exception {
		BackendServer server = get();
		synchronized (server.store) {
			return AccountMethods.newSession(server.store, FriendMethods.byUid(server.store, uid));
		}
	}

	/** The calls of a method the stand-in received. */
	public static List<Call> calls(String method) {
		return calls(method, 0);
	}

	/** The calls of a method the stand-in received from the index on (e.g. server.calls.size() before a test). */
	public static List<Call> calls(String method, int from) {
		List<Call> list = new ArrayList<Call>();
		BackendServer server;
		try {
			server = get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		synchronized (server.calls) {
			for (Call c : server.calls.subList(from, server.calls.size()))
				if (method.equals(c.get("method")))
					list.add(c);
		}
		return list;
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
