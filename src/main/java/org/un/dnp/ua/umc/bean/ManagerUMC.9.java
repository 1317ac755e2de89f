package org.un.dnp.ua.umc.bean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeTextIdAndName;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.GenericAzureException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class ManagerUMC {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);
	
	public static Response getProfileUsers(HttpServletRequest request, Long profileId) {

		// Check if there is a session
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"There is no established session with the platform")).build();

		// Checking the IPs from the request and session are the same
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"The IP origin of the request does not match the IP stored in the session")).build();

		// Checking the entry parameters are ok
		if (profileId == null)
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "'id' parameter cannot be blank")).build();

		// A null partition means the user has no permission on the profile
		String partitionId= null;
		try{
			partitionId= isUserRoleOfTheProfilePartition(httpSession, profileId, false);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e.getMessage())).build();
		} catch (InputValidationException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),e.getMessage() )).build();
		} catch (InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + e.getMessage())).build();
		}
		if (partitionId == null)
			return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()),"The user does not have permission to view the profileId: " + profileId)).build();
			
		// Connect to the db and get all the users of the profile
		List<Map<String,Object>> profileAllUsersList;
		try {
			profileAllUsersList = DatabaseUMC.getProfileUsersData(profileId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",("Internal error. Database error. Message: " + e.getMessage()))).build();
		}

		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
		    mapStr = mapper.writeValueAsString(profileAllUsersList);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage())).build();
		}
		return Response.status(Response.Status.OK).entity(mapStr).build();
		
	}
	
	public static Response updateUserMetadataInProfileUser(HttpServletRequest request, String userOID, Long profileId, String opUser) {

		//Check if there is a session
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"There is no established session with the platform")).build();
		
		// Checking the IPs from the request and session are the same
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"The IP origin of the request does not match the IP stored in the session")).build();
		
		// Checking the entry parameters are ok
		if (userOID == null || userOID.trim().equals("")) 
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "uId parameter cannot be blank" )).build();
		if (profileId == null) 
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "pId parameter cannot be blank" )).build();
		
		// Refresh the user's metadata from Azure in the profile-user record
		try {
			DatabaseUMC.addUserToProfileWithMetaDataFromAzure(httpSession, profileId, userOID, null, null, false, null, opUser);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Internal error. Error updating the record in Profiles_Users table. Message: " + e.getMessage() )).build();
		}

		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build();
		
	}
	
		
	public static Response addUserToProfileAsMember( HttpServletRequest request, String userOID, Long profileId, String opUser) {

		// Check if there is a session
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"There is no established session with the platform")).build();

		// Checking the IPs from the request and session are the same
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"The IP origin of the request does not match the IP stored in the session")).build();

		// Checking the entry parameters are ok
		if (userOID == null || userOID.trim().equals(""))
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "uId parameter cannot be blank" )).build();
		if (profileId == null)
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "pId parameter cannot be blank" )).build();

		// Insert the user in the profile with its metadata from Azure
		try {
			DatabaseUMC.addUserToProfileWithMetaDataFromAzure(httpSession, profileId, userOID, true, false, false, false, opUser);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Internal error. Error inserting the record in Profiles_Users table. Message: " + e.getMessage() )).build();
		}
		
		
		// Connect to the db and get all the groups of the profile
		List<Map<String,Object>> allProfileGroupsList;
		try {
			allProfileGroupsList = DatabaseUMC.getProfileGroupsUpdatingGNameIfBlank(httpSession, profileId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. Database error. Message: " + e.getMessage())).build();
		} catch (GenericAzureException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. " + e.getMessage())).build();
		}
		    
		Boolean incompleteAssignment=false;
		
		List<ResponseContentCodeTextIdAndName> responseContentCodeTextIdAndName_List= new ArrayList<ResponseContentCodeTextIdAndName>();
		
		GenericHTTPReturn AADResponse=null;
		
		// For each group of the profile adds the user in Azure
		for (Map<String, Object> profileRecord : allProfileGroupsList) {
			//Extract data from tuples
			String groupName = (String) profileRecord.get("group_name");
			String groupId = (String) profileRecord.get("group_id");
			ResponseContentCodeTextIdAndName responseContentCodeTextIdAndName= new ResponseContentCodeTextIdAndName();
			responseContentCodeTextIdAndName.id=groupId;
			responseContentCodeTextIdAndName.name=groupName;
			try{
				AADResponse= AADUsers.addUsertoGroupAsMemberFromEndpoint(httpSession, userOID, groupId);				
				if (AADResponse!=null){
				  if ((AADResponse.getHttpCode().intValue()==200) || (AADResponse.getHttpCode().intValue()==204)){
					  //Set the responseContentCodeTextIdAndName_List element
				      responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
				      responseContentCodeTextIdAndName.text="Done";
				  }else{				      
					  //Set the responseContentCodeTextIdAndName_List element with the error message
				      responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
				      responseContentCodeTextIdAndName.text=getErrorMessage(AADResponse.getContent());
				      if (AADResponse.getHttpCode().intValue()!=400) { //A 400 response does not count as an incomplete assignment
				    	  //Set flag of incomplete assignment
					      incompleteAssignment=true;
					      LOGGER.warn("addUserToProfileAsMember. Error adding the user {} to the group {}. Azure HTTP response code: {} & error: {}", userOID, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
				      }
				  }
				}else{
					//If AADResponse is NULL
				    //Set the responseContentCodeTextIdAndName_List element with the error message
				    responseContentCodeTextIdAndName.code=String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
				    responseContentCodeTextIdAndName.text="Error calling Azure service";
				    //Set flag of incomplete assignment				    
				    incompleteAssignment=true;
				    LOGGER.warn("addUserToProfileAsMember. Error adding the user {} to the group {}. Azure HTTP response code: {} & error: {}", userOID, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
				}
			} catch (AuthException e) {
				//Set the responseContentCodeTextIdAndName_List element with the exception error message
			    responseContentCodeTextIdAndName.code=String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
			    responseContentCodeTextIdAndName.text="Error gathering the Azure token of the user";
			    //Set flag of incomplete assignment
			    incompleteAssignment=true;
			} catch (Exception e) {
				//Set the responseContentCodeTextIdAndName_List element with the exception error message
			    responseContentCodeTextIdAndName.code=String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
			    responseContentCodeTextIdAndName.text=e.getMessage();
			    //Set flag of incomplete assignment
			    incompleteAssignment=true;
			}
			//Add the element to the output list
			responseContentCodeTextIdAndName_List.add(responseContentCodeTextIdAndName);	    
		    
		}
		//If there are no errors in assignment to groups set the flag incomplete_assignment_flag=false
    	if (Boolean.FALSE.equals(incompleteAssignment)){
			try {
				DatabaseUMC.updateProfilesUsersFlags(profileId, userOID, false, false, null, null);
			} catch (SQLException e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. Error updating the record in Profiles_Users table setting the sync flag incomplete_assignment=true . Message: " + e.getMessage())).build();
			}
		}
		
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSONCodeTextIdAndNameList(responseContentCodeTextIdAndName_List)).build();

	}
	

	public static Response deleteUserFromProfileAsMember( HttpServletRequest request, String userOID, Long profileId, String opUser) {

		// Check if there is a session
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"There is no established session with the platform")).build();

		// Checking the IPs from the request and session are the same
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),"The IP origin of the request does not match the IP stored in the session")).build();

		// Checking the entry parameters are ok
		if (userOID == null || userOID.trim().equals(""))
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "uId parameter cannot be blank" )).build();
		if (profileId == null)
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), "pId parameter cannot be blank" )).build();
		
		//Set the flag incomplete_unassignment=true first. If the process is complete, the record is deleted
		try {
			DatabaseUMC.updateProfilesUsersFlags(profileId, userOID, false, true, null, null);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. Error updating the record in Profiles_Users table setting the sync flag incomplete_unassignment=true . Message: " + e.getMessage())).build();
		}
		
		// Get all the groups of the profile from groups table with names refresh from AAD if blank
		List<Map<String,Object>> allProfileGroupsList;
		try {
			allProfileGroupsList = DatabaseUMC.getProfileGroupsUpdatingGNameIfBlank(httpSession, profileId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. Database error. Message: " + e.getMessage())).build();
		} catch (GenericAzureException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. " + e.getMessage())).build();
		}
		 	  
		// From the userOID get all the profiles of the user with their groups
		List<Map<String,Object>> userAllProfilesGroupsList;
		try {
			userAllProfilesGroupsList = DatabaseUMC.getUserProfilesWithGroupsData(userOID);
		} catch (SQLException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",("Internal error. Database error. Message: " + e1.getMessage()))).build();
		}		
		
		Boolean incompleteUnAssignment=false;
		
		List<ResponseContentCodeTextIdAndName> responseContentCodeTextIdAndName_List= new ArrayList<ResponseContentCodeTextIdAndName>();
		
		GenericHTTPReturn AADResponse=null;
		
		// For each group of the profile removes the user in Azure
		for (Map<String, Object> profileRecord : allProfileGroupsList) {
			//Extract data from tuples
			String groupName = (String) profileRecord.get("group_name");
			String groupId = (String) profileRecord.get("group_id");	
			
			//Search if the group is in another profile of the user (then the user is not removed from it in Azure)
			boolean found = userAllProfilesGroupsList.stream().anyMatch(
				map -> {if(Objects.equals(groupId, map.get("pg_group_id")) && !Objects.equals(profileId, GenericUtils.toLong(map.get("p_id")))) return true; return false; }
			);
			
			if (found){
				LOGGER.info("deleteUserFromProfileAsMember. The Group: {} is not deleted because it is already contained in another Profile of this user", groupName);
				//This group is forbidden to delete in Azure
				
			}else{
				//This group is allowed to delete in Azure
				ResponseContentCodeTextIdAndName responseContentCodeTextIdAndName= new ResponseContentCodeTextIdAndName();
				responseContentCodeTextIdAndName.id=groupId;
				responseContentCodeTextIdAndName.name = groupName;	
				try{
					AADResponse= deleteUserfromGroupAsMember(httpSession, userOID, groupId);
					if (AADResponse!=null){
					   if ((AADResponse.getHttpCode().intValue()==200) || (AADResponse.getHttpCode().intValue()==204)){
						 //Set the responseContentCodeTextIdAndName_List element
					     responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
					     responseContentCodeTextIdAndName.text="Done";
					}else{
					     //Set the responseContentCodeTextIdAndName_List element with the error message
					     responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
					     responseContentCodeTextIdAndName.text=getErrorMessage(AADResponse.getContent());
				         if (AADResponse.getHttpCode().intValue()!=404) { //A 404 response does not count as an incomplete unassignment
				    	     //Set flag of incomplete unassignment
					         incompleteUnAssignment=true;
					         LOGGER.warn("deleteUserFromProfileAsMember. Error deleting the user {} from the group {}. Azure HTTP response code: {} & error: {}", userOID, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
				         }
					}
				}else{
					//If AADResponse is NULL
				    //Set the responseContentCodeTextIdAndName_List element with the error message
				    responseContentCodeTextIdAndName.code=String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
				    responseContentCodeTextIdAndName.text="Error calling Azure service";
				    //Set flag of incomplete unassignment
				    incompleteUnAssignment=true;
				    LOGGER.warn("deleteUserFromProfileAsMember. Error deleting the user {} from the group {}. Azure HTTP response code: {} & error: {}", userOID, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
				}
			} catch (AuthException e) {
				//Set the responseContentCodeTextIdAndName_List element with the exception error message
			    responseContentCodeTextIdAndName.code=String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
			    responseContentCodeTextIdAndName.text="Error gathering the Azure token of the user";
			    //Set flag of incomplete unassignment
			    incompleteUnAssignment=true;
			} catch (Exception e) {
				//Set the responseContentCodeTextIdAndName_List element with the exception error message
			    responseContentCodeTextIdAndName.code=String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
			    responseContentCodeTextIdAndName.text=e.getMessage();
			    //Set flag of incomplete unassignment
			    incompleteUnAssignment=true;
			}
				//Add the element to the output list
				responseContentCodeTextIdAndName_List.add(responseContentCodeTextIdAndName);
		    }		
		}
		//If there are no error the relation is deleted
    	if (Boolean.FALSE.equals(incompleteUnAssignment)){
			try {
				DatabaseUMC.deleteUserFromProfile(profileId, userOID);
			} catch (SQLException e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error deleting the record from Profiles_Users table. Message: " + e.getMessage() )).build();
			}
		}
		
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSONCodeTextIdAndNameList(responseContentCodeTextIdAndName_List)).build();

	}
	

}
