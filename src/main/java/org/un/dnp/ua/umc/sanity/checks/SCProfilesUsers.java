package org.un.dnp.ua.umc.sanity.checks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.umc.bean.DatabaseUMC;
import org.un.dnp.ua.umc.sanity.dto.SCResult;

/**
 * A Sanity Check to run tasks with Profiles, Users and Groups
 */
public class SCProfilesUsers {
  private static final Logger LOGGER = LoggerFactory.getLogger(SCProfilesUsers.class);
  private static final ObjectMapper om = new ObjectMapper();
  
  /**
   * Executes specific tests and collect the results in a final result object
   * @param checksToExecute a list of tests to execute
   * @return (SCResult) an object with tests results
   */
  //SC_PROFILES_USERS
  public static SCResult checkProfilesUsers(List<String> checksToExecute) {
    // A null or empty check list returns an empty result without touching the DB.
    SCResult allChecksAccumulator = new SCResult(om);
    
    if (checksToExecute == null || checksToExecute.isEmpty())
    {
      return allChecksAccumulator;
    }
      
    List<Map<String, Object>> allProfilesWithUsersAndGroups;
    try
    {
      allProfilesWithUsersAndGroups = DatabaseUMC.getAllProfilesWithUsersAndGroups();
    }
    catch(Exception e)
    {
      // A DB failure yields one system_error log and no per-user checks.
      allChecksAccumulator.addOutputLog(om.createObjectNode().put("status","error").put("type", "system_error")
        .put("message", "Error getting the Profiles, Users and Groups from DB. Message: " + e.getMessage()));    
      return allChecksAccumulator;
    }
    
    //Set up internal cache for Users 
    //User datasource attrs cache and user membership data cache are kept in separated maps
    Map<String, JsonNode> usersAttrsCache = new HashMap<>();

    // Filled only by the incomplete-assignment check. It is keyed by user_id and may hold null
    // values, just like the attribute cache.
    Map<String, JsonNode> usersDirectGroupsCache = new HashMap<>();
    
    //For each Profile
    for (Map<String, Object> profile : allProfilesWithUsersAndGroups) 
    {
      // Null profile or user entries are skipped without a log entry.
      if (profile == null)
      {
        continue;
      }
      
      String profileId = GenericUtils.objToStr(profile.get("profile_id"));
      String profileName = GenericUtils.objToStr(profile.get("profile_name"));
     
      // Missing user or group lists become empty lists. With an empty group list, the
      // incomplete-assignment check never reports anything.
      List<Map<String, Object>> users = (List<Map<String, Object>>) profile.get("users");
      if (users == null)
      {
        users = Collections.emptyList();
      }
      
      List<Map<String, Object>> profileGroups = (List<Map<String, Object>>) profile.get("groups");
      if (profileGroups == null)
      {
        profileGroups = Collections.emptyList();
      }
      
      //For each User
      for (Map<String, Object> user : users) 
      {
        if (user == null)
        {
          continue;
        }
        
        String userId;
        String userName;
        String userEmail;
        String userMission;
        
        userId = GenericUtils.objToStr(user.get("user_id"));
        userName = GenericUtils.objToStr(user.get("user_name"));
        userEmail = GenericUtils.objToStr(user.get("user_email"));
        userMission = GenericUtils.objToStr(user.get("user_mission"));
        
        //check if User exists on Azure (otherwise we can't peform checks to verify assigned Groups and to change Profiles)
        if (checksToExecute.contains("user_not_exists")) 
        {
          // Fields are added to this user's own fresh result before it is merged. This way the
          // user and profile tags land only on entries produced for this user.
          SCResult ueResultsCheck = checkUserExistsInAAD(user, usersAttrsCache);
          ueResultsCheck.addFieldToAllOutputLogs("trigger", "user_not_exists");  
          ueResultsCheck.addFieldToAllOutputLogs("user_id", userId);  
          ueResultsCheck.addFieldToAllOutputLogs("user_email", userEmail);  
          ueResultsCheck.addFieldToAllOutputLogs("profile_name", profileName);

          ueResultsCheck.addFieldToAllActions("user_id", userId);  
          ueResultsCheck.addFieldToAllActions("user_name", userName);  
          ueResultsCheck.addFieldToAllActions("user_email", userEmail);
          ueResultsCheck.addFieldToAllActions("profile_id", profileId);
          ueResultsCheck.addFieldToAllActions("profile_name", profileName);
          ueResultsCheck.addFieldToAllActions("action", "user_not_exists");        
          ueResultsCheck.addFieldToAllActions("trigger", "user_not_exists");        
          
          allChecksAccumulator.accumulateFromAnotherSCResult(ueResultsCheck);
        }

        //check if not synced User attributes are equal to attributes on Azure 
        if (checksToExecute.contains("attr_discrepancy")) 
        {      
          SCResult adResultsCheck = checkUserAttrDiscrepancyAgainstAAD(user, usersAttrsCache);
          adResultsCheck.addFieldToAllOutputLogs("trigger", "attr_discrepancy");  
          adResultsCheck.addFieldToAllOutputLogs("user_id", userId);  
          adResultsCheck.addFieldToAllOutputLogs("user_email", userEmail);  
          adResultsCheck.addFieldToAllOutputLogs("profile_name", profileName);

          adResultsCheck.addFieldToAllActions("user_id", userId);  
          adResultsCheck.addFieldToAllActions("user_name", userName);  
          adResultsCheck.addFieldToAllActions("user_email", userEmail);
          adResultsCheck.addFieldToAllActions("user_mission", userMission);          
          adResultsCheck.addFieldToAllActions("profile_id", profileId);
          adResultsCheck.addFieldToAllActions("profile_name", profileName);
          adResultsCheck.addFieldToAllActions("action", "attr_discrepancy");  
          adResultsCheck.addFieldToAllActions("trigger", "attr_discrepancy");

          allChecksAccumulator.accumulateFromAnotherSCResult(adResultsCheck);          
        }
        
        //check if User is assigned as direct member to each of the Groups
        //from the User's Profile assigned in our DB (only for Users found in Azure)
        if (checksToExecute.contains("incomplete_assignment") && !usersAttrsCache.containsKey(userId))
        {
          checkUserExistsInAAD(user, usersAttrsCache); //fills the attributes cache of the User
        }
        // This is false both for a cached null (the user is not in Azure) and for a missing key. A
        // key stays missing when the Azure lookup failed with ProviderException or
        // InputValidationException, since neither path writes to the cache.
        if (checksToExecute.contains("incomplete_assignment") && usersAttrsCache.get(userId) != null) 
        {    
          SCResult iaResultsCheck = checkUserIncompleteGroupsAssignmentInAAD(user, profileGroups, usersDirectGroupsCache);
          iaResultsCheck.addFieldToAllOutputLogs("trigger", "incomplete_assignment");  
          iaResultsCheck.addFieldToAllOutputLogs("user_id", userId);  
          iaResultsCheck.addFieldToAllOutputLogs("user_email", userEmail);  
          iaResultsCheck.addFieldToAllOutputLogs("profile_name", profileName);

          iaResultsCheck.addFieldToAllActions("user_id", userId);  
          iaResultsCheck.addFieldToAllActions("user_name", userName);  
          iaResultsCheck.addFieldToAllActions("user_email", userEmail);
          iaResultsCheck.addFieldToAllActions("profile_id", profileId);
          iaResultsCheck.addFieldToAllActions("profile_name", profileName);
          iaResultsCheck.addFieldToAllActions("action", "incomplete_assignment");          
          iaResultsCheck.addFieldToAllActions("trigger", "incomplete_assignment");          
          
          allChecksAccumulator.accumulateFromAnotherSCResult(iaResultsCheck);     
        }

      }//for each User
    }//for each Profile
    
    return allChecksAccumulator;
  }

