/*
 * Provides static data-access helpers for a profile store held in the tables profiles,
 * profiles_users, profiles_groups and pending_actions, plus lookups in the partition/role
 * configuration kept in GlobalConfigUMC.configWrapper. Most methods borrow their own connection
 * from DBDatasource, run one parameterised statement and return rows as lists of column-name maps
 * built by DatabaseUtils. Overloads that take a Connection leave commit and close to the caller,
 * so several writes can share one connection or transaction. Profile rows are enriched through
 * findRoleByParentId, which maps a partition_id to role, partition, emailFrom and profilemanager
 * values. Pending actions are queued rows tagged with the action and trigger string constants
 * declared first; some insert paths fill user and group names from AADUsers and AADGroups before
 * writing.
 */
package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.database.DBDatasource;
import org.un.dnp.ua.common.exception.GenericAzureException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.database.DatabaseUtils;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.umc.dto.ConfigWrapper;
import org.un.dnp.ua.umc.dto.Role;

/**
 * Holds no instance state: every member is static, and the only shared state read besides the
 * logger is GlobalConfigUMC.configWrapper, so concurrent callers interact only through the
 * database.
 */
public class DatabaseUMC {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseUMC.class);

	/**
	 * Each action constant is stored in the pending_actions column action and names what a row
	 * asks to be done; its paired trigger constant is stored in the column `trigger` and names why
	 * it was queued. The SQL writes and matches these strings verbatim, so changing a value leaves
	 * rows already stored under the old value unmatched.
	 */
	public static final String PENDING_ACTIONS_ACTION_DELETE_USER_FROM_GROUP = "delete_user_from_group";  
	public static final String PENDING_ACTIONS_TRIGGER_PROFILE_EDIT_DELETE_GROUP = "profile_edit_delete_group";
	
	
	/**
	 * The missing_nest and wrong_nest triggers are both in
	 * PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH, so rows queued under them are removed in bulk
	 * by deleteAllPendingActionsIncludingTriggers rather than executed.
	 */
	public static final String PENDING_ACTIONS_ACTION_ADD_GROUP_TO_GROUP = "add_group_to_group"; 
	public static final String PENDING_ACTIONS_TRIGGER_MISSING_NEST = "missing_nest";
	
	
	public static final String PENDING_ACTIONS_ACTION_DELETE_GROUP_FROM_GROUP = "delete_group_from_group"; 
	public static final String PENDING_ACTIONS_TRIGGER_WRONG_NEST = "wrong_nest";
	
	
	/**
	 * This action value is the one deleteGroupFromProfile removes from pending_actions in the same
	 * transaction that drops the group from the profile.
	 */
	public static final String PENDING_ACTIONS_ACTION_DELETE_WRONG_GROUP_IN_PROFILE = "delete_group_from_profile"; 
	public static final String PENDING_ACTIONS_TRIGGER_WRONG_GROUP_IN_PROFILE = "wrong_group_in_profile";
	
	
	public static final String PENDING_ACTIONS_ACTION_RENAME_GROUP = "rename_group"; 
	public static final String PENDING_ACTIONS_TRIGGER_INVALID_GROUP_NAME_CHAR = "invalid_group_name_char";
	
	
	
	//For profiles_groups
	public static final String PROFILES_GROUPS_PENDING_ACTIONS_ACTION_DELETE_GROUP_FROM_DB = "delete_group_from_db"; 
	/**
	 * Trigger paired with the delete_group_from_db action declared just above it, for
	 * profiles_groups rows whose group is not found.
	 */
	public static final String PROFILES_GROUPS_PENDING_ACTIONS_TRIGGER_GROUP_NOT_EXISTS = "group_not_exists";
	
		
	/**
	 * A trigger with no dedicated action constant here; it is one of the five entries in
	 * PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH.
	 */
	public static final String PENDING_ACTIONS_TRIGGER_USER_IN_WRONG_GROUP = "user_in_wrong_group"; 
		
	
	
		
	/**
	 * For the profiles_users cases the action and trigger share one string, and each string equals
	 * the name of a flag column in profiles_users, such as user_not_exists and attr_discrepancy.
	 */
	public static final String PROFILES_USERS_ACTION_USER_NOT_EXISTS = "user_not_exists";
	public static final String PROFILES_USERS_TRIGGER_USER_NOT_EXISTS = "user_not_exists";
		
	public static final String PROFILES_USERS_ACTION_ATTR_DISCREPANCY = "attr_discrepancy";	 
	public static final String PROFILES_USERS_TRIGGER_ATTR_DISCREPANCY = "attr_discrepancy";
	
	public static final String PROFILES_USERS_ACTION_INCOMPLETE_ASSIGNMENT = "incomplete_assignment"; 
	public static final String PROFILES_USERS_TRIGGER_INCOMPLETE_ASSIGNMENT = "incomplete_assignment";
	
	
	/**
	 * Matches the incomplete_unassignment flag column; unlike its neighbours it has no action
	 * constant of its own.
	 */
	public static final String PROFILES_USERS_TRIGGER_INCOMPLETE_UNASSIGNMENT = "incomplete_unassignment";
	
	
	
	//Triggers whose pending actions are deleted during the batch without applying the action
	public static final String[] PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH = 
		{DatabaseUMC.PENDING_ACTIONS_TRIGGER_MISSING_NEST, 
		 DatabaseUMC.PENDING_ACTIONS_TRIGGER_WRONG_NEST, 
		 DatabaseUMC.PENDING_ACTIONS_TRIGGER_WRONG_GROUP_IN_PROFILE, 
		 DatabaseUMC.PENDING_ACTIONS_TRIGGER_INVALID_GROUP_NAME_CHAR, 
		 DatabaseUMC.PENDING_ACTIONS_TRIGGER_USER_IN_WRONG_GROUP
		};
	
	
	
	
	
	
	public static Map<String, Object> getProfileData(Long profileId) throws SQLException {

		LOGGER.info("getProfileData. Start");

		String SQL_QUERY = "SELECT * from profiles WHERE id = ?";

		Map<String, Object> profileData = new HashMap<>();

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			// Precondition: profileId must be non-null, because setLong unboxes the Long before
			// any query runs.
			pst.setLong(1, profileId);

			try(ResultSet rs = pst.executeQuery();)
			{
				List<Map<String, Object>> resultList = DatabaseUtils.convertFromResultSetToListmap(rs);

				// Zero rows, or more than one if id were not unique, leave the empty map; callers
				// such as getProfileDataJoinedWithPartitionConfig and
				// getAllOrSingleProfileJoinedWithPartitionConfig treat an empty map as "not
				// found".
				if(resultList.size() == 1)
				{
					profileData = resultList.get(0);
				}
			}			
		}    		    

		LOGGER.info("getProfileData. End");

		return profileData;
	}
	
	
	
	public static String getProfileName(Long profileId) throws SQLException {

		Map<String, Object> profileData;
		
		try {
			// Any failure, whether SQL or otherwise, is rethrown below as a new SQLException with
			// a generic message, so callers see a single exception type.
			profileData = getProfileData(profileId);
		}
		catch(Exception e)
		{
			LOGGER.error("getProfileName. ProfileId: "+profileId+". Error: ", e.getMessage());
			
			throw new SQLException("Error executing or processing the query to get the Name of the ProfileId");
		}

		// An unknown id yields the empty map and therefore null here;
		// addPendingActionAugmentedWithMetadata relies on that null to raise NotFoundException.
		return (String) profileData.get("name");
	}
	
	
	//Returns the profiles of the given partitions; if profileId is not null only that profile is returned (when it belongs to one of them)
	public static List<Map<String, Object>> getAllOrSingleProfileJoinedWithParentIdList(Set<String> userPartitionsParentIds, Long profileId) throws SQLException {

		LOGGER.info("getAllOrSingleProfileJoinedWithParentIdList. Start");
		
		// A null or empty partition set returns this empty list without touching the database, so
		// a caller with no partitions sees no profiles rather than all of them.
		List<Map<String, Object>> resultList = new ArrayList<>();

		if(userPartitionsParentIds != null && !userPartitionsParentIds.isEmpty())
		{
			// One placeholder per partition id, so values are bound rather than concatenated; a
			// set of three ids gives "?, ?, ?".
			String placeholders = userPartitionsParentIds.stream()
				        .map(id -> "?")
				        .collect(Collectors.joining(", "));
			
			
			String SQL_QUERY = "SELECT * FROM profiles WHERE "
					+ "partition_id IN ("+placeholders+")";
			
			if(profileId != null)
			{
				// The optional id narrows the result to at most one profile, and only if that
				// profile lies in one of the listed partitions.
				SQL_QUERY += " AND id=?";
			}			
		

			try (Connection conn = DBDatasource.getConnection(); 
					PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
			{
				// Binding order matters: partition ids fill indexes 1..n in the set's iteration
				// order, and profileId goes at n+1. With two partitions and profileId 7, indexes 1
				// and 2 receive the ids and index 3 receives 7.
				int paramIndex = 1;

				//Dynamically populate the placeholders
				for(String id : userPartitionsParentIds) {
					pst.setString(paramIndex++, id);  // Set each partition ID
				}

				//Set the profileId 
				if(profileId != null)
				{
					// paramIndex already points one past the last partition placeholder, so no
					// increment is needed here.
					pst.setLong(paramIndex, profileId);
				}       			

				try(ResultSet rs = pst.executeQuery();)
				{
					resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
				}
			}    		    

			LOGGER.info("getAllOrSingleProfileJoinedWithParentIdList. End");
		}

		return resultList;
	}
	
	
	public static Map<String, Object> getProfileDataJoinedWithPartitionConfig(Long profileId) throws SQLException {

		LOGGER.info("getProfileDataJoinedWithPartitionConfig. Start");
		
		//Gather profile data
		Map<String, Object> profileData = getProfileData(profileId);


		// Only a found profile is enriched; a missing profile returns the empty map without any
		// configuration lookup.
		if(!profileData.isEmpty())
		{
			//Gather partition_id from getProfileData and get partition config data using findRoleByParentId
			String partitionId = (String) profileData.get("partition_id");
			// The cast expects partition_id to come back as a String; the four keys role,
			// partition, emailFrom and profilemanager are then added, with null values when no
			// role matches.
			Map<String, String> roleData = findRoleByParentId(GlobalConfigUMC.configWrapper, partitionId);

			//join profileData with partitionConfigData
			profileData.putAll(roleData);     
		}             
		LOGGER.info("getProfileDataJoinedWithPartitionConfig. End");

		return profileData; 
	}


	//If profileId is null all profiles are returned, otherwise a list with just that profile
	public static List<Map<String, Object>> getAllOrSingleProfileJoinedWithPartitionConfig(Long profileId) throws SQLException {

		LOGGER.info("getAllProfilesJoinedWithPartitionConfig. Start");

		// Gather all profiles from the database
		List<Map<String, Object>> resultList = new ArrayList<>();
		
		
		// A null id selects every profile ordered by name. A non-null id reuses getProfileData and
		// gives at most one element, so an unknown id yields an empty list rather than an
		// exception.
		if(profileId == null)
		{
			//Gather all profiles from the DB
			String SQL_QUERY = "select * from profiles order by name";

			try (Connection conn = DBDatasource.getConnection(); 
					PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
			{
				try(ResultSet rs = pst.executeQuery();)
				{
					resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
				}			
			}
		}
		else
		{
			Map<String, Object> profileData = getProfileData(profileId);
			if (!profileData.isEmpty()) resultList.add(profileData);
		}	
        
		// Every row, whichever branch produced it, gets the four configuration keys. objToStr
		// turns partition_id into the String key that findRoleByParentId compares against each
		// role's parent.
		for (Map<String, Object> item : resultList) {

			//Gather partition_id from each record and get partition config data using findRoleByParentId
			String partitionId = GenericUtils.objToStr(item.get("partition_id"));
			Map<String, String> roleData = findRoleByParentId(GlobalConfigUMC.configWrapper, partitionId);

			//join profileData with partitionConfigData
			item.putAll(roleData);
		}

		LOGGER.info("getAllProfilesJoinedWithPartitionConfig. End");

		return resultList;
	}
	
	//Gets all profiles with all their users as a list in field "users" and all their groups as a list in field "groups"
	public static List<Map<String, Object>> getAllProfilesWithUsersAndGroups() throws SQLException {
        LOGGER.info("getAllProfilesWithUsersAndGroups. Start");

        // One row per profile. Correlated subqueries aggregate that profile's profiles_users and
        // profiles_groups rows into JSON arrays, and COALESCE replaces the NULL that JSON_ARRAYAGG
        // gives when nothing matches with an empty array. A profile with no users therefore gets
        // users = [] and not null.
        String SQL_QUERY = "SELECT " +
                "p.id AS profile_id, " +
                "p.name AS profile_name, " +
                "COALESCE((SELECT JSON_ARRAYAGG(" +
                "JSON_OBJECT(" +
                "'user_id', pu.user_id, " +
                "'user_email', pu.user_email, " +
                "'user_name', pu.user_name, " +
                "'user_mission', pu.user_mission, " +
                "'incomplete_assignment', pu.incomplete_assignment, " +
                "'incomplete_unassignment', pu.incomplete_unassignment, " +
                "'attr_discrepancy', pu.attr_discrepancy, " +
                "'user_not_exists', pu.user_not_exists" +
                ")" +
                ") FROM profiles_users pu WHERE pu.profile_id = p.id), JSON_ARRAY()) AS `users`, " +
                "COALESCE((SELECT JSON_ARRAYAGG(" +
                "JSON_OBJECT(" +
                "'group_id', pg.group_id, " +
                "'group_name', pg.group_name" +
                ")" +
                ") FROM profiles_groups pg WHERE pg.profile_id = p.id), JSON_ARRAY()) AS `groups` " +
                "FROM profiles p";

        // Filled in result-set order; profiles carry only profile_id, profile_name and the two
        // parsed lists, not the other profiles columns.
        List<Map<String, Object>> allProfiles = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        try (Connection conn = DBDatasource.getConnection()) {
            try (Statement st = conn.createStatement()) {
                // Session settings apply only to the connection that sets them, so this runs on
                // conn before the main query and inside the same try block.
                st.execute("SET SESSION group_concat_max_len = 1000000");
            }

            try (PreparedStatement pst = conn.prepareStatement(SQL_QUERY);
                 ResultSet rs = pst.executeQuery()) {

                while (rs.next()) {
                    Map<String, Object> profileData = new HashMap<>();
                    // rs.getLong reads profile_id as a primitive long, which is then boxed into
                    // the map.
                    profileData.put("profile_id", rs.getLong("profile_id"));
                    profileData.put("profile_name", rs.getString("profile_name"));

                    try {
                        // Parse JSON for users
                        String usersJson = rs.getString("users");
                        // Each array element becomes a map keyed by the JSON_OBJECT keys: user_id,
                        // user_email, user_name, user_mission and the four flag names.
                        profileData.put("users", mapper.readValue(usersJson, new TypeReference<List<Map<String, Object>>>() {}));

                        // Parse JSON for groups
                        String groupsJson = rs.getString("groups");
                        profileData.put("groups", mapper.readValue(groupsJson, new TypeReference<List<Map<String, Object>>>() {}));
                    } catch (Exception e) {
                        // One malformed array aborts the whole call as an SQLException instead of
                        // skipping that profile, so callers get all profiles or none.
                        LOGGER.error("getAllProfilesWithUsersAndGroups. Error parsing JSON data for profile: " + rs.getString("profile_name"), e);
                        throw new SQLException("Error parsing JSON data for profile: " + rs.getString("profile_name") + " . Message: " + e.getMessage());
                    }

                    allProfiles.add(profileData);
                }
            }
        }

        LOGGER.info("getAllProfilesWithUsersAndGroups. End. Total profiles retrieved: " + allProfiles.size());
        return allProfiles;
    }

	
	
	public static List<Map<String, Object>> getAllGroupsFromProfileGroups() throws SQLException {

		LOGGER.info("getAllGroupsFromProfileGroups. Start");
		
		// The LEFT JOIN keeps profiles_groups rows whose profile_id has no profiles row; for those
		// rows profile_name and partition_id come back null.
		String SQL_QUERY = "SELECT pg.*, p.name as profile_name, p.partition_id FROM profiles_groups pg LEFT JOIN profiles p ON pg.profile_id = p.id";

		List<Map<String, Object>> resultList;

		try (Connection conn = DBDatasource.getConnection();
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(SQL_QUERY);)
		{

			resultList = DatabaseUtils.convertFromResultSetToListmap(rs);			
		}    		    

		LOGGER.info("getAllGroupsFromProfileGroups. End");

		return resultList;  		
	}
	
	public static List<Map<String, Object>> getProfileGroups(Long profileId) throws SQLException {
		LOGGER.info("getProfileGroups. Start");


		String SQL_QUERY = "SELECT * from profiles_groups WHERE profile_id = ?";
		List<Map<String, Object>> resultList;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			// Precondition: profileId must be non-null because setLong unboxes it. An unknown id
			// simply yields an empty list.
			pst.setLong(1, profileId);

			try(ResultSet rs = pst.executeQuery();)
			{
				resultList = DatabaseUtils.convertFromResultSetToListmap(rs);			
			}    		    
		}

		LOGGER.info("getProfileGroups. End");

		return resultList;
	}
	
	
	
	
	/**
	 * This method get the groups for a profile and update the name if it is blank getting it from AAD
	 */
	public static List<Map<String, Object>> getProfileGroupsUpdatingGNameIfBlank(HttpSession httpSession, Long profileId) throws SQLException, GenericAzureException {

		LOGGER.info("getProfileGroupsUpdatingGNameIfBlank. Start");

		// The raw rows come first; only entries with a blank name cost a directory call, one call
		// per such group.
		List<Map<String, Object>> profileGroupsResultList = getProfileGroups(profileId);

		for(Map<String, Object> profileRecord : profileGroupsResultList)
		{
			String groupName = (String) profileRecord.get("group_name");
			String groupId = (String) profileRecord.get("group_id");

			// Blank means null or whitespace only, which includes the '' written by
			// wipeGroupNamesInProfile.
			if(groupName==null || groupName.trim().isEmpty())
			{
				//Gather the group_name from AAD and put it in the response
				String azureGroupName;
				// Any lookup failure is rethrown as GenericAzureException carrying only the
				// original message, which stops the loop at this group.
				try {
					azureGroupName = AADGroups.getAzureGroupName(httpSession, groupId);
				}
				catch(Exception e)
				{
					throw new GenericAzureException("Error gathering the Group Name from Azure. Message: "+e.getMessage());
				}

				//Update the profiles_groups table refreshing group_name in all profiles that contain this group
				Integer recordsUpdated = updateGroupNameInAllProfiles(groupId, azureGroupName);

				// Zero rows means no profiles_groups row holds this group_id any more, even though
				// it was read moments earlier; this is reported as an SQLException.
				if(recordsUpdated < 1)
				{
					throw new SQLException("Error refreshing the group_name from Azure. There are no records in 'profile_groups' with groupId: "+groupId+" to be updated with the group_name from Azure");
				}


				// The in-memory record is patched as well, so the returned list shows the fetched
				// name without a second read.
				profileRecord.put("group_name", azureGroupName);
			}
		}

		LOGGER.info("getProfileGroupsUpdatingGNameIfBlank. End");

		return profileGroupsResultList;  		
	}
	
	public static List<Map<String, Object>> getProfileGroupsByNameNotInRegexp(String regexPattern) throws SQLException {

		LOGGER.info("getProfileGroupsByNameRegexp. Start with pattern: {}", regexPattern);		

		// Both the name and the pattern are upper-cased, so matching ignores letter case. With
		// pattern "^ABC", a group named "abc-x" matches and is left out, while "x-abc" is
		// returned. A NULL group_name makes the NOT REGEXP test NULL, so such rows are not
		// returned either.
		String sql = "SELECT pg.*, p.name AS profile_name , p.partition_id AS profile_partition_id " +
				"FROM profiles_groups pg " +
				"LEFT JOIN profiles p ON pg.profile_id = p.id " +
				"WHERE UPPER(pg.group_name) NOT REGEXP UPPER(?)";

		List<Map<String, Object>> resultList;

		try (Connection conn = DBDatasource.getConnection();
				PreparedStatement pst = conn.prepareStatement(sql);)
		{
			// The pattern is a bound value, so regex metacharacters reach the REGEXP operator as
			// written and are never treated as SQL.
			pst.setString(1, regexPattern);

			try (ResultSet rs = pst.executeQuery();)
			{
				resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
			}
		}

		LOGGER.info("getProfileGroupsByNameRegexp. End. Found {} groups", resultList.size());		

		return resultList;
	}
	
	
	
	//Add a Profile to the App
	public static Long addProfile(String profileName, String partitionId, String opUser) throws SQLException {

		LOGGER.info("addProfile. Start");
		
		String SQL_QUERY = "INSERT INTO profiles (name, partition_id, created_by) VALUES (?, ?, ?)";

		// Stays -1 when the insert affects no rows or the driver returns no generated key, so -1
		// tells the caller that no id is known.
		long generatedId = -1;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY, Statement.RETURN_GENERATED_KEYS);)
		{
			int paramCounter = 1;

			// Binding follows the column list name, partition_id, created_by; opUser is stored as
			// created_by.
			pst.setString(paramCounter++, profileName);
			pst.setString(paramCounter++, partitionId);
			pst.setString(paramCounter++, opUser);

			int rowsAffected  = pst.executeUpdate();

			if (rowsAffected > 0) 
			{
				try(ResultSet rs = pst.getGeneratedKeys();)
				{
					if (rs.next()) 
					{
						generatedId = rs.getLong(1);
					}
				}
			}
		}    

		LOGGER.info("addProfile. End");
		
		return generatedId;  	
	}
	
	
	
	
	public static Integer deleteProfile(Long profileId, String opUser) throws SQLException {

		LOGGER.info("deleteProfile. Start");

		// Only the profiles row is deleted here; no statement in this method touches
		// profiles_users, profiles_groups or pending_actions.
		String SQL_QUERY = "DELETE FROM profiles WHERE id = ?";

		// Holds the update count after execution: 1 when the profile existed, 0 when no profile
		// has that id.
		Integer rowsAffected = -1;

		try (Connection conn = DBDatasource.getConnection();
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setLong(1, profileId);

			rowsAffected = pst.executeUpdate();

		}    		    

		LOGGER.info("deleteProfile. End");

		return rowsAffected;
	}
	
	
	
	
	public static Integer renameProfile(Long profileId, String profileName, String opUser) throws SQLException {

		LOGGER.info("renameProfile. Start renaming profile ID: {} to name: {} by user: {}", profileId, profileName, opUser);
		
		// Renames by id only; no uniqueness check on the new name is made in this method.
		String SQL_QUERY = "UPDATE profiles SET name = ? WHERE id = ?";
		Integer rowsAffected = -1;

		try {
			try (Connection conn = DBDatasource.getConnection();
			     PreparedStatement pst = conn.prepareStatement(SQL_QUERY);) {

				pst.setString(1, profileName);
				pst.setLong(2, profileId);

				rowsAffected = pst.executeUpdate();
			}
		} catch (SQLException e) {
			// Because the exception is the last logging argument after the two placeholders, SLF4J
			// records it with its stack trace; the same exception is then rethrown unchanged.
			LOGGER.error("renameProfile. Error renaming profile ID: {} to {}.", profileId, profileName, e);
			throw e;  // propagate to the caller
		}

		LOGGER.info("renameProfile. End. Rows affected: {}", rowsAffected);
		return rowsAffected;
	}
	

	public static Integer addGroupToProfile(Long profileId, String groupId, String groupName, String opUser) throws SQLException {

		LOGGER.info("addGroupToProfile. Start");
		
		// No duplicate check is made before the insert, so what a repeated (profile_id, group_id)
		// pair does depends on the table's keys.
		String SQL_QUERY = "INSERT INTO profiles_groups (profile_id, group_id, group_name, created_by) VALUES (?, ?, ?, ?)";

		Integer rowsAffected = -1;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY, Statement.RETURN_GENERATED_KEYS);)
		{

			pst.setLong(1, profileId);
			pst.setString(2, groupId);
			pst.setString(3, groupName);
			pst.setString(4, opUser);

			// Returns the insert count, 1 when the row is written.
			rowsAffected = pst.executeUpdate();
		}		
		    
		LOGGER.info("addGroupToProfile. End");

		return rowsAffected;
	}
	
	
	

    /**
     * Deletes a group from a profile together with its pending 'delete_group_from_profile' actions.
     * Executes all the deletions within a single transaction to guarantee data consistency.
     * 
     * Execution order:
     * 1. Removes group from profiles_groups
     * 2. Removes reference from pending_actions
     * 
     * @param profileId Profile ID.
     * @param groupId Group ID to delete.
     * @param opUser User performing the deletion.
     * @return The total number of affected rows (sum of profiles_groups and pending_actions).
     * @throws SQLException if an error occurs during database operations.
     */
    public static Integer deleteGroupFromProfile(Long profileId, String groupId, String opUser) throws SQLException {
        
        LOGGER.info("deleteGroupFromProfile. Start - profileId: {}, groupId: {}", profileId, groupId);

        String SQL_DELETE_RELATION = "DELETE FROM profiles_groups WHERE profile_id = ? AND group_id = ?";
        String SQL_DELETE_PENDING = "DELETE FROM pending_actions WHERE target_profile_id = ? AND target_group_id = ? AND action = ?";

        Integer totalRowsAffected = 0;

        try (Connection conn = DBDatasource.getConnection())
        {
            // Start the transaction and disable auto-commit.
            // This ensures all operations will be committed together
            // or none of them will if any error happens.
            conn.setAutoCommit(false); 

            // Both deletes use conn, so they commit or roll back as one unit; a failure in the
            // second delete undoes the first.
            try {
                // Step 1: Delete direct relation between profile and Group
                try (PreparedStatement pstRelation = conn.prepareStatement(SQL_DELETE_RELATION)) {
                    pstRelation.setLong(1, profileId);
                    pstRelation.setString(2, groupId);
                    
                    // Usually 0 or 1. A count of 0 does not stop step 2, so a call for a pair that
                    // is not in the profile still clears a matching queue entry.
                    int deletedRelations = pstRelation.executeUpdate();
                    totalRowsAffected += deletedRelations;
                    
                    LOGGER.debug("deleteGroupFromProfile. Deleted from profiles_groups: {} rows", deletedRelations);
                }

                // Step 2: Delete the pending action
                // Removes the 'delete_group_from_profile' task from the queue
                // within the same transaction (and connection).
                try (PreparedStatement pstPending = conn.prepareStatement(SQL_DELETE_PENDING)) {
                    // Note the order of parameters matches the SQL question marks (?) exactly!
                    pstPending.setLong(1, profileId);    // ?1 target_profile_id
                    pstPending.setString(2, groupId);    // ?2 target_group_id
                    // Only rows with the delete_group_from_profile action for this profile and
                    // group are removed; other pending actions on the same pair stay queued.
                    pstPending.setString(3, PENDING_ACTIONS_ACTION_DELETE_WRONG_GROUP_IN_PROFILE); // ?3 action
                    
                    int deletedPending = pstPending.executeUpdate();
                    // The result adds both counts: one relation row plus two pending rows gives 3,
                    // so the number alone doesn't show which table changed.
                    totalRowsAffected += deletedPending;
                    
                    LOGGER.debug("deleteGroupFromProfile. Deleted from pending_actions: {} rows", deletedPending);
                }

                // Commit the transaction to make changes permanent if both operations are successful
                // If any error happens before this line,
                // the catch block will trigger a rollback.
                conn.commit();
                LOGGER.info("deleteGroupFromProfile. Transaction committed successfully");

            } catch (SQLException e) {
                // An error occurred in database.
                // Execute rollback to revert any changes made in this transaction,
                
                DatabaseUtils.safeRollback(conn); 
                
                LOGGER.error("deleteGroupFromProfile. Error during deletion. Transaction rolled back.", e);
                
                // The original exception is rethrown after the rollback, and the finally block
                // still restores auto-commit before the connection is closed.
                throw e;
            } finally {
            	// Ensure the connection is reset to the default auto-commit mode before returning it to the pool
                if (conn != null && !conn.isClosed()) {
                    conn.setAutoCommit(true);
                }
            }
        }                

        LOGGER.info("deleteGroupFromProfile. End. Total rows affected: {}", totalRowsAffected);

        return totalRowsAffected;
    }
	
	
	
	
	public static Integer deleteProfileGroupsWithGroupId(Connection conn, String groupId) throws SQLException {

		LOGGER.info("deleteProfileGroupsWithGroupId. Start. GroupId: {}", groupId);

		// Runs on the caller's connection and neither commits nor closes it, so it can join a
		// larger transaction; it removes the group from every profile that holds it.
		String SQL_QUERY = "DELETE FROM profiles_groups WHERE (group_id = ?)";

		Integer rowsAffected = -1;

		try (PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setString(1, groupId);

			// Returns how many profiles held the group; 0 when none did.
			rowsAffected = pst.executeUpdate();
		}    		    

		LOGGER.info("deleteProfileGroupsWithGroupId. End. Rows affected: {}", rowsAffected);

		return rowsAffected;
	}
	
	
	
	
	public static Integer wipeGroupNamesInProfile(Long profileId) throws SQLException {

		LOGGER.info("wipeGroupNamesInProfile. Start. ProfileId: {}", profileId);

		//Blanks the group names of the profile
		String SQL_QUERY = "UPDATE profiles_groups SET group_name = '' WHERE (profile_id = ?)";

		// Counts the profiles_groups rows of this profile whose names were blanked; those names
		// are refilled on the next read through getProfileGroupsUpdatingGNameIfBlank.
		Integer rowsAffected = -1;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setLong(1, profileId);

			rowsAffected = pst.executeUpdate();
		}
		

		LOGGER.info("wipeGroupNamesInProfile. End. Rows affected: {}", rowsAffected);

		return rowsAffected;
	}
	
	
	public static Integer updateGroupNameInAllProfiles(String groupId, String groupName) throws SQLException {

		LOGGER.info("updateGroupNameInAllProfiles. Start");


		// Matches on group_id only, so the result is the number of profile links for the group,
		// and 0 when it is linked nowhere.
		String SQL_QUERY = "UPDATE profiles_groups SET group_name = ? WHERE (group_id = ?)";

		Integer rowsAffected = -1;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{

			// Binding order follows the SQL: the name is parameter 1 and the group id is parameter
			// 2.
			pst.setString(1, groupName);
			pst.setString(2, groupId);
			
			rowsAffected = pst.executeUpdate();
		}    		    

		LOGGER.info("updateGroupNameInAllProfiles. End");

		return rowsAffected;
	}
	
	
	
	public static List<Map<String, Object>> getUserProfilesData(String userId) throws SQLException {
		
		LOGGER.info("getUserProfilesData. Start");

		// Both tables have id, created_by, created_at and updated_at. Aliasing them first as pu_*
		// and p_* keeps both values, since the later pu.* and p.* columns repeat those names and a
		// map keyed by column name can hold only one entry per name.
		String SQL_QUERY = "SELECT pu.id AS pu_id, pu.created_by AS pu_created_by, pu.created_at AS pu_created_at, pu.updated_at AS pu_updated_at, "
				+ "p.id AS p_id, p.created_by AS p_created_by, p.created_at AS p_created_at, p.updated_at AS p_updated_at, "
				+ "pu.*, p.* "
				+ "FROM profiles_users pu "
				+ "JOIN profiles p ON pu.profile_id = p.id "
				+ "WHERE pu.user_id = ?";

		List<Map<String, Object>> resultList;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			// The inner JOIN means membership rows whose profile no longer exists are not
			// returned.
			pst.setString(1, userId);

			try(ResultSet rs = pst.executeQuery();)
			{
				resultList = DatabaseUtils.convertFromResultSetToListmap(rs);			
			}    		    
		}

		LOGGER.info("getUserProfilesData. End");

		return resultList;
	}

	
	public static List<Map<String, Object>> getUserProfilesDataAugWithPartitionName(String userId) throws SQLException {

		// Each of the user's profile rows gains role, partition, emailFrom and profilemanager; the
		// partition name arrives under the key partition.
		List<Map<String, Object>> userAllProfilesList = getUserProfilesData(userId);

		for (Map<String, Object> item : userAllProfilesList) {

			//Gather partition_id from each record and get partition config data using findRoleByParentId
			String partitionId = GenericUtils.objToStr(item.get("partition_id"));
			// With no matching role the four keys are still added, each with a null value.
			Map<String, String> roleData = findRoleByParentId(GlobalConfigUMC.configWrapper, partitionId);

			//join profileData with partitionConfigData
			item.putAll(roleData);
		}

		return userAllProfilesList;  	
	}
	
	
	
	
	public static List<Map<String, Object>> getUserProfilesWithGroupsData(String userId) throws SQLException {
		
		LOGGER.info("getUserProfilesWithGroupsData. Start");
		
		// The LEFT JOIN on profiles_groups returns one row per (profile, group) pair. A profile
		// with three groups appears three times, and a profile with no groups appears once with
		// its pg_* columns null.
		String SQL_QUERY = "SELECT pu.id AS pu_id, pu.created_by AS pu_created_by, pu.created_at AS pu_created_at, pu.updated_at AS pu_updated_at, "
				+ "p.id AS p_id, p.created_by AS p_created_by, p.created_at AS p_created_at, p.updated_at AS p_updated_at, "
				+ "pu.*, p.*, "
				+ "pg.group_id AS pg_group_id, pg.group_name AS pg_group_name, pg.created_by AS pg_created_by, "
				+ "pg.created_at AS pg_created_at, pg.updated_at AS pg_updated_at "
				+ "FROM profiles_users pu "
				+ "JOIN profiles p ON pu.profile_id = p.id "
				+ "LEFT JOIN profiles_groups pg ON pg.profile_id = p.id "
				+ "WHERE pu.user_id = ?";

		List<Map<String, Object>> resultList;
		
		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setString(1, userId);

			try(ResultSet rs = pst.executeQuery();)
			{
				resultList = DatabaseUtils.convertFromResultSetToListmap(rs);			
			}    		    
		}

		LOGGER.info("getUserProfilesWithGroupsData. End");

		return resultList;
	}



	public static List<Map<String, Object>> getUserProfilesWithGroupsDataAugWithPartitionName(String userId) throws SQLException {

		List<Map<String, Object>> userAllProfilesGroupsList = getUserProfilesWithGroupsData(userId);

		for (Map<String, Object> item : userAllProfilesGroupsList) {

			//Gather partition_id from each record and get partition config data using findRoleByParentId
			String partitionId = (String) item.get("partition_id");
			// The cast expects partition_id as a String; every repeated row for the same profile
			// gets its own copy of the four configuration keys.
			Map<String, String> roleData = findRoleByParentId(GlobalConfigUMC.configWrapper, partitionId);

			//join profileData with partitionConfigData
			item.putAll(roleData);
		}

		return userAllProfilesGroupsList;  	
	}





	public static List<Map<String, Object>> getProfileUsersData(Long profileId) throws SQLException {
		
		LOGGER.info("getProfileUsersData. Start");

		// Returns every membership row of the profile, including its four flag columns; an unknown
		// profile gives an empty list.
		String SQL_QUERY = "SELECT pu.* FROM profiles_users pu WHERE pu.profile_id = ?";

		List<Map<String, Object>> resultList;
		
		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setLong(1, profileId);
			
			try(ResultSet rs = pst.executeQuery();)
			{
				resultList = DatabaseUtils.convertFromResultSetToListmap(rs);			
			}    		    
		}

		LOGGER.info("getProfileUsersData. End");

		return resultList;
	}
	
	
	
	public static List<Map<String, Object>> getProfileUsersWithFlagsJoinedWithParentIdList(Set<String> userPartitionsParentIds) throws SQLException {

		LOGGER.info("getProfileUsersJoinedWithParentIdList. Start");
		
		// A null or empty set returns this empty list without a query, so no partitions means no
		// rows.
		List<Map<String, Object>> resultList = new ArrayList<>();

		if(userPartitionsParentIds != null && !userPartitionsParentIds.isEmpty())
		{
			String placeholders = userPartitionsParentIds.stream()
					.map(id -> "?")
					.collect(Collectors.joining(", "));


			// Only memberships with at least one flag set to 1 are returned, limited to profiles
			// in the given partitions. Profile id and name are added as profile_id and
			// profile_name, and partition_id comes from profiles.
			String SQL_QUERY = "SELECT pu.*, p.id AS profile_id, p.name AS profile_name, p.partition_id FROM profiles p "
					+ "INNER JOIN profiles_users pu ON p.id = pu.profile_id "
					+ "WHERE (pu.incomplete_assignment = 1 OR pu.incomplete_unassignment = 1 OR pu.attr_discrepancy = 1 OR pu.user_not_exists = 1) "
					+ "AND p.partition_id IN ("+placeholders+")";


			try (Connection conn = DBDatasource.getConnection(); 
					PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
			{
				int paramIndex = 1;

				//Dynamically populate the placeholders
				for(String id : userPartitionsParentIds) {
					// Each set element fills the next placeholder in iteration order, so the count
					// of bound values always equals the count of "?".
					pst.setString(paramIndex++, id);  // Set each partition ID
				}


				try(ResultSet rs = pst.executeQuery();)
				{
					resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
				}
			}    		    

			LOGGER.info("getProfileUsersJoinedWithParentIdList. End");
		}

		return resultList;
	}
	
	
	public static List<Map<String, Object>> getProfileUsersWithFlagsJoinedWithParentIdListAugWithPartitionName(Set<String> userPartitionsParentIds) throws SQLException {

		List<Map<String, Object>> profilesUsersJoinedWithPartitionList = getProfileUsersWithFlagsJoinedWithParentIdList(userPartitionsParentIds);

		// A null field name makes augmentRecordsWithPartitionName read partition_id, which this
		// query supplies from profiles.
		String customFieldName = null; 
    	augmentRecordsWithPartitionName(profilesUsersJoinedWithPartitionList, customFieldName);

		return profilesUsersJoinedWithPartitionList;  	
	}
	
	
	public static Integer countProfileUsersWithFlags(Set<String> userPartitionsParentIds) throws SQLException {

		LOGGER.info("countProfileUsersWithFlags. Start");

		// Sum over the JOIN of profiles and profiles_users:
		// adds up the flags set to 1 across all (profile_id, user_id).
		
		boolean applyPartitionFilter =
		        	    userPartitionsParentIds != null && !userPartitionsParentIds.isEmpty();

		// Sums flags rather than counting rows: a membership with incomplete_assignment and
		// attr_discrepancy both at 1 adds 2. The WHERE keeps only rows with some flag at 1, and
		// COALESCE makes a NULL flag count as 0.
		final String BASE_SQL =
                "SELECT " +
                        "SUM(" +
                        "  COALESCE(pu.incomplete_assignment, 0) + " +
                        "  COALESCE(pu.incomplete_unassignment, 0) + " +
                        "  COALESCE(pu.attr_discrepancy, 0) + " +
                        "  COALESCE(pu.user_not_exists, 0)" +
                        ") " +
                        "FROM profiles p " +
                        "INNER JOIN profiles_users pu ON p.id = pu.profile_id " +
                        "WHERE (pu.incomplete_assignment = 1 OR pu.incomplete_unassignment = 1 " +
                        "OR pu.attr_discrepancy = 1 OR pu.user_not_exists = 1)";
		
		final String SQL_QUERY;
		// Unlike getProfileUsersWithFlagsJoinedWithParentIdList, a null or empty set here drops
		// the filter and sums across all partitions.
		if(applyPartitionFilter)
		{
			// nCopies gives one "?" per partition, so for two partitions the filter reads "IN (?,
			// ?)".
			String placeholders = String.join(", ", Collections.nCopies(userPartitionsParentIds.size(), "?"));
			SQL_QUERY = BASE_SQL + " AND p.partition_id IN ("+placeholders+")";
		}
		else
		{
			SQL_QUERY = BASE_SQL;
		}
		

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);) 
		{
			if(applyPartitionFilter)
			{

				int paramIndex = 1;

				//Dynamically populate the placeholders
				for(String id : userPartitionsParentIds) {
					pst.setString(paramIndex++, id);  // Set each partition ID
				}
			}
			
			try (ResultSet rs = pst.executeQuery();) 
			{
				if (rs.next()) 
				{
					// When no rows match, SUM is SQL NULL, which getInt reads as 0; the early
					// return also means the End log line appears only when no result row exists.
					return rs.getInt(1);
				}
			}   
		}    		    

		LOGGER.info("countProfileUsersWithFlags. End");

		// Reached only if the query returns no row at all.
		return 0;
	}
	
	
