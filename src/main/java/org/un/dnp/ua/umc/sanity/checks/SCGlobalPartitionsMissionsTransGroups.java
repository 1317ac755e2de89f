package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.umc.bean.DatabaseUMC;
import org.un.dnp.ua.umc.bean.ManagerUMC;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

/**
 * Runs the compliance checks for every mission group found under the GLOBAL partitions, and
 * collects the results of all of them into one SCResult.
 */
public class SCGlobalPartitionsMissionsTransGroups {

  private static final Logger LOGGER = LoggerFactory.getLogger(SCGlobalPartitionsMissionsTransGroups.class);

  public static final String GLOBAL_PARTITIONS_NAME_SUFFIX = "-GLOBAL";
  public static final String MISSIONS_GROUP_NAME_SUFFIX = "-MISSIONS";

  private final static ObjectMapper om = new ObjectMapper();

  private static final List<String> HANDLED_TRIGGERS = Arrays.asList("missing_nest", "wrong_nest", "invalid_group_name_char", "user_in_wrong_group", "group_not_exists");

    /**
     * Performs Azure group data compliance checks on all Missions grouped under a GLOBAL partition.
     *
     * <p>
     * List all the GLOBAL partitions and list Missions grouped under the partition by looking at the name of the subgroup (Missions group naming convention in UMC).
     * List all the transitive member groups of each Mission group.
     * <p>
     * The Checks and Actions performed are:
     * <ul>
     *   <li><b>missing_nest:</b> if a group is inside a Missions (directly or indirectly) but not inside the first nest (the partition without considering the Missions), add the group to the first nest</li>
     *   <li><b>wrong_nest:</b> if a group is not inside a Missions (directly or indirectly) but is inside the first nest, remove the group from the first nest</li>
     *   <li><b>invalid_group_name_char:</b> if the name of the group contains invalid characters, rename the group to a valid one</li>
     *   <li><b>user_in_wrong_group:</b> if a user is in the incorrect group, remove the user from that group</li>
     *   <li><b>group_not_exists:</b> if the group does not exist in Azure anymore, delete the group from the DB (profile_groups and pending_actions tables)</li>
     * </ul>
     */
  public static SCResult checkTransGroups(HttpSession httpSession, List<String> checksToExecute) {
    
    Integer tokenType = 0;
    Boolean refreshCache = true;
    SCResult allChecksAccumulator = new SCResult(om);

    // A null or empty list, or one that names none of HANDLED_TRIGGERS, returns an empty result
    // without any Azure or DB call.
    if (checksToExecute != null && !checksToExecute.isEmpty() && !Collections.disjoint(checksToExecute, HANDLED_TRIGGERS)) {
      // this list contains the transitive member groups (without mail) of the Missions groups of all GLOBAL partitions
      // it is used to find the groups of the profile_groups and pending_actions tables that do not exist in Azure anymore
      List<Map<String, String>> globalPartitionsMissionsTransGroupsList = new ArrayList<>();

      List<Map<String, String>> globalPartitions = DatabaseUMC.getPartitionsWithSuffix(GLOBAL_PARTITIONS_NAME_SUFFIX);
      for (Map<String, String> entry : globalPartitions) {
        String partition = entry.get("partition");

        String partitionParentId = entry.get("parent");

        List<Map<String, String>> globalAllDirectChildrenGroupList;
        try {
          globalAllDirectChildrenGroupList = ManagerUMC.getAADDirectMembersFilteredAndSorted(httpSession, partitionParentId, "@odata.type", "#microsoft.graph.group", refreshCache, tokenType);
        } catch (ProviderException | InternalException e) {
          allChecksAccumulator.addOutputLog(om.createObjectNode()
              .put("partition_name", partition)
              .put("status", "error")
              .put("type", "system_error")
              .put("message", "Error getting the direct members of the partition: " + partition + " from Azure. Message: " + e.getMessage()));
          // A failure listing one partition stops the whole run. The later partitions and
          // group_not_exists are skipped, and the result holds whatever was accumulated so far
          // plus this error.
          return allChecksAccumulator;
        }

        if (globalAllDirectChildrenGroupList != null) {
          for (Map<String, String> globalChildGroup : globalAllDirectChildrenGroupList) {
            String globalChildGroupDisplayName = globalChildGroup.get("displayName");
            // Only direct child groups whose displayName ends with "-MISSIONS" (case-sensitive)
            // are treated as Missions containers. Other children of the partition are ignored.
            if (globalChildGroupDisplayName != null && globalChildGroupDisplayName.endsWith(MISSIONS_GROUP_NAME_SUFFIX)) {
                String globalChildGroupId = globalChildGroup.get("id");

                List<Map<String, String>> globalMissionsAllDirectChildrenGroupList;
                try {
                  // Each direct child group of a "-MISSIONS" group is treated as one mission
                  // group. Each of these is then expanded transitively below.
                  globalMissionsAllDirectChildrenGroupList = ManagerUMC.getAADDirectMembersFilteredAndSorted(httpSession, globalChildGroupId, "@odata.type", "#microsoft.graph.group", refreshCache, tokenType);
                } catch (ProviderException | InternalException e) {
                  allChecksAccumulator.addOutputLog(om.createObjectNode()
                      .put("partition_name", partition)
                      .put("status", "error")
                      .put("type", "system_error")
                      .put("message", "Error getting the direct members of the groupId: " + globalChildGroupId + " in the partition: " + partition + " from Azure. Message: " + e.getMessage()));
                  // As with the partition listing, this failure aborts the remaining partitions
                  // and the group_not_exists check.
                  return allChecksAccumulator;
                }

                for (Map<String, String> missionGroup : globalMissionsAllDirectChildrenGroupList) {
                  String missionGroupId = missionGroup.get("id");

                  List<Map<String, String>> missionTransGroupsList;
                  try {
                    missionTransGroupsList = ManagerUMC.getAADTransMembersFilteredAndSorted(httpSession, missionGroupId, "@odata.type", "#microsoft.graph.group", refreshCache, tokenType);
                  } catch (ProviderException | InternalException e) {
                    allChecksAccumulator.addOutputLog(om.createObjectNode()
                        .put("partition_name", partition)
                        .put("status", "error")
                        .put("type", "system_error")
                        .put("message", "Error getting the transitive members of the Mission groupId: " + missionGroupId + " in the partition: " + partition + " from Azure. Message: " + e.getMessage()));
                    // A failure on one mission group skips only that mission. The other missions
                    // and partitions are still checked.
                    continue;
                  }

                  // The copy is taken before the mail filter below, so it still holds the groups
                  // that have a mail.
                  List<Map<String, String>> missionAllTransGroupsList = new ArrayList<>(missionTransGroupsList);

                  if (missionTransGroupsList != null) {
                    // remove all groups having a mail; keep the groups whose mail is null, the string "null" or empty
                    missionTransGroupsList.removeIf(missionTransGroup -> {
                      String mail = missionTransGroup.get("mail");
                      // The literal string "null" counts as no mail, the same as a real null or an
                      // empty string.
                      if (mail != null && !mail.equals("null") && !mail.isEmpty()) return true;
                      return false;
                    });
                  }

                  if (missionTransGroupsList != null && !missionTransGroupsList.isEmpty()) {
                    // This list spans all partitions and is only read after the loops. Groups with
                    // a mail never enter it.
                    globalPartitionsMissionsTransGroupsList.addAll(missionTransGroupsList);
                  }

                  // do all missing_nest checks and actions first, wrong_nest second, etc order of execution is maintained
                  if (checksToExecute.contains("missing_nest")) {
                    SCResult mnResultsCheck = SCNesting.checkMissionMissingNest(httpSession, missionGroup, missionTransGroupsList);
                    mnResultsCheck.addFieldToAllOutputLogs("trigger", "missing_nest");
                    mnResultsCheck.addFieldToAllOutputLogs("partition_name", partition);
                    // partition_id on every action is the partition's "parent" value, not the id
                    // of the mission group.
                    mnResultsCheck.addFieldToAllActions("partition_id", partitionParentId);
                    mnResultsCheck.addFieldToAllActions("action", "add_group_to_group");
                    mnResultsCheck.addFieldToAllActions("trigger", "missing_nest");
                    allChecksAccumulator.accumulateFromAnotherSCResult(mnResultsCheck);
                  }

                  // wrong_nest uses missionAllTransGroupsList (all the transitive groups, including the ones having a mail)
                  if (checksToExecute.contains("wrong_nest")) {
                    SCResult wnResultsCheck = SCNesting.checkMissionWrongNest(missionGroup, missionAllTransGroupsList);
                    wnResultsCheck.addFieldToAllOutputLogs("trigger", "wrong_nest");
                    wnResultsCheck.addFieldToAllOutputLogs("partition_name", partition);
                    wnResultsCheck.addFieldToAllActions("partition_id", partitionParentId);
                    wnResultsCheck.addFieldToAllActions("action", "delete_group_from_group");
                    wnResultsCheck.addFieldToAllActions("trigger", "wrong_nest");
                    allChecksAccumulator.accumulateFromAnotherSCResult(wnResultsCheck);
                  }

                  if (checksToExecute.contains("invalid_group_name_char")) {
                    SCResult ignResultsCheck = SCGroupsName.checkGroupInvalidNameChar(missionGroup, missionTransGroupsList);
                    ignResultsCheck.addFieldToAllOutputLogs("trigger", "invalid_group_name_char");
                    ignResultsCheck.addFieldToAllOutputLogs("partition_name", partition);
                    ignResultsCheck.addFieldToAllActions("partition_id", partitionParentId);
                    ignResultsCheck.addFieldToAllActions("action", "rename_group");
                    ignResultsCheck.addFieldToAllActions("trigger", "invalid_group_name_char");
                    allChecksAccumulator.accumulateFromAnotherSCResult(ignResultsCheck);
                  }

                  if (checksToExecute.contains("user_in_wrong_group")) {
                    SCResult uiwgResultsCheck = SCUserMembership.checkUserInWrongGroup(httpSession, missionGroup, missionTransGroupsList);
                    uiwgResultsCheck.addFieldToAllOutputLogs("trigger", "user_in_wrong_group");
                    uiwgResultsCheck.addFieldToAllOutputLogs("partition_name", partition);
                    uiwgResultsCheck.addFieldToAllActions("partition_id", partitionParentId);
                    uiwgResultsCheck.addFieldToAllActions("action", "delete_user_from_group");
                    uiwgResultsCheck.addFieldToAllActions("trigger", "user_in_wrong_group");
                    allChecksAccumulator.accumulateFromAnotherSCResult(uiwgResultsCheck);
                  }
                }
            }
          }
        }
      }

      // group_not_exists runs after the other checks have been executed for all the partitions
      if (checksToExecute.contains("group_not_exists") && globalPartitionsMissionsTransGroupsList != null && !globalPartitionsMissionsTransGroupsList.isEmpty()) {
        // Runs only if at least one mail-less transitive group was found. When no mission group
        // yields any, the DB tables are not checked at all.
        SCResult gneResultsCheck = SCGroupNotExistsInAAD.checkGroupsNotExistsInAAD(globalPartitionsMissionsTransGroupsList);
        // the trigger and action fields are added inside checkGroupsNotExistsInAAD
        allChecksAccumulator.accumulateFromAnotherSCResult(gneResultsCheck);
      }
    }

    return allChecksAccumulator;
  }

}
