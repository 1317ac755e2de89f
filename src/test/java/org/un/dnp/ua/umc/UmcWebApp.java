package org.un.dnp.ua.umc;

import java.io.File;
import java.net.ServerSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.un.dnp.ua.stubs.AzureStandIn;

/**
 * Boots, once for the whole test run, the Azure AD and Graph stand-in on the sample directory and the real
 * webapp (src/main/webapp: the same web.xml and Spring context) in embedded Jetty, pointed at the stand-in.
 */
public final class UmcWebApp {

	private static String baseUrl;
	private static AzureStandIn standIn;

	private UmcWebApp() {
	}

	/** Base URL of the API: http://localhost:port/umc/cxf/umc */
	public static synchronized String api() throws Exception {
		// Started once per JVM on first call; synchronized so parallel tests don't start it twice.
		if (baseUrl == null) {
			standIn = new AzureStandIn(new File("stubs/directory.json"), 0);
			standIn.start();
			// Set before the webapp starts, so its Spring context reads these URLs.
			System.setProperty("azure.base", "http://localhost:" + standIn.port() + "/umc-tenant");
			System.setProperty("graph.base", "http://localhost:" + standIn.port() + "/v1.0");
			int port;
			// The port must be known before Jetty starts, because the callback URL holds it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("azure.callbackUrl", "http://localhost:" + port + "/umc/cxf/umc/azureCallback");
			Server server = new Server(port);
			WebAppContext webApp = new WebAppContext("src/main/webapp", "/umc");
			// The webapp loads classes from the test classpath first.
			webApp.setParentLoaderPriority(true);
			// A failing context aborts the start instead of leaving the server running without the
			// webapp.
			webApp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webApp);
			server.start();
			baseUrl = "http://localhost:" + port + "/umc/cxf/umc";
		}
		return baseUrl;
	}

	public static AzureStandIn standIn() throws Exception {
		api();
		return standIn;
	}
}