//**************************************************************************************************	

	//Updates the flags of the user in the given profile
	public static Integer updateProfilesUsersFlags(Long profileId, String userId, Boolean incompleteAssignment, Boolean incompleteUnassignment, Boolean attrDiscrepancy, Boolean userNotExists) throws SQLException {

		// Convenience overload: borrows a connection for this one update and closes it when the
		// delegate returns.
		try (Connection conn = DBDatasource.getConnection();) 
		{
			return updateProfilesUsersFlags(conn, profileId, userId, incompleteAssignment, incompleteUnassignment, attrDiscrepancy, userNotExists);
		}
	}

	/**
	 * Runs on the caller's connection and leaves commit and close to the caller, so flag updates
	 * can be batched with other writes.
	 */
	public static Integer updateProfilesUsersFlags(Connection conn, Long profileId, String userId, Boolean incompleteAssignment, Boolean incompleteUnassignment, Boolean attrDiscrepancy, Boolean userNotExists) throws SQLException {

		LOGGER.info("updateProfilesUsersFlags. Start");


		//For incompleteAssignment, incompleteUnassignment, attrDiscrepancy, userNotExists,  if passed as 0 the value is reseted in the database, if passed as 1 the value is set to 1 in the database, if it is passed as null the value is kept without modification in the records that match
		//If parameter is equal to null use the column (field) value otherwise use the parameter value
		String SQL_QUERY = "UPDATE profiles_users "
				+ "SET incomplete_assignment = COALESCE(?, incomplete_assignment), "
				+ "incomplete_unassignment = COALESCE(?, incomplete_unassignment), "
				+ "attr_discrepancy = COALESCE(?, attr_discrepancy), "
				+ "user_not_exists = COALESCE(?, user_not_exists) "
				+ "WHERE (profile_id = ? AND user_id = ?)";

		Integer rowsAffected = -1;

		try(PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			// Parameters 1 to 4 feed the COALESCE calls in SET order and 5 and 6 feed the WHERE.
			// For example (null, false, true, null) keeps incomplete_assignment and
			// user_not_exists as stored, clears incomplete_unassignment and sets attr_discrepancy
			// to 1.
			int paramIndex = 1;

			// Use setObject to correctly handle null values for the flag parameters
			pst.setObject(paramIndex++, incompleteAssignment, Types.TINYINT);
			pst.setObject(paramIndex++, incompleteUnassignment, Types.TINYINT);
			pst.setObject(paramIndex++, attrDiscrepancy, Types.TINYINT);
			pst.setObject(paramIndex++, userNotExists, Types.TINYINT);
			pst.setObject(paramIndex++, profileId, Types.BIGINT);
			pst.setObject(paramIndex++, userId, Types.VARCHAR);

			// Returns 0 when no row matches the (profile, user) pair; this statement never inserts
			// a missing membership.
			rowsAffected = pst.executeUpdate();
		}		

		LOGGER.info("updateProfilesUsersFlags. End. Rows affected: {}", rowsAffected);

		return rowsAffected;
	}


	//Add a user in a Profile or update it if it already exists
	public static Integer addOrUpdateUserToProfile(Long profileId, String userId, String userEmail, String userMission, String userName, Boolean incompleteAssignment, Boolean incompleteUnassignment, Boolean attrDiscrepancy,  Boolean userNotExists, String opUser) throws SQLException {
		
		LOGGER.info("addOrUpdateUserToProfile. Start");
			
		// Upsert: on a duplicate key the email, mission, name and created_by are overwritten. A
		// null flag argument drops its assignment from the update list, so the stored flag
		// survives, while on a fresh insert that null is stored as NULL. The trailing created_by
		// assignment keeps the list free of a dangling comma whatever flags are omitted.
		String SQL_QUERY = "INSERT INTO profiles_users "
				+ "(profile_id, user_id, user_email, user_mission, user_name, incomplete_assignment, incomplete_unassignment, attr_discrepancy, user_not_exists, created_by ) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
				+ "ON DUPLICATE KEY UPDATE "
				+ "user_email = VALUES(user_email), "
				+ "user_mission = VALUES(user_mission), "
				+ "user_name = VALUES(user_name), "
				+ (incompleteAssignment == null ? "" : "incomplete_assignment = VALUES(incomplete_assignment), ") 
				+ (incompleteUnassignment == null ? "" : "incomplete_unassignment = VALUES(incomplete_unassignment), ")  
				+ (attrDiscrepancy == null ? "" : "attr_discrepancy = VALUES(attr_discrepancy), ")
				+ (userNotExists == null ? "" : "user_not_exists = VALUES(user_not_exists), ")
				+ "created_by = VALUES(created_by)";

		Integer rowsAffected = -1;


		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY, Statement.RETURN_GENERATED_KEYS);)        
		{

			// The SQL text varies with which flags are null, but it always has ten placeholders,
			// so this binding sequence fits every variant.
			int paramCounter = 1;

			pst.setLong(paramCounter++, profileId);
			pst.setString(paramCounter++, userId);
			pst.setString(paramCounter++, userEmail);
			pst.setString(paramCounter++, userMission);
			pst.setString(paramCounter++, userName);
			// setObject with TINYINT binds a null flag as SQL NULL and converts true/false to 1/0.
			pst.setObject(paramCounter++, incompleteAssignment, Types.TINYINT);
			pst.setObject(paramCounter++, incompleteUnassignment, Types.TINYINT);
			pst.setObject(paramCounter++, attrDiscrepancy, Types.TINYINT);
			pst.setObject(paramCounter++, userNotExists, Types.TINYINT);
			pst.setString(paramCounter++, opUser);

			rowsAffected  = pst.executeUpdate();

		}  		

		LOGGER.info("addOrUpdateUserToProfile. End");

		return rowsAffected;  	
	}
	
	
	//This method is for adding a user in a profile by specifying the userId and getting the rest of metadata from Azure
	public static Integer addUserToProfileWithMetaDataFromAzure(HttpSession httpSession, Long profileId, String userId, Boolean incompleteAssignment, Boolean incompleteUnassignment, Boolean attrDiscrepancy,  Boolean userNotExists, String opUser) throws SQLException, InputValidationException, ProviderException, NotFoundException {
		
		String userEmail = "";
		String userMission = "";
		String userName = "";

		//Call to the AAD provider
		JsonNode aadResponseJsonNode = AADUsers.getAzureUserInfoWithUserLoggedAzureTokenResponse(httpSession, userId);
			
		// The response must contain displayName, mail and department. A null response or any
		// missing attribute throws ProviderException, and nothing is written to the database.
		if(aadResponseJsonNode != null)
		{
			if(aadResponseJsonNode.has("displayName") && aadResponseJsonNode.has("mail") && aadResponseJsonNode.has("department"))
			{
				userName = JSONUtils.getString(aadResponseJsonNode, "displayName");
				userEmail = JSONUtils.getString(aadResponseJsonNode, "mail");
				userMission = JSONUtils.getString(aadResponseJsonNode, "department");
				
			}
			else
			{
				throw new ProviderException("Error calling Azure service gathering the User info. Some field does not exist");		
			}
		}
		else
		{
			throw new ProviderException("Error calling Azure service gathering the User info");		
		}
		
		
		// Delegates the upsert with the fetched name, email and mission; the flag arguments pass
		// through unchanged.
		return addOrUpdateUserToProfile(profileId, userId, userEmail, userMission, userName, incompleteAssignment, incompleteUnassignment, attrDiscrepancy, userNotExists, opUser);
	}

	
	public static Integer deleteUserFromProfile(Long profileId, String userId) throws SQLException {
		
		LOGGER.info("deleteUserFromProfile. Start");
			
		// Removes only the membership row; pending actions that target this user or profile are
		// left in place.
		String SQL_QUERY = "DELETE FROM profiles_users WHERE (profile_id = ? AND user_id = ?)";

		Integer rowsAffected = -1;
		
		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setLong(1, profileId);
			pst.setString(2, userId);

			rowsAffected = pst.executeUpdate();
		}
		    
		
		LOGGER.info("deleteUserFromProfile. End");
		
		return rowsAffected;  		
	}
	
	public static Integer deleteProfileUserWithUserId(Connection conn, String userId) throws SQLException {
		
		LOGGER.info("deleteProfileUserWithUserId. Start");
			
		// Removes the user from every profile, on the caller's connection and without committing,
		// so it can run inside a larger cleanup transaction.
		String SQL_QUERY = "DELETE FROM profiles_users WHERE (user_id = ?)";

		Integer rowsAffected = -1;
		
		try (PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setString(1, userId);

			rowsAffected = pst.executeUpdate();
		}
		    
		
		LOGGER.info("deleteProfileUserWithUserId. End. Rows deleted: {}", rowsAffected);
		
		return rowsAffected;  		
	}
	
	
	//Updates the flags of all the records in profiles_users
	public static Integer updateAllProfilesUsersFlags(Connection conn, Boolean incompleteAssignment, Boolean incompleteUnassignment, Boolean attrDiscrepancy,  Boolean userNotExists) throws SQLException {

		LOGGER.info("updateAllProfilesUsersFlags. Start");


		//For incompleteAssignment, incompleteUnassignment, attrDiscrepancy, userNotExists,  if passed as 0 the value is reseted in the database, if passed as 1 the value is set to 1 in the database, if it is passed as null the value is kept without modification in the records that match
		//If parameter is equal to null use the column (field) value otherwise use the parameter value
		String SQL_QUERY = "UPDATE profiles_users "
				+ "SET incomplete_assignment = COALESCE(?, incomplete_assignment), "
				+ "incomplete_unassignment = COALESCE(?, incomplete_unassignment), "
				+ "attr_discrepancy = COALESCE(?, attr_discrepancy), "
				+ "user_not_exists = COALESCE(?, user_not_exists)";

		// With no WHERE clause every profiles_users row is updated: passing (false, false, false,
		// false) clears all flags everywhere, and the return value is the table's affected-row
		// count.
		Integer rowsAffected = -1;

		try(PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			int paramIndex = 1;

			// Use setObject to correctly handle null values for the flag parameters
			pst.setObject(paramIndex++, incompleteAssignment, Types.TINYINT);
			pst.setObject(paramIndex++, incompleteUnassignment, Types.TINYINT);
			pst.setObject(paramIndex++, attrDiscrepancy, Types.TINYINT);
			pst.setObject(paramIndex++, userNotExists, Types.TINYINT);

			rowsAffected = pst.executeUpdate();
		}		

		LOGGER.info("updateAllProfilesUsersFlags. End. Rows affected: {}", rowsAffected);

		return rowsAffected;
	}
	
	
	
	public static List<Map<String, Object>> getGroupProfilesWithUsersData(String groupId) throws SQLException 
	{
		
		LOGGER.info("getGroupProfilesWithUsersData. Start");
		
		// Inner join to profiles and left join to users: each profile holding the group yields one
		// row per member, or a single row with pu_* null when the profile has no members.
		String SQL_QUERY = "SELECT pu.user_id AS pu_user_id, pu.user_email as pu_user_email, pu.user_name as pu_user_name, p.id AS p_id, p.name AS p_name FROM profiles_groups pg JOIN profiles p ON pg.profile_id = p.id LEFT JOIN profiles_users pu ON pu.profile_id = p.id WHERE pg.group_id = ?";

		List<Map<String, Object>> resultList;
		
		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setString(1, groupId);

			try(ResultSet rs = pst.executeQuery();)
			{
				resultList = DatabaseUtils.convertFromResultSetToListmap(rs);			
			}    		    
		}

		LOGGER.info("getGroupProfilesWithUsersData. End");

		return resultList;
	}
	
	
	
	
	public static Boolean existsProfileForUserGroup(String userId, String groupId) throws SQLException {
		
		LOGGER.info("existsProfileForUserGroup. Start");
		
		// True when the user belongs to at least one profile that also contains the group; EXISTS
		// stops at the first such pair.
		String SQL_QUERY = "SELECT EXISTS ("
		        + "  SELECT 1 "
		        + "  FROM profiles_users pu "
		        + "  JOIN profiles_groups pg ON pu.profile_id = pg.profile_id "
		        + "  WHERE pu.user_id = ? "
		        + "    AND pg.group_id = ?"
		        + ") AS found";

		boolean exists = false;

		try (Connection conn = DBDatasource.getConnection(); 
				PreparedStatement pst = conn.prepareStatement(SQL_QUERY);)
		{
			pst.setString(1, userId);
			pst.setString(2, groupId);
			
			try(ResultSet rs = pst.executeQuery();)
			{
				if (rs.next()) {
                    // getBoolean reads the 1/0 that EXISTS yields; the result stays false only if
                    // no row comes back.
                    exists = rs.getBoolean("found");
                }
			}    		    
		}
		
		LOGGER.info("existsProfileForUserGroup. End");
		
		return exists;
	}
	
	

