package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SignInTest {

	/**
	 * The same user that SampleDirectoryTest signs in as manager of MINUSCA, which is why the
	 * group check below expects MINUSCA first.
	 */
	static final String MANAGER = "bruno.manager@example.org";

	@Test
	void signInThroughAzureCreatesTheSession() throws Exception {
		UmcClient client = new UmcClient();
		String authorize = UmcClient.location(client.get("/login"));
		assertTrue(authorize.startsWith("http://localhost:" + UmcWebApp.standIn().port() + "/umc-tenant/oauth2/v2.0/authorize?client_id="), authorize);
		// The redirect_uri must be the callback URL that UmcWebApp sets as azure.callbackUrl,
		// URL-encoded as it appears in the query.
		assertTrue(authorize.contains("redirect_uri=" + UmcClient.encode(UmcWebApp.api() + "/azureCallback")), authorize);

		HttpResponse<String> callback = client.signIn("/login", MANAGER);
		assertEquals(302, callback.statusCode());
		// Without a redirect URL the browser lands on the root of the platform
		assertEquals("http://localhost:8080/gd/", UmcClient.location(callback));
		assertEquals(MANAGER, client.getJson("/getMyData").get("id").asText());
		assertEquals("ok", client.getJson("/ping").get("status").asText());
	}

	@Test
	void loginRedirectReturnsToAnAllowedUrlOnly() throws Exception {
		String allowed = "http://localhost:8080/gd/app/profiles";
		UmcClient client = new UmcClient();
		HttpResponse<String> callback = client.signIn("/login/redirect?redirectUrl=" + UmcClient.encode(allowed), MANAGER);
		assertEquals(allowed, UmcClient.location(callback));
		assertEquals(200, client.get("/getMyData").statusCode());

		UmcClient refused = new UmcClient();
		// A target on a host other than localhost:8080 is refused, and the refused login must
		// leave no session behind.
		String location = UmcClient.location(refused.signIn("/login/redirect?redirectUrl=" + UmcClient.encode("https://elsewhere.example.com/gd/app/x"), MANAGER));
		assertTrue(location.startsWith("http://localhost:8080/gd/login-error?message=redirectURI"), location);
		assertEquals(401, refused.get("/getMyData").statusCode());
	}

	@Test
	void signInIsRefusedWithoutRoleOrCode() throws Exception {
		UmcClient noRole = new UmcClient();
		String location = UmcClient.location(noRole.signIn("/login", "dario.norole@example.org"));
		assertTrue(location.endsWith("message=You+are+not+authorized+to+use+this+application"), location);
		assertEquals(401, noRole.get("/getMyData").statusCode());

		UmcClient unknown = new UmcClient();
		location = UmcClient.location(unknown.signIn("/login", "nobody@example.org"));
		assertTrue(location.contains("message=No+Azure+code+parameter+received%3Aaccess_denied"), location);

		location = UmcClient.location(new UmcClient().get("/azureCallback"));
		assertTrue(location.contains("message=No+Azure+code+parameter+received"), location);

		// A callback that another browser's login started (a link sent to the user) opens no session
		UmcClient other = new UmcClient();
		String callback = UmcClient.location(other.send("GET", UmcClient.location(other.get("/login")) + "&username=" + MANAGER));
		UmcClient victim = new UmcClient();
		// The victim starts its own login so that its session holds a state of its own, which the
		// other browser's callback does not match.
		victim.get("/login");
		location = UmcClient.location(victim.send("GET", callback));
		assertTrue(location.contains("message=The+Azure+state+parameter+does+not+match"), location);
		assertEquals(401, victim.get("/getMyData").statusCode());
	}

	@Test
	void sessionIsCheckedAndEndsAtLogout() throws Exception {
		UmcClient client = UmcClient.signedIn(MANAGER);
		// Changing the x-real-user-ip header makes the same cookie arrive from a new address, and
		// the session refuses it.
		client.ip = "10.99.99.99";
		HttpResponse<String> otherIp = client.get("/getMyData");
		assertEquals(401, otherIp.statusCode());
		assertEquals("10203", UmcClient.json(otherIp).get("code").asText());
		// Restores the address the session was opened from, so that logout is accepted.
		client.ip = "10.20.30.40";

		assertEquals("10000", client.getJson("/logout").get("code").asText());
		HttpResponse<String> after = client.get("/getMyData");
		assertEquals(401, after.statusCode());
		assertEquals("10201", UmcClient.json(after).get("code").asText());
		assertEquals("10201", UmcClient.json(new UmcClient().get("/myAuthorizedGroups")).get("code").asText());
	}

	@Test
	void userTokenNearExpiryIsRefreshed() throws Exception {
		UmcClient client;
		try {
			UmcWebApp.standIn().setTokenLifetimeSeconds(2);
			client = UmcClient.signedIn(MANAGER);
			Thread.sleep(2500);
		} finally {
			UmcWebApp.standIn().setTokenLifetimeSeconds(3600);
		}
		// The first access token has expired: the Graph call only succeeds with a refreshed one
		JsonNode groups = client.getJson("/myAuthorizedGroups?transitive=true&refreshCache=true");
		assertEquals("MINUSCA", groups.get(0).get("partition").asText());
		assertTrue(groups.get(0).get("childMembers").size() > 0);
	}

	@Test
	void tokenType0CallsUseTheApplicationToken() throws Exception {
		// The sanity check reads Graph with the application's own token (client credentials), no session needed
		JsonNode result = new UmcClient().getJson("/sanityCheck?dryRun=true");
		assertTrue(result.toString().contains("\"trigger\":\"missing_nest\""), result.toString());
	}
}
