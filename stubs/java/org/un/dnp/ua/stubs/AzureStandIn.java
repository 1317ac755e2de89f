/*
 * STAND-IN, not part of the product: a small working replacement of Azure AD sign-in (OAuth authorization code,
 * refresh token and client credentials) and of the parts of Microsoft Graph v1.0 that UMC calls, for local runs and
 * tests on machines that cannot reach Microsoft. Every answer is computed from the directory (users, groups,
 * members, owners) loaded from a JSON file; member and owner changes are kept in memory.
 *
 * Run: java ... org.un.dnp.ua.stubs.AzureStandIn <directory.json> [port]   (see the README)
 */
package org.un.dnp.ua.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AzureStandIn {

	static final String CLIENT_ID = "umc-standin-client-id";
	static final String CLIENT_SECRET = "umc-standin-client-secret";
	/**
	 * Pages hold five entries unless $top is given, whereas Graph's default page size for users
	 * and groups is 100.
	 */
	static final int PAGE_SIZE = 5;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	final Directory directory;
	private final HttpServer server;
	private final String baseUrl;
	private final Algorithm algorithm;
	private final Map<String, String[]> codes = new ConcurrentHashMap<>(); // code -> {userId, redirect_uri}
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> userId
	private volatile int tokenLifetimeSeconds = 3600;

	public AzureStandIn(File directoryFile, int port) throws IOException {
		this.directory = new Directory(MAPPER.readTree(directoryFile));
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		// Tokens are HMAC-signed with a key made at each start, so only this running stub can
		// verify them; Azure AD signs with RS256 keys published in its metadata.
		this.algorithm = Algorithm.HMAC256(key);
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.baseUrl = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		AzureStandIn standIn = new AzureStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8091);
		standIn.start();
		System.out.println("Azure AD and Graph stand-in listening on " + standIn.baseUrl);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Changes the directory behind the application's back, as another Azure AD client would */
	public void addMember(String groupId, String objectId) {
		directory.addRelation(groupId, "members", objectId);
	}

	public void removeMember(String groupId, String objectId) {
		directory.removeRelation(groupId, "members", objectId);
	}

	/** Lifetime of the access tokens issued from now on */
	public void setTokenLifetimeSeconds(int seconds) {
		this.tokenLifetimeSeconds = seconds;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/oauth2/v2.0/authorize")) {
				authorize(ex, query);
			} else if (path.endsWith("/oauth2/v2.0/token") && "POST".equals(ex.getRequestMethod())) {
				token(ex, parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else if (path.startsWith("/v1.0/")) {
				graph(ex, path.substring("/v1.0/".length()), query);
			} else {
				send(ex, 404, error("NotFound", "Unknown path " + path));
			}
		} catch (GraphError e) {
			send(ex, e.status, error(e.code, e.getMessage()));
		} catch (RuntimeException e) {
			send(ex, 500, error("InternalServerError", String.valueOf(e.getMessage())));
		}
	}

	// ---------------------------------------------------------------- sign-in

	private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		// Only client_id and redirect_uri are checked; Azure AD also requires response_type and
		// scope, and this stub signs a user in by user name alone, with no password.
		if (!CLIENT_ID.equals(q.get("client_id")) || q.get("redirect_uri") == null) {
			send(ex, 400, error("invalid_request", "Unknown client_id or missing redirect_uri"));
			return;
		}
		String userName = q.getOrDefault("username", q.get("login_hint"));
		if (userName == null || userName.isBlank()) {
			StringBuilder form = new StringBuilder("<!DOCTYPE html><html><body><h3>Sign in (stand-in)</h3><form method=\"get\">");
			for (Map.Entry<String, String> e : q.entrySet()) {
				form.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\">");
			}
			form.append("User name <input name=\"username\" autofocus> <button type=\"submit\">Sign in</button></form></body></html>");
			sendRaw(ex, 200, "text/html; charset=utf-8", form.toString());
			return;
		}
		JsonNode user = directory.findUser(userName.trim());
		String state = q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
		String location;
		if (user == null) {
			location = q.get("redirect_uri") + "?error=access_denied&error_description="
					+ URLEncoder.encode("Unknown user " + userName, StandardCharsets.UTF_8) + state;
		} else {
			String code = UUID.randomUUID().toString();
			codes.put(code, new String[] { user.get("id").asText(), q.get("redirect_uri") });
			location = q.get("redirect_uri") + "?code=" + code + state;
		}
		ex.getResponseHeaders().add("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private void token(HttpExchange ex, Map<String, String> f) throws IOException {
		if (!CLIENT_ID.equals(f.get("client_id")) || !CLIENT_SECRET.equals(f.get("client_secret"))) {
			send(ex, 401, oauthError("invalid_client", "Invalid client id or secret"));
			return;
		}
		String grantType = String.valueOf(f.get("grant_type"));
		// The scope form field is ignored, though the Azure AD v2.0 token endpoint requires it for
		// the client credentials grant.
		ObjectNode resp = MAPPER.createObjectNode().put("token_type", "Bearer").put("expires_in", tokenLifetimeSeconds);
		String userId;
		switch (grantType) {
		case "client_credentials":
			resp.put("access_token", accessToken(null));
			send(ex, 200, resp);
			return;
		case "authorization_code":
			// As in Azure AD, the redirect_uri must be the one of the authorize request
			String[] code = f.get("code") == null ? null : codes.remove(f.get("code"));
			userId = code == null || !code[1].equals(f.get("redirect_uri")) ? null : code[0];
			break;
		case "refresh_token":
			userId = f.get("refresh_token") == null ? null : refreshTokens.remove(f.get("refresh_token"));
			break;
		default:
			send(ex, 400, oauthError("unsupported_grant_type", grantType));
			return;
		}
		if (userId == null || directory.byId(userId) == null) {
			send(ex, 400, oauthError("invalid_grant", "Invalid or already used code or refresh token"));
			return;
		}
		String refreshToken = UUID.randomUUID().toString();
		refreshTokens.put(refreshToken, userId);
		resp.put("access_token", accessToken(directory.byId(userId))).put("refresh_token", refreshToken);
		send(ex, 200, resp);
	}

	private String accessToken(JsonNode user) {
		long now = System.currentTimeMillis();
		com.auth0.jwt.JWTCreator.Builder jwt = JWT.create().withIssuer(baseUrl).withAudience("https://graph.microsoft.com")
				.withClaim("ver", "2.0").withIssuedAt(new Date(now)).withExpiresAt(new Date(now + tokenLifetimeSeconds * 1000L));
		if (user == null) {
			jwt.withClaim("azp", CLIENT_ID).withSubject(CLIENT_ID).withClaim("idtyp", "app");
		} else {
			jwt.withClaim("oid", user.get("id").asText()).withSubject(user.get("id").asText())
					.withClaim("preferred_username", user.get("userPrincipalName").asText())
					.withClaim("name", user.path("displayName").asText());
		}
		return jwt.sign(algorithm);
	}

	// ---------------------------------------------------------------- Graph

	private void graph(HttpExchange ex, String rawPath, Map<String, String> q) throws IOException {
		// Any token this stub signed reaches every resource; Graph also checks the scp or roles
		// permissions in the token, which these tokens never carry.
		DecodedJWT token = bearer(ex);
		String method = ex.getRequestMethod();
		List<String> seg = new ArrayList<>();
		for (String s : rawPath.split("/")) {
			seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
		}
		if (seg.get(0).equals("me")) {
			if (token.getClaim("oid").isNull()) {
				throw new GraphError(400, "BadRequest", "/me request is only valid with delegated authentication flow.");
			}
			seg.set(0, "users");
			seg.add(1, token.getClaim("oid").asString());
		}
		String collection = seg.get(0);
		if (!collection.equals("users") && !collection.equals("groups")) {
			throw new GraphError(400, "BadRequest", "Unsupported resource " + collection);
		}
		boolean eventual = "eventual".equalsIgnoreCase(ex.getRequestHeaders().getFirst("ConsistencyLevel"));
		if (seg.size() == 1) {
			if (q.containsKey("$search") && !eventual) {
				throw new GraphError(400, "Request_UnsupportedQuery", "$search requires the ConsistencyLevel header set to eventual");
			}
			sendPage(ex, directory.query(collection, q.get("$filter"), q.get("$search")), q);
			return;
		}
		JsonNode object = directory.byIdOrName(seg.get(1), collection);
		if (object == null) {
			throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + seg.get(1) + "' does not exist");
		}
		String id = object.get("id").asText();
		if (seg.size() == 2) {
			send(ex, 200, Directory.select(object, q.get("$select")));
			return;
		}
		String relation = seg.get(2);
		// The request body, including securityEnabledOnly, is ignored, so every transitive group
		// comes back, where Graph limits the answer to security groups when that flag is true.
		if (relation.equals("getMemberGroups") && "POST".equals(method)) {
			ArrayNode ids = MAPPER.createArrayNode();
			directory.memberOf(id, true).forEach(g -> ids.add(g.get("id").asText()));
			send(ex, 200, MAPPER.createObjectNode().set("value", ids));
			return;
		}
		if ((relation.equals("members") || relation.equals("owners")) && collection.equals("groups")) {
			if (seg.size() == 4 && seg.get(3).equals("$ref") && "POST".equals(method)) {
				JsonNode body = MAPPER.readTree(ex.getRequestBody());
				String ref = body.path("@odata.id").asText();
				directory.addRelation(id, relation, ref.substring(ref.lastIndexOf('/') + 1));
				sendRaw(ex, 204, null, null);
				return;
			}
			if (seg.size() == 5 && seg.get(4).equals("$ref") && "DELETE".equals(method)) {
				directory.removeRelation(id, relation, seg.get(3));
				sendRaw(ex, 204, null, null);
				return;
			}
		}
		if (!"GET".equals(method)) {
			throw new GraphError(405, "Request_BadRequest", "Unsupported method " + method);
		}
		List<JsonNode> related;
		switch (relation) {
		case "members": related = directory.members(id, false); break;
		case "transitiveMembers": related = directory.members(id, true); break;
		case "owners": related = directory.owners(id); break;
		case "memberOf": related = directory.memberOf(id, false); break;
		case "transitiveMemberOf": related = directory.memberOf(id, true); break;
		case "ownedObjects": related = directory.ownedBy(id); break;
		default: throw new GraphError(400, "BadRequest", "Unsupported relation " + relation);
		}
		int next = 3;
		if (seg.size() > next && seg.get(next).startsWith("microsoft.graph.")) {
			related = Directory.ofType(related, seg.get(next));
			next++;
		}
		related = Directory.filter(related, q.get("$filter"));
		if (seg.size() > next && seg.get(next).equals("$count")) {
			if (!eventual) {
				throw new GraphError(400, "Request_BadRequest", "$count requires the ConsistencyLevel header set to eventual");
			}
			sendRaw(ex, 200, "text/plain", String.valueOf(related.size()));
			return;
		}
		sendPage(ex, related, q);
	}

	private DecodedJWT bearer(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token is empty.");
		}
		try {
			return JWT.require(algorithm).build().verify(auth.substring("Bearer ".length()));
		} catch (RuntimeException e) {
			throw new GraphError(401, "InvalidAuthenticationToken", "Access token is invalid or has expired. " + e.getMessage());
		}
	}

	/** A page of a collection; @odata.nextLink carries the offset of the next one in $skiptoken */
	private void sendPage(HttpExchange ex, List<JsonNode> items, Map<String, String> q) throws IOException {
		// $skiptoken is a plain offset here, while Graph's is opaque; a $skiptoken or $top that is
		// not a number ends in a 500 rather than Graph's 400.
		int skip = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
		int top = Integer.parseInt(q.getOrDefault("$top", String.valueOf(PAGE_SIZE)));
		ArrayNode value = MAPPER.createArrayNode();
		for (int i = skip; i < Math.min(items.size(), skip + top); i++) {
			value.add(Directory.select(items.get(i), q.get("$select")));
		}
		ObjectNode page = MAPPER.createObjectNode();
		page.set("value", value);
		if (skip + top < items.size()) {
			Map<String, String> nextQuery = new LinkedHashMap<>(q);
			nextQuery.put("$skiptoken", String.valueOf(skip + top));
			StringBuilder link = new StringBuilder(baseUrl).append(ex.getRequestURI().getRawPath());
			char sep = '?';
			for (Map.Entry<String, String> e : nextQuery.entrySet()) {
				link.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
				sep = '&';
			}
			page.put("@odata.nextLink", link.toString());
		}
		send(ex, 200, page);
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, String> parseForm(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static ObjectNode error(String code, String message) {
		ObjectNode err = MAPPER.createObjectNode();
		err.putObject("error").put("code", code).put("message", message);
		return err;
	}

	private static ObjectNode oauthError(String code, String description) {
		return MAPPER.createObjectNode().put("error", code).put("error_description", description);
	}

	private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
		sendRaw(ex, status, "application/json", MAPPER.writeValueAsString(body));
	}

	private static void sendRaw(HttpExchange ex, int status, String contentType, String body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", contentType);
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
		ex.close();
	}

	static class GraphError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		GraphError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}
}
