package org.un.dnp.ua.umc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests on the sample directory (stubs/directory.json) and roles file: their ids, a session of
 * each sample user, and the tests' own SQL on the database of the settings.
 */
abstract class SampleDirectoryTest {

	/**
	 * The ids match those in the sample directory and roles file, so a change there must be
	 * mirrored here.
	 */
	static final String MINUSCA = "b0000000-0000-0000-0000-000000000002";
	static final String UNMISS = "b0000000-0000-0000-0000-000000000003";
	static final String PM_UNMISS = "c0000000-0000-0000-0000-000000000003";
	static final String UNITS = "d0000000-0000-0000-0000-000000000010";
	static final String HR = "d0000000-0000-0000-0000-000000000011";
	static final String LOGISTICS = "d0000000-0000-0000-0000-000000000012";
	static final String BANGUI = "d0000000-0000-0000-0000-000000000014";
	static final String NEWS = "d0000000-0000-0000-0000-000000000017";
	static final String ORPHAN = "d0000000-0000-0000-0000-000000000018";
	static final String JUBA = "d0000000-0000-0000-0000-000000000021";
	static final String OUTSIDE = "d0000000-0000-0000-0000-000000000030";
	static final String T_JUBA = "d0000000-0000-0000-0000-000000000042";
	static final String BRUNO = "e0000000-0000-0000-0000-000000000002";
	static final String CARLA = "e0000000-0000-0000-0000-000000000003";
	static final String EVA = "e0000000-0000-0000-0000-000000000005";
	static final String FELIX = "e0000000-0000-0000-0000-000000000006";
	static final String GINA = "e0000000-0000-0000-0000-000000000007";
	static final String INES = "e0000000-0000-0000-0000-000000000009";
	static final String JON = "e0000000-0000-0000-0000-000000000010";
	static final String KIM = "e0000000-0000-0000-0000-000000000011";

	/** Manager of DNP-GLOBAL, the partition that holds the others */
	static UmcClient global;
	/** Manager of MINUSCA */
	static UmcClient manager;
	/** Viewer of UNMISS, not its manager */
	static UmcClient viewer;

	@BeforeAll
	static void signInSampleUsers() throws Exception {
		// These run once for each test class extending this one, so the three sessions are shared
		// by that class's tests.
		global = UmcClient.signedIn("ana.admin@example.org");
		manager = UmcClient.signedIn("bruno.manager@example.org");
		viewer = UmcClient.signedIn("carla.viewer@example.org");
	}

	static List<String> values(JsonNode list, String field) {
		List<String> result = new ArrayList<>();
		// An item without the field adds an empty string, since Jackson's path() gives a missing
		// node whose text is empty.
		list.forEach(item -> result.add(item.path(field).asText()));
		return result;
	}

	static void assertError(HttpResponse<String> resp, int status, String code) throws Exception {
		// The body is the failure message, so a wrong status still shows the server's answer.
		assertEquals(status, resp.statusCode(), resp.body());
		// A body without a code field fails with an exception rather than an assertion.
		assertEquals(code, UmcClient.json(resp).get("code").asText(), resp.body());
	}

	/** Runs SQL on one connection to the database of the settings, as the tests' own setup; answers the first column of the first row of the last statement */
	static String sql(String... statements) throws Exception {
		Properties settings = new Properties();
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		try (FileInputStream in = new FileInputStream("src/main/resources/umc.properties")) {
			settings.load(in);
		}
		try (Connection conn = DriverManager.getConnection(settings.getProperty("db.url"), settings.getProperty("db.user"), settings.getProperty("db.password"));
				Statement st = conn.createStatement()) {
			String result = null;
			for (String statement : statements) {
				// Reset for each statement, so only the last one counts: an update or DDL last
				// answers null even after a query.
				result = null;
				if (st.execute(statement)) {
					try (ResultSet rs = st.getResultSet()) {
						// No row gives null; later rows and columns are ignored.
						result = rs.next() ? rs.getString(1) : null;
					}
				}
			}
			return result;
		}
	}
}
