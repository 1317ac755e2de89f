/*
 * Runs the maintenance jobs, namely auto-nesting, user migration and the sanity check, against the
 * sample directory and MariaDB, mostly as the global client. Each job is first run with
 * dryRun=true to read the planned actions, then applied by POST. The same path sent as a GET with
 * dryRun=false must answer 405 and change nothing. Sample rows are loaded from db/sample-data.sql
 * by loadSampleData and removed after every test by removeSampleData, and directory changes are
 * undone in finally blocks.
 */
package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Maintenance jobs on the sample directory, roles file and sample data (db/sample-data.sql) */
class MaintenanceTest extends SampleDirectoryTest {

	/**
	 * The quotes are part of the value, so it can be concatenated straight into SQL as a string
	 * literal.
	 */
	static final String SAMPLE = "'MINUSCA HR (sample)'";
	/**
	 * An SQL IN list holding the five triggers that an applied sanity check leaves in
	 * pending_actions.
	 */
	static final String MISSION_TRIGGERS = "('missing_nest', 'wrong_nest', 'invalid_group_name_char', 'user_in_wrong_group', 'wrong_group_in_profile')";

	/**
	 * Runs after every test, including a failed one, so one test's sample rows do not change
	 * another's counts.
	 */
	@AfterEach
	void removeSampleData() throws Exception {
		sql("DELETE FROM profiles WHERE name = " + SAMPLE);
		// trigger is a reserved word in MariaDB, hence the backquotes.
		sql("DELETE FROM pending_actions WHERE `trigger` IN " + MISSION_TRIGGERS);
	}

	static void loadSampleData() throws Exception {
		// (?m) makes ^ and $ match at each line, so every "--" comment line is emptied. The text
		// is then split only at a ";" that ends a line, so each statement goes to sql as a
		// separate string.
		sql(Files.readString(Path.of("db/sample-data.sql")).replaceAll("(?m)^\\s*--.*$", "").split(";\\s*\\n"));
	}

	/**
	 * Counts the actions for each trigger: triggers [a, b, a] give {a=2, b=1}.
	 */
	static Map<String, Integer> countByTrigger(JsonNode actions) {
		Map<String, Integer> counts = new HashMap<>();
		actions.forEach(a -> counts.merge(a.get("trigger").asText(), 1, Integer::sum));
		return counts;
	}

	@Test
	void groupsAutoNestingNestsOrphansUnderTheParentOfTheirName() throws Exception {
		JsonNode dry = global.postJson("/groupsAutoNesting?prefix=UA-MINUSCA&dryRun=true&delaySeconds=0");
		Map<String, String> status = new HashMap<>();
		dry.get("actions").forEach(a -> status.put(a.get("groupName").asText(), a.get("status").asText()));
		assertEquals("hasParent", status.get("UA-MINUSCA-UNITS-HR"));
		assertEquals("dry-run-would-add", status.get("UA-MINUSCA-UNITS-ORPHAN"));
		assertEquals("excluded-ALL", status.get("UA-MINUSCA-TEMP-ALL"));
		// The map is keyed by group name, so this also checks that each found group is reported
		// exactly once.
		assertEquals(dry.get("foundGroups").asInt(), status.size());

		// A GET, as a link from another site would send, changes nothing
		assertEquals(405, global.get("/groupsAutoNesting?prefix=UA-MINUSCA-UNITS-ORPHAN&dryRun=false&delaySeconds=0").statusCode());
		// Before the applied run, ORPHAN is not yet a child of UNITS.
		assertFalse(values(global.getJson("/groupAllDirectGroups?refreshCache=true&gId=" + UNITS), "id").contains(ORPHAN));
		try {
			// The narrower prefix limits the applied run to ORPHAN. Its parent is UNITS, whose
			// name is ORPHAN's name less its last segment.
			JsonNode applied = global.postJson("/groupsAutoNesting?prefix=UA-MINUSCA-UNITS-ORPHAN&dryRun=false&delaySeconds=0");
			assertEquals("added", applied.get("actions").get(0).get("status").asText());
			assertEquals(UNITS, applied.get("actions").get(0).get("parentId").asText());
			assertTrue(values(global.getJson("/groupAllDirectGroups?refreshCache=true&gId=" + UNITS), "id").contains(ORPHAN));
		} finally {
			// The nesting is undone and the cache refreshed, so later tests see the original tree.
			UmcWebApp.standIn().removeMember(UNITS, ORPHAN);
			global.getJson("/groupAllDirectGroups?refreshCache=true&gId=" + UNITS);
		}

		// Without a prefix the job is refused with HTTP 400 and an error body.
		assertRefused(global.post("/groupsAutoNesting?dryRun=true"), 400);
	}

