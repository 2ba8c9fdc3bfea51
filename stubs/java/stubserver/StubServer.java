// Stand-in for the game's servers: puzzle content from files and the leaderboard kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static HttpServer server;

	private static final File contentRoot = new File(System.getProperty("stubs.content", "stubs/content"));

	// leaderboard: players by id, scores by identity id + discipline, then by player id
	private static final Map<String, Player> players = new HashMap<String, Player>();
	private static final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
	private static int lastPlayerId = 0;

	private static class Player {
		String id, name, faceId;
	}

	public static synchronized void start() {
		if (server != null)
			return;
		HttpsServer secure;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			// the same answers over https, with the certificate of the trust store that the tests' JVM is given
			secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stubserver.p12"))) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		for (HttpServer s : new HttpServer[] {server, secure}) {
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					try {
						serve(exchange);
					} finally {
						exchange.close();
					}
				}
			});
			s.start();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("StubServer on 127.0.0.1:80 and 443, content " + contentRoot.getAbsolutePath());
		Thread.currentThread().join();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/Puzzles/getAllCategories.php")) {
			String id = queryParams(exchange.getRequestURI().getRawQuery()).get("id");
			sendFile(exchange, id == null ? null : "category_" + id + ".xml");
		} else if (path.startsWith("/content/")) {
			sendFile(exchange, path.substring("/content/".length()));
		} else if (path.startsWith("/wbgc/")) {
			Map<String, String> params = queryParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			String answer = leaderboard(path.substring("/wbgc/".length()), params);
			if (answer == null)
				send(exchange, 404, null, new byte[0]);
			else
				// names go out as UTF-8 bytes under an ISO-8859-1 declaration: WBGCParser re-decodes them that way
				send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<wbgc>" + answer + "</wbgc>\n").getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, null, new byte[0]);
		}
	}

	private static void sendFile(HttpExchange exchange, String name) throws IOException {
		File file = name == null || name.contains("..") ? null : new File(contentRoot, name);
		if (file == null || !file.isFile()) {
			send(exchange, 404, null, new byte[0]);
			return;
		}
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".xml") ? "text/xml" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static synchronized String leaderboard(String script, Map<String, String> p) {
		Player player = players.get(p.get("playerID"));
		if (script.equals("register2a.php")) {
			String faceId = value(p, "faceID");
			if (player == null && faceId.length() > 0)
				for (Player known : players.values())
					if (faceId.equals(known.faceId))
						player = known;
			if (player == null) {
				player = new Player();
				player.id = String.valueOf(++lastPlayerId);
				player.name = value(p, "userName");
				players.put(player.id, player);
			}
			if (faceId.length() > 0)
				player.faceId = faceId;
			return message(true, null) + userElement(player);
		} else if (script.equals("changeUsername2.php")) {
			if (player == null)
				return message(false, null);
			player.name = value(p, "userName");
			return message(true, null) + userElement(player);
		} else if (script.equals("submit2.php") || script.equals("submitAndGetRank.php")) {
			Long score = parseScore(p.get("score"));
			if (player == null || score == null)
				return message(false, null);
			Map<String, Long> table = table(p);
			Long old = table.get(player.id);
			if (old == null || score > old || "YES".equals(p.get("save")))
				table.put(player.id, score);
			String rank = script.equals("submitAndGetRank.php") ? String.valueOf(rank(table, table.get(player.id))) : null;
			return message(true, rank);
		} else if (script.equals("getScore2.php")) {
			if (player == null)
				return message(false, null);
			Map<String, Long> table = table(p);
			Long own = table.get(player.id);
			StringBuilder answer = new StringBuilder(message(true, null));
			answer.append(scoreElement("scoreUser", player, own == null ? "" : own.toString(), own == null ? 0 : rank(table, own)));
			List<Map.Entry<String, Long>> rows = new ArrayList<Map.Entry<String, Long>>(table.entrySet());
			rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
			for (Map.Entry<String, Long> row : rows)
				answer.append(scoreElement("score", players.get(row.getKey()), row.getValue().toString(), rank(table, row.getValue())));
			return answer.toString();
		}
		return null;
	}

	private static Map<String, Long> table(Map<String, String> p) {
		String key = value(p, "identityID") + "|" + value(p, "disciplineID");
		Map<String, Long> table = scores.get(key);
		if (table == null) {
			table = new HashMap<String, Long>();
			scores.put(key, table);
		}
		return table;
	}

	// higher score first; equal scores share a rank
	private static int rank(Map<String, Long> table, long score) {
		int rank = 1;
		for (long other : table.values())
			if (other > score)
				rank++;
		return rank;
	}

	private static Long parseScore(String score) {
		try {
			return Long.valueOf(score);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String message(boolean status, String rank) {
		return "<message status=\"" + (status ? "YES" : "NO") + "\"" + (rank == null ? "" : " rank=\"" + rank + "\"") + "/>";
	}

	private static String userElement(Player player) {
		return "<user id=\"" + player.id + "\" name=\"" + escape(player.name) + "\"/>";
	}

	private static String scoreElement(String element, Player player, String score, int rank) {
		return "<" + element + " pid=\"" + player.id + "\" name=\"" + escape(player.name) + "\" score=\"" + score
				+ "\" rank=\"" + rank + "\" facebookId=\"" + escape(player.faceId == null ? "" : player.faceId) + "\"/>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String value(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v;
	}

	// parses "a=1&b=2" (a query string or a form-urlencoded body)
	private static Map<String, String> queryParams(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
	}
}
