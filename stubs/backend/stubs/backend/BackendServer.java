// Stand-in for the taxi backend (not the real server). A small HTTP server on this machine that keeps
// its state in memory (Store, loaded from data.json beside it) and computes its replies from that state:
// the app's actions (Actions), the clean calls, the Google wrappers, async/getlatlng and the geo
// backend's autocomplete (Geo). Test hooks: reset, setVersion, setHoldMillis, order, user, change, client, call.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.backend.Store.*;

public final class BackendServer {
	/** The client user of data.json that client() acts as. */
	public static final long CLIENT_ID = 501;
	private static HttpServer server;
	private static ExecutorService pool;
	private static int port = 18080;
	private static String secret;
	private static volatile long replyDelayMs;

	private BackendServer() {
	}

	/** Starts on the port given as first argument, else -Dbackend.port, else 18080. */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 18080));
		System.out.println("Stand-in taxi backend at http://localhost:" + port + "/api/");
	}

	/** Starts (or restarts) the server with the state of the data file. */
	public static synchronized void start(int p) throws Exception {
		stop();
		secret = sha256(secretKey() + "_NULL");
		Store.reset();
		replyDelayMs = 0;
		port = p;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", BackendServer::serve);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	static int port() {
		return port;
	}

	/** State back to the data file (also GET /test/reset). */
	public static void reset() {
		Store.reset();
	}

	/** Newest version and lowest allowed one (also GET /test/version?latest=&min=): below latest the app
	 *  gets OLD_VERSION, below min the update is required. */
	public static void setVersion(String latest, String min) {
		synchronized (LOCK) {
			db.getAsJsonObject("version").addProperty("latest", latest);
			db.getAsJsonObject("version").addProperty("min", min == null ? latest : min);
		}
	}

	/** How long long polls are held when nothing changes (default 20 s). */
	public static void setHoldMillis(long ms) {
		Actions.holdMs = ms;
	}

	/** API answers leave this much later, after their action is done (a slow network). */
	public static void setReplyDelayMillis(long ms) {
		replyDelayMs = ms;
	}

	/** A copy of an order, null if unknown. */
	public static JsonObject order(long id) {
		synchronized (LOCK) {
			JsonObject o = byId("orders", id);
			return o == null ? null : o.deepCopy();
		}
	}

	/** A copy of a driver or client, null if unknown. */
	public static JsonObject user(long id) {
		synchronized (LOCK) {
			JsonObject u = Store.user(id);
			return u == null ? null : u.deepCopy();
		}
	}

	/** Changes a record ("orders", "drivers", "clients") as the operator's side would, outside any app: the fields
	 *  are put on it, an order gets a new update_timestamp, and held long polls wake. */
	public static void change(String list, long id, JsonObject fields) {
		synchronized (LOCK) {
			JsonObject r = byId(list, id);
			fields.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
			if ("orders".equals(list)) touch(r);
			Actions.changed();
		}
	}

	/** Acts as the client of the data file through the server's own path /api/client/<action>; returns the reply. */
	public static JsonObject client(String action, JsonObject data) throws IOException {
		return call(CLIENT_ID, action, data);
	}

	/** Sends an action as the given driver or client over HTTP, as the app does; returns the reply envelope. */
	public static JsonObject call(long userId, String action, JsonObject data) throws IOException {
		JsonObject u = user(userId), d = data == null ? new JsonObject() : data.deepCopy();
		d.add("user", o("id", userId, "auth_token", s(u, "auth_token")));
		d.addProperty("device_uuid", "test-device-" + userId);
		d.addProperty("secret", secret);
		String ctrl = "driver".equals(s(u, "type")) ? "driver" : "client";
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/api/" + ctrl + "/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(("data=" + URLEncoder.encode(d.toString(), "UTF-8") + "&country=" + s(u, "_country")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** SECRET_KEY: -Dbackend.secretKey, else string "secretKey" of -Dbackend.strings (default src/main/res/values/strings.xml). */
	private static String secretKey() throws IOException {
		String key = System.getProperty("backend.secretKey"), file = System.getProperty("backend.strings", "src/main/res/values/strings.xml");
		if (key != null) return key;
		Matcher m = Pattern.compile("<string\\s+name=\"secretKey\"[^>]*>\"?(.*?)\"?</string>", Pattern.DOTALL).matcher(Files.readString(Path.of(file)));
		if (!m.find()) throw new IllegalStateException("no string secretKey in " + file);
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("\\\\(.)", "$1");
	}

	static String sha256(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// ---- HTTP ----

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), ct = ex.getRequestHeaders().getFirst("Content-Type");
			String[] seg = path.split("/");
			Map<String, List<String>> p = new LinkedHashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			byte[] body = ex.getRequestBody().readAllBytes();
			form(ex.getRequestURI().getRawQuery(), p);
			if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, p, files);
			else form(new String(body, StandardCharsets.UTF_8), p);
			Object reply;
			if (path.startsWith("/api/") && seg.length == 4) {
				reply = api(seg[3], p, files);
				Thread.sleep(replyDelayMs);
			}
			else if (path.startsWith("/geo/")) reply = Geo.autocomplete(seg[seg.length - 1], p);
			else if (path.equals("/index/google-distance-matrix-wrapper")) reply = Geo.matrix(one(p, "origins"), one(p, "destinations"));
			else if (path.equals("/index/google-directions-wrapper")) reply = Geo.directions(one(p, "origin"), one(p, "destination"), one(p, "waypoints"));
			else if (path.startsWith("/async/getlatlng")) reply = Geo.latLng(one(p, "city"), one(p, "country"));
			else if (path.equals("/test/reset")) {
				reset();
				reply = o("code", 0);
			} else if (path.equals("/test/version")) {
				setVersion(one(p, "latest"), one(p, "min"));
				reply = o("code", 0);
			} else if (path.equals("/index/for-drivers")) reply = "<html><body><h1 id=\"formReqDriver\">Стать водителем</h1></body></html>";
			else if (path.startsWith("/photos/")) {
				synchronized (LOCK) {
					reply = PHOTOS.get(Long.parseLong(seg[2].replaceAll("\\D", "")));
				}
			} else reply = null;
			if (reply instanceof byte[]) send(ex, 200, "image/jpeg", (byte[]) reply);
			else if (reply instanceof String) send(ex, 200, "text/html; charset=UTF-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
			else if (reply != null) send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			else send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The envelope {"code": 0, "action", "results"?} or {"code", "message", "results"?}. */
	private static JsonObject api(String action, Map<String, List<String>> p, Map<String, byte[]> files) throws InterruptedException {
		try {
			synchronized (LOCK) {
				JsonElement results = clean(action, p);
				if (results == null) {
					Actions.Req r = new Actions.Req();
					r.action = action;
					r.country = one(p, "country");
					r.files = files;
					try {
						r.data = JsonParser.parseString(one(p, "data")).getAsJsonObject();
					} catch (RuntimeException e) {
						throw Actions.fail(1, "Нет данных запроса");
					}
					results = Actions.handle(r, secret);
					if (!r.poll) Actions.changed();
				}
				return o("code", 0, "action", action, "results", results == null || results.isJsonNull() ? null : results);
			}
		} catch (Actions.Fail f) {
			return o("code", f.code, "message", f.getMessage(), "results", f.results);
		}
	}

	/** The clean calls (query parameters only); null when the action is not one of them. */
	private static JsonElement clean(String action, Map<String, List<String>> p) {
		String a = action.toLowerCase();
		if (a.equals("check-version")) {
			JsonObject v = db.getAsJsonObject("version");
			Actions.need(!empty(one(p, "version")), 1, "Не указана версия");
			boolean old = compare(one(p, "version"), s(v, "latest")) < 0;
			Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(s(v, "latest"));
			return o("status", old ? "OLD_VERSION" : "ACTUAL", "version", m.find() ? Double.parseDouble(m.group()) : 0, "link", s(v, "link"),
					"browser_link", s(v, "browser_link"), "change_log", s(v, "change_log"), "require", old && compare(one(p, "version"), s(v, "min")) < 0);
		}
		if (!a.equals("receive-push-message") && !a.equals("save-token")) return null;
		JsonObject u = Store.user(l(o("id", one(p, "user_id")), "id", -1));
		String value = one(p, a.equals("save-token") ? "token" : "message_id");
		Actions.need(u != null, 32, "Пользователь не найден");
		Actions.need(!empty(value), 1, "Неверный запрос");
		if (!u.has("_" + a)) u.add("_" + a, new JsonArray());
		u.getAsJsonArray("_" + a).add(value);
		return JsonNull.INSTANCE;
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v) return Long.compare(u, v);
		}
		return 0;
	}

	static String one(Map<String, List<String>> p, String k) {
		List<String> v = p.get(k);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	private static void form(String s, Map<String, List<String>> p) {
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			p.computeIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), x -> new ArrayList<>())
					.add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** multipart/form-data: text parts go to p, file parts (with a filename) to files. */
	private static void multipart(byte[] body, String ct, Map<String, List<String>> p, Map<String, byte[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		for (String part : bm.find() ? new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(bm.group(1))) : new String[0]) {
			int h = part.indexOf("\r\n\r\n");
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (!nm.find()) continue;
			byte[] bytes = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, h).contains("filename=")) files.put(nm.group(1), bytes);
			else p.computeIfAbsent(nm.group(1), x -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}
}
