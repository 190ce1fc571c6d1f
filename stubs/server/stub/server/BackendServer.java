// Stand-in for the company's HTTP backend: an in-process com.sun.net.httpserver server on 127.0.0.1 that serves
// the app's endpoint paths from in-memory state (Api) seeded by /backend-seed.json; started by tests or by main.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

	public static final String REMEMBER_ME = "SPRING_SECURITY_REMEMBER_ME_COOKIE";
	private static HttpServer http;
	private static Api api;

	/** Starts a fresh server (new state from the seed file) on 127.0.0.1:port, stopping a running one. */
	public static synchronized void start(int port) throws IOException {
		stop();
		api = new Api(port);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		System.getProperties().put("stub.server.http", http);
		http.createContext("/", BackendServer::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public static synchronized void stop() {
		// Robolectric may load this class in more than one sandbox: the running server is kept where all of them see it.
		Object running = System.getProperties().remove("stub.server.http");
		if (running != null)
			((HttpServer) running).stop(0);
		http = null;
	}

	/** Last SMS code sent to this mobile number (null if none). */
	public static String lastSmsCode(String mobile) {
		synchronized (api) { return api.smsCodes.get(mobile); }
	}

	/** Code of the captcha image served last. */
	public static String lastCaptcha() {
		synchronized (api) { return api.lastCaptcha; }
	}

	/** Moves an order to a state 2-8 (3 dispatched, 4 passenger on board, 5 completed, 6-8 ended early). */
	public static void setOrderStatus(String orderNo, int status) {
		synchronized (api) { api.setStatus(api.orders.get(orderNo), status); }
	}

	/** Moves the car serving an order. */
	public static void setCarPosition(String orderNo, double longX, double latY) {
		synchronized (api) {
			Map<String, Object> car = api.orders.get(orderNo).car;
			car.put("longX", longX);
			car.put("latY", latY);
		}
	}

	/** Marks an order paid, as the online payment gateway would after a successful payment. */
	public static void markPaid(String orderNo) {
		synchronized (api) { api.markPaid(api.orders.get(orderNo)); }
	}

	/** The order as viewOrderDetail replies it (null if unknown). */
	public static Map<String, Object> order(String orderNo) {
		synchronized (api) {
			Api.Order o = api.orders.get(orderNo);
			return o == null ? null : api.detail(o);
		}
	}

	/** Order number of the user's newest order still in states 2-4 (null if none). */
	public static String currentOrderNo(String mobile) {
		synchronized (api) {
			Api.Order o = api.current(api.users.get(mobile));
			return o == null ? null : o.no;
		}
	}

	/** Mobile number of the user logged in on this session id (the login reply's sessionId), or null. */
	public static String mobileOfSession(String sessionId) {
		synchronized (api) {
			Api.Sess s = api.sessions.get(sessionId);
			return s == null || s.user == null ? null : s.user.mobile;
		}
	}

	/** Publishes a newer app version (force: the old one may no longer be used); returns its package bytes. */
	public static byte[] publishUpdate(boolean force) {
		synchronized (api) {
			api.publishUpdate(force);
			return api.apk;
		}
	}

	/** Crash reports received, oldest first. */
	public static List<String> crashReports() {
		synchronized (api) { return new ArrayList<String>(api.crashes); }
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("backend stand-in on http://127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod())) parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			Map<String, String> cookies = new HashMap<String, String>();
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
				for (String c : h.split(";")) {
					int i = c.indexOf('=');
					if (i > 0) cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
				}
			List<String> setCookies = new ArrayList<String>();
			Object reply;
			synchronized (api) {
				Api.Sess s = api.sessions.get(cookies.get("JSESSIONID"));
				if (s == null) {
					s = api.newSession();
					setCookies.add("JSESSIONID=" + s.id + "; Path=/");
				}
				if (s.user == null && cookies.containsKey(REMEMBER_ME)) s.user = api.tokens.get(cookies.get(REMEMBER_ME));
				reply = api.call(ex.getRequestURI().getPath(), p, s, cookies.get(REMEMBER_ME), setCookies);
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body;
			String type;
			if (reply instanceof byte[]) {
				body = (byte[]) reply;
				type = "image/png";
			} else if (reply instanceof String) {
				body = ((String) reply).getBytes(StandardCharsets.UTF_8);
				type = "text/html;charset=UTF-8";
			} else {
				StringBuilder b = new StringBuilder();
				json(b, reply);
				body = b.toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json;charset=UTF-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			for (String c : setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Writes JSON; doubles always keep a decimal point so the app decodes them as Double. */
	static void json(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (e.getValue() == null) continue;
				b.append(sep);
				json(b, e.getKey().toString());
				b.append(':');
				json(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			String sep = "";
			for (Object o : (Collection<?>) v) {
				b.append(sep);
				json(b, o);
				sep = ",";
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else {
			b.append(v);
		}
	}

	private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

	/** Grey-scale PNG of the digits, 4 pixels per font dot, with some noise. */
	static byte[] png(String code, java.util.Random rnd) {
		int w = code.length() * 16 + 8, h = 28;
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) raw[y * (w + 1) + 1 + x] = (byte) (rnd.nextInt(12) == 0 ? 160 : 240);
		for (int i = 0; i < code.length(); i++) {
			String g = DIGITS[code.charAt(i) - '0'];
			int ox = 4 + i * 16 + 2, oy = 4 + rnd.nextInt(3) - 1;
			for (int d = 0; d < 15; d++)
				if (g.charAt(d) == '1')
					for (int y = 0; y < 4; y++)
						for (int x = 0; x < 4; x++) raw[(oy + d / 3 * 4 + y) * (w + 1) + 1 + ox + d % 3 * 4 + x] = 20;
		}
		return png(raw, w, h, 0);
	}

	/** 48x48 placeholder: one solid disc on white, its colour taken from the name. */
	static byte[] placeholder(String name) {
		int n = 48, rgb = java.awt.Color.HSBtoRGB(Math.floorMod(name.hashCode() * 37, 360) / 360f, 0.6f, 0.75f);
		byte[] raw = new byte[(n * 3 + 1) * n];
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				boolean in = (x - 23.5) * (x - 23.5) + (y - 23.5) * (y - 23.5) < 22 * 22;
				for (int c = 0; c < 3; c++) raw[y * (n * 3 + 1) + 1 + x * 3 + c] = (byte) (in ? rgb >> (16 - 8 * c) : 255);
			}
		return png(raw, n, n, 2);
	}

	/** PNG of raw rows (each led by filter byte 0), 8 bits per sample, colour type 0 (grey) or 2 (RGB). */
	private static byte[] png(byte[] raw, int w, int h, int colourType) {
		Deflater def = new Deflater();
		def.setInput(raw);
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished()) z.write(buf, 0, def.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, 0, (byte) h, 8, (byte) colourType, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.writeBytes(new byte[] {(byte) (n >>> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(t);
		out.writeBytes(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] {(byte) (c >>> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
