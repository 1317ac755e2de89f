/*
 * Compares a mission's Azure AD nesting with the groups that should sit under it, in two
 * independent static checks that each return an SCResult holding actions and output log entries.
 * checkMissionMissingNest queries Microsoft Graph for security groups without mail whose display
 * name starts with the mission name, and turns each one absent from the given transitive list into
 * an action. checkMissionWrongNest uses only the given list and flags members whose names do not
 * refer to the mission. Neither check changes Azure AD.
 */
package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGraphGenericNextLinkEndpoints;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.AAD.AADUtils;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

public class SCNesting {

    private static final Logger LOGGER = LoggerFactory.getLogger(SCNesting.class);

    /**
     * Names ending in -BUFFER plus exactly two digits, or in -ALL, are never reported as missing
     * nesting; for example PK-BUFFER07 and PK-ALL match, while PK-BUFFER7 does not.
     */
    public static final String GROUPS_MISSING_NEST_EXCLUSION_REGEXP = ".*(-BUFFER\\d{2}|-ALL)$";
    public static final String GLOBAL_PARTITIONS_NAME_SUFFIX = "-GLOBAL";
    public static final String MISSIONS_GROUP_NAME_SUFFIX = "-MISSIONS";
    /**
     * Shared mapper used to build every log and action node and to construct each SCResult.
     */
    private static final ObjectMapper om = new ObjectMapper();

