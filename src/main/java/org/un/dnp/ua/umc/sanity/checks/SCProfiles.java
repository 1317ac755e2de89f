/*
 * Runs profile sanity checks chosen by name and merges their results into one SCResult.
 * checkProfiles recognises only wrong_group_in_profile. That check passes the user-targeted name
 * pattern to a UMC database lookup and turns each returned row into a delete_group_from_profile
 * action, followed by a warning giving the count.
 */
package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.umc.bean.DatabaseUMC;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

public class SCProfiles {

    private static final Logger LOGGER = LoggerFactory.getLogger(SCProfiles.class);
    private static final ObjectMapper om = new ObjectMapper();

    /**
     * Name fragments that mark groups aimed at users, such as PK-UNITS-X. The pattern has no
     * anchors, so the fragment can appear anywhere in a name.
     */
    public static final String GROUPS_USER_TARGETED_REGEXP = "-(UNITS|AREAS|ROLES)-";

    /**
     * Any other names in checksToExecute are ignored, so a list without wrong_group_in_profile
     * returns an empty accumulator.
     */
    public static SCResult checkProfiles(List<String> checksToExecute) {

        // Declare the main results instance - Add every different result found in every check
        SCResult allChecksAccumulator = new SCResult(om);

        // Check wrong groups in profiles
        if (checksToExecute.contains("wrong_group_in_profile")) {
            // Executes SC
            SCResult wgResultsCheck = checkWrongGroupInProfile();
            // Accumulate into global results
            allChecksAccumulator.accumulateFromAnotherSCResult(wgResultsCheck);
        }

        return allChecksAccumulator;
    }

    //<editor-fold desc="SC Trigger Check - Detected wrong groups currently in profiles">
    /*
     * TRIGGER - DETECTED WRONG GROUPS CURRENTLY IN PROFILES (wrong_group_in_profile)
     */
    private static SCResult checkWrongGroupInProfile() {
        final SCResult result = new SCResult(om);
        List<Map<String, Object>> profileGroupsByNameNotInRegexp;
        try {
            // Each row this lookup returns is treated as a group that should not be in its
            // profile.
            profileGroupsByNameNotInRegexp = DatabaseUMC.getProfileGroupsByNameNotInRegexp(GROUPS_USER_TARGETED_REGEXP);
        } catch (SQLException e) {
            result.addOutputLog(om.createObjectNode()
                    .put("trigger", "wrong_group_in_profile")
                    .put("status", "error")
                    .put("type", "system_error")
                    .put("message", "Error getting the Groups from the DB. Message: " + e.getMessage()));
            return result;
        }
        profileGroupsByNameNotInRegexp.forEach(map -> {
            // String.valueOf turns a missing column into the text null instead of failing, so a
            // row with absent fields still produces an action.
            String groupId = String.valueOf(map.get("group_id"));
            String groupName = String.valueOf(map.get("group_name"));
            String profileId = String.valueOf(map.get("profile_id"));
            String profileName = String.valueOf(map.get("profile_name"));
            String profilePartitionId = String.valueOf(map.get("profile_partition_id"));
            result.addAction(om.createObjectNode()
                    .put("trigger", "wrong_group_in_profile")
                    .put("action", "delete_group_from_profile")
                    .put("target_group_id", groupId)
                    .put("target_group_name", groupName)
                    .put("target_profile_id", profileId)
                    .put("target_profile_name", profileName)
                    .put("partition_id", profilePartitionId));
        });
        // The warning appears only when rows were found; an empty query result returns an empty
        // result.
        if (result.getActionsCount() > 0) {
            result.addOutputLog(om.createObjectNode()
                    .put("trigger", "wrong_group_in_profile")
                    .put("status", "warning")
                    .put("message", "Detected " + result.getActionsCount() + " non-user-targeted groups assigned to Profiles (unassignment required)"));
        }
        return result;
    }
    //</editor-fold>

}
