// Stand-in for the taxi backend (not the real server): the actions under /api/<controller>/<action>,
// computed from the in-memory state (Store) and the request's form field "data".
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import static stubs.backend.Store.*;

/**
 * Dispatches each request, by its lower-cased action name, to a case that checks the caller, then
 * reads or changes the shared JSON state in Store and returns a JSON result or throws Fail with an
 * error code. handle first checks the secret and device_uuid, and for any action outside NO_USER
 * it resolves the caller from data.user by id and auth_token and applies the driver and client
 * access sets. Order and offer status changes go through move, assign, cancel and finish.
 * Long-poll actions go through poll, which reruns a computation and waits on LOCK until changed()
 * wakes it, the result is non-null, or holdMs runs out.
 */
final class Actions {
	/**
	 * holdMs is the longest a poll is held, 20000 ms; version is bumped by changed(), and
	 * get-count-orders compares it with its value at request start to see whether anything
	 * changed.
	 */
	static long holdMs = 20000, version;

	/**
	 * One request: country restricts the phone lookup in byPhone and is stored on registration;
	 * user and driver are set by handle; poll is set by poll().
	 */
	static final class Req {
		String action, country;
		JsonObject data, user;
		boolean driver, poll;
		/**
		 * Multipart files by field name; only "car_photo" is read, by changeData.
		 */
		Map<String, byte[]> files;
	}

	/** An error reply: {"code", "message", "results"?}. */
	@SuppressWarnings("serial")
	static final class Fail extends RuntimeException {
		final int code;
		final JsonObject results;

		Fail(int code, String message, JsonObject results) {
			// No cause and no captured stack trace, so throwing for an ordinary error reply costs
			// little.
			super(message, null, false, false);
			this.code = code;
			this.results = results;
		}
	}

	/**
	 * Actions callable without a user; every other action needs data.user with a matching id and
	 * auth_token.
	 */
	private static final Set<String> NO_USER = set("auth", "request-forgot-password", "verify-forgot-password",
			"change-forgot-password", "register-phone", "check-sms", "verify-phone", "register");
	/**
	 * A driver calling one of these gets code 32.
	 */
	private static final Set<String> CLIENT_ONLY = set("accept-offer", "cancel-offer", "calc-stat-called", "change-instrument-type",
			"continue-create-order", "continue-order", "promotional-code-list", "pay-done-order", "prepare-order",
			"register-promotional-code", "remove-order", "vote", "will-be-going", "parse-offers", "listen-active-order");
	/**
	 * Actions open to both drivers and clients; any action in neither this set nor CLIENT_ONLY is
	 * for drivers only, and a client calling one gets code 8.
	 */
	private static final Set<String> SHARED = set("get-profile", "change-data", "exit", "new-testimonial", "cancel-order", "get-drivers-around");
	/** Statuses of orders a driver works on (those the app keeps on sync), and of a running order. */
	private static final Set<String> KEEP = set("active", "arrived", "accepted", "going", "sleep", "wait_payment_method");
	/**
	 * Unlike KEEP, this leaves out accepted and sleep and adds wait_payment; it gates the
	 * taximeter, done and wait-payment actions and marks a driver busy in driversAround.
	 */
	private static final Set<String> RUNNING = set("active", "arrived", "going", "wait_payment", "wait_payment_method");

	private Actions() {
	}

	/**
	 * Gives a fresh HashSet, also used inline for small one-off status sets.
	 */
	static Set<String> set(String... a) {
		return new HashSet<>(Arrays.asList(a));
	}

	static Fail fail(int code, String message) {
		return new Fail(code, message, null);
	}

	/**
	 * The single guard behind every check: throws a Fail with no results when ok is false.
	 */
	static void need(boolean ok, int code, String message) {
		if (!ok) throw fail(code, message);
	}

	/** Fails with the order's current status in "results" (the app applies it to its copy). */
	static void needStatus(boolean ok, int code, JsonObject o) {
		// The message also names the status, and results is {"status": <current status>}.
		if (!ok) throw new Fail(code, "Заказ в статусе " + st(o), o("status", st(o)));
	}

	static String st(JsonObject o) {
		return s(o, "status");
	}

	/**
	 * An object with no "id" reads as 0.
	 */
	static long id(JsonObject o) {
		return l(o, "id", 0);
	}