  /**
   * Checks that User exists in Azure (otherwise we can't perform any checks on User's groups and Profile assignments)
   * @param userFromDB - Map - User info object from DB
   * @param usersAttrsCache - Map - consists all computed data about user
   * @return - SCResult - an action and a warning if the User does not exist in Azure
   */
  private static SCResult checkUserExistsInAAD(Map<String, Object> userFromDB, Map<String, JsonNode> usersAttrsCache)
  {
    SCResult result = new SCResult(om);

    if (userFromDB == null) {
      result.addOutputLog(om.createObjectNode().put("status", "error")
          .put("message", "Error. The User object from the DB is null"));
      return result;
    }

    //validate input params
    String userId = GenericUtils.objToStr(userFromDB.get("user_id"));
    if (userId == null) 
    {
      result.addOutputLog(om.createObjectNode().put("status","error")
              .put("message", "Error. The user_id from the DB is null"));
      return result;
    }

    JsonNode AADuserAttrs;
    try 
    {
      AADuserAttrs = getAADUserAttrsFromCacheOrAzure(userId, usersAttrsCache);
    } 
    catch (ProviderException e) {
      // Nothing is cached on this path, so a later check for the same user calls Azure again.
      result.addOutputLog(om.createObjectNode().put("status","error")
              .put("message", "Error getting the Attributes of the user from Azure/Cache. Message: " + e.getMessage()));
      return result;             
    } 
    catch (InputValidationException e)
    {
      //if user does not exists
      result.addAction(om.createObjectNode());
      result.addOutputLog(om.createObjectNode().put("status","warning")
              .put("message", e.getMessage()));
      return result;
    }

    // The action node is empty on purpose. The caller adds the user and profile fields to every
    // action and log after this returns.
    if (AADuserAttrs == null) {
      result.addAction(om.createObjectNode());
      result.addOutputLog(om.createObjectNode().put("status","warning")
              .put("message", "The user does not exists in Azure (User-to-profile assignment review is required)"));
    }
    
    return result;
  }

