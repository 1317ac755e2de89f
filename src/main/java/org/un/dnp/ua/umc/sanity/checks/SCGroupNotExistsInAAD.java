package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.umc.bean.DatabaseUMC;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

/**
 * Finds groups stored in profile_groups and pending_actions that no longer exist in Azure and
 * proposes deleting them from the DB.
 */
public class SCGroupNotExistsInAAD {

  private static final Logger LOGGER = LoggerFactory.getLogger(SCGroupNotExistsInAAD.class);

  private final static ObjectMapper om = new ObjectMapper();

  /**
   * Performs the group_not_exists check on a specific set of groups.
   *
   * <p>
   * List all the groups in the profiles_groups postgresql table.
   * List all the groups in the pending_actions postgresql table.
   * Compare the list of groups in profiles_groups and pending_actions with the given list of groups from Azure.
   * <b>Check:</b> If one or more groups from the profiles_groups and pending_actions do not exist in Azure anymore, add an action to delete them from the DB.
   * </p>
   */
  public static SCResult checkGroupsNotExistsInAAD(List<Map<String, String>> globalPartitionsMissionsTransGroupsList) {
    // The overloads return untagged results. The trigger and action fields are added only here,
    // after the comparison.
    SCResult result = checkGroupsNotExistsInAADWithoutCommonValues(globalPartitionsMissionsTransGroupsList);
    result.addFieldToAllOutputLogs("trigger", "group_not_exists");
    result.addFieldToAllActions("action", "delete_group_from_db");
    result.addFieldToAllActions("trigger", "group_not_exists");
    return result;
  }

  /**
   * Calls <code>checkGroupsNotExistsInAADWithoutCommonValues(List, List, List)</code> with pre-fetched database data.
   *
   * <p>
   * This method pre-fetches:
   * <ul>
   *   <li>All groups from the profile_groups table</li>
   *   <li>All actions from pending_actions table (excluding PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH)</li>
   * </ul>
   * before delegating to the overloaded method, which:
   * <ul>
   *   <li>Filters groups not present in globalPartitionsMissionsTransGroupsList</li>
   *   <li>Checks group existence in Azure AD for filtered groups</li>
   *   <li>Adds deletion actions for non-existent groups</li>
   * </ul>
   *
   * @param globalPartitionsMissionsTransGroupsList   List of Group objects that exist in Azure and are inside the checked scope
   * @return SCResult containing:
   *         <ul>
   *           <li>Log entries for database retrieval errors</li>
   *           <li>Log entries for Azure verification errors</li>
   *           <li>Actions for database deletion of invalid groups</li>
   *         </ul>
   * @see #checkGroupsNotExistsInAADWithoutCommonValues
   */
  public static SCResult checkGroupsNotExistsInAADWithoutCommonValues(List<Map<String, String>> globalPartitionsMissionsTransGroupsList) {
    SCResult result = new SCResult(om);

    List<Map<String, Object>> allGroupsFromProfileGroups;
    try {
      // Any failure reading either table returns just the error log. No Azure lookups are made and
      // no actions are produced.
      allGroupsFromProfileGroups = DatabaseUMC.getAllGroupsFromProfileGroups();
    } catch (Exception e) {
      result.addOutputLog(om.createObjectNode()
          .put("status", "error")
          .put("type", "system_error")
          .put("message", "Error getting the records from profiles_groups DB. Message: " + e.getMessage()));
      return result;
    }

    List<Map<String, Object>> allPendingActionExcludingTriggersNotWiped;
    try {
      // Rows whose trigger is in PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH are excluded here.
      // This is the filtering the three-argument overload expects from its caller.
      allPendingActionExcludingTriggersNotWiped = DatabaseUMC.getAllPendingActionsExcludingTriggers(DatabaseUMC.PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH);  
    } catch (Exception e) {
      result.addOutputLog(om.createObjectNode()
          .put("status", "error")
          .put("type", "system_error")
          .put("message", "Error getting the records from pending_actions DB. Message: " + e.getMessage()));
      return result;
    }

    return checkGroupsNotExistsInAADWithoutCommonValues(globalPartitionsMissionsTransGroupsList, allGroupsFromProfileGroups, allPendingActionExcludingTriggersNotWiped); 
  }

