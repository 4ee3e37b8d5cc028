/*
 * Stand-in for the studio server https://news.studio.example that the NoodleNews SDK talks to: a small
 * HTTPS server on 127.0.0.1:443 (a hosts file points the name here) with its data in studio.json beside
 * this file. It keeps its users, views and acknowledgements while it runs.
 *   GET  game/          the game's play gap, whether it is child-directed, and the studio's other games
 *   POST session/       the user's ids, the campaigns for games the user hasn't installed, unread support
 *   POST campaign_view/ records a view;  POST ack_content/ marks support responses read
 *   GET  media/NAME     placeholder creative images and videos;  GET /  the more-games page
 * Keys that the SDK hides are made by calling its placeholder with the same id.
 */
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed._u6e8u6e6u6e4;

public class StudioServer {
	private static final Path FOLDER = Paths.get("stubs/server/studio");
	private static StudioServer running;

	/** The studio's games, campaigns and support responses, as loaded from studio.json. */
	public final JSONObject data;
	/** Users by id; each holds its support_id and the ids of the support responses it acknowledged. */
	public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	public final List<JSONObject> views = new CopyOnWriteArrayList<>();
	public final List<JSONObject> sessions = new CopyOnWriteArrayList<>();
	private final HttpsServer server;

	private StudioServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(FOLDER.resolve("studio.json")), StandardCharsets.UTF_8));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/studio/keystore.p12")) {
			keyStore.load(in, "noodles".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "noodles".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized StudioServer start() throws Exception {
		if (running == null) {
			running = new StudioServer();
		}
		return running;
	}

	/** Stops the server; the next start() begins again from studio.json. */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject post = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			JSONObject game = data.getJSONObject("games").optJSONObject(String.valueOf(query.get("bundle_id")));
			if (path.equals("/game/")) {
				sendJSON(exchange, 200, gameDetails(game, query.get("bundle_id")));
			} else if (path.equals("/session/")) {
				sessions.add(post);
				if (game == null) {
					sendJSON(exchange, 404, new JSONObject().put("error", "unknown game"));
				} else {
					sendJSON(exchange, 200, session(post));
				}
			} else if (path.equals("/campaign_view/")) {
				views.add(post);
				sendJSON(exchange, 200, new JSONObject().put("views", views.size()));
			} else if (path.equals("/ack_content/") && users.containsKey(post.optString("id"))) {
				JSONArray ids = post.getJSONArray("support_ids");
				JSONArray acknowledged = users.get(post.getString("id")).getJSONArray("acknowledged");
				for (int i = 0; i < ids.length(); i++) {
					acknowledged.put(ids.getInt(i));
				}
				sendJSON(exchange, 200, new JSONObject().put("acknowledged", acknowledged));
			} else if (path.startsWith("/media/") && Files.isRegularFile(FOLDER.resolve(path.substring(1)))) {
				String type = path.endsWith(".png") ? "image/png" : "video/mp4";
				send(exchange, 200, type, Files.readAllBytes(FOLDER.resolve(path.substring(1))));
			} else if (path.equals("/")) {
				send(exchange, 200, "text/html; charset=utf-8", moreGamesPage(query.get("bundle_id")).getBytes(StandardCharsets.UTF_8));
			} else {
				sendJSON(exchange, 404, new JSONObject().put("error", "not found"));
			}
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** An unknown game gets the defaults: no play gap, not child-directed, no games. */
	private JSONObject gameDetails(JSONObject game, String bundleId) throws JSONException {
		JSONObject details = new JSONObject()
				.put("seconds_between_views", game == null ? 0 : game.getInt("seconds_between_views"))
				.put("child_directed", game != null && game.getBoolean("child_directed"));
		JSONObject others = new JSONObject();
		if (game != null) {
			JSONObject games = data.getJSONObject("games");
			for (Iterator<String> i = games.keys(); i.hasNext(); ) {
				String other = i.next();
				if (!other.equals(bundleId)) {
					others.put(other, new JSONObject().put("name", games.getJSONObject(other).getString("name")));
				}
			}
		}
		return details.put("games", others);
	}

	private JSONObject session(JSONObject post) throws JSONException {
		JSONObject user = users.get(post.optString("id"));
		if (user == null) {
			String id = UUID.randomUUID().toString();
			user = new JSONObject().put("id", id)
					.put("support_id", "NN-" + id.substring(0, 6).toUpperCase())
					.put("acknowledged", new JSONArray());
			users.put(id, user);
		}
		List<String> installed = new ArrayList<>();
		JSONArray games = post.optJSONArray("games");
		for (int i = 0; games != null && i < games.length(); i++) {
			installed.add(games.getString(i));
		}

		JSONArray campaigns = new JSONArray();
		JSONArray allCampaigns = data.getJSONArray("campaigns");
		for (int i = 0; i < allCampaigns.length(); i++) {
			JSONObject campaign = allCampaigns.getJSONObject(i);
			if (!installed.contains(campaign.getString("game"))) {
				campaigns.put(forClient(campaign));
			}
		}

		JSONArray responses = new JSONArray();
		JSONArray allResponses = data.getJSONArray("support_responses");
		List<Integer> acknowledged = new ArrayList<>();
		JSONArray acknowledgedIds = user.getJSONArray("acknowledged");
		for (int i = 0; i < acknowledgedIds.length(); i++) {
			acknowledged.add(acknowledgedIds.getInt(i));
		}
		for (int i = 0; i < allResponses.length(); i++) {
			JSONObject response = allResponses.getJSONObject(i);
			if (!acknowledged.contains(response.getInt("id"))) {
				responses.put(response);
			}
		}
		return new JSONObject().put("id", user.getString("id")).put("support_id", user.getString("support_id"))
				.put("campaigns", campaigns).put("support_responses", responses);
	}

	/** The campaign under the keys that the SDK reads. */
	private static JSONObject forClient(JSONObject campaign) throws JSONException {
		JSONArray creatives = new JSONArray();
		JSONArray source = campaign.getJSONArray("creatives");
		for (int i = 0; i < source.length(); i++) {
			JSONObject creative = new JSONObject(source.getJSONObject(i).toString());
			creative.put(_u6e8u6e6u6e4._۟ۦۥ(412), creative.remove("type"));
			creatives.put(creative);
		}
		return new JSONObject()
				.put(_u6e8u6e6u6e4._۟ۦۥ(1203), campaign.getInt("id"))
				.put(_u6e8u6e6u6e4._۟ۦۥ(16877), campaign.getInt("seconds_between_views"))
				.put(_u6e8u6e6u6e4._۟ۦۥ(7849), creatives)
				.put(_u6e8u6e6u6e4._۟ۦۥ(16908), campaign.getJSONArray("native"));
	}

	private String moreGamesPage(String bundleId) throws JSONException {
		StringBuilder page = new StringBuilder("<html><body><h1>More games</h1><ul>");
		JSONObject games = data.getJSONObject("games");
		for (Iterator<String> i = games.keys(); i.hasNext(); ) {
			String game = i.next();
			if (!game.equals(bundleId)) {
				page.append("<li><a href=\"market://details?id=").append(game).append("\">")
						.append(games.getJSONObject(game).getString("name")).append("</a></li>");
			}
		}
		return page.append("</ul></body></html>").toString();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void sendJSON(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