  /**
   * Checks the difference between User info in DB and User info in Azure (display name, email and, if set in Azure, mission)
   * @param userFromDB - Map - User info object from DB
   * @param usersAttrsCache - Map -  consists all computed data about users
   * @return - SCResult - an action and a warning if the attributes differ
   */ 
  private static SCResult checkUserAttrDiscrepancyAgainstAAD(Map<String, Object> userFromDB, Map<String, JsonNode> usersAttrsCache) 
  {
    SCResult result = new SCResult(om);

    if (userFromDB == null) {
      result.addOutputLog(om.createObjectNode().put("status", "error")
          .put("message", "Error. The User object from the DB is null"));
      return result;
    }

    //validate input params
    String userId = GenericUtils.objToStr(userFromDB.get("user_id"));
    if (userId == null) 
    {
      result.addOutputLog(om.createObjectNode().put("status","error")
              .put("message", "Error. The user_id from the DB is null"));
      return result;
    }

    JsonNode AADuserAttrs;
    try 
    {
      AADuserAttrs = getAADUserAttrsFromCacheOrAzure(userId, usersAttrsCache);
    } 
    catch (ProviderException e) {
      result.addOutputLog(om.createObjectNode().put("status","error").put("type", "system_error")
              .put("message", "Error getting the Attributes of the user from Azure/Cache. Message: " + e.getMessage()));
      return result;             
    } 
    catch (InputValidationException e) {
      //stop the workflow because User does not exists
      //we do not consider such users here (other SanityCheck is responsible for that)
      return result;
    }

    if (AADuserAttrs == null) {
      return result;
    }

    //check if the UserData had changed in Azure
    boolean attrsAreEqual = GenericUtils.objToStr(userFromDB.get("user_name"), "").trim().equals(JSONUtils.getString(AADuserAttrs, "displayName", "").trim())
            && GenericUtils.objToStr(userFromDB.get("user_email"), "").trim().equals(JSONUtils.getString(AADuserAttrs, "mail", "").trim())
            && (JSONUtils.getString(AADuserAttrs, "department", "").trim().isEmpty()
            || GenericUtils.objToStr(userFromDB.get("user_mission"), "").trim().equals(JSONUtils.getString(AADuserAttrs, "department", "").trim())
            );

    if (!attrsAreEqual) 
    {
      result.addAction(om.createObjectNode());
      result.addOutputLog(om.createObjectNode().put("status", "warning")
              .put("message", "User metadata does not match Azure metadata (User-to-profile attributes review is required)"));
    }
    
    return result;
  }