  /**
   * Checks for non-existent groups in profile_groups (postgresql db) and pending_actions (postgresql db)
   * by comparing them against the given transitive group list.
   *
   * <p>
   * This method identifies "orphaned" groups that exist in the database but are missing
   * from the provided transitive group list. For each such group, it:
   * <ul>
   *   <li>Verifies existence in Azure AD using {@link #checkGroupExistsInAAD}</li>
   *   <li>Adds a database deletion action if the group doesn't exist</li>
   * </ul>
   *
   * <p><b>Error Handling:</b>
   * <ul>
   *   <li>{@link InputValidationException} - Group ID invalid (deletion action added and logged as error)</li>
   *   <li>{@link ProviderException} - Error getting the group from Azure (logged as error)</li>
   * </ul>
   *
   *
   * @param allGroupsFromProfileGroups  list of Group object from profile_groups table
   * @param allPendingActionExcludingTriggersNotWiped  list of Group object from pending_actions table - WARNING: the records from the caller must have already been filtered to EXCLUDE certain triggers [PENDING_ACTIONS_TRIGGERS_TO_WIPE_DURING_BATCH]
   * @param globalPartitionsMissionsTransGroupsList   List of Group objects that exist in Azure and are inside the checked scope
   * @return SCResult containing:
   *         <ul>
   *           <li>A summary log entry when deletions are required</li>
   *           <li>Log entries for Azure verification errors</li>
   *           <li>Actions for database deletion of invalid groups</li>
   *         </ul>
   * @see #checkGroupExistsInAAD
   */
  public static SCResult checkGroupsNotExistsInAADWithoutCommonValues(List<Map<String, String>> globalPartitionsMissionsTransGroupsList, List<Map<String, Object>> allGroupsFromProfileGroups, List<Map<String, Object>> allPendingActionExcludingTriggersNotWiped) {
    SCResult result = new SCResult(om);

    // Entries without an "id" are dropped. The set gives constant-time lookups for the DB rows
    // below.
    Set<String> globalPartitionsMissionsTransGroupsSetGroupIds = globalPartitionsMissionsTransGroupsList.stream()
      .map(group -> group.get("id"))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    // A DB row whose group id is in the set is known to exist and costs no Azure call. Each
    // remaining row is looked up one by one. For example, 10 rows with 7 ids in the set lead to 3
    // Azure calls.
    List<Map<String, Object>> groupsFromProfileGroupsMissingInGraph = allGroupsFromProfileGroups.stream()
        .filter(dbGroup -> {
            String dbGroupId = GenericUtils.objToStr(dbGroup.get("group_id"));
            return !globalPartitionsMissionsTransGroupsSetGroupIds.contains(dbGroupId);
        })
        .collect(Collectors.toList());

    List<Map<String, Object>> groupsFromPendingActionsMissingInGraph = allPendingActionExcludingTriggersNotWiped.stream()
        .filter(action -> {
            String targetGroupId = GenericUtils.objToStr(action.get("target_group_id"));
            return !globalPartitionsMissionsTransGroupsSetGroupIds.contains(targetGroupId);
        })
        .collect(Collectors.toList());

    // Rows are not de-duplicated. The same group_id under two profiles gets two lookups and can
    // yield two actions, and the pending_actions loop may add more for it.
    for (Map<String, Object> groupRecord : groupsFromProfileGroupsMissingInGraph) {
      String groupId = GenericUtils.objToStr(groupRecord.get("group_id"));
      String groupName = GenericUtils.objToStr(groupRecord.get("group_name"));
      String partitionId = GenericUtils.objToStr(groupRecord.get("partition_id"));
      String profileName = GenericUtils.objToStr(groupRecord.get("profile_name"));
      String profileId = GenericUtils.objToStr(groupRecord.get("profile_id"));
      try {
        if (!checkGroupExistsInAAD(groupId)) {
          result.addAction(om.createObjectNode()
            .put("target_group_id", groupId)
            .put("target_group_name", groupName)
            .put("trigger_profile_id", profileId)
            .put("trigger_profile_name", profileName)
            .put("partition_id", partitionId));
        }
      } catch (ProviderException e) {
        // On a provider error no action is added, so a group whose existence is unknown is left in
        // the DB.
        result.addOutputLog(om.createObjectNode()
            .put("target_group_id", groupId)
            .put("target_group_name", groupName)
            .put("trigger_profile_name", profileName)
            .put("status", "error")
            .put("type", "system_error")
            .put("message", "Error getting the Attributes of the Group from Azure. Message: " + e.getMessage()));
      } catch (InputValidationException e) {
        // groupId is not a valid Azure AD group ID: the group is deleted from the DB as well
        result.addAction(om.createObjectNode()
          .put("target_group_id", groupId)
          .put("target_group_name", groupName)
          .put("trigger_profile_id", profileId)
          .put("trigger_profile_name", profileName)
          .put("partition_id", partitionId));

        result.addOutputLog(om.createObjectNode()
            .put("target_group_id", groupId)
            .put("target_group_name", groupName)
            .put("trigger_profile_name", profileName)
            .put("status", "error")
            .put("message", e.getMessage()));
      }
    }

    for (Map<String, Object> actionRecord : groupsFromPendingActionsMissingInGraph) {
      String groupId = GenericUtils.objToStr(actionRecord.get("target_group_id"));
      String groupName = GenericUtils.objToStr(actionRecord.get("target_group_name"));
      String partitionId = GenericUtils.objToStr(actionRecord.get("partition_id"));
      String targetProfileName = GenericUtils.objToStr(actionRecord.get("target_profile_name"));
      String triggerProfileName = GenericUtils.objToStr(actionRecord.get("trigger_profile_name"));
      try {
        if (!checkGroupExistsInAAD(groupId)) {
          // Actions from pending_actions carry no profile fields, unlike the actions from
          // profile_groups.
          result.addAction(om.createObjectNode()
            .put("target_group_id", groupId)
            .put("target_group_name", groupName)
            .put("partition_id", partitionId));
        }
      } catch (ProviderException e) {
        result.addOutputLog(om.createObjectNode()
            .put("target_group_id", groupId)
            .put("target_group_name", groupName)
            .put("target_profile_name", targetProfileName)
            .put("trigger_profile_name", triggerProfileName)
            .put("status", "error")
            .put("type", "system_error")
            .put("message", "Error getting the Attributes of the Group from Azure. Message: " + e.getMessage()));
      } catch (InputValidationException e) {
        // groupId is not a valid Azure AD group ID: the group is deleted from the DB as well
        result.addAction(om.createObjectNode()
          .put("target_group_id", groupId)
          .put("target_group_name", groupName)
          .put("partition_id", partitionId));

        result.addOutputLog(om.createObjectNode()
            .put("target_group_id", groupId)
            .put("target_group_name", groupName)
            .put("target_profile_name", targetProfileName)
            .put("trigger_profile_name", triggerProfileName)
            .put("status", "error")
            .put("message", e.getMessage()));
      }
    }

    // The count covers actions from both tables, including those added for invalid group ids. The
    // summary log is appended after every per-group log.
    if (result.getActionsCount() > 0) {
      result.addOutputLog(om.createObjectNode()
          .put("status", "warning")
          .put("message", "Detected " + result.getActionsCount() + " groups in profile_groups/pending_actions that do not exist in Azure (deletion required)"));
    }

    return result;
  }

  /**
   * Verifies if the group with the given ID exists in Azure AD.
   *
   * @param groupId the group ID to check for existence.
   * @return true if the group exists, false if the group does not exist in Azure AD
   * @throws InputValidationException if the groupId is not valid
   * @throws ProviderException if there is an error retrieving the group from Azure AD
   */
  private static Boolean checkGroupExistsInAAD(String groupId) throws InputValidationException, ProviderException {
        HttpSession httpSession = null;
        Integer tokenType = 0;
        return AADGroups.checkGroupExists(httpSession, groupId, tokenType);
    }
}
