/*
 * Checks the group and user endpoints against the sample directory through the inherited manager
 * and global clients, comparing ids, display names and the Direct/Transitive markers in the order
 * they are listed. Reads are served from a cache unless refreshCache=true is passed. So the tests
 * that change membership, through UmcWebApp.standIn() or through the add and delete endpoints,
 * first read or refresh to fix a starting value, then read again to see whether the change is
 * visible. Every change to the shared directory is undone in a finally block, so the other tests
 * see the same data.
 */
package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Azure AD group and user jobs, on the sample directory (stubs/directory.json) */
class GroupsAndUsersTest extends SampleDirectoryTest {

	/**
	 * Without transitive, childMembers is null. With it, the partition group lists its nested
	 * groups but no users.
	 */
	@Test
	void myAuthorizedGroupsAreTheUsersPartitions() throws Exception {
		JsonNode plain = manager.getJson("/myAuthorizedGroups");
		assertEquals(List.of("MINUSCA"), values(plain, "partition"));
		assertTrue(plain.get(0).get("childMembers").isNull());

		JsonNode transitive = manager.getJson("/myAuthorizedGroups?transitive=true&refreshCache=true");
		List<String> children = values(transitive.get(0).get("childMembers"), "id");
		// containsAll is used so that order and any further nested groups do not matter. The
		// message prints the list on failure.
		assertTrue(children.containsAll(List.of(UNITS, HR, BANGUI)), children.toString());
		assertFalse(children.contains(EVA), "only groups are child members");

		// The global client's partition is DNP-GLOBAL, whose nested groups include both MINUSCA
		// and JUBA.
		JsonNode all = global.getJson("/myAuthorizedGroups?transitive=true");
		assertEquals(List.of("DNP-GLOBAL"), values(all, "partition"));
		assertTrue(values(all.get(0).get("childMembers"), "id").containsAll(List.of(MINUSCA, JUBA)));
	}

	@Test
	void groupMembersDirectTransitiveAndOwners() throws Exception {
		// Without transitive, UNITS answers only its child groups, since it has no direct users.
		JsonNode direct = manager.getJson("/groupAllTransMembers?gId=" + UNITS);
		assertEquals(List.of(HR, LOGISTICS), values(direct, "id"));
		JsonNode transitive = manager.getJson("/groupAllTransMembers?gId=" + UNITS + "&transitive=true");
		// The results are ordered by display name. The users are reached through HR and LOGISTICS,
		// so they are "Transitive", while the two child groups are "Direct".
		assertEquals(List.of("Eva Hr", "Felix Logistics", "Kim Othermail", "UA-MINUSCA-UNITS-HR", "UA-MINUSCA-UNITS-LOGISTICS"), values(transitive, "displayName"));
		assertEquals(List.of("Transitive", "Transitive", "Transitive", "Direct", "Direct"), values(transitive, "direct"));

		// The union of HR's users (EVA, KIM) and LOGISTICS's user (FELIX), each listed once.
		assertEquals(List.of(EVA, FELIX, KIM), values(manager.getJson("/groupAllTransUsers?gId=" + UNITS), "id"));
		assertEquals(List.of(EVA, KIM), values(manager.getJson("/groupAllDirectUsers?gId=" + HR), "id"));
		assertEquals(List.of(), values(manager.getJson("/groupAllDirectUsers?gId=" + UNITS), "id"));
		assertEquals(List.of(HR, LOGISTICS), values(manager.getJson("/groupAllDirectGroups?gId=" + UNITS), "id"));
		assertEquals(List.of(BRUNO), values(manager.getJson("/groupOwners?gId=" + HR), "id"));
	}

