package pt.bratevex.comquest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.http.DIFHttpServer;
import pt.bratevex.dif.startup.DIFStart;

/** Starts the program once per test run as the start class does, on the in-memory database the pom sets. */
public class TestProgram {

	private static String baseURL;

	public static synchronized void start() throws Exception {
		DIFStart.start();
	}

	/** Starts the program and its HTTP front on a free port; returns the base URL. */
	public static synchronized String http() throws Exception {
		if (baseURL == null) {
			start();
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("dif.http.port", String.valueOf(port));
			DIFHttpServer.start();
			baseURL = "http://127.0.0.1:" + port + "/";
		}
		return baseURL;
	}

	/** A browser or script: HTTP Basic login when a user is given, one session cookie, redirects followed. */
	public static class Client {

		private final String user;
		private final Map<String, String> cookies = new LinkedHashMap<>();
		public int status;
		public String location;

		public Client(String user) {
			this.user = user;
		}

		public String get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		public String call(String method, String path, String contentType, String body) throws Exception {
			String url = http() + path;
			for (int hop = 0; hop < 5; hop++) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setInstanceFollowRedirects(false);
				c.setRequestMethod(method);
				if (user != null)
					c.setRequestProperty("Authorization", "Basic "
							+ Base64.getEncoder().encodeToString((user + ":a").getBytes(StandardCharsets.UTF_8)));
				if (!cookies.isEmpty())
					c.setRequestProperty("Cookie", String.join("; ", cookies.values()));
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", contentType);
					try (OutputStream out = c.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				status = c.getResponseCode();
				for (int i = 1; c.getHeaderField(i) != null; i++)
					if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)))
						cookies.put(c.getHeaderField(i).split("=")[0], c.getHeaderField(i).split(";")[0]);
				location = c.getHeaderField("Location");
				if (status / 100 == 3 && location != null) {
					url = new URL(new URL(url), location).toString();
					method = "GET";
					body = null;
					continue;
				}
				InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
				return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			throw new IOException("too many redirects: " + url);
		}
	}
}
