// Endpoint logic and in-memory state of the backend stand-in (BackendServer): accounts, booking, orders, payment,
// coupons, member cards, points, campaigns, directions and pages, seeded from /backend-seed.json.
package stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
class Api {
	static class Sess { String id, captcha; User user; }
	static class User {
		String mobile, password, realName, email = "", inviteNo;
		int balance, points;
		List<Map<String, Object>> log = new ArrayList<Map<String, Object>>();
		Set<String> invited = new HashSet<String>(), claimed = new HashSet<String>();
		List<Card> cards = new ArrayList<Card>();
	}
	static class Card { Map<String, Object> seed; long active, end; }
	static class Item { int id; String no, orderNo, receiver; Map<String, Object> offer; User owner; int status = 1; long got, used, end; }
	static class Order {
		String no, preferCode, pickupAddress, unloadAddress, customerName, customerMobile, comment, flightNo;
		User user;
		Map<String, Object> grade, car;
		int status = 2, rate, driverRate, carRate, isPay, price, night, bal, refund, points, mileage, minutes, productType;
		Integer payType;
		double px, py, ux, uy;
		long orderTime, pickupTime, unloadTime;
		Item coupon;
		boolean invoice;
	}

	static final String ERR = "9999";
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	static final Set<String> PRIVATE = new HashSet<String>(Arrays.asList("/get_user", "/send_active_email", "/modify_mobile",
			"/update_user", "/modify_password", "/get_invite_no", "/invite_success", "/get_history_address", "/request_order",
			"/request_lease_car", "/view_order_detail", "/list_orders", "/edit_passenger", "/get_rent_status", "/get_unsubscribe_prompt",
			"/unsubscribe", "/select_pay_type", "/rate_driver", "/get_enable_coupons", "/get_my_coupons", "/get_coupons",
			"/exchange_coupons", "/transfer_coupon", "/list_customer_card", "/verify_member_card", "/get_balance", "/get_points_log"));

	final int port;
	final Map<String, Object> seed;
	final long started = System.currentTimeMillis();
	final Random rnd = new Random();
	final Map<String, Sess> sessions = new LinkedHashMap<String, Sess>();
	final Map<String, User> tokens = new LinkedHashMap<String, User>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final List<Item> items = new ArrayList<Item>();
	final List<String> crashes = new ArrayList<String>();
	String lastCaptcha;
	int seq;

