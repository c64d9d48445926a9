package com.obririx.scoreapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the publisher's score API (a game's server, not rebuilt), on loopback only. A user
 * signs in from a trusted app with his Facebook uid and gets a session cookie; his posted scores
 * are kept; the best score of the listed users ("asis") or of everybody ("global") is listed as
 * game_0, game_1, ... Start it and point the app at it with the system property "publisher.api".
 */
public class ScoreApiServer {
	private final HttpServer server;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, List<Integer>> scores = new HashMap<String, List<Integer>>();

	public ScoreApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** The base the app's URLs take, e.g. http://127.0.0.1:40123 */
	public String getBase() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String uid = null;
		if (cookie != null && cookie.startsWith("session="))
			uid = sessions.get(cookie.substring("session=".length()));
		String body;
		if (path.endsWith("/user/loginfromtrustedapp")) {
			String user = form.get("aggregatorUserID");
			if (user == null || user.isEmpty()) {
				body = status("Failure");
			} else {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				body = status("Success");
			}
		} else if (uid == null) {
			body = status("Failure");
		} else if (path.endsWith("/stat/addstatistic")) {
			List<Integer> list = scores.get(uid);
			if (list == null)
				scores.put(uid, list = new ArrayList<Integer>());
			list.add(Integer.parseInt(form.get("statvalue")));
			body = status("Success");
		} else if (path.endsWith("/stat/liststatisticbest")) {
			body = listBest(form);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String listBest(Map<String, String> form) {
		List<String> users = new ArrayList<String>(scores.keySet());
		String auids = form.get("auids");
		if (!"global".equals(form.get("sortby")))
			users.retainAll(auids == null ? Collections.<String>emptyList() : Arrays.asList(auids.split(",")));
		final Map<String, Integer> best = new HashMap<String, Integer>();
		for (String user : users)
			best.put(user, Collections.max(scores.get(user)));
		Collections.sort(users, (a, b) -> best.get(b) - best.get(a));
		StringBuilder sb = new StringBuilder("{\"status\":\"Success\"");
		for (int i = 0; i < Math.min(10, users.size()); i++) {
			String user = users.get(i);
			sb.append(",\"game_").append(i).append("\":{\"ranking\":\"").append(i + 1)
				.append("\",\"firstname\":\"Player\",\"lastname\":\"").append(user)
				.append("\",\"picsmall\":\"\",\"stat\":\"").append(best.get(user)).append("\"}");
		}
		return sb.append('}').toString();
	}

	private static String status(String status) {
		return "{\"status\":\"" + status + "\"}";
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