	@Test
	void aUsersGroupsAreLimitedToTheCallersPartitionsWhenPartitioned() throws Exception {
		JsonNode all = manager.getJson("/userAllTransGroupsPartitioned?uId=" + KIM);
		// KIM is a direct member of HR only. UNITS and UA-MINUSCA are reached as HR's ancestors.
		assertEquals(List.of("UA-MINUSCA", "UA-MINUSCA-UNITS", "UA-MINUSCA-UNITS-HR"), values(all, "displayName"));
		assertEquals(List.of("Transitive", "Transitive", "Direct"), values(all, "direct"));

		// KIM is directly in HR and JUBA, but the partitioned call keeps only HR, because JUBA is
		// outside the manager's MINUSCA partition.
		assertEquals(List.of(HR), values(manager.getJson("/userDirectGroupsMemberPartitioned?uId=" + KIM), "id"));
		assertEquals(List.of(HR, JUBA), values(manager.getJson("/userDirectGroupsMember?uId=" + KIM), "id"));

		List<String> owned = List.of(MINUSCA, HR);
		assertEquals(owned, values(manager.getJson("/userDirectGroupsOwnerPartitioned?uId=" + BRUNO), "id"));
		// myOwnedGroups gives the same list as BRUNO's, since the manager client acts as BRUNO.
		assertEquals(owned, values(manager.getJson("/myOwnedGroups"), "id"));
		assertEquals(owned, values(manager.getJson("/userOwnedGroups?uId=" + BRUNO), "id"));
		assertFalse(values(manager.getJson("/userOwnedGroups?uId=" + BRUNO), "id").contains(OUTSIDE));
	}

	@Test
	void findingUsers() throws Exception {
		JsonNode found = manager.getJson("/userSearch?searchText=ju");
		// "ju" matches two users, listed in this order.
		assertEquals(List.of(INES, "e0000000-0000-0000-0000-000000000010"), values(found, "id"));

		assertEquals(EVA, manager.getJson("/userDataFromEmail?email=eva.hr@example.org").get("id").asText());
		// Kim's mail is not the userPrincipalName: found by the second URL, the mail filter
		JsonNode kim = manager.getJson("/userDataFromEmail?email=kim.othermail@example.org");
		assertEquals(KIM, kim.get("id").asText());
		assertEquals("kim.o@umc-tenant.example.org", kim.get("userPrincipalName").asText());
		// An email with no user gives an empty answer, not an error.
		assertEquals(0, manager.getJson("/userDataFromEmail?email=nobody@example.org").size());

		JsonNode meta = manager.getJson("/userAADMetaData?uId=" + EVA);
		assertEquals("Eva Hr", meta.get("name").asText());
		assertEquals("eva.hr@example.org", meta.get("email").asText());
		// The directory fields are mapped to name, email and mission.
		assertEquals("MINUSCA", meta.get("mission").asText());
	}

	@Test
	void readsComeFromTheCacheUnlessRefreshed() throws Exception {
		String path = "/groupAllDirectUsers?gId=" + LOGISTICS;
		// This refresh sets a known cached value before the directory is changed behind the cache.
		assertEquals(List.of(FELIX), values(manager.getJson(path + "&refreshCache=true"), "id"));
		UmcWebApp.standIn().addMember(LOGISTICS, EVA);
		try {
			// EVA is already in the directory but not in the cache, so the cached list is still
			// returned.
			assertEquals(List.of(FELIX), values(manager.getJson(path), "id"));
			assertEquals(List.of(EVA, FELIX), values(manager.getJson(path + "&refreshCache=true"), "id"));
		} finally {
			// The refresh after removing EVA puts the cache back in line with the directory for
			// later tests.
			UmcWebApp.standIn().removeMember(LOGISTICS, EVA);
			manager.getJson(path + "&refreshCache=true");
		}
	}

