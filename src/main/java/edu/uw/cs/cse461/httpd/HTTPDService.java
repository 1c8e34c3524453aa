/*
 * Runs an HTTP server on this host's IP that passes each request path to the app or service named
 * by its first segment and returns that loadable's page as HTML. A missing name, or a loadable
 * that is not an HTTPProviderInterface, gives 404; an exception from httpServe gives 500 with its
 * message; otherwise the status is 200. The server starts in the constructor and shutdown stops
 * it.
 */
package edu.uw.cs.cse461.httpd;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;
import edu.uw.cs.cse461.util.IPFinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves HTTP at httpd.server.port: GET /NAME/... returns, as HTML, the text of the loaded app or
 * service NAME when it is an HTTPProviderInterface; otherwise 404.
 */
public class HTTPDService extends NetLoadable.NetLoadableService {
	private HttpServer mServer;

	public HTTPDService() throws IOException {
		super("httpd");
		int port = NetBase.theNetBase().config().getAsInt("httpd.server.port", 0);
		// A port of 0 binds any free port, and a backlog of 0 uses the system default.
		mServer = HttpServer.create(new InetSocketAddress(IPFinder.localIP(), port), 0);
		// The context "/" matches every path, so all requests reach handle.
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		// "/snet/" gives {"snet"}: the loadable's name comes first
		String[] uriVec = exchange.getRequestURI().getPath().substring(1).split("/");
		NetLoadable provider = NetBase.theNetBase().getApp(uriVec[0]);
		// Apps are checked first, so an app wins over a service of the same name.
		if (provider == null) provider = NetBase.theNetBase().getService(uriVec[0]);
		int status = 404;
		String text = "No provider named '" + uriVec[0] + "'";
		if (provider instanceof HTTPProviderInterface) {
			try {
				text = ((HTTPProviderInterface) provider).httpServe(uriVec);
				status = 200;
			} catch (Exception e) {
				status = 500;
				text = e.getMessage();
			}
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		// The body length is sent ahead of the body, so body must already be fully encoded into
		// bytes at this point.
		exchange.sendResponseHeaders(status, body.length);
		// Closing the response body ends the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void shutdown() {
		mServer.stop(0);
	}
}
