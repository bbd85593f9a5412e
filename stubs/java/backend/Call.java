/*
 * Backend stand-in (see BackendServer): one call's parameters, as sent in sParam.
 */
package backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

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

	/** The rows of the page the call asks for: from startRowIndex (a negative one counts as 0), at most
	 * maximumRows (10 when the call sends none). */
	public JSONArray page(List<?> rows) {
		int start = Math.max(0, getInt("startRowIndex", 0));
		JSONArray page = new JSONArray();
		for (int i = start; i < rows.size() && i < start + getInt("maximumRows", 10); i++)
			page.put(rows.get(i));
		return page;
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
