package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;
import org.un.dnp.ua.umc.dto.Role;
import org.un.dnp.ua.umc.dto.RoleWithChildMembers;

public class ManagerUMC {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);
	private static final String REDIRECT_SUB_URL = "/redirect/";
	public static final String FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME = "@odata.type";
	public static final String FILTER_AAD_CHILDREN_BY_TYPE_GROUP_VALUE = "#microsoft.graph.group";
	public static final String FILTER_AAD_CHILDREN_BY_TYPE_USER_VALUE = "#microsoft.graph.user";
	public static final String GLOBAL_PARTITIONS_NAME_SUFFIX = "-GLOBAL";
	
	/**
	 * @param request -- pass a Http request to extract the session from it
	 * @return a json string response object with the AAD id of the logged user
	 */
	public static Response getMyData(HttpServletRequest request) {
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) 
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build();
				
		if (! SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203","The IP origin of the request does not match the IP stored in the session")).build();
		
		String userIdSession = SessionManager.getUserIdFromSession(httpSession);
		if ( (userIdSession==null) || (userIdSession.trim().equals(""))) 
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201","No http session or the userId is not in the session properties")).build();
		
    	Map<String, String> map = new HashMap<>();
    	map.put("id",userIdSession);    	

    	String responseText = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			responseText= mapper.writeValueAsString(map);
		} catch (Exception e) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Error mapping the Result info to String. Error: "+ e.getMessage())).build();
		}

		return Response.status(Status.OK).entity(responseText).build();
	}
	
	/**
	 * @param request
	 * @return  a json string response object of the configured Groups to which the logged in user belongs
	 */
	public static Response getMyAuthorizedGroups(HttpServletRequest request, Boolean pRefreshCache, Boolean pTransitive, Integer tokenType) {
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) 
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build();
		
		if (! SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203","The IP origin of the request does not match the IP stored in the session")).build();    	
	
    	List<RoleWithChildMembers> sortedUserRolesFullsetList = null;
    	try {
			sortedUserRolesFullsetList = getMyAuthorizedGroupsMethod(httpSession,pRefreshCache,pTransitive, tokenType);
		} catch (Exception e) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. " + e.getMessage())).build();
		}
    	
		String mapStr = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(sortedUserRolesFullsetList);
		} catch (Exception e) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error.getParentTreeGroups. Error mapping the Result info to String. Error: "+ e.getMessage())).build();
		}
		
		return Response.status(Status.OK).entity(mapStr).build();
	}
	
	
	/**
	 * @param httpSession
	 * @return a (internalMethod)RoleWithChildMember list of the configured Groups to which the logged in user belongs
	 * @throws InternalException
	 */
	private static List<RoleWithChildMembers> getMyAuthorizedGroupsMethod(HttpSession httpSession,Boolean pRefreshCache,Boolean pTransitive, Integer tokenType) throws InternalException {
		// the session keeps the intersection of the user's AAD groups with the configured roles
    	List<String> sortedRoleIdsListIntersectedUserWithConfig = SessionManager.getUserRoleIdsFromSession(httpSession);
		if (sortedRoleIdsListIntersectedUserWithConfig==null)
			throw new InternalException("getMyAuthorizedGroupsMethod. Error. The user's session or the userRoleIds key does not exist");
		
		try {
			List<RoleWithChildMembers> sortedUserRolesFullsetList = getMembersOfRoleList(httpSession,sortedRoleIdsListIntersectedUserWithConfig,FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME,FILTER_AAD_CHILDREN_BY_TYPE_GROUP_VALUE,pRefreshCache,pTransitive,tokenType);
			return sortedUserRolesFullsetList;
		} catch (Exception e) {
			throw new InternalException("getMyAuthorizedGroupsMethod. " + e.getMessage());
		}
	}
		
	/**
	 * Keeps the maps of the input list whose "id" key belongs to the User Authorized groups.
	 * @param pListToMerge: list of maps that contain an "id" key
	 * @param httpSession
	 * @return an intersection of the input list and the User Authorized list
	 * @throws InternalException 
	 */
	private static List<Map<String,String>> mergeWithMyAuthorizedGroups(List<Map<String, String>> pListToMerge, HttpSession httpSession, Boolean pRefreshCache, Integer tokenType) throws InternalException {
    	List<RoleWithChildMembers> sortedUserRolesFullsetList = null;
    	try {
    		sortedUserRolesFullsetList = getMyAuthorizedGroupsMethod(httpSession,pRefreshCache,true,tokenType);
		} catch (Exception e) {
			throw new InternalException("mergeWithMyAuthorizedGroups. " + e.getMessage());
		}

    	if ( (pListToMerge != null) && (sortedUserRolesFullsetList != null) ) {
        	try {
        		//collect the ids of all the child members of the authorized partitions
        		Stream<String> istream = sortedUserRolesFullsetList.stream().flatMap(partition -> partition.getChildMembers().stream()).map(member -> member.get("id"));
        		Set<String> sortedUserRolesFullsetListOnlyIds = istream.collect(Collectors.toSet());
        		
        		//also insert the parents
        		sortedUserRolesFullsetList.forEach(partition -> sortedUserRolesFullsetListOnlyIds.add(partition.getParent())) ;

        		List<Map<String,String>> mergedGroups = pListToMerge.stream().filter(item -> sortedUserRolesFullsetListOnlyIds.contains(item.get("id"))).collect( Collectors.toList());

        		return mergedGroups;
        	} catch (Exception ex) {
        		throw new InternalException("mergeWithMyAuthorizedGroups. Error merging the the Groups againts the User authorizrd groups. Message: " + ex.getMessage());
        	}
    	} else {
    		return null;
    	}
	}
				
	/**
	 * @param request
	 * @param userId
	 * @return String response object containing json object with keys: name, email, mission
	 */
	public static Response getAADUserMetaData(HttpServletRequest request, String userId) {
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) 
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build();
		
		if (! SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203","The IP origin of the request does not match the IP stored in the session")).build();
		
		// only proceed if userId is not null and is not empty
		if ((userId == null) || (userId.trim().equals(""))) {
			return Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON("10103","getUserData. Error. uId parameter cannot be blank")).build();
		}

		JsonNode aadResponseJsonNode = null;
		try {
			aadResponseJsonNode = AADUsers.getAzureUserInfoWithUserLoggedAzureTokenResponse(httpSession,userId);
		} catch (Exception e) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(Integer.toString(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),
							"Internal error. getUserMetaData. Error calling Azure service gathering the User info. User: "+userId+". Error: "+ e.getMessage())).build();
		}
		if ( aadResponseJsonNode == null) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", 
							"Internal error. getUserMetaData. Error calling Azure service gathering the User info of: "+userId)).build();
		}

		//extract the userName UserEmail and userMission to be return in the result Json object
		String userName = JSONUtils.getString(aadResponseJsonNode, "displayName", "");			
		String userEmail = JSONUtils.getString(aadResponseJsonNode, "mail", "");
		String userMission = JSONUtils.getString(aadResponseJsonNode, "department", "");
		
		//create the json response from these 3 keys
		String responseJson;
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode resultNode = mapper.createObjectNode();
			resultNode.put("name", userName);
			resultNode.put("email", userEmail);
			resultNode.put("mission", userMission);
			responseJson = mapper.writeValueAsString(resultNode);
		} catch (Exception e) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error.getUserSearch. Error mapping the Result info to String. Error: "+ e.getMessage())).build();
		}
									
		return Response.status(Status.OK).entity(responseJson).build();
	}
	
	/**
	 * Get the intersection of UserGroups from the session and Groups in the configuration
	 * @param httpSession
	 * @return a List with the intersection <List> of user's groupId and groupsId in the configuration 
	 */
	private static Object getUserGroupRoles(HttpSession httpSession) {
		if (!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("10801","Error retrieving a value from the session. Key:UserGroups. Message: The session does not exists")).build();
		}
		
    	Set<String> userGroupsSetFromSession = null;
		try {
    		List<String> userGroupsArrayFromSession = (List<String>) httpSession.getAttribute("UserGroups");
    		//convert the List into a hashset which blindly remove repeated values
    		userGroupsSetFromSession = new HashSet<String>(userGroupsArrayFromSession);
    	} catch (Exception ex) {
    		return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("10801","Error retrieving a value from the session. Key:UserGroups. Message: " + ex.getMessage())).build();
    	}
    	
    	//get the role ids of the configuration as a List sorted by partition
    	List<String> sortedRoleIdsListFromConfig = getSortedRoleIdsListFromConfig();			    	
    	if (sortedRoleIdsListFromConfig == null) {
    		return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Error in the Groups configuration file")).build();
    	}

    	try {
    		sortedRoleIdsListFromConfig.retainAll(userGroupsSetFromSession);
    	} catch (Exception e) {
    		return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Error doing the insertextion of UserGroups and ConfigRolesGroups. Message: " + e.getMessage())).build();
    	}
		
		return sortedRoleIdsListFromConfig;
	}
	
	
	
	/**
	 * @return List<String> with only the roles that are configured and that the user is member of
	 * @param List<String> groupList:the user's group list 
	 * @throws InternalException 
	 */
	public static List<String> getUserRolesIds(List<String> groupList) throws InternalException  {
    	Set<String> groupSet = null;
    	try {
			//convert the List into a HashSet which blindly removes repeated values
    		groupSet = new HashSet<String>(groupList);
		} catch (Exception ex) {
			throw new InternalException("getUserRolesIds. Error. User's group list is null. Message: " + ex.getMessage());
		}
    	
    	//get the role ids of the configuration as a List sorted by partition
    	List<String> sortedRoleIdsListFromConfig = getSortedRoleIdsListFromConfig();			    	
    	if (sortedRoleIdsListFromConfig == null) {
    		throw new InternalException("getUserRolesIds. Error. The Partitions configuration file is null");
    	}

    	try {
    		sortedRoleIdsListFromConfig.retainAll(groupSet);
    	} catch (Exception e) {
    		throw new InternalException("getUserRolesIds. Error doing the insertextion of UserGroups and ConfigRolesGroups. Message: " + e.getMessage());
    	}
		
		return sortedRoleIdsListFromConfig;
	}
	
	/**
	 * @return List<String> with only the profile manager ids that are configured and that the user is member of
	 * @param List<String> groupList:the user's group list 
	 * @throws InternalException 
	 */
	public static List<String> getUserProfileManagerIds(List<String> groupList) throws InternalException  {
    	Set<String> groupSet = null;
    	try {
			//convert the List into a HashSet which blindly removes repeated values
    		groupSet = new HashSet<String>(groupList);
		} catch (Exception ex) {
			throw new InternalException("getUserProfileManagerIds. Error. User's group list is null. Message: " + ex.getMessage());
		}
    	
    	//get the profile manager ids of the configuration as a sorted List
    	List<String> sortedProfileManagerIdsListFromConfig = getSortedProfileManagerIdListFromConfig();			    	
    	if (sortedProfileManagerIdsListFromConfig == null) {
    		throw new InternalException("getUserProfileManagerIds. Error. The Partitions configuration file is null");
    	}

    	try {
    		sortedProfileManagerIdsListFromConfig.retainAll(groupSet);
    	} catch (Exception e) {
    		throw new InternalException("getUserProfileManagerIds. Error doing the insertextion of UserGroups and ConfigRolesGroups. Message: " + e.getMessage());
    	}
		
		return sortedProfileManagerIdsListFromConfig;
	}
	
	
	private static List<RoleWithChildMembers> getMembersOfRoleList(HttpSession httpSession, List<String> sortedRoleIdsListIntersectedUserWithConfig, String filterField, String filterValue, Boolean pRefreshCache, Boolean pTransitive, Integer tokenType) throws InternalException, ProviderException {
		HashMap<String,Role> configRolesSet = null;
		if (GlobalConfigUMC.configWrapper == null || GlobalConfigUMC.configWrapper.getRoles() == null) {
			throw new InternalException("getMembersOfRoleList. Error in the Groups configuration file");
		} else {
			configRolesSet = GlobalConfigUMC.configWrapper.getRoles();
		}
			
		//insert the members in the Config set of roles 
		List<RoleWithChildMembers> sortedUserRolesFullsetList = new ArrayList<>();
		for(String roleId : sortedRoleIdsListIntersectedUserWithConfig) {
			//create the partitions with its associated children members list from AAD
			//get from Config the properties of the partition and place them in the new object partition
			Role roleInConfigObj = configRolesSet.get(roleId);
			if (roleInConfigObj != null) {
	    		RoleWithChildMembers userRoleFullset = new RoleWithChildMembers();
	    		userRoleFullset.setPartition(roleInConfigObj.getPartition());
	    		userRoleFullset.setParent(roleInConfigObj.getParent());
	    		userRoleFullset.setEmailfrom(roleInConfigObj.getEmailfrom());
	    		userRoleFullset.setProfilemanager(roleInConfigObj.getProfilemanager());
				//filter + sort the transitiveMembers list and put it in the object
	    		if (pTransitive) {
					List<Map<String,String>> transMembersList;
					try {
						transMembersList = getAADTransMembersFilteredAndSorted(httpSession,userRoleFullset.getParent(),filterField,filterValue,pRefreshCache,tokenType);
					} catch (ProviderException e) {
						throw new ProviderException("getMembersOfRoleList. Error managing the transitiveMembers of the Parent:"+ userRoleFullset.getParent() + " inside the config Role:" + roleId + ". Message: " + e.getMessage());
					}
					userRoleFullset.setChildMembers(transMembersList);
	    		}
				//add this object to the user's partitions list
				sortedUserRolesFullsetList.add(userRoleFullset);
			}
		}
		//ends the loop partitions selected for the connected user
		return sortedUserRolesFullsetList;
	}	
	
	/**
	 * Returns the List of transitive members that belongs to the groupId 
	 * filtered (like members that are users for example) and sorted by displayname. only returns the list
	 * @param httpSession
	 * @param groupId:
	 * @param filterField:
	 * @param filterValue:
	 * @throws ProviderException
	 * @throws InternalException 
	 */
	public static List<Map<String,String>> getAADTransMembersFilteredAndSorted(HttpSession httpSession, String groupId, String filterField, String filterValue, Boolean pRefreshCache, Integer tokenType) throws ProviderException, InternalException {
		return getAADTransMembersFilteredAndSorted(httpSession,groupId,filterField,filterValue,pRefreshCache,false,tokenType);
	}
		
	/**
	 * underlying private method that returns filtered and sorted lists with only id or id+other fields 
	 * 
	 * @param httpSession
	 * @param groupId
	 * @param filterField
	 * @param filterValue
	 * @param onlyReturnId
	 * @throws ProviderException
	 * @throws InternalException 
	 */
	private static List<Map<String,String>> getAADTransMembersFilteredAndSorted(HttpSession httpSession, String groupId, String filterField, String filterValue, Boolean pRefreshCache, Boolean onlyReturnId, Integer tokenType) throws ProviderException, InternalException {
		ArrayNode aadTransitiveMembersArrayNode =  AADGroups.getAzureGroupTransitiveMembers(httpSession, groupId, pRefreshCache, tokenType);
		//filter and sort the members with the user type
		return convertAndFilterAndSortAADResponseFromArrayNodetoList(aadTransitiveMembersArrayNode,filterField,filterValue, onlyReturnId);
	}
		
	/**
	 * convert the AAD members to a filtered list of maps sorted by displayName
	 * 
	 * @param arrayNode 
	 * @param filterField: the member's field used to filter the list of members to return
	 * @param filterValue: the value of the filterField to accept the member
	 * @throws InternalException 
	 */
	public static List<Map<String,String>> convertAndFilterAndSortAADResponseFromArrayNodetoList(ArrayNode arrayNode, String filterField, String filterValue) throws InternalException {
		return convertAndFilterAndSortAADResponseFromArrayNodetoList(arrayNode,filterField,filterValue,false);
	}
	

	/**
	 * 
	 * @param arrayNode
	 * @param filterField:
	 * @param filterValue:
	 * @param onlyReturnId:
	 * @throws InternalException 
	 */
	private static List<Map<String,String>> convertAndFilterAndSortAADResponseFromArrayNodetoList(ArrayNode arrayNode, String filterField, String filterValue, Boolean onlyReturnId) throws InternalException {
		
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try {
			Iterator<JsonNode> iterator = arrayNode.iterator();
			while(iterator.hasNext()){
				JsonNode node = iterator.next();
				if ((filterField != null) && (filterValue != null) && (node.has(filterField))) {
				    String filterFieldValue = node.path(filterField).asText();
					if (! filterValue.equals(filterFieldValue)) continue;
				}
				
				String id = node.get("id").asText();
				Map<String,String> map = new HashMap<>();
				map.put("id",id);
				if ( ! onlyReturnId) {
					String displayName = node.path("displayName").asText();
					String odatatype = node.path("@odata.type").asText();
					String department = node.path("department").asText();
					String mail = node.path("mail").asText();
					map.put("displayName",displayName);
					map.put("@odata.type",odatatype);
					map.put("department",department);
					map.put("mail",mail);
				}
				list.add(map);
				
			}
			//sort the list by key displayname
			if ( ! onlyReturnId) {
				list.sort( Comparator.comparing( m -> m.get("displayName")) );
			}
		} catch (Exception e) {
			LOGGER.error("convertAndFilterAndSortAADResponseFromArrayNodetoList. Error converting AAD response to Sorted List. Error: {}", e.getMessage());
			throw new InternalException("convertAndFilterAndSortAADResponseFromArrayNodetoList. Error converting and filtering the Azure response from ArrayNode to List. Message: " + e.getMessage());
		}
		
		return list;
	}
	
	private static HashSet<String> getRoleNamesSetFromConfig() {
		if (GlobalConfigUMC.configWrapper == null || GlobalConfigUMC.configWrapper.getRoles() == null) {
    		return null;
		} else {
			return new HashSet<>(GlobalConfigUMC.configWrapper.getRoles().keySet());
		}
	}	
	
    
    /**
     * @return the role ids of the configuration sorted by partition, or null if they are not available
     */
    private static List<String> getSortedRoleIdsListFromConfig() {
    	if (GlobalConfigUMC.configWrapper == null || GlobalConfigUMC.configWrapper.getRoles() == null) {
    		return null;
		} else {
			try {
				return GlobalConfigUMC.configWrapper.getRoles().entrySet().stream().sorted(Comparator.comparing(e -> e.getValue().getPartition())).map(Map.Entry::getKey).collect(Collectors.toList());
			} catch (Exception e) {
				LOGGER.error("getSortedRoleIdsListFromConfig. Error extracting and sorting the Roles from the configuration. Message: {}", e.getMessage());
				//does not rethrow
				return null;
			}
		}
	}

}