  /**
   * Checks if the User is direct member of all Groups that are assigned to the User's Profile in DB 
   * @param userFromDB - Map - User info object from DB
   * @param profileGroupsFromDB - List - a List of Objects - info about Groups assigned to the Profile of the User
   * @param usersDirectGroupsCache - Map - cached direct Group assignments of the Users, to not request the same User membership data 2 times
   * @return - SCResult - an action and a warning listing the Profile Groups the User is not a direct member of
   */
  private static SCResult checkUserIncompleteGroupsAssignmentInAAD(Map<String, Object> userFromDB, List<Map<String, Object>> profileGroupsFromDB, 
      Map<String, JsonNode> usersDirectGroupsCache) 
  {
    SCResult result = new SCResult(om);

    if (profileGroupsFromDB == null) {
      //has no groups assigned, so can't perform this check
      return result;
    }

    if (userFromDB == null) {
      result.addOutputLog(om.createObjectNode().put("status", "error")
          .put("message", "Error. The User object from the DB is null"));
      return result;
    }

    //validate input params
    String userId = GenericUtils.objToStr(userFromDB.get("user_id"));
    if (userId == null) 
    {
      result.addOutputLog(om.createObjectNode().put("status","error")
              .put("message", "Error. The user_id from the DB is null"));
      return result;
    }
       
    // A user flagged with incomplete_unassignment equal to 1 is skipped. Objects.equals keeps a
    // null value from matching.
    Integer userIncompleteUnassignment = GenericUtils.objToInt(userFromDB.get("incomplete_unassignment"));
    if (Objects.equals(userIncompleteUnassignment, 1))
    {
      //User is marked on the Incomplete_unassignment list, so this check is skipped
      return result;
    }
    //get Groups from AAD response
    JsonNode AADuserDirectGroups;
    try 
    {
      //Get Groups data from Azure for the User
      AADuserDirectGroups = getAADUserDirectGroupsFromCacheOrAzure(userId, usersDirectGroupsCache);
    } 
    catch (Exception e) {
      // Any exception ends this check for the user with a system_error log. Nothing is cached, so
      // a later call retries Azure.
      result.addOutputLog(om.createObjectNode().put("status","error").put("type", "system_error")
              .put("message", "Error getting User Group direct memberships from Azure/Cache. Message: " + e.getMessage()));
      return result;             
    } 

    if (AADuserDirectGroups == null)
    {
      //no Groups data from Azure, so we can't perfom this check 
      return result;
    }

    //check AAD Groups data 
    String missingProfileGroups = getMissingProfileGroups(AADuserDirectGroups, profileGroupsFromDB);
    if (missingProfileGroups == null) 
    {
      //User is assigned as direct member to all groups that are tied to the User's Profile (stated in UMC DB). So the User is OK 
      return result;
    }
    
    result.addAction(om.createObjectNode());
    result.addOutputLog(om.createObjectNode().put("status", "warning")
              .put("message", "The User is not a direct member of all the groups in the Profile (User-to-profile review is required). Not assigned Groups: " + missingProfileGroups));

    return result;
  }

