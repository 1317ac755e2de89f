package org.un.dnp.ua.umc.bean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeTextIdAndName;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.GenericException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class ManagerUMC {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);

	public static Response deleteGroupFromProfile(HttpServletRequest httpServletRequest, 
		
			Long profileId, String groupId, String opUser) {

		HttpSession httpSession = httpServletRequest.getSession(false); //if it does not exist it returns null
		
		if(!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"There is no established session with the platform"))
					.build();
		}
		
		
		
		if(!SessionManager.isRequestIPSameAsSessionIP(httpServletRequest, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		if(groupId == null || groupId.trim().equals("") || profileId == null) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), 
							"'pId' and 'gId' parameters cannot be blank"))
					.build();
		}
		
		String partitionId; 
		try {
			partitionId = isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
		}catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e.getMessage()))
					.build();
		}catch (InputValidationException e) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), 
							e.getMessage()))
					.build();
		}catch (InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: "+ e.getMessage()))
					.build();
		}
	
		if (partitionId == null) {
			return Response.status(Response.Status.FORBIDDEN)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), 
							"The user does not have permission to manage the profileId: "+profileId))
					.build();
		}
		/*
		 * Get the users of the profile. For each user:
		 * a) We check if they have this group in another profile. If they have it,
		 * we don't do anything.
		 * b) Otherwise they are removed from the group. Failed removals are
		 * stored as pending actions and we continue working.
		 */
		List<Map<String, Object>> profileUsersList;
		try {
			profileUsersList = DatabaseUMC.getProfileUsersData(profileId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e.getMessage()))
					.build();
		}
		
		List<ResponseContentCodeTextIdAndName> responseContentCodeTextIdAndName_List = new ArrayList<ResponseContentCodeTextIdAndName>();
		
		for (Map<String, Object> profileUserRecord : profileUsersList) {
			
			String userName = (String) profileUserRecord.get("user_email");
			String userId = (String) profileUserRecord.get("user_id");
			
			List<Map<String, Object>> userAllProfilesGroupsList;
			try {
				userAllProfilesGroupsList = DatabaseUMC.getUserProfilesWithGroupsData(userId);
			} catch (SQLException e1) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e1.getMessage()))
						.build();
			}
			
	        boolean found = userAllProfilesGroupsList.stream()	             
	        		.anyMatch(map -> {
	        			if(Objects.equals(groupId, map.get("pg_group_id")) && 
	        					 !Objects.equals(profileId, GenericUtils.toLong(map.get("p_id")))){
							return true;
	        			}
	        			return false;
	            });
	        if(found) {
	        	LOGGER.info("deleteGroupFromProfile. The user {} is not unassigned from this group {} "
	        			+ "because this group is already contained in another Profile of this user", userName, groupId);
	        	continue;
	        }
			
			//the user should have been deleted but the operation failed and stored in the pending actions list to be retried
			Boolean incompleteUnAssignment = false;

			ResponseContentCodeTextIdAndName responseContentCodeTextIdAndName = new ResponseContentCodeTextIdAndName();
			responseContentCodeTextIdAndName.id = userId;
			responseContentCodeTextIdAndName.name = userName;
	
			try {
				
				GenericHTTPReturn AADResponse = deleteUserfromGroupAsMember(httpSession,
							userId, groupId);
				
				if(AADResponse != null) {
					
					if( (AADResponse.getHttpCode() != HttpURLConnection.HTTP_OK ) && //204 No content: successful deletion. 200  Success
					(AADResponse.getHttpCode() != HttpURLConnection.HTTP_NO_CONTENT)
					) {					
						responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
						responseContentCodeTextIdAndName.text = getErrorMessage(AADResponse.getContent());
						
						if(AADResponse.getHttpCode() != HttpURLConnection.HTTP_NOT_FOUND) { // 404: the resource could not be found (it is ok)
							incompleteUnAssignment = true;
						}
					}else{
						responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
						responseContentCodeTextIdAndName.text = "Done";
					}
					
				}else {
					//AADResponse is null
					responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
					responseContentCodeTextIdAndName.text = "Error calling Azure service";
					
					incompleteUnAssignment = true;
				}
				
			} catch (AuthException e) {
					responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
					responseContentCodeTextIdAndName.text = "Error gathering the Azure token of the user";
					
					incompleteUnAssignment = true;
			} catch (Exception e) {
				responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
				responseContentCodeTextIdAndName.text = e.getMessage();
				
				incompleteUnAssignment = true;
			}
			
			if(incompleteUnAssignment) {
				
				try {
					//Insert in the Pending Actions Tables with these parameters
					DatabaseUMC.addPendingActionAugmentedWithMetadata(httpSession, 
							"delete_user_from_group",
							"profile_edit_delete_group",
							userId, groupId, null, null,
							responseContentCodeTextIdAndName.code + " - "+responseContentCodeTextIdAndName.text, 
							null, profileId, partitionId);
					
				} catch (Exception e) {
					responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
					responseContentCodeTextIdAndName.text = responseContentCodeTextIdAndName.text + ". Error inserting in the pending_actions table"+ e.getMessage();
				}
			}
			//We add the response to the list responseContentCodeTextIdAndName_List
			responseContentCodeTextIdAndName_List.add(responseContentCodeTextIdAndName);
		}
		
		try {
			//Delete group from profile in the database
			DatabaseUMC.deleteGroupFromProfile(profileId, groupId, opUser);
		}catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e.getMessage()))
					.build();
			
		}		
		
		return Response.status(Response.Status.OK)
				.entity(CodeTextResponse.convertToJSONCodeTextIdAndNameList(responseContentCodeTextIdAndName_List))
				.build();
	}
	
	
	private static List<Map<String, Object>> getMyAllowedViewerRoleRootPartitionsMethod(HttpSession httpSession) throws GenericException{
		
		List<String> sortedRoleIdsListIntersectedUserWithConfig= SessionManager.getUserRoleIdsFromSession(httpSession);
		
		if(sortedRoleIdsListIntersectedUserWithConfig == null) {
			throw new GenericException("The user's session or the userRoleIds key does not exist");
		}
		
		//An empty list is passed to ignore the partitions of the profileManager roles
		List<String> sortedProfileManagerIdsListIntersectedUserWithConfig = Collections.emptyList();
		
		return filterUserRolesAndProfilemanagerFromPartitionConfig(
				GlobalConfigUMC.configWrapper, 
				sortedRoleIdsListIntersectedUserWithConfig,
				sortedProfileManagerIdsListIntersectedUserWithConfig);
		
	}
	
	private static List<Map<String, Object>> getMyAllowedRootPartitionsMethod(HttpSession httpSession) throws GenericException{
		
		List<String> sortedRoleIdsListIntersectedUserWithConfig= SessionManager.getUserRoleIdsFromSession(httpSession);
		
		if(sortedRoleIdsListIntersectedUserWithConfig == null) {
			throw new GenericException("The user's session or the userRoleIds key does not exist");
		}
		
		List<String> sortedProfileManagerIdsListIntersectedUserWithConfig=SessionManager.getUserProfileManagerIdsFromSession(httpSession);
		if(sortedProfileManagerIdsListIntersectedUserWithConfig == null) {
			throw new GenericException("The user's session or the userProfileManagerIds key does not exist");
		}
		
		return filterUserRolesAndProfilemanagerFromPartitionConfig(
				GlobalConfigUMC.configWrapper, 
				sortedRoleIdsListIntersectedUserWithConfig,
				sortedProfileManagerIdsListIntersectedUserWithConfig);
		
	}
		

	public static Response myAllowedRootPartitions(HttpServletRequest httpServletRequest) {	
		
		HttpSession httpSession = httpServletRequest.getSession(false); //if it does not exist it returns null
		
		if(!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"There is no established session with the platform"))
					.build();
		}
		
		
		if(!SessionManager.isRequestIPSameAsSessionIP(httpServletRequest, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		
		List<Map<String, Object>> userRootPartitions;
		try {
			userRootPartitions = getMyAllowedRootPartitionsMethod(httpSession);
		}catch (GenericException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. "+ e1.getMessage()))
					.build();
		}
		
		try {
			userRootPartitions.sort(Comparator.comparing(map -> (String)map.get("partition")));
		}catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error sorting the resulting list"))
					.build();	
		}
		
		String mapStr;
		try{			
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(userRootPartitions);
		} 
		catch (Exception e) {					
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage()))
					.build();
		} 
		
		return Response.status(Response.Status.OK)
				.entity(mapStr)
				.build();
		
	}
	
	
	public static List<Map<String, Object>> getMyAllowedPartitionsMethod(HttpSession httpSession, 
			Boolean pRefreshCache) throws GenericException {
		
		List<Map<String, Object>> myRootPartitions = getMyAllowedRootPartitionsMethod(httpSession);
		
		List<Map<String, Object>> myRootPartitionsWithGroups = new ArrayList<Map<String,Object>>();
		
		for (Map<String, Object> partition : myRootPartitions) {
			
			Object hasRoleObj = partition.get("userHasRole");
			if( Boolean.TRUE.equals(hasRoleObj)) {
				
				// get the children groups of the Partition
				String parentId = (String) partition.get("parent");
				
				List<Map<String, String>> transGroupsList;
				try {
					transGroupsList = getAADTransMembersFilteredAndSorted(httpSession, parentId, 
							                 "@odata.type", "#microsoft.graph.group", 
							                 pRefreshCache, true, 1);  
				}catch (ProviderException | InternalException e) {
					throw new GenericException("Error managing the transitiveMembers of the "
							+ "Partition with parent field: "+parentId + ". Message: "+ e.getMessage());
				}
				
				Map<String, Object> partitionWithGroups = new HashMap<String, Object>(partition);
				partitionWithGroups.put("transGroups", transGroupsList);
				
				myRootPartitionsWithGroups.add(partitionWithGroups); 			
			}
		}
		
		// add the descendant partitions of the root partitions found in the partition config
		List<Map<String, Object>> myDescendantPartitions = filterParentsFromPartitionConfig(
				GlobalConfigUMC.configWrapper, myRootPartitionsWithGroups);
				
		myRootPartitions.addAll(myDescendantPartitions);
		
		myRootPartitions.sort(Comparator.comparing(map -> String.valueOf(map.get("partition")), String.CASE_INSENSITIVE_ORDER));

		return myRootPartitions;
	}
	
	
	public static Response myAllowedPartitions(HttpServletRequest httpServletRequest, Boolean pRefreshCache) {	
		
		HttpSession httpSession = httpServletRequest.getSession(false); //if it does not exist it returns null
		
		if(!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"There is no established session with the platform"))
					.build();
		}
		
		if(!SessionManager.isRequestIPSameAsSessionIP(httpServletRequest, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		
		List<Map<String, Object>> userPartitions;
		try {
			userPartitions = getMyAllowedPartitionsMethod(httpSession, pRefreshCache);
		}catch (GenericException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. "+ e1.getMessage()))
					.build();
		}		
		
		String mapStr;
		try{			
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(userPartitions);
		} 
		catch (Exception e) {					
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage()))
					.build();
		} 
		
		return Response.status(Response.Status.OK)
				.entity(mapStr)
				.build();
		
	}
	
	//get one profile information
	public static Response getProfileInfo(HttpServletRequest httpServletRequest, String opUser, Long profileId) {
		
		HttpSession httpSession = httpServletRequest.getSession(false); //if it does not exist it returns null
		
		if(!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"There is no established session with the platform"))
					.build();
		}
		
		if(!SessionManager.isRequestIPSameAsSessionIP(httpServletRequest, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), 
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		
		
		if(profileId == null) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), 
									"'id' parameter cannot be blank"))
					.build();
			
		}
		
			
		Map<String, Object> profileInfo;
		try {
			profileInfo = DatabaseUMC.getProfileDataJoinedWithPartitionConfig(profileId);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e.getMessage()))
					.build();
		}
		
		String mapStr;
		try {			
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(profileInfo);
		} 
		catch (Exception e) {					
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage()))
					.build();
		} 
		
		return Response.status(Response.Status.OK)
				.entity(mapStr)
				.build();
		
	}	
	
}