	/**
	 * Any action that reaches poll calls LOCK.wait, so the caller must hold LOCK's monitor or Java
	 * throws IllegalMonitorStateException.
	 */
	static JsonElement handle(Req r, String secret) throws InterruptedException {
		JsonObject d = r.data;
		// Both request-level checks run before the action name is read, so an unknown action with
		// a wrong secret gets code 1, not 46.
		need(Objects.equals(secret, s(d, "secret")), 1, "Неверный ключ запроса");
		need(!empty(s(d, "device_uuid")), 18, "Нет идентификатора устройства");
		// Lower-casing makes action names case-insensitive; the default error still shows the name
		// as sent.
		String a = r.action.toLowerCase();
		if (!NO_USER.contains(a)) {
			JsonObject u = obj(d, "user");
			need(u != null && !empty(s(u, "auth_token")), 33, "Нет токена пользователя");
			// A missing user id is looked up as -1; an unknown user falls to code 34 on the next
			// line together with a wrong token.
			r.user = user(l(u, "id", -1));
			need(r.user != null && s(u, "auth_token").equals(s(r.user, "auth_token")), 34, "Неверный токен");
			r.driver = "driver".equals(s(r.user, "type"));
			// Code 32 for a driver asking for a client-only action; the next check gives a client
			// code 8 for a driver-only one.
			need(!r.driver || !CLIENT_ONLY.contains(a), 32, "Клиент не найден");
			need(r.driver || CLIENT_ONLY.contains(a) || SHARED.contains(a), 8, "Водитель не найден");
		}
		// me is null for NO_USER actions, and those cases do not read it.
		JsonObject me = r.user;
		long myId = id(me);
		JsonObject o, of;
		switch (a) {
			case "auth":
				// byPhone searches drivers before clients, limited to the request's country when
				// one is given.
				o = byPhone(r, s(d, "phone"));
				need(o != null, 32, "Пользователь не найден");
				// The password is kept as given in "_password" and compared by equality.
				need(Objects.equals(s(o, "_password"), s(d, "password")), 5, "Неверный телефон или пароль");
				// NaN plus any number is NaN, so the position is stored only when both latitude
				// and longitude are present.
				if (!Double.isNaN(d(d, "latitude", Double.NaN) + d(d, "longitude", Double.NaN))) {
					put(o, "latitude", d(d, "latitude", 0));
					put(o, "longitude", d(d, "longitude", 0));
				}
				return authInfo(o);
			case "get-profile":
				return authInfo(me);
			case "change-data":
				return changeData(r);
			case "exit":
			// These three acknowledge with a null result and change nothing.
			case "commit-order-data":
			case "change-instrument-type":
				return null;
			case "change-status":
				// Only busy or free is accepted, kept in _status, which driversAround reads to
				// count the driver busy.
				need(set("busy", "free").contains(st(d)), 45, "Неверный статус");
				put(me, "_status", st(d));
				return null;
			case "new-testimonial":
				need(!empty(s(d, "testimonial")), 1, "Пустой отзыв");
				list("testimonials").add(o("user_id", myId, "theme", s(d, "theme"), "testimonial", s(d, "testimonial"), "mark", d(d, "mark", 0)));
				return null;
			case "request-forgot-password":
			case "verify-forgot-password":
			case "verify-phone":
				// checkCode(r, existing, withCode): request-forgot-password passes (true, false),
				// verify-forgot-password (true, true), verify-phone (false, true).
				checkCode(r, !a.equals("verify-phone"), !a.startsWith("request"));
				return null;
			case "change-forgot-password":
				o = checkCode(r, true, true);
				put(o, "_password", password(s(d, "password")));
				return authInfo(o);
			case "register-phone":
				// The phone must be non-empty and unused; its entry in _sms is what check-sms and
				// checkCode with existing false look for later.
				need(!empty(s(d, "phone")) && byPhone(r, s(d, "phone")) == null, 15, "Телефон уже зарегистрирован");
				db.getAsJsonObject("_sms").addProperty(s(d, "phone"), true);
				// The sms_id is "sms-" plus the phone, for example "sms-123" for phone "123";
				// check-sms strips that prefix to find the _sms entry.
				return o("sms_id", "sms-" + s(d, "phone"), "status", "sending");
			case "check-sms":
				need(db.getAsJsonObject("_sms").has(String.valueOf(s(d, "sms_id")).replaceFirst("^sms-", "")), 38, "Запрос не найден");
				return o("sms_id", s(d, "sms_id"), "status", "delivered");
			case "register": {
				// A phone can register only after register-phone and with the right code.
				checkCode(r, false, true);
				long id = newId();
				// New clients get _card_status successful, so finish accepts their card payments.
				o = o("id", id, "phone", s(d, "phone"), "type", "client", "first_name", s(d, "first_name"), "auth_token", "tok-client-" + id,
						"_password", password(s(d, "password")), "_country", r.country, "_card_status", "successful");
				// The locality fields are set only when the given locality names a known city.
				if (city(s(d, "locality")) != null) setLocality(o, city(s(d, "locality")));
				list("clients").add(o);
				return authInfo(o);
			}

			// ---- order list and offers (driver) ----
			case "parse-orders":
				return poll(r, () -> parseOrders(r));
			case "get-count-orders": {
				// v is taken before polling: the supplier keeps waiting only while the request
				// holds and nothing has called changed(); after any change it answers with the
				// count of orders visible to this driver.
				long v = version;
				return poll(r, () -> hold(r) && v == version ? null : o("count", list("orders").asList().stream().filter(e -> visible(e.getAsJsonObject(), me)).count()));
			}
			case "add-order-in-filter":
				// Adding the driver's id to _filter hides the order from that driver in visible();
				// repeated calls add the id again, and visible only tests whether it is contained.
				o = order(l(d, "order_id", 0));
				if (!o.has("_filter")) o.add("_filter", new JsonArray());
				o.getAsJsonArray("_filter").add(myId);
				return null;
			case "accept-order":
				return acceptOrder(r);
			case "remove-offer":
				of = myOffer(r);
				// An offer the client already accepted can't be withdrawn (code 50); otherwise it
				// becomes remove_driver, which listen-status-offer reports as code 11.
				need(!"accept".equals(st(of)), 50, "Клиент уже принял Ваше предложение");
				put(of, "status", "remove_driver");
				touch(order(l(of, "order_id", 0)));
				return null;
			case "listen-status-offer": {
				JsonObject offer = myOffer(r), ord = order(l(offer, "order_id", 0));
				return poll(r, () -> {
					// Checked in this order: a cancelled order gives 29 unless this offer was
					// accepted, then a removed offer 11, a rejected one 30, and one beaten by
					// another driver 31.
					need(!"cancel".equals(st(ord)) || "accept".equals(st(offer)), 29, "Клиент отменил заказ");
					need(!"remove_driver".equals(st(offer)), 11, "Предложение удалено");
					need(!"cancel".equals(st(offer)), 30, "Клиент отклонил Ваше предложение");
					need(!"took_another".equals(st(offer)), 31, "Заказ взял другой водитель");
					// An accepted offer answers with the client; otherwise a held request keeps
					// waiting and an unheld one answers "wait".
					return "accept".equals(st(offer)) ? o("status", "accept", "client", clientInfo(ord)) : hold(r) ? null : o("status", "wait");
				});
			}
			case "listen-status-offers": {
				// Answers with the first listed offer that belongs to this driver and is accepted;
				// unknown ids are skipped.
				JsonArray ids = arr(d, "offers");
				return poll(r, () -> {
					for (JsonElement e : ids == null ? new JsonArray() : ids) {
						JsonObject x = byId("offers", e.getAsLong());
						if (x != null && l(x, "driver_id", 0) == myId && "accept".equals(st(x))) {
							JsonObject ord = order(l(x, "order_id", 0));
							return o("client", clientInfo(ord), "offer", outObj(x), "order", orderFor(ord, me));
						}
					}
					return null;
				});
			}
			case "take-order": {
				o = order(l(d, "order_id", 0));
				needStatus("wait".equals(st(o)), 10, o);
				long forDriver = l(o, "for_driver", 0);
				need(forDriver == 0 || forDriver == myId, 25, "Заказ предназначен другому водителю");
				// Without a target driver an order can be taken directly only when is_dispatcher
				// is 1; otherwise the driver must make an offer through accept-order, which in
				// turn refuses dispatcher orders.
				need(forDriver != 0 || l(o, "is_dispatcher", 0) == 1, 60, "Этот заказ нельзя взять, сделайте предложение");
				// An order whose start_date is more than 7 * 60 after now() becomes a sleep
				// (pre-booked) order: with start_date = now() + 600 it sleeps, with now() + 300 or
				// a missing start_date (0) it is accepted.
				String status = l(o, "start_date", 0) > now() + 7 * 60 ? "sleep" : "accepted";
				assign(o, me, status);
				return o("status", status, "client", clientInfo(o), "server_time", now());
			}
			case "notify-accepted":
				o = myOrder(r);
				needStatus(set("accepted", "active").contains(st(o)), 51, o);
				// Only accepted moves to active; an order already active is acknowledged
				// unchanged, so repeated calls succeed.
				if ("accepted".equals(st(o))) move(o, "active", "driver_start_moving_timestamp");
				return null;
			case "notify-arrived-time":
				o = myOrder(r);
				needStatus(set("sleep", "accepted", "active").contains(st(o)), 51, o);
				// A sleep order can be started only within 15 * 60 of start_date: if start_date -
				// now() is 1200, which is above 900, the answer is code 62.
				need(!"sleep".equals(st(o)) || l(o, "start_date", 0) - now() <= 15 * 60, 62, "Предварительный заказ активируется за 15 минут до начала");
				put(o, "_arrived_time", l(d, "arrived_time", 0));
				// Each allowed status moves to active; an order already active gets its
				// start-moving time stamped again.
				move(o, "active", "driver_start_moving_timestamp");
				return null;

			// ---- active order (driver) ----
			case "listen-status-order": {
				JsonObject ord = myOrder(r);
				String known = st(d);
				long ts = l(d, "update_timestamp", 0);
				return poll(r, () -> {
					long cur = l(ord, "update_timestamp", 0);
					// Stays silent while the client's status and update_timestamp both match the
					// order; change_order carries the full order only when the timestamp differs.
					return Objects.equals(known, st(ord)) && cur == ts ? null : o("status", st(ord), "notice", s(ord, "cancel_reason"),
							"update_timestamp", cur, "change_order", cur != ts ? orderFor(ord, me) : null);
				});
			}
			case "update-taximeter-data": {
				o = myOrder(r);
				needStatus(RUNNING.contains(st(o)), 51, o);
				// The taximeter session is the request without auth fields and points; price()
				// later reads its total_price for metered orders.
				JsonObject session = d.deepCopy();
				for (String k : new String[]{"user", "secret", "device_uuid", "points"}) session.remove(k);
				o.add("_session", session);
				// The arrive button moves an active order to arrived and does nothing in any other
				// status.
				if (b(d, "notify_arrive_button_pressed") && "active".equals(st(o))) move(o, "arrived", "driver_arrived_timestamp");
				// an operator's correction of the metered price (_override_total_price of the order) overrides the app's
				double override = d(o, "_override_total_price", 0);
				// With override 0 and total_price 350 the server total is 350; with override 400
				// it is 400.
				return o("override_total_price", override, "server_total_price", override > 0 ? override : d(d, "total_price", 0));
			}
			case "done-order":
			case "done-order-with-switch-to-cash-payment-mode":
				o = myOrder(r);
				// Code 40 here, not the 51 with status used by the other running-order actions.
				need(RUNNING.contains(st(o)), 40, "Нет активного заказа");
				// Forcing cash before finish makes it take the cash path even for a card order.
				if (a.startsWith("done-order-with")) put(o, "pay_method", "cash");
				return finish(o, me);
			case "order-status-to-wait-payment":
				o = myOrder(r);
				needStatus(RUNNING.contains(st(o)), 51, o);
				// wait_payment stays in RUNNING, so done-order still works afterwards.
				move(o, "wait_payment", null);
				return null;
			case "cancel-order":
				o = r.driver ? myOrder(r) : clientOrder(r);
				need(!"done".equals(st(o)), 49, "Нельзя отменить выполненный заказ");
				need(!"cancel".equals(st(o)), 43, "Заказ уже отменён");
				// Drivers may not cancel once arrived or once the client is going out; clients
				// have no such limits.
				need(!r.driver || !"arrived".equals(st(o)), 52, "Нельзя отменить заказ, когда Вы подъехали");
				need(!r.driver || !"going".equals(st(o)), 53, "Нельзя отменить заказ, когда клиент выходит");
				// who_canceled is 1 for a driver and 0 for a client; continue-order accepts only
				// 1.
				cancel(o, r.driver ? 1 : 0, s(d, "reason"));
				if (r.driver) put(me, "canceled", l(me, "canceled", 0) + 1);
				return null;
			case "get-active-orders":
			case "get-sleep-orders": {
				JsonArray data = new JsonArray();
				for (JsonElement e : list("orders")) {
					JsonObject x = e.getAsJsonObject();
					// get-sleep-orders lists the driver's sleep orders; get-active-orders lists
					// RUNNING orders plus accepted ones.
					if (l(x, "driver_id", 0) == myId && (a.equals("get-sleep-orders") ? "sleep".equals(st(x)) : RUNNING.contains(st(x)) || "accepted".equals(st(x))))
						data.add(orderFor(x, me));
				}
				return o("data", data);
			}
			case "check-sleep-orders": {
				JsonArray data = new JsonArray(), ids = arr(d, "orders");
				for (JsonElement e : ids == null ? new JsonArray() : ids) {
					JsonObject x = byId("orders", e.getAsLong());
					// Returns those sent ids that are no longer this driver's sleep orders,
					// because their status changed or another driver has them; ids not found are
					// skipped.
					if (x != null && (!"sleep".equals(st(x)) || l(x, "driver_id", 0) != myId)) data.add(orderFor(x, me));
				}
				return o("data", data);
			}
			case "set-notify-state": {
				o = myOrder(r);
				String ns = s(d, "notify_state");
				need("sleep".equals(st(o)), 65, "Нет предварительного заказа");
				need(set("fifteen_minutes", "half_hour", "hour").contains(ns), 1, "Неверное состояние уведомления");
				// Setting the current state again is refused with code 63.
				need(!ns.equals(s(o, "notify_state")), 63, "Состояние уведомления не изменилось");
				put(o, "notify_state", ns);
				touch(o);
				return null;
			}
			case "synchronize-orders":
				return synchronize(r);

			// ---- money, profile, map ----
			case "transaction-history": {
				boolean card = b(d, "is_working_balance");
				long offset = l(d, "offset", 0), count = l(d, "count", 10), i = 0;
				JsonArray h = new JsonArray();
				for (JsonElement e : me.getAsJsonArray("_transactions")) {
					// i counts only entries of the chosen balance, so offset 10 with count 10
					// returns the 11th to 20th matching entries; finish puts new entries first.
					if (b(e.getAsJsonObject(), "_card") == card && i++ >= offset && h.size() < count) h.add(out(e));
				}
				return o("history", h, "balances", o("cash", d(me, "balance", 0), "card", d(me, "balance_earned", 0)));
			}
			case "get-polygon-for-city":
			case "get-polygon": {
				// get-polygon uses data.city when given, else the user's locality;
				// get-polygon-for-city always uses the locality.
				JsonObject c = city(a.equals("get-polygon") && !empty(s(d, "city")) ? s(d, "city") : s(me, "locality"));
				need(c != null, 27, "Город не найден");
				List<double[]> pts = decode(s(c, "polygon"));
				StringBuilder sb = new StringBuilder();
				// {min p[0], max p[0], min p[1], max p[1]}, started inverted so the first point
				// replaces all four; with no points it stays {90, -90, 180, -180}.
				double[] bb = {90, -90, 180, -180};
				for (double[] p : pts) {
					// Points become "a,b,0" joined by "|".
					sb.append(sb.length() > 0 ? "|" : "").append(p[0]).append(',').append(p[1]).append(",0");
					bb = new double[]{Math.min(bb[0], p[0]), Math.max(bb[1], p[0]), Math.min(bb[2], p[1]), Math.max(bb[3], p[1])};
				}
				return a.equals("get-polygon") ? o("points", sb.toString()) : o("polygons", s(c, "polygon"), "boundingbox", bb);
			}
			case "gps-update": {
				double lat = d(d, "latitude", Double.NaN), lng = d(d, "longitude", Double.NaN);
				JsonArray pts = arr(d, "points");
				// Without latitude and longitude the last entry of points is taken as [latitude,
				// longitude].
				if (Double.isNaN(lat + lng) && pts != null && pts.size() > 0) {
					JsonArray p = pts.get(pts.size() - 1).getAsJsonArray();
					lat = p.get(0).getAsDouble();
					lng = p.get(1).getAsDouble();
				}
				need(!Double.isNaN(lat + lng), 1, "Нет координат");
				put(me, "latitude", lat);
				put(me, "longitude", lng);
				put(me, "_speed", d(d, "speed", 0));
				return null;
			}
			case "send-delivery-data": {
				JsonArray rows = arr(d, "rows");
				need(rows != null, 1, "Нет данных");
				for (JsonElement e : rows) {
					// Each row is [order_id, distance, duration, latitude, longitude] with at
					// least 3 entries; a row whose order has no live offer from this driver
					// changes nothing.
					need(e.isJsonArray() && e.getAsJsonArray().size() >= 3, 1, "Неверная строка данных");
					JsonArray row = e.getAsJsonArray();
					of = offerOf(byId("orders", row.get(0).getAsLong()), myId);
					String[] keys = {null, "delivery_distance", "delivery_duration", "driverLatitude", "driverLongitude"};
					// Stops at the fifth entry or the row's end: a 3-entry row sets only
					// delivery_distance and delivery_duration.
					for (int i = 1; of != null && i < Math.min(5, row.size()); i++) put(of, keys[i], row.get(i).getAsDouble());
				}
				return null;
			}
			case "get-drivers-around":
				return poll(r, () -> driversAround(r));

			// ---- client side ----
			case "prepare-order":
				return prepareOrder(r);
			case "accept-offer":
				of = clientOffer(r);
				o = order(l(of, "order_id", 0));
				// Both the order and the offer must still be waiting.
				need("wait".equals(st(o)) && "wait".equals(st(of)), 10, "Заказ уже не ожидает");
				put(of, "status", "accept");
				put(of, "accept_timestamp", now());
				// For a priced order (rec_tariff not -1), a positive offer tariff replaces the
				// order's tariff; metered orders keep theirs.
				if (d(o, "rec_tariff", -1) != -1 && d(of, "tariff", -1) > 0) put(o, "tariff", d(of, "tariff", 0));
				assign(o, byId("drivers", l(of, "driver_id", 0)), "accepted");
				return null;
			case "cancel-offer":
				of = clientOffer(r);
				// Only a waiting offer can be rejected.
				need("wait".equals(st(of)), 13, "Предложение не найдено");
				put(of, "status", "cancel");
				touch(order(l(of, "order_id", 0)));
				return null;
			case "remove-order":
				o = clientOrder(r);
				needStatus("wait".equals(st(o)), 51, o);
				cancel(o, 0, null);
				return null;
			case "will-be-going":
				o = clientOrder(r);
				needStatus(set("active", "arrived").contains(st(o)), 51, o);
				move(o, "going", null);
				return null;
			case "continue-order":
				o = clientOrder(r);
				// Only an order the driver cancelled can return to waiting; driver, canceller and
				// reason are cleared first.
				need("cancel".equals(st(o)) && l(o, "who_canceled", 0) == 1, 61, "Заказ нельзя вернуть в ожидание");
				put(o, "driver_id", 0);
				put(o, "who_canceled", 0);
				o.remove("cancel_reason");
				move(o, "wait", null);
				return null;
			case "continue-create-order":
				o = clientOrder(r);
				need("wait".equals(st(o)), 10, "Заказ уже не ожидает");
				// Negative amounts are dropped by the max: add_tariff 50 with 30 sent becomes 80,
				// with -20 sent stays 50.
				put(o, "add_tariff", d(o, "add_tariff", 0) + Math.max(0, d(d, "add_tariff", 0)));
				touch(o);
				return null;
			case "calc-stat-called":
				// Only checks that the order belongs to the client (code 9 otherwise).
				clientOrder(r);
				return null;
			case "promotional-code-list":
				return new JsonArray();
			case "register-promotional-code":
				throw fail(1, "Промокод не найден");
			case "pay-done-order":
				o = clientOrder(r);
				// Done or any wait_payment status; the invoice is built from price() and the order
				// is left unchanged.
				needStatus("done".equals(st(o)) || st(o).startsWith("wait_payment"), 51, o);
				return o("invoice", invoice(o, "successful", price(o)));
			case "vote": {
				o = clientOrder(r);
				needStatus("done".equals(st(o)), 51, o);
				need(!b(o, "is_rated"), 24, "Вы уже оценили этот заказ");
				JsonObject drv = byId("drivers", l(o, "driver_id", 0));
				// A missing mark counts as 5: with sum_marks 9, count_voting 2 and mark 4, sum
				// becomes 13, count 3 and rating round2(13 / 3.0).
				long sum = Math.round(d(drv, "sum_marks", 0) + d(d, "mark", 5)), cnt = l(drv, "count_voting", 0) + 1;
				put(drv, "sum_marks", sum);
				put(drv, "count_voting", cnt);
				put(drv, "rating", round2((double) sum / cnt));
				put(o, "is_rated", true);
				touch(o);
				return o("rating", s(drv, "rating"), "count_voting", "" + cnt, "sum_marks", "" + sum);
			}
			case "parse-offers": {
				JsonObject ord = clientOrder(r);
				// The known offer ids are read from the request again on each round.
				return poll(r, () -> parseOffers(ord, arr(d, "id_offers")));
			}
			case "listen-active-order": {
				JsonObject ord = clientOrder(r);
				return poll(r, () -> {
					JsonObject drv = byId("drivers", l(ord, "driver_id", 0));
					// Answers once the order's status differs from the one the client sent.
					return Objects.equals(st(d), st(ord)) ? null : o("latitude", d(drv, "latitude", 0), "longitude", d(drv, "longitude", 0),
							"status", st(ord), "notice", s(ord, "cancel_reason"), "distance", "", "time", "", "tariff", price(ord));
				});
			}
			default:
				throw fail(46, "Действие не найдено: " + r.action);
		}
	}