//**************************************************************************************************	
    public static Map<String, String> findRoleByParentId(ConfigWrapper config, String parentId) 
    {
        // Initialize variables to store the role, partition, emailfrom and profilemanager
        String roleId = null;
        // These four values stay null unless a matching role is found below.
        String partition = null;
        String emailFrom = null;
        String profilemanager = null;

        // Null checks
        if (config != null && config.getRoles() != null && parentId != null && !"".equals(parentId)) {
            // Roles are scanned in the map's iteration order and the first role whose parent
            // equals parentId wins, so when several roles share a parent the winner depends on
            // that order.
            for (Map.Entry<String, Role> entry : config.getRoles().entrySet()) {
                Role value = entry.getValue();
                if (value.getParent().equals(parentId)) {
                    //For every Parent there should be one partition and one role and one email from    
                    roleId = entry.getKey();
                    partition = value.getPartition();
                    emailFrom = value.getEmailfrom();
                    profilemanager = value.getProfilemanager();
                    break; // After finding the first matching role, exit the loop
                }
            }
        }

        // Create a map to hold role, partition ,emailfrom and profilemanager
        Map<String, String> result = new HashMap<>();
        // The map always carries these four keys, with null values when config or roles are
        // missing, parentId is null or empty, or no role matches; callers putAll it, so every
        // enriched row has all four keys.
        result.put("role", roleId);
        result.put("partition", partition);
        result.put("emailFrom", emailFrom);
        result.put("profilemanager", profilemanager);

        return result;
    }

    
	
	public static String getPartitionNameFromPartitionId(String partitionId) 
	{
		// The result is the partition of the first role whose parent is partitionId, or null when
		// nothing matches.
		Map<String, String> roleData = findRoleByParentId(GlobalConfigUMC.configWrapper, partitionId);

		if(roleData==null)
		{
			return null;
		}
		else
		{
			return roleData.get("partition");
		}
	}

	
	
	public static List<Map<String, String>> getPartitionsWithSuffix(String pattern) 
	{
		List<Map<String, String>> results = new ArrayList<>();

		ConfigWrapper config = GlobalConfigUMC.configWrapper;
		
		// A null or empty pattern returns an empty list. Matching is a case-sensitive suffix test
		// on each role's partition, so "-X" matches "A-X" but not "A-x".
		if (config != null && config.getRoles() != null && pattern != null && !"".equals(pattern)) 
		{
			for (Role role : config.getRoles().values()) 
			{
				String partitionName = role.getPartition();
				
				// One entry is added per matching role, so two roles with the same partition name
				// produce two entries.
				if (partitionName != null && partitionName.endsWith(pattern)) 
				{
					// Create a new map for each partition containing both partition and parent
					Map<String, String> match = new HashMap<>();
					match.put("partition", partitionName);
					match.put("parent", role.getParent());
					
					// Add the map to our results list
					results.add(match);
				}
			}
		}

		return results;
	}

		
	/**
	     * Augments a list of records obtained from a database query.
	     * Adds a new attribute "partition_name" to each record.
	     * This new attribute contains either the partition name or null (if no partition was found).
	     *
	     * @param recordsList The list of Map records, where each Map represents a record.
	     * @param idFieldName The name of the field in each record that holds the ID to search for the partition_name.
	     * If null, will use "partition_id" as the default field name.
	     */
	public static void augmentRecordsWithPartitionName(List<Map<String, Object>> recordsList, String idFieldName) 
	{
		//If input list is null or empty, nothing to do
        if (recordsList == null || recordsList.isEmpty()) {
            return;
        }
        
		//Define field names
        String sourceKey = (idFieldName != null) ? idFieldName : "partition_id";
        // The key written to every record, whether or not a name was found.
        String targetKey = "partition_name";
        
        //Iterate over each record (Map<String, Object>) in the list
        for (Map<String, Object> item : recordsList) 
        {
            // Get the ID from the record using the source field key
            Object rawId = item.get(sourceKey);
            
        	//If the ID exists in the record, process it
            if (rawId != null) 
            {
                // Each record triggers its own scan of the configured roles through
                // getPartitionNameFromPartitionId; an id with no matching role stores null, the
                // same as a missing id.
                String partitionId = GenericUtils.objToStr(rawId);
               
                String partitionName = getPartitionNameFromPartitionId(partitionId);
            
                item.put(targetKey, partitionName);
            } else {
                // Handle cases where the source field might be missing or null
                LOGGER.warn("augmentRecordsWithPartitionName: Field '{}' not found in record.", sourceKey);
                item.put(targetKey, null); 
            }
        }
	}		

	
	

