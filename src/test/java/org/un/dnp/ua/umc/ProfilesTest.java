/*
 * Covers partitions, profiles, profile groups and profile users through three clients. manager
 * works in MINUSCA. global works in DNP-GLOBAL, which also sees MINUSCA and UNMISS. viewer, acting
 * as CARLA, has a role in UNMISS without profile management. Each test creates its profiles with
 * addProfile and deletes them in a finally block, using global for profiles in UNMISS. The tests
 * check both the JSON answers and the MariaDB rows read through sql. Membership changes in the
 * directory are checked by reading the user's groups with refreshCache=true.
 */
package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Partitions and profiles, in MariaDB and the stand-in. Each test works on profiles of its own and deletes them. */
class ProfilesTest extends SampleDirectoryTest {

	/**
	 * The name is URL-encoded, and the new profile's id is read from the answer.
	 */
	static long addProfile(UmcClient client, String name, String partitionId) throws Exception {
		return client.postJson("/addProfile?name=" + UmcClient.encode(name) + "&partitionId=" + partitionId).get("id").asLong();
	}

	@Test
	void partitionsAreTheRolesOfTheUserAndTheirDescendants() throws Exception {
		JsonNode mine = manager.getJson("/myAllowedPartitions");
		// The manager has one partition, MINUSCA, with both a role and profile management there.
		assertEquals(List.of("MINUSCA"), values(mine, "partition"));
		assertTrue(mine.get(0).get("userHasRole").asBoolean() && mine.get(0).get("userHasProfileManager").asBoolean());
		assertFalse(viewer.getJson("/myAllowedPartitions").get(0).get("userHasProfileManager").asBoolean());

		JsonNode all = global.getJson("/myAllowedPartitions?refreshCache=true");
		// The global client gets its own partition followed by its descendant partitions, in this
		// order.
		assertEquals(List.of("DNP-GLOBAL", "MINUSCA", "UNMISS"), values(all, "partition"));
		assertEquals("b0000000-0000-0000-0000-000000000001", all.get(2).get("rootParent").asText());
	}

	@Test
	void rolesAreReadAgainAfterAGroupChangeInAzure() throws Exception {
		// Created by global, because viewer cannot manage UNMISS profiles.
		long profile = addProfile(global, "Refresh roles", UNMISS);
		try {
			assertFalse(viewer.getJson("/isProfilePartitionManager?id=" + profile).get("isProfilePartitionManager").asBoolean());
			UmcWebApp.standIn().addMember(PM_UNMISS, CARLA);
			try {
				// The added membership is not seen yet, because the viewer's roles are still
				// cached.
				assertFalse(viewer.getJson("/isProfilePartitionManager?id=" + profile).get("isProfilePartitionManager").asBoolean());
				// The refresh answers "10000" and rereads the roles, so the next check sees the
				// manager role.
				assertEquals("10000", viewer.postJson("/refreshMyRolesAndPartitionParentGroups").get("code").asText());
				assertTrue(viewer.getJson("/isProfilePartitionManager?id=" + profile).get("isProfilePartitionManager").asBoolean());
			} finally {
				UmcWebApp.standIn().removeMember(PM_UNMISS, CARLA);
				// After the membership is removed, refreshing again brings the viewer back to its
				// original roles for later tests.
				viewer.postJson("/refreshMyRolesAndPartitionParentGroups");
			}
			assertFalse(viewer.getJson("/isProfilePartitionManager?id=" + profile).get("isProfilePartitionManager").asBoolean());
		} finally {
			global.post("/deleteProfile?id=" + profile);
		}
	}