	// ---- long polls ----

	static boolean hold(Req r) {
		// A request holds only when it carries disableLongPool and it is false; without the field
		// it is answered at once, as with true.
		return r.data.has("disableLongPool") && !b(r.data, "disableLongPool");
	}

	/** Answers at once when disableLongPool is true, else holds until compute gives something or holdMs pass. */
	private static JsonElement poll(Req r, Supplier<JsonElement> f) throws InterruptedException {
		// Lets the caller tell that a long poll ran, since changed() is meant only for actions
		// that are not.
		r.poll = true;
		// The deadline is fixed once, so wake-ups by notifyAll never extend the total wait past
		// holdMs.
		long end = System.currentTimeMillis() + holdMs;
		while (true) {
			// Computed before any wait, so an answer that already exists returns at once.
			JsonElement e = f.get();
			long left = end - System.currentTimeMillis();
			// When time runs out, a null result is returned as it is.
			if (e != null || !hold(r) || left <= 0) return e;
			// wait gives up LOCK while sleeping, letting other requests change the state and call
			// changed().
			LOCK.wait(left);
		}
	}

	/** Called after every action that is not a long poll: wakes the held polls. */
	static void changed() {
		version++;
		LOCK.notifyAll();
	}

	// ---- lookups ----

	private static JsonObject byPhone(Req r, String phone) {
		for (String list : new String[]{"drivers", "clients"}) {
			for (JsonElement e : list(list)) {
				JsonObject u = e.getAsJsonObject();
				// A request without a country matches users of any country.
				if (phone != null && phone.equals(s(u, "phone")) && (r.country == null || r.country.equals(s(u, "_country")))) return u;
			}
		}
		return null;
	}

