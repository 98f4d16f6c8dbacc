/*
 * Replacement of the maker's REST server (ConfigurationManager.serverUrl, which can't be had):
 * a small working server on 127.0.0.1 speaking the app's own protocol,
 * /WebServices/Api/Rest/?method=NAME...&format=binary, with replies written by the app's own
 * ObjectOutputStream and Serialization, encrypted queries opened with its own Encryptor and errors
 * sent as NetworkUtil reads them. It holds accounts and tokens, trips with server ids and
 * revisions, shares, media, searches, messages and social network links in memory, answers
 * weather and geocoding from the data files beside it (places.txt, weather.txt, messages.txt,
 * read from stubs/replacement/ under the working directory, the project root) and serves map
 * tiles as plain one-colour images. It also replaces the video service that
 * AndroidYoutubeUploadHelper talks to (sign-in and upload, see handleVideo).
 *
 * Start it with ReplacementServer.start(port) (0 = a free port), point
 * ConfigurationManager.serverUrl at getAddress() and end it with stop().
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.org.bouncycastle.util.encoders.Base64;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The server replacement: see the comment at the top of this file.
 */
public class ReplacementServer implements HttpHandler {

	/** Where the data files lie, relative to the project root. */
	public static final String DATA_DIR = "stubs/replacement/";

	/** How long a token stays valid. */
	static final long TOKEN_LIFETIME = 24L * 60 * 60 * 1000;

	/** A server error, sent with the exception type the app's Exceptions maps. */
	static class Fault extends Exception {
		static final String BAD_CREDENTIALS = "InvalidCredentialsException";
		static final String EXPIRED_TOKEN = "ExpiredAuthTokenException";
		static final String INVALID_TOKEN = "InvalidAuthTokenException";
		static final String GENERAL = "WelvavexException";
		final String type;

		Fault(String type, String message) {
			super(message);
			this.type = type;
		}

		/** Anonymous accounts have negative ids. */
		static boolean isAnonymous(int userId) {
			return userId < 0;
		}
	}

	/** An account: a registered user, or an anonymous device (negative id). */
	static class Account {
		int id;
		String username, password, email, weight = "0", units = "metric";
		Hashtable networks = new Hashtable();
	}

	private HttpServer http;
	private ExecutorService threads;
	private final Hashtable accounts = new Hashtable();
	private final Hashtable devices = new Hashtable();
	private final Hashtable sessions = new Hashtable();
	private final Hashtable issued = new Hashtable();
	private final Hashtable messages = new Hashtable();
	private final Hashtable videos = new Hashtable();
	private final Hashtable videoSessions = new Hashtable();
	private final TripStore tripStore = new TripStore();
	private final Vector places = new Vector();
	private final Hashtable weather = new Hashtable();
	private final Hashtable tiles = new Hashtable();
	private int nextUserId = 1, nextAnonymousId = -2, nextMessageId = 1, nextVideoId = 1;
	private final java.security.SecureRandom random = new java.security.SecureRandom();