	@Test
	void aProfileIsAddedRenamedAndDeletedByItsPartitionManager() throws Exception {
		long profile = addProfile(manager, "Lifecycle", MINUSCA);
		JsonNode info = manager.getJson("/getProfileInfo?id=" + profile);
		assertEquals("Lifecycle", info.get("name").asText());
		assertEquals("MINUSCA", info.get("partition").asText());
		// emailFrom is not passed to addProfile. It is answered from the profile's partition,
		// MINUSCA.
		assertEquals("minusca-noreply@example.org", info.get("emailFrom").asText());
		// created_at is UTC milliseconds, within two minutes of the test's clock.
		assertTrue(Math.abs(info.get("created_at").asLong() - System.currentTimeMillis()) < 120_000, "UTC milliseconds: " + info);

		assertTrue(values(manager.getJson("/myAllowedProfiles"), "id").contains(String.valueOf(profile)));
		JsonNode one = manager.getJson("/myAllowedProfiles?id=" + profile);
		assertEquals(1, one.size());
		assertTrue(one.get(0).get("userHasProfileManager").asBoolean());
		assertTrue(manager.getJson("/isProfilePartitionManager?id=" + profile).get("isProfilePartitionManager").asBoolean());

		// Each change reports the number of affected rows: 1 for one profile.
		assertEquals(1, manager.postJson("/renameProfile?id=" + profile + "&name=Renamed").get("affected_rows").asInt());
		assertEquals("Renamed", manager.getJson("/getProfileInfo?id=" + profile).get("name").asText());

		assertEquals(1, manager.postJson("/deleteProfile?id=" + profile).get("affected_rows").asInt());
		// A deleted profile gives an empty answer. Deleting it again gives 400.
		assertEquals(0, manager.getJson("/getProfileInfo?id=" + profile).size());
		assertError(manager.post("/deleteProfile?id=" + profile), 400, "400");
	}

	@Test
	void onlyAManagerOfThePartitionChangesItsProfiles() throws Exception {
		long unmiss = addProfile(global, "UNMISS only", UNMISS);
		try {
			// Adding a profile to a partition the caller does not manage gives HTTP 403 with code
			// "401". Changing an existing profile gives 403 with "403".
			assertError(manager.post("/addProfile?name=Nope&partitionId=" + UNMISS), 403, "401");
			assertError(viewer.post("/addProfile?name=Nope&partitionId=" + UNMISS), 403, "401");
			assertError(manager.post("/addProfile?name=&partitionId=" + MINUSCA), 400, "400");
			assertError(manager.post("/renameProfile?id=" + unmiss + "&name=Nope"), 403, "403");
			assertError(viewer.post("/deleteProfile?id=" + unmiss), 403, "403");
			assertError(manager.post("/addGroupToProfile?pId=" + unmiss + "&gId=" + JUBA), 403, "403");
			// An unknown profile id, an empty name or a missing id gives 400, not 403.
			assertError(manager.post("/renameProfile?id=999999&name=Nope"), 400, "400");
			assertError(manager.get("/getProfileUsers?id=999999"), 400, "400");
			assertError(manager.post("/deleteProfile"), 400, "400");

			// Profile users, the profile info and the profiles of a group: only in the user's own partitions
			assertError(manager.post("/addUserToProfileAsMember?uId=" + FELIX + "&pId=" + unmiss), 403, "403");
			assertError(manager.post("/updateUserMetadataInProfileUser?uId=" + FELIX + "&pId=" + unmiss), 403, "403");
			assertError(manager.post("/deleteUserFromProfileAsMember?uId=" + FELIX + "&pId=" + unmiss), 403, "403");
			assertError(viewer.post("/addUserToProfileAsMember?uId=" + INES + "&pId=" + unmiss), 403, "403");
			// The refused adds wrote no profile user rows.
			assertEquals("0", sql("SELECT COUNT(*) FROM profiles_users WHERE profile_id = " + unmiss));
			assertError(manager.get("/getProfileInfo?id=" + unmiss), 403, "403");
			// The viewer can read a profile of its own partition, even though it cannot change it.
			assertEquals("UNMISS only", viewer.getJson("/getProfileInfo?id=" + unmiss).get("name").asText());
			assertError(viewer.get("/getGroupProfilesWithUsers?gId=" + BANGUI), 403, "403");

			// The manager's list leaves out the UNMISS profile, and asking for it by id returns
			// nothing.
			assertFalse(values(manager.getJson("/myAllowedProfiles"), "id").contains(String.valueOf(unmiss)));
			assertEquals(0, manager.getJson("/myAllowedProfiles?id=" + unmiss).size());
			JsonNode seen = viewer.getJson("/myAllowedProfiles?id=" + unmiss);
			assertFalse(seen.get(0).get("userHasProfileManager").asBoolean());
			assertFalse(viewer.getJson("/isProfilePartitionManager?id=" + unmiss).get("isProfilePartitionManager").asBoolean());
		} finally {
			global.post("/deleteProfile?id=" + unmiss);
		}
	}