	/** A known user (forgot password) or a phone that asked register-phone; with the SMS code of the data file. */
	private static JsonObject checkCode(Req r, boolean existing, boolean withCode) {
		JsonObject u = byPhone(r, s(r.data, "phone"));
		need(!existing || u != null, 32, "Пользователь не найден");
		// A new phone must have gone through register-phone; the check passes whenever existing is
		// true.
		need(existing || db.getAsJsonObject("_sms").has(String.valueOf(s(r.data, "phone"))), 17, "Телефон не подтверждён");
		// Every phone uses the one sms_code from the data file.
		need(!withCode || Objects.equals(s(db, "sms_code"), s(r.data, "code")), 16, "Неверный код подтверждения");
		return u;
	}

	private static String password(String p) {
		// Null or shorter than 4 characters gives code 1; the password is returned unchanged.
		need(p != null && p.length() >= 4, 1, "Пароль короче 4 символов");
		return p;
	}

	static JsonObject order(long id) {
		JsonObject o = byId("orders", id);
		need(o != null, 9, "Заказ не найден");
		return o;
	}

	/** The driver's own order: 29 / 25 (with the current status) otherwise. */
	private static JsonObject myOrder(Req r) {
		JsonObject o = order(l(r.data, "order_id", 0));
		// Another driver's order gives 29 if it was cancelled, else 25, both with the current
		// status.
		if (l(o, "driver_id", 0) != id(r.user)) needStatus(false, "cancel".equals(st(o)) ? 29 : 25, o);
		return o;
	}

