/*
 * Backend stand-in (see BackendServer): its state in memory, and the server-owned content read
 * once from seed.json beside it.
 */
package backend;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Store {
	/** Server-owned content: ads, themes, the health tree, media... */
	public final JSONObject seed;
	/** Media by id: uploads, and the seed's files. */
	private final Map<String, byte[]> media = new HashMap<String, byte[]>();
	/** Issued login ids and their auth codes (method 1000). */
	public final Map<String, String> loginIds = new HashMap<String, String>();
	private int nextId = 1000;

	public Store() throws Exception {
		seed = new JSONObject(new String(read("seed.json"), "UTF-8"));
	}

	public synchronized String newId() {
		return String.valueOf(++nextId);
	}

	public synchronized byte[] media(String id) {
		if (id == null)
			return null;
		if (!media.containsKey(id)) {
			JSONObject files = seed.optJSONObject("media");
			if (files == null || !files.has(id))
				return null;
			try {
				media.put(id, read("media/" + files.getString(id)));
			} catch (Exception e) {
				return null;
			}
		}
		return media.get(id);
	}

	public synchronized String putMedia(byte[] data) {
		String id = newId();
		media.put(id, data);
		return id;
	}

	private static byte[] read(String name) throws Exception {
		InputStream in = Store.class.getResourceAsStream(name);
		if (in == null)
			throw new IllegalStateException("missing " + name);
		try {
			return BackendServer.readAll(in);
		} finally {
			in.close();
		}
	}
}
