// Stand-in for the taxi backend (not the real server): the Google distance-matrix and directions
// wrappers (Google's reply shapes, from straight lines: roads 1.3 times longer, 30 km/h),
// async/getlatlng and the geo backend's autocomplete / autocomplete-detail, from Store's data.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.backend.Store.*;

/**
 * Answers distance-matrix and directions requests in the shapes of Google's replies, but from
 * great-circle lines rather than roads, as Google would use: each distance is the straight-line
 * length times 1.3, each duration 0.12 s per metre (30 km/h, with at least 1 min in the text), and
 * each directions leg is a single step whose polyline is five evenly spaced points on the straight
 * line. City coordinates and autocomplete results come from Store's data, read under its lock.
 */
final class Geo {
	private Geo() {
	}

	/** "lat,lng|lat,lng…"; anything else (e.g. "optimize:true") is skipped. */
	private static List<double[]> points(String s) {
		List<double[]> r = new ArrayList<>();
		for (String p : s == null ? new String[0] : s.split("\\|")) {
			String[] ll = p.split(",");
			try {
				if (ll.length == 2) r.add(new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
			} catch (NumberFormatException ignored) {
				// not a point
			}
		}
		return r;
	}

	/** {"distance", "duration"} (and for directions the two locations) of the road between a and b. */
	private static JsonObject way(double[] a, double[] b, Object... more) {
		double m = dist(a[0], a[1], b[0], b[1]) * 1.3;
		JsonObject r = o(more);
		if (!r.has("status")) r.add("start_location", o("lat", a[0], "lng", a[1]));
		if (!r.has("status")) r.add("end_location", o("lat", b[0], "lng", b[1]));
		r.add("distance", o("text", String.format("%.1f km", m / 1000).replace(',', '.'), "value", Math.round(m)));
		r.add("duration", o("text", Math.max(1, Math.round(m / 500)) + " mins", "value", Math.round(m * 0.12)));
		return r;
	}

	static JsonObject matrix(String origins, String destinations) {
		List<double[]> from = points(origins), to = points(destinations);
		JsonArray rows = new JsonArray();
		for (double[] f : from) {
			JsonArray el = new JsonArray();
			to.forEach(t -> el.add(way(f, t, "status", "OK")));
			rows.add(o("elements", el));
		}
		return o("status", from.isEmpty() || to.isEmpty() ? "INVALID_REQUEST" : "OK", "rows", rows);
	}

	static JsonObject directions(String origin, String destination, String waypoints) {
		List<double[]> pts = points(origin), all = new ArrayList<>();
		if (pts.size() != 1 || points(destination).size() != 1) return o("status", "INVALID_REQUEST", "routes", new JsonArray());
		pts.addAll(points(waypoints));
		pts.addAll(points(destination));
		JsonArray legs = new JsonArray();
		for (int i = 0; i + 1 < pts.size(); i++) {
			double[] a = pts.get(i), b = pts.get(i + 1);
			List<double[]> line = new ArrayList<>();
			for (int k = 0; k <= 4; k++) line.add(new double[]{a[0] + (b[0] - a[0]) * k / 4, a[1] + (b[1] - a[1]) * k / 4});
			all.addAll(line.subList(i == 0 ? 0 : 1, line.size()));
			JsonArray steps = new JsonArray();
			steps.add(way(a, b, "polyline", o("points", encode(line)), "travel_mode", "DRIVING", "html_instructions", "Прямо"));
			legs.add(way(a, b, "steps", steps));
		}
		JsonArray routes = new JsonArray();
		routes.add(o("summary", "", "legs", legs, "overview_polyline", o("points", encode(all)), "warnings", new JsonArray()));
		return o("status", "OK", "routes", routes);
	}

	static JsonObject latLng(String cityId, String country) {
		synchronized (LOCK) {
			JsonObject c = city(cityId);
			return c != null && (country == null || country.equalsIgnoreCase(s(c, "country")))
					? o("latitude", d(c, "latitude", 0), "longitude", d(c, "longitude", 0)) : o("error", "Город не найден");
		}
	}

	/** autocomplete (term, point[]) gives AutocompleteEntity objects, autocomplete-detail (what, point[]) GeoDetailEntity ones,
	 *  nearest to the point first. */
	static JsonObject autocomplete(String method, Map<String, List<String>> p) {
		boolean detail = method.equals("autocomplete-detail");
		String term = BackendServer.one(p, detail ? "what" : "term"), t = term == null ? "" : term.trim().toLowerCase();
		if (t.isEmpty() || !detail && !method.equals("autocomplete")) return o("error", o("code", 1, "message", "Пустой запрос"));
		List<double[]> at = points(String.join(",", p.getOrDefault("point[]", List.of())));
		double[] near = at.isEmpty() ? null : at.get(0);
		List<JsonObject> found = new ArrayList<>();
		synchronized (LOCK) {
			String city = s(list("cities").get(0).getAsJsonObject(), "name");
			for (JsonElement e : list("geo")) {
				JsonObject g = e.getAsJsonObject();
				boolean address = g.has("street");
				String label = address ? s(g, "street") + (g.has("house") ? ", " + s(g, "house") : "") : s(g, "name"), type = address ? "address" : s(g, "type");
				if (!label.toLowerCase().contains(t) && !(detail && t.contains(label.toLowerCase()))) continue;
				found.add(detail ? o("city", city, "country", "Беларусь", "point", new double[]{d(g, "lon", 0), d(g, "lat", 0)}, "short_text", label,
						"short_text_from", label, "short_text_to", label, "description", city + ", Беларусь", "full_text", "Беларусь, " + city + ", " + label,
						"exact", !address || g.has("house"), "house", s(g, "house"), "object_type", g.has("house") ? "house" : type, "type", type,
						"street", s(g, "street"))
						: o("lon", d(g, "lon", 0), "lat", d(g, "lat", 0), "type", type, "name", label, "desc", city + ", Беларусь"));
				put(found.get(found.size() - 1), "_d", near == null ? 0 : dist(near[0], near[1], d(g, "lat", 0), d(g, "lon", 0)));
			}
		}
		if (detail && found.isEmpty()) return o("error", o("code", 404, "message", "Адрес не найден"));
		found.sort((a, b) -> Double.compare(d(a, "_d", 0), d(b, "_d", 0)));
		JsonArray results = new JsonArray();
		found.forEach(r -> results.add(out(r)));
		return o("results", results);
	}
}