	@Test
	void addingAndDeletingMembersAndOwnersReachAzureAndTheNextRead() throws Exception {
		String members = "/groupAllDirectUsers?gId=" + LOGISTICS;
		// These reads fill the cache first, so the reads after each write show that the write also
		// changes the cached lists of both the group and the user.
		manager.getJson(members);
		manager.getJson("/userDirectGroupsMember?uId=" + GINA);
		assertEquals("204", manager.postJson("/addUsertoGroupAsMember?uId=" + GINA + "&gId=" + LOGISTICS).get("code").asText());
		assertEquals(List.of(FELIX, GINA), values(manager.getJson(members), "id"));
		assertEquals(List.of(BANGUI, LOGISTICS), values(manager.getJson("/userDirectGroupsMember?uId=" + GINA), "id"));

		// A repeated add fails in the directory and is answered with HTTP 503, with "400" as the
		// code in the body.
		HttpResponse<String> again = manager.post("/addUsertoGroupAsMember?uId=" + GINA + "&gId=" + LOGISTICS);
		assertEquals(503, again.statusCode());
		assertEquals("400", UmcClient.json(again).get("code").asText());

		assertEquals("204", manager.postJson("/deleteUserfromGroupAsMember?uId=" + GINA + "&gId=" + LOGISTICS).get("code").asText());
		assertEquals(List.of(FELIX), values(manager.getJson(members), "id"));
		assertEquals(List.of(BANGUI), values(manager.getJson("/userDirectGroupsMember?uId=" + GINA), "id"));

		String owners = "/groupOwners?gId=" + LOGISTICS;
		assertEquals(List.of(), values(manager.getJson(owners), "id"));
		manager.getJson("/userOwnedGroups?uId=" + GINA);
		assertEquals("204", manager.postJson("/addUsertoGroupAsOwner?uId=" + GINA + "&gId=" + LOGISTICS).get("code").asText());
		assertEquals(List.of(GINA), values(manager.getJson(owners), "id"));
		assertEquals(List.of(LOGISTICS), values(manager.getJson("/userOwnedGroups?uId=" + GINA), "id"));
		assertEquals("204", manager.postJson("/deleteUserfromGroupAsOwner?uId=" + GINA + "&gId=" + LOGISTICS).get("code").asText());
		assertEquals(List.of(), values(manager.getJson(owners), "id"));
		assertEquals(List.of(), values(manager.getJson("/userOwnedGroups?uId=" + GINA), "id"));
	}

	@Test
	void invalidIdsUnknownGroupsAndMissingParametersAreRefused() throws Exception {
		// The same malformed id is refused as code 20001 on a read but 503 on an add. An unknown
		// group gives 404. Missing or invalid query parameters give HTTP 400 with 10103, except a
		// missing uId on an add, which gives "400".
		assertError(manager.get("/userAllTransGroupsPartitioned?uId=not-an-aad-id"), 503, "20001");
		assertError(manager.post("/addUsertoGroupAsMember?uId=not-an-aad-id&gId=" + LOGISTICS), 503, "503");
		assertError(manager.get("/userAADMetaData?uId=e0000000-0000-0000-0000-000000000099"), 503, "503");
		assertError(manager.post("/addUsertoGroupAsMember?uId=" + GINA + "&gId=d0000000-0000-0000-0000-000000000099"), 503, "404");
		assertError(manager.get("/userDataFromEmail?email=not-an-email"), 400, "10103");
		assertError(manager.get("/groupAllTransMembers"), 400, "10103");
		assertError(manager.get("/userSearch"), 400, "10103");
		assertError(manager.post("/addUsertoGroupAsMember?gId=" + LOGISTICS), 400, "400");
	}

	@Test
	void groupsAndUsersOutsideTheCallersPartitionsAreNotShown() throws Exception {
		// A group outside MINUSCA is answered 403, while OUTSIDE is refused as an invalid
		// parameter.
		assertError(manager.get("/groupAllTransMembers?gId=" + JUBA), 403, "403");
		assertError(manager.get("/groupOwners?gId=" + OUTSIDE), 400, "10103");
		// All of INES's groups lie outside MINUSCA, so both partitioned lists are empty.
		assertEquals(0, manager.getJson("/userAllTransGroupsPartitioned?uId=" + INES).size());
		assertEquals(0, manager.getJson("/userDirectGroupsMemberPartitioned?uId=" + INES).size());
		// The global partition's manager sees the group of the UNMISS partition
		assertEquals(3, global.getJson("/groupAllTransMembers?gId=" + JUBA).size());
	}
}