	@Test
	void profileGroupsWithTheirNamesFromAzure() throws Exception {
		long profile = addProfile(manager, "Groups", MINUSCA);
		try {
			// A successful add answers an empty list.
			assertEquals(0, manager.postJson("/addGroupToProfile?pId=" + profile + "&gId=" + HR).size());
			manager.postJson("/addGroupToProfile?pId=" + profile + "&gId=" + BANGUI);
			// The same group twice is refused with HTTP 503 and code 20001.
			assertError(manager.post("/addGroupToProfile?pId=" + profile + "&gId=" + HR), 503, "20001");
			assertEquals(List.of("UA-MINUSCA-UNITS-HR", "UA-MINUSCA-AREAS-BANGUI"), values(manager.getJson("/getProfileGroups?id=" + profile), "group_name"));

			sql("UPDATE profiles_groups SET group_name = 'stale' WHERE profile_id = " + profile);
			// The stored group name is returned as long as the cache is not refreshed.
			assertEquals(List.of("stale", "stale"), values(manager.getJson("/getProfileGroups?id=" + profile), "group_name"));
			// With refreshCache=true the names are read again from the directory.
			assertEquals(List.of("UA-MINUSCA-UNITS-HR", "UA-MINUSCA-AREAS-BANGUI"), values(manager.getJson("/getProfileGroups?id=" + profile + "&refreshCache=true"), "group_name"));

			assertError(viewer.get("/getProfileGroups?id=" + profile), 403, "403");
			// With filterLoggedUserScope=false the viewer gets the groups even outside its
			// partitions.
			assertEquals(2, viewer.getJson("/getProfileGroups?id=" + profile + "&filterLoggedUserScope=false").size());

			// The groups that a profile of MINUSCA can take: those of its partition only
			List<String> partitionGroups = values(manager.getJson("/getProfilePartitionGroups?id=" + profile), "id");
			assertTrue(partitionGroups.containsAll(List.of(HR, BANGUI)), partitionGroups.toString());
			assertFalse(partitionGroups.contains(JUBA));
			assertError(viewer.get("/getProfilePartitionGroups?id=" + profile), 403, "403");

			// The answer is empty because no profile user had to leave BANGUI.
			assertEquals(0, manager.postJson("/deleteGroupFromProfile?pId=" + profile + "&gId=" + BANGUI).size());
			assertEquals(List.of(HR), values(manager.getJson("/getProfileGroups?id=" + profile), "group_id"));
		} finally {
			manager.post("/deleteProfile?id=" + profile);
		}
	}

