/*
 * Stand-in for the app's API server, which can't be had here. It answers only what the app calls,
 * over HTTPS on 127.0.0.1 (port 443 unless another is given), with the self-signed certificate in
 * stubs/server.p12: the API under /tv/api/ for registered users
 * (HTTP Basic), the show-info page under /tv/mobile/android12/, and /api/register. Shows and
 * episodes come from a catalogue file (see stubs/catalogue.json); users, followed shows and
 * watched states are kept in memory.
 *
 * Start: java -cp <classes>:<gson jar> apiserver.ApiServer <catalogue.json> [minimum app version] [port]
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
	/** The app's Gson date format, used for every date in the JSON. */
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	/** The format of the "since" field that the app posts. */
	static final String SINCE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZ";
	/** The stand-in's self-signed key and certificate for tvtracker.example and tvepisodes.example. */
	static final String KEYSTORE = "stubs/server.p12";
	static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

	static class WatchedEpisode {
		int episode_id;
		int status;
		Date modified;
	}

	static class UserShow {
		int show_id;
		Date modified;
		int ignored = 0;
	}

	static class RegisterError {
		String field;
		String error;

		RegisterError(String field, String error) {
			this.field = field;
			this.error = error;
		}
	}

	static class User {
		String password;
		String email;
		Map<Integer, UserShow> followed = new LinkedHashMap<>();
		Map<Integer, WatchedEpisode> watched = new LinkedHashMap<>();
	}

	final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
	final List<JsonObject> shows = new ArrayList<>();
	final int minimumVersion;
	final Map<String, User> users = new HashMap<>();
	HttpServer server;

	public ApiServer(String cataloguePath, int minimumVersion) throws IOException {
		this.minimumVersion = minimumVersion;
		try (Reader reader = new FileReader(cataloguePath, StandardCharsets.UTF_8)) {
			for (JsonElement e : gson.fromJson(reader, JsonObject.class).getAsJsonArray("shows")) {
				JsonObject show = e.getAsJsonObject();
				for (JsonElement episode : show.getAsJsonArray("episodes")) {
					episode.getAsJsonObject().add("show_id", show.get("id"));
				}
				shows.add(show);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = new ApiServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		s.start(args.length > 2 ? Integer.parseInt(args[2]) : 443);
		System.out.println("Serving " + s.shows.size() + " shows on 127.0.0.1:" + s.server.getAddress().getPort());
	}

	public void start(int port) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		server = https;
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", "server error");
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			try (InputStream in = exchange.getRequestBody()) {
				params.putAll(parseQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
		}

		if (path.equals("/api/register")) {
			sendJson(exchange, register(params));
		} else if (path.equals("/tv/mobile/android12/show-info")) {
			JsonObject show = showByTvrageId(params.get("tvrage"));
			if (show == null) {
				send(exchange, 404, "text/html", "<html><body>Unknown show</body></html>");
			} else {
				send(exchange, 200, "text/html; charset=utf-8", showInfoPage(show));
			}
		} else if (path.startsWith("/tv/api/")) {
			api(exchange, path.substring("/tv/api/".length()), params);
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	void api(HttpExchange exchange, String call, Map<String, String> params) throws IOException {
		String version = exchange.getRequestHeaders().getFirst("X-Android-Version");
		if (version != null && Integer.parseInt(version) < minimumVersion) {
			exchange.getResponseHeaders().add("X-Wrong-Version", "1");
		}

		User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			send(exchange, 401, "text/plain", "unauthorized");
			return;
		}

		JsonObject out = new JsonObject();
		synchronized (this) {
			if (call.equals("recent")) {
				out.addProperty("success", true);
			} else if (call.equals("trending")) {
				List<JsonObject> list = new ArrayList<>(shows);
				list.sort(Comparator.comparingInt(s -> -followers(s.get("id").getAsInt())));
				out.add("shows", withoutEpisodes(list));
			} else if (call.equals("find-shows")) {
				String name = params.getOrDefault("name", "").toLowerCase(Locale.ROOT);
				List<JsonObject> list = new ArrayList<>();
				for (JsonObject s : shows) {
					if (s.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name)) {
						list.add(s);
					}
				}
				out.add("results", withoutEpisodes(list));
			} else if (call.startsWith("add-tvrage-show/")) {
				JsonObject show = showByTvrageId(call.substring("add-tvrage-show/".length()));
				if (show != null && !user.followed.containsKey(show.get("id").getAsInt())) {
					UserShow us = new UserShow();
					us.show_id = show.get("id").getAsInt();
					us.modified = new Date();
					user.followed.put(us.show_id, us);
				}
				out.addProperty("success", show != null);
			} else if (call.equals("episodes-changes-for-user")) {
				Date since = parseSince(params.get("since"));
				List<JsonObject> changedShows = new ArrayList<>();
				JsonArray episodes = new JsonArray();
				for (UserShow us : user.followed.values()) {
					JsonObject show = showById(us.show_id);
					boolean newToUser = us.modified.after(since);
					int count = episodes.size();
					for (JsonElement e : show.getAsJsonArray("episodes")) {
						boolean added = parseDate(e.getAsJsonObject().get("added").getAsString()).after(since);
						if (newToUser || added) {
							episodes.add(e);
						}
					}
					if (newToUser || episodes.size() > count) {
						changedShows.add(show);
					}
				}
				addDates(out, since);
				out.add("shows", withoutEpisodes(changedShows));
				out.add("episodes", episodes);
			} else if (call.equals("watched-episodes-changes-for-user")) {
				Date since = parseSince(params.get("since"));
				List<WatchedEpisode> posted = gson.fromJson(params.getOrDefault("watched_episodes", "[]"),
						new TypeToken<List<WatchedEpisode>>() {}.getType());
				for (WatchedEpisode w : posted) {
					if (w.modified == null) {
						w.modified = new Date();
					}
					user.watched.put(w.episode_id, w);
				}
				List<WatchedEpisode> watched = new ArrayList<>();
				for (WatchedEpisode w : user.watched.values()) {
					if (w.modified.after(since)) {
						watched.add(w);
					}
				}
				List<UserShow> userShows = new ArrayList<>();
				for (UserShow us : user.followed.values()) {
					if (us.modified.after(since)) {
						userShows.add(us);
					}
				}
				addDates(out, since);
				out.add("watched_episodes", gson.toJsonTree(watched));
				out.add("user_shows", gson.toJsonTree(userShows));
			} else {
				send(exchange, 404, "text/plain", "not found");
				return;
			}
		}
		sendJson(exchange, out);
	}

	synchronized JsonObject register(Map<String, String> params) {
		String username = params.getOrDefault("username", "");
		String email = params.getOrDefault("email", "");
		List<RegisterError> errors = new ArrayList<>();
		if (username.length() < 3) {
			errors.add(new RegisterError("username", "too-short"));
		} else if (users.containsKey(username)) {
			errors.add(new RegisterError("username", "already-exists"));
		}
		if (email.length() < 5) {
			errors.add(new RegisterError("email", "too-short"));
		} else {
			for (User u : users.values()) {
				if (u.email.equalsIgnoreCase(email)) {
					errors.add(new RegisterError("email", "already-exists"));
					break;
				}
			}
		}
		if (params.getOrDefault("password", "").length() < 5) {
			errors.add(new RegisterError("password", "too-short"));
		}
		for (String field : new String[] {"first_name", "last_name"}) {
			if (params.getOrDefault(field, "").isEmpty()) {
				errors.add(new RegisterError(field, "too-short"));
			}
		}

		JsonObject out = new JsonObject();
		if (errors.isEmpty()) {
			User user = new User();
			user.password = params.get("password");
			user.email = email;
			users.put(username, user);
			out.addProperty("uid", users.size());
		}
		out.addProperty("success", errors.isEmpty());
		out.add("errors", gson.toJsonTree(errors));
		return out;
	}

	/** Accepts the Basic scheme in any case, as the app sends both "Basic" and "basic". */
	synchronized User authenticate(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String[] login;
		try {
			login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		} catch (IllegalArgumentException e) {
			return null;
		}
		User user = users.get(login[0]);
		return user != null && login.length == 2 && user.password.equals(login[1]) ? user : null;
	}

	int followers(int showId) {
		int count = 0;
		for (User u : users.values()) {
			if (u.followed.containsKey(showId)) {
				count++;
			}
		}
		return count;
	}

	JsonObject showById(int id) {
		for (JsonObject s : shows) {
			if (s.get("id").getAsInt() == id) {
				return s;
			}
		}
		return null;
	}

	JsonObject showByTvrageId(String tvrageId) {
		for (JsonObject s : shows) {
			if (s.get("tvrage_id").getAsString().equals(tvrageId)) {
				return s;
			}
		}
		return null;
	}

	static JsonArray withoutEpisodes(List<JsonObject> list) {
		JsonArray out = new JsonArray();
		for (JsonObject s : list) {
			JsonObject copy = s.deepCopy();
			copy.remove("episodes");
			out.add(copy);
		}
		return out;
	}

	void addDates(JsonObject out, Date since) {
		Date now = new Date();
		out.add("since", gson.toJsonTree(since));
		out.add("date", gson.toJsonTree(now));
		out.add("sync_date", gson.toJsonTree(now));
	}

	static Date parseSince(String since) {
		try {
			return new SimpleDateFormat(SINCE_FORMAT, Locale.US).parse(since);
		} catch (ParseException | NullPointerException e) {
			return new Date(0);
		}
	}

	/** A catalogue date that does not parse is a fault in the server's data: the call answers 500. */
	static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			throw new IllegalStateException("bad date in the catalogue: " + date, e);
		}
	}

	static String showInfoPage(JsonObject show) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(show.get("name").getAsString())
				+ "</title></head><body onload=\"Android.hideProgressBar()\">"
				+ "<h2>" + escape(show.get("name").getAsString()) + "</h2>"
				+ "<p>" + escape(show.get("status").getAsString()) + "</p>"
				+ "<p>" + escape(show.get("summary").getAsString()) + "</p>"
				+ "<button onclick=\"Android.addShow()\">Add</button></body></html>";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
		send(exchange, 200, "application/json", gson.toJson(body));
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
