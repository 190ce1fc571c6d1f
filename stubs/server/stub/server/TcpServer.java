// Stand-in for the company's TCP push server (the side that commands cars and drivers): on 127.0.0.1 it reads and
// writes the app's frames (2-byte length incl. itself, 2-byte command, 4-char status, 4-byte seqNo, 32-byte session id,
// body), answers CONNECT and PULSE ("4001" when the session is not logged in at BackendServer), and moves an order a
// step on each advance(orderNo) (or an order number typed on the console of main): dispatch, car position, arrival,
// passenger loaded, car position, unloaded, pushing each to the order owner's links and updating BackendServer
// (main also starts BackendServer in the same process).
package stub.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpServer {
	static final int CONNECT = 0x0101, PULSE = 0x0102, ROUTE = 0x8201, DISPATCH = 0x8202, RIDE = 0x8203, LOAD = 0x8204, UNLOAD = 0x8205;
	private static final String[] STEPS = {"dispatch", "position", "arrival", "loaded", "position", "unloaded"};
	private static final List<Link> links = new CopyOnWriteArrayList<Link>();
	private static final List<Integer> received = new CopyOnWriteArrayList<Integer>();
	private static final Map<String, Integer> steps = new HashMap<String, Integer>();
	private static ServerSocket server;
	private static int seq;

	static class Link {
		final Socket socket;
		volatile String mobile;
		Link(Socket socket) { this.socket = socket; }
	}

	/** Listens on 127.0.0.1:port (stopping a running server), with no links, frames or order steps. */
	public static synchronized void start(int port) throws IOException {
		stop();
		received.clear();
		steps.clear();
		final ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		server = s;
		// Robolectric may load this class in more than one sandbox: the running server is kept where all of them see it.
		System.getProperties().put("stub.server.tcp", (Closeable) TcpServer::closeAll);
		daemon(() -> {
			try {
				while (true) {
					Link link = new Link(s.accept());
					links.add(link);
					daemon(() -> serve(link));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
	}

	/** Closes the listening socket and every link. */
	public static synchronized void stop() {
		Object running = System.getProperties().remove("stub.server.tcp");
		if (running != null) close((Closeable) running);
	}

	private static synchronized void closeAll() {
		close(server);
		server = null;
		for (Link l : links) close(l.socket);
		links.clear();
	}

	/** Command codes of the frames received so far, oldest first. */
	public static List<Integer> received() {
		return new ArrayList<Integer>(received);
	}

	/** Moves the order one step and pushes it; returns the step's name, or null when it has none left or has ended. */
	public static synchronized String advance(String orderNo) {
		Map<String, Object> o = BackendServer.order(orderNo);
		int step = steps.getOrDefault(orderNo, 0);
		if (o == null || step >= STEPS.length || (Integer) o.get("orderStatus") > 4) return null;
		List<Link> to = new ArrayList<Link>();
		for (Link l : links)
			if (l.mobile != null && orderNo.equals(BackendServer.currentOrderNo(l.mobile))) to.add(l);
		double carX = (Double) o.get("carX"), carY = (Double) o.get("carY");
		boolean toPickup = step < 3;
		double x = (Double) o.get(toPickup ? "pickupX" : "unloadX"), y = (Double) o.get(toPickup ? "pickupY" : "unloadY");
		byte[] body;
		int cmd;
		switch (STEPS[step]) {
		case "dispatch":
			BackendServer.setOrderStatus(orderNo, 3);
			cmd = DISPATCH;
			body = text("已为您派车：" + o.get("carModel") + " " + o.get("licenseNo") + "，司机" + o.get("driverName") + " " + o.get("driverMobileNo"));
			break;
		case "position":
			x = (carX + x) / 2;
			y = (carY + y) / 2;
			BackendServer.setCarPosition(orderNo, x, y);
			cmd = ROUTE;
			body = new byte[32];
			Arrays.fill(body, (byte) ' ');
			put(body, 0, String.format(Locale.US, "%.6f", x).getBytes(StandardCharsets.UTF_8));
			put(body, 16, String.format(Locale.US, "%.6f", y).getBytes(StandardCharsets.UTF_8));
			break;
		case "arrival":
			BackendServer.setCarPosition(orderNo, x, y);
			cmd = RIDE;
			body = text("车辆已到达" + o.get("pickupAddress") + "，请尽快上车");
			break;
		case "loaded":
			BackendServer.setOrderStatus(orderNo, 4);
			cmd = LOAD;
			body = text("您已上车，目的地：" + o.get("unloadAddress"));
			break;
		default:
			BackendServer.setCarPosition(orderNo, x, y);
			BackendServer.setOrderStatus(orderNo, 5);
			cmd = UNLOAD;
			byte[] no = new byte[20];
			Arrays.fill(no, (byte) ' ');
			put(no, 0, orderNo.getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(no);
			b.writeBytes(text("已到达" + o.get("unloadAddress") + "，行程结束，欢迎评价本次服务"));
			body = b.toByteArray();
		}
		steps.put(orderNo, step + 1);
		for (Link l : to)
			try {
				send(l, cmd, "0000", ++seq, body);
			} catch (IOException e) {
				close(l.socket); // its reader drops the link
			}
		return STEPS[step];
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		// the order state lives in the HTTP stand-in, so both run in this process
		BackendServer.main(args.length > 1 ? new String[] {args[1]} : new String[0]);
		start(port);
		System.out.println("TCP stand-in on 127.0.0.1:" + port + "; type an order number to advance it a step");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty()) System.out.println(line.trim() + ": " + advance(line.trim()));
	}

	private static void serve(Link link) {
		try {
			DataInputStream in = new DataInputStream(link.socket.getInputStream());
			while (true) {
				int length = in.readUnsignedShort();
				byte[] f = new byte[length - 2];
				in.readFully(f);
				int cmd = (f[0] & 0xff) << 8 | f[1] & 0xff;
				int seqNo = (f[6] & 0xff) << 24 | (f[7] & 0xff) << 16 | (f[8] & 0xff) << 8 | f[9] & 0xff;
				if (cmd == CONNECT || cmd == PULSE) {
					link.mobile = BackendServer.mobileOfSession(new String(f, 10, 32, StandardCharsets.US_ASCII).trim());
					send(link, cmd | 0x8000, link.mobile == null ? "4001" : "0000", seqNo, new byte[0]);
				}
				received.add(cmd);
			}
		} catch (IOException | RuntimeException e) {
			links.remove(link);
			close(link.socket);
		}
	}

	private static void send(Link link, int cmd, String status, int seqNo, byte[] body) throws IOException {
		int length = 44 + body.length;
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.writeBytes(new byte[] {(byte) (length >> 8), (byte) length, (byte) (cmd >> 8), (byte) cmd});
		f.writeBytes(status.getBytes(StandardCharsets.US_ASCII));
		f.writeBytes(new byte[] {(byte) (seqNo >>> 24), (byte) (seqNo >> 16), (byte) (seqNo >> 8), (byte) seqNo});
		byte[] session = new byte[32];
		Arrays.fill(session, (byte) ' ');
		f.writeBytes(session);
		f.writeBytes(body);
		synchronized (link) {
			OutputStream out = link.socket.getOutputStream();
			out.write(f.toByteArray());
			out.flush();
		}
	}

	/** 2-byte text length, then the UTF-8 text. */
	private static byte[] text(String s) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[2 + t.length];
		b[0] = (byte) (t.length >> 8);
		b[1] = (byte) t.length;
		put(b, 2, t);
		return b;
	}

	private static void put(byte[] to, int at, byte[] from) {
		System.arraycopy(from, 0, to, at, Math.min(from.length, to.length - at));
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "tcp-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