	/**
	 * Starts the server on 127.0.0.1 with its data files loaded.
	 *
	 * @param port the port, or 0 for a free one
	 */
	public static ReplacementServer start(int port) throws IOException {
		ReplacementServer server = new ReplacementServer();
		server.load();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server);
		server.threads = Executors.newCachedThreadPool();
		server.http.setExecutor(server.threads);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for ConfigurationManager.serverUrl: host and port, no scheme. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		threads.shutdownNow();
	}

	/**
	 * Puts a message into a user's box, as the data file does.
	 *
	 * @param fromName the sender, or null for a system message
	 * @return the message id
	 */
	public synchronized int addMessage(String username, String fromName, String subject, String text) {
		Rec m = new Rec(Rec.MESSAGE);
		m.f[0] = new Integer(nextMessageId++);
		m.f[1] = fromName;
		m.f[2] = new Integer((int) (System.currentTimeMillis() / 1000));
		m.f[3] = Boolean.FALSE;
		m.f[4] = subject;
		m.f[6] = text;
		box(username).addElement(m);
		return ((Integer) m.f[0]).intValue();
	}

	// ---------------------------------------------------------------- data files

	private void load() throws IOException {
		Vector lines = lines("places.txt");
		for (int k = 0; k < lines.size(); k++) {
			places.addElement(lines.elementAt(k));
		}
		lines = lines("weather.txt");
		for (int k = 0; k < lines.size(); k++) {
			String[] w = (String[]) lines.elementAt(k);
			Vector entries = (Vector) weather.get(w[1]);
			if (entries == null) {
				entries = new Vector();
				weather.put(w[1], entries);
			}
			entries.addElement(w);
		}
		lines = lines("messages.txt");
		for (int k = 0; k < lines.size(); k++) {
			String[] m = (String[]) lines.elementAt(k);
			Rec r = new Rec(Rec.MESSAGE);
			r.f[0] = new Integer(nextMessageId++);
			r.f[1] = m[1].length() == 0 ? null : m[1];
			r.f[2] = new Integer((int) (parseDate(m[2]) / 1000));
			r.f[3] = Boolean.FALSE;
			r.f[4] = m[3];
			r.f[6] = m[4];
			box(m[0]).addElement(r);
		}
	}

	/** The lines of a data file split at '|', without blank lines and # comments. */
	private static Vector lines(String name) throws IOException {
		Vector lines = new Vector();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(DATA_DIR + name)), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					lines.addElement(line.split("\\|", -1));
				}
			}
		} finally {
			in.close();
		}
		return lines;
	}

	/** A user's message box; a new box starts with copies of the messages for every user ("*"). */
	private synchronized Vector box(String username) {
		Vector box = (Vector) messages.get(username);
		if (box == null) {
			box = new Vector();
			messages.put(username, box);
			Vector all = "*".equals(username) ? null : (Vector) messages.get("*");
			for (int k = 0; all != null && k < all.size(); k++) {
				Rec m = ((Rec) all.elementAt(k)).copy();
				m.f[0] = new Integer(nextMessageId++);
				box.addElement(m);
			}
		}
		return box;
	}

	// ---------------------------------------------------------------- HTTP

	public void handle(HttpExchange x) throws IOException {
		try {
			Hashtable q = parse(x.getRequestURI().getRawQuery(), true);
			byte[] body = readAll(x.getRequestBody());
			if (!x.getRequestURI().getPath().startsWith("/WebServices/Api/Rest")) {
				handleVideo(x, q, body);
				return;
			}
			if (q.get("encryptedData") != null) {
				Hashtable inner = parse(decrypt((String) q.get("encryptedData")), true);
				for (Enumeration e = inner.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					q.put(key, inner.get(key));
				}
			}
			String method = (String) q.get("method");
			byte[] reply = call(method == null ? "" : method, q, body);
			send(x, 200, "Mapping.GetTile".equals(method) ? "image/png" : "binary/octet-stream", reply);
		} catch (Fault f) {
			fail(x, f.type, f.getMessage());
		} catch (Exception e) {
			fail(x, Fault.GENERAL, e.toString());
		}
	}

	private static void send(HttpExchange x, int status, String type, byte[] reply) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = x.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** An error as NetworkUtil reads it: non-200, X-WelvavexException, type and message. */
	private static void fail(HttpExchange x, String type, String message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(type);
		out.writeUTF(message == null ? "" : message);
		x.getResponseHeaders().set("X-WelvavexException", type);
		send(x, 500, "binary/octet-stream", bytes.toByteArray());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Splits a query into a table; values are URL-decoded when asked. */
	static Hashtable parse(String query, boolean decode) throws IOException {
		Hashtable q = new Hashtable();
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (int k = 0; k < pairs.length; k++) {
			int eq = pairs[k].indexOf('=');
			if (eq > 0) {
				String key = pairs[k].substring(0, eq), value = pairs[k].substring(eq + 1);
				q.put(decode ? URLDecoder.decode(key, "UTF-8") : key, decode ? URLDecoder.decode(value, "UTF-8") : value);
			}
		}
		return q;
	}

	/** Opens Base64 text encrypted by the app's Encryptor. */
	private static String decrypt(String base64) throws Exception {
		return new Encryptor().decryptString(Base64.decode(base64.replace(' ', '+')));
	}

	static int intParam(Hashtable q, String name) throws Fault {
		try {
			return Integer.parseInt(((String) q.get(name)).trim());
		} catch (RuntimeException e) {
			throw new Fault(Fault.GENERAL, "Bad or missing parameter " + name);
		}
	}

	static double doubleParam(Hashtable q, String name) throws Fault {
		try {
			return Double.parseDouble(((String) q.get(name)).trim());
		} catch (RuntimeException e) {
			throw new Fault(Fault.GENERAL, "Bad or missing parameter " + name);
		}
	}

	/** Parses "yyyy-MM-ddTHH:mm:ss" with or without a trailing Z, as UTC. */
	static long parseDate(String text) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(text.trim()).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	/** One object whose fields are the given values (Integer, String, Boolean; null = absent). */
	private static byte[] object(int type, Object[] values) throws IOException {
		com.welvavex.mobile.util.ObjectOutputStream out = new com.welvavex.mobile.util.ObjectOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		out.startObject((byte) type);
		for (int k = 0; k < values.length; k++) {
			out.addField(values[k] != null);
			if (values[k] instanceof String) {
				data.writeUTF((String) values[k]);
			} else if (values[k] instanceof Integer) {
				data.writeInt(((Integer) values[k]).intValue());
			} else if (values[k] instanceof Boolean) {
				data.writeBoolean(((Boolean) values[k]).booleanValue());
			}
		}
		out.endObject();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- accounts and tokens

	private synchronized String issue(Account a) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer token = new StringBuffer();
		for (int k = 0; k < bytes.length; k++) {
			token.append(Integer.toHexString((bytes[k] & 0xff) | 0x100).substring(1));
		}
		sessions.put(token.toString(), a);
		issued.put(token.toString(), new Long(System.currentTimeMillis()));
		return token.toString();
	}

	/** The account of the request's token. */
	private synchronized Account auth(Hashtable q) throws Fault {
		String token = (String) q.get("authToken");
		Account a = token == null ? null : (Account) sessions.get(token);
		if (a == null) {
			throw new Fault(Fault.INVALID_TOKEN, "Invalid auth token");
		}
		if (System.currentTimeMillis() - ((Long) issued.get(token)).longValue() > TOKEN_LIFETIME) {
			sessions.remove(token);
			throw new Fault(Fault.EXPIRED_TOKEN, "Auth token expired");
		}
		return a;
	}

	private synchronized Account login(String username, String password) throws Fault {
		Account a = username == null ? null : (Account) accounts.get(username.toLowerCase());
		if (a == null || !a.password.equals(password)) {
			throw new Fault(Fault.BAD_CREDENTIALS, "Unknown username or wrong password");
		}
		return a;
	}

	private synchronized Account register(Hashtable q) throws Fault {
		String username = (String) q.get("username"), password = (String) q.get("password");
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			throw new Fault(Fault.GENERAL, "Username and password are required");
		}
		if (accounts.get(username.toLowerCase()) != null) {
			throw new Fault(Fault.GENERAL, "Username " + username + " is taken");
		}
		Account a = new Account();
		a.id = nextUserId++;
		a.username = username;
		a.password = password;
		update(a, q);
		accounts.put(username.toLowerCase(), a);
		return a;
	}

	private static void update(Account a, Hashtable q) {
		try {
			a.weight = Double.toString(Double.parseDouble((String) q.get("weight")));
		} catch (RuntimeException e) {
			// no weight, or none that reads as a number: the stored one stays
		}
		if (q.get("units") != null) {
			a.units = (String) q.get("units");
		}
		if (q.get("emailAddress") != null) {
			a.email = (String) q.get("emailAddress");
		}
	}

	/** The anonymous account of a device, from its encrypted device information. */
	private synchronized Account device(Hashtable q) throws Exception {
		Hashtable info = parse(decrypt((String) q.get("encryptedDeviceInfo")), false);
		String hardwareId = (String) info.get("hardwareID");
		if (hardwareId == null) {
			throw new Fault(Fault.GENERAL, "No device information");
		}
		Account a = (Account) devices.get(hardwareId);
		if (a == null) {
			a = new Account();
			a.id = nextAnonymousId--;
			devices.put(hardwareId, a);
		}
		return a;
	}

	// ---------------------------------------------------------------- methods

	private byte[] call(String method, Hashtable q, byte[] body) throws Exception {
		if (method.equals("Account.GetTimestamp")) {
			return object(0, new Object[] {new Integer(Serialization.serializeTime(System.currentTimeMillis()))});
		} else if (method.equals("Account.GetAnonymousAuthToken")) {
			return object(0, new Object[] {issue(device(q))});
		} else if (method.equals("Account.Login")) {
			Account a = login((String) q.get("username"), (String) q.get("password"));
			return object(0, new Object[] {issue(a), new Integer((int) Math.round(Double.parseDouble(a.weight) * 100)),
					a.units, new Integer(a.id)});
		} else if (method.equals("Account.Register")) {
			Account a = register(q);
			return object(0, new Object[] {issue(a), new Integer(a.id)});
		}
		Account a = auth(q);
		if (method.equals("Account.Update")) {
			synchronized (this) {
				update(a, q);
			}
			return new byte[0];
		} else if (method.startsWith("Trip.") || method.startsWith("Search.")) {
			return trips(method, a, q, body);
		} else if (method.startsWith("Messaging.")) {
			return messaging(method, a, q);
		} else if (method.startsWith("SocialNetworking.")) {
			return social(method, a, q);
		} else if (method.equals("Weather.GetCurrentByLatLon") || method.equals("Weather.GetForecastByLatLon")) {
			return weather(method.equals("Weather.GetCurrentByLatLon"), doubleParam(q, "latitude"), doubleParam(q, "longitude"));
		} else if (method.equals("Mapping.ReverseGeocode")) {
			String[] p = nearest(doubleParam(q, "latitude"), doubleParam(q, "longitude"), false);
			return p == null ? new byte[0] : location(p);
		} else if (method.equals("Mapping.ForwardGeocode")) {
			return forwardGeocode((String) q.get("freeFormAddress"));
		} else if (method.equals("Mapping.GetTile")) {
			return tile((String) q.get("MapType"));
		}
		throw new Fault(Fault.GENERAL, "Unknown method " + method);
	}

	private byte[] trips(String method, Account a, Hashtable q, byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (method.equals("Trip.Save") || method.equals("Trip.SynchronizedSave")) {
			Object[] saved = tripStore.save(a.id, Fault.isAnonymous(a.id), body, true);
			if (method.equals("Trip.Save")) {
				return object(0, new Object[] {new Integer(((TripStore.StoredTrip) saved[0]).id)});
			}
			return (byte[]) saved[1];
		} else if (method.equals("Trip.Delete")) {
			tripStore.delete(a.id, intParam(q, "tripID"));
		} else if (method.equals("Trip.GetTrip")) {
			return tripStore.full(tripStore.trip(intParam(q, "tripID"), a.id, true));
		} else if (method.equals("Trip.GetTripList") || method.equals("Trip.GetTripListByDate")) {
			Vector list;
			if (q.get("tripIDList") != null) {
				list = new Vector();
				String[] ids = ((String) q.get("tripIDList")).split(",");
				for (int k = 0; k < ids.length; k++) {
					list.addElement(tripStore.trip(Integer.parseInt(ids[k].trim()), a.id, true));
				}
			} else {
				list = tripStore.owned(a.id, q.get("modifiedSince") == null ? 0 : parseDate((String) q.get("modifiedSince")));
			}
			if (method.equals("Trip.GetTripListByDate")) {
				out.write(object(0, new Object[] {new Integer(Serialization.serializeTime(System.currentTimeMillis()))}));
			}
			for (int k = 0; k < list.size(); k++) {
				out.write(((TripStore.StoredTrip) list.elementAt(k)).rec.bytes());
			}
		} else if (method.equals("Trip.GetTripListIDs") || method.equals("Trip.GetTripListIDsAndRevisionNumber")) {
			boolean revisions = method.endsWith("RevisionNumber");
			Vector list = tripStore.owned(a.id, 0), values = new Vector();
			for (int k = 0; k < list.size(); k++) {
				TripStore.StoredTrip t = (TripStore.StoredTrip) list.elementAt(k);
				values.addElement(new Integer(t.id));
				if (revisions) {
					values.addElement(new Integer(t.revision));
				}
			}
			return Rec.list(revisions ? 15 : 0, values);
		} else if (method.equals("Trip.Share")) {
			String[] networks = q.get("publishTo") == null ? new String[0] : ((String) q.get("publishTo")).split(",");
			for (int k = 0; k < networks.length; k++) {
				if (networks[k].length() > 0 && a.networks.get(networks[k]) == null) {
					throw new Fault(Fault.GENERAL, "Not connected to " + networks[k]);
				}
			}
			tripStore.share(a.id, intParam(q, "tripID"), "true".equals(q.get("share")), (String) q.get("publishTo"));
		} else if (method.equals("Trip.AddMedia")) {
			return object(0, new Object[] {new Integer(tripStore.addMedia(a.id, q, body))});
		} else if (method.equals("Trip.AddPoi")) {
			return object(0, new Object[] {new Integer(tripStore.addPoi(a.id, q))});
		} else if (method.equals("Trip.getMedia")) {
			TripStore.StoredMedia m = tripStore.media(a.id, intParam(q, "mediaID"));
			byte[] content = m.rec.f[8] != null ? (byte[]) videos.get(m.rec.f[8]) : m.content;
			return scaled(content == null ? new byte[0] : content, (String) q.get("size"));
		} else if (method.startsWith("Search.FindTrips")) {
			return tripStore.search(q);
		} else {
			throw new Fault(Fault.GENERAL, "Unknown method " + method);
		}
		return out.toByteArray();
	}

	/** A photo fitted into the size asked for ("Size97x97"); other content as it is. */
	private static byte[] scaled(byte[] content, String size) throws IOException {
		BufferedImage image = size == null ? null : ImageIO.read(new ByteArrayInputStream(content));
		if (image == null || !size.matches("Size\\d+x\\d+")) {
			return content;
		}
		String[] wh = size.substring(4).split("x");
		double scale = Math.min(Double.parseDouble(wh[0]) / image.getWidth(), Double.parseDouble(wh[1]) / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale)), h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
	}

	private synchronized byte[] messaging(String method, Account a, Hashtable q) throws Exception {
		Vector box = a.username == null ? new Vector() : box(a.username);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (method.equals("Messaging.GetMessageList")) {
			long since = q.get("date") == null ? 0 : parseDate((String) q.get("date")) / 1000;
			for (int k = 0; k < box.size(); k++) {
				Rec m = (Rec) box.elementAt(k);
				if (m.i(2, 0) >= since && !("true".equals(q.get("unreadOnly")) && Boolean.TRUE.equals(m.f[3]))
						&& !("true".equals(q.get("systemOnly")) && m.f[1] != null)) {
					// The list carries the headers; GetMessage gives the text.
					Rec header = m.copy();
					header.f[6] = null;
					out.write(header.bytes());
				}
			}
			return out.toByteArray();
		}
		Rec m = null;
		int id = intParam(q, "messageID");
		for (int k = 0; k < box.size(); k++) {
			if (((Rec) box.elementAt(k)).i(0, 0) == id) {
				m = (Rec) box.elementAt(k);
			}
		}
		if (m == null) {
			throw new Fault(Fault.GENERAL, "No message " + id);
		}
		if (method.equals("Messaging.GetMessage")) {
			Rec full = m.copy();
			if ("true".equals(q.get("autoMarkAsRead"))) {
				m.f[3] = Boolean.TRUE;
			}
			if ("true".equals(q.get("filterHtml")) && full.f[6] != null) {
				full.f[6] = full.s(6).replaceAll("<[^>]*>", "");
			}
			return full.bytes();
		} else if (method.equals("Messaging.MarkAsRead")) {
			m.f[3] = Boolean.TRUE;
		} else if (method.equals("Messaging.DeleteMessage")) {
			box.removeElement(m);
		} else {
			throw new Fault(Fault.GENERAL, "Unknown method " + method);
		}
		return new byte[0];
	}

	private synchronized byte[] social(String method, Account a, Hashtable q) throws Exception {
		if (method.equals("SocialNetworking.GetConnectedNetworks")) {
			Vector names = new Vector();
			for (Enumeration e = a.networks.keys(); e.hasMoreElements();) {
				names.addElement(e.nextElement());
			}
			return Rec.list(0, names);
		} else if (method.equals("SocialNetworking.ConnectFacebookUser")) {
			a.networks.put("Facebook", (String) q.get("facebookUserId"));
		} else if (method.equals("SocialNetworking.ConnectTwitterUser")) {
			a.networks.put("Twitter", (String) q.get("twitterUsername"));
		} else if (method.equals("SocialNetworking.DisconnectFromNetwork")) {
			if (a.networks.remove(q.get("network")) == null) {
				throw new Fault(Fault.GENERAL, "Not connected to " + q.get("network"));
			}
		} else {
			throw new Fault(Fault.GENERAL, "Unknown method " + method);
		}
		return new byte[0];
	}

	// ---------------------------------------------------------------- places, weather, tiles

	/**
	 * The place nearest to a point (places.txt: locality|adminDistrict|postalCode|latitude|
	 * longitude|timeZone); with withWeather, the nearest one that weather.txt describes.
	 */
	private String[] nearest(double lat, double lon, boolean withWeather) {
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int k = 0; k < places.size(); k++) {
			String[] p = (String[]) places.elementAt(k);
			double d = TripStore.metres(lat, lon, Double.parseDouble(p[3]), Double.parseDouble(p[4]));
			if (d < bestDistance && (!withWeather || weather.get(p[0]) != null)) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	private static byte[] location(String[] p) throws IOException {
		Rec r = new Rec(Rec.LOCATION);
		r.f[1] = p[0];
		r.f[2] = p[0];
		r.f[3] = p[1];
		r.f[5] = p[2];
		r.f[6] = new Double(p[3]);
		r.f[7] = new Double(p[4]);
		r.f[8] = p[5];
		return r.bytes();
	}

	/** The places whose name the address holds, or whose name starts with it. */
	private byte[] forwardGeocode(String address) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String text = address == null ? "" : address.trim().toLowerCase();
		for (int k = 0; text.length() > 0 && k < places.size(); k++) {
			String[] p = (String[]) places.elementAt(k);
			String name = p[0].toLowerCase();
			if (text.indexOf(name) >= 0 || name.startsWith(text) || text.equals(p[2])) {
				out.write(location(p));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Weather at the nearest place described in weather.txt: "now" lines (the fields of
	 * CurrentWeather in the order it reads them) and "day"
	 * lines (day from today, low, high, conditionId, sunrise, sunset, moonPhaseId); the day of
	 * the week (0 = Sunday) follows from today's date.
	 */
	private byte[] weather(boolean current, double lat, double lon) throws Exception {
		String[] place = nearest(lat, lon, true);
		if (place == null) {
			throw new Fault(Fault.GENERAL, "No weather near " + lat + "," + lon);
		}
		Vector entries = (Vector) weather.get(place[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int today = Calendar.getInstance(TimeZone.getTimeZone(place[5])).get(Calendar.DAY_OF_WEEK) - 1;
		for (int k = 0; k < entries.size(); k++) {
			String[] w = (String[]) entries.elementAt(k);
			if (current && w[0].equals("now")) {
				Rec r = new Rec(Rec.CURRENT_WEATHER);
				String kinds = Rec.schema(Rec.CURRENT_WEATHER);
				for (int j = 0; j < kinds.length(); j++) {
					char kind = kinds.charAt(j);
					r.f[j] = kind == 'I' ? new Integer(w[j + 2]) : kind == 'D' ? (Object) new Double(w[j + 2]) : w[j + 2];
				}
				return r.bytes();
			} else if (!current && w[0].equals("day")) {
				Rec r = new Rec(Rec.FORECAST);
				r.f[0] = new Double(w[3]);
				r.f[1] = new Double(w[4]);
				r.f[2] = new Integer(w[5]);
				r.f[3] = new Integer((today + Integer.parseInt(w[2])) % 7);
				r.f[4] = new Integer(w[6]);
				r.f[5] = new Integer(w[7]);
				r.f[6] = new Integer(w[8]);
				out.write(r.bytes());
			}
		}
		return out.toByteArray();
	}

	/** A plain 256x256 PNG in the colour of the map type. */
	private synchronized byte[] tile(String mapType) throws IOException {
		String type = mapType == null ? "Streets" : mapType;
		byte[] png = (byte[]) tiles.get(type);
		if (png == null) {
			Color colour = type.equals("Aerial") ? new Color(0x2f5d3a) : type.equals("Hybrid") ? new Color(0x5c6b3c)
					: type.equals("Terrain") ? new Color(0xc8b48a) : type.equals("Topo") ? new Color(0xcfe3b8)
					: type.equals("PublicLandUse") ? new Color(0xf2c894) : new Color(0xe8e4d8);
			BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(colour);
			g.fillRect(0, 0, 256, 256);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			png = out.toByteArray();
			tiles.put(type, png);
		}
		return png;
	}

	// ---------------------------------------------------------------- video service

	/**
	 * The video service AndroidYoutubeUploadHelper talks to. POST /youtube/accounts/ClientLogin,
	 * form body Email and Passwd (an account of this server): 200 "Auth=TOKEN", or 403
	 * "Error=BadAuthentication". POST /youtube/feeds/api/users/default/uploads, header
	 * "Authorization: GoogleLogin auth=TOKEN", body the video: stores it and answers 201 with the
	 * new video's id. Trip.AddMedia with content type video/youtube names such an id, and
	 * Trip.getMedia hands the stored video out.
	 */
	private void handleVideo(HttpExchange x, Hashtable q, byte[] body) throws IOException {
		String path = x.getRequestURI().getPath();
		if (path.equals("/youtube/accounts/ClientLogin")) {
			q.putAll(parse(new String(body, "UTF-8"), true));
			try {
				String token = issue(login((String) q.get("Email"), (String) q.get("Passwd")));
				synchronized (this) {
					videoSessions.put(token, token);
				}
				// The sign-in reply carries only an Auth line, whereas the public ClientLogin
				// service also sends SID and LSID lines ahead of it.
				send(x, 200, "text/plain", ("Auth=" + token + "\n").getBytes("UTF-8"));
			} catch (Fault f) {
				send(x, 403, "text/plain", "Error=BadAuthentication\n".getBytes("UTF-8"));
			}
		} else if (path.equals("/youtube/feeds/api/users/default/uploads")) {
			String token = x.getRequestHeaders().getFirst("Authorization");
			token = token == null ? "" : token.substring(token.indexOf('=') + 1).trim();
			synchronized (this) {
				if (videoSessions.get(token) == null) {
					send(x, 401, "text/plain", "Error=NotAuthenticated\n".getBytes("UTF-8"));
					return;
				}
				String id = "video" + (nextVideoId++);
				videos.put(id, body);
				// The upload reply is the bare video id as plain text, whereas the public upload
				// API answers 201 with an Atom entry that describes the new video.
				send(x, 201, "text/plain", id.getBytes("UTF-8"));
			}
		} else {
			send(x, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
		}
	}
}