	@Test
	void profileUsersAreAssignedToTheProfileGroupsInAzure() throws Exception {
		long hr = addProfile(manager, "Users HR", MINUSCA);
		long areas = addProfile(manager, "Users areas", MINUSCA);
		String felixGroups = "/userDirectGroupsMember?refreshCache=true&uId=" + FELIX;
		try {
			manager.postJson("/addGroupToProfile?pId=" + hr + "&gId=" + HR);
			manager.postJson("/addGroupToProfile?pId=" + hr + "&gId=" + BANGUI);
			manager.postJson("/addGroupToProfile?pId=" + areas + "&gId=" + BANGUI);

			JsonNode added = manager.postJson("/addUserToProfileAsMember?uId=" + FELIX + "&pId=" + hr);
			// Adding a profile user adds them to each profile group, giving one "204" for each of
			// HR and BANGUI.
			assertEquals(List.of("204", "204"), values(added, "code"));
			assertTrue(values(manager.getJson(felixGroups), "id").containsAll(List.of(HR, BANGUI)));
			JsonNode users = manager.getJson("/getProfileUsers?id=" + hr);
			assertEquals(List.of("Felix Logistics"), values(users, "user_name"));
			assertEquals("MINUSCA", users.get(0).get("user_mission").asText());
			assertEquals(0, users.get(0).get("incomplete_assignment").asInt());

			// A user already in the profile stays one row, still assigned
			manager.postJson("/addUserToProfileAsMember?uId=" + FELIX + "&pId=" + hr);
			// The second add does not create a second row.
			assertEquals(1, manager.getJson("/getProfileUsers?id=" + hr).size());

			sql("UPDATE profiles_users SET user_name = 'Old name', user_email = 'old@example.org' WHERE profile_id = " + hr);
			// The stored name and email are overwritten from the directory, answered with code
			// "10000".
			assertEquals("10000", manager.postJson("/updateUserMetadataInProfileUser?uId=" + FELIX + "&pId=" + hr).get("code").asText());
			JsonNode updated = manager.getJson("/getProfileUsers?id=" + hr).get(0);
			assertEquals("Felix Logistics", updated.get("user_name").asText());
			assertEquals("felix.logistics@example.org", updated.get("user_email").asText());

			manager.postJson("/addUserToProfileAsMember?uId=" + FELIX + "&pId=" + areas);
			assertEquals(List.of("Users HR", "Users areas"), values(manager.getJson("/getUserProfiles?uId=" + FELIX), "name"));
			JsonNode basic = manager.getJson("/getUserProfilesWithGroups?uId=" + FELIX + "&returnBasicFields=true");
			assertEquals(2, basic.size());
			for (JsonNode p : basic) {
				// The hr profile holds 2 groups and the areas profile holds 1.
				assertEquals(p.get("profile_id").asLong() == hr ? 2 : 1, p.get("groups").size(), basic.toString());
			}
			assertTrue(manager.getJson("/getUserProfilesWithGroups?uId=" + FELIX).get(0).get("profile_in_userlogged_scope").asBoolean());
			JsonNode byGroup = manager.getJson("/getGroupProfilesWithUsers?gId=" + BANGUI);
			assertEquals(2, byGroup.size());
			// Both profiles hold BANGUI, and FELIX is the first user of the first of them.
			assertEquals(FELIX, byGroup.get(0).get("users").get(0).get("pu_user_id").asText());

			// Leaving the HR profile removes Felix from HR, not from BANGUI, which his other profile holds
			assertEquals(List.of(HR), values(manager.postJson("/deleteUserFromProfileAsMember?uId=" + FELIX + "&pId=" + hr), "id"));
			assertEquals(0, manager.getJson("/getProfileUsers?id=" + hr).size());
			List<String> left = values(manager.getJson(felixGroups), "id");
			assertFalse(left.contains(HR));
			assertTrue(left.contains(BANGUI));

			// Once FELIX has left hr, no other profile of his holds BANGUI, so removing BANGUI
			// from areas removes him from it.
			assertEquals(List.of(FELIX), values(manager.postJson("/deleteGroupFromProfile?pId=" + areas + "&gId=" + BANGUI), "id"));
			assertFalse(values(manager.getJson(felixGroups), "id").contains(BANGUI));
		} finally {
			manager.post("/deleteProfile?id=" + hr);
			manager.post("/deleteProfile?id=" + areas);
		}
	}

	@Test
	void aFailedRemovalFromAzureIsKeptAsPendingAction() throws Exception {
		long profile = addProfile(manager, "Pending", MINUSCA);
		try {
			// Felix is a member of the distribution list Minusca-News, whose members Graph does not change
			manager.postJson("/addGroupToProfile?pId=" + profile + "&gId=" + NEWS);
			manager.postJson("/addUserToProfileAsMember?uId=" + FELIX + "&pId=" + profile);
			// Inserts a pending action for this group, as a sanity check would, to see that the
			// deletion clears it.
			sql("INSERT INTO pending_actions (action, `trigger`, target_group_id, target_profile_id, partition_id) VALUES "
					+ "('delete_group_from_profile', 'wrong_group_in_profile', '" + NEWS + "', " + profile + ", '" + MINUSCA + "')");

			JsonNode result = manager.postJson("/deleteGroupFromProfile?pId=" + profile + "&gId=" + NEWS);
			// The removal from the directory fails with code "400", yet the group still leaves the
			// profile.
			assertEquals("400", result.get(0).get("code").asText());
			assertEquals(0, manager.getJson("/getProfileGroups?id=" + profile).size());
			String where = " FROM pending_actions WHERE target_group_id = '" + NEWS + "' AND ";
			assertEquals("0", sql("SELECT COUNT(*)" + where + "action = 'delete_group_from_profile'"));
			// The failed removal is kept as a new pending action for FELIX, with the profile that
			// triggered it and the email of the manager's user.
			assertEquals("Felix Logistics|profile_edit_delete_group|" + profile + "|bruno.manager@example.org",
					sql("SELECT CONCAT_WS('|', target_user_name, `trigger`, trigger_profile_id, created_by_email)" + where + "target_user_id = '" + FELIX + "'"));
		} finally {
			manager.post("/deleteProfile?id=" + profile);
			// Also deletes the pending action left by the failed removal.
			sql("DELETE FROM pending_actions WHERE target_group_id = '" + NEWS + "'");
		}
	}
}
