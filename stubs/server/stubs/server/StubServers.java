/*
 * Stands in for the Yelp v2 API (api.yelp.com) and the AbleRoad web service (api.example,
 * service.example, reviews.example, reviews-host.example, reviews-site.example, app.example,
 * images.example) that the app calls. One handler answers every host name, over HTTP on port 80
 * and HTTPS on port 443, at the address on the first line of the hosts file named by
 * -Djdk.net.hosts.file. Every answer is computed from the request and the data files in
 * stubs/server/data (businesses, users, reviews); state changes are kept in memory until reset().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StubServers implements HttpHandler {
	/** The service's email rule, the same as the app's (Constants.EMAIL_PATTERN): "a@example" is malformed (8005). */
	private static final String EMAIL = "[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9._-]+";
	private static StubServers running;
	private static String address;
	/** While down, the AbleRoad service answers 503, as in an outage; tests switch it. */
	private static volatile boolean down;

	private final Path data;
	private final Map<String, byte[]> generated = new HashMap<>();
	private List<JSONObject> businesses, reviews;
	private Map<String, JSONObject> users;
	private Map<String, List<byte[]>> pictures;
	private Map<String, byte[]> pending;
	private Set<String> likes;

	private StubServers(Path data) throws Exception {
		this.data = data;
		load();
	}

	/** Starts both servers once per JVM. */
	public static synchronized void start() {
		if (address != null)
			return;
		try {
			Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
			String host = Files.readAllLines(hosts).get(0).trim().split("\\s+")[0];
			Path dir = Paths.get(System.getProperty("stubs.data", hosts.toAbsolutePath().resolveSibling("server/data").toString()));
			if (!Files.isDirectory(dir))
				dir = Paths.get("stubs/server/data");
			HttpServer plain = HttpServer.create(new InetSocketAddress(host, 80), 50);
			char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12")))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress(host, 443), 50);
			secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
			StubServers stub = new StubServers(dir);
			Executor pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			for (HttpServer s : new HttpServer[] { plain, secure }) {
				s.createContext("/", stub);
				s.setExecutor(pool);
			}
			// The servers' dispatcher threads inherit the daemon flag of the thread that starts them.
			Thread starter = new Thread(() -> {
				plain.start();
				secure.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			running = stub;
			address = host;
		} catch (Exception e) {
			throw new IllegalStateException("stub servers did not start", e);
		}
	}

	/** Reloads every data file, dropping likes, posted reviews, joined users and changed passwords. */
	public static void reset() {
		start();
		down = false;
		try {
			running.load();
		} catch (Exception e) {
			throw new IllegalStateException("stub reset failed", e);
		}
	}

	public static void down(boolean outage) {
		down = outage;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stub servers listening on " + address + ":80 and :443");
		Thread.currentThread().join();
	}

	private synchronized void load() throws Exception {
		businesses = list("businesses.json");
		reviews = list("reviews.json");
		users = new LinkedHashMap<>();
		for (JSONObject u : list("users.json"))
			users.put(u.getString("email").toLowerCase(Locale.ROOT), u);
		pictures = new HashMap<>();
		pending = new HashMap<>();
		likes = new HashSet<>();
		for (JSONObject r : reviews)
			for (int i = 0; i < r.optInt("pics"); i++)
				addPicture(r.getString("oID"), jpeg(r.getString("oID") + i));
	}

	private List<JSONObject> list(String file) throws Exception {
		JSONArray a = new JSONArray(new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8));
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath();
			Map<String, String> q = params(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			if (down && path.startsWith("/Friendly/")) {
				refuse(x, 503, 503, "Service unavailable");
				return;
			}
			switch (path) {
			case "/Friendly/rest": rest(x, q); break;
			case "/Friendly/m/login": login(x, q); break;
			case "/Friendly/m/join": join(x, q); break;
			case "/Friendly/m/chpw": changePassword(x, q); break;
			case "/Friendly/m/lostpw": lostPassword(x, q); break;
			case "/Friendly/lrev": like(x, q); break;
			case "/Friendly/wrev": review(x, new String(body, StandardCharsets.UTF_8), false); break;
			case "/Friendly/erev": review(x, new String(body, StandardCharsets.UTF_8), true); break;
			case "/mobileupload.php": upload(x, q, body); break;
			default:
				if (path.startsWith("/v2/"))
					yelp(x, path, q);
				else
					page(x, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			refuse(x, 500, 8001, "internal error: " + e);
		}
	}

	// ---- Yelp v2 ----

	private void yelp(HttpExchange x, String path, Map<String, String> q) throws Exception {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		// Only the presence of an OAuth signature is checked; the real Yelp v2 API also verifies
		// the signature and refuses a wrong one.
		if ((auth == null || !auth.contains("oauth_signature=")) && !q.containsKey("oauth_signature")) {
			yelpError(x, "MISSING_PARAMETER", "One or more parameters are missing in request: oauth_signature");
			return;
		}
		if (path.startsWith("/v2/business/")) {
			JSONObject b = business(decode(path.substring("/v2/business/".length())));
			if (b == null)
				yelpError(x, "BUSINESS_UNAVAILABLE", "Business information is unavailable");
			else
				json(x, 200, yelpBusiness(b, -1));
			return;
		}
		if (!path.equals("/v2/search")) {
			yelpError(x, "INVALID_PARAMETER", "Unknown API path " + path);
			return;
		}
		List<JSONObject> area = new ArrayList<>();
		double lat = 0, lng = 0;
		String location = q.getOrDefault("location", "").trim().toLowerCase(Locale.ROOT);
		if (q.containsKey("ll")) {
			String[] ll = q.get("ll").split(",");
			lat = Double.parseDouble(ll[0]);
			lng = Double.parseDouble(ll[1]);
			area.addAll(businesses);
		} else if (location.isEmpty()) {
			yelpError(x, "MISSING_PARAMETER", "One or more parameters are missing in request: location");
			return;
		} else {
			// A free-text location is matched by substring against the data file's cities, zips
			// and addresses, and the centre is the mean of the matches, so "Boston, MA" takes
			// every business whose city is Boston; Yelp geocodes the text instead.
			for (JSONObject b : businesses) {
				String city = b.getString("city").toLowerCase(Locale.ROOT);
				String place = (b.getString("address") + " " + b.getString("neighborhood") + " " + city + ", "
						+ b.getString("state") + " " + b.getString("zip")).toLowerCase(Locale.ROOT);
				if (location.contains(city) || location.contains(b.getString("zip")) || place.contains(location)) {
					area.add(b);
					lat += b.getDouble("lat");
					lng += b.getDouble("lng");
				}
			}
			if (area.isEmpty()) {
				yelpError(x, "UNAVAILABLE_FOR_LOCATION", "Unable to find a matching location: " + q.get("location"));
				return;
			}
			lat /= area.size();
			lng /= area.size();
		}
		double radius = Math.min(Double.parseDouble(q.getOrDefault("radius_filter", "40000")), 40000);
		String term = q.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
		String filter = q.getOrDefault("category_filter", "");
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject b : area) {
			double d = distance(lat, lng, b.getDouble("lat"), b.getDouble("lng"));
			JSONArray cats = b.getJSONArray("categories");
			String text = b.getString("name");
			boolean inFilter = filter.isEmpty();
			for (int i = 0; i < cats.length(); i++) {
				text += " " + cats.getJSONArray(i).getString(0) + " " + cats.getJSONArray(i).getString(1);
				inFilter |= ("," + filter + ",").contains("," + cats.getJSONArray(i).getString(1) + ",");
			}
			boolean inTerm = true;
			// Every word of the term must occur in the name or category text, a stricter test than
			// Yelp's own term search.
			for (String word : term.split("\\s+"))
				inTerm &= text.toLowerCase(Locale.ROOT).contains(word);
			if (d <= radius && inFilter && inTerm)
				hits.add(yelpBusiness(b, d));
		}
		// Sort 0, best matched, keeps the data file's order here, where Yelp ranks the results by
		// relevance.
		String sort = q.getOrDefault("sort", "0");
		if (sort.equals("1"))
			hits.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		else if (sort.equals("2"))
			hits.sort((a, b) -> a.optDouble("rating") != b.optDouble("rating") ? Double.compare(b.optDouble("rating"), a.optDouble("rating"))
					: b.optInt("review_count") - a.optInt("review_count"));
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		int limit = Math.min(Integer.parseInt(q.getOrDefault("limit", "20")), 20);
		JSONArray page = new JSONArray();
		for (int i = offset; i < Math.min(hits.size(), offset + limit); i++)
			page.put(hits.get(i));
		// The region has only a centre; Yelp's region also carries a span.
		JSONObject center = new JSONObject().put("latitude", lat).put("longitude", lng);
		json(x, 200, new JSONObject().put("total", hits.size()).put("businesses", page)
				.put("region", new JSONObject().put("center", center)));
	}

	private JSONObject yelpBusiness(JSONObject b, double distance) throws Exception {
		String id = b.getString("id"), phone = b.getString("phone");
		JSONObject location = new JSONObject()
				.put("address", new JSONArray().put(b.getString("address")))
				.put("display_address", new JSONArray().put(b.getString("address")).put(b.getString("neighborhood"))
						.put(b.getString("city") + ", " + b.getString("state") + " " + b.getString("zip")))
				.put("city", b.getString("city")).put("state_code", b.getString("state"))
				.put("postal_code", b.getString("zip")).put("country_code", "US")
				.put("neighborhoods", new JSONArray().put(b.getString("neighborhood")))
				.put("coordinate", new JSONObject().put("latitude", b.getDouble("lat")).put("longitude", b.getDouble("lng")));
		// Fewer fields than a Yelp business (no rating image or snippet text), is_closed is always
		// false, and url and mobile_url point at one page, where Yelp gives separate desktop and
		// mobile pages.
		JSONObject o = new JSONObject().put("id", id).put("name", b.getString("name")).put("is_closed", false)
				.put("phone", phone).put("display_phone", "+1-" + phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6))
				.put("rating", b.getDouble("rating")).put("review_count", b.getInt("review_count"))
				.put("categories", b.getJSONArray("categories")).put("location", location)
				.put("image_url", "http://app.example/images/biz/" + id + ".jpg")
				.put("url", "http://app.example/biz/" + id).put("mobile_url", "http://app.example/biz/" + id);
		return distance < 0 ? o : o.put("distance", Math.round(distance * 10) / 10.0);
	}

	private void yelpError(HttpExchange x, String id, String text) throws Exception {
		json(x, 400, new JSONObject().put("error", new JSONObject().put("id", id).put("text", text)));
	}

	private JSONObject business(String id) throws Exception {
		for (JSONObject b : businesses)
			if (b.getString("id").equals(id))
				return b;
		return null;
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// ---- AbleRoad service ----

	private void rest(HttpExchange x, Map<String, String> q) throws Exception {
		Set<String> ids = new HashSet<>();
		Matcher m = Pattern.compile("<newexternalID>(.*?)</newexternalID>").matcher(q.getOrDefault("xml", ""));
		while (m.find())
			ids.add(unescape(m.group(1)));
		JSONArray out = new JSONArray();
		for (JSONObject r : reviews) {
			if (!ids.contains(r.getString("nexID")))
				continue;
			int reviewerLikes = 0;
			for (JSONObject o : reviews)
				if (o.getString("ri").equals(r.getString("ri")))
					reviewerLikes += o.getInt("nl");
			JSONObject e = new JSONObject();
			for (String k : new String[] { "nexID", "oID", "ri", "un", "rv", "at", "nl", "md" })
				e.put(k, r.get(k));
			out.put(e.put("rl", reviewerLikes).put("pu", r.optString("pu", "http://app.example/images/uph/" + r.getString("ri") + ".jpg")));
		}
		json(x, 200, new JSONObject().put("businesses", out));
	}

	private void login(HttpExchange x, Map<String, String> q) throws Exception {
		JSONObject u = users.get(q.getOrDefault("email", "").toLowerCase(Locale.ROOT));
		if (u == null || u.optBoolean("facebook") || !u.getString("sha1").equalsIgnoreCase(q.getOrDefault("password", "")))
			refuse(x, 401, 4001, "Username or password mismatch");
		else if (!u.optBoolean("confirmed"))
			refuse(x, 403, 4003, "Account was not confirmed by email yet");
		else
			text(x, 200, userLine(u));
	}

	private void join(HttpExchange x, Map<String, String> q) throws Exception {
		String email = q.getOrDefault("email", "");
		if (!email.matches(EMAIL)) {
			refuse(x, 400, 8005, "The email address is malformed");
			return;
		}
		if (users.containsKey(email.toLowerCase(Locale.ROOT))) {
			refuse(x, 409, 2001, "This email address is already registered");
			return;
		}
		long uid = 1000;
		for (JSONObject u : users.values())
			if (!u.optBoolean("facebook"))
				uid = Math.max(uid, Long.parseLong(u.getString("uid")));
		JSONObject u = new JSONObject().put("email", email).put("sha1", q.getOrDefault("password", "").toLowerCase(Locale.ROOT))
				.put("uid", String.valueOf(uid + 1)).put("first", "").put("last", "").put("username", q.getOrDefault("username", ""))
				.put("token", UUID.randomUUID().toString().replace("-", "")).put("confirmed", true);
		users.put(email.toLowerCase(Locale.ROOT), u);
		text(x, 200, userLine(u));
	}

	private static String userLine(JSONObject u) throws Exception {
		// token:first:last:uid:type:username, type 1 being an AbleRoad account (User.USER_AR)
		return String.join(":", u.getString("token"), u.getString("first"), u.getString("last"), u.getString("uid"), "1",
				u.getString("username"));
	}

	private JSONObject userByToken(String token) throws Exception {
		for (JSONObject u : users.values())
			if (token != null && !token.isEmpty() && u.getString("token").equals(token))
				return u;
		return null;
	}

	private void changePassword(HttpExchange x, Map<String, String> q) throws Exception {
		JSONObject u = userByToken(q.get("ticket"));
		if (u == null)
			refuse(x, 401, 1002, "Invalid token");
		else if (!u.getString("sha1").equalsIgnoreCase(q.getOrDefault("opw", "")))
			refuse(x, 401, 4001, "Old password mismatch");
		else {
			u.put("sha1", q.getOrDefault("password", "").toLowerCase(Locale.ROOT));
			text(x, 200, "Success");
		}
	}

	private void lostPassword(HttpExchange x, Map<String, String> q) throws Exception {
		String email = q.getOrDefault("email", "");
		if (!email.matches(EMAIL))
			refuse(x, 400, 8005, "The email address is malformed");
		else if (!users.containsKey(email.toLowerCase(Locale.ROOT)))
			refuse(x, 404, 8002, "This email address does not exist on AbleRoad");
		else
			text(x, 200, "Success");
	}

	private JSONObject reviewById(String oid) throws Exception {
		for (JSONObject r : reviews)
			if (r.getString("oID").equals(oid))
				return r;
		return null;
	}

	/** A like counts once per app installation (the anon id every call carries). */
	private void like(HttpExchange x, Map<String, String> q) throws Exception {
		JSONObject r = reviewById(q.get("rID"));
		if (r == null || !r.getString("ri").equals(q.get("revID")))
			refuse(x, 404, 1001, "Review not found");
		else if (!likes.add(q.getOrDefault("anon", "") + "|" + q.get("rID")))
			refuse(x, 409, 1003, "Review already liked");
		else {
			r.put("nl", r.getInt("nl") + 1);
			text(x, 200, "Success");
		}
	}

	/**
	 * wrev/erev: the reply is the review's id. Refusals come back with status 200 and the body
	 * "Error = NNNN", because the app's post() only reads bodies of 2xx replies; a body that is
	 * not well-formed XML is a bad request (400).
	 */
	private void review(HttpExchange x, String xml, boolean edit) throws Exception {
		Map<String, String> f = new HashMap<>();
		try {
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				f.putIfAbsent(n.getNodeName(), n.getTextContent());
		} catch (SAXException e) {
			refuse(x, 400, 1000, "Malformed review XML");
			return;
		}
		JSONObject u = userByToken(f.get("token"));
		JSONObject r = edit ? reviewById(f.get("ourID")) : new JSONObject();
		if (u == null || !u.getString("uid").equals(f.get("reviewerID"))) {
			text(x, 200, "Error = 1002");
			return;
		}
		if (r == null || edit && !r.getString("ri").equals(u.getString("uid"))) {
			text(x, 200, "Error = 1001");
			return;
		}
		String photo = f.getOrDefault("photoURL", "null");
		if (!edit) {
			r.put("oID", UUID.randomUUID().toString().replace("-", "").substring(0, 24)).put("nl", 0)
					.put("nexID", f.getOrDefault("newexternalID", f.get("externalID"))).put("ri", u.getString("uid"));
			reviews.add(r);
			byte[] picture = pending.remove(r.getString("nexID") + "_" + u.getString("uid"));
			if (picture != null)
				addPicture(r.getString("oID"), picture);
		}
		r.put("un", f.getOrDefault("username", u.getString("username"))).put("rv", f.getOrDefault("reviewtext", "").replace("\n", "<br>"))
				.put("at", f.getOrDefault("attrs", "")).put("md", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
		if (photo.startsWith("http"))
			r.put("pu", photo);
		text(x, 200, r.getString("oID"));
	}

	/** Multipart picture "userfile" named bid_uid: kept for the review oid, or for the next new review of that user and business. */
	private void upload(HttpExchange x, Map<String, String> q, byte[] body) throws Exception {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String boundary = type.replaceFirst("(?s).*boundary=\"?([^\";]+).*", "$1");
		String name = null;
		byte[] file = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0 || !part.substring(0, h).contains("name=\"userfile\""))
				continue;
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
			name = m.find() ? m.group(1) : "";
			String content = part.substring(h + 4);
			file = content.substring(0, content.length() - (content.endsWith("\r\n") ? 2 : 0)).getBytes(StandardCharsets.ISO_8859_1);
		}
		String oid = q.getOrDefault("oid", "");
		if (file == null || file.length == 0 || !oid.isEmpty() && reviewById(oid) == null) {
			text(x, 400, "Error = 201");
			return;
		}
		if (oid.isEmpty())
			pending.put(name, file);
		else
			addPicture(oid, file);
		text(x, 200, "Success");
	}

	/** A review shows up to three pictures; a fourth replaces the oldest. */
	private void addPicture(String oid, byte[] picture) {
		List<byte[]> l = pictures.computeIfAbsent(oid, k -> new ArrayList<>());
		l.add(picture);
		if (l.size() > 3)
			l.remove(0);
	}

	// ---- pictures and pages ----

	private void page(HttpExchange x, String path) throws Exception {
		Matcher m;
		JSONObject b;
		if ((m = Pattern.compile("/images/reviews/(.+)_(\\d+)\\.jpg").matcher(path)).matches()) {
			List<byte[]> l = pictures.getOrDefault(m.group(1), new ArrayList<>());
			int n = Integer.parseInt(m.group(2));
			if (n >= 1 && n <= l.size())
				send(x, 200, "image/jpeg", l.get(n - 1));
			else
				refuse(x, 404, 404, "No such picture");
		} else if ((m = Pattern.compile("/images/uph/(.+)\\.jpg").matcher(path)).matches() && hasUser(m.group(1))
				|| path.equals("/images/nouser.jpg"))
			send(x, 200, "image/jpeg", jpeg(path));
		else if ((m = Pattern.compile("/images/biz/(.+)\\.jpg").matcher(path)).matches() && business(m.group(1)) != null)
			send(x, 200, "image/jpeg", jpeg(path));
		else if ((m = Pattern.compile("/biz/(.+)").matcher(path)).matches() && (b = business(m.group(1))) != null)
			send(x, 200, "text/html; charset=utf-8", html(b.getString("name"), b.getString("address") + ", " + b.getString("city")
					+ ", " + b.getString("state") + " " + b.getString("zip") + "<br>" + b.getString("phone") + "<br>" + b.getDouble("rating")
					+ " stars, " + b.getInt("review_count") + " reviews"));
		else if (path.equals("/"))
			send(x, 200, "text/html; charset=utf-8", html("AbleRoad", "Rating how accessible places are."));
		else
			refuse(x, 404, 404, "Not found");
	}

	private boolean hasUser(String uid) throws Exception {
		for (JSONObject u : users.values())
			if (u.getString("uid").equals(uid))
				return true;
		return false;
	}

	private static byte[] html(String title, String body) {
		title = title.replace("&", "&amp;").replace("<", "&lt;");
		return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body.replace("&", "&amp;")
				+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** A small JPEG, a disc on a background, both colours taken from the seed. */
	private byte[] jpeg(String seed) throws IOException {
		byte[] cached = generated.get(seed);
		if (cached != null)
			return cached;
		int c = seed.hashCode() & 0xffffff, w = 160, h = 120;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int px = 0; px < w; px++)
				im.setRGB(px, y, Math.hypot(px - w / 2, y - h / 2) < h / 3 ? ~c & 0xffffff : c);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		generated.put(seed, out.toByteArray());
		return out.toByteArray();
	}

	// ---- plumbing ----

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				m.putIfAbsent(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
			}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String unescape(String s) {
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16))));
		return m.appendTail(sb).toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static void refuse(HttpExchange x, int status, int code, String message) throws IOException {
		send(x, status, "text/html; charset=utf-8",
				("<html><body><h1>HTTP Status " + code + " - " + message + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange x, int status, String s) throws IOException {
		send(x, status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange x, int status, JSONObject o) throws IOException {
		send(x, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
