/*
 * Scans a mission's transitively nested Azure groups and flags each user found as a direct member
 * of a group whose display name lacks -UNITS-, -AREAS- or -ROLES- (case-insensitive). For each
 * group not skipped, it first asks Azure for the direct user count and, only when that count is
 * positive, fetches the direct members filtered to user objects. Each such user becomes one action
 * carrying user and group fields. Per-group failures are logged as system errors and the scan
 * moves on, and one summary warning with the action count is added at the end.
 */
package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.umc.bean.ManagerUMC;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

/**
 * A SanityCheck to work with User Membership
 */
public class SCUserMembership {
  private static final Logger LOGGER = LoggerFactory.getLogger(SCUserMembership.class);
  private static final ObjectMapper om = new ObjectMapper();
  
  /**
   * Matched with find, so the marker may sit anywhere in the name, e.g. "Mission-roles-Admin"
   * matches; groups whose names match are skipped by the check.
   */
  private static final String GROUPS_USER_TARGETED_REGEXP = "-(UNITS|AREAS|ROLES)-";
  private static final Pattern GROUPS_USER_TARGETED_PATTERN = Pattern.compile(GROUPS_USER_TARGETED_REGEXP, Pattern.CASE_INSENSITIVE);  
    
  /**
   * Detects users assigned incorrectly (Users must be assigned only to terminal groups) and prepares Actions for unassigning them from wrong groups
   * @param httpSession - HTTPSession
   * @param pMissionGroup  - Map - a Mission object
   * @param pMissionTransGroupsList - List - a list of Groups with Transitive Members of above defined Mission
   * @return the list of results performed
  */
  //SC_USER_MEMBERSHIP
  public static SCResult checkUserInWrongGroup(HttpSession httpSession, Map<String, String> pMissionGroup, List<Map<String, String>> pMissionTransGroupsList) 
  {
    SCResult result = new SCResult(om);
    
    //VALIDATE INPUT PARAMETERS
    String missionDisplayName;
    // A null mission map and a blank or whitespace-only displayName both end as an empty string,
    // which returns an error log before any Azure call.
    missionDisplayName = (pMissionGroup != null) ? pMissionGroup.getOrDefault("displayName", "").trim() : "";

    if (missionDisplayName.isEmpty())
    {
      result.addOutputLog(om.createObjectNode().put("status", "error").put("message", "Mission displayName is empty"));
      return result;
    }
    
    if(pMissionTransGroupsList == null)
    {
      result.addOutputLog(om.createObjectNode().put("mission_name", missionDisplayName).put("status", "error").put("message", "pMissionTransGroupsList is null"));
      return result;
    }
    
    //PERFORM THE CHECK
    String groupId;
    String groupName;
    
    for(Map<String, String> group : pMissionTransGroupsList)
    {
      // A missing id or displayName defaults to an empty string, so a group with no name never
      // matches the pattern and is still queried.
      groupId = group.getOrDefault("id", "");
      groupName = group.getOrDefault("displayName", "");
      
      //check that the Group is not User-Targeted
      if (GROUPS_USER_TARGETED_PATTERN.matcher(groupName).find()) continue;
      
      //get users direct children count of the Group
      Integer groupDirectUsersCount;
      try
      {
        HttpSession lHttpSession = null;
        Integer lTokenType = 0;
        
        // Both Azure calls pass a null session and token type 0, so the httpSession argument plays
        // no part in these requests.
        groupDirectUsersCount = AADGroups.getAzureGroupDirectUsersCountFromEndpoint(lHttpSession, groupId, lTokenType);
      }
      catch(ProviderException | NotFoundException | InputValidationException e)
      {
        result.addOutputLog(om.createObjectNode().put("mission_name", missionDisplayName).put("target_group_name", groupName).put("type", "system_error").put("status", "error")
           .put("message", "Error getting the direct user membership count for the group from Azure . Error: " + e.getMessage()));
        // Continuing keeps the remaining groups checked, so one result may hold both error logs
        // and actions.
        continue; 
      }
      
      //get users List
      if (groupDirectUsersCount > 0)
      {
        List<Map<String, String>> groupDirectUsersList;
        try
        {
          httpSession = null;
          Integer tokenType = 0;
          Boolean refreshCache = true;
          
          // Filters direct members on "@odata.type" equal to the Graph user type, so nested groups
          // and other member kinds produce no action.
          groupDirectUsersList = ManagerUMC.getAADDirectMembersFilteredAndSorted(httpSession, groupId, "@odata.type", "#microsoft.graph.user", refreshCache, tokenType);
        }
        catch(ProviderException | InternalException e)
        {
           result.addOutputLog(om.createObjectNode().put("mission_name", missionDisplayName).put("target_group_name", groupName).put("type", "system_error").put("status", "error")
           .put("message", "Error getting the direct members of the group: " + groupName + " from Azure. Message: " + e.getMessage()));
           continue;
        }
        
        //extract all users
        for ( Map<String,String> user : groupDirectUsersList) 
        {
          
          String id = user.get("id");
          String displayName = user.get("displayName");
          String mail = user.get("mail");
          String mission = user.get("department");
          
       
          // One action per user per group: a user who is a direct member of two flagged groups
          // yields two actions. Absent map keys are put as JSON nulls.
          result.addAction(om.createObjectNode().put("target_user_id", id).put("target_user_email", mail).put("target_user_name",  displayName).put("target_user_mission", mission)
                  .put("target_group_id", groupId).put("target_group_name", groupName));
        }//for users
      }//if not empty
    }//for groups
    
    //LOG results
    if(result.getActionsCount() > 0)
    {
      // The figure counts actions, not distinct users; e.g. one user in two flagged groups plus
      // one other user gives "Detected 3 users".
      result.addOutputLog(om.createObjectNode().put("mission_name", missionDisplayName).put("status", "warning")
        .put("message", "Detected " + result.getActionsCount() + " users incorrectly assigned as direct members of groups that should not have direct users (user unassignment required)"));
    }
    
    return result;
  }
}
