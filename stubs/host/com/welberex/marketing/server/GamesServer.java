/*
 * Stands in for the maker's two servers, which can't be had: the More Games list service
 * (https://games.example: GET /getGames/<package>/<language> and the images it names) and the
 * feedback service (https://feedback-service.example: POST /feedback?...). One local HTTP server
 * on 127.0.0.1 answers the list of the asked package and language (or the package's fallback
 * language) from games.json beside this file, 404 for a package it has no list for, serves each
 * image it names as a solid-colour PNG (banners wide, icons square) and records the query of each
 * feedback post. start() also routes those two hosts to it inside this JVM; any other https host
 * is unknown, as on this closed network. It is not part of the game.
 */
package com.welberex.marketing.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamesServer {
	public static final String GAMES_HOST = "games.example";
	public static final String FEEDBACK_HOST = "feedback-service.example";
	/** The port of the running server, read by the https routing (set once per JVM). */
	private static final String PORT_PROPERTY = "games.server.port";

	private static GamesServer sInstance;

	private final HttpServer mServer;
	private final String mData = data();
	private volatile String mGameList;
	private volatile CountDownLatch mHold;
	private final List<Map<String, String>> mFeedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server (once per JVM until stop()) with the list of games.json, and routes the two hosts to it. */
	public static synchronized GamesServer start() {
		if (sInstance == null) {
			sInstance = new GamesServer();
		}
		return sInstance;
	}

	/** Stops the server; requests to the two hosts then fail as with a server that is down. */
	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mServer.stop(0);
			sInstance = null;
		}
	}

	private GamesServer() {
		routeHosts();
		try {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
		System.setProperty(PORT_PROPERTY, String.valueOf(mServer.getAddress().getPort()));
	}

	/** Back to the lists of games.json, replies not held and no feedback received. */
	public GamesServer reset() {
		mGameList = null;
		mHold = null;
		mFeedback.clear();
		return this;
	}

	/** Replaces the reply to getGames, e.g. with text that isn't the expected JSON. */
	public void setGameList(String body) {
		mGameList = body;
	}

	/** Holds the replies to getGames until release(), as a slow network would. */
	public void hold() {
		mHold = new CountDownLatch(1);
	}

	public void release() {
		mHold.countDown();
	}

	/** The lists of games.json: package, then language, with "fallback" naming a language. */
	private static String data() {
		try (InputStream in = GamesServer.class.getResourceAsStream("games.json")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The query parameters of each feedback post received, in order. */
	public List<Map<String, String>> feedback() {
		return mFeedback;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body = new byte[0];
		if (path.startsWith("/getGames/") && "GET".equals(exchange.getRequestMethod())) {
			CountDownLatch hold = mHold;
			if (hold != null) {
				try {
					hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			String list = mGameList != null ? mGameList : gameList(path.split("/"));
			if (list != null) {
				body = list.getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
			}
		} else if (path.startsWith("/images/") && mData.contains("https://" + GAMES_HOST + path + "\"")) {
			boolean banner = Pattern.compile("\"image\"\\s*:\\s*\"https://" + GAMES_HOST + Pattern.quote(path) + "\"").matcher(mData).find();
			body = banner ? placeholder(path, 320, 100) : placeholder(path, 128, 128);
		} else if (path.equals("/feedback") && "POST".equals(exchange.getRequestMethod())) {
			mFeedback.add(parseQuery(exchange.getRequestURI().getRawQuery()));
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else {
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The list for /getGames/<package>/<language>, or null when the package has none. */
	private String gameList(String[] path) {
		try {
			JSONObject lists = path.length == 4 ? new JSONObject(mData).optJSONObject(path[2]) : null;
			if (lists == null) {
				return null;
			}
			JSONObject list = lists.optJSONObject(path[3]);
			return (list != null ? list : lists.getJSONObject(lists.getString("fallback"))).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A PNG of the given size in one colour taken from the path. */
	private static byte[] placeholder(String path, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(path.hashCode() & 0xFFFFFF);
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query == null) {
			return result;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return result;
	}

	/**
	 * Installs, once per JVM, an https handler that sends the two hosts to the running server by
	 * plain http and answers any other host as unknown. The port is read per connection, so a
	 * restarted server (or one of another class loader) is found too.
	 */
	private static void routeHosts() {
		if (System.getProperty(PORT_PROPERTY) != null) {
			return;
		}
		System.setProperty(PORT_PROPERTY, "0");
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			@Override
			public URLStreamHandler createURLStreamHandler(String protocol) {
				if (!"https".equals(protocol)) {
					return null;
				}
				return new URLStreamHandler() {
					@Override
					protected int getDefaultPort() {
						return 443;
					}

					@Override
					protected URLConnection openConnection(URL url) throws IOException {
						return openConnection(url, null);
					}

					@Override
					protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
						String host = url.getHost();
						if (!GAMES_HOST.equals(host) && !FEEDBACK_HOST.equals(host)) {
							throw new UnknownHostException(host);
						}
						int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
						return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
					}
				};
			}
		});
	}
}
