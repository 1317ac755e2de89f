package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class PlatformTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Test
	void versionMonitorAndPingAnswer() throws Exception {
		HttpResponse<String> version = new UmcClient().get("/version");
		assertEquals(200, version.statusCode());
		assertEquals("1.0.7", MAPPER.readTree(version.body()).get("version").asText());
		for (String path : new String[] { "/monitor", "/ping" }) {
			HttpResponse<String> resp = new UmcClient().get(path);
			assertEquals(200, resp.statusCode(), path);
			assertEquals("ok", MAPPER.readTree(resp.body()).get("status").asText(), path);
		}
	}

	@Test
	void openApiDescriptionListsTheApiPaths() throws Exception {
		HttpResponse<String> resp = new UmcClient().get("/openapi.json");
		assertEquals(200, resp.statusCode());
		JsonNode paths = MAPPER.readTree(resp.body()).get("paths");
		for (String path : new String[] { "/version", "/login", "/myAuthorizedGroups", "/addProfile", "/sanityCheck" }) {
			assertTrue(paths.has(path), path);
		}
	}
}