//*****************************************************************************************************************************
	
	public static List<Map<String, Object>> getAllPendingActionsExcludingTriggers(String[] triggersToBeExcluded) throws SQLException {
        LOGGER.info("getAllPendingActionsExcludingTriggers. Start");

        // Ensure that the list is not null
        if (triggersToBeExcluded == null || triggersToBeExcluded.length == 0) {
        	// A null or empty exclusion array returns every pending action, unfiltered.
        	String SQL_QUERY = "SELECT * FROM pending_actions";

        	List<Map<String, Object>> resultList;

            // Query without exclusions
            try (Connection conn = DBDatasource.getConnection(); 
                    PreparedStatement pst = conn.prepareStatement(SQL_QUERY);) 
            {
            	try (ResultSet rs = pst.executeQuery()) 
            	{
            		resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
            	}               
            }

            LOGGER.info("getAllPendingActionsExcludingTriggers. End");

            return resultList;
            
        } else {
            // Creating the query with (?, ?, ...) for triggersToBeExcluded
            String placeholders = String.join(",", Collections.nCopies(triggersToBeExcluded.length, "?"));
            // `trigger` is backquoted because TRIGGER is a reserved SQL word. Rows whose trigger
            // is NULL are also left out, since NOT IN against a NULL value is never true.
            String SQL_QUERY = "SELECT * FROM pending_actions WHERE `trigger` NOT IN (" + placeholders + ")";
            

            List<Map<String, Object>> resultList = new ArrayList<>();
            
            try (Connection conn = DBDatasource.getConnection(); 
                    PreparedStatement pst = conn.prepareStatement(SQL_QUERY);) 
            {
                // Setting the parameters for the NOT IN clause
                for (int i = 0; i < triggersToBeExcluded.length; i++) {
                    // JDBC parameters are 1-based, so array index i fills placeholder i + 1.
                    pst.setString(i + 1, triggersToBeExcluded[i]);
                }
                
                try (ResultSet rs = pst.executeQuery()) 
                {
                    resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
                }
            }  
            
            LOGGER.info("getAllPendingActionsExcludingTriggers. End");
            
            return resultList;
        }
    }
	
	
	
	//A method very similar to getProfileUsersWithFlagsJoinedWithParentIdList
	//Returns all pending actions that match any of the parentIds in the set
	public static List<Map<String, Object>> getPendingActionsJoinedWithParentIdList(Set<String> partitionsParentIdsSet) throws SQLException {

	    LOGGER.info("getPendingActionsByPartitionIdList. Start");

	    List<Map<String, Object>> resultList = new ArrayList<>();

	    // Verify if the set is not empty before execute the query
	    if (partitionsParentIdsSet != null && !partitionsParentIdsSet.isEmpty()) {
	        // Create the query with (?, ?, ...) for the number of elements in the set
	        String placeholders = String.join(", ", Collections.nCopies(partitionsParentIdsSet.size(), "?"));
	        // Filters pending_actions directly on partition_id with no join. A null or empty set
	        // logs a warning and returns an empty list.
	        String SQL_QUERY = "SELECT * FROM pending_actions WHERE partition_id IN (" + placeholders + ")";

	        try (Connection conn = DBDatasource.getConnection(); 
	                PreparedStatement pst = conn.prepareStatement(SQL_QUERY);) {

	            // Fill in the query with the set elements
	            int index = 1;
	            for (String partitionId : partitionsParentIdsSet) {
	                pst.setString(index++, partitionId);  // Asumiendo que partition_id es un String
	            }

	            try (ResultSet rs = pst.executeQuery();) {
	                resultList = DatabaseUtils.convertFromResultSetToListmap(rs);
	            }
	        }

	        LOGGER.info("getPendingActionsByPartitionIdList. End. Records found: " + resultList.size());
	    } else {
	        LOGGER.warn("getPendingActionsByPartitionIdList. No partitions provided.");
	    }

	    return resultList;
	}

	public static List<Map<String, Object>> getPendingActionsJoinedWithParentIdListAugWithPartitionName(Set<String> partitionsParentIdsSet) throws SQLException {

		// Adds partition_name to each pending action, read from its partition_id through the
		// configured roles.
		List<Map<String, Object>> pendingActionsJoinedWithPartitionList = getPendingActionsJoinedWithParentIdList(partitionsParentIdsSet);

		String customFieldName = null; 
    	augmentRecordsWithPartitionName(pendingActionsJoinedWithPartitionList, customFieldName);

		return pendingActionsJoinedWithPartitionList;  	
	}
	
	
	 public static Integer countPendingActions(Set<String> partitionsParentIdsSet) throws SQLException {
	        LOGGER.info("countPendingActions. Start");

	        boolean applyPartitionFilter = partitionsParentIdsSet != null && !partitionsParentIdsSet.isEmpty();
	        String SQL_QUERY;

	        // As in countProfileUsersWithFlags, an absent set counts every row, whereas
	        // getPendingActionsJoinedWithParentIdList returns nothing for it.
	        if (applyPartitionFilter) {
	            String placeholders = String.join(", ", Collections.nCopies(partitionsParentIdsSet.size(), "?"));
	            SQL_QUERY = "SELECT COUNT(*) FROM pending_actions WHERE partition_id IN (" + placeholders + ")";
	        } else {
	            SQL_QUERY = "SELECT COUNT(*) FROM pending_actions";
	        }

	        try (Connection conn = DBDatasource.getConnection();
	                PreparedStatement pst = conn.prepareStatement(SQL_QUERY)) {

	            if (applyPartitionFilter) {
	                int index = 1;
	                for (String partitionId : partitionsParentIdsSet) {
	                    pst.setString(index++, partitionId);
	                }
	            }

	            try (ResultSet rs = pst.executeQuery()) {
	                if (rs.next()) {
	                    // COUNT(*) always yields exactly one row, so this return is the normal
	                    // exit and 0 means no matching actions.
	                    return rs.getInt(1);
	                }
	            }
	        }

	        LOGGER.info("countPendingActions. End");
	        return 0;
	    }
	
	
	
    
	public static Long addPendingAction(String action, String trigger, String createdById, String createdByEmail, String targetUserId, String targetUserEmail, String targetUserName, String targetUserMission, String targetGroupId, String targetGroupName, Long targetProfileId, String targetProfileName, Integer executionErrorCount, String executionLastError, Long expirationDate, Long triggerProfileId, String triggerProfileName, String partitionId) throws SQLException 
	{
	
		// Borrows a connection for the single insert and closes it when the delegate returns.
		try (Connection conn = DBDatasource.getConnection();) 
		{
			return addPendingAction(conn, action, trigger, createdById, createdByEmail, targetUserId, targetUserEmail, targetUserName, targetUserMission, targetGroupId, targetGroupName, targetProfileId, targetProfileName, executionErrorCount, executionLastError, expirationDate, triggerProfileId, triggerProfileName, partitionId);
		}
	}
	
	
	public static Long addPendingAction(Connection conn, String action, String trigger, String createdById, String createdByEmail, String targetUserId, String targetUserEmail, String targetUserName, String targetUserMission, String targetGroupId, String targetGroupName, Long targetProfileId, String targetProfileName, Integer executionErrorCount, String executionLastError, Long expirationDate, Long triggerProfileId, String triggerProfileName, String partitionId) throws SQLException {

		LOGGER.info("addPendingAction. Start");
		
		String SQL_QUERY = "INSERT INTO pending_actions (action, target_user_id, target_user_email, target_user_name, target_user_mission, target_group_id, target_group_name, target_profile_id, target_profile_name, execution_error_count, execution_last_error, expiration_date, `trigger`, trigger_profile_id, trigger_profile_name, partition_id,created_by_id, created_by_email) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		long generatedId = -1;

		try(PreparedStatement pst = conn.prepareStatement(SQL_QUERY, Statement.RETURN_GENERATED_KEYS);)
		{
			// Binding follows the INSERT column list, not this method's argument order: trigger,
			// the trigger profile, partition and creator come late in the SQL. setObject with an
			// explicit type lets any null argument be stored as SQL NULL.
			int paramCounter = 1;

			pst.setObject(paramCounter++, action, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetUserId, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetUserEmail, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetUserName, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetUserMission, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetGroupId, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetGroupName, Types.VARCHAR);
		    pst.setObject(paramCounter++, targetProfileId, Types.BIGINT);
		    pst.setObject(paramCounter++, targetProfileName, Types.VARCHAR);
		    pst.setObject(paramCounter++, executionErrorCount, Types.SMALLINT);
		    pst.setObject(paramCounter++, executionLastError, Types.LONGVARCHAR);
		    pst.setObject(paramCounter++, expirationDate, Types.BIGINT);
		    pst.setObject(paramCounter++, trigger, Types.VARCHAR);
		    pst.setObject(paramCounter++, triggerProfileId, Types.BIGINT);
		    pst.setObject(paramCounter++, triggerProfileName, Types.VARCHAR);
		    pst.setObject(paramCounter++, partitionId, Types.VARCHAR);
		    pst.setObject(paramCounter++, createdById, Types.VARCHAR);
		    pst.setObject(paramCounter++, createdByEmail, Types.VARCHAR);

			int rowsAffected  = pst.executeUpdate();

			if (rowsAffected > 0) 
			{
				try(ResultSet rs = pst.getGeneratedKeys();)
				{
					if (rs.next()) 
					{
						// The new pending action's key; the method returns -1 if the insert
						// affected no rows or no key came back.
						generatedId = rs.getLong(1);
					}
				}
			}
		}   

		LOGGER.info("addPendingAction. End");

		return generatedId;  	
	}




	//Used with PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH to delete all pending actions with any of the given triggers
	public static Integer deleteAllPendingActionsIncludingTriggers(Connection conn, String[] triggersToBeDeleted) throws SQLException {

	    // Initialize the number of deleted rows
	    int rowsDeleted = 0;

	    // Check if the list of triggers is not null or empty
	    if (triggersToBeDeleted == null || triggersToBeDeleted.length == 0) {
	        // An empty list returns 0 without sending any statement, so a bare "IN ()" is never
	        // built.
	        return 0; // If triggers list is empty, return 0 as no rows are deleted
	    }

	    // Dynamically create placeholders for the triggers in the IN clause (e.g., (?, ?, ?))
	    String placeholders = String.join(",", Collections.nCopies(triggersToBeDeleted.length, "?"));
	    // Deletes rows whose trigger is any given value, on the caller's connection; with
	    // PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH that covers the five triggers listed
	    // there.
	    String sql = "DELETE FROM pending_actions WHERE `trigger` IN (" + placeholders + ")";
	    

	    try (PreparedStatement pst = conn.prepareStatement(sql)) {
	        // Set the trigger values in the query parameters
	        for (int i = 0; i < triggersToBeDeleted.length; i++) {
	            pst.setString(i + 1, triggersToBeDeleted[i]);
	        }
	        // Execute the DELETE query and return the number of affected rows
	        rowsDeleted = pst.executeUpdate();
	    }

	    return rowsDeleted;
	}
	
	
	public static Integer deletePendingActions(String userId, String groupId, String profileId, String action, String trigger) throws SQLException {

		try (Connection conn = DBDatasource.getConnection();) 
		{
			// Borrows a connection, runs the filtered delete and closes the connection when done.
			return deletePendingActions(conn, userId, groupId, profileId, action, trigger);
		}
	}
	
	
	//Delete all pending actions with a certain value in userId, groupId, profileId, action or trigger attributes.
	//If all parameters null, do nothing (so for checkups there is no risk)
	public static Integer deletePendingActions(Connection conn, String userId, String groupId, String profileId, String action, String trigger) throws SQLException {

		LOGGER.info("deletePendingActions. Start");


		// Rejected up front so the failure names the missing connection, not a later
		// NullPointerException.
		if (conn == null) {
		    LOGGER.error("deletePendingActions. DB Connection is null");
		    throw new SQLException("DB Connection is null");
		}

		if (userId == null && groupId == null && profileId == null && action == null && trigger == null) {
			LOGGER.warn("deletePendingActions. All parameters are null. Abortion to prevent full table delete.");
 	        return 0;
 	    }
		
		// Each non-null argument adds one equality test joined by AND, in a fixed order. For
		// groupId "g1" and action "rename_group" the SQL becomes "... WHERE target_group_id = ?
		// AND action = ?" with values [g1, rename_group].
		StringBuilder sql = new StringBuilder("DELETE FROM pending_actions");
		List<String> values = new ArrayList<>();

	    // Start with WHERE
	    String prefix = " WHERE ";
	    
		//Dynamically adding conditions based on the non-null parameters
		//It is not the expected output if empty string is fed to this method
	    if (userId != null) {
	        sql.append(prefix).append("target_user_id = ?");
	        values.add(userId);
	        prefix = " AND ";
	    }

	    if (groupId != null) {
	        sql.append(prefix).append("target_group_id = ?");
	        values.add(groupId);
	        prefix = " AND ";
	    }

	    if (profileId != null) {
	        sql.append(prefix).append("target_profile_id = ?");
	        // profileId arrives as a String and is bound with setString like the other filter
	        // values.
	        values.add(profileId);
	        prefix = " AND ";
	    }

	    if (action != null) {
	        sql.append(prefix).append("action = ?");
	        values.add(action);
	        prefix = " AND ";
	    }

	    if (trigger != null) {
	        sql.append(prefix).append("`trigger` = ?");
	        values.add(trigger);
	        prefix = " AND ";
	    }
	    

		Integer rowsAffected = -1;

		try(PreparedStatement pst = conn.prepareStatement(sql.toString()))
		{
			// Set all parameters
	        for (int i = 0; i < values.size(); i++) {
	            // The values list was filled in the same order the conditions were appended, so
	            // value i belongs to placeholder i + 1.
	            pst.setString(i + 1, values.get(i));
	        }
	        rowsAffected = pst.executeUpdate();
		}

		LOGGER.info("deletePendingActions. End. Rows deleted: {}", rowsAffected);

	    return rowsAffected;
	}
	
	

	//Adds a pending action filling the user, group and profile names and the creator from the session
	public static Long addPendingActionAugmentedWithMetadata(HttpSession httpSession, String action, String trigger, String targetUserId, String targetGroupId, Long targetProfileId, Integer executionErrorCount, String executionLastError, Long expirationDate, Long triggerProfileId, String partitionId) throws SQLException, InputValidationException, ProviderException, NotFoundException {


		String createdById = null;
		String createdByEmail = null;
		
		// Without a session the creator id and email stay null and are inserted as NULL.
		if(SessionManager.existsHttpSession(httpSession))
		{
			createdById = SessionManager.getUserOIDFromSession(httpSession);
			createdByEmail = SessionManager.getUserIdFromSession(httpSession);
		}
		
		String targetUserEmail = null;
		String targetUserMission = null;
		String targetUserName = null;
		
		// Lookups run only for non-null, non-empty ids; otherwise the related names stay null in
		// the inserted row.
		if(targetUserId != null && !targetUserId.isEmpty())
		{
			JsonNode aadResponseJsonNode = AADUsers.getAzureUserInfoWithUserLoggedAzureTokenResponse(httpSession, targetUserId);

			if(aadResponseJsonNode == null)
			{
				throw new ProviderException("Error calling Azure service gathering the User info of: "+targetUserId);
			}

			// Same rule as addUserToProfileWithMetaDataFromAzure: displayName, mail and department
			// must all be present or the call fails before any insert.
			if(aadResponseJsonNode.has("displayName") && aadResponseJsonNode.has("mail") && aadResponseJsonNode.has("department"))
			{
				targetUserName = JSONUtils.getString(aadResponseJsonNode, "displayName");
				targetUserEmail = JSONUtils.getString(aadResponseJsonNode, "mail");
				targetUserMission = JSONUtils.getString(aadResponseJsonNode, "department");
			}
			else
			{
				throw new ProviderException("Error calling Azure service gathering the User info. User: "+targetUserId+" Some field do not exist");		
			}
		}
		
		String targetGroupName = null;
		
		if(targetGroupId != null && !targetGroupId.isEmpty())
		{
			// Fetched from the directory for the group id; any exception from the lookup
			// propagates and no row is written.
			targetGroupName = AADGroups.getAzureGroupName(httpSession, targetGroupId);			
		}
		
		String targetProfileName = null;
		
		if(targetProfileId!=null)
		{
			// getProfileName returns null for an unknown id, which becomes a NotFoundException
			// here before anything is inserted.
			targetProfileName = getProfileName(targetProfileId);
			
			if(targetProfileName == null)
			{
				throw new NotFoundException("There is no Profile in the database with profileId: "+targetProfileId);
			}
		}
		
		
		String triggerProfileName = null;
		
		if(triggerProfileId!=null)
		{
			triggerProfileName = getProfileName(triggerProfileId);
			
			if(triggerProfileName == null)
			{
				throw new NotFoundException("There is no Profile in the database with profileId: "+triggerProfileId);
			}
		}
		
		
		getPartitionNameFromPartitionId(partitionId);
		
		// Every lookup has finished by this point, so a failed lookup leaves pending_actions
		// unchanged; the insert borrows its own connection.
		return addPendingAction(action, trigger, createdById, createdByEmail, targetUserId, targetUserEmail, targetUserName, targetUserMission, targetGroupId, targetGroupName, targetProfileId, targetProfileName, executionErrorCount, executionLastError, expirationDate, triggerProfileId, triggerProfileName, partitionId);
	}

	
}
