/*
 * Stand-in for the app's server, which can't be had here: a small working replacement on the JDK's
 * HTTP server, listening on 127.0.0.1 only. Every POST to /email, /mobile, /find, /report,
 * /notice and /paypal is kept and answered 200; /version answers {"android": newest version it
 * was started with}; /product answers the JSON array of the products it holds.
 *
 * Run it on its own:  java -cp target/classes com.prirator.server.StandInServer [port] [version]
 */
package com.prirator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
	private static final String[] KEPT = { "/email", "/mobile", "/find", "/report", "/notice", "/paypal" };

	private final HttpServer server;
	private final String newestVersion;
	private final List<String> products = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, List<String>> received = new HashMap<String, List<String>>();

	public StandInServer(int port, String newestVersion) throws IOException {
		this.newestVersion = newestVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String path : KEPT) {
			received.put(path, Collections.synchronizedList(new ArrayList<String>()));
			server.createContext(path, new Handler(path));
		}
		server.createContext("/version", new Handler("/version"));
		server.createContext("/product", new Handler("/product"));
		// a slow client holds up no other request
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String version = args.length > 1 ? args[1] : "1.0.0";
		new StandInServer(port, version).start();
		System.out.println("server on http://127.0.0.1:" + port + ", newest android version " + version);
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	/**
	 * Lets the exchanges under way finish (1 s at most), so no client loses its answer.
	 */
	public void stop() {
		server.stop(1);
	}

	/**
	 * A product as the JSON object text that /product lists.
	 */
	public void addProduct(String productJson) {
		products.add(productJson);
	}

	/**
	 * The bodies posted to the path, oldest first.
	 */
	public List<String> received(String path) {
		synchronized (received.get(path)) {
			return new ArrayList<String>(received.get(path));
		}
	}

	private class Handler implements HttpHandler {
		private final String path;

		Handler(String path) {
			this.path = path;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String body = read(exchange.getRequestBody());
			int status = 200;
			String answer;
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				answer = "";
			} else if (path.equals("/version")) {
				answer = "{\"android\":\"" + newestVersion.replace("\"", "") + "\"}";
			} else if (path.equals("/product")) {
				synchronized (products) {
					answer = "[" + String.join(",", products) + "]";
				}
			} else {
				received.get(path).add(body);
				answer = "{\"result\":\"ok\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
