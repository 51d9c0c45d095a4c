/*
 * Stand-in for the survey server, written from the client's side of each exchange: on loopback it
 * takes the tracking posts over TCP (track-server.example:50301), the account requests over https
 * (webapi.example) and the facility requests and my page over http (api.example). It reads its
 * survey from a data file, keeps its users, facilities and what it received, and prints a line
 * for each received record. Under Robolectric its classes load outside the app's sandbox
 * (PhoneRunner), as on a machine of its own, so one server serves every test of a JVM.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.raltedex.util.NetTool;
import jp.raltedex.util.StringTool;

public class SurveyServer {
	public static final int TCP_PORT = 50301;
	private static final int SERVER_MAGIC_NO = 892777321;
	private static final int APP_MAGIC_NO = 1034813881;
	private static final String DATA_FILE = "stubs/server/survey.txt";
	private static SurveyServer running;

	/** A user account. */
	public static class User {
		public String hashPass, question, answer, deviceId;
	}

	/** A facility that a user registered. */
	public static class Facility {
		public String owner, name, attrcode;
		public int id, latE6, lonE6;
		public boolean usedep, usechg;
	}

	/** The survey, as read from the data file; null means there is none. */
	public volatile Survey survey;
	public final Map<String, User> users = Collections.synchronizedMap(new HashMap<String, User>());
	public final List<Facility> facilities = Collections.synchronizedList(new ArrayList<Facility>());
	/** One line for each record received, as printed. */
	public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	/** The JPEG bytes of the received entries, by image name. */
	public final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<String, byte[]>());

	private int mNextFacId = 1001;

	/** Starts the server on loopback, or gives the one already running in this JVM. */
	public static synchronized SurveyServer start() throws Exception {
		if (running == null) {
			running = new SurveyServer();
		}
		return running;
	}

	private SurveyServer() throws Exception {
		survey = Survey.load(new FileInputStream(DATA_FILE));
		InetAddress lo = InetAddress.getLoopbackAddress();
		listen(new ServerSocket(TCP_PORT, 50, lo), false);
		listen(new ServerSocket(80, 50, lo), true);
		listen(sslContext().getServerSocketFactory().createServerSocket(443, 50, lo), true);
	}

	/** Takes the connections of a port, each in its own thread: tracking posts, or web requests. */
	private void listen(final ServerSocket server, final boolean web) {
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket sock = server.accept();
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (web) {
										web(sock);
									} else {
										post(sock);
									}
								} catch (IOException e) {
									System.out.println("[survey server] connection broken off: " + e);
								} finally {
									NetTool.silentClose(sock);
								}
							}
						});
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						System.out.println("[survey server] " + e);
					}
				}
			}
		}, "survey-server-" + server.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	/** The key for webapi.example that the build made; the app's JVM trusts the same file. */
	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void record(String line) {
		records.add(line);
		System.out.println("[survey server] " + line);
	}

	private static String time(long msec) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(msec));
	}

	// ------------------------------------------------------------------ tracking posts (TCP)

	private void post(Socket sock) throws IOException {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		String login = null;
		int reply;
		List<String> lines = new ArrayList<String>();
		try {
			if (in.readInt() != SERVER_MAGIC_NO) {
				throw new IOException("magic number");
			}
			login = NetTool.readString(in);
			String seed = NetTool.readString(in);
			String token = NetTool.readString(in);
			NetTool.readString(in);
			short version = in.readShort();
			in.readLong();
			readRecords(in, login, lines);
			reply = check(login, seed, token, version);
		} catch (IOException e) {
			reply = -1;
		}
		for (String line : lines) {
			record(line);
		}
		out.writeInt(APP_MAGIC_NO);
		out.writeShort(reply);
		NetTool.writeString(out, reply == 0 ? "OK" : "NG");
		if (reply == 0) {
			out.writeLong(System.currentTimeMillis());
			writeConfig(out, login);
			out.flush();
			in.readShort();
		}
		out.flush();
		System.out.println("[survey server] reply " + reply + " to " + login);
	}

	/** Whether the token is calcDigest(loginId.deviceId.hashPass.seed) of a stored user. */
	private boolean tokenOk(String login, String seed, String token) {
		User u = login != null ? users.get(login) : null;
		return u != null && seed != null
				&& StringTool.calcDigest(login + "." + u.deviceId + "." + u.hashPass + "." + seed).equals(token);
	}

	/** The reply code for a readable request. */
	private int check(String login, String seed, String token, short version) {
		Survey s = survey;
		User user = users.get(login);
		if (s != null && version < s.minAppVersion) {
			return -99;
		}
		if (user == null) {
			return -11;
		}
		if (!tokenOk(login, seed, token)) {
			return -12;
		}
		if (s == null) {
			return -21;
		}
		long now = System.currentTimeMillis();
		if (now < s.startMsec || now > s.endMsec) {
			return -22;
		}
		return 0;
	}

	private void readRecords(DataInputStream in, String login, List<String> lines) throws IOException {
		for (int n = in.readShort(); n > 0; n--) {
			long msec = in.readLong();
			double lat = NetTool.readDegree(in);
			double lon = NetTool.readDegree(in);
			short alt = in.readShort();
			short err = in.readShort();
			byte fmode = in.readByte();
			in.readByte();
			in.readByte();
			in.readShort();
			in.readInt();
			in.readInt();
			in.readLong();
			lines.add("LOC " + login + " " + time(msec) + " " + lat + "," + lon + " alt=" + alt + " accuracy=" + err
					+ " mode=" + fmode);
		}
		for (int n = in.readShort(); n > 0; n--) {
			long msec = in.readLong();
			lines.add("ACC " + login + " " + time(msec) + " x=" + in.readShort() + " y=" + in.readShort() + " z="
					+ in.readShort() + " pitch=" + in.readShort() + " roll=" + in.readShort());
		}
		for (int n = in.readShort(); n > 0; n--) {
			long msec = in.readLong();
			byte posst = in.readByte();
			String trans = NetTool.readString(in);
			String act = NetTool.readString(in);
			String fac = NetTool.readString(in);
			String dest = in.readBoolean() ? NetTool.readDegree(in) + "," + NetTool.readDegree(in) : null;
			lines.add("OPE " + login + " " + time(msec) + " posst=" + posst + " trans=" + trans + " act=" + act + " fac="
					+ fac + " dest=" + dest + " comment=" + NetTool.readString(in));
		}
		for (int n = in.readShort(); n > 0; n--) {
			long msec = in.readLong();
			String cat = NetTool.readString(in);
			String comment = NetTool.readString(in);
			String image = NetTool.readString(in);
			int size = 0;
			if (image != null) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				images.put(image, bytes);
				size = bytes.length;
			}
			lines.add("ENTRY " + login + " " + time(msec) + " cat=" + cat + " comment=" + comment + " image=" + image
					+ " bytes=" + size);
		}
	}

	/** PPConfig.parse's layout with both parts, then the six lists, each flagged. */
	private void writeConfig(DataOutputStream out, String login) throws IOException {
		Survey s = survey;
		out.writeBoolean(true);
		NetTool.writeString(out, login);
		out.writeShort(0);
		out.writeBoolean(false);
		out.writeBoolean(true);
		NetTool.writeString(out, s.code);
		NetTool.writeString(out, s.name);
		out.writeLong(s.startMsec);
		out.writeLong(s.endMsec);
		NetTool.writeString(out, "00");
		out.writeShort(20);
		out.writeShort(s.postMove);
		out.writeShort(s.postStay);
		out.writeShort(s.locMove);
		out.writeShort(s.locStay);
		out.writeShort(s.accFreqMove);
		out.writeShort(s.accFreqStay);
		out.writeShort(0);
		out.writeShort(s.gpsRestart);
		out.writeShort(0);
		out.writeBoolean(false);
		out.writeShort(0);
		NetTool.writeDegree(out, s.defaultLat);
		NetTool.writeDegree(out, s.defaultLon);
		NetTool.writeString(out, s.myPageUrl);
		out.writeBoolean(false);
		for (String key : Survey.USE_KEYS) {
			out.writeBoolean(s.use.get(key) != null);
			NetTool.writeString(out, s.use.get(key));
		}
		out.writeBoolean(s.useCamera);

		out.writeBoolean(true);
		writeRows(out, s.activities, "sss");
		out.writeBoolean(true);
		writeRows(out, s.transports, "sssnn");
		out.writeBoolean(true);
		writeRows(out, s.facattrs, "sss");
		out.writeBoolean(true);
		List<String[]> facs = new ArrayList<String[]>(s.facilities);
		synchronized (facilities) {
			for (Facility f : facilities) {
				if (f.owner.equals(login)) {
					facs.add(new String[] { String.valueOf(f.id), f.name, f.attrcode, String.valueOf(f.latE6),
							String.valueOf(f.lonE6), f.usedep ? "1" : "0", f.usechg ? "1" : "0" });
				}
			}
		}
		writeRows(out, facs, "issppbb");
		out.writeBoolean(true);
		writeRows(out, s.categories, "sssbbb");
		out.writeBoolean(true);
		List<String[]> msgs = new ArrayList<String[]>();
		long now = System.currentTimeMillis();
		for (String[] m : s.messages) {
			if (Survey.msec(m[1]) <= now && now <= Survey.msec(m[2])) {
				msgs.add(m);
			}
		}
		writeRows(out, msgs, "itts");
	}

	/**
	 * Writes a counted list; each letter of the layout writes one field: s string, n short,
	 * i int, b boolean, t time (long), p an optional position (a flag, then latitude and longitude
	 * in microdegrees; "-" for none).
	 */
	private static void writeRows(DataOutputStream out, List<String[]> rows, String layout) throws IOException {
		out.writeShort(rows.size());
		for (String[] row : rows) {
			for (int i = 0; i < layout.length(); i++) {
				String v = row[i];
				switch (layout.charAt(i)) {
				case 'n':
					out.writeShort(Integer.parseInt(v));
					break;
				case 'i':
					out.writeInt(Integer.parseInt(v));
					break;
				case 'b':
					out.writeBoolean("1".equals(v));
					break;
				case 't':
					out.writeLong(Survey.msec(v));
					break;
				case 'p':
					if (i == layout.indexOf('p')) {
						out.writeBoolean(!"-".equals(v));
					}
					if (!"-".equals(v)) {
						out.writeInt(Integer.parseInt(v));
					}
					break;
				default:
					NetTool.writeString(out, v);
					break;
				}
			}
		}
	}

	// ------------------------------------------------------------------ accounts, facilities, my page (http)

	/** One HTTP/1.1 request and its answer; the connection closes after it. */
	private void web(Socket sock) throws IOException {
		InputStream in = new BufferedInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		String[] request = line(in).split(" ");
		int length = 0;
		for (String h; !(h = line(in)).isEmpty();) {
			String name = h.substring(0, Math.max(0, h.indexOf(':'))).trim();
			if (name.equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(h.substring(h.indexOf(':') + 1).trim());
			} else if (name.equalsIgnoreCase("Expect")) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		String target = request[1];
		int q = target.indexOf('?');
		Map<String, String> p = form(new String(in.readNBytes(length), StandardCharsets.UTF_8)
				+ (q >= 0 ? "&" + target.substring(q + 1) : ""));
		String path = q >= 0 ? target.substring(0, q) : target;
		String op = path.substring(path.lastIndexOf('/') + 1);
		String body;
		int status = 200;
		if ("mypage".equals(op)) {
			boolean ok = tokenOk(p.get("l"), p.get("s"), p.get("t"));
			status = ok ? 200 : 403;
			body = ok ? "<html><body>" + p.get("l") + "</body></html>" : "<html><body>forbidden</body></html>";
		} else if (op.endsWith("fac")) {
			body = facility(op, p);
		} else {
			body = "<response><result>" + account(op, p) + "</result></response>";
		}
		System.out.println("[survey server] " + op + " " + p.get("l") + ": " + body);
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Forbidden") + "\r\nContent-Type: text/xml; charset=UTF-8"
				+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new IOException("end of request");
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		return buf.toString("US-ASCII");
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** newuser, userlogin, resetpass: 1, or -1 missing field, -11 taken id, -21 wrong password, -31 wrong answer. */
	private int account(String op, Map<String, String> p) {
		String login = p.get("l");
		String hash = p.get("p");
		boolean withAnswer = !"userlogin".equals(op);
		if (login == null || hash == null || (withAnswer && (p.get("q") == null || p.get("a") == null))) {
			return -1;
		}
		synchronized (users) {
			User u = users.get(login);
			if ("newuser".equals(op)) {
				if (u != null) {
					return -11;
				}
				u = new User();
				u.question = p.get("q");
				u.answer = p.get("a");
				users.put(login, u);
			} else if ("userlogin".equals(op)) {
				if (u == null || !u.hashPass.equals(hash)) {
					return -21;
				}
			} else if ("resetpass".equals(op)) {
				if (u == null || !u.answer.equals(p.get("a"))) {
					return -31;
				}
			} else {
				return -1;
			}
			u.hashPass = hash;
			u.deviceId = p.get("i");
		}
		return 1;
	}

	/** newfac and updatefac: the result, and on 1 the facility's id. */
	private String facility(String op, Map<String, String> p) {
		int result;
		Facility f = null;
		if (p.get("l") == null || p.get("s") == null || p.get("t") == null || p.get("n") == null || p.get("a") == null
				|| p.get("lt") == null || p.get("ln") == null) {
			result = -1;
		} else if (!tokenOk(p.get("l"), p.get("s"), p.get("t"))) {
			result = -11;
		} else if ("newfac".equals(op)) {
			f = new Facility();
			synchronized (facilities) {
				f.id = mNextFacId++;
				f.owner = p.get("l");
				facilities.add(f);
			}
			result = 1;
		} else {
			synchronized (facilities) {
				for (Facility g : facilities) {
					if (String.valueOf(g.id).equals(p.get("i")) && g.owner.equals(p.get("l"))) {
						f = g;
					}
				}
			}
			result = f != null ? 1 : -22;
		}
		if (f == null) {
			return "<response><result>" + result + "</result></response>";
		}
		f.name = p.get("n");
		f.attrcode = p.get("a");
		f.usedep = "1".equals(p.get("ud"));
		f.usechg = "1".equals(p.get("uc"));
		f.latE6 = Integer.parseInt(p.get("lt"));
		f.lonE6 = Integer.parseInt(p.get("ln"));
		return "<response><result>1</result><facid>" + f.id + "</facid></response>";
	}
}
