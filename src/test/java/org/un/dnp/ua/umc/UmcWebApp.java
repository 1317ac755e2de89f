package org.un.dnp.ua.umc;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Boots the real webapp (src/main/webapp: the same web.xml and Spring context) in embedded Jetty,
 * once for the whole test run, and calls its API over HTTP as a client does.
 */
public final class UmcWebApp {

	private static String baseUrl;

	private UmcWebApp() {
	}

	/** Base URL of the API: http://localhost:port/umc/cxf/umc */
	public static synchronized String api() throws Exception {
		if (baseUrl == null) {
			int port = freePort();
			baseUrl = "http://localhost:" + port + "/umc/cxf/umc";
			System.setProperty("azure.callbackUrl", baseUrl + "/azureCallback");
			Server server = new Server(port);
			WebAppContext webApp = new WebAppContext("src/main/webapp", "/umc");
			webApp.setParentLoaderPriority(true);
			webApp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webApp);
			server.start();
		}
		return baseUrl;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api() + path)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