	private static JsonObject clientOrder(Req r) {
		JsonObject o = order(l(r.data, "order_id", 0));
		// Another client's order is reported exactly like a missing one, code 9.
		need(l(o, "_client", 0) == id(r.user), 9, "Заказ не найден");
		return o;
	}

	private static JsonObject myOffer(Req r) {
		JsonObject of = byId("offers", l(r.data, "offer_id", 0));
		need(of != null && l(of, "driver_id", 0) == id(r.user), 13, "Предложение не найдено");
		return of;
	}

	private static JsonObject clientOffer(Req r) {
		JsonObject of = byId("offers", l(r.data, "offer_id", 0));
		// Ownership goes through the order's _client; a missing order gives code 9 before the
		// offer check.
		need(of != null && l(order(l(of, "order_id", 0)), "_client", 0) == id(r.user), 13, "Предложение не найдено");
		return of;
	}

	/** The driver's live (waiting or accepted) offer on the order. */
	private static JsonObject offerOf(JsonObject o, long driverId) {
		// A null order gives no loop and null; removed, cancelled and took_another offers are
		// skipped, so the first waiting or accepted one is returned.
		for (JsonElement e : o == null ? new JsonArray() : list("offers")) {
			JsonObject of = e.getAsJsonObject();
			if (l(of, "order_id", 0) == id(o) && l(of, "driver_id", 0) == driverId && set("wait", "accept").contains(st(of))) return of;
		}
		return null;
	}

	private static JsonObject clientInfo(JsonObject o) {
		JsonObject c = byId("clients", l(o, "_client", 0));
		return c == null ? null : o("phone", s(c, "phone"), "first_name", s(c, "first_name"));
	}

	static JsonObject group(JsonObject driver) {
		// The groups entry is keyed by _group as a string; a missing _group looks up "null".
		return db.getAsJsonObject("groups").getAsJsonObject(String.valueOf(s(driver, "_group")));
	}

	/** AuthInfo: the user with, for a driver, the group and both taximeter configs. */
	static JsonObject authInfo(JsonObject u) {
		JsonObject a = outObj(u);
		if ("driver".equals(s(u, "type"))) {
			a.add("group_info", outObj(group(u)));
			// the common taximeter settings, with the operator's settings for this driver (_taxometerConfig) over them
			JsonObject cfg = db.getAsJsonObject("taxometerConfig").deepCopy();
			if (u.has("_taxometerConfig")) u.getAsJsonObject("_taxometerConfig").entrySet().forEach(e -> cfg.add(e.getKey(), e.getValue()));
			a.add("taxometerConfigForInByCityOrders", outObj(cfg));
			a.add("taxometerConfigForFixOrders", outObj(cfg));
		}
		return a;
	}

	/** The order as the driver sees it: with the driver's own offer, and the client once the order is his. */
	static JsonObject orderFor(JsonObject o, JsonObject driver) {
		JsonObject r = outObj(o), of = offerOf(o, id(driver));
		if (of != null) r.add("offer", outObj(of));
		// The client is added only when this driver holds the order.
		if (l(o, "driver_id", 0) == id(driver)) r.add("client", clientInfo(o));
		return r;
	}

	private static boolean visible(JsonObject o, JsonObject me) {
		long forDriver = l(o, "for_driver", 0);
		JsonArray filter = o.getAsJsonArray("_filter");
		String city = s(me, "locality"), from = s(obj(o, "where_from"), "locality");
		// Visible means waiting, not aimed at another driver, not hidden by this driver, and with
		// localities equal ignoring case or either one missing.
		return "wait".equals(st(o)) && (forDriver == 0 || forDriver == id(me)) && (filter == null || !filter.contains(new JsonPrimitive(id(me))))
				&& (empty(city) || empty(from) || city.equalsIgnoreCase(from));
	}

	/** The time of the step is kept as "_" + timeKey: the app keeps its own (in ms) for acceptance, start and arrival. */
	private static void move(JsonObject o, String status, String timeKey) {
		put(o, "status", status);
		// For example "driver_arrived_timestamp" is stored as "_driver_arrived_timestamp"; a null
		// timeKey stores no time.
		if (timeKey != null) put(o, "_" + timeKey, now());
		touch(o);
	}

	// ---- driver actions ----