  /**
   * Returns the direct Groups of the User, from the cache or from Azure (the result is cached, also when null)
   * @param   {userId} ID of User (From DB or from Azure)
   * @param   {usersDirectGroupsCache} Cache of User's Direct Groups
   * @return  {JsonNode} Direct Groups of the User
   */
  private static JsonNode getAADUserDirectGroupsFromCacheOrAzure(String userId, Map<String, JsonNode> usersDirectGroupsCache) throws ProviderException {
    //check in cache
    if (usersDirectGroupsCache.containsKey(userId)) 
    {
      //if found - just return it
      return usersDirectGroupsCache.get(userId);
    }

    //get from Azure
    HttpSession httpSession = null;
    Boolean refreshCache = true;
    Integer tokenType = 0;
    ArrayNode aadResponseJsonNode = AADUsers.getAzureUserDirectGroups(httpSession, userId, refreshCache, tokenType);
    
    if (aadResponseJsonNode == null) 
    {
      // Null is cached too, so an empty Azure answer is not requested again for this user.
      usersDirectGroupsCache.put(userId, null); //save in cache
      return null;
    }

    usersDirectGroupsCache.put(userId, aadResponseJsonNode); //save in cache

    return aadResponseJsonNode;
  }

  /**
   * A private routine to check if User is direct member of all the Groups that are assigned to the User's Profile
   * @param aadUserDirectGroups - JsonNode - User's Direct Groups in Azure
   * @param profileGroupsFromDB - List - a List of Objects - info about Groups assigned to the Profile of the User
   * @return - String - joined string of Display Names of missing Groups from User Profile
   */
  private static String getMissingProfileGroups(JsonNode aadUserDirectGroups, List<Map<String, Object>> profileGroupsFromDB) 
  {
    if (profileGroupsFromDB == null || profileGroupsFromDB.isEmpty()) 
    {
      //no profile groups are defined, so nothing to check
      return null;
    }
    
    
    //Group ID means AzureID here
    // 1. Получаем множество Azure ID из aadUserDirectGroups
    Set<String> azureIds = new HashSet<>();
    // A null or non-array value leaves the set empty, which would report every profile group as
    // missing. The caller already returns earlier on null.
    if (aadUserDirectGroups != null && aadUserDirectGroups.isArray()) {
        for (JsonNode group : aadUserDirectGroups) {
            JsonNode idNode = group.get("id");
            if (idNode != null) {
                azureIds.add(idNode.asText());
            }
        }
    }
    
    // 2. Фильтруем те, что из БД, и находим отсутствующие
    List<String> missingGroupNames = profileGroupsFromDB.stream()
        .filter(dbGroup -> {
          // group_id and group_name must be Strings, or the casts throw ClassCastException. A null
          // group_id is always reported as missing, because asText never adds null to the set.
          String dbGroupId = (String) dbGroup.get("group_id");
          return !azureIds.contains(dbGroupId);
        })
        .map(dbGroup -> (String) dbGroup.get("group_name"))
        .collect(Collectors.toList());
    
    if (missingGroupNames.isEmpty()){      
      //we have found all assigned direct Groups
      return null; 
    } else {
      //joining
      return String.join(", ", missingGroupNames);
        }
  }
  
  /**
   * getAADUserAttrsFromCacheOrAzure
   * @param {string} userId
   * @param {object} usersAttrsCache - consists a pre-cached collection of attr's data of the User to not request the same User data 2 times
   */
  private static JsonNode getAADUserAttrsFromCacheOrAzure(String userId, Map<String, JsonNode> usersAttrsCache) throws InputValidationException, ProviderException {
    //check in cache
    JsonNode userAttrs = usersAttrsCache.get(userId);
    
    // Use containsKey, not the value, to detect a hit. A cached null means "already looked up and
    // not in Azure", so the user is not requested again.
    if (usersAttrsCache.containsKey(userId)) {
      //if found - just return it
      return userAttrs;
    }
      
    //get from Azure via App-to-App request
    HttpSession httpSession = null;
    Integer tokenType = 0;
    JsonNode aadResponseJsonNode = null;
    try {
      aadResponseJsonNode = AADUsers.getAzureUserInfoResponseJSonNode(httpSession, userId, tokenType);
    }
    catch (NotFoundException ex) {
      //OK, no data for user from Azure, it happens too, let's continue
    }
    
    if (aadResponseJsonNode == null) {
      usersAttrsCache.put(userId, null); //save in cache
      return null;
    }

    usersAttrsCache.put(userId, aadResponseJsonNode); //save in cache

    return aadResponseJsonNode;
  }

}//SCProfilesUsers
