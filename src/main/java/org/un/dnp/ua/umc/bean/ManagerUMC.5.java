package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeTextIdAndName;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class ManagerUMC {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);

    public static Response deleteProfile(HttpServletRequest request, Long profileId, String opUser) {
        HttpSession httpSession = request.getSession(false);

        //check if a session is opened
        if (!(SessionManager.existsHttpSession(httpSession))) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
        }
        //check if the IP origin of the request match the IP addr where the session is started
        if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
        }

        if (profileId == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "'id' parameter cannot be blank")).build();
        }

        // Check that the User is Profile Manager of the Partition of the Profile
        String partitionId;

        try {
            partitionId = ManagerUMC.isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Message: ").append(eInt.getMessage()).toString())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), new StringBuilder("The user does not have permission to manage the profileId: ").append(profileId).toString())).build();
        }

        // Delete the Profile
        Integer result;

        try {
            result = DatabaseUMC.deleteProfile(profileId, opUser);

        } catch (SQLException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error.deleteProfile. Database error. Message: ").append(e.getMessage()).toString())).build();
        }

        Map<String, Integer> resultMap;
        resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(resultMap);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error.deleteProfile. Error mapping the Result info to String. Error: ").append(e.getMessage()).toString())).build();
        }

        return Response.status(Response.Status.OK).entity(mapStr).build();

    }

    public static Response renameProfile(HttpServletRequest request, Long profileId, String profileName, String opUser) {
        HttpSession httpSession = request.getSession(false);

        //check if a session is opened
        if (!(SessionManager.existsHttpSession(httpSession))) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
        }
        //check if the IP origin of the request match the IP addr where the session is started
        if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
        }

        if (profileId == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "'id' parameter cannot be blank")).build();
        }

        // Check that the User is Profile Manager of the Partition of the Profile
        String partitionId;

        try {
            partitionId = ManagerUMC.isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Message: ").append(eInt.getMessage()).toString())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), new StringBuilder("The user does not have permission to manage the profileId: ").append(profileId).toString())).build();
        }

        // Rename the Profile
        Integer result;

        try {
            result = DatabaseUMC.renameProfile(profileId, profileName, opUser);

        } catch (SQLException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error.renameProfile. Database error. Message: ").append(e.getMessage()).toString())).build();
        }

        Map<String, Integer> resultMap;
        resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(resultMap);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error.renameProfile. Error mapping the Result info to String. Error: ").append(e.getMessage()).toString())).build();
        }

        return Response.status(Response.Status.OK).entity(mapStr).build();
    }

    public static Response addGroupToProfile(HttpServletRequest request, Long profileId, String groupId, String opUser) {
        HttpSession httpSession = request.getSession(false);

        //check if a session is opened
        if (!(SessionManager.existsHttpSession(httpSession))) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
        }
        //check if the IP origin of the request match the IP addr where the session is started
        if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
        }

        if (groupId == null || groupId.trim().equals("") || profileId == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "'pId' and 'gId' parameters cannot be blank")).build();
        }

        // Check that the User is Profile Manager of the Partition of the Profile
        String partitionId;

        try {
            partitionId = ManagerUMC.isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Message: ").append(eInt.getMessage()).toString())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), new StringBuilder("The user does not have permission to manage the profileId: ").append(profileId).toString())).build();
        }

        // Gather the Group Name from Azure
        String groupName;
        try {
            groupName = AADGroups.getAzureGroupName(httpSession, groupId);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error gathering the Group Name from Azure. Message: ").append(e.getMessage()).toString())).build();
        }

        // Add the pair profile Id & Azure Group Id
        Integer result;

        try {
            result = DatabaseUMC.addGroupToProfile(profileId, groupId, groupName, opUser);

        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        }

        Map<String, Integer> resultMap;
        resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        // Gather all the Users Data and loop them to... assign to the Azure Group Id
        List<Map<String, Object>> profileUsersList;
        try {
            profileUsersList = DatabaseUMC.getProfileUsersData(profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        }

        // A Code-Text-Id-Name Structure to gather the Azure response for all users
        List<ResponseContentCodeTextIdAndName> responseContentCodeTextIdAndName_List;
        responseContentCodeTextIdAndName_List = new ArrayList<>();

        for (Map<String, Object> profileUserRecord : profileUsersList) {

            String userName = (String) profileUserRecord.get("user_email");
            String userId = (String) profileUserRecord.get("user_id");
            Integer userProfilePreviousIncompleteUnassignment = (Integer) profileUserRecord.get("incomplete_unassignment");

            if (Objects.equals(userProfilePreviousIncompleteUnassignment, 1)) {
                LOGGER.info("addGroupToProfile. The User:{} and Group:{} for the Profile:{} are skipped -not added- because they already set Incomplete_unassigment", userName, groupId, profileId);
                continue;
            }

            Boolean incompleteAssignment = false;
            ResponseContentCodeTextIdAndName responseContentCodeTextIdAndName = new ResponseContentCodeTextIdAndName();
            responseContentCodeTextIdAndName.id = userId;
            responseContentCodeTextIdAndName.name = userName;

            try {
                GenericHTTPReturn AADResponse = AADUsers.addUsertoGroupAsMemberFromEndpoint(httpSession, userId, groupId);

                if (AADResponse != null) {
                    if (AADResponse.getHttpCode() == 200 || AADResponse.getHttpCode() == 204) {

                        responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
                        responseContentCodeTextIdAndName.text = "Done";
                    } else {
                        responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
                        responseContentCodeTextIdAndName.text = getErrorMessage(AADResponse.getContent());

                        // Error code 400 is not counted as an incomplete assignment
                        if (AADResponse.getHttpCode() != 400) {
                            incompleteAssignment = true;
                            LOGGER.warn("addGroupToProfile. Error adding the user {} to the group {}. Azure HTTP response code: {} & error: {}", userId, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
                        }
                    }
                } else {
                    responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
                    responseContentCodeTextIdAndName.text = "Error calling Azure service";
                    incompleteAssignment = true;
                    LOGGER.warn("addGroupToProfile. Error adding the user {} to the group {}. Azure HTTP response code: {} & error: {}", userId, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
                }
            } catch (AuthException e) {
                responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
                responseContentCodeTextIdAndName.text = "Error gathering the Azure token of the user";
                incompleteAssignment = true;
            } catch (Exception e) {
                responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
                responseContentCodeTextIdAndName.text = e.getMessage();
                incompleteAssignment = true;
            }

            try {
                if (incompleteAssignment) {
                    // Add the User to the Profile in table with data from Azure, flagged as incomplete assignment
                    DatabaseUMC.addUserToProfileWithMetaDataFromAzure(httpSession, profileId, userId, incompleteAssignment, false, false, false, opUser);
                }
            } catch (Exception e) {
                responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
                responseContentCodeTextIdAndName.text = new StringBuilder("Error adding/updating the profiles-users table. Message: ").append(e.getMessage()).toString();
            }


            responseContentCodeTextIdAndName_List.add(responseContentCodeTextIdAndName);
        }

        return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSONCodeTextIdAndNameList(responseContentCodeTextIdAndName_List)).build();
    }

    public static Response wipeGroupNamesInProfile(HttpServletRequest request, Long profileId, String opUser) {
        HttpSession httpSession = request.getSession(false);

        //check if a session is opened
        if (!(SessionManager.existsHttpSession(httpSession))) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
        }
        //check if the IP origin of the request match the IP addr where the session is started
        if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
        }

        if (profileId == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "'pId' parameter cannot be blank")).build();
        }

        // Check that the User has a Role on the Partition of the Profile
        String partitionId;

        try {
            partitionId = ManagerUMC.isUserRoleOfTheProfilePartition(httpSession, profileId, false);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Message: ").append(eInt.getMessage()).toString())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), new StringBuilder("The user does not have permission to view the profileId: ").append(profileId).toString())).build();
        }

        // Wipe all the Group names of the Profile
        Integer result;

        try {
            result = DatabaseUMC.wipeGroupNamesInProfile(profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Database error. Message: ").append(eSQL.getMessage()).toString())).build();
        }

        Map<String, Integer> resultMap;
        resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(resultMap);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error mapping the Result info to String. Error: ").append(e.getMessage()).toString())).build();
        }

        return Response.status(Response.Status.OK).entity(mapStr).build();
    }

}