	private static JsonElement parseOrders(Req r) {
		JsonObject me = r.user;
		// A negative cash balance blocks the order list with code 6; zero is allowed.
		need(d(me, "balance", 0) >= 0, 6, "Недостаточно средств на балансе");
		Map<Long, JsonObject> sent = new LinkedHashMap<>();
		JsonArray ids = arr(r.data, "id_orders");
		// Each matched order is removed from sent, so what remains after the loop are ids the app
		// knows but the server does not.
		for (JsonElement e : ids == null ? new JsonArray() : ids) sent.put(id(e.getAsJsonObject()), e.getAsJsonObject());
		JsonArray news = new JsonArray(), deIds = new JsonArray(), deOrders = new JsonArray();
		JsonObject changed = new JsonObject(), res = new JsonObject();
		for (JsonElement e : list("orders")) {
			JsonObject o = e.getAsJsonObject(), known = sent.remove(id(o)), of = offerOf(o, id(me));
			if (visible(o, me)) {
				// New when the app lacks it; changed when update_timestamp, offer id or offer
				// status differ from the app's copy.
				if (known == null) news.add(orderFor(o, me));
				else if (l(known, "update_timestamp", 0) != l(o, "update_timestamp", 0) || l(known, "offer_id", 0) != (of == null ? 0 : id(of))
						|| !Objects.equals(s(known, "offer_status"), of == null ? null : st(of))) changed.add(s(o, "id"), orderFor(o, me));
			} else if (known != null) {
				// A known order that is no longer visible is deactivated, carrying this driver's
				// latest offer of any status.
				deIds.add(id(o));
				JsonObject gone = orderFor(o, me);
				// the driver's offer goes with the order whatever became of it (took_another, cancel, ...)
				for (JsonElement x : list("offers"))
					if (!gone.has("offer") && l(x.getAsJsonObject(), "order_id", 0) == id(o) && l(x.getAsJsonObject(), "driver_id", 0) == id(me)) gone.add("offer", out(x));
				deOrders.add(gone);
				// If the driver's offer became accepted and the app's offer_status did not yet
				// contain "accept", the answer also carries the accepted block with client, offer
				// and order.
				if (of != null && "accept".equals(st(of)) && !String.valueOf(s(known, "offer_status")).contains("accept"))
					res.add("accepted", o("client", clientInfo(o), "offer", outObj(of), "order", orderFor(o, me)));
			}
		}
		// Ids the server no longer has get a placeholder cancelled order with an empty where_from.
		for (long id : sent.keySet()) {
			deIds.add(id);
			deOrders.add(o("id", id, "status", "cancel", "where_from", o("latitude", 0, "longitude", 0, "place", "", "locality", "")));
		}
		if (news.size() > 0) res.add("orders", news);
		if (changed.size() > 0) res.add("changed_orders", changed);
		if (deIds.size() > 0) {
			res.add("deactive_id", deIds);
			res.add("deactive_orders", deOrders);
		}
		// Null when nothing differs, so poll keeps waiting.
		return res.size() == 0 ? null : res;
	}

	private static JsonElement acceptOrder(Req r) {
		JsonObject me = r.user, d = r.data, o = order(l(d, "order_id", 0)), g = group(me);
		need("wait".equals(st(o)), 10, "Заказ уже не ожидает водителя");
		need(l(o, "for_driver", 0) == 0 || l(o, "for_driver", 0) == id(me), 25, "Заказ предназначен другому водителю");
		need(l(o, "is_dispatcher", 0) != 1, 60, "Заказ диспетчера можно только взять");
		// base = rec_tariff + add_tariff + add_info_cost.
		double t = d(d, "tariff", Double.NaN), base = d(o, "rec_tariff", 0) + d(o, "add_tariff", 0) + d(o, "add_info_cost", 0);
		need(!Double.isNaN(t), 1, "Не указана цена");
		// Only priced orders are bounded; metered ones (rec_tariff -1) take any price.
		if (d(o, "rec_tariff", -1) != -1) {
			// add_tariff enters the upper bound twice: rec 300, add 50, info 0, max_different 100
			// and min_different 50 give base 350, highest 500 and lowest 300; the 0.001 absorbs
			// float rounding.
			need(t <= base + d(g, "max_different", 0) + d(o, "add_tariff", 0) + 0.001, 14, "Цена выше допустимой");
			need(t >= base - d(g, "min_different", 0) - 0.001, 39, "Цена ниже допустимой");
		}
		JsonObject of = offerOf(o, id(me));
		// The driver's live offer is repriced if there is one; otherwise a new waiting offer is
		// stored.
		if (of == null) {
			of = o("id", newId(), "order_id", id(o), "driver_id", id(me), "status", "wait", "create_date", now(), "type_tariff", s(g, "type_tariff"),
					"delivery_distance", -1, "delivery_duration", -1, "inProcess", false);
			list("offers").add(of);
		}
		// An accepted offer cannot be repriced.
		need("wait".equals(st(of)), 10, "Заказ уже не ожидает водителя");
		put(of, "tariff", t);
		touch(o);
		return o("offer_id", id(of));
	}

	/** Gives the order to the driver; other drivers' waiting offers lose. */
	private static void assign(JsonObject o, JsonObject driver, String status) {
		put(o, "driver_id", id(driver));
		// The driver's percentage, 10 when unset, is fixed on the order here and used by finish.
		put(o, "percentage", d(driver, "percentage", 10));
		for (JsonElement e : list("offers")) {
			JsonObject of = e.getAsJsonObject();
			if (l(of, "order_id", 0) == id(o) && l(of, "driver_id", 0) != id(driver) && "wait".equals(st(of))) put(of, "status", "took_another");
		}
		put(o, "accepting_timestamp", System.currentTimeMillis()); // in ms: the app counts the delivery countdown from it
		move(o, status, null);
	}

	private static double price(JsonObject o) {
		// Metered orders charge the session's total_price, or the group minimal_tariff when that
		// is 0 and a driver is known; with no driver the meter value, even 0, is used.
		if (d(o, "rec_tariff", -1) == -1) {
			double meter = d(obj(o, "_session"), "total_price", 0);
			JsonObject drv = byId("drivers", l(o, "driver_id", 0));
			return round2(meter > 0 || drv == null ? meter : d(group(drv), "minimal_tariff", 0));
		}
		double t = d(o, "tariff", 0), extra = d(o, "add_info_cost", 0);
		if (l(o, "is_dispatcher", 0) == 1) return round2(t + d(o, "add_tariff", 0) + extra + d(o, "idle_cost", 0));
		// With tariff 0, rec 300, add 50 and info 20 the price is 370.
		return round2((t > 0 ? t : d(o, "rec_tariff", 0) + d(o, "add_tariff", 0)) + extra);
	}

	private static JsonObject invoice(JsonObject o, String status, double amount) {
		// amount is in hundredths: 370.5 gives 37050.
		return o("id", newId(), "ref_id", id(o), "type", "payment", "status", status, "amount", Math.round(amount * 100),
				"message", status.contains("successful") ? "Оплата принята" : "Недостаточно средств на карте", "err_amt", 0, "bank_code", 0);
	}

