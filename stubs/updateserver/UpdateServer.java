/*
 * Stand-in for the update server that NewVersionCheckTask asks (it can't be reached from here): a
 * plain JDK HTTP server that answers /lifelogger/version with the version it was started with, as
 * <version>N</version>. The app's URL stays; a run points the JVM at this server as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=the port), and a proxied request names the whole URL,
 * whose path the server matches.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpdateServer {

	/**
	 * Starts on the loopback address; port 0 takes a free port, which getAddress() tells.
	 */
	public static HttpServer start(int port, final int version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/lifelogger/version", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ("<version>" + version + "</version>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Arguments: port and version, e.g. 8765 2.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("Update server on " + server.getAddress() + " reports version " + args[1]);
	}
}
