package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

public class SCGroupsName {

  private static final Logger LOGGER = LoggerFactory.getLogger(SCGroupsName.class);

  private final static ObjectMapper om = new ObjectMapper();

  /**
   * Examples: "UA-a" and "T-UA-x+" match. "UA-abc-" fails because it ends with a hyphen, "UA-+x"
   * fails because the first character after the prefix is not alphanumeric, and "ua-abc" fails
   * because the prefix is case-sensitive.
   */
  public static final String GROUP_VALID_NAME_CHAR_REGEXP = "^(T-UA-|UA-)[a-zA-Z0-9](?:[a-zA-Z0-9\\-_+]*[a-zA-Z0-9+])?$";

  /**
   * Checks if the names of the groups in pMissionTransGroupsList are valid according to the compliance rules defined in the GROUP_VALID_NAME_CHAR_REGEXP regex.
   *
   * <p>
   * To be valid, a group name must meet all of the following criteria:
   * <ul>
   *     <li>Start with a valid prefix: {@code T-UA-} OR {@code UA-}.</li>
   *     <li>After the prefix, the string must start with an alphanumeric character
   *     ([a-zA-Z0-9]) and end with an alphanumeric character or a plus sign.</li>
   *     <li>The string can contain alphanumeric characters (a-z, A-Z, 0-9) and the special
   *     characters hyphen (-), plus sign (+), and underscore (_) internally.</li>
   * </ul>
   * </p>
   *
   * @param pMissionGroup        the mission group to check.
   * @param pMissionTransGroupsList a list of transitive member groups of the mission to check.
   * @return SCResult containing a rename action (group ID and name) for each group with an invalid name, and a summary log
   */
  public static SCResult checkGroupInvalidNameChar(Map<String, String> pMissionGroup, List<Map<String, String>> pMissionTransGroupsList) {
    SCResult result = new SCResult(om);

    // A null mission or one with no displayName becomes "". That case returns a single error log
    // and no actions.
    String missionDisplayName = pMissionGroup != null ? pMissionGroup.getOrDefault("displayName", "").trim() : "";

    if (missionDisplayName.isEmpty()) {
      result.addOutputLog(om.createObjectNode()
          .put("status", "error")
          .put("message",  "Mission displayName is empty"));
      return result;
    }
            
    if (pMissionTransGroupsList == null) {
      result.addOutputLog(om.createObjectNode()
            .put("mission_name", missionDisplayName)
            .put("status", "error")
            .put("message",  "pMissionTransGroupsList is null"));
      return result;
    }

    for (Map<String, String> group : pMissionTransGroupsList) {
      String groupId = group.getOrDefault("id", "");
      // A group with no displayName gets "", which fails the regex and so receives a rename
      // action.
      String groupName = group.getOrDefault("displayName", "");

      Pattern validNamePattern = Pattern.compile(GROUP_VALID_NAME_CHAR_REGEXP);

      // matches() must cover the whole name, so any character outside the allowed set anywhere in
      // the name flags the group.
      if (!validNamePattern.matcher(groupName).matches()) {
        result.addAction(om.createObjectNode()
          .put("target_group_id", groupId)
          .put("target_group_name", groupName));
        }
    }

    if (result.getActionsCount() > 0) {
        result.addOutputLog(om.createObjectNode()
            .put("mission_name", missionDisplayName)
            .put("status", "warning")
            .put("message", "Detected " + result.getActionsCount() + " groups with invalid name char (rename required)"));
    }

    return result;
  }

}
