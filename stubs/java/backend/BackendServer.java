/*
 * Backend stand-in: the app's SOAP web service (WebCall / WebCallAsync at AppConfig.serviceUrl's
 * path) and the plain URLs it fetches, as a small HTTP server on 127.0.0.1. Not the real
 * service: its state lives in memory, and content that only the server owns comes from
 * stubs/resources/backend/seed.json. Tests start it in-process; `main` starts it alone.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BackendServer {

	/** Path of the SOAP service, as in AppConfig.serviceUrl. */
	public static final String SERVICE_PATH = "/public/sfai.asmx";

	/** Times as the service writes them. */
	public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One backend method: reads the call's parameters, returns the JSON reply. */
	public interface Method {
		JSONObject call(Call call) throws Exception;
	}

	private final Map<String, Method> methods = new HashMap<String, Method>();
	/** Every call received, in order: tests read what the app sent. */
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public final Store store;
	private HttpServer http;
	private final Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();

	public BackendServer() throws Exception {
		store = new Store();
		CommonMethods.register(this);
		UpdateMethods.register(this);
		WeChatMethods.register(this);
		GameMethods.register(this);
		AccountMethods.register(this);
		CircleMethods.register(this);
		TopicMethods.register(this);
		ProfileMethods.register(this);
		PointsMethods.register(this);
		RankMethods.register(this);
		FriendMethods.register(this);
		SettingsMethods.register(this);
		WalkMethods.register(this);
		MemberMethods.register(this);
		EventMethods.register(this);
		MessageMethods.register(this);
	}

	public void register(String method, Method m) {
		methods.put(method, m);
	}

	/** Plain GET/POST handlers beside the service, e.g. downloads; those added before start are added at start. */
	public void handle(String path, HttpHandler handler) {
		if (http == null)
			handlers.put(path, handler);
		else
			http.createContext(path, handler);
	}

	/** Starts on 127.0.0.1 (port 0 takes a free one) and returns the base url, ending in "/". */
	public String start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(SERVICE_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.createContext("/media", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String query = ex.getRequestURI().getRawQuery();
				byte[] data = store.media(parse(query == null ? "" : query).get("id"));
				reply(ex, data == null ? 404 : 200, "image/png", data == null ? new byte[0] : data);
			}
		});
		for (Map.Entry<String, HttpHandler> h : handlers.entrySet())
			http.createContext(h.getKey(), h.getValue());
		http.start();
		return url();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		if (http != null)
			http.stop(0);
	}

	/** Answers one call as the service would: the JSON reply for sParam's method. */
	public JSONObject dispatch(String sParam) {
		Call call = new Call(parse(sParam));
		calls.add(call);
		Method m = methods.get(call.get("method"));
		try {
			if (m == null)
				return fail("未知的接口 " + call.get("method"));
			synchronized (store) {
				return m.call(call);
			}
		} catch (Exception e) {
			return fail(String.valueOf(e.getMessage()));
		}
	}

	public static JSONObject ok() throws Exception {
		return new JSONObject().put("Result", true);
	}

	public static JSONObject fail(String message) {
		try {
			return new JSONObject().put("Result", false).put("Message", message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The current time, as the service writes it. */
	public static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** The list under the key, made empty on first use. */
	public static JSONArray list(JSONObject on, String key) throws Exception {
		if (!on.has(key))
			on.put(key, new JSONArray());
		return on.getJSONArray(key);
	}

	/** Where the value is in a list of strings, or -1 (also for no list). */
	public static int indexOf(JSONArray list, String value) {
		for (int i = 0; list != null && i < list.length(); i++)
			if (value.equals(list.optString(i)))
				return i;
		return -1;
	}

	public static boolean contains(JSONArray list, String value) {
		return indexOf(list, value) >= 0;
	}

	/** Removes the value's first entry from the list: whether there was one. */
	public static boolean remove(JSONArray list, String value) {
		int i = indexOf(list, value);
		if (i >= 0)
			list.remove(i);
		return i >= 0;
	}

	/** Removes the item itself (not an equal one) from the list. */
	public static void removeItem(JSONArray list, Object item) {
		for (int i = list.length() - 1; i >= 0; i--)
			if (list.opt(i) == item)
				list.remove(i);
	}

	/** Splits "k=v&k2=v2" and form-decodes each value, as the service does; a value that is not
	 * form-encoded (the app sends some raw) is kept as sent. */
	public static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String part : query.split("&")) {
			int i = part.indexOf('=');
			if (part.isEmpty())
				continue;
			String key = i < 0 ? part : part.substring(0, i);
			String value = i < 0 ? "" : part.substring(i + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// not %-encoded: keep it as sent
			}
			map.put(key, value);
		}
		return map;
	}

	private void serve(HttpExchange ex) throws IOException {
		String body = new String(readAll(ex.getRequestBody()), "UTF-8");
		String action = ex.getRequestHeaders().getFirst("SOAPAction");
		String xml;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
			String operation = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body")
					.item(0).getFirstChild().getLocalName();
			if (!"WebCall".equals(operation) && !"WebCallAsync".equals(operation))
				throw new IllegalArgumentException("no operation " + operation);
			if (action != null && !action.contains(operation))
				throw new IllegalArgumentException("SOAPAction " + action);
			String sParam = doc.getElementsByTagNameNS("http://tempuri.org/", "sParam").item(0).getTextContent();
			String result = dispatch(sParam).toString();
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body><" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>"
					+ result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					+ "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>";
			reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
		} catch (Exception e) {
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
			reply(ex, 500, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
		}
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	/** Starts the stand-in alone: the port is the first argument (8080 by default). */
	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer();
		System.out.println("backend stand-in at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}
}