	/** Completes the order: the fee leaves the cash balance; a card payment adds price less fee to the earned one. */
	private static JsonObject finish(JsonObject o, JsonObject me) {
		// Price 370 at 10 percent gives a fee of 37.
		double price = price(o), percent = d(o, "percentage", 10), fee = round2(price * percent / 100);
		// A missing pay_method becomes "null", so it counts as cash.
		boolean card = String.valueOf(s(o, "pay_method")).startsWith("card");
		JsonObject inv = null;
		if (card) {
			JsonObject c = byId("clients", l(o, "_client", 0));
			// The result comes from the client's _card_status, and is successful when the client
			// is missing or that field is empty.
			inv = invoice(o, c == null || empty(s(c, "_card_status")) ? "successful" : s(c, "_card_status"), price);
			// A failed card payment moves the order to wait_payment_method and leaves balances and
			// history untouched.
			if (!st(inv).contains("successful")) {
				move(o, "wait_payment_method", null);
				return o("balance", d(me, "balance", 0), "balance_earned", d(me, "balance_earned", 0), "status", "wait_payment_method",
						"card_transaction_status", st(inv), "card_transaction_message", s(inv, "message"), "invoice", inv);
			}
		}
		String key = card ? "balance_earned" : "balance";
		// Cash: balance 100 becomes 63 with fee 37; card: balance_earned 0 becomes 333 for price
		// 370.
		double before = d(me, key, 0), after = round2(card ? before + price - fee : before - fee);
		put(me, key, after);
		JsonArray tx = new JsonArray();
		tx.add(o("id", newId(), "order_id", id(o), "rate", percent, "tax", 0, "profit", round2(after - before), "earned", round2(price - fee),
				"write_off", fee, "bal_before", before, "bal_after", after, "type", card ? "order_card_payment" : "order_fee",
				"typeDescription", card ? "Оплата картой" : "Комиссия за заказ", "date", date(), "_card", card));
		// The new entry goes ahead of the old ones, newest first; the user must already have a
		// _transactions array.
		tx.addAll(me.getAsJsonArray("_transactions"));
		me.add("_transactions", tx);
		put(me, "accepted", l(me, "accepted", 0) + 1);
		put(o, "_total_price", price);
		move(o, "done", null);
		return o("balance", d(me, "balance", 0), "balance_earned", d(me, "balance_earned", 0), "status", "done",
				"card_transaction_status", card ? st(inv) : null, "card_transaction_message", card ? s(inv, "message") : null, "invoice", inv);
	}

	private static void cancel(JsonObject o, int who, String reason) {
		put(o, "who_canceled", who);
		put(o, "cancel_reason", reason);
		for (JsonElement e : list("offers")) {
			JsonObject of = e.getAsJsonObject();
			// Only waiting offers become cancel; an accepted offer keeps its status.
			if (l(of, "order_id", 0) == id(o) && "wait".equals(st(of))) put(of, "status", "cancel");
		}
		move(o, "cancel", null);
	}

	private static JsonElement synchronize(Req r) {
		JsonObject me = r.user, sent = obj(r.data, "orders"), changed = new JsonObject();
		JsonArray data = new JsonArray(), removed = new JsonArray();
		// sent maps an order id, as a string key, to the app's update_timestamp.
		for (Map.Entry<String, JsonElement> m : sent == null ? new JsonObject().entrySet() : sent.entrySet()) {
			JsonObject o = byId("orders", Long.parseLong(m.getKey()));
			if (o == null) removed.add(Long.parseLong(m.getKey()));
			else if (l(o, "update_timestamp", 0) != m.getValue().getAsLong()) changed.add(m.getKey(), orderFor(o, me));
		}
		for (JsonElement e : list("orders")) {
			JsonObject o = e.getAsJsonObject();
			// Adds this driver's orders in KEEP statuses that the app did not send.
			if (l(o, "driver_id", 0) == id(me) && KEEP.contains(st(o)) && (sent == null || !sent.has(s(o, "id")))) data.add(orderFor(o, me));
		}
		return o("data", data, "changed", changed, "removed", removed, "server_time", now());
	}

	/** Diff of the drivers around (within the asker's parse radius) against array_drivers; null when nothing changed. */
	private static JsonElement driversAround(Req r) {
		// parse_radius (10 when unset) is multiplied by 1000, so 10 gives 10000, in the units dist
		// returns.
		double lat = d(r.data, "latitude", Double.NaN), lng = d(r.data, "longitude", Double.NaN), radius = d(r.user, "parse_radius", 10) * 1000;
		Map<Long, JsonObject> sent = new LinkedHashMap<>();
		JsonArray had = arr(r.data, "array_drivers"), data = new JsonArray(), moved = new JsonArray(), status = new JsonArray(), gone = new JsonArray();
		for (JsonElement e : had == null ? new JsonArray() : had) sent.put(id(e.getAsJsonObject()), e.getAsJsonObject());
		int busy = 0, all = 0;
		for (JsonElement e : list("drivers")) {
			JsonObject drv = e.getAsJsonObject();
			double dl = d(drv, "latitude", 0), dg = d(drv, "longitude", 0);
			// Skips the asker, drivers at latitude 0, and those beyond the radius unless all is
			// "1" or the asker sent no position.
			if (id(drv) == id(r.user) || dl == 0 || !"1".equals(s(r.data, "all")) && !Double.isNaN(lat + lng) && dist(lat, lng, dl, dg) > radius) continue;
			boolean isBusy = "busy".equals(s(drv, "_status"));
			// Busy when _status says so or the driver holds any RUNNING order.
			for (JsonElement x : list("orders")) isBusy |= l(x.getAsJsonObject(), "driver_id", 0) == id(drv) && RUNNING.contains(st(x.getAsJsonObject()));
			busy += isBusy ? 1 : 0;
			all++;
			JsonObject info = o("id", id(drv), "status", isBusy ? "busy" : "free", "parse_radius", d(drv, "parse_radius", 0), "latitude", dl, "longitude", dg),
					known = sent.remove(id(drv));
			if (known == null) data.add(info);
			// A known driver can appear both as moved and as changed in status.
			if (known != null && (d(known, "latitude", 0) != dl || d(known, "longitude", 0) != dg)) moved.add(info);
			if (known != null && !Objects.equals(st(known), st(info))) status.add(info);
		}
		// Drivers the app had that were not seen this time are reported gone.
		sent.keySet().forEach(gone::add);
		return data.size() + moved.size() + status.size() + gone.size() == 0 ? null : o("data", data, "change_location_drivers", moved,
				"change_status_drivers", status, "status_count", o("busy", busy, "free", all - busy), "deactive_drivers", gone);
	}

	private static void setLocality(JsonObject u, JsonObject c) {
		put(u, "locality", s(c, "name"));
		put(u, "locality_admin", s(c, "admin"));
		put(u, "locality_latitude", s(c, "latitude"));
		put(u, "locality_longitude", s(c, "longitude"));
	}