	Api(int port) {
		this.port = port;
		try (InputStream in = Api.class.getResourceAsStream("/backend-seed.json")) {
			seed = (Map<String, Object>) java(new JSONObject(new String(BackendServer.readAll(in), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
		for (Map<String, Object> u : list("users")) {
			User x = addUser(s(u, "mobile"), s(u, "password"), s(u, "realName"));
			x.email = s(u, "email");
			x.balance = i(u, "balance");
			x.points = i(u, "points");
		}
		for (Map<String, Object> c : list("coupons")) c.put("remainderCount", c.get("count"));
	}

	Object call(String path, Map<String, String> p, Sess s, String rememberMe, List<String> setCookies) {
		User u = s.user;
		// The seed's pictures: a placeholder for each name.
		if (path.matches("/img/\\w+\\.png")) return BackendServer.placeholder(path.substring(5, path.length() - 4));
		switch (path) {
		case "/get_captcha":
			s.captcha = lastCaptcha = String.format("%04d", rnd.nextInt(10000));
			System.out.println("[backend] captcha: " + s.captcha);
			return BackendServer.png(s.captcha, rnd);
		case "/login": return login(p, s, setCookies);
		case "/logout":
			s.user = null;
			if (rememberMe != null) tokens.remove(rememberMe);
			setCookies.add(BackendServer.REMEMBER_ME + "=; Path=/; Max-Age=0");
			return sr(true, "已退出登录");
		case "/regist": return regist(p);
		case "/get_verification_code": return sms(p.get("mobileNo"), false);
		case "/send_retrieve_password_sms": return sms(p.get("mobileNo"), true);
		case "/retrieve_passord": return resetPassword(p);
		case "/update_app":
			Map<String, Object> app = (Map<String, Object>) seed.get("app");
			return map("success", true, "isUpdate", i(app, "versionCode") > num(p, "versionCode", 0), "forceUpdateOriginal", app.get("forceUpdate"),
					"versionInfo", app.get("versionInfo"), "name", app.get("name"), "appUrl", app.get("appUrl"));
		case "/download/update.apk": return apk;
		case "/send_crash_report":
			crashes.add(p.get("errorInfo"));
			System.out.println("[backend] crash report: " + p.get("errorInfo"));
			return sr(true, "已收到");
		case "/get_faq": return s(seed, "faq");
		case "/get_agreement": return s(seed, "agreement");
		case "/directions/json": return directions(p);
		case "/get_enabled_range":
			return sr(true, map("time", s(seed, "serviceTime"), "advanceInterval", seed.get("advanceInterval"), "range", seed.get("ranges"),
					"airport", seed.get("airports")));
		case "/query_flight_no":
			Map<String, Object> f = flight(p.get("flightNo"));
			return f == null ? fail("1417", "航班" + p.get("flightNo") + "不存在") : ok("landingAirport", f.get("airport"), "landingTime", f.get("landingTime"));
		case "/get_car_grade_list":
			List<Map<String, Object>> names = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : list("grades")) names.add(map("name", g.get("grade"), "description", g.get("description")));
			return map("success", true, "result", names);
		case "/get_order_product_list": return products(p, u);
		case "/list_car_grade": return listCarGrade(p, u);
		case "/calc_price": return calcPrice(p, u);
		case "/select_lease_car": return selectLeaseCar(p);
		case "/get_around_cars":
			List<Map<String, Object>> around = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : list("cars"))
				if (!busy(c) && dist(d(c, "longX"), d(c, "latY"), dbl(p, "longX"), dbl(p, "latY")) < 5000)
					around.add(map("longX", c.get("longX"), "latY", c.get("latY"), "licenseNo", c.get("licenseNo")));
			return ok("result", around);
		case "/get_all_campaign":
			List<Map<String, Object>> camps = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : list("campaigns"))
				if (phase(c) == num(p, "type", 0))
					camps.add(map("name", c.get("name"), "description", c.get("description"), "imageUrl", c.get("imageUrl"),
							"beginDate", date(started + i(c, "fromDays") * DAY, "yyyy-MM-dd"), "endDate", date(started + i(c, "toDays") * DAY, "yyyy-MM-dd")));
			return ok("result", camps);
		case "/get_all_coupons":
			List<Map<String, Object>> offers = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : list("coupons"))
				offers.add(map("couponId", c.get("id"), "name", c.get("name"), "description", c.get("description"), "remainderCount", c.get("remainderCount"),
						"count", c.get("count"), "beginDate", date(started, "yyyy-MM-dd"), "endDate", date(started + i(c, "days") * DAY, "yyyy-MM-dd"),
						"points", c.get("points")));
			return page(ok(), "result", offers, p);
		}
		if (!PRIVATE.contains(path)) return null;
		if (u == null) return map("success", false, "message", "请先登录", "statusCode", "4001", "statusMessage", "请先登录");
		switch (path) {
		case "/get_user": return sr(true, map("email", u.email, "mobile", u.mobile, "realName", u.realName));
		case "/send_active_email":
			if (empty(p.get("email"))) return sr(false, "请输入邮箱");
			u.email = p.get("email");
			System.out.println("[backend] activation mail to " + u.email + " for " + u.mobile);
			return sr(true, "激活邮件已发送至" + u.email);
		case "/modify_mobile":
			String m = p.get("mobileNo");
			if (empty(m) || users.containsKey(m)) return sr(false, "该手机号已注册");
			if (!code(m, p.get("checkNo"))) return sr(false, "验证码错误");
			users.remove(u.mobile);
			u.mobile = m;
			users.put(m, u);
			return sr(true, "手机号已修改为" + m);
		case "/update_user":
			if (empty(p.get("realName"))) return sr(false, "请输入姓名");
			u.realName = p.get("realName");
			return sr(true, "修改成功");
		case "/modify_password":
			if (!u.password.equals(p.get("oldPassword"))) return sr(false, "原密码错误");
			if (empty(p.get("password")) || !p.get("password").equals(p.get("rePassword"))) return sr(false, "两次输入的密码不一致");
			u.password = p.get("password");
			tokens.values().removeIf(x -> x == u);
			return sr(true, "密码修改成功");
		case "/get_invite_no": return sr(true, u.inviteNo);
		case "/invite_success":
			int n = 0;
			for (String mob : (p.get("mobiles") == null ? "" : p.get("mobiles")).split(","))
				if (!mob.trim().isEmpty() && !users.containsKey(mob.trim()) && u.invited.add(mob.trim())) {
					n++;
					System.out.println("[backend] SMS to " + mob.trim() + ": " + u.realName + "邀请您注册，邀请码" + u.inviteNo);
				}
			return sr(true, "已向" + n + "位好友发送邀请");
		case "/get_history_address":
			List<Map<String, Object>> addr = new ArrayList<Map<String, Object>>();
			Set<String> seen = new HashSet<String>();
			List<Order> mine = mine(u);
			for (Order o : mine) {
				if (!empty(o.pickupAddress) && seen.add(o.pickupAddress)) addr.add(map("address", o.pickupAddress, "longX", o.px, "latY", o.py));
				if (!empty(o.unloadAddress) && seen.add(o.unloadAddress)) addr.add(map("address", o.unloadAddress, "longX", o.ux, "latY", o.uy));
			}
			return ok("result", addr.subList(0, Math.min(10, addr.size())));
		case "/request_order":
		case "/request_lease_car": return requestOrder(p, u);
		case "/view_order_detail":
			Order cur = p.containsKey("orderNo") ? order(u, p.get("orderNo")) : current(u);
			if (cur == null) return p.containsKey("orderNo") ? fail("1801", "订单不存在") : ok();
			return detail(cur);
		case "/list_orders":
			List<Integer> st = ints(p.get("search_INI_orderStatus"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Order o : mine(u)) if (st.isEmpty() || st.contains(o.status)) rows.add(fields(o));
			return page(ok(), "result", rows, p);
		case "/edit_passenger": {
			Order o = order(u, p.get("orderNo"));
			if (o == null) return fail("1801", "订单不存在");
			if (o.status > 3) return fail("1806", "订单当前状态不能修改乘车人");
			if (empty(p.get("passengerName")) || empty(p.get("passengerMobileNo"))) return fail(ERR, "请填写乘车人姓名和手机号");
			o.customerName = p.get("passengerName");
			o.customerMobile = p.get("passengerMobileNo");
			return ok("statusMessage", "乘车人已修改");
		}
		case "/get_rent_status": {
			Order o = p.containsKey("orderNo") ? order(u, p.get("orderNo")) : current(u);
			int rent = o == null || o.status > 4 ? 0 : o.status == 2 ? 1 : 2;
			return ok("rent", rent, "orderNo", o == null ? null : o.no, "orderStatus", o == null ? null : o.status);
		}
		case "/get_unsubscribe_prompt":
		case "/unsubscribe": {
			Order o = order(u, p.get("orderNo"));
			if (o == null) return fail("1801", "订单不存在");
			if (o.status > 3) return fail("1806", "订单当前状态不能取消");
			if (path.equals("/get_unsubscribe_prompt"))
				return ok("statusMessage", o.status == 3 ? "司机已出发前往上车地点，确定要取消订单吗？" : "确定要取消订单" + o.no + "吗？");
			setStatus(o, 6);
			return ok("statusMessage", "订单已取消" + (o.refund > 0 ? "，已退还余额" + o.refund + "元" : ""));
		}
		case "/select_pay_type": return selectPayType(p, u);
		case "/rate_driver": {
			Order o = order(u, p.get("orderNo"));
			if (o == null) return fail("1801", "订单不存在");
			if (o.status != 5 || o.rate != 0) return fail("1806", o.rate != 0 ? "订单已评价" : "订单未完成，不能评价");
			int rate = (int) num(p, "rate", 0);
			if (rate < 1 || rate > 5) return fail(ERR, "请选择评分");
			o.rate = rate;
			o.driverRate = (int) num(p, "driverRate", rate);
			o.carRate = (int) num(p, "carRate", rate);
			o.comment = p.get("comment");
			return ok("statusMessage", "评价成功，感谢您的反馈");
		}
		case "/get_enable_coupons": return enableCoupons(p, u);
		case "/get_my_coupons": return myCoupons(p, u);
		case "/get_coupons":
		case "/exchange_coupons": {
			Map<String, Object> c = offer(p.get("couponId"));
			if (c == null) return fail("1902", "优惠券不存在");
			boolean buy = path.equals("/exchange_coupons");
			int cost = i(c, "points");
			if (buy != cost > 0) return fail(ERR, buy ? "该优惠券可直接领取" : "该优惠券需用积分兑换");
			if (!buy && u.claimed.contains(s(c, "id"))) return fail(ERR, "您已领取过该优惠券");
			if (i(c, "remainderCount") <= 0) return fail(ERR, "优惠券已领完");
			if (u.points < cost) return fail(ERR, "积分不足");
			if (buy) points(u, -cost, "兑换" + c.get("name"));
			u.claimed.add(s(c, "id"));
			c.put("remainderCount", i(c, "remainderCount") - 1);
			issue(u, c, System.currentTimeMillis() + i(c, "days") * DAY);
			return ok("statusMessage", (buy ? "兑换成功：" : "领取成功：") + c.get("name"));
		}
		case "/transfer_coupon": {
			Item it = null;
			for (Item x : items) if (x.owner == u && x.no.equals(p.get("couponNo")) && status(x) == 1) it = x;
			if (it == null) return fail("1905", "该优惠券不能转让");
			User to = users.get(p.get("mobileNo"));
			if (to == null || to == u) return fail(ERR, to == null ? "该手机号未注册" : "不能转让给自己");
			it.status = 4;
			it.used = System.currentTimeMillis();
			it.receiver = to.realName;
			issue(to, it.offer, it.end);
			return ok("statusMessage", "已转让给" + to.realName);
		}
		case "/verify_member_card": {
			Map<String, Object> c = null;
			for (Map<String, Object> x : list("cards")) if (x.get("verifyCode").equals(p.get("verifyCode"))) c = x;
			if (c == null) return sr(false, "会员卡验证码无效");
			if (c.get("owner") != null) return sr(false, "该会员卡已被激活");
			c.put("owner", u.mobile);
			Card card = new Card();
			card.seed = c;
			card.active = System.currentTimeMillis();
			card.end = card.active + i(c, "days") * DAY;
			u.cards.add(card);
			return sr(true, "会员卡" + c.get("name") + "激活成功");
		}
		case "/list_customer_card":
			List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
			for (Card c : u.cards)
				cards.add(map("name", c.seed.get("name"), "discount", c.seed.get("discount"), "valid", c.end > System.currentTimeMillis(),
						"verifyCode", c.seed.get("verifyCode"), "activeTime", date(c.active, "yyyy-MM-dd HH:mm:ss"), "endTime", date(c.end, "yyyy-MM-dd HH:mm:ss"),
						"memberCard_description", c.seed.get("description"), "memberCard_imageUrl", c.seed.get("imageUrl"),
						"memberCard_useInstruction", c.seed.get("useInstruction")));
			return sr(true, cards);
		case "/get_balance": return ok("statusMessage", "您的账户余额为" + u.balance + "元");
		case "/get_points_log": return page(ok("points", u.points), "result", u.log, p);
		}
		return null;
	}

	// ---- accounts

	Sess newSession() {
		Sess s = new Sess();
		s.id = hex(32);
		sessions.put(s.id, s);
		return s;
	}

	User addUser(String mobile, String password, String realName) {
		User u = new User();
		u.mobile = mobile;
		u.password = password;
		u.realName = realName;
		u.inviteNo = String.valueOf(800001 + users.size());
		users.put(mobile, u);
		return u;
	}

	byte[] apk;

	void publishUpdate(boolean force) {
		Map<String, Object> app = (Map<String, Object>) seed.get("app");
		app.put("versionCode", i(app, "versionCode") + 100);
		app.put("forceUpdate", force);
		app.put("versionInfo", "新版本：修正已知问题");
		app.put("appUrl", "http://127.0.0.1:" + port + "/download/update.apk");
		apk = new byte[20000];
		rnd.nextBytes(apk);
	}

	Object login(Map<String, String> p, Sess s, List<String> setCookies) {
		String captcha = s.captcha;
		s.captcha = null;
		if (captcha == null || !captcha.equalsIgnoreCase(p.get("j_captcha_response"))) return sr(false, "验证码错误");
		User u = users.get(p.get("j_username"));
		if (u == null || !u.password.equals(p.get("j_password"))) return sr(false, "用户名或密码错误");
		s.user = u;
		if ("true".equals(p.get("_spring_security_remember_me"))) {
			String t = hex(40);
			tokens.put(t, u);
			setCookies.add(BackendServer.REMEMBER_ME + "=" + t + "; Path=/; Max-Age=1209600");
		}
		return sr(true, map("sessionId", s.id, "realName", u.realName));
	}

	Object sms(String mobile, boolean mustExist) {
		if (empty(mobile)) return sr(false, "请输入手机号");
		if (users.containsKey(mobile) != mustExist) return sr(false, mustExist ? "该手机号未注册" : "该手机号已注册");
		String c = String.format("%04d", rnd.nextInt(10000));
		smsCodes.put(mobile, c);
		System.out.println("[backend] SMS to " + mobile + ": 【租车】您的验证码是" + c);
		return sr(true, "验证码已发送至" + mobile);
	}

	boolean code(String mobile, String code) {
		if (code == null || !code.equals(smsCodes.get(mobile))) return false;
		smsCodes.remove(mobile);
		return true;
	}

	Object regist(Map<String, String> p) {
		String m = p.get("mobile");
		if (empty(m) || users.containsKey(m)) return sr(false, "该手机号已注册");
		if (empty(p.get("password")) || !p.get("password").equals(p.get("rePassword"))) return sr(false, "两次输入的密码不一致");
		if (!code(m, p.get("registCode"))) return sr(false, "验证码错误");
		addUser(m, p.get("password"), p.get("realName"));
		for (User x : users.values()) if (x.invited.remove(m)) points(x, 50, "邀请好友" + m + "注册");
		return sr(true, "注册成功");
	}

	Object resetPassword(Map<String, String> p) {
		User u = users.get(p.get("mobileNo"));
		if (u == null) return sr(false, "该手机号未注册");
		if (empty(p.get("password")) || !p.get("password").equals(p.get("rePassword"))) return sr(false, "两次输入的密码不一致");
		if (!code(u.mobile, p.get("checkSign"))) return sr(false, "验证码错误");
		u.password = p.get("password");
		tokens.values().removeIf(x -> x == u);
		return sr(true, "密码已重置，请重新登录");
	}

	void points(User u, int n, String why) {
		u.points += n;
		u.log.add(0, map("description", why, "points", n, "time", date(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
	}

	// ---- booking

	Object directions(Map<String, String> p) {
		try {
			// Only "latitude,longitude" pairs are read here (the second number is passed to dist
			// as x, the first as y); the Google Directions API also accepts place names and
			// addresses, which here fail to parse and end in the INVALID_REQUEST branch.
			String[] a = p.get("origin").split(","), b = p.get("destination").split(",");
			// Unlike the Google Directions API, which follows real roads, the distance is the
			// great-circle distance times 1.3, so points 10 km apart give 13000 m.
			long m = Math.round(1.3 * dist(Double.parseDouble(a[1]), Double.parseDouble(a[0]), Double.parseDouble(b[1]), Double.parseDouble(b[0])));
			// The duration assumes a constant 30 km/h (about 8.33 m/s), where the real service
			// times the actual route: 13000 m gives 1560 s, shown rounded up as 26 分钟.
			long sec = Math.round(m / (30 / 3.6));
			Map<String, Object> leg = map("distance", map("value", m, "text", String.format(Locale.US, "%.1f 公里", m / 1000.0)),
					"duration", map("value", sec, "text", (sec + 59) / 60 + " 分钟"));
			// The reply holds one route with one leg carrying only distance and duration, without
			// the steps, polylines and other fields the real service returns.
			return map("status", "OK", "routes", Collections.singletonList(map("legs", Collections.singletonList(leg))));
		} catch (RuntimeException e) {
			// Any missing or unparseable origin or destination gives INVALID_REQUEST with no
			// routes; the real service answers addresses it cannot find with NOT_FOUND instead.
			return map("status", "INVALID_REQUEST", "routes", new ArrayList<Object>());
		}
	}

	/** Error reply when the trip may not be booked, else null. */
	Map<String, Object> checkTrip(long pickupTime, double px, double py, double ux, double uy, String preferCode) {
		long when = pickupTime > 0 ? pickupTime : System.currentTimeMillis();
		String[] hours = s(seed, "serviceTime").split("-");
		String hm = date(when, "HH:mm");
		if (hm.compareTo(hours[0]) < 0 || hm.compareTo(hours[1]) >= 0) return fail("1813", "乘车时间不在服务时间" + s(seed, "serviceTime") + "内");
		int adv = i(seed, "advanceInterval");
		if (pickupTime > 0 && pickupTime < System.currentTimeMillis() + (adv - 60) * 1000L) return fail("1814", "请至少提前" + adv / 60 + "分钟预约");
		if (!inRange(px, py, 0)) return fail(ERR, "出发地不在服务范围内");
		if (!inRange(ux, uy, 1)) return fail(ERR, "目的地不在服务范围内");
		if (!empty(preferCode) && campaign(preferCode) == null) return fail(ERR, "优惠码无效或已过期");
		return null;
	}

	boolean inRange(double x, double y, int type) {
		for (Map<String, Object> r : list("ranges"))
			if ((i(r, "type") == type || i(r, "type") >= 3) && x >= d(r, "leftBottomX") && x <= d(r, "rightTopX") && y >= d(r, "leftBottomY") && y <= d(r, "rightTopY"))
				return true;
		return false;
	}

	/** {price, price before the prefer-code discount, night fee}. A product's price covers its includedKm. */
	int[] price(Map<String, Object> g, long km, long pickupTime, String preferCode, Map<String, Object> product) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(pickupTime > 0 ? pickupTime : System.currentTimeMillis());
		int h = c.get(Calendar.HOUR_OF_DAY);
		int night = h >= 23 || h < 5 ? i(g, "night") : 0;
		int orig = night + (int) Math.round(product != null ? i(product, "price") + d(g, "perKm") * Math.max(0, km - i(product, "includedKm"))
				: i(g, "base") + d(g, "perKm") * km);
		Map<String, Object> camp = campaign(preferCode);
		return new int[] {camp == null ? orig : (int) Math.round(orig * d(camp, "discount")), orig, night};
	}

	Map<String, Object> campaign(String code) {
		if (!empty(code))
			for (Map<String, Object> c : list("campaigns")) if (code.equalsIgnoreCase(s(c, "preferCode")) && phase(c) == 0) return c;
		return null;
	}

	/** 0 running, 1 over, 2 not yet begun. */
	int phase(Map<String, Object> c) {
		long now = System.currentTimeMillis();
		return now < started + i(c, "fromDays") * DAY ? 2 : now > started + i(c, "toDays") * DAY ? 1 : 0;
	}

	Map<String, Object> flight(String no) {
		for (Map<String, Object> f : list("flights")) if (s(f, "flightNo").equalsIgnoreCase(no == null ? "" : no.trim())) return f;
		return null;
	}

	boolean atAirport(double x, double y) {
		for (Map<String, Object> a : list("airports")) if (dist(d(a, "longX"), d(a, "latY"), x, y) < 100) return true;
		return false;
	}

	Map<String, Object> grade(long id) {
		for (Map<String, Object> g : list("grades")) if (i(g, "id") == id) return g;
		return null;
	}

	boolean busy(Map<String, Object> car) {
		for (Order o : orders.values()) if (o.car == car && o.status <= 4) return true;
		return false;
	}

	Map<String, Object> freeCar(Object gradeId, double x, double y) {
		Map<String, Object> best = null;
		for (Map<String, Object> c : list("cars"))
			if (c.get("gradeId").equals(gradeId) && !busy(c)
					&& (best == null || dist(d(c, "longX"), d(c, "latY"), x, y) < dist(d(best, "longX"), d(best, "latY"), x, y))) best = c;
		return best;
	}

	long begin(Map<String, Object> prod) { return started + i(prod, "fromHours") * HOUR; }

	long end(Map<String, Object> prod) { return begin(prod) + i(prod, "hours") * HOUR; }

	/** The product of this grade serving an airport trip of this type at this time and place. */
	Map<String, Object> product(int type, Object gradeId, long when, double px, double py, double ux, double uy) {
		for (Map<String, Object> pr : list("products"))
			if (pr.get("gradeId").equals(gradeId) && when >= begin(pr) && when <= end(pr)
					&& (type == 1 && pr.get("pickupAddress") != null && dist(d(pr, "pickupLongX"), d(pr, "pickupLatY"), px, py) < 3000
							|| type == 2 && pr.get("dischargeAddress") != null && dist(d(pr, "dischargeLongX"), d(pr, "dischargeLatY"), ux, uy) < 3000))
				return pr;
		return null;
	}

	Map<String, Object> productById(long id) {
		for (Map<String, Object> pr : list("products")) if (i(pr, "id") == id) return pr;
		return null;
	}

	Object listCarGrade(Map<String, String> p, User u) {
		long t = num(p, "pickupTime", 0), when = t > 0 ? t : System.currentTimeMillis(), km = num(p, "mileage", 0);
		double px = dbl(p, "pickupLongX"), py = dbl(p, "pickupLatY"), ux = dbl(p, "dischargeLongX"), uy = dbl(p, "dischargeLatY");
		String pc = p.get("preferCode");
		Map<String, Object> err = checkTrip(t, px, py, ux, uy, pc);
		if (err != null) return err;
		int type = (int) num(p, "productType", 0);
		// An unknown flight passes once its airport is set by hand (SetupFlightInfoActivity): the pick-up point is then that airport.
		if (type == 1 && !empty(p.get("flightNo")) && flight(p.get("flightNo")) == null && !atAirport(px, py))
			return fail("1417", "航班" + p.get("flightNo") + "不存在");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : list("grades")) {
			Map<String, Object> prod = type == 0 ? null : product(type, g.get("id"), when, px, py, ux, uy);
			int[] pr = price(g, km, t, pc, prod);
			int n = u == null ? 0 : usable(u, pr[0]).size();
			rows.add(map("id", g.get("id"), "grade", g.get("grade"), "price", pr[0], "originalPrice", pr[1], "productId", prod == null ? null : prod.get("id"),
					"image", g.get("image"), "description", g.get("description"), "couponInfo", n > 0 ? "您有" + n + "张优惠券可用" : "",
					"pickupTime", when, "available", freeCar(g.get("id"), px, py) != null, "noCouponAlert", n > 0 ? null : "您暂无可用于本次行程的优惠券"));
		}
		return ok("carGrades", rows, "passengerName", u == null ? null : u.realName, "passengerMobile", u == null ? null : u.mobile);
	}

	Object calcPrice(Map<String, String> p, User u) {
		Map<String, Object> g = grade(num(p, "carGradeId", -1));
		if (g == null) return fail(ERR, "车型不存在");
		long t = num(p, "pickupTime", 0), when = t > 0 ? t : System.currentTimeMillis();
		Map<String, Object> prod = productById(num(p, "productId", -1));
		if (prod != null && (when < begin(prod) || when > end(prod))) return fail(ERR, "乘车时间不在产品服务时间内");
		int price = price(g, num(p, "mileage", 0), t, p.get("preferCode"), prod)[0];
		boolean none = u == null || usable(u, price).isEmpty();
		return ok("price", price, "noCouponAlert", none ? "您暂无可用于本次行程的优惠券" : null);
	}

	Object selectLeaseCar(Map<String, String> p) {
		long t = num(p, "pickupTime", 0);
		double px = dbl(p, "pickupLongX"), py = dbl(p, "pickupLatY");
		Map<String, Object> err = checkTrip(t, px, py, dbl(p, "dischargeLongX"), dbl(p, "dischargeLatY"), null);
		if (err != null) return err;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : list("grades"))
			if (freeCar(g.get("id"), px, py) != null)
				rows.add(map("carGradeId", g.get("id"), "grade", g.get("grade"), "price", price(g, num(p, "mileage", 0), t, null, null)[0],
						"image", g.get("image"), "description", g.get("description")));
		return ok("result", rows);
	}

	Object products(Map<String, String> p, User u) {
		long t;
		try {
			t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("search_LEC_pickupTime")).getTime();
		} catch (ParseException | RuntimeException e) {
			t = System.currentTimeMillis();
		}
		String at = p.get("search_LIKES_pickupAddress"), gradeName = p.get("search_LIKES_carGrade");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> pr : list("products")) {
			Map<String, Object> g = grade(i(pr, "gradeId"));
			if (t < begin(pr) || t > end(pr) || !empty(at) && !s(pr, "address").contains(at) || !empty(gradeName) && !s(g, "grade").contains(gradeName)) continue;
			Map<String, Object> row = map("id", pr.get("id"), "gradeId", pr.get("gradeId"), "price", pr.get("price"), "carGrade", g.get("grade"),
					"gradeDesc", g.get("description"), "name", pr.get("name"), "address", pr.get("address"), "productName", pr.get("productName"),
					"productImageUrl", pr.get("productImageUrl"), "beginTime", begin(pr), "endTime", end(pr), "isTop", pr.get("isTop"),
					"customerName", u == null ? null : u.realName, "customerMobile", u == null ? null : u.mobile);
			for (String k : new String[] {"pickupAddress", "pickupLongX", "pickupLatY", "dischargeAddress", "dischargeLongX", "dischargeLatY"}) row.put(k, pr.get(k));
			rows.add(row);
		}
		rows.sort(Comparator.comparingInt(r -> -i(r, "isTop")));
		return page(ok(), "products", rows, p);
	}

	Object requestOrder(Map<String, String> p, User u) {
		Map<String, Object> g = grade(num(p, "carGradeId", -1));
		if (g == null) return fail(ERR, "车型不存在");
		Order o = new Order();
		o.pickupTime = Math.max(0, num(p, "pickupTime", 0));
		o.px = dbl(p, "pickupX");
		o.py = dbl(p, "pickupY");
		o.ux = dbl(p, "unloadX");
		o.uy = dbl(p, "unloadY");
		o.preferCode = empty(p.get("preferCode")) ? null : p.get("preferCode");
		Map<String, Object> err = checkTrip(o.pickupTime, o.px, o.py, o.ux, o.uy, o.preferCode);
		if (err != null) return err;
		o.car = freeCar(g.get("id"), o.px, o.py);
		if (o.car == null) return fail("1002", "附近暂无可用车辆，请稍后再试");
		o.mileage = (int) num(p, "mileage", 0);
		int[] pr = price(g, o.mileage, o.pickupTime, o.preferCode, productById(num(p, "productId", -1)));
		Item it = null;
		if (!empty(p.get("couponItemId"))) {
			for (Item x : usable(u, pr[0])) if (String.valueOf(x.id).equals(p.get("couponItemId"))) it = x;
			if (it == null) return fail("1902", "优惠券不可用");
		}
		o.no = date(System.currentTimeMillis(), "yyyyMMddHHmmss") + String.format("%03d", ++seq % 1000);
		o.user = u;
		o.grade = g;
		o.price = pr[0];
		o.night = pr[2];
		o.minutes = (int) num(p, "dischargeMinute", 0);
		o.productType = (int) num(p, "productType", 0);
		o.flightNo = p.get("flightNo");
		o.pickupAddress = p.get("pickupAddress");
		o.unloadAddress = p.get("unloadAddress");
		o.customerName = empty(p.get("passengerName")) ? u.realName : p.get("passengerName");
		o.customerMobile = empty(p.get("passengerMobile")) ? u.mobile : p.get("passengerMobile");
		o.orderTime = System.currentTimeMillis();
		if (it != null) use(it, o);
		orders.put(o.no, o);
		int pay = payable(o, 0);
		return ok("orderNo", o.no, "price", pay, "balance", u.balance, "payInfo", "订单金额" + pay + "元，账户余额" + u.balance + "元");
	}

	List<Order> mine(User u) {
		List<Order> l = new ArrayList<Order>();
		for (Order o : orders.values()) if (o.user == u) l.add(0, o);
		return l;
	}

	Order order(User u, String no) {
		Order o = orders.get(no);
		return o != null && o.user == u ? o : null;
	}

	Order current(User u) {
		for (Order o : mine(u)) if (o.status <= 4) return o;
		return null;
	}

	void setStatus(Order o, int st) {
		o.status = st;
		if (st == 5) {
			o.unloadTime = System.currentTimeMillis();
			if (o.payType == null) o.payType = 0;
			if (o.payType == 0) o.isPay = 1;
			o.points = payable(o, o.payType);
			points(o.user, o.points, "完成订单" + o.no);
		} else if (st > 5) {
			if (o.bal > 0) {
				o.refund = o.bal;
				o.user.balance += o.bal;
			}
			if (o.bal > 0 || o.isPay == 1) o.isPay = 2;
			if (o.coupon != null) {
				o.coupon.status = 1;
				o.coupon.orderNo = null;
				o.coupon = null;
			}
		}
	}

	void markPaid(Order o) {
		o.isPay = 1;
		if (o.payType == null) o.payType = 1;
	}

	Card bestCard(User u) {
		Card best = null;
		for (Card c : u.cards) if (c.end > System.currentTimeMillis() && (best == null || d(c.seed, "discount") < d(best.seed, "discount"))) best = c;
		return best;
	}

	int cardPrice(Order o) {
		Card c = bestCard(o.user);
		return c == null ? o.price : (int) Math.round(o.price * d(c.seed, "discount"));
	}

	int payable(Order o, int payType) {
		return Math.max(0, (payType == 1 ? cardPrice(o) : o.price) - (o.coupon == null ? 0 : i(o.coupon.offer, "value")));
	}

	Map<String, Object> detail(Order o) {
		Map<String, Object> m = ok();
		m.putAll(fields(o));
		return m;
	}

	Map<String, Object> fields(Order o) {
		Map<String, Object> c = o.car;
		double sum = d(c, "rate");
		int n = 1;
		for (Order x : orders.values()) if (x.car == c && x.rate > 0) { sum += x.driverRate; n++; }
		Card card = bestCard(o.user);
		int pay = payable(o, o.payType == null ? 0 : o.payType);
		return map("orderNo", o.no, "orderStatus", o.status, "rate", o.rate, "driverRate", o.driverRate, "carRate", o.carRate, "comment", o.comment,
				"isPay", o.isPay, "payType", o.payType, "paymentAmount", pay, "accountBalance", o.user.balance, "balance", o.bal, "refundBalance", o.refund,
				"plusTimePrice", 0, "nightServicePrice", o.night, "points", o.points, "price", o.price, "distance", o.mileage,
				"payInfo", "应付" + pay + "元" + (o.bal > 0 ? "，余额已付" + o.bal + "元" : ""),
				"couponsName", o.coupon == null ? null : o.coupon.offer.get("name"), "preferCode", o.preferCode,
				"licenseNo", c.get("licenseNo"), "carModel", c.get("carModel"), "driverNo", c.get("driverNo"), "driverName", c.get("driverName"),
				"driverMobileNo", c.get("driverMobileNo"), "driverAverageRate", String.format(Locale.US, "%.1f", sum / n),
				"customerName", o.customerName, "customerMobile", o.customerMobile, "pickupAddress", o.pickupAddress, "unloadAddress", o.unloadAddress,
				"orderTime", String.valueOf(o.orderTime), "pickupTime", String.valueOf(o.pickupTime), "unloadTime", o.unloadTime == 0 ? null : String.valueOf(o.unloadTime),
				"pickupX", o.px, "pickupY", o.py, "unloadX", o.ux, "unloadY", o.uy, "carX", d(c, "longX"), "carY", d(c, "latY"), "cardPrice", cardPrice(o),
				"cardSalesMessage", card == null ? null : card.seed.get("name") + "会员：" + card.seed.get("description"),
				"favoreMessage", o.coupon == null ? null : "已使用优惠券《" + o.coupon.offer.get("name") + "》抵扣" + o.coupon.offer.get("value") + "元");
	}

	Object selectPayType(Map<String, String> p, User u) {
		Order o = order(u, p.get("orderNo"));
		if (o == null) return fail("1801", "订单不存在");
		if (o.status > 5 || o.isPay != 0) return fail("1805", "订单当前不能支付");
		int type = (int) num(p, "payType", 0);
		int base = type == 1 ? cardPrice(o) : o.price;
		Item it = o.coupon;
		if (!empty(p.get("couponId")) && it == null) {
			for (Item x : items) if (x.owner == u && status(x) == 1 && s(x.offer, "id").equals(p.get("couponId"))) it = x;
			if (it == null) return fail("1902", "优惠券不可用");
			if (base < i(it.offer, "minPrice")) return fail("1905", "订单金额不满足优惠券使用条件");
		}
		int pay = Math.max(0, base - (it == null ? 0 : i(it.offer, "value"))), self = (int) num(p, "selfAccountPay", 0);
		if (self < 0 || self > u.balance || self > pay) return fail("1805", "余额支付金额超出可用范围");
		if (it != null && o.coupon == null) use(it, o);
		o.payType = type;
		o.invoice = "true".equals(p.get("hasInvoice"));
		o.bal = self;
		u.balance -= self;
		if (self == pay) o.isPay = 1;
		if (type == 1 && o.isPay == 0)
			return ok("payUrl", "http://127.0.0.1:" + port + "/pay?orderNo=" + o.no + "&amount=" + (pay - self), "payTimeAlert", "请在30分钟内完成在线支付，超时订单将自动取消");
		return ok("statusMessage", o.isPay == 1 ? "支付成功" : "请在乘车后向司机支付现金" + (pay - self) + "元");
	}

	// ---- coupons

	int status(Item it) {
		return it.status == 1 && it.end < System.currentTimeMillis() ? 3 : it.status;
	}

	List<Item> usable(User u, int price) {
		List<Item> l = new ArrayList<Item>();
		for (Item it : items) if (it.owner == u && status(it) == 1 && price >= i(it.offer, "minPrice")) l.add(it);
		return l;
	}

	Map<String, Object> offer(String id) {
		for (Map<String, Object> c : list("coupons")) if (s(c, "id").equals(id)) return c;
		return null;
	}

	void issue(User u, Map<String, Object> offer, long end) {
		Item it = new Item();
		it.id = items.size() + 1;
		it.no = String.format("C%08d", 10000000 + it.id);
		it.offer = offer;
		it.owner = u;
		it.got = System.currentTimeMillis();
		it.end = end;
		items.add(it);
	}

	void use(Item it, Order o) {
		it.status = 2;
		it.used = System.currentTimeMillis();
		it.orderNo = o.no;
		o.coupon = it;
	}

	Object enableCoupons(Map<String, String> p, User u) {
		int price = (int) num(p, "price", 0);
		if (p.containsKey("orderNo")) {
			Order o = order(u, p.get("orderNo"));
			if (o == null) return fail("1801", "订单不存在");
			if (o.coupon != null) return ok("result", new ArrayList<Object>());
			price = num(p, "payType", 0) == 1 ? cardPrice(o) : o.price;
		}
		Map<Map<String, Object>, List<Item>> groups = new LinkedHashMap<Map<String, Object>, List<Item>>();
		for (Item it : items)
			if (it.owner == u && status(it) == 1) {
				if (!groups.containsKey(it.offer)) groups.put(it.offer, new ArrayList<Item>());
				groups.get(it.offer).add(it);
			}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Map<String, Object>, List<Item>> e : groups.entrySet()) {
			Map<String, Object> c = e.getKey();
			List<Map<String, Object>> its = new ArrayList<Map<String, Object>>();
			for (Item it : e.getValue())
				its.add(map("couponItemId", it.id, "beginTime", date(it.got, "yyyy-MM-dd HH:mm"), "endTime", date(it.end, "yyyy-MM-dd HH:mm")));
			boolean fits = price >= i(c, "minPrice");
			rows.add(map("couponId", s(c, "id"), "name", c.get("name"), "couponCount", its.size(), "fee", Math.max(0, price - i(c, "value")), "status", fits,
					"notEnoughFilter", fits ? null : "订单金额满" + c.get("minPrice") + "元", "beginDate", date(e.getValue().get(0).got, "yyyy-MM-dd"),
					"endDate", date(e.getValue().get(0).end, "yyyy-MM-dd"), "couponItems", its, "chosenCouponItem", fits ? its.get(0) : null));
		}
		return ok("result", rows);
	}

	Object myCoupons(Map<String, String> p, User u) {
		List<Integer> st = ints(empty(p.get("search_EQI_status")) ? p.get("search_INI_status") : p.get("search_EQI_status"));
		List<Item> l = new ArrayList<Item>();
		for (Item it : items) if (it.owner == u && (st.isEmpty() || st.contains(status(it)))) l.add(it);
		String by = p.get("page_orderBy") == null ? "" : p.get("page_orderBy");
		l.sort(Comparator.comparingLong((Item it) -> by.startsWith("getTime") ? it.got : by.startsWith("useTime") ? it.used : it.end).reversed());
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Item it : l)
			rows.add(map("couponStatus", status(it), "logoUrl", it.offer.get("logoUrl"), "name", it.offer.get("name"), "description", it.offer.get("description"),
					"beginDate", date(it.got, "yyyy-MM-dd"), "endDate", date(it.end, "yyyy-MM-dd"), "useDate", it.used == 0 ? null : date(it.used, "yyyy-MM-dd HH:mm"),
					"useDesc", it.offer.get("useDesc"), "receiverName", it.receiver, "orderNo", it.orderNo, "couponNo", it.no, "couponItemId", it.id));
		return page(ok(), "result", rows, p);
	}

	// ---- helpers

	List<Map<String, Object>> list(String key) { return (List<Map<String, Object>>) seed.get(key); }

	static Object java(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Iterator<String> k = ((JSONObject) o).keys(); k.hasNext();) {
				String key = k.next();
				m.put(key, java(((JSONObject) o).get(key)));
			}
			return m;
		}
		if (o instanceof JSONArray) {
			List<Object> l = new ArrayList<Object>();
			for (int n = 0; n < ((JSONArray) o).length(); n++) l.add(java(((JSONArray) o).get(n)));
			return l;
		}
		return o;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int n = 0; n < kv.length; n += 2) m.put((String) kv[n], kv[n + 1]);
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("statusCode", "0000", "statusMessage", "操作成功");
		m.putAll(map(kv));
		return m;
	}

	static Map<String, Object> fail(String code, String msg) { return map("statusCode", code, "statusMessage", msg); }

	static Map<String, Object> sr(boolean success, Object message) { return map("success", success, "message", message); }

	static Map<String, Object> page(Map<String, Object> reply, String key, List<?> all, Map<String, String> p) {
		int size = Math.max(1, (int) num(p, "page_pageSize", 10)), from = Math.min(all.size(), Math.max(0, (int) (num(p, "page_pageNo", 1) - 1) * size));
		reply.put("totalPage", (all.size() + size - 1) / size);
		reply.put(key, new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))));
		return reply;
	}

	static List<Integer> ints(String csv) {
		List<Integer> l = new ArrayList<Integer>();
		if (!empty(csv)) for (String v : csv.split(",")) l.add(Integer.valueOf(v.trim()));
		return l;
	}

	static String s(Map<String, ?> m, String k) { return m.get(k) == null ? null : m.get(k).toString(); }

	static int i(Map<String, ?> m, String k) { return ((Number) m.get(k)).intValue(); }

	static double d(Map<String, ?> m, String k) { return ((Number) m.get(k)).doubleValue(); }

	static long num(Map<String, String> p, String k, long def) {
		try {
			return Long.parseLong(p.get(k).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static double dbl(Map<String, String> p, String k) {
		try {
			return Double.parseDouble(p.get(k));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static boolean empty(String v) { return v == null || v.isEmpty() || "null".equals(v); }

	static String date(long t, String f) { return new SimpleDateFormat(f).format(new Date(t)); }

	/** Great-circle distance in metres between two points given as longitude, latitude. */
	static double dist(double x1, double y1, double x2, double y2) {
		double a = Math.pow(Math.sin(Math.toRadians(y2 - y1) / 2), 2)
				+ Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(a));
	}

	String hex(int n) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n) b.append(Integer.toHexString(rnd.nextInt(16)).toUpperCase());
		return b.toString();
	}
}
