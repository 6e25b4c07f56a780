// Stand-in for the taxi backend (not the real server): its in-memory state, loaded from data.json
// beside this file, and the JSON and geometry helpers its parts share.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the whole state as one Gson tree under LOCK, together with uploaded photos and an id
 * counter. reset rebuilds the tree from data.json, or from the -Dbackend.data file. It fills
 * missing order and offer fields, turns relative times into epoch seconds and wakes any thread
 * waiting on LOCK. The static readers and the o/out builders are shared by the other classes to
 * read requests and to shape replies, and out strips the "_" keys from them.
 */
final class Store {
	/** Guards all state; long polls wait on it. */
	static final Object LOCK = new Object();
	static final Gson GSON = new Gson();
	static final Map<Long, byte[]> PHOTOS = new HashMap<>();
	static JsonObject db;
	private static long lastStamp, nextId;

	private Store() {
	}

	/** Replaces the whole state by the data file's; times given there as "_start_in" / "_created_ago" seconds count from now. */
	static void reset() {
		JsonObject d;
		try (InputStream in = openData()) {
			d = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		synchronized (LOCK) {
			for (JsonElement e : d.getAsJsonArray("orders")) {
				JsonObject o = e.getAsJsonObject();
				def(o, "status", "wait");
				def(o, "type", "online");
				def(o, "type_order", "online");
				def(o, "percentage", 10);
				o.addProperty("create_date", now() - l(o, "_created_ago", 60));
				if (o.has("_start_in")) o.addProperty("start_date", now() + l(o, "_start_in", 0));
				touch(o);
			}
			for (JsonElement e : d.getAsJsonArray("offers")) {
				JsonObject of = e.getAsJsonObject();
				of.addProperty("create_date", now() - l(of, "_created_ago", 60));
				def(of, "delivery_distance", -1);
				def(of, "delivery_duration", -1);
				def(of, "inProcess", false);
			}
			d.add("testimonials", new JsonArray());
			d.add("_sms", new JsonObject());
			PHOTOS.clear();
			nextId = 5000;
			db = d;
			LOCK.notifyAll();
		}
	}

	/** -Dbackend.data=file, else the class path resource, else the file beside the source (from the project dir). */
	private static InputStream openData() throws IOException {
		String p = System.getProperty("backend.data");
		InputStream in = p == null ? Store.class.getResourceAsStream("/stubs/backend/data.json") : null;
		return in != null ? in : Files.newInputStream(Paths.get(p != null ? p : "stubs/backend/stubs/backend/data.json"));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A strictly growing millisecond stamp as the order's update_timestamp. */
	static void touch(JsonObject o) {
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		o.addProperty("update_timestamp", lastStamp);
	}

	static long newId() {
		return ++nextId;
	}

	static JsonArray list(String name) {
		return db.getAsJsonArray(name);
	}

	static JsonObject byId(String list, long id) {
		for (JsonElement e : list(list)) {
			if (l(e.getAsJsonObject(), "id", -1) == id) return e.getAsJsonObject();
		}
		return null;
	}

	static JsonObject user(long id) {
		JsonObject u = byId("drivers", id);
		return u != null ? u : byId("clients", id);
	}

	/** A city by name or id. */
	static JsonObject city(String name) {
		for (JsonElement e : list("cities")) {
			JsonObject c = e.getAsJsonObject();
			if (name != null && (name.equalsIgnoreCase(s(c, "name")) || name.equals(s(c, "id")))) return c;
		}
		return null;
	}

	static JsonObject nearestCity(double lat, double lng) {
		return list("cities").asList().stream().map(JsonElement::getAsJsonObject).min(Comparator.comparingDouble(c -> dist(lat, lng, c))).orElse(null);
	}

	// ---- JSON: the app sends numbers as numbers or strings, and objects inside "data" as objects or strings ----

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double d(JsonObject o, String k, double def) {
		try {
			return s(o, k) == null ? def : Double.parseDouble(s(o, k).trim());
		} catch (NumberFormatException x) {
			return def;
		}
	}

	static long l(JsonObject o, String k, long def) {
		double v = d(o, k, Double.NaN);
		return Double.isNaN(v) ? def : (long) v;
	}

	static boolean b(JsonObject o, String k) {
		return "true".equalsIgnoreCase(s(o, k)) || "1".equals(s(o, k));
	}

	static JsonObject obj(JsonObject o, String k) {
		JsonElement e = parsed(o == null ? null : o.get(k));
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static JsonArray arr(JsonObject o, String k) {
		JsonElement e = parsed(o.get(k));
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
	}

	private static JsonElement parsed(JsonElement e) {
		try {
			return e != null && e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()) : e;
		} catch (RuntimeException x) {
			return null;
		}
	}

	static void def(JsonObject o, String k, Object v) {
		if (!o.has(k) || o.get(k).isJsonNull()) put(o, k, v);
	}

	static void put(JsonObject o, String k, Object v) {
		o.add(k, v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
	}

	/** An object of key, value pairs; null values are left out. */
	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) put(r, (String) kv[i], kv[i + 1]);
		}
		return r;
	}

	/** Deep copy without the stand-in's own keys (those starting with "_"). */
	static JsonElement out(JsonElement e) {
		if (e != null && e.isJsonObject()) {
			JsonObject r = new JsonObject();
			e.getAsJsonObject().entrySet().forEach(m -> {
				if (!m.getKey().startsWith("_")) r.add(m.getKey(), out(m.getValue()));
			});
			return r;
		}
		if (e == null || !e.isJsonArray()) return e;
		JsonArray a = new JsonArray();
		e.getAsJsonArray().forEach(x -> a.add(out(x)));
		return a;
	}

	static JsonObject outObj(JsonObject o) {
		return o == null ? null : out(o).getAsJsonObject();
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	// ---- geometry ----

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double dist(double lat, double lng, JsonObject p) {
		return dist(lat, lng, d(p, "latitude", 0), d(p, "longitude", 0));
	}

	/** Google encoded polyline (1e-5 degrees) of {lat, lng} pairs. */
	static String encode(List<double[]> pts) {
		StringBuilder sb = new StringBuilder();
		long[] prev = new long[2];
		for (double[] p : pts) {
			for (int k = 0; k < 2; k++) {
				long v = Math.round(p[k] * 1e5), delta = v - prev[k];
				prev[k] = v;
				for (delta = delta < 0 ? ~(delta << 1) : delta << 1; delta >= 0x20; delta >>= 5) sb.append((char) ((0x20 | (delta & 0x1f)) + 63));
				sb.append((char) (delta + 63));
			}
		}
		return sb.toString();
	}

	static List<double[]> decode(String s) {
		List<double[]> pts = new ArrayList<>();
		long[] v = new long[2];
		for (int i = 0; i < s.length(); ) {
			for (int k = 0; k < 2; k++) {
				long result = 0;
				int shift = 0, c;
				do {
					c = s.charAt(i++) - 63;
					result |= (long) (c & 0x1f) << shift;
					shift += 5;
				} while (c >= 0x20);
				v[k] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			pts.add(new double[]{v[0] / 1e5, v[1] / 1e5});
		}
		return pts;
	}
}
