package org.un.dnp.ua.umc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * A client of the API as the dashboard is: keeps the session cookie, sends the x-real-user-ip header that the
 * reverse proxy sets, and signs in through the stand-in's authorize page.
 */
public class UmcClient {

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Each client is its own browser with its own cookies. Redirects are never followed, so
	 * callers read each Location and follow it themselves.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NEVER).build();
	/**
	 * Sent on every request; the session is checked against this address.
	 */
	String ip = "10.20.30.40";

	/** A client with a session of this user (user name: userPrincipalName or mail in the sample directory) */
	public static UmcClient signedIn(String userName) throws Exception {
		UmcClient client = new UmcClient();
		HttpResponse<String> callback = client.signIn("/login", userName);
		// A refused sign-in still answers 302, so the message parameter in Location must be
		// checked too.
		if (callback.statusCode() != 302 || callback.headers().firstValue("Location").orElse("").contains("message=")) {
			throw new IllegalStateException("Sign-in of " + userName + " failed: " + callback.headers().map());
		}
		return client;
	}

	/** Follows the sign-in from a login path of the API to the stand-in and back; returns the callback's answer */
	public HttpResponse<String> signIn(String loginPath, String userName) throws Exception {
		String authorize = location(get(loginPath));
		String callback = location(send("GET", authorize + "&username=" + encode(userName)));
		return send("GET", callback);
	}

	public HttpResponse<String> get(String pathAndQuery) throws Exception {
		return send("GET", UmcWebApp.api() + pathAndQuery);
	}

	/** POST as the dashboard does: parameters in the query string, JSON content type, no body */
	public HttpResponse<String> post(String pathAndQuery) throws Exception {
		return send("POST", UmcWebApp.api() + pathAndQuery);
	}

	public JsonNode getJson(String pathAndQuery) throws Exception {
		return ok(get(pathAndQuery));
	}

	public JsonNode postJson(String pathAndQuery) throws Exception {
		return ok(post(pathAndQuery));
	}

	HttpResponse<String> send(String method, String url) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("x-real-user-ip", ip);
		if ("POST".equals(method)) {
			// Parameters travel in the query string; the body is empty.
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.noBody());
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode ok(HttpResponse<String> resp) throws Exception {
		// Any status other than 200 fails, redirects included.
		if (resp.statusCode() != 200) {
			throw new AssertionError("HTTP " + resp.statusCode() + " " + resp.uri() + ": " + resp.body());
		}
		return MAPPER.readTree(resp.body());
	}

	static JsonNode json(HttpResponse<String> resp) throws Exception {
		return MAPPER.readTree(resp.body());
	}

	static String location(HttpResponse<String> resp) {
		return resp.headers().firstValue("Location").orElseThrow(() -> new AssertionError("No redirect: " + resp.statusCode() + " " + resp.body()));
	}

	static String encode(String value) {
		// Form encoding turns spaces into '+', as the tests' expected messages are written.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