	@Test
	void migrationAddsTheUsersThatEachTargetGroupLacks() throws Exception {
		String path = "/migrateUsersByStructure?sourceParentName=UA-UNMISS&delaySeconds=0&dryRun=";
		JsonNode dry = global.postJson(path + "true");
		Map<String, JsonNode> bySource = new HashMap<>();
		dry.get("details").forEach(d -> bySource.put(d.get("sourceName").asText(), d));
		JsonNode juba = bySource.get("UA-UNMISS-UNITS-JUBA");
		assertEquals("matched", juba.get("status").asText());
		assertEquals(T_JUBA, juba.get("targetId").asText());
		// The Juba source group has three users: two are missing from T_JUBA and one is already
		// there.
		assertEquals(2, juba.get("usersMigrated").asInt());
		assertEquals(1, juba.get("usersAlreadyPresent").asInt());
		// Compared as a set, so order does not matter. The two ROLES groups have no matching
		// target.
		assertEquals(Set.of("UA-UNMISS-ROLES", "UA-UNMISS-ROLES-ADMIN"), new TreeSet<>(values(dry.get("unmatchedSourceGroups"), "sourceName")));

		assertEquals(405, global.get(path + "false").statusCode());
		try {
			global.postJson(path + "false");
			JsonNode after = global.postJson(path + "true");
			// A second dry run after applying shows the job is idempotent: 0 to migrate, and all 3
			// now present.
			after.get("details").forEach(d -> {
				if (d.get("sourceName").asText().equals("UA-UNMISS-UNITS-JUBA")) {
					assertEquals(0, d.get("usersMigrated").asInt());
					assertEquals(3, d.get("usersAlreadyPresent").asInt());
				}
			});
		} finally {
			// JON and KIM are the two users the applied run added, so removing them restores
			// T_JUBA.
			UmcWebApp.standIn().removeMember(T_JUBA, JON);
			UmcWebApp.standIn().removeMember(T_JUBA, KIM);
		}

		assertRefused(global.post("/migrateUsersByStructure?sourceParentName=UA-NOWHERE"), 400);
		assertRefused(global.post("/migrateUsersByStructure"), 400);
	}

	@Test
	void aDryRunFindsEachKindAndWritesNothing() throws Exception {
		loadSampleData();
		// A snapshot string "pendingActions/profileUsers/flaggedUsers". An equal string afterwards
		// shows the dry run wrote nothing.
		String before = sql("SELECT CONCAT((SELECT COUNT(*) FROM pending_actions), '/', (SELECT COUNT(*) FROM profiles_users), '/', "
				+ "(SELECT COUNT(*) FROM profiles_users WHERE attr_discrepancy = 1 OR incomplete_assignment = 1))");

		JsonNode result = new UmcClient().getJson("/sanityCheck?dryRun=true");
		Map<String, Integer> found = countByTrigger(result.get("actions"));
		// The dry run reports all nine kinds, including those that an applied run turns into
		// deletions or flags instead of pending actions.
		assertEquals(1, found.get("wrong_group_in_profile"));
		assertEquals(2, found.get("missing_nest"));
		assertEquals(2, found.get("wrong_nest"));
		assertEquals(1, found.get("invalid_group_name_char"));
		assertEquals(1, found.get("user_in_wrong_group"));
		assertEquals(1, found.get("user_not_exists"));
		assertEquals(1, found.get("attr_discrepancy"));
		assertEquals(2, found.get("incomplete_assignment"));
		assertEquals(1, found.get("group_not_exists"));

		assertEquals(before, sql("SELECT CONCAT((SELECT COUNT(*) FROM pending_actions), '/', (SELECT COUNT(*) FROM profiles_users), '/', "
				+ "(SELECT COUNT(*) FROM profiles_users WHERE attr_discrepancy = 1 OR incomplete_assignment = 1))"));
	}

	@Test
	void anAppliedRunIsWhatTheCountersAndListsShowInEachPartition() throws Exception {
		loadSampleData();
		assertEquals(200, global.post("/sanityCheck?dryRun=false").statusCode());

		// The missing user and group are deleted from the profile, the others flagged
		String profile = "(SELECT id FROM profiles WHERE name = " + SAMPLE + ")";
		// The missing user and the missing group are deleted, so 2 of each remain in the sample
		// profile.
		assertEquals("2", sql("SELECT COUNT(*) FROM profiles_users WHERE profile_id = " + profile));
		assertEquals("2", sql("SELECT COUNT(*) FROM profiles_groups WHERE profile_id = " + profile));
		JsonNode flagged = manager.getJson("/getProfilesUsersWithFlagsInMyPartitions?refreshCache=true");
		Map<String, String> flags = new HashMap<>();
		// Each value is incomplete_assignment followed by attr_discrepancy: EVA "10" has one flag
		// and KIM "11" has two.
		flagged.forEach(u -> flags.put(u.get("user_id").asText(), u.get("incomplete_assignment").asText() + u.get("attr_discrepancy").asText()));
		assertEquals(Map.of(EVA, "10", KIM, "11"), flags);
		// The viewer's partition has no flagged profile users.
		assertEquals(0, viewer.getJson("/getProfilesUsersWithFlagsInMyPartitions").size());

		// A viewer of one partition sees its own pending actions only, the global one all of them
		JsonNode mine = manager.getJson("/getPendingActionsInMyPartitions");
		assertEquals(List.of("wrong_group_in_profile"), values(mine, "trigger"));
		assertEquals("MINUSCA", mine.get(0).get("partition_name").asText());
		assertEquals(0, viewer.getJson("/getPendingActionsInMyPartitions").size());
		// 7 pending actions in all: 1 + 2 + 2 + 1 + 1.
		Map<String, Integer> all = countByTrigger(global.getJson("/getPendingActionsInMyPartitions?refreshCache=true"));
		assertEquals(Map.of("wrong_group_in_profile", 1, "missing_nest", 2, "wrong_nest", 2, "invalid_group_name_char", 1, "user_in_wrong_group", 1), all);

		// Counters: flags of the profile users plus pending actions
		assertEquals(3 + 1, manager.getJson("/getMySanityCheckCounter").get("count").asInt());
		// The flags count 3 (one for EVA, two for KIM). The manager adds its 1 pending action, and
		// the global client adds all 7.
		assertEquals(3 + 7, global.getJson("/getMySanityCheckCounter").get("count").asInt());
		assertEquals(0, viewer.getJson("/getMySanityCheckCounter").get("count").asInt());
	}

	/** These jobs answer their errors as {"error": ...} */
	static void assertRefused(HttpResponse<String> resp, int status) {
		// The body is shown as the failure message.
		assertEquals(status, resp.statusCode(), resp.body());
		assertTrue(resp.body().contains("\"error\""), resp.body());
	}
}
