/*
 * Backend stand-in (see BackendServer): one call's parameters, as sent in sParam.
 */
package backend;

import java.util.Map;

public class Call {
	public final Map<String, String> params;

	public Call(Map<String, String> params) {
		this.params = params;
	}

	public String get(String key) {
		return params.get(key);
	}

	public String get(String key, String def) {
		String v = params.get(key);
		return v == null ? def : v;
	}

	public int getInt(String key, int def) {
		String v = params.get(key);
		return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
	}

	public String getGuid() {
		return get("guid", "");
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