    /* ************************************************************************************************
     *
     * CORE METHOD - MISSIONS NESTING PROPAGATION VERIFICATION - i.e. Missions with missing nesting
     *
     * ************************************************************************************************
     */
    /**
     * Verifies if the Mission nesting in AzureAD is missing any Missions Groups.
     * - Invokes MS Graph 'List groups' endpoint FILTER by Mission Display Name in groups STARTSWITH Mission_name
     * - Skips the Mission group itself, the groups matching the exclusion regex and the groups already in the given list
     **/
    public static SCResult checkMissionMissingNest(HttpSession httpSession, Map<String, String> pMissionGroup, List<Map<String, String>> pMissionTransGroupsList) {

        final SCResult result = new SCResult(om);
        final Integer tokenType = 0;

        // Both values are required: the name drives the prefix query and the id identifies the
        // mission root among its results. A null map or a missing or blank value ends the check
        // with one error log and no actions.
        String missionDisplayName = pMissionGroup != null ? pMissionGroup.getOrDefault("displayName", "").trim() : "";
        String missionAzureId = pMissionGroup != null ? pMissionGroup.getOrDefault("id", "").trim() : "";
        if (missionDisplayName.isEmpty() || missionAzureId.isEmpty()) {
            result.addOutputLog(om.createObjectNode()
                    .put("status", "error")
                    .put("message", "The Azure group of the Mission is null or it does not have displayName or Id"));
            return result;
        }

        if (pMissionTransGroupsList == null) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "error")
                    .put("message", "pMissionTransGroupsList is null"));
            return result;
        }

        // Query to Microsoft Graph Groups endpoint to retrieve all groups starting with Mission display_name
        String aadEndpointUrl;
        ArrayNode groupsByPrefixArrayNode;
        try {
            // Builds the URL to the AzureAD endpoint
            aadEndpointUrl = getGroupsByPrefixURL(missionDisplayName);
        } catch (Exception e) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "error")
                    .put("message", "Error generating the Azure URL to get the Groups with the prefix of the mission. Error: " + e.getMessage()));
            return result;
        }
        // A ProviderException from the Graph call is logged as a system_error and the check
        // returns with no actions, so the failure shows as an error rather than as zero missing
        // groups.
        try {
            // Invokes URL to AzureAD endpoint
            groupsByPrefixArrayNode = AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(httpSession, aadEndpointUrl, 5000, 30000, null, tokenType);
        } catch (ProviderException e) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "error")
                    .put("type", "system_error")
                    .put("message", "Error getting from Azure the groups with the Mission's prefix. Error: " + e.getMessage()));
            return result;
        }

        // Collect all AzureADIds from the given groups
        final Pattern exclusionPattern = Pattern.compile(GROUPS_MISSING_NEST_EXCLUSION_REGEXP);
        // Ids of the groups already nested under the mission. Entries without an id key are
        // dropped, and the set gives constant-time lookups in the loop below.
        final Set<String> missionAzureADIds = pMissionTransGroupsList.stream()
                .map(group -> group.get("id"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        boolean missionGroupIdInPrefixSearch = false;
        // Iterate over all AAD groups coming from prefix search
        for (JsonNode jnGrpAAD : groupsByPrefixArrayNode) {
            String groupAADName = jnGrpAAD.path("displayName").asText("");
            // The root test runs before the exclusion test, so a mission whose own name ends in
            // -ALL is still detected as present.
            if (missionAzureId.equals(jnGrpAAD.path("id").asText(""))) {
                missionGroupIdInPrefixSearch = true;
                continue;
            }
            // Discard groups with the pattern of buffer's names
            if (exclusionPattern.matcher(groupAADName).matches()) {
                // Skip
                continue;
            }
            // Check if the group AADID is in the given AzureAD ids set
            String groupAzureADId = jnGrpAAD.path("id").asText("");
            // Example: with root A, prefix results A, A-X and A-ALL, and a list holding A-X, no
            // action is produced; an extra result A-Y would give one action with its id and name.
            if (missionAzureADIds.contains(groupAzureADId)) {
                continue;
            }
            result.addAction(om.createObjectNode()
                    .put("target_group_id", jnGrpAAD.path("id").asText(""))
                    .put("target_group_name", jnGrpAAD.path("displayName").asText(""))
            );
        }
        // A missing root is logged as an error, but the actions already gathered are kept and
        // returned.
        if (!missionGroupIdInPrefixSearch) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "error")
                    .put("message", "Internal check: The mission root was not detected in prefix search"));
        }
        // The warning is added only when at least one group lacks nesting, so a mission that has
        // its root found and nothing missing returns an empty log.
        if (result.getActionsCount() > 0) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "warning")
                    .put("message", "Detected " + result.getActionsCount() + " groups with missing nesting (nest required)"));
        }
        return result;
    }

    /* *********************************************************************************************
     *
     * CHECK WRONG NESTINGS - MISSION NAMING CONVENTIONS VERIFICATION
     *
     * *********************************************************************************************/
    public static SCResult checkMissionWrongNest(Map<String, String> pMissionGroup, List<Map<String, String>> pMissionTransGroupsList) {

        final SCResult result = new SCResult(om);

        String missionDisplayName = pMissionGroup != null ? pMissionGroup.getOrDefault("displayName", "").trim() : "";
        if (missionDisplayName.isEmpty()) {
            result.addOutputLog(om.createObjectNode()
                    .put("status", "error")
                    .put("message", "Mission displayName is empty, cannot validate naming convention."));
            return result;
        }

        if (pMissionTransGroupsList == null) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "error")
                    .put("message", "pMissionTransGroupsList is null"));
            return result;
        }

        for (Map<String, String> pMissionTransGroup : pMissionTransGroupsList) {

            // Missing keys default to empty strings, so such an entry is reported with an empty id
            // or name instead of failing.
            String targetGroupId = pMissionTransGroup.getOrDefault("id", "");
            String targetGroupName = pMissionTransGroup.getOrDefault("displayName", "");

            // A member refers to the mission if its name starts with the mission name or with T-
            // plus that name, or if T- plus its name starts with the mission name. For mission
            // T-PK, group PK-UNITS becomes T-PK-UNITS and passes, while group OTHER fails and
            // becomes an action.
            boolean missionNameReferred =
                    targetGroupName.startsWith(missionDisplayName)
                            || targetGroupName.startsWith("T-" + missionDisplayName)
                            || ("T-" + targetGroupName).startsWith(missionDisplayName);
            if (!missionNameReferred) {
                result.addAction(om.createObjectNode()
                        .put("target_group_id", targetGroupId)
                        .put("target_group_name", targetGroupName)

                );
            }
        }
        if (result.getActionsCount() > 0) {
            result.addOutputLog(om.createObjectNode()
                    .put("mission_name", missionDisplayName)
                    .put("status", "warning")
                    .put("message", "Detected " + result.getActionsCount() + " groups with wrong nesting (unnest required)"));
        }
        return result;
    }

    //<editor-fold desc="Internal functions">
    // Query to Microsoft Graph Groups endpoint to retrieve all groups starting with Mission display_name
    private static String getGroupsByPrefixURL(String prefix) throws Exception {
        // Single quotes are doubled to escape them inside the OData string literal
        String filter = "startswith(displayName,'" + prefix.replace("'", "''")
                + "') and securityEnabled eq true"
                + " and mailEnabled eq false";
        // Example: prefix O'NEIL gives startswith(displayName,'O''NEIL') and securityEnabled eq
        // true and mailEnabled eq false. The whole filter is form-encoded, so spaces become + and
        // quotes, commas and parentheses become percent escapes. $filter and $select stay literal,
        // and the response is limited to id and displayName.
        return AADUtils.AAD_GRAPH_BASE + "/groups?$filter=" + encode(filter) + "&$select=id,displayName";
    }

    /**
     * Declared to throw Exception because naming the charset as a string makes URLEncoder.encode
     * throw the checked UnsupportedEncodingException. The caller turns any such failure into an
     * error log.
     */
    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
    //</editor-fold>

}