	/** Fields of DataClient / DataDriver, and the multipart car_photo (JPEG or PNG, at most 4 MB). */
	private static JsonElement changeData(Req r) {
		JsonObject me = r.user, d = r.data;
		// A promotional code alone counts as a change, though it is not stored.
		boolean any = !empty(s(d, "promotional_code"));
		for (String k : new String[]{"first_name", "last_name", "middle_name", "car_mark", "car_number"}) {
			if (!empty(s(d, k))) put(me, k, s(d, k));
			any |= !empty(s(d, k));
		}
		if (!empty(s(d, "password"))) {
			put(me, "_password", password(s(d, "password")));
			any = true;
		}
		if (!empty(s(d, "locality"))) {
			need(city(s(d, "locality")) != null, 27, "Город не найден");
			setLocality(me, city(s(d, "locality")));
			any = true;
		}
		byte[] p = r.files == null ? null : r.files.get("car_photo");
		if (p != null) {
			// 4 << 20 = 4194304 bytes.
			need(p.length <= 4 << 20, 4, "Файл больше 4 МБ");
			// Accepted when it starts with the JPEG bytes 0xFF 0xD8 or has "PNG" at bytes 1 to 3;
			// more than 3 bytes are needed to read index 3.
			need(p.length > 3 && ((p[0] & 0xff) == 0xff && (p[1] & 0xff) == 0xd8 || p[1] == 'P' && p[2] == 'N' && p[3] == 'G'), 3, "Файл не является изображением");
			PHOTOS.put(id(me), p);
			String url = "http://localhost:" + BackendServer.port() + "/photos/" + id(me) + ".jpg";
			put(me, "car_photo", url);
			put(me, "car_photo_mini", url + "?mini");
			any = true;
		}
		// Code 7 when the request changed nothing.
		need(any, 7, "Нет данных для изменения");
		return authInfo(me);
	}

	// ---- client actions ----

	/** Creates a waiting order of the client (where_from, where_to, waypoints, add_info / orderAddInfo, and
	 *  optionally rec_tariff, tariff, add_tariff, start_date, for_driver, is_dispatcher, pay_method, comment). */
	private static JsonElement prepareOrder(Req r) {
		JsonObject d = r.data, me = r.user, from = obj(d, "where_from"), to = obj(d, "where_to");
		need(from != null && from.has("latitude") && from.has("longitude"), 1, "Не указано место подачи");
		JsonArray wps = arr(d, "waypoints");
		// At most 5 waypoints.
		need(wps == null || wps.size() <= 5, 26, "Слишком много промежуточных точек");
		JsonObject c = nearestCity(d(from, "latitude", 0), d(from, "longitude", 0)), prev = from;
		// Prices always come from the first group in groups, not from any driver's group.
		JsonObject g = db.getAsJsonObject("groups").entrySet().iterator().next().getValue().getAsJsonObject();
		double m = 0;
		// Distance runs from where_from through the waypoints to where_to; without where_to there
		// is no distance and waypoints are not counted.
		for (JsonElement e : to == null ? new JsonArray() : concat(wps, to)) {
			def(e.getAsJsonObject(), "place", "");
			def(e.getAsJsonObject(), "locality", s(c, "name"));
			m += dist(d(prev, "latitude", 0), d(prev, "longitude", 0), e.getAsJsonObject());
			prev = e.getAsJsonObject();
		}
		def(from, "place", "");
		def(from, "locality", s(c, "name"));
		// The straight-line total times 1.3 gives km: 10000 gives 13; with minimal_tariff 100,
		// minimal_distance 3 and tariff_inside 20, rec = 100 + 10 * 20 = 300. Without where_to rec
		// is -1 (metered) unless rec_tariff is sent.
		double km = round2(m * 1.3 / 1000), rec = d(d, "rec_tariff", to == null ? -1
				: Math.round(10 * (d(g, "minimal_tariff", 0) + Math.max(0, km - d(g, "minimal_distance", 0)) * d(g, "tariff_inside", 0))) / 10.0);
		// tariff defaults to max(rec, 0), so metered orders start at 0; add_info is read from
		// add_info, or from orderAddInfo when add_info is absent.
		JsonObject o = o("id", newId(), "_client", id(me), "where_from", from, "where_to", to, "waypoints", wps, "add_info", obj(d, d.has("add_info") ? "add_info" : "orderAddInfo"),
				"inside_distance", km, "dist", km, "rec_tariff", rec, "tariff", d(d, "tariff", Math.max(rec, 0)), "add_tariff", d(d, "add_tariff", 0),
				"create_date", now(), "start_date", l(d, "start_date", 0), "for_driver", l(d, "for_driver", 0), "is_dispatcher", l(d, "is_dispatcher", 0),
				"type_order", "online", "type", "online", "percentage", 10, "pay_method", empty(s(d, "pay_method")) ? "cash" : s(d, "pay_method"),
				"comment", s(d, "comment"));
		move(o, "wait", null);
		list("orders").add(o);
		JsonObject res = outObj(o);
		res.add("client", clientInfo(o));
		// count_drivers counts every driver, of any status or place.
		return merge(res, o("all_distance", km, "count_drivers", list("drivers").size(), "saved_my_places", false, "no_created_but_open", false));
	}

	private static JsonArray concat(JsonArray a, JsonElement last) {
		JsonArray r = new JsonArray();
		if (a != null) r.addAll(a);
		r.add(last);
		return r;
	}

	private static JsonObject merge(JsonObject a, JsonObject b) {
		b.entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
		return a;
	}

	/** New live offers on the client's order (with the driver's profile) and the ids no longer live; null when none. */
	private static JsonElement parseOffers(JsonObject o, JsonArray ids) {
		Set<Long> known = new HashSet<>();
		for (JsonElement e : ids == null ? new JsonArray() : ids) known.add(e.getAsLong());
		JsonArray offers = new JsonArray(), gone = new JsonArray();
		for (JsonElement e : list("offers")) {
			JsonObject of = e.getAsJsonObject(), drv = byId("drivers", l(of, "driver_id", 0));
			// Skips other orders, dead offers and offers the client already knows; removing known
			// ids leaves the ones no longer live.
			if (l(of, "order_id", 0) != id(o) || !set("wait", "accept").contains(st(of)) || known.remove(id(of))) continue;
			JsonObject info = authInfo(drv);
			// The driver's balances, last fee day and token are removed before the profile goes to
			// the client.
			for (String k : new String[]{"balance", "balance_earned", "last_fee_day", "auth_token"}) info.remove(k);
			offers.add(merge(outObj(of), o("data_drive", info, "driver_group", outObj(group(drv)))));
		}
		known.forEach(gone::add);
		// changed is always an empty array.
		return offers.size() + gone.size() == 0 ? null : o("offers", offers, "changed", new JsonArray(), "deactive_id", gone);
	}
}
