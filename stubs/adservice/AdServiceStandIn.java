/*
 * Stand-in for the ad service that AdBannerLayout queries (its host is fixed in the app). It serves
 * on loopback, and start() points the JVM's HTTP proxy at it, so that the app's banner query reaches
 * it: the query is answered with an ad of its own, a landing URL and a placeholder banner image,
 * which it serves.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AdServiceStandIn implements HttpHandler {
	public static final String LANDING_URL = "http://adservice.example/landing.html";
	public static final String IMAGE_URL = "http://adservice.example/banner.svg";
	private static final String BANNER = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"50\">"
			+ "<rect width=\"320\" height=\"50\" fill=\"#1565c0\"/></svg>";

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new AdServiceStandIn());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		String type = null;
		if (path.equals("/index.php")) {
			body = "{\"landingurl\":\"" + LANDING_URL + "\",\"imgurl\":\"" + IMAGE_URL + "\"}";
			type = "application/json";
		} else if (path.equals("/banner.svg")) {
			body = BANNER;
			type = "image/svg+xml";
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}
}
