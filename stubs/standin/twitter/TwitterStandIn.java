/*
 * Stand-in for Twitter's server (which can't be had here): a small in-memory server on the JDK's
 * HTTP server, bound to 127.0.0.1, answering what twitter4j 3.0.6 sends for the app's calls:
 * OAuth 1.0a (request_token, a plain sign-in page at authorize that signs a user in by screen name
 * and redirects to the app's callback, access_token) and REST 1.1 (account/verify_credentials,
 * users/show, friendships/create, search/tweets, statuses/user_timeline, statuses/update,
 * statuses/retweet). The caller of a REST call is the user whose access token is in its
 * Authorization header. Avatars and media links are served as small PNG images. Users and
 * geotagged tweets are seeded from stubs/twitter-seed.txt ("{base}" in a text is this server's URL).
 *
 * start() sets the twitter4j.* system properties that point twitter4j at this server; it must run
 * before twitter4j reads its configuration.
 */
package standin.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TwitterStandIn implements HttpHandler {

	public static final String CALLBACK = "http://oauth-callback.example/";

	public static class User {
		public long id;
		public String screenName, name, description;
		public final List<String> following = new ArrayList<String>();
	}

	public static class Tweet {
		public long id, inReplyTo;
		public User user;
		public String text;
		public Double lat, lng;
		public Date created;
	}

	private static TwitterStandIn instance;
	private final HttpServer server;
	private final String base;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<Tweet> tweets = new ArrayList<Tweet>();
	/** request token -> secret, verifier and the user who signed in with it */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** access token -> screen name */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Random random = new Random();
	private long nextId = 1000;

	/**
	 * Starts the one server of this JVM (or returns it) and points twitter4j at it.
	 */
	public static synchronized TwitterStandIn start() throws IOException {
		if (instance == null) {
			instance = new TwitterStandIn();
		}
		return instance;
	}

	private TwitterStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		File seed = new File("stubs/twitter-seed.txt");
		if (seed.exists()) {
			for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\\|");
				if (f[0].equals("user")) {
					addUser(f[1], f[2], f[3]);
				} else if (f[0].equals("tweet")) {
					addTweet(f[1], f[4].replace("{base}", base), Double.valueOf(f[2]), Double.valueOf(f[3]),
							new Date(System.currentTimeMillis() - Long.parseLong(f[5]) * 60000));
				}
			}
		}
	}

	public String getBaseUrl() {
		return base;
	}

	public synchronized User addUser(String screenName, String name, String description) {
		User u = new User();
		u.id = nextId++;
		u.screenName = screenName;
		u.name = name;
		u.description = description;
		users.put(screenName.toLowerCase(Locale.US), u);
		return u;
	}

	public synchronized User getUser(String screenName) {
		return users.get(screenName.toLowerCase(Locale.US));
	}

	/**
	 * lat and lng may be null for a tweet without coordinates.
	 */
	public synchronized Tweet addTweet(String screenName, String text, Double lat, Double lng, Date created) {
		Tweet t = new Tweet();
		t.id = nextId++;
		t.user = getUser(screenName);
		t.text = text;
		t.lat = lat;
		t.lng = lng;
		t.created = created;
		tweets.add(0, t);
		return t;
	}

	public synchronized List<Tweet> getTweets() {
		return new ArrayList<Tweet>(tweets);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				route(ex);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * No OAuth signature, consumer key or HTTP method is checked on any route here; Twitter
	 * rejects requests that are unsigned, wrongly signed or sent with the wrong method.
	 */
	private void route(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		if (path.startsWith("/img/")) {
			sendImage(ex, path.substring(5));
		} else if (path.equals("/oauth/request_token")) {
			String token = "req" + random.nextInt(Integer.MAX_VALUE);
			requestTokens.put(token, new String[] { "secret" + random.nextInt(Integer.MAX_VALUE), null, null });
			sendText(ex, "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token)[0]
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
			authorize(ex, p);
		} else if (path.equals("/oauth/access_token")) {
			String[] req = requestTokens.get(p.get("oauth_token"));
			if (req == null || req[2] == null || !req[1].equals(p.get("oauth_verifier"))) {
				send(ex, 401, "text/plain", "Invalid request token or verifier".getBytes(StandardCharsets.UTF_8));
				return;
			}
			requestTokens.remove(p.get("oauth_token"));
			String token = "acc" + random.nextInt(Integer.MAX_VALUE);
			accessTokens.put(token, req[2]);
			User u = getUser(req[2]);
			sendText(ex, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&user_id=" + u.id
					+ "&screen_name=" + u.screenName);
		} else if (path.startsWith("/1.1/")) {
			// The caller is found from oauth_token alone, so a request carrying a known access
			// token acts as that user whatever secret it was signed with, unlike Twitter, which
			// checks the signature.
			User me = accessTokens.containsKey(p.get("oauth_token")) ? getUser(accessTokens.get(p.get("oauth_token"))) : null;
			if (me == null) {
				sendJson(ex, 401, new JSONObject().put("errors", new JSONArray().put(
						new JSONObject().put("message", "Invalid or expired token").put("code", 89))).toString());
			} else {
				rest(ex, path.substring(5).replace(".json", ""), p, me);
			}
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
		String[] req = requestTokens.get(p.get("oauth_token"));
		String screenName = p.get("screen_name");
		if (req == null) {
			send(ex, 401, "text/plain", "Unknown request token".getBytes(StandardCharsets.UTF_8));
		} else if (screenName == null || screenName.length() == 0) {
			String form = "<html><body><form method=\"get\"><input type=\"hidden\" name=\"oauth_token\" value=\""
					+ p.get("oauth_token") + "\"/>Screen name: <input name=\"screen_name\"/>"
					+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
			send(ex, 200, "text/html", form.getBytes(StandardCharsets.UTF_8));
		} else {
			// An unknown screen name becomes a new user and no password is asked for; Twitter
			// signs in only existing accounts, with their credentials.
			if (getUser(screenName) == null) {
				addUser(screenName, screenName, "");
			}
			req[1] = String.valueOf(100000 + random.nextInt(900000));
			req[2] = getUser(screenName).screenName;
			// The redirect always goes to CALLBACK, whatever oauth_callback the app sent with its
			// request_token call; Twitter redirects to the callback given there.
			ex.getResponseHeaders().add("Location", CALLBACK + "?oauth_token=" + p.get("oauth_token")
					+ "&oauth_verifier=" + req[1]);
			send(ex, 302, "text/plain", new byte[0]);
		}
	}

	private void rest(HttpExchange ex, String call, Map<String, String> p, User me) throws IOException, JSONException {
		if (call.equals("account/verify_credentials")) {
			sendJson(ex, 200, user(me).toString());
		} else if (call.equals("users/show") || call.equals("friendships/create")) {
			User u = null;
			if (p.containsKey("screen_name")) {
				u = getUser(p.get("screen_name"));
			} else {
				for (User each : users.values()) {
					if (String.valueOf(each.id).equals(p.get("user_id"))) {
						u = each;
					}
				}
			}
			if (u == null) {
				sendJson(ex, 404, new JSONObject().put("errors", new JSONArray().put(
						new JSONObject().put("message", "User not found").put("code", 50))).toString());
				return;
			}
			if (call.equals("friendships/create") && !me.following.contains(u.screenName)) {
				me.following.add(u.screenName);
			}
			sendJson(ex, 200, user(u).toString());
		} else if (call.equals("search/tweets")) {
			JSONArray statuses = new JSONArray();
			int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 15;
			for (Tweet t : tweets) {
				if (statuses.length() < count && matches(t, p.get("q"), p.get("geocode"))) {
					statuses.put(status(t));
				}
			}
			JSONObject meta = new JSONObject().put("completed_in", 0.01).put("max_id", nextId).put("since_id", 0)
					.put("refresh_url", "").put("count", count).put("query", p.get("q"));
			sendJson(ex, 200, new JSONObject().put("statuses", statuses).put("search_metadata", meta).toString());
		} else if (call.equals("statuses/user_timeline")) {
			JSONArray list = new JSONArray();
			for (Tweet t : tweets) {
				// Every tweet of the user is returned, newest first, and count, since_id and
				// max_id are ignored; Twitter returns 20 by default and pages with those
				// parameters.
				if (t.user.screenName.equalsIgnoreCase(p.get("screen_name"))) {
					list.put(status(t));
				}
			}
			sendJson(ex, 200, list.toString());
		} else if (call.equals("statuses/update")) {
			// No length limit or duplicate check is made, so a repeated or over-long status is
			// stored like any other; Twitter rejects both with an error.
			Tweet t = addTweet(me.screenName, p.get("status"), p.containsKey("lat") ? Double.valueOf(p.get("lat")) : null,
					p.containsKey("long") ? Double.valueOf(p.get("long")) : null, new Date());
			if (p.containsKey("in_reply_to_status_id")) {
				t.inReplyTo = Long.parseLong(p.get("in_reply_to_status_id"));
			}
			sendJson(ex, 200, status(t).toString());
		} else if (call.startsWith("statuses/retweet/")) {
			// The same user may retweet the same tweet again and gets a second copy; Twitter
			// refuses a repeated retweet.
			long id = Long.parseLong(call.substring("statuses/retweet/".length()));
			for (Tweet original : new ArrayList<Tweet>(tweets)) {
				if (original.id == id) {
					Tweet rt = addTweet(me.screenName, "RT @" + original.user.screenName + ": " + original.text,
							null, null, new Date());
					sendJson(ex, 200, status(rt).put("retweeted_status", status(original)).toString());
					return;
				}
			}
			sendJson(ex, 404, new JSONObject().put("errors", new JSONArray().put(
					new JSONObject().put("message", "No status found with that ID.").put("code", 144))).toString());
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * Words separated by spaces must all be in the text; "OR" between two words makes them
	 * alternatives. geocode "lat,lng,Nkm" keeps the tweets within N km.
	 */
	static boolean matchesQuery(String text, String q) {
		// Words match as substrings anywhere in the text, so a query word "cat" also finds
		// "concatenate", and no other search operators (quoted phrases, a leading minus, from:)
		// are understood; Twitter matches whole words and supports these operators.
		List<List<String>> groups = new ArrayList<List<String>>();
		boolean or = false;
		for (String word : (q == null ? "" : q.trim()).split("\\s+")) {
			if (word.length() == 0) {
				continue;
			}
			if (word.equals("OR")) {
				or = true;
				continue;
			}
			if (!or || groups.isEmpty()) {
				groups.add(new ArrayList<String>());
			}
			groups.get(groups.size() - 1).add(word.toLowerCase(Locale.US));
			or = false;
		}
		String lower = text.toLowerCase(Locale.US);
		for (List<String> group : groups) {
			boolean any = false;
			for (String word : group) {
				any |= lower.contains(word);
			}
			if (!any) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(Tweet t, String q, String geocode) {
		if (geocode != null) {
			// Only a radius in km is read here, while Twitter also accepts mi; tweets without
			// coordinates are never returned by a geocode search.
			String[] g = geocode.replace("km", "").split(",");
			if (t.lat == null || distanceKm(t.lat, t.lng, Double.parseDouble(g[0]), Double.parseDouble(g[1])) > Double.parseDouble(g[2])) {
				return false;
			}
		}
		return matchesQuery(t.text, q);
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private JSONObject user(User u) throws JSONException {
		int followers = 0;
		for (User other : users.values()) {
			followers += other.following.contains(u.screenName) ? 1 : 0;
		}
		// created_at is the Unix epoch for every user, and followers_count is counted from the
		// following lists of users known to this server.
		return new JSONObject().put("id", u.id).put("id_str", String.valueOf(u.id)).put("screen_name", u.screenName)
				.put("name", u.name).put("description", u.description).put("followers_count", followers)
				.put("friends_count", u.following.size()).put("created_at", date(new Date(0)))
				.put("profile_image_url", base + "img/avatar_" + u.screenName + ".png")
				.put("profile_image_url_https", base + "img/avatar_" + u.screenName + ".png");
	}

	/**
	 * Entities are taken from the text: @mentions of known users, #hashtags and http(s) links.
	 */
	private JSONObject status(Tweet t) throws JSONException {
		JSONArray mentions = new JSONArray(), hashtags = new JSONArray(), urls = new JSONArray();
		Matcher m = Pattern.compile("@(\\w+)|#(\\w+)|https?://\\S+").matcher(t.text);
		while (m.find()) {
			JSONArray indices = new JSONArray().put(m.start()).put(m.end());
			if (m.group(1) != null && getUser(m.group(1)) != null) {
				User u = getUser(m.group(1));
				mentions.put(new JSONObject().put("screen_name", u.screenName).put("name", u.name).put("id", u.id)
						.put("indices", indices));
			} else if (m.group(2) != null) {
				hashtags.put(new JSONObject().put("text", m.group(2)).put("indices", indices));
			} else if (m.group(1) == null) {
				// Links are returned as written, with expanded_url equal to url; Twitter wraps
				// links in its t.co shortener and gives the original as expanded_url.
				urls.put(new JSONObject().put("url", m.group()).put("expanded_url", m.group())
						.put("display_url", m.group().replaceFirst("https?://", "")).put("indices", indices));
			}
		}
		// source is always "web", whatever client posted the tweet.
		JSONObject s = new JSONObject().put("id", t.id).put("id_str", String.valueOf(t.id)).put("text", t.text)
				.put("created_at", date(t.created)).put("source", "web").put("user", user(t.user))
				.put("entities", new JSONObject().put("user_mentions", mentions).put("hashtags", hashtags).put("urls", urls));
		if (t.inReplyTo > 0) {
			s.put("in_reply_to_status_id", t.inReplyTo);
		}
		if (t.lat != null) {
			s.put("coordinates", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(t.lng).put(t.lat)));
		}
		return s;
	}

	/**
	 * A 48 px square in a colour taken from the image's name.
	 */
	private void sendImage(HttpExchange ex, String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		// Every avatar and media link gives a plain square of one colour rather than an uploaded
		// picture.
		Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	/**
	 * Query, form body and OAuth Authorization header parameters, decoded, in one map.
	 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		for (String pairs : new String[] { query, body.toString("UTF-8") }) {
			if (pairs != null && pairs.length() > 0) {
				for (String pair : pairs.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find()) {
				p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return p;
	}

	private static void sendText(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
