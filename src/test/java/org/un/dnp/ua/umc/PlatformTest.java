/*
 * Smoke-tests the service information endpoints with a new UmcClient: /version must report 1.0.7,
 * /monitor and /ping must report status "ok", and the OpenAPI description must list the five
 * sampled API paths.
 */
package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class PlatformTest {

	@Test
	void versionMonitorAndPingAnswer() throws Exception {
		UmcClient client = new UmcClient();
		assertEquals("1.0.7", client.getJson("/version").get("version").asText());
		for (String path : new String[] { "/monitor", "/ping" }) {
			assertEquals("ok", client.getJson(path).get("status").asText(), path);
		}
	}

	@Test
	void openApiDescriptionListsTheApiPaths() throws Exception {
		JsonNode paths = new UmcClient().getJson("/openapi.json").get("paths");
		for (String path : new String[] { "/version", "/login", "/myAuthorizedGroups", "/addProfile", "/sanityCheck" }) {
			assertTrue(paths.has(path), path);
		}
	}
}
