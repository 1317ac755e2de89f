package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class ManagerUMC {

  private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);

  public static Response generateLoginResponse(String redirecturi) {
    String umcURL = GlobalConfigUMC.getAzureAuthredirectUrl();
    String redirecturiBase64URL = "";
    if (redirecturi != null && !redirecturi.trim().equals("")) {
      redirecturiBase64URL = HttpUtils.base64URLEncode(redirecturi);
      if (redirecturiBase64URL == null || redirecturiBase64URL.trim().equals("")) {
        String redirectURLAfterErrorWithoutMission = GlobalConfigUMC.internalRedirectUrlAfterLoginErrorWithoutMission;
        return HttpUtils.redirectToURLWithParams(redirectURLAfterErrorWithoutMission, "Error encoding redirectUrl in base64URL");
      }
      umcURL = GlobalConfigUMC.getAzureAuthredirectUrl().concat("/redirect/").concat(redirecturiBase64URL);
    }
    // The current time is sent as the OAuth "state" value
    String msAuthURL = String.format("%s?client_id=%s&redirect_uri=%s&scope=%s&response_type=code&state=%s",
            GlobalConfigUMC.getAzureAuthUrl(),
            HttpUtils.URLencodeValue(GlobalConfigUMC.getAzureClientId()),
            HttpUtils.URLencodeValue(umcURL),
            HttpUtils.URLencodeValue(GlobalConfigUMC.getAzureScope()),
            System.currentTimeMillis());
    LOGGER.info("generateLoginResponse. The generated MS auth URL is: ".concat(msAuthURL));
    return Response.status(Response.Status.FOUND).header("location", msAuthURL).build();
  }

  public static Response getMyOwnedGroups(HttpServletRequest request, Boolean pRefreshCache, Integer tokenType) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
    }
    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
    }
    List<Map<String, String>> azureOwnedGroups = null;
    try {
      azureOwnedGroups = AADUsers.getAzureUserLoggedOwnedGroupsList(httpSession, pRefreshCache, tokenType);
    } catch (ProviderException | InternalException ex) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error getting the Azure owned groups. " + ex.getMessage())).
              build();
    }
    List<Map<String, String>> mergedResultList;
    try {
      mergedResultList = mergeWithMyAuthorizedGroups(azureOwnedGroups, httpSession, false, tokenType);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getMyOwnedGroups. " + e.getMessage())).
              build();
    }
    addDirectFlagToDirectValueToMembers(mergedResultList);
    String mapStr;
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapStr = mapper.writeValueAsString(mergedResultList);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getMyOwnedGroups. Error mapping the Result info to String. Error: " + e.getMessage())).
              build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

  public static Response getUserOwnedGroups(HttpServletRequest request, String pUserId, Boolean pRefreshCache, Integer tokenType) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
    }
    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
    }
    if (pUserId == null || pUserId.trim().equals("")) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'uId' parameter cannot be blank")).build();
    }
    List<Map<String, String>> azureOwnedGroups = null;
    try {
      azureOwnedGroups = AADUsers.getAzureUserOwnedGroupsList(httpSession, pUserId, pRefreshCache, tokenType);
    } catch (ProviderException ex) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. getUserOwnedGroups. Error getting the Azure owned groups. " + ex.getMessage())).
              build();
    }
    List<Map<String, String>> mergedResultList;
    try {
      mergedResultList = mergeWithMyAuthorizedGroups(azureOwnedGroups, httpSession, false, tokenType);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getUserOwnedGroups. " + e.getMessage())).
              build();
    }
    addDirectFlagToDirectValueToMembers(mergedResultList);
    String mapStr;
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapStr = mapper.writeValueAsString(mergedResultList);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getUserOwnedGroups. Error mapping the Result info to String. Error: " + e.getMessage())).
              build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

  public static Response getGroupOwners(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
    }
    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
    }
    if (pGroupId == null || pGroupId.trim().equals("")) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'gId' parameter cannot be blank")).build();
    }

    // The group must be one of the caller's authorized groups
    List<Map<String, String>> temporaryList = new ArrayList<>();
    Map<String, String> temporaryMap = new HashMap<>();
    temporaryMap.put("id", pGroupId);
    temporaryList.add(temporaryMap);

    try {
      List<Map<String, String>> mergedResultList = mergeWithMyAuthorizedGroups(temporaryList, httpSession, false, tokenType);
      if (mergedResultList == null || mergedResultList.size() != 1) {
        return Response.status(Status.BAD_REQUEST).
                entity(CodeTextResponse.convertToJSON("10103", "The selected group is not an authorized group. GroupId: ".concat(pGroupId))).
                build();
      }
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getGroupOwners. " + e.getMessage())).
              build();
    }

    List<Map<String, String>> azureGroupOwners = null;
    try {
      azureGroupOwners = AADGroups.getAzureGroupOwnersList(httpSession, pGroupId, pRefreshCache, tokenType);
    } catch (ProviderException ex) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. getGroupOwners. Error getting the Azure Group Owners. " + ex.getMessage())).
              build();
    }
    addDirectFlagToDirectValueToMembers(azureGroupOwners);
    String mapStr;
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapStr = mapper.writeValueAsString(azureGroupOwners);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getGroupOwners. Error mapping the Result info to String. Error: " + e.getMessage())).
              build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

  public static Response doAddUserToGroup(HttpServletRequest request, String body, Integer tokenType) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
    }
    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
    }

    JsonNode bodyJSonNode = JSONUtils.getJSONNodeFromJSONString(body);
    if (bodyJSonNode == null) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON("10103", "Invalid body content. Content: " + body)).build();
    }
    String userFromParam = bodyJSonNode.path("user").asText();
    String groupIdFromParam = bodyJSonNode.path("groupId").asText();
    String ownerFromParam = bodyJSonNode.path("owner").asText();
    if ("".equals(userFromParam.trim()) || "".equals(groupIdFromParam.trim()) || "".equals(ownerFromParam.trim())) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON("10103", "Parameters cannot be empty or null")).build();
    }

    List<Map<String, String>> temporaryList = new ArrayList<>();
    Map<String, String> temporaryMap = new HashMap<>();
    temporaryMap.put("id", groupIdFromParam);
    temporaryList.add(temporaryMap);

    try {
      List<Map<String, String>> mergedResultList = mergeWithMyAuthorizedGroups(temporaryList, httpSession, false, tokenType);
      if (mergedResultList == null || mergedResultList.size() != 1) {
        return Response.status(Status.BAD_REQUEST).
                entity(CodeTextResponse.convertToJSON("10103", "The selected group is not an authorized group. GroupId: ".concat(groupIdFromParam))).
                build();
      }
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.doAddUserToGroup. " + e.getMessage())).build();
    }

    List<Map<String, String>> azureGroupOwners = null;
    addDirectFlagToDirectValueToMembers(azureGroupOwners);

    String mapStr;
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapStr = mapper.writeValueAsString(azureGroupOwners);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.getGroupOwners. Error mapping the Result info to String. Error: " + e.getMessage())).
              build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }


  public static Response setUserAADToken(HttpServletRequest request, String token) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED), "There is no established session with the platform")).build();
    }

    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED), "The IP origin of the request does not match the IP stored in the session")).build();
    }

    if (token == null || token.trim().equals("")) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST), "uId parameter cannot be blank")).build();
    }

    try {
      httpSession.setAttribute("AADToken", token);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error populating the session with the AADToken. Error: " + e.getMessage())).
              build();
    }

    return Response.status(Status.OK).entity("").build();
  }


  public static Response isProfilePartitionManager(HttpServletRequest request, Long profileId) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
    }

    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
    }

    if (profileId == null) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'id' parameter cannot be blank")).build();
    }
    String partitionId;
    try {
      partitionId = isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
    } catch (SQLException e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e.getMessage())).build();
    } catch (InputValidationException e) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), e.getMessage())).build();
    } catch (InternalException e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + e.getMessage())).build();
    }

    Boolean result;
    if (partitionId == null) {
      result = false;
    } else {
      result = true;
    }

    Map<String, Boolean> resultMap = new HashMap<>();
    resultMap.put("isProfilePartitionManager", result);
    String mapStr;
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapStr = mapper.writeValueAsString(resultMap);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error mapping the Result info to String. Error: " + e.getMessage())).
              build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

  public static Response addProfile(HttpServletRequest request, String profileName, String partitionId, String opUser) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
    }

    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
    }

    if (profileName == null || profileName.trim().equals("") || partitionId == null || partitionId.trim().equals("")) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'name' and 'partitioId' parameters cannot be blank")).build();
    }
    try {
      if (!isUserProfileManagerOfThePartition(httpSession, partitionId)) {
        return Response.status(Status.FORBIDDEN).
                entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The user is not a manager of this partition")).build();
      }
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error checking if the user if manager of this partition. Message: " + e.getMessage())).build();
    }

    Long result;
    try {
      result = DatabaseUMC.addProfile(profileName, partitionId, opUser);
    } catch (SQLException e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.addProfile. Database error. Message: " + e.getMessage())).build();
    }
    Map<String, Long> resultMap = new HashMap<>();
    resultMap.put("id", result);
    String mapStr;
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapStr = mapper.writeValueAsString(resultMap);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage())).
              build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

}
