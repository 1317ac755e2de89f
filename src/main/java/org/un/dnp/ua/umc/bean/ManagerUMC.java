/*
 * Serves the user, group and profile management endpoints. Each public Response method first
 * requires an existing servlet session and a request IP equal to the one stored in that session,
 * then validates its parameters. It then combines Azure calls (AADUsers, AADGroups), database
 * calls (DatabaseUMC) and the role configuration in GlobalConfigUMC.configWrapper, and answers
 * with a JSON body or a code/text error. Authorization rests on the role ids and profile-manager
 * ids held in the session: they are matched against configured roles, turned into partitions, and
 * for group operations widened to the transitive child groups of each partition's parent group.
 * Profile edits change database rows and mirror each change as Azure membership calls; failed
 * calls are kept as incomplete-assignment flags, incomplete-unassignment flags or pending actions.
 * No instance state exists, so everything shared lives in the HTTP session, the Azure lookup
 * caches and the database.
 */
package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeTextIdAndName;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.GenericAzureException;
import org.un.dnp.ua.common.exception.GenericException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.database.DatabaseUtils;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;
import org.un.dnp.ua.umc.dto.ConfigWrapper;
import org.un.dnp.ua.umc.dto.Role;
import org.un.dnp.ua.umc.dto.RoleWithChildMembers;

/**
 * All members are static and the class is used without instances. The only shared state it reads
 * is the HTTP session and GlobalConfigUMC.configWrapper. Each helper that reads the configuration
 * null-checks it and turns a null into a configuration error or a null result.
 */
public class ManagerUMC {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);
	/**
	 * Path segment placed between the configured Azure redirect URL and the base64URL-encoded
	 * target in generateLoginResponse. For a target T the callback becomes the redirect URL, then
	 * /redirect/, then the encoded T.
	 */
	private static final String REDIRECT_SUB_URL = "/redirect/";
	/**
	 * Name of the Azure member property that the two type values below are compared with. The
	 * member converter keeps a node when this property equals the chosen value, and also keeps any
	 * node that lacks the property.
	 */
	public static final String FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME = "@odata.type";
	/**
	 * Type value that selects group members. getMyAuthorizedGroupsMethod always passes it, so the
	 * child members attached to each authorized partition are groups and never users.
	 */
	public static final String FILTER_AAD_CHILDREN_BY_TYPE_GROUP_VALUE = "#microsoft.graph.group";
	/**
	 * Type value that selects user members. The direct-users and transitive-users endpoints pass
	 * it so that nested groups do not appear in their lists.
	 */
	public static final String FILTER_AAD_CHILDREN_BY_TYPE_USER_VALUE = "#microsoft.graph.user";
	/**
	 * Suffix that getMySCCounter compares against upper-cased partition names. A partition named
	 * "Ops-Global" becomes "OPS-GLOBAL", ends with this suffix and counts as global; "Ops-Globals"
	 * does not.
	 */
	public static final String GLOBAL_PARTITIONS_NAME_SUFFIX = "-GLOBAL";
	
	/**
	 * @param request -- pass a Http request to extract the session from it
	 * @return a json string response object with the AAD id of the logged user
	 */
	public static Response getMyData(HttpServletRequest request) {
		// getSession(false) returns null instead of creating a session, so this endpoint never
		// starts one. SessionManager.existsHttpSession then decides whether what came back is
		// usable.
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) 
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build();
				
		// The IP check runs after the session check because it compares against the IP stored in
		// the session. A request that carries a valid session cookie but comes from another
		// address is refused with 401 and code 10203.
		if (! SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203","The IP origin of the request does not match the IP stored in the session")).build();
		
		String userIdSession = SessionManager.getUserIdFromSession(httpSession);
		// A session without a user id is refused with the same 401 and code 10201 as a missing
		// session. A session that exists but was never filled with a user id therefore reads
		// nothing.
		if ( (userIdSession==null) || (userIdSession.trim().equals(""))) 
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201","No http session or the userId is not in the session properties")).build();
		
    	// The body is a one-key JSON object such as {"id":"<oid>"}. The value comes only from the
    	// session and no Azure call is made.
    	Map<String, String> map = new HashMap<>();
    	map.put("id",userIdSession);    	

    	String responseText = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			responseText= mapper.writeValueAsString(map);
		} catch (Exception e) {
			// Any serialization exception is answered with 503 and code 20001 instead of escaping
			// to the container. Every endpoint below ends with this same pattern.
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
			// pTransitive decides whether each returned role carries the Azure child groups of its
			// parent. pRefreshCache and tokenType pass unchanged to the Azure group lookup. Every
			// failure, including a session with no role-id key, becomes a 503 whose text is the
			// exception message.
			sortedUserRolesFullsetList = getMyAuthorizedGroupsMethod(httpSession,pRefreshCache,pTransitive, tokenType);
		} catch (Exception e) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. " + e.getMessage())).build();
		}
    	
		String mapStr = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The serialized list follows the order of the role ids read from the session, one
			// RoleWithChildMembers per configured role the user holds.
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
		// A null list means the session lacks the role-id key and is an error. An empty list is
		// valid and yields an empty result, because getMembersOfRoleList only iterates it.
		if (sortedRoleIdsListIntersectedUserWithConfig==null)
			throw new InternalException("getMyAuthorizedGroupsMethod. Error. The user's session or the userRoleIds key does not exist");
		
		try {
			// Children are always filtered to groups. Both InternalException and ProviderException
			// from the lookup are rewrapped as InternalException with this method's name as
			// prefix, so callers need one catch.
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
    		// pTransitive is forced to true because the filter below reads each partition's child
    		// members. With false, getMembersOfRoleList never calls setChildMembers and the id set
    		// could not be built.
    		sortedUserRolesFullsetList = getMyAuthorizedGroupsMethod(httpSession,pRefreshCache,true,tokenType);
		} catch (Exception e) {
			throw new InternalException("mergeWithMyAuthorizedGroups. " + e.getMessage());
		}

    	// A null input list yields null rather than an empty list. Callers that test one group
    	// treat null like a mismatch and refuse the request.
    	if ( (pListToMerge != null) && (sortedUserRolesFullsetList != null) ) {
        	// Any exception while the id set is built or the list is filtered is rewrapped as
        	// InternalException with a merge-specific message.
        	try {
        		//collect the ids of all the child members of the authorized partitions
        		Set<String> sortedUserRolesFullsetListOnlyIds = sortedUserRolesFullsetList.stream().flatMap(partition -> partition.getChildMembers().stream()).map(member -> member.get("id")).collect(Collectors.toSet());
        		
        		//also insert the parents
        		sortedUserRolesFullsetList.forEach(partition -> sortedUserRolesFullsetListOnlyIds.add(partition.getParent())) ;

        		// Matching uses "id" only, and the kept maps are the caller's own objects, so
        		// flags already set on them, such as direct, survive. Example: a partition with
        		// parent P and child groups G1 and G2 gives the set {G1, G2, P}; the input
        		// [{id:G2},{id:X},{id:P}] becomes [{id:G2},{id:P}].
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
			// A thrown exception and a null node both end in 503, but with different body codes.
			// The exception path uses the numeric 503 status as its code and includes the user id;
			// the null path uses 20001.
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
		// JSONUtils.getString is given an empty default for each field, so a user with no mail or
		// department still yields all three keys, with "" in the missing places.
		String userEmail = JSONUtils.getString(aadResponseJsonNode, "mail", "");
		String userMission = JSONUtils.getString(aadResponseJsonNode, "department", "");
		
		//create the json response from these 3 keys
		String responseJson;
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The Azure names are renamed for the client: displayName becomes name, mail becomes
			// email and department becomes mission. A result looks like {"name":"Ann
			// Lee","email":"","mission":"Ops"}.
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
		// The return type is Object because the method yields either the intersected List<String>
		// or a finished error Response. A caller must test which one it received before casting.
		if (!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("10801","Error retrieving a value from the session. Key:UserGroups. Message: The session does not exists")).build();
		}
		
    	Set<String> userGroupsSetFromSession = null;
		try {
    		// The attribute cast is unchecked. If "UserGroups" is missing, the HashSet constructor
    		// throws on null and the catch turns that into a 503 Response with code 10801. The set
    		// gives retainAll a hash lookup per configured id.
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
    		// retainAll keeps the configuration's partition order. With config ids [r1, r2, r3]
    		// sorted by partition and user groups {r3, r1, x}, the result is [r1, r3]. The list
    		// was freshly collected from a stream, so the configuration map is not changed.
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
			// A null groupList arrives here through the NullPointerException thrown by the HashSet
			// constructor, which is why the message speaks of a null list.
			throw new InternalException("getUserRolesIds. Error. User's group list is null. Message: " + ex.getMessage());
		}
    	
    	//get the role ids of the configuration as a List sorted by partition
    	List<String> sortedRoleIdsListFromConfig = getSortedRoleIdsListFromConfig();			    	
    	// Null from the configuration helper covers two cases: a missing configuration, and a
    	// partition name that made sorting throw. Both stop the caller with InternalException;
    	// refreshLoggedUserRolesInSession turns that into a 503.
    	if (sortedRoleIdsListFromConfig == null) {
    		throw new InternalException("getUserRolesIds. Error. The Partitions configuration file is null");
    	}

    	try {
    		// Repeated ids in groupList do not matter because membership is tested against the
    		// set. The result has at most one entry per configured role, since role ids are the
    		// keys of the roles map, and it keeps partition order.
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
    	// Despite the message, this branch is also reached when sorting by partition threw inside
    	// getSortedProfileManagerIdListFromConfig.
    	if (sortedProfileManagerIdsListFromConfig == null) {
    		throw new InternalException("getUserProfileManagerIds. Error. The Partitions configuration file is null");
    	}

    	try {
    		// Profile-manager ids are values of the roles, not keys. If roles A and B are both
    		// managed by M and the user is in M, the list is [M, M] and retainAll keeps both
    		// entries.
    		sortedProfileManagerIdsListFromConfig.retainAll(groupSet);
    	} catch (Exception e) {
    		throw new InternalException("getUserProfileManagerIds. Error doing the insertextion of UserGroups and ConfigRolesGroups. Message: " + e.getMessage());
    	}
		
		return sortedProfileManagerIdsListFromConfig;
	}
	
	
	private static List<RoleWithChildMembers> getMembersOfRoleList(HttpSession httpSession, List<String> sortedRoleIdsListIntersectedUserWithConfig, String filterField, String filterValue, Boolean pRefreshCache, Boolean pTransitive, Integer tokenType) throws InternalException, ProviderException {
		HashMap<String,Role> configRolesMap = null;
		// The roles map is read once before the loop. A missing configuration or roles map fails
		// the whole call instead of returning an empty list.
		if (GlobalConfigUMC.configWrapper == null || GlobalConfigUMC.configWrapper.getRoles() == null) {
			throw new InternalException("getMembersOfRoleList. Error in the Groups configuration file");
		} else {
			configRolesMap = GlobalConfigUMC.configWrapper.getRoles();
		}
			
		//insert the members in the Config set of roles 
		List<RoleWithChildMembers> sortedUserRolesFullsetList = new ArrayList<>();
		// The loop follows the order of the incoming ids, so the output order matches the
		// session's role order. Ids that are not keys of the roles map are skipped without error.
		for(String roleId : sortedRoleIdsListIntersectedUserWithConfig) {
			//create the partitions with its associated children members list from AAD
			//get from Config the properties of the partition and place them in the new object partition
			Role roleInConfigObj = configRolesMap.get(roleId);
			if (roleInConfigObj != null) {
	    		// Only partition, parent, emailfrom and profilemanager are copied from the
	    		// configured Role. The child list is set only when pTransitive is true.
	    		RoleWithChildMembers userRoleFullset = new RoleWithChildMembers();
	    		userRoleFullset.setPartition(roleInConfigObj.getPartition());
	    		userRoleFullset.setParent(roleInConfigObj.getParent());
	    		userRoleFullset.setEmailfrom(roleInConfigObj.getEmailfrom());
	    		userRoleFullset.setProfilemanager(roleInConfigObj.getProfilemanager());
				//filter + sort the transitiveMembers list and put it in the object
	    		if (pTransitive) {
					List<Map<String,String>> transMembersList;
					try {
						// The partition's parent group is the one expanded: its transitive members
						// from Azure, filtered by filterField and filterValue and sorted by
						// displayName, become the child list, with full fields per member.
						transMembersList = getAADTransMembersFilteredAndSorted(httpSession,userRoleFullset.getParent(),filterField,filterValue,pRefreshCache,tokenType);
					} catch (ProviderException e) {
						// Only ProviderException is rewrapped here, with the parent and role ids
						// added for context. An InternalException from the conversion step
						// propagates unchanged through the throws clause.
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
		// Passes onlyReturnId=false, so each map carries id, displayName, @odata.type, department
		// and mail, and the list is sorted by displayName.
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
		// pRefreshCache and tokenType go straight to AADGroups.getAzureGroupTransitiveMembers.
		// This layer only converts and filters the returned array.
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
		// Passes onlyReturnId=false, so callers of the public three-argument form always get
		// five-field maps sorted by displayName.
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
			// A null arrayNode makes iterator() throw NullPointerException. The catch below logs
			// it and turns it into InternalException.
			Iterator<JsonNode> iterator = arrayNode.iterator();
			while(iterator.hasNext()){
				JsonNode node = iterator.next();
				// The filter applies only to nodes that carry filterField. With field @odata.type
				// and value #microsoft.graph.group, a user node is skipped, a group node is kept,
				// and a node without @odata.type is kept. With empty field and value strings, only
				// a node that has a property with an empty name is compared.
				if ((filterField != null) && (filterValue != null) && (node.has(filterField))) {
				    String filterFieldValue = node.path(filterField).asText();
					// The comparison is exact and case-sensitive on the node's text form.
					if (! filterValue.equals(filterFieldValue)) continue;
				}
				
				// The id is read with get rather than path. A node without an id makes asText
				// throw, which aborts the whole conversion instead of producing a map with an
				// empty id.
				String id = node.get("id").asText();
				Map<String,String> map = new HashMap<>();
				map.put("id",id);
				// With onlyReturnId true the map holds only id. That id-only form is what the
				// partition code stores under transGroups and compares with configured parents.
				if ( ! onlyReturnId) {
					// path(...).asText() yields "" for an absent field. Every map therefore has
					// all five keys, and the sort below never meets a null displayName.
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
				// Sorting uses plain String order, which is case-sensitive, so "alice" sorts after
				// "Zed" because lowercase letters follow uppercase. Id-only lists keep the order
				// of the Azure array.
				list.sort( Comparator.comparing( m -> m.get("displayName")) );
			}
		} catch (Exception e) {
			// The error is logged here and rethrown, so the log keeps the original message while
			// callers receive the wrapped InternalException.
			LOGGER.error("convertAndFilterAndSortAADResponseFromArrayNodetoList. Error converting AAD response to Sorted List. Error: {}", e.getMessage());
			throw new InternalException("convertAndFilterAndSortAADResponseFromArrayNodetoList. Error converting and filtering the Azure response from ArrayNode to List. Message: " + e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * Returns the configured role ids copied into a new HashSet, so changing the result does not
	 * touch the configuration. Null means the configuration or its roles map is absent.
	 */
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
    	// Returns null instead of throwing when the configuration is missing. Each caller turns
    	// that null into its own error.
    	if (GlobalConfigUMC.configWrapper == null || GlobalConfigUMC.configWrapper.getRoles() == null) {
    		return null;
		} else {
			try {
				// Role ids are ordered by their Role's partition name, not by the id. Example:
				// roles {r1: partition "B", r2: partition "A"} give [r2, r1]. The result is a new
				// list, so callers may retain or remove entries freely.
				return GlobalConfigUMC.configWrapper.getRoles().entrySet().stream().sorted(Comparator.comparing(e -> e.getValue().getPartition())).map(Map.Entry::getKey).collect(Collectors.toList());
			} catch (Exception e) {
				// A role with a null partition makes the comparator throw. That is logged and
				// reported as null, which callers treat as a broken configuration.
				LOGGER.error("getSortedRoleIdsListFromConfig. Error extracting and sorting the Roles from the configuration. Message: {}", e.getMessage());
				//does not rethrow
				return null;
			}
		}
	}


	private static List<String> getSortedProfileManagerIdListFromConfig() {
		// idList stays null when the configuration or its roles map is missing, so that path
		// returns null, like getSortedRoleIdsListFromConfig.
		List<String> idList = null;
		if ((GlobalConfigUMC.configWrapper != null) && (GlobalConfigUMC.configWrapper.getRoles() != null)) {
			try {
				// Each role contributes its profilemanager value in partition-name order. Roles
				// sharing a manager add duplicates, and roles without one add a null entry.
				idList = GlobalConfigUMC.configWrapper.getRoles().values().stream()
						.sorted(Comparator.comparing(Role::getPartition)).map(role -> role.getProfilemanager())
						.collect(Collectors.toList());
			} catch (Exception e) {
				// Sorting failures are logged and reported as null, never thrown.
				LOGGER.error(
						"getSortedProfileManagersFromConfig. Error extracting and sorting the Profile Managers from the configuration. Message: {}",
						e.getMessage());
				return null;
			}
		}
		return idList;
	}

	public static Response getGroupDirectUsersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
		// Direct users: no transitive expansion, and members are filtered to the user type. Every
		// returned member is marked direct "Direct".
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, false, tokenType, FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME, FILTER_AAD_CHILDREN_BY_TYPE_USER_VALUE);
	}

	public static Response getGroupDirectGroupsPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
		// Direct groups: the same path as direct users, with the group type filter, so only nested
		// groups of the requested group are listed.
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, false, tokenType, FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME, FILTER_AAD_CHILDREN_BY_TYPE_GROUP_VALUE);
	}

	public static Response getGroupAllTransMembersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Boolean pTransitive, Integer tokenType) {
		// No type filter: users and groups both come back, direct or transitive depending on
		// pTransitive.
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, pTransitive, tokenType, null, null);
	}

	public static Response getGroupAllTransUsersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
		// Transitive users: each user carries direct "Direct" when also a direct member of the
		// group, and "Transitive" when reached only through nested groups.
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, true, tokenType, FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME, FILTER_AAD_CHILDREN_BY_TYPE_USER_VALUE);
	}

	public static Response getGroupAllTransMembersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache,
			Boolean pTransitive, Integer tokenType, String pFilterField, String pFilterValue) {
		HttpSession httpSession = request.getSession(false);

		// Check if the session exists
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON("10201",
							"There is no established session with the platform"))
					.build();

		// Check that the IP matches
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(
					"10203", "The IP origin of the request does not match the IP stored in the session")).build();

		// Check if pGroupId is blank
		if (pGroupId == null || pGroupId.trim().equals(""))
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON("10103", "Error. gId parameter cannot be blank")).build();
		
		// Only allow the group if it is one of the authorized groups
		List<Map<String, String>> temporaryList = new ArrayList<Map<String, String>>();
		Map<String, String> temporaryMap = new HashMap<String, String>();
		// The requested group is wrapped as a one-element id list so the shared authorization
		// filter can be reused. Authorization passes only when exactly that one map survives the
		// filter.
		temporaryMap.put("id", pGroupId);
		temporaryList.add(temporaryMap);
		try {
			// pRefreshCache is passed as false, so the caller's refresh request applies only to
			// the member lookups below and not to the authorization tree.
			List<Map<String, String>> mergedResultList = mergeWithMyAuthorizedGroups(temporaryList, httpSession, false, tokenType);
			// A null result and an empty result both give 403, with the group id echoed in the
			// message. An exception from the check gives 503.
			if (mergedResultList == null|| mergedResultList.size() != 1) {
				return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(
						String.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"The selected group is not an authorized group. " + "GroupId: " + pGroupId)).build();
			}
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserAllTransGroupsPartitioned. " + e.getMessage())).build();
		}		

		List<Map<String, String>> allDirectMembersList;
		try {
			// Direct members are fetched in both modes, because transitive mode needs them to
			// decide each member's flag.
			allDirectMembersList = getAADDirectMembersFilteredAndSorted(httpSession, pGroupId, pFilterField, pFilterValue, pRefreshCache, tokenType);
			// In direct mode every member is marked "Direct", since all of them come from the
			// direct-members call.
			if (pTransitive == false) addDirectFlagToDirectValueToMembers(allDirectMembersList);
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getGroupAllTransMembers-getAADDirectMembersFilteredAndSorted." + " Error: "
							+ e.getMessage())).build();
		}
		
		List<Map<String, String>> allMembersList = allDirectMembersList;
		if (pTransitive) {
			List<Map<String, String>> allTransMembersList;
			try {
				// Transitive members come from a separate Azure call with the same filter, so the
				// flag comparison sets users against users and groups against groups.
				allTransMembersList = getAADTransMembersFilteredAndSorted(httpSession, pGroupId, pFilterField, pFilterValue, pRefreshCache, tokenType);
			} catch (ProviderException | InternalException e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
						"20001", "Internal error." + "getGroupAllTransMembers-getAADTransMembersFilteredAndSorted."
								+ " Error: " + e.getMessage())).build();
			}
			// Example: direct [A, B] and transitive [A, B, C] give A and B "Direct" and C
			// "Transitive". The transitive list, sorted by displayName, is what gets returned.
			addDirectFlagToMembers(allTransMembersList, allDirectMembersList);
			allMembersList = allTransMembersList;
		}

		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(allMembersList);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getGroupAllTransMembers." + " Error mapping the Result info to String."
							+ " Error: " + e.getMessage()))
					.build();
		}

		return Response.status(Response.Status.OK).entity(mapStr).build();

	}

	
	
	public static Response getGroupProfilesWithUsers(HttpServletRequest request, String gId) {
		HttpSession httpSession = request.getSession(false);

		// Check if the session exists
		if (!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(
							String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build();
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			// Check that the IP matches
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(
							String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		
		// Only null is refused here. A blank id then fails the authorization filter below and gets
		// 403.
		if (gId == null) return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(
				String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),
				"'gId' parameter cannot be blank")
		).build();

		// Only allow the group if it is one of the authorized groups
		try {
			// List.of and Map.of build unmodifiable collections. The ArrayList copy makes the
			// outer list mutable, and the filter only reads the map. tokenType is fixed at 1 for
			// this endpoint.
			List<Map<String, String>> mergedResultList = mergeWithMyAuthorizedGroups(new ArrayList<>(List.of(Map.of("id", gId))), httpSession, false, 1);
			if (mergedResultList == null || mergedResultList.size() != 1) {
				return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(
						String.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
						"The selected group is not an authorized group. " + "GroupId: " + gId)).build();
			}
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getGroupProfilesWithUsers. " + e.getMessage())).build();
		}

		// Get All Profile - Users related data	
		List<Map<String,Object>> groupProfilesUsersList = null;
		try {
			// The rows come back flat and carry a p_id key together with the pu_user_id,
			// pu_user_name and pu_user_email keys that the nesting step below names.
			groupProfilesUsersList = DatabaseUMC.getGroupProfilesWithUsersData(gId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001",
							"Internal error. Database error. Message: "+e.getMessage()))
					.build();
		}
		
		// Group and nest users inside Profiles
		Set<String> detailKeys = new HashSet<String>(Arrays.asList("pu_user_id", "pu_user_name", "pu_user_email"));
		// DatabaseUtils.from_1toN_to_nestedObjects receives p_id as the grouping key, the three
		// pu_user_ keys as detail keys and "users" as the nested name. Its result, not the flat
		// rows, is serialized.
		List<Map<String, Object>> userProfilesGroupsNested = DatabaseUtils.from_1toN_to_nestedObjects(groupProfilesUsersList, "p_id", detailKeys, "users");

		
		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(userProfilesGroupsNested);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(
					CodeTextResponse.convertToJSON("20001", "Internal error.allProfiles."
							+ " Error mapping the Result info to String." + " Error: " + e.getMessage()))
					.build();
		}
		 
		return Response.status(Response.Status.OK).entity(mapStr).build();
	}


	public static List<Map<String, String>> getAADDirectMembersFilteredAndSorted(HttpSession httpSession,
			String groupId, String filterField, String filterValue, Boolean pRefreshCache, Integer tokenType)
			throws ProviderException, InternalException {
		
		// Get data
		ArrayNode aadDirectMembersArrayNode = AADGroups.getAzureGroupDirectMembers(httpSession, groupId, pRefreshCache, tokenType);
		// Uses the public four-argument converter, so direct member maps always carry five fields
		// sorted by displayName, the same shape as the transitive list they are compared with.
		List<Map<String, String>> aadDirectMembersFilteredAndSortedList = convertAndFilterAndSortAADResponseFromArrayNodetoList(aadDirectMembersArrayNode, filterField, filterValue);

		return aadDirectMembersFilteredAndSortedList;
	}

	
	
	
	/**
	 * Adds a direct flag to every transitive member, looking each member's id up in the ids of the
	 * direct list; the maps are changed in place and nothing is returned.
	 */
	private static void addDirectFlagToMembers(List<Map<String, String>> allTransMemberList, List<Map<String, String>> allDirectMemberList) {
		// Add the "direct" attribute to all transitive members 
		// that are also present as a Direct membember of the group.
		Set<String> allDirectMemberSetIds = new HashSet<String>();
		// The direct ids go into a set first, so flagging costs one hash lookup per transitive
		// member instead of a scan of the direct list each time.
		for(Map<String, String> directMember: allDirectMemberList) {
			allDirectMemberSetIds.add(directMember.get("id"));
		}
		
		for(Map<String, String> transMember: allTransMemberList) {
			if (allDirectMemberSetIds.contains(transMember.get("id"))) {
				// Every transitive member ends with a direct key, either "Direct" or "Transitive".
				// Members with a null id count as direct only if some direct member also has a
				// null id.
				transMember.put("direct", "Direct");
			} else {
				transMember.put("direct", "Transitive");
			}	
		}
	}

	/**
	 * Sets direct to "Direct" on every map of the list in place, for lists whose items are direct
	 * by construction, such as owners or owned groups.
	 */
	private static void addDirectFlagToDirectValueToMembers(List<Map<String, String>> allDirectMemberList) {
		// Add the "direct" attribute (with value Direct) to all members that are passed 
		for(Map<String, String> directMember: allDirectMemberList) {
			// Any earlier direct value is overwritten.
			directMember.put("direct", "Direct");
		}
	}
	
		
	public static Response getUserAllTransGroupsPartitioned(HttpServletRequest request, String pUserId, Boolean pRefreshCache, Integer tokenType) {
		HttpSession httpSession = request.getSession(false);
		
		// Check if the session exists
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(
							CodeTextResponse.convertToJSON("10201", "There is no established session with the platform"))
					.build();
		
		// Check that the IP matches
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse
					.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session"))
					.build();

		// Check if pUserId is blank
		if (pUserId == null || pUserId.trim().equals(""))
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON("10103", "Error. userId parameter cannot be blank")).build();

		List<Map<String, String>> allTransGroupsList;
		try {
			// Two Azure calls follow: first the user's transitive groups with their data, then the
			// user's direct groups. Both go through the member converter with empty filter
			// strings.
			allTransGroupsList = getAADUserTransGroupsWithDataSorted(httpSession,
							pUserId, pRefreshCache, tokenType);
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserAllTransGroupsPartitioned-getUserAllTransGroupsPartitionedFilteredAndSorted."
							+ " Error: " + e.getMessage())).build();
		}

		List<Map<String, String>> allDirectGroupsList;
		try {
			allDirectGroupsList = getAADUserDirectGroupsSorted(httpSession, pUserId, pRefreshCache, tokenType);
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserAllTransGroupsPartitioned-getAADUserDirectGroupsSorted." 
							+ " Error: " + e.getMessage())).build();
		}
		// Flags are set before the authorization filter, so the kept maps already carry direct.
		// Example: a user directly in G1, and in G2 only through G1, gives G1 "Direct" and G2
		// "Transitive".
		addDirectFlagToMembers(allTransGroupsList, allDirectGroupsList);


		List<Map<String, String>> mergedResultList;
		try {
			// Only groups inside the logged user's authorized partitions remain, meaning their
			// parents and transitive child groups. The caller's pRefreshCache is not applied to
			// this check.
			mergedResultList = mergeWithMyAuthorizedGroups(allTransGroupsList, httpSession, false, tokenType);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserAllTransGroupsPartitioned. " + e.getMessage())).build();
		}

		// Serialize the user groups to JSON
		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(mergedResultList);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(
					CodeTextResponse.convertToJSON("20001", "Internal error." + "getUserAllTransGroupsPartitioned."
							+ " Error mapping the Result info to String." + " Error: " + e.getMessage()))
					.build();
		}

		return Response.status(Response.Status.OK).entity(mapStr).build();

	}
	
	
	
	
	private static List<Map<String, String>> getAADUserDirectGroupsSorted(HttpSession httpSession, 
			String pUserId, Boolean pRefreshCache, Integer tokenType) 
					throws ProviderException, InternalException {
	
		ArrayNode responseArrayNode = AADUsers.getAzureUserDirectGroups(httpSession, pUserId, pRefreshCache, tokenType);
		// Empty strings as filter field and value mean a node is compared only if it has a
		// property with an empty name. Groups otherwise come back with full fields, sorted by
		// displayName.
		List<Map<String, String>> allDirectGroupsSortedList = ManagerUMC.convertAndFilterAndSortAADResponseFromArrayNodetoList(responseArrayNode, "", "");
		
		return allDirectGroupsSortedList;
	}

	
	
	private static List<Map<String, String>> getAADUserTransGroupsWithDataSorted (HttpSession httpSession, 
			String pUserId, Boolean pRefreshCache, Integer tokenType) 
					throws ProviderException, InternalException {
	
		ArrayNode responseArrayNode = AADUsers.getAzureUserTransGroupsWithData(httpSession, pUserId, pRefreshCache, tokenType);
		// The same conversion as the direct helper. These maps get their direct flag later, in
		// getUserAllTransGroupsPartitioned.
		List<Map<String, String>> allTransGroupsSortedList = ManagerUMC.convertAndFilterAndSortAADResponseFromArrayNodetoList(responseArrayNode, "", "");
		
		return allTransGroupsSortedList;
	}

	
	
	
	public static Response getUserDirectGroupsMemberPartitioned(HttpServletRequest request, String pUserId, Boolean pRefreshCache, Integer tokenType) {
		// matchPartitions defaults to true, so the four-argument form always restricts the result
		// to the logged user's authorized groups.
		return ManagerUMC.getUserDirectGroupsMemberPartitioned(request, pUserId, pRefreshCache,tokenType,true);
	}

	
	public static Response getUserDirectGroupsMemberPartitioned(HttpServletRequest request, String pUserId, Boolean pRefreshCache, Integer tokenType, Boolean matchPartitions) {
		HttpSession httpSession = request.getSession(false);
		
		// Check if the session exists
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(
							CodeTextResponse.convertToJSON("10201", "There is no established session with the platform"))
					.build();
		
		// Check that the IP matches
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse
					.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session"))
					.build();

		// Check if pUserId is blank
		if (pUserId == null || pUserId.trim().equals(""))
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON("10103", "Error. userId parameter cannot be blank")).build();

		List<Map<String, String>> allDirectGroupsMembersList;
		try {
			allDirectGroupsMembersList = ManagerUMC.getAADUserDirectGroupsSorted(httpSession, pUserId, pRefreshCache, tokenType);
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserDirectGroupsMemberPartitioned-getAADUserDirectGroupsSorted." 
							+ " Error: " + e.getMessage())).build();
		}

		List<Map<String, String>> mergedResultList = new ArrayList<Map<String, String>>();
		// With matchPartitions false the authorization filter is skipped. mergedResultList then
		// stays an empty list that is never serialized, and the raw sorted direct groups are
		// returned instead.
		if (matchPartitions) {
			try {
				mergedResultList = mergeWithMyAuthorizedGroups(allDirectGroupsMembersList, httpSession, false, tokenType);
			} catch (Exception e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
						"Internal error." + "getUserDirectGroupsMemberPartitioned. " + e.getMessage())).build();
			}
		}

		// Serialize the user groups to JSON
		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			if (matchPartitions) {
				mapStr = mapper.writeValueAsString(mergedResultList);
			}
			else {
				mapStr = mapper.writeValueAsString(allDirectGroupsMembersList);
			}
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(
					CodeTextResponse.convertToJSON("20001", "Internal error." + "getUserDirectGroupsMemberPartitioned."
							+ " Error mapping the Result info to String." + " Error: " + e.getMessage()))
					.build();
		}

		return Response.status(Response.Status.OK).entity(mapStr).build();

	}

	
	public static Response getUserDirectGroupsOwnerPartitioned(HttpServletRequest request, String pUserId, Boolean pRefreshCache, Integer tokenType) {
		HttpSession httpSession = request.getSession(false);
		
		// Check if the session exists
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(
							CodeTextResponse.convertToJSON("10201", "There is no established session with the platform"))
					.build();
		
		// Check that the IP matches
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession))
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse
					.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session"))
					.build();

		// Check if pUserId is blank
		if (pUserId == null || pUserId.trim().equals(""))
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CodeTextResponse.convertToJSON("10103", "Error. userId parameter cannot be blank")).build();

		List<Map<String, String>> allDirectGroupsOwnedList;
		try {
			// The owned-groups list comes ready-made as maps from AADUsers, so no conversion or
			// sort happens here. Only ProviderException is caught from this call.
			allDirectGroupsOwnedList = AADUsers.getAzureUserOwnedGroupsList(httpSession, pUserId, pRefreshCache, tokenType);
		} catch (ProviderException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserDirectGroupsOwnerPartitioned-getAzureUserOwnedGroupsList." 
							+ " Error: " + e.getMessage())).build();
		}

		List<Map<String, String>> mergedResultList;
		try {
			// Owned groups outside the logged user's authorized partitions are dropped. Unlike
			// getUserOwnedGroups, no direct flag is added here.
			mergedResultList = mergeWithMyAuthorizedGroups(allDirectGroupsOwnedList, httpSession, false, tokenType);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserDirectGroupsOwnerPartitioned. " + e.getMessage())).build();
		}

		// Serialize the user groups to JSON
		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(mergedResultList);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(
					CodeTextResponse.convertToJSON("20001", "Internal error." + "getUserDirectGroupsOwnerPartitioned."
							+ " Error mapping the Result info to String." + " Error: " + e.getMessage()))
					.build();
		}

		return Response.status(Response.Status.OK).entity(mapStr).build();

	}
	

	// Marks each group with "userLoggedOwner" = "true" when its id is in the list of groups owned by the logged user, "false" otherwise
	private static void addUserLoggedOwnerFlagToGroups(List<Map<String, String>> pGroupList, List<Map<String, String>> pLoggedOwnerList) {
		// Owned ids are collected into a set, then each group is flagged with one lookup. Example:
		// owned [G2] and groups [G1, G2] give G1 "false" and G2 "true".
		Set<String> aLoggedOwnerIds = new HashSet<>();
		for (Map<String, String> aOwnedGroup : pLoggedOwnerList) {
			aLoggedOwnerIds.add(aOwnedGroup.get("id"));
		}
		for (Map<String, String> aGroup : pGroupList) {
			if (aLoggedOwnerIds.contains(aGroup.get("id"))) {
				aGroup.put("userLoggedOwner", "true");
				continue;
			}
			aGroup.put("userLoggedOwner", "false");
		}
	}

	/**
	 *  Generates the search of users in Azure, through the use of the parameter pSearchText
	 *   -> if pSearchText is empty or null returns BAD_REQUEST
	 * 	 -> table error codes: 10103
	 * @param pRequest
	 * @param pSearchText
	 * @return
	 */
	public static Response getUserSearch(HttpServletRequest pRequest, String pSearchText, Boolean pRefreshCache, Integer pTokenType) {
		HttpSession aHTTPSession = pRequest.getSession(false);	
		if (!SessionManager.existsHttpSession(aHTTPSession)) {
			 return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
		}		
		
		if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, aHTTPSession)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
		}
		// Blank means null or whitespace only. A non-blank search text is passed on as given,
		// untrimmed.
		if ((pSearchText==null)||(pSearchText.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON("10103","getUserSearch. Error. searchText parameter cannot be blank")).build();			
		}
		List<Map<String, String>> userSearchResultList = null;
		try {
			// Both checked exceptions of the search become 503 with code 20001. The converted list
			// is serialized as is.
			userSearchResultList = getAADUserSearchList(aHTTPSession, pSearchText, pTokenType);	
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error."+"getUserSearch-getAADUserSearchList. Error: "+ e.getMessage())).build();
		}
		String mapStr;
		try {
		  	ObjectMapper mapper = new ObjectMapper();
		  	mapStr = mapper.writeValueAsString(userSearchResultList);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error."+"getUserSearch. Error mapping the Result info to String. Error: "+ e.getMessage())).build();
		}
		return Response.status(Response.Status.OK).entity(mapStr).build();
	} 
	
	//get the search results from the AAD Endpoint
	private static List<Map<String, String>>  getAADUserSearchList(HttpSession pHttpSession, String pSearchText, Integer pTokenType) throws ProviderException, InternalException {		
		// The API call
		ArrayNode aadUserSearchsArrayNode=AADUsers.getAzureUserSearchFromEndpoint(pHttpSession, pSearchText, pTokenType);
		// Converting the result from ArrayNode to a List and returning
		return ManagerUMC.convertUserSearchAADResponseFromArrayNodetoList(aadUserSearchsArrayNode);
	}
	
	private static List<Map<String, String>> convertUserSearchAADResponseFromArrayNodetoList(ArrayNode pArrayNode) {
	    List<Map<String, String>> aList = new ArrayList<>();

	   	// Unlike the member converter, there is no type filter and no sort, so the result keeps
	   	// the order of the Azure response.
	   	for (JsonNode node : pArrayNode) {
	           Map<String, String> aMap = new HashMap<>();				            
	           aMap.put("id", node.path("id").asText());
	           aMap.put("displayName",  node.path("displayName").asText());
	           // id, displayName and department default to "" when absent, but mail is stored as
	           // null when the key is missing. The JSON then shows mail as null instead of an
	           // empty string.
	           aMap.put("mail",  node.get("mail") != null ? node.get("mail").asText() :  null);
	           aMap.put("department",  node.path("department").asText());
	           
	           aList.add(aMap);
	           
	       }	
	   	
	    return aList;
	}
	
	
	/**
	 *  Using the parameter pEmail, generates the search of their information in Azure
	 *   -> if pEmail is empty or null returns BAD_REQUEST
	 * 	 -> table error codes: 10103
	 * @param pRequest
	 * @param pEmail
	 * @return
	 */
	public static Response getAADUserDataFromEmail(HttpServletRequest pRequest, String pEmail, Integer pTokenType) {
		HttpSession aHTTPSession = pRequest.getSession(false);	
		if (!SessionManager.existsHttpSession(aHTTPSession)) {
			 return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
		}		
		
		if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, aHTTPSession)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
		}
		
		if ((pEmail==null)||(pEmail.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON("10103","getUserDataFromEmail. Error. User email parameter cannot be blank")).build();			
		}
		// Format validation comes after the blank check, so whitespace-only input gets the blank
		// message rather than the format one.
		if(!GenericUtils.isValidEmail(pEmail)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON("10103","getUserDataFromEmail. Error. User email parameter format is invalid")).build();			
		}

		Map<String, String> userDataResultMap = null;
		try {
			// NotFoundException from the first lookup triggers a second lookup through
			// getAzureUserDataFromEmailAlternative. Any other exception from the first lookup is
			// answered with 503.
			userDataResultMap = AADUsers.getAzureUserDataFromEmail(aHTTPSession, pEmail, pTokenType);			
		} catch (NotFoundException e) {
			// Si el usuario no se encontró, intentar con una API alternativa
			try {
				userDataResultMap = AADUsers.getAzureUserDataFromEmailAlternative(aHTTPSession, pEmail, pTokenType);			
				// A fallback result without a usable id is replaced by an empty map, so an address
				// found by neither lookup yields 200 with body {}.
				if ((userDataResultMap == null)||(userDataResultMap.get("id") == null) || ("".equals(userDataResultMap.get("id").trim())) ) {
					userDataResultMap = new HashMap<String, String>();
				}
			} catch (Exception e2) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error."+"getAADUserDataFromEmail-getAzureUserDataFromEmailAlternative. Error: "+ e2.getMessage())).build();
			}
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error."+"getAADUserDataFromEmail-getAzureUserDataFromEmail. Error: "+ e.getMessage())).build();
		}
		String mapStr;
		try {
		  	ObjectMapper mapper = new ObjectMapper();
		  	mapStr = mapper.writeValueAsString(userDataResultMap);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error."+"getUserSearch. Error mapping the Result info to String. Error: "+ e.getMessage())).build();
		}
		
		return Response.status(Response.Status.OK).entity(mapStr).build();
	}

	/**
	 * Extracts a readable message from an Azure error body so it can be shown in a code/text
	 * response.
	 */
	private static String getErrorMessage(String json) {
		try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Text that is not JSON makes readTree throw, and the catch returns the fallback
            // without a trailing period.
            JsonNode rootNode = objectMapper.readTree(json);
            
            // path() never throws on missing nodes, so a JSON body without error.message returns
            // the fallback with a period. Example: {"error":{"message":"Gone"}} gives "Gone".
            return rootNode.path("error")
            		.path("message")
            		.asText("Error message not found in Azure response.");
        } catch (Exception e1) {
        	return "Error message not found in Azure response";
        }
	}
	
	/**
	 * Adds the member UId to the group GId. 
	 * @param pRequest
	 * @param userOID
	 * @param groupOID
	 * @return
	 */
	public static Response addUsertoGroupAsMember(HttpServletRequest pRequest, String userOID, String groupOID) {
		HttpSession aHTTPSession = pRequest.getSession(false);
		
		// Validates user workspace session		
		if (!SessionManager.existsHttpSession(aHTTPSession)) {
			 return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
		}	
		
		
		if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, aHTTPSession)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
		}
		
		// Validates the parameters
		if ((userOID==null)||(userOID.trim().equals(""))) {
			// Parameter checks come after the session checks, so an anonymous caller with bad
			// parameters still gets 401 first.
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"uId parameter cannot be blank")).build();			
		}
		if ((groupOID==null)||(groupOID.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"gId parameter cannot be blank")).build();			
		}
		
		// Calls the API
		GenericHTTPReturn AADResponse = null;
		try {
			// No group authorization is applied in this method. doAddUserToGroup runs the
			// authorization filter before calling it.
			AADResponse = AADUsers.addUsertoGroupAsMemberFromEndpoint(aHTTPSession, userOID, groupOID);
		} catch (AuthException e1) {
			// AuthException must be caught before the general Exception, which would otherwise
			// take it. Token failures thus get their own fixed message, while all other errors
			// pass their message through.
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Error gathering the Azure token of the user")).build();
		} catch (Exception e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), e1.getMessage())).build();
		}
		if (AADResponse == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Error calling Azure service")).build();
		}
		
		// Verifies the API result was correct (200 OK or 204 No Content)
		if ((AADResponse.getHttpCode() != HttpURLConnection.HTTP_OK)&&(AADResponse.getHttpCode() != HttpURLConnection.HTTP_NO_CONTENT)) {
			// Azure's status goes into the body code while the HTTP status stays 503. For example,
			// an Azure 403 yields status 503 with code "403" and Azure's error.message as text. On
			// 200 or 204 the success body echoes that code with text Done.
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(AADResponse.getHttpCode()),ManagerUMC.getErrorMessage(AADResponse.getContent()))).build();
		} 
		
		// The process ends
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON(String.valueOf(AADResponse.getHttpCode()), "Done")).build();
	}
	
	/**
	 * Adds the user UId to the group GId as owner.
	 * @param pRequest
	 * @param userOID
	 * @param groupOID
	 * @return
	 */
	public static Response addUsertoGroupAsOwner(HttpServletRequest pRequest, String userOID, String groupOID) {
		HttpSession aHTTPSession = pRequest.getSession(false);
		
				// Validates user workspace session		
				if (!SessionManager.existsHttpSession(aHTTPSession)) {
					 return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
				}	
				
				
				if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, aHTTPSession)) {
					return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
				}
				// Validates the parameters
				if ((userOID==null)||(userOID.trim().equals(""))) {
					return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"uId parameter cannot be blank")).build();			
				}
				if ((groupOID==null)||(groupOID.trim().equals(""))) {
					return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"gId parameter cannot be blank")).build();			
				}		
		// Calls the API
		GenericHTTPReturn AADResponse = null;
		try {
			// The same flow as adding a member, through the owner endpoint. The owner is added
			// without any check against profiles or partitions in this method.
			AADResponse = AADUsers.addUsertoGroupAsOwnerFromEndpoint(aHTTPSession, userOID, groupOID);
		} catch (AuthException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Error gathering the Azure token of the user")).build();
		} catch (Exception e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), e1.getMessage())).build();
		}
		if (AADResponse == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Error calling Azure service")).build();
		}
		
		// Verifies the API result was correct (200 OK or 204 No Content)
		if ((AADResponse.getHttpCode() != HttpURLConnection.HTTP_OK) && (AADResponse.getHttpCode() != HttpURLConnection.HTTP_NO_CONTENT)) {
			// A non-success Azure answer is reported as 503 with the Azure code in the body. The
			// success body echoes 200 or 204 with text Done.
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(),ManagerUMC.getErrorMessage(AADResponse.getContent()))).build();
		} 

		// The process ends
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(), "Done")).build();
	}
	
	/**
	 * This function deletes a member user from a group. 

	 * No se debe poder eliminar un usuario de un grupo si este hace parte de un perfil en la base de datos que contenia a ese grupo.
	 * @param pRequest
	 * @param userOID
	 * @param groupOID
	 * @return
	 */
	public static Response deleteUserfromGroupAsMember(HttpServletRequest pRequest, String userOID, String groupOID) {
		HttpSession aHTTPSession = pRequest.getSession(false);
		
		// Validates user workspace session		
		if (!SessionManager.existsHttpSession(aHTTPSession)) {
			 return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
		}	
		
		
		if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, aHTTPSession)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
		}

		
		// Validates the parameters
		if ((userOID==null)||(userOID.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"uId parameter cannot be blank")).build();			
		}
		if ((groupOID==null)||(groupOID.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"gId parameter cannot be blank")).build();			
		}
		
		// Verifies if the user is in a Profile that includes said group.
		// En caso afirmativo, retornará un status http 409 (Conflict); indicando que no es posible eliminarlo del grupo.
		boolean userInProfileWithThatGroup = false;
		try {
			// The database check runs before any Azure call. If the user is in a profile that
			// contains this group, removal is refused with 409 and Azure is not called.
			userInProfileWithThatGroup = DatabaseUMC.existsProfileForUserGroup(userOID, groupOID);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e.getMessage())).build();
		}
		if (userInProfileWithThatGroup) {
			return Response.status(Response.Status.CONFLICT).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.CONFLICT.getStatusCode()), "The user cannot be unassigned from the group because this user is member of a Profile that contains this Group")).build();			
		}
		
		// Calls the API
		GenericHTTPReturn AADResponse = null;
		try {
			// Calls the session-based overload, which also clears the pending delete actions for
			// this user and group when Azure reports success.
			AADResponse = deleteUserfromGroupAsMember(aHTTPSession, userOID, groupOID);
		} catch (AuthException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Error gathering the Azure token of the user")).build();
		} catch (Exception e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), e1.getMessage())).build();
		}
		if (AADResponse == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Error calling Azure service")).build();
		}
		
		// Verifies the API result was correct (200 OK or 204 No Content)
		if ((AADResponse.getHttpCode() != HttpURLConnection.HTTP_OK) && (AADResponse.getHttpCode() != HttpURLConnection.HTTP_NO_CONTENT)){
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(),ManagerUMC.getErrorMessage(AADResponse.getContent()))).build();
		} 

		// The process ends
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(), "Done")).build();
	}
	
	/**
	 * This function removes the user UId as owner of the group GId.
	 * @param pRequest
	 * @param userOID
	 * @param groupOID
	 * @return
	 */
	public static Response deleteUserfromGroupAsOwner(HttpServletRequest pRequest, String userOID, String groupOID) {
		HttpSession aHTTPSession = pRequest.getSession(false);
		
		// Validates user workspace session		
		if (!SessionManager.existsHttpSession(aHTTPSession)) {
			 return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
		}	
		
		
		if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, aHTTPSession)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
		}
		
		// Validates the parameters
		if ((userOID==null)||(userOID.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"uId parameter cannot be blank")).build();			
		}
		if ((groupOID==null)||(groupOID.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"gId parameter cannot be blank")).build();			
		}		
		
		// Calls the API
		GenericHTTPReturn AADResponse = null;
		try {
			// No profile check here; removing an owner goes straight to Azure and no database call
			// is made.
			AADResponse = AADUsers.deleteUserfromGroupAsOwnerFromEndpoint(aHTTPSession, userOID, groupOID);
		} catch (AuthException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Error gathering the Azure token of the user")).build();
		} catch (Exception e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), e1.getMessage())).build();
		}
		if (AADResponse == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Error calling Azure service")).build();
		}
		
		// Verifies the API result was correct (200 OK or 204 No Content)
		if ((AADResponse.getHttpCode() != HttpURLConnection.HTTP_OK) && (AADResponse.getHttpCode() != HttpURLConnection.HTTP_NO_CONTENT)){
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(),ManagerUMC.getErrorMessage(AADResponse.getContent()))).build();
		} 

		// The process ends
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(), "Done")).build();
	}



  public static Response generateLoginResponse(HttpServletRequest request, String redirecturi) {
    String umcURL = GlobalConfigUMC.getAzureAuthredirectUrl();
    String redirecturiBase64URL = "";
    // Without a redirect target the callback is the bare configured redirect URL. With one, the
    // target is base64URL-encoded and appended after /redirect/.
    if (redirecturi != null && !redirecturi.trim().equals("")) {
      redirecturiBase64URL = HttpUtils.base64URLEncode(redirecturi);
      // An encoding failure does not fall back to the bare URL; the browser is sent to the
      // configured login-error page with a message.
      if (redirecturiBase64URL == null || redirecturiBase64URL.trim().equals("")) {
        String redirectURLAfterErrorWithoutMission = GlobalConfigUMC.internalRedirectUrlAfterLoginErrorWithoutMission;
        return HttpUtils.redirectToURLWithParams(redirectURLAfterErrorWithoutMission, "Error encoding redirectUrl in base64URL");
      }
      umcURL = GlobalConfigUMC.getAzureAuthredirectUrl().concat(REDIRECT_SUB_URL).concat(redirecturiBase64URL);
    }
    // A random OAuth "state" value, kept in the session to be checked in the Azure callback
    String state = UUID.randomUUID().toString();
    // getSession(true) creates a session when none exists, since this endpoint can be reached
    // before login. The state is stored under AADLoginState so it can be compared when Azure calls
    // back.
    request.getSession(true).setAttribute("AADLoginState", state);
    // client_id, redirect_uri and scope are URL-encoded. The state is inserted as is, which works
    // because a UUID string holds only hex digits and hyphens.
    String msAuthURL = String.format("%s?client_id=%s&redirect_uri=%s&scope=%s&response_type=code&state=%s",
            GlobalConfigUMC.getAzureAuthUrl(),
            HttpUtils.URLencodeValue(GlobalConfigUMC.getAzureClientId()),
            HttpUtils.URLencodeValue(umcURL),
            HttpUtils.URLencodeValue(GlobalConfigUMC.getAzureScope()),
            state);
    LOGGER.info("generateLoginResponse. The generated MS auth URL is: ".concat(msAuthURL));
    // Answers 302 Found with a location header, so the browser goes to the Azure authorization
    // endpoint with the parameters built above.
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
      // The logged user's owned groups come from AADUsers using the session alone, so no user id
      // parameter is needed.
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
    // Every owned group left after the authorization filter is flagged direct "Direct".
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
      // The same as getMyOwnedGroups but for any user id. Only ProviderException is caught from
      // this lookup.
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
    // Only owned groups inside the logged user's authorized partitions remain, and each is flagged
    // "Direct".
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
      // An unauthorized group here yields 400 with code 10103, where the group member endpoints
      // answer 403.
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
      // Owners are fetched only after authorization passes, and pRefreshCache applies to this
      // lookup alone.
      azureGroupOwners = AADGroups.getAzureGroupOwnersList(httpSession, pGroupId, pRefreshCache, tokenType);
    } catch (ProviderException ex) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. getGroupOwners. Error getting the Azure Group Owners. " + ex.getMessage())).
              build();
    }
    // Every owner is flagged direct "Direct" in place before serialization.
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

    // A body that JSONUtils cannot parse gives null, answered with 400 that echoes the body.
    JsonNode bodyJSonNode = JSONUtils.getJSONNodeFromJSONString(body);
    if (bodyJSonNode == null) {
      return Response.status(Status.BAD_REQUEST).
              entity(CodeTextResponse.convertToJSON("10103", "Invalid body content. Content: " + body)).build();
    }
    // path().asText() returns "" for a missing key, so an absent user, groupId or owner is caught
    // by the blank check below.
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
      // The group is authorized before either add call, because the add methods only check the
      // session and parameters.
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

    // Adds the user to the group ("owner": true as owner, else as member); the answer holds the owners of the group
    Response addResponse = Boolean.parseBoolean(ownerFromParam) ? addUsertoGroupAsOwner(request, userFromParam, groupIdFromParam)
            : addUsertoGroupAsMember(request, userFromParam, groupIdFromParam);
    // Boolean.parseBoolean accepts only "true", in any case, so "owner":"yes" or "1" adds a
    // member. A failed add returns that method's own Response unchanged.
    if (addResponse.getStatus() != Status.OK.getStatusCode()) {
      return addResponse;
    }
    List<Map<String, String>> azureGroupOwners = null;
    try {
      // Refresh is forced to true so the owner list reflects an owner just added rather than an
      // earlier cached list.
      azureGroupOwners = AADGroups.getAzureGroupOwnersList(httpSession, groupIdFromParam, true, tokenType);
    } catch (ProviderException ex) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. doAddUserToGroup. Error getting the Azure Group Owners. " + ex.getMessage())).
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


  public static Response setUserAADToken(HttpServletRequest request, String token) {
    HttpSession httpSession = request.getSession(false);
    if (!SessionManager.existsHttpSession(httpSession)) {
      // Here the body code is String.valueOf of the Status enum, its text form, not the number
      // 401.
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
      // The token replaces any earlier AADToken attribute. setAttribute throws
      // IllegalStateException on an invalidated session, which becomes a 503.
      httpSession.setAttribute("AADToken", token);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).
              entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error populating the session with the AADToken. Error: " + e.getMessage())).
              build();
    }

    // Success returns 200 with an empty body rather than a code/text object.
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
      // The helper returns the profile's partition id when the logged user manages it and null
      // otherwise. A profile without a partition raises InputValidationException, answered with
      // 400.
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
    // Only null versus non-null matters; the body is {"isProfilePartitionManager":true} or false.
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
      // Rights are checked against the partition id itself: it must be the parent of one of the
      // user's allowed partitions whose userHasProfileManager is true, including descendants that
      // inherit the flag from their root.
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
      // DatabaseUMC.addProfile returns the new profile's id, sent back as {"id":n}. opUser comes
      // from the caller's argument, not from the session.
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
            // Authorization uses the partition stored with the profile. A missing profile gives
            // 400; a profile in a partition the user does not manage gives 403.
            partitionId = ManagerUMC.isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + eInt.getMessage())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "The user does not have permission to manage the profileId: " + profileId)).build();
        }

        // Delete the Profile
        Integer result;

        try {
            // The body reports the row count returned by DatabaseUMC.deleteProfile as
            // affected_rows. No Azure membership is changed in this method.
            result = DatabaseUMC.deleteProfile(profileId, opUser);

        } catch (SQLException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error.deleteProfile. Database error. Message: " + e.getMessage())).build();
        }

        Map<String, Integer> resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(resultMap);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error.deleteProfile. Error mapping the Result info to String. Error: " + e.getMessage())).build();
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
            // The same manager check as deleteProfile, on the partition stored with the profile.
            partitionId = ManagerUMC.isUserProfileManagerOfTheProfilePartition(httpSession, profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + eInt.getMessage())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "The user does not have permission to manage the profileId: " + profileId)).build();
        }

        // Rename the Profile
        Integer result;

        try {
            // Renaming is a database-only change; affected_rows is whatever
            // DatabaseUMC.renameProfile returned.
            result = DatabaseUMC.renameProfile(profileId, profileName, opUser);

        } catch (SQLException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error.renameProfile. Database error. Message: " + e.getMessage())).build();
        }

        Map<String, Integer> resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(resultMap);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error.renameProfile. Error mapping the Result info to String. Error: " + e.getMessage())).build();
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
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + eInt.getMessage())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "The user does not have permission to manage the profileId: " + profileId)).build();
        }

        // Gather the Group Name from Azure
        String groupName;
        try {
            // The group name is read from Azure before the insert so the profile-group row carries
            // it. If Azure fails, nothing is written.
            groupName = AADGroups.getAzureGroupName(httpSession, groupId);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error gathering the Group Name from Azure. Message: " + e.getMessage())).build();
        }

        // Add the pair profile Id & Azure Group Id
        Integer result;

        try {
            result = DatabaseUMC.addGroupToProfile(profileId, groupId, groupName, opUser);

        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        }

        Map<String, Integer> resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        // Gather all the Users Data and loop them to... assign to the Azure Group Id
        List<Map<String, Object>> profileUsersList;
        try {
            // After the pair is stored, every current user of the profile is added to the new
            // group in Azure, one call per user.
            profileUsersList = DatabaseUMC.getProfileUsersData(profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        }

        // A Code-Text-Id-Name Structure to gather the Azure response for all users
        List<ResponseContentCodeTextIdAndName> responseContentCodeTextIdAndName_List = new ArrayList<>();

        for (Map<String, Object> profileUserRecord : profileUsersList) {

            String userEmail = (String) profileUserRecord.get("user_email");
            String userId = (String) profileUserRecord.get("user_id");
            // The cast requires the database to return this column as Integer. A null value then
            // fails Objects.equals against 1 and counts as not flagged.
            Integer userProfilePreviousIncompleteUnassignment = (Integer) profileUserRecord.get("incomplete_unassignment");

            // A user whose earlier removal from the profile is still incomplete is not added to
            // the new group and gets no response item.
            if (Objects.equals(userProfilePreviousIncompleteUnassignment, 1)) {
                LOGGER.info("addGroupToProfile. The User:{} and Group:{} for the Profile:{} are skipped -not added- because they already set Incomplete_unassigment", userEmail, groupId, profileId);
                continue;
            }

            Boolean incompleteAssignment = false;
            ResponseContentCodeTextIdAndName responseContentCodeTextIdAndName = new ResponseContentCodeTextIdAndName();
            responseContentCodeTextIdAndName.id = userId;
            responseContentCodeTextIdAndName.name = userEmail;

            try {
                GenericHTTPReturn AADResponse = AADUsers.addUsertoGroupAsMemberFromEndpoint(httpSession, userId, groupId);

                if (AADResponse != null) {
                    if (AADResponse.getHttpCode() == HttpURLConnection.HTTP_OK || AADResponse.getHttpCode() == HttpURLConnection.HTTP_NO_CONTENT) {

                        responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
                        responseContentCodeTextIdAndName.text = "Done";
                    } else {
                        responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
                        responseContentCodeTextIdAndName.text = getErrorMessage(AADResponse.getContent());

                        // Error code 400 is not counted as an incomplete assignment
                        if (AADResponse.getHttpCode() != HttpURLConnection.HTTP_BAD_REQUEST) {
                            // A 400 answer is reported in the list but leaves the user unflagged.
                            // Any other failure, such as 403 or 500, sets incompleteAssignment.
                            incompleteAssignment = true;
                            LOGGER.warn("addGroupToProfile. Error adding the user {} to the group {}. Azure HTTP response code: {} & error: {}", userId, groupId, responseContentCodeTextIdAndName.code, responseContentCodeTextIdAndName.text);
                        }
                    }
                } else {
                    // A null Azure answer counts as a failure with a 503 code in the item.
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
                // Only users whose add failed are written back, with incompleteAssignment true;
                // successes need no database change here. If that write fails, its error replaces
                // the Azure result in the item.
                if (incompleteAssignment) {
                    // Add the User to the Profile in table with data from Azure, flagged as incomplete assignment
                    DatabaseUMC.addUserToProfileWithMetaDataFromAzure(httpSession, profileId, userId, incompleteAssignment, false, false, false, opUser);
                }
            } catch (Exception e) {
                responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
                responseContentCodeTextIdAndName.text = "Error adding/updating the profiles-users table. Message: " + e.getMessage();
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
            // Clearing names needs only a role on the profile's partition
            // (isUserRoleOfTheProfilePartition), not profile-manager rights.
            partitionId = ManagerUMC.isUserRoleOfTheProfilePartition(httpSession, profileId, false);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        } catch (InputValidationException eIV) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()), eIV.getMessage())).build();
        } catch (InternalException eInt) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + eInt.getMessage())).build();
        }

        if (partitionId == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()), "The user does not have permission to view the profileId: " + profileId)).build();
        }

        // Wipe all the Group names of the Profile
        Integer result;

        try {
            // Only the stored group names of this profile are cleared. The body reports the
            // affected row count.
            result = DatabaseUMC.wipeGroupNamesInProfile(profileId);
        } catch (SQLException eSQL) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + eSQL.getMessage())).build();
        }

        Map<String, Integer> resultMap = new HashMap<>();
        resultMap.put("affected_rows", result);

        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(resultMap);
        } catch (Exception e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error mapping the Result info to String. Error: " + e.getMessage())).build();
        }

        return Response.status(Response.Status.OK).entity(mapStr).build();
    }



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
			// Manager rights are required, and partitionId is kept because failed removals are
			// recorded against it as pending actions.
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
			
			String userEmail = (String) profileUserRecord.get("user_email");
			String userId = (String) profileUserRecord.get("user_id");
			
			List<Map<String, Object>> userAllProfilesGroupsList;
			try {
				// Each user's profile-group rows are read inside the loop, one query per user. A
				// database error here returns 503 at once, after any Azure removals already done
				// for earlier users.
				userAllProfilesGroupsList = DatabaseUMC.getUserProfilesWithGroupsData(userId);
			} catch (SQLException e1) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e1.getMessage()))
						.build();
			}
			
	        boolean found = userAllProfilesGroupsList.stream()	             
	        		.anyMatch(map -> {
	        			// p_id is converted with GenericUtils.toLong because Objects.equals of
	        			// Long 7 and Integer 7 is false. Without the conversion, this same profile
	        			// would count as another profile.
	        			if(Objects.equals(groupId, map.get("pg_group_id")) && 
	        					 !Objects.equals(profileId, GenericUtils.toLong(map.get("p_id")))){
							return true;
	        			}
	        			return false;
	            });
	        // A user who also gets this group from another profile keeps it and gets no entry in
	        // the response list.
	        if(found) {
	        	LOGGER.info("deleteGroupFromProfile. The user {} is not unassigned from this group {} "
	        			+ "because this group is already contained in another Profile of this user", userEmail, groupId);
	        	continue;
	        }
			
			//the user should have been deleted but the operation failed and stored in the pending actions list to be retried
			Boolean incompleteUnAssignment = false;

			ResponseContentCodeTextIdAndName responseContentCodeTextIdAndName = new ResponseContentCodeTextIdAndName();
			responseContentCodeTextIdAndName.id = userId;
			responseContentCodeTextIdAndName.name = userEmail;
	
			try {
				
				// The session overload also clears stale pending delete actions for the pair when
				// Azure succeeds.
				GenericHTTPReturn AADResponse = deleteUserfromGroupAsMember(httpSession,
							userId, groupId);
				
				if(AADResponse != null) {
					
					if( (AADResponse.getHttpCode() != HttpURLConnection.HTTP_OK ) && //204 No content: successful deletion. 200  Success
					(AADResponse.getHttpCode() != HttpURLConnection.HTTP_NO_CONTENT)
					) {					
						responseContentCodeTextIdAndName.code = String.valueOf(AADResponse.getHttpCode());
						responseContentCodeTextIdAndName.text = getErrorMessage(AADResponse.getContent());
						
						// 404 means the membership is already gone. It is reported in the item but
						// not queued for retry.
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
			
			// A failed removal is queued as a delete-user-from-group pending action, triggered by
			// a profile edit that deleted a group. The action carries Azure's code and text plus
			// the profile and partition ids.
			if(incompleteUnAssignment) {
				
				try {
					//Insert in the Pending Actions Tables with these parameters
					DatabaseUMC.addPendingActionAugmentedWithMetadata(httpSession, 
							DatabaseUMC.PENDING_ACTIONS_ACTION_DELETE_USER_FROM_GROUP,
							DatabaseUMC.PENDING_ACTIONS_TRIGGER_PROFILE_EDIT_DELETE_GROUP,
							userId, groupId, null, null,
							responseContentCodeTextIdAndName.code + " - "+responseContentCodeTextIdAndName.text, 
							null, profileId, partitionId);
					
				} catch (Exception e) {
					responseContentCodeTextIdAndName.code = String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
					// If queuing also fails, the item's code becomes 503 and the insert error is
					// appended to the Azure text.
					responseContentCodeTextIdAndName.text = responseContentCodeTextIdAndName.text + ". Error inserting in the pending_actions table"+ e.getMessage();
				}
			}
			//We add the response to the list responseContentCodeTextIdAndName_List
			responseContentCodeTextIdAndName_List.add(responseContentCodeTextIdAndName);
		}
		
		// The profile-group row is deleted only after every user is handled, even when some
		// removals failed. Those failures remain in the pending actions queued above.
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
		
		// A missing role-id key is an error; an empty list just yields no partitions.
		if(sortedRoleIdsListIntersectedUserWithConfig == null) {
			throw new GenericException("The user's session or the userRoleIds key does not exist");
		}
		
		//An empty list is passed to ignore the partitions of the profileManager roles
		List<String> sortedProfileManagerIdsListIntersectedUserWithConfig = Collections.emptyList();
		
		// Each entry carries role, partition, parent, profilemanager, userHasRole and
		// userHasProfileManager. With the empty manager list, userHasProfileManager is always
		// false.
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
		
		// Both session lists are required. A configured partition qualifies when the user holds
		// its role id or its profile-manager id.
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
			// Sorted by partition name through a String cast. A null partition name makes the
			// comparator throw, answered with 503.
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
			
			// Only roots where the user holds the role are expanded. A root reached only through
			// manager rights stays in the result but adds no descendants.
			Object hasRoleObj = partition.get("userHasRole");
			if( Boolean.TRUE.equals(hasRoleObj)) {
				
				// get the children groups of the Partition
				String parentId = (String) partition.get("parent");
				
				List<Map<String, String>> transGroupsList;
				try {
					// Group ids only (onlyReturnId true) and tokenType 1, since the ids are all
					// that is compared with configured parents.
					transGroupsList = getAADTransMembersFilteredAndSorted(httpSession, parentId, 
							                 FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME, FILTER_AAD_CHILDREN_BY_TYPE_GROUP_VALUE, 
							                 pRefreshCache, true, 1);  
				}catch (ProviderException | InternalException e) {
					throw new GenericException("Error managing the transitiveMembers of the "
							+ "Partition with parent field: "+parentId + ". Message: "+ e.getMessage());
				}
				
				// The root map is copied before transGroups is added, so the root entries returned
				// to callers do not carry the group lists.
				Map<String, Object> partitionWithGroups = new HashMap<String, Object>(partition);
				partitionWithGroups.put("transGroups", transGroupsList);
				
				myRootPartitionsWithGroups.add(partitionWithGroups); 			
			}
		}
		
		// add the descendant partitions of the root partitions found in the partition config
		List<Map<String, Object>> myDescendantPartitions = filterParentsFromPartitionConfig(
				GlobalConfigUMC.configWrapper, myRootPartitionsWithGroups);
				
		// Descendants are appended to the root list itself. Example: a root with parent P whose
		// transitive groups include Q, plus a configured role with parent Q, adds that role as a
		// partition with rootParent P.
		myRootPartitions.addAll(myDescendantPartitions);
		
		// The final order is case-insensitive by partition name. String.valueOf turns a missing
		// name into "null", so the sort cannot fail on it.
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
			// pRefreshCache is forwarded to the transitive group lookup of each role-holding root.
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
			// The profile is read before the permission check because the check needs its
			// partition_id.
			profileInfo = DatabaseUMC.getProfileDataJoinedWithPartitionConfig(profileId);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: "+ e.getMessage()))
					.build();
		}
		
		// Check that the User has a role in the Partition of the Profile
		try {
			// An empty result skips the check and is returned as {}. A found profile requires its
			// partition to be one of the user's allowed partitions, whether by role, by manager
			// rights or as a descendant; otherwise 403.
			if (!profileInfo.isEmpty() && !isUserRoleOfThePartition(httpSession, (String) profileInfo.get("partition_id"), false))
				return Response.status(Response.Status.FORBIDDEN)
						.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.FORBIDDEN.getStatusCode()),
								"The user does not have permission to view the profileId: " + profileId))
						.build();
		} catch (InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: "+ e.getMessage()))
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
	

  public static Response myAllowedProfiles(
    HttpServletRequest request, String opUser, Long profileId, Boolean pRefreshCache
  ) {
    HttpSession httpSession = request.getSession(false);
	  if (!SessionManager.existsHttpSession(httpSession)){
	   	return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(
          String.valueOf(Status.UNAUTHORIZED.getStatusCode()),
	   		"There is no established session with the platform"
	   	)).build();
    }
    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(
        String.valueOf(Status.UNAUTHORIZED.getStatusCode()),
        "The IP origin of the request does not match the IP stored in the session"
      )).build();
  }
    List<Map<String, Object>> userPartitions;
    try {
      userPartitions = getMyAllowedPartitionsMethod(httpSession, pRefreshCache);
    } catch (GenericException e1) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        "Internal error. " + e1.getMessage()
      )).build();
  	}
    // String.valueOf makes every parent a string, and the set of parents is the scope given to the
    // database query.
    Set<String> userPartitionsParentIds =
      userPartitions.stream().map(el -> String.valueOf(el.get("parent"))).collect(Collectors.toSet());

    List<Map<String, Object>> allProfilesListScoped;
    try {
      allProfilesListScoped = DatabaseUMC.getAllOrSingleProfileJoinedWithParentIdList(
        userPartitionsParentIds, profileId
      );
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        "Internal error. Database error. Message: " + e.getMessage()
      )).build();
    }

    //Add the information of the user's partition to each selected Profile
    for (Map<String, Object> profile : allProfilesListScoped){
      // Each profile takes its partition name and flags from the first allowed partition whose
      // parent equals its partition_id. rootParent is copied only when present, which happens for
      // descendant partitions.
      String partitionId = (String) profile.get("partition_id");
      for (Map<String, Object> userPartition : userPartitions) {
        String parent = (String) userPartition.get("parent");
        if (partitionId != null && partitionId.equals(parent) ) {
          profile.put("partition", userPartition.get("partition"));
          profile.put("userHasProfileManager", userPartition.get("userHasProfileManager"));
          profile.put("userHasRole", userPartition.get("userHasRole"));
          if (userPartition.get("rootParent") != null)
            profile.put("rootParent", userPartition.get("rootParent"));
          break;
        }
      }
    }

    String mapStr;
    try {
       ObjectMapper mapper = new ObjectMapper();
       mapStr = mapper.writeValueAsString(allProfilesListScoped);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage()
      )).build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

  public static Response myAllowedRootProfiles(HttpServletRequest request, String opUser, Long profileId) {
    HttpSession httpSession = request.getSession(false);
	  if (!SessionManager.existsHttpSession(httpSession)){
	   	return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(
          String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform"
        )).build();
    }
    if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
      return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(
        String.valueOf(Status.UNAUTHORIZED.getStatusCode()),
        "The IP origin of the request does not match the IP stored in the session"
      )).build();
  }

    List<String> sortedRoleIdsListIntersectedUserWithConfig = SessionManager.getUserRoleIdsFromSession(httpSession);
    if (sortedRoleIdsListIntersectedUserWithConfig == null)
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001", "Internal error. The user's session or the userRoleIds key does not exist"
      )).build();

    List<String> sortedProfileManagerIdsListIntersectedUserWithConfig =
      SessionManager.getUserProfileManagerIdsFromSession(httpSession);
    if (sortedProfileManagerIdsListIntersectedUserWithConfig == null)
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001", "Internal error. The user's session or the userProfileManagerIds key does not exist"
      )).build();

    List<Map<String, Object>> allProfilesList = null;
    try {
      // Profiles joined with the partition configuration are read in full, then filtered in memory
      // by the session's role ids and manager ids.
      allProfilesList = DatabaseUMC.getAllOrSingleProfileJoinedWithPartitionConfig(profileId);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        "Internal error. Database error. Message: " + e.getMessage()
      )).build();
    }
    List<Map<String, Object>> result;
    try {
      result = filterUserRolesAndProfilemanagerFromProfilesList(
        allProfilesList, sortedRoleIdsListIntersectedUserWithConfig,
        sortedProfileManagerIdsListIntersectedUserWithConfig
      );
    } catch (InternalException e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        "Internal error. " + e.getMessage()
      )).build();
    }
    String mapStr;
    try {
       ObjectMapper mapper = new ObjectMapper();
       mapStr = mapper.writeValueAsString(result);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage()
      )).build();
    }
    return Response.status(Status.OK).entity(mapStr).build();
  }

  private static List<Map<String, Object>> filterUserRolesAndProfilemanagerFromProfilesList(
    List<Map<String, Object>> allProfilesList, List<String> sortedRoleIdsListIntersectedUserWithConfig,
    List<String> sortedProfileManagerIdsListIntersectedUserWithConfig
  ) throws InternalException {
    List<Map<String, Object>> filteredProfilesList = new ArrayList<>();
    try {
      for (Map<String, Object> profile : allProfilesList){
        String role = (String) profile.get("role");
        String profilemanager = (String) profile.get("profilemanager");
        // A profile is kept when its role column is one of the user's role ids or its
        // profilemanager column one of the user's manager ids. Both flags are written into the
        // profile map in place. Example: role r1 held and manager m9 not held give userHasRole
        // true and userHasProfileManager false.
        boolean isRoleMatched = sortedRoleIdsListIntersectedUserWithConfig.contains(role);
        boolean isProfileManagerMatched = sortedProfileManagerIdsListIntersectedUserWithConfig.contains(profilemanager);
        if (isRoleMatched || isProfileManagerMatched) {
          profile.put("userHasRole", isRoleMatched);
          profile.put("userHasProfileManager", isProfileManagerMatched);
          filteredProfilesList.add(profile);
        }
      }
    } catch (Exception e) {
      throw new InternalException("Error filtering the Profiles for the user. Message: " + e.getMessage());
    }
    return filteredProfilesList;
  }

  private static List<Map<String, Object>> filterUserRolesAndProfilemanagerFromPartitionConfig(
    ConfigWrapper partitionConfig, List<String> sortedRoleIdsListIntersectedUserWithConfig,
    List<String> sortedProfileManagerIdsListIntersectedUserWithConfig
  ) {
    List<Map<String, Object>> filteredPartitionList = new ArrayList<>();
    if (partitionConfig != null
      && partitionConfig.getRoles() != null
      && sortedRoleIdsListIntersectedUserWithConfig != null
      && sortedProfileManagerIdsListIntersectedUserWithConfig != null
    ) { // If the configuration has NO roles then it cannot set any
      // getRoles is a HashMap, whose iteration order is unspecified, so callers that need an order
      // sort the result themselves.
      for (Map.Entry<String, Role> entry : partitionConfig.getRoles().entrySet()) {
        Role role = entry.getValue();
        boolean isRoleMatched = sortedRoleIdsListIntersectedUserWithConfig.contains(entry.getKey());
        boolean isProfileManagerMatched = sortedProfileManagerIdsListIntersectedUserWithConfig.contains(role.getProfilemanager());
        if (isRoleMatched || isProfileManagerMatched) {
          Map<String, Object> partitionInfo = new HashMap<>();
          partitionInfo.put("role" , entry.getKey());
          partitionInfo.put("partition" , role.getPartition());
          partitionInfo.put("parent" , role.getParent());
          partitionInfo.put("profilemanager" , role.getProfilemanager());
          partitionInfo.put("userHasRole", isRoleMatched);
          partitionInfo.put("userHasProfileManager", isProfileManagerMatched);
          filteredPartitionList.add(partitionInfo);
        }
      }
    }
    return filteredPartitionList;
  }

  // It converts the roles of the configuration whose parent is one of the groups of the rootPartitions into an Object list
  private static List<Map<String, Object>> filterParentsFromPartitionConfig(
    ConfigWrapper partitionConfig,
    List<Map<String, Object>> rootPartitionsWithGroups
  ) {
    List<Map<String, Object>> filteredPartitionList = new ArrayList<>();
    if (partitionConfig != null && partitionConfig.getRoles() != null && rootPartitionsWithGroups != null) {
      // Every configured role is tested against every root partition, so the work grows with roles
      // times roots times groups per root.
      for (Map.Entry<String, Role> entry : partitionConfig.getRoles().entrySet()) {
        String roleId = entry.getKey();
        Role role = entry.getValue();
        String roleParent = role.getParent(); // Groupid
        // Check if the roleParent matches any group id within the transGroups
        for (Map<String, Object> rootPartition : rootPartitionsWithGroups) {
          // transGroups is put there by getMyAllowedPartitionsMethod as a list of id-only maps.
          // Roots without it are skipped.
          @SuppressWarnings("unchecked")
          List<Map<String, String>> transGroups = (List<Map<String, String>>) rootPartition.get("transGroups");

          if (transGroups != null) {
            // A role matches a root when the role's parent equals the id of one of that root's
            // transitive groups.
            boolean parentMatched = transGroups.stream()
              .anyMatch(group -> roleParent != null && roleParent.equals(group.get("id")));
            if (parentMatched) {
              // Check if the roleParent already exists in rootPartitionsWithGroups to avoid duplicating a partition
              boolean alreadyExistsInRootPartitions = rootPartitionsWithGroups.stream()
                .anyMatch(lRootPartition -> roleParent != null
                  && roleParent.equals(lRootPartition.get("parent")));
              // A role whose parent is already some root's parent is not added again, so a
              // partition reachable both as root and as descendant appears once, as root.
              if (!alreadyExistsInRootPartitions) {
                Map<String, Object> partitionInfo = new HashMap<>();
                partitionInfo.put("role", roleId);
                partitionInfo.put("partition", role.getPartition());
                partitionInfo.put("parent", role.getParent());
                partitionInfo.put("profilemanager", role.getProfilemanager());
                // The flags are inherited from the root through which the role was reached, not
                // computed from the role's own ids.
                partitionInfo.put("userHasRole", rootPartition.get("userHasRole"));
                partitionInfo.put("userHasProfileManager", rootPartition.get("userHasProfileManager"));
                partitionInfo.put("rootParent", rootPartition.get("parent"));
                filteredPartitionList.add(partitionInfo);
              }
              // break stops at the first matching root, so a role under two roots takes the flags
              // and rootParent of the one earlier in the list.
              break;
            }
          }
        }
      }
    }
    return filteredPartitionList;
  }

  private static Boolean isUserProfileManagerOfThePartition(HttpSession httpSession, String partitionId)
    throws InternalException
  {
    // Defaults pRefreshCache to false, so manager checks use the cached partition tree.
    return isUserProfileManagerOfThePartition(httpSession, partitionId, false);
  }


  private static Boolean isUserProfileManagerOfThePartition(
    HttpSession httpSession, String partitionId, Boolean pRefreshCache
  ) throws InternalException {
    //Check the partition / group is one on which the user's roles has ProfileManager capabilities (for Roles with parent)
    List<Map<String, Object>> userPartitions;
    try {
      userPartitions = getMyAllowedPartitionsMethod(httpSession, pRefreshCache);
    } catch (GenericException e1) {
      throw new InternalException("Internal error. " + e1.getMessage());
    }
    // The partition id is compared as a string with each allowed partition's parent, and
    // userHasProfileManager must be Boolean TRUE. A partition held only by role does not count.
    boolean isPartitionidInMyAllowedManagedPartitions = userPartitions.stream()
      .anyMatch(el -> Objects.equals(partitionId, String.valueOf(el.get("parent")))
        && Boolean.TRUE.equals(el.get("userHasProfileManager")));

    if (isPartitionidInMyAllowedManagedPartitions)
      return true;
    return false;
  }

  private static String isUserProfileManagerOfTheProfilePartition(HttpSession httpSession, Long profileId)
    throws InternalException, SQLException, InputValidationException {
      return isUserProfileManagerOfTheProfilePartition(httpSession, profileId, false);
  }

  private static String isUserProfileManagerOfTheProfilePartition(
    HttpSession httpSession, Long profileId, Boolean pRefreshCache
  ) throws InternalException, SQLException, InputValidationException {
    //Get the Profile's partitionId
    Map<String, Object> profileData;
    try {
      // Any failure of the profile lookup is rethrown as SQLException with a fixed message, so
      // callers answer 503 without the original text.
      profileData = DatabaseUMC.getProfileData(profileId);
    } catch (Exception e) {
      throw new SQLException("Error executing or processing the query to get the PartitionId of the ProfileId");
    }
    String partitionId = (String) profileData.get("partition_id");
    // A profile without partition_id is treated as nonexistent: InputValidationException, which
    // callers answer with 400.
    if (partitionId == null)
      throw new InputValidationException(
        "The profileId " + profileId + " does not exist"
      );

    // Returns the partition id when the user manages it and null otherwise, so callers can both
    // test rights and reuse the id.
    if (isUserProfileManagerOfThePartition(httpSession, partitionId, pRefreshCache))
      return partitionId;
    return null;
  }

  // The answer when the logged user is not a Profile Manager of the Partition of the Profile; null when he is
  private static Response notProfileManagerOfTheProfilePartitionResponse(HttpSession httpSession, Long profileId) {
    // Returns null to mean allowed, so callers write: if the result is not null, return it. Each
    // failure maps to its own status: database 503, missing profile 400, internal error 503, not a
    // manager 403.
    try {
      if (isUserProfileManagerOfTheProfilePartition(httpSession, profileId) != null)
        return null;
    } catch (SQLException e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e.getMessage())).build();
    } catch (InputValidationException e) {
      return Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), e.getMessage())).build();
    } catch (InternalException e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Message: " + e.getMessage())).build();
    }
    return Response.status(Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.FORBIDDEN.getStatusCode()), "The user does not have permission to manage the profileId: " + profileId)).build();
  }

  private static Boolean isUserRoleOfThePartition(
    HttpSession httpSession, String partitionId, Boolean pRefreshCache
  ) throws InternalException {
    List<Map<String, Object>> userPartitions;
    try {
      userPartitions = getMyAllowedPartitionsMethod(httpSession, pRefreshCache);
    } catch (GenericException e1) {
      throw new InternalException("Internal error. " + e1.getMessage());
    }
    // Any allowed partition counts, whether reached by role, by manager id or as a descendant; no
    // flag is checked.
    boolean isPartitionidInMyAllowedPartitions = userPartitions.stream()
      .anyMatch(el -> Objects.equals(partitionId, String.valueOf(el.get("parent"))));
    if (isPartitionidInMyAllowedPartitions)
      return true;
    return false;
  }

  private static Boolean isUserRoleOfTheRootPartition(HttpSession httpSession, String partitionId)
    throws InternalException {
    //Check the partition / group is one on which the user's roles is signed (for Roles without parent: root partition)
    if (GlobalConfigUMC.configWrapper == null || GlobalConfigUMC.configWrapper.getRoles() == null)
      throw new InternalException("Error in the Partitions configuration file");

    ConfigWrapper partitionConfig = GlobalConfigUMC.configWrapper;
    List<String> sortedRoleIdsListIntersectedUserWithConfig = SessionManager.getUserRoleIdsFromSession(httpSession);
    if (sortedRoleIdsListIntersectedUserWithConfig == null)
      throw new InternalException("The user's session or the userRoleIds key does not exist");

    if (sortedRoleIdsListIntersectedUserWithConfig == null || partitionId == null)
      return false;

        // The first configured role whose parent equals partitionId decides: the answer is true
        // only if that role's id is in the session's role list.
        for (Map.Entry<String, Role> entry : partitionConfig.getRoles().entrySet()) {
          Role role = entry.getValue();
          if (partitionId.equals(role.getParent())) {
            return sortedRoleIdsListIntersectedUserWithConfig.contains(entry.getKey());
          }
        }
    return false;
  }

  private static String isUserRoleOfTheProfilePartition(
    HttpSession httpSession, Long profileId, Boolean pRefreshCache
  ) throws SQLException, InternalException, InputValidationException {
    //Get the Profile's partitionId
	Map<String, Object> profileData;
	try {
	  // The same lookup and missing-profile rule as the manager variant, with the weaker role
	  // check below.
	  profileData = DatabaseUMC.getProfileData(profileId);
	} catch (Exception e) {
	  throw new SQLException("Error executing or processing the query to get the PartitionId of the ProfileId");
	}
	String partitionId = (String) profileData.get("partition_id");
	if (partitionId == null)
	  throw new InputValidationException(
		"The profileId " + profileId + " does not exist"
	  );
	if (isUserRoleOfThePartition(httpSession, partitionId, pRefreshCache))
	  return partitionId;
	return null;
  }
	
	
	public static Response getProfileGroups(HttpServletRequest pRequest, Long profileId, Boolean filterLoggedUserScope, Boolean pRefreshCache) {
		HttpSession httpSession = pRequest.getSession(false);
	  //1.Check that the session is established
		 if (!SessionManager.existsHttpSession(httpSession))
				return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
		//2.Check that the source IP is the same as the one that created the session
		 if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, httpSession))
				return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
		 //3.Check the profileId parameter
		if (profileId==null) 
			return Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'id' parameter cannot be blank")).build();
		//If the input parameter is true, check that the logged user has a role within the organization of the Profile
		if (filterLoggedUserScope) { 
			// 5.Check that the logged user belongs to the partition and programme of the profile (if not, return Forbidden(403)) 
			 String partitionId;
			// The scope check runs only when filterLoggedUserScope is true. With false, any caller
			// with a valid session from the same IP reaches the read below.
			try {
				partitionId = isUserRoleOfTheProfilePartition(httpSession, profileId, false);
			} catch (SQLException e) {
				return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Database error. Message: "+e.getMessage())).build();
			} catch (InputValidationException e) {
				return  Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), e.getMessage())).build();
			} catch (InternalException e) {
				return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Message: "+e.getMessage())).build();
			}
			 if (partitionId==null)
				 return Response.status(Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.FORBIDDEN.getStatusCode()), "The user does not have permission to view the profileId: "+profileId)).build();								
	    }
		// The wipe runs only on refresh and comes before the read, so the read that follows finds
		// the names blank.
		if (pRefreshCache) {
			try {
				//Wipe the groupNames to avoid accumulate groups from previous calls
				DatabaseUMC.wipeGroupNamesInProfile(profileId);
				LOGGER.info("getProfileGroups. Wiped the Group names of this Profile");
			} catch (SQLException e) {
				return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Database error. Message: "+e.getMessage())).build();
			}
		}
		List<Map<String,Object>> allProfileGroupsList;
		try{
			// Both database errors and Azure errors from this read become 503 with code 20001.
			allProfileGroupsList = DatabaseUMC.getProfileGroupsUpdatingGNameIfBlank(httpSession, profileId);
		}
		catch (SQLException e) {
		  return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Database error. Message: "+e.getMessage())).build();
		}
		catch (GenericAzureException e) {
			return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. "+e.getMessage())).build();
		}
			// create `ObjectMapper` instance
			String mapStr;
			try {
				ObjectMapper mapper = new ObjectMapper();
				// convert map to JSON string
				mapStr = mapper.writeValueAsString(allProfileGroupsList);
		
			}
			catch (Exception e) {
				return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error.allProfiles. Error mapping the Result info to String. Error: "+e.getMessage())).build();
			}
			return Response.status(Status.OK).entity(mapStr).build();
		}
	
	public static Response getProfilePartitionGroups(HttpServletRequest pRequest, Long profileId, Boolean pRefreshCache, Integer tokenType) {
		HttpSession httpSession = pRequest.getSession(false);
		//1.Check that the session is established
		if (!SessionManager.existsHttpSession(httpSession))
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
		//2.Check that the source IP is the same as the one that created the session
		if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, httpSession))
			return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
		//3.Check the profileId parameter
		if (profileId==null)
			return Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'id' parameter cannot be blank")).build();

// 5.Check that the logged user belongs to the partition and programme of the profile (if not, return Forbidden(403))
		String partitionId;
		try {
			// Here pRefreshCache also reaches the permission check, so the allowed-partition tree
			// is refreshed too.
			partitionId = isUserRoleOfTheProfilePartition(httpSession, profileId, pRefreshCache);
		} catch (SQLException e) {
			return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Database error. Message: "+e.getMessage())).build();
		} catch (InputValidationException e) {
			return  Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), e.getMessage())).build();
		} catch (InternalException e) {
			return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Message: "+e.getMessage())).build();
		}
		if (partitionId==null)
			return Response.status(Status.FORBIDDEN).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.FORBIDDEN.getStatusCode()), "The user does not have permission to view the profileId: "+profileId)).build();

		//Get the groups
		List<Map<String, String>> transMembersList;
		try {
			// The profile's partition id, which is its parent group, is expanded to its transitive
			// group ids, id-only and in Azure order.
			transMembersList = getAADTransMembersFilteredAndSorted(httpSession, partitionId, FILTER_AAD_CHILDREN_BY_TYPE_FIELDNAME, FILTER_AAD_CHILDREN_BY_TYPE_GROUP_VALUE, pRefreshCache, true, tokenType );
		} catch (ProviderException e) {
			return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal errorError managing the transitiveMembers of the Parent: "+ partitionId + "  of the profile: "+profileId+". Message: "+e.getMessage())).build();
		} catch (InternalException e) {
			return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal errorError managing the transitiveMembers of the Parent: "+ partitionId + "  of the profile: "+profileId+". Message: "+e.getMessage())).build();
		}
		// create `ObjectMapper` instance
		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			// convert map to JSON string
			mapStr = mapper.writeValueAsString(transMembersList);
		}
		catch (Exception e) {
			return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error.allProfiles. Error mapping the Result info to String. Error: "+e.getMessage())).build();
		}
		return Response.status(Status.OK).entity(mapStr).build();
	}
	
  public static Response getProfilesUsersWithFlagsInUserLoggedPartitions(HttpServletRequest pRequest, Boolean pRefreshCache) {
	  
      // Verify session 
      HttpSession httpSession = pRequest.getSession(false);
      //1.Check that the session is established
      if (!SessionManager.existsHttpSession(httpSession))
          return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
      //2.Check that the source IP is the same as the one that created the session
      if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, httpSession))
          return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
                                      
      List<Map<String,Object>> profileUsersList;
	try {
		// Every exception, including SQLException, becomes 503 with code 20001.
		profileUsersList = getProfilesUsersWithFlagsInUserLoggedPartitionsMethod(httpSession, pRefreshCache);
	} catch (Exception e1) {
	  return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. getProfilesUsersInUserLoggedPartitions. Error: "+ e1.getMessage())).build();
	}
      // create `ObjectMapper` instance
      String mapStr;
      try {
          ObjectMapper mapper = new ObjectMapper();
          // convert map to JSON string
          mapStr = mapper.writeValueAsString(profileUsersList);
      }
      catch (Exception e) {
          return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error.getProfilesUsersInUserLoggedPartitions. Error mapping the Result info to String. Error: "+e.getMessage())).build();
      }
      return Response.status(Status.OK).entity(mapStr).build();
  }

	/**
	 * The scope is the set of parent ids of every allowed partition, roots and descendants alike.
	 * The database query filters by that set.
	 */
	private static List<Map<String,Object>> getProfilesUsersWithFlagsInUserLoggedPartitionsMethod(HttpSession httpSession, Boolean pRefreshCache) throws GenericException, SQLException {
		//We get the list of the Partitions of the logged User
		List<Map<String,Object>> userPartitions=getMyAllowedPartitionsMethod(httpSession, pRefreshCache);
		//We get the array of parent id's
		 Set<String> userPartitionsParentIds = userPartitions.stream()
                 .map(entry -> String.valueOf(entry.get("parent")))
                 .collect(Collectors.toSet());
		//return the DB query
		return DatabaseUMC.getProfileUsersWithFlagsJoinedWithParentIdListAugWithPartitionName(userPartitionsParentIds);
	}
  

  public static Response getUserProfiles(HttpServletRequest pRequest, String uId, Boolean scopedToLoggedUser) {
      // Verify session 
      HttpSession httpSession = pRequest.getSession(false);
      //1.Check that the session is established
      if (!SessionManager.existsHttpSession(httpSession))
          return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "There is no established session with the platform")).build();
      //2.Check that the source IP is the same as the one that created the session
      if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, httpSession))
          return Response.status(Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), "The IP origin of the request does not match the IP stored in the session")).build();
      //3.Check that there is no issue with the params
      if (uId==null) 
        return Response.status(Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), "'uId' parameter cannot be blank")).build();
      //3.Check that the logged user belongs to the scope and retrieve the info
      List<Map<String,Object>> userAllProfilesList;
	try {
		// All profiles of uId are read first; scoping, when asked, happens in memory afterwards.
		userAllProfilesList = DatabaseUMC.getUserProfilesDataAugWithPartitionName(uId);
	} catch (SQLException e) {
	      return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. Database error. Message: "+e.getMessage())).build();
	}
      List<Map<String,Object>> userProfilesList;
      if (scopedToLoggedUser) {
    	List<Map<String,Object>> loggedUserPartitions;
		try {
			loggedUserPartitions = getMyAllowedPartitionsMethod(httpSession,false);
		} catch (GenericException e1) {
		      return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error. "+e1.getMessage())).build();
		}
        //We keep only the Profiles whose partition is in the list of partitions of the logged user
        List<Map<String,Object>> filteredProfiles = userAllProfilesList.stream()
   	         .filter(profile -> {
   	         // We get the partition id from the profile (from db it is named partition_id)
   	         Object partitionId = profile.get("partition_id");               
   	         // Check if this partition is in loggedUserPartitions
   	         if (partitionId != null && !String.valueOf(partitionId).trim().isEmpty()) {
    	        // A profile is kept only if its partition_id matches the parent of one of the
    	        // logged user's allowed partitions. Null or blank partition ids are dropped.
    	        String partitionIdStr = String.valueOf(partitionId);
   	            return loggedUserPartitions.stream()
   	                   .anyMatch(p -> {
   	                		   Object parent = p.get("parent");
   	                		   if (parent != null && partitionIdStr.equals(String.valueOf(parent)))
   	                		   return true; 
   	                		   else return false;
   	                	   });
   	         }
   	         return false;
   	         })
   	         .collect(Collectors.toList());
     userProfilesList =  filteredProfiles;
      } else {
    	  userProfilesList = userAllProfilesList;
      }
      // create `ObjectMapper` instance
      String mapStr;
      try {
          ObjectMapper mapper = new ObjectMapper();
          // convert map to JSON string
          mapStr = mapper.writeValueAsString(userProfilesList);
      }
      catch (Exception e) {
          return  Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001","Internal error.allProfiles. Error mapping the Result info to String. Error: "+e.getMessage())).build();
      }
      return Response.status(Status.OK).entity(mapStr).build();
  }

    public static Response getUserProfilesWithGroups(HttpServletRequest pRequest, String uId, Integer scopedToLoggedUser) {
        return getUserProfilesWithGroups(pRequest, uId, scopedToLoggedUser, false);
    }
    
    public static Response getUserProfilesWithGroups(HttpServletRequest pRequest, String uId, Integer scopedToLoggedUser, Boolean returnBasicFields) {
        HttpSession httpSession = pRequest.getSession(false);
        
        // Verify session
        if (!SessionManager.existsHttpSession(httpSession)) {
            return Response.status(Status.UNAUTHORIZED)
                .entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), 
                    "There is no established session with the platform"))
                .build();
        }
        
        // Verify IP address
        if (!SessionManager.isRequestIPSameAsSessionIP(pRequest, httpSession)) {
            return Response.status(Status.UNAUTHORIZED)
                .entity(CodeTextResponse.convertToJSON(String.valueOf(Status.UNAUTHORIZED.getStatusCode()), 
                    "The IP origin of the request does not match the IP stored in the session"))
                .build();
        }
        
        // Validate uId parameter
        if (uId == null) {
            return Response.status(Status.BAD_REQUEST)
                .entity(CodeTextResponse.convertToJSON(String.valueOf(Status.BAD_REQUEST.getStatusCode()), 
                    "'uId' parameter cannot be blank"))
                .build();
        }
        
        List<Map<String, Object>> userAllProfilesGroupsList;
        try {
            // Get all profiles and groups for user
            userAllProfilesGroupsList = DatabaseUMC.getUserProfilesWithGroupsDataAugWithPartitionName(uId);
        } catch (SQLException e) {
            return Response.status(Status.SERVICE_UNAVAILABLE)
                .entity(CodeTextResponse.convertToJSON("20001", 
                    "Internal error. Database error. Message: " + e.getMessage()))
                .build();
        }
        
        // scopedToLoggedUser is compared with int literals, so it is unboxed: 1 keeps in-scope
        // profiles only, 2 keeps all and flags each, and any other value returns all unflagged
        // without fetching partitions.
        List<Map<String, Object>> userProfilesGroupsList;

        // Handle scope filtering
        if (scopedToLoggedUser != 1 && scopedToLoggedUser != 2) {
            userProfilesGroupsList = userAllProfilesGroupsList;
        } else {
            // Get user's logged partitions
            List<Map<String, Object>> loggedUserPartitions;
            try {
                loggedUserPartitions = getMyAllowedPartitionsMethod(httpSession, false);
            } catch (GenericException e1) {
                return Response.status(Status.SERVICE_UNAVAILABLE)
                    .entity(CodeTextResponse.convertToJSON("20001", "Internal error. " + e1.getMessage()))
                    .build();
            }

            List<Map<String, Object>> filteredProfilesGroups;

            // Mode 1 uses the same parent match as getUserProfiles and drops rows with a blank
            // partition_id.
            if (scopedToLoggedUser == 1) {
                // Filter profiles within user's scope
                filteredProfilesGroups = userAllProfilesGroupsList.stream()
                    .filter(profile -> {
                        Object partitionId = profile.get("partition_id");
                        if (partitionId != null && !String.valueOf(partitionId).trim().isEmpty()) {
                            String partitionIdStr = String.valueOf(partitionId);
                            return loggedUserPartitions.stream()
                                .anyMatch(p -> {
                                    Object parent = p.get("parent");
                                    if (parent != null && partitionIdStr.equals(String.valueOf(parent))) {
                                        return true;
                                    }
                                    return false;
                                });
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            } else { // scopedToLoggedUser == 2
                // Include all profiles and add flag indicating if within user's scope
                filteredProfilesGroups = userAllProfilesGroupsList.stream()
                    .map(profile -> {
                        Object partitionId = profile.get("partition_id");
                        // A null partition id becomes "", which matches no parent, so such a
                        // profile is flagged as out of scope.
                        String partitionIdStr = partitionId != null ? String.valueOf(partitionId) : "";
                        
                        boolean isInScope = loggedUserPartitions.stream()
                            .anyMatch(p -> {
                                Object parent = p.get("parent");
                                if (parent != null && partitionIdStr.equals(String.valueOf(parent))) {
                                    return true;
                                }
                                return false;
                            });
                        
                        // The flag is put on the database row maps themselves, which are then
                        // collected into the new list.
                        profile.put("profile_in_userlogged_scope", isInScope);
                        return profile;
                    })
                    .collect(Collectors.toList());
            }
            userProfilesGroupsList = filteredProfilesGroups;
        }

        // Define detail keys based on returnBasicFields parameter
        Set<String> detailKeys;
        // Boolean.TRUE.equals makes a null returnBasicFields mean full fields. In basic mode the
        // rows are also cut to four keys before nesting.
        if (Boolean.TRUE.equals(returnBasicFields)) {
            // Basic fields: only group ID and name
            detailKeys = new HashSet<>(Arrays.asList("pg_group_id", "pg_group_name"));
            
            // Also reduce the map objects that only contain these fields
            userProfilesGroupsList = ManagerUMC.reduceFieldsUserProfilesWithGroups(userProfilesGroupsList);
        } else {
            // All fields
            detailKeys = new HashSet<>(Arrays.asList(
                "pg_group_id", "pg_group_name", "pg_created_by", "pg_created_at", "pg_updated_at"));
        }

        // Transform to nested objects structure
        List<Map<String, Object>> userProfilesGroupsNested = DatabaseUtils.from_1toN_to_nestedObjects(
            userProfilesGroupsList,
            "profile_id",
            detailKeys,    // Keys to be grouped into nested array
            "groups"       // Name for the nested array
        );

        // Convert result to JSON
        String mapStr;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapStr = mapper.writeValueAsString(userProfilesGroupsNested);
        } catch (Exception e) {
            return Response.status(Status.SERVICE_UNAVAILABLE)
                .entity(CodeTextResponse.convertToJSON("20001", 
                    "Internal error.allProfiles. Error mapping the Result info to String. Error: " + e.getMessage()))
                .build();
        }
        
        return Response.status(Status.OK).entity(mapStr).build();
    }

    public static List<Map<String, Object>> reduceFieldsUserProfilesWithGroups(List<Map<String, Object>> originalList) {
        List<Map<String, Object>> reducedList = new ArrayList<>();
        
        if (originalList == null) {
            return reducedList;
        }
        
        // Null records are skipped. Each kept row becomes a new map with exactly profile_id, name,
        // pg_group_id and pg_group_name, so the nesting step sees only these keys.
        for (Map<String, Object> record : originalList) {
            if (record == null) {
                continue;
            }
            
            Map<String, Object> reduced = new HashMap<>();
            
            // Copiar solo las claves requeridas
            reduced.put("pg_group_name", record.get("pg_group_name"));
            reduced.put("pg_group_id", record.get("pg_group_id"));
            reduced.put("profile_id", record.get("profile_id"));
            reduced.put("name", record.get("name"));
            
            reducedList.add(reduced);
        }
        
        return reducedList;
    }

	
	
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
			// Viewing users needs only a role on the profile's partition, while the editing
			// methods below need manager rights.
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
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e.getMessage())).build();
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
		
		// Check that the User is Profile Manager of the Partition of the Profile
		Response notProfileManager = notProfileManagerOfTheProfilePartitionResponse(httpSession, profileId);
		if (notProfileManager != null)
			return notProfileManager;

		// Refresh the user's metadata from Azure in the profile-user record
		try {
			// Here the flags are passed as null, null, false, null, whereas
			// addUserToProfileAsMember passes true, false, false, false.
			DatabaseUMC.addUserToProfileWithMetaDataFromAzure(httpSession, profileId, userOID, null, null, false, null, opUser);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Internal error. Error updating the record in Profiles_Users table. Message: " + e.getMessage() )).build();
		}

		// Success carries code 10000 with text OK.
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

		// Check that the User is Profile Manager of the Partition of the Profile
		Response notProfileManager = notProfileManagerOfTheProfilePartitionResponse(httpSession, profileId);
		if (notProfileManager != null)
			return notProfileManager;

		// Insert the user in the profile with its metadata from Azure
		try {
			// The record is inserted with the incomplete-assignment flag true before any Azure
			// call, so if processing stops midway the user stays marked.
			DatabaseUMC.addUserToProfileWithMetaDataFromAzure(httpSession, profileId, userOID, true, false, false, false, opUser);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Internal error. Error inserting the record in Profiles_Users table. Message: " + e.getMessage() )).build();
		}
		
		
		// Connect to the db and get all the groups of the profile
		List<Map<String,Object>> allProfileGroupsList;
		try {
			// The profile's groups are read with names filled in, so each response item can show
			// the group name.
			allProfileGroupsList = DatabaseUMC.getProfileGroupsUpdatingGNameIfBlank(httpSession, profileId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. Database error. Message: " + e.getMessage())).build();
		} catch (GenericAzureException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Internal error. " + e.getMessage())).build();
		}
		    
		// One flag for the whole profile: any failing group keeps the record marked.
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
				// Groups are added one at a time, and a failure on one group does not stop the
				// others.
				AADResponse= AADUsers.addUsertoGroupAsMemberFromEndpoint(httpSession, userOID, groupId);				
				if (AADResponse!=null){
				  if ((AADResponse.getHttpCode() == HttpURLConnection.HTTP_OK) || (AADResponse.getHttpCode() == HttpURLConnection.HTTP_NO_CONTENT)){
					  //Set the responseContentCodeTextIdAndName_List element
				      responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
				      responseContentCodeTextIdAndName.text="Done";
				  }else{				      
					  //Set the responseContentCodeTextIdAndName_List element with the error message
				      responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
				      responseContentCodeTextIdAndName.text=getErrorMessage(AADResponse.getContent());
				      // 400 is shown in the list but does not keep the record marked.
				      if (AADResponse.getHttpCode() != HttpURLConnection.HTTP_BAD_REQUEST) { //A 400 response does not count as an incomplete assignment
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
				// When every group succeeded or answered 400, both flags are cleared. Otherwise
				// nothing is written and the flag set by the insert remains.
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
		
		// Check that the User is Profile Manager of the Partition of the Profile
		Response notProfileManager = notProfileManagerOfTheProfilePartitionResponse(httpSession, profileId);
		if (notProfileManager != null)
			return notProfileManager;

		//Set the flag incomplete_unassignment=true first. If the process is complete, the record is deleted
		try {
			// The unassignment flag is set first, so an interrupted or partly failed removal
			// leaves the record marked rather than removed.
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
			// The user's rows across all profiles are used to spare groups that another profile
			// still grants.
			userAllProfilesGroupsList = DatabaseUMC.getUserProfilesWithGroupsData(userOID);
		} catch (SQLException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e1.getMessage())).build();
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
			
			// A spared group produces no response item and no Azure call.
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
					   if ((AADResponse.getHttpCode() == HttpURLConnection.HTTP_OK) || (AADResponse.getHttpCode() == HttpURLConnection.HTTP_NO_CONTENT)){
						 //Set the responseContentCodeTextIdAndName_List element
					     responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
					     responseContentCodeTextIdAndName.text="Done";
					}else{
					     //Set the responseContentCodeTextIdAndName_List element with the error message
					     responseContentCodeTextIdAndName.code=String.valueOf(AADResponse.getHttpCode());
					     responseContentCodeTextIdAndName.text=getErrorMessage(AADResponse.getContent());
				         // 404 means the membership is already gone and is not counted as
				         // incomplete.
				         if (AADResponse.getHttpCode() != HttpURLConnection.HTTP_NOT_FOUND) { //A 404 response does not count as an incomplete unassignment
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
				// The profile-user row is deleted only when every removal succeeded or answered
				// 404; otherwise it stays with the unassignment flag set.
				DatabaseUMC.deleteUserFromProfile(profileId, userOID);
			} catch (SQLException e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error deleting the record from Profiles_Users table. Message: " + e.getMessage() )).build();
			}
		}
		
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSONCodeTextIdAndNameList(responseContentCodeTextIdAndName_List)).build();

	}
	



	public static Response getPendingActionsInUserLoggedPartitions(HttpServletRequest request, Boolean pRefreshCache) {
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build();
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}

		List<Map<String, Object>> pendingActionsList;
		try {
			// Every exception from the partition or database step becomes 503 with code 20001.
			pendingActionsList = getPendingActionsInUserLoggedPartitionsMethod(httpSession, pRefreshCache);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001",
							"Internal error. getPendingActionsInUserLoggedPartitions. Error: " + e.getMessage()))
					.build();
		}

		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(pendingActionsList);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001",
							"Internal error.getPendingActionsInUserLoggedPartitions. Error mapping the Result info to String. Error: " + e.getMessage()))
					.build();
		}

		return Response.status(Response.Status.OK).entity(mapStr).build();
	}

	private static List<Map<String, Object>> getPendingActionsInUserLoggedPartitionsMethod(HttpSession httpSession,
																						   Boolean pRefreshCache) throws GenericException, SQLException {
		List<Map<String, Object>> userPartitions = ManagerUMC.getMyAllowedPartitionsMethod(httpSession, pRefreshCache); // gets the logged user's allowed partitions
		Set<String> userPartitionsParentIds = userPartitions.stream()
				.map(entry -> String.valueOf(entry.get("parent")))
				.collect(Collectors.toSet());  // Set of Partitions IDs
		// Only pending actions within the parent ids of the user's allowed partitions, roots and
		// descendants, are returned.
		return DatabaseUMC.getPendingActionsJoinedWithParentIdListAugWithPartitionName(userPartitionsParentIds);
	}

	public static GenericHTTPReturn deleteUserfromGroupAsMember(HttpSession pHttpSession, String userOID, String groupOID) throws AuthException, ProviderException {

		//delete a member from Group
		GenericHTTPReturn AADResponse = AADUsers.deleteUserfromGroupAsMemberFromEndpoint(pHttpSession, userOID, groupOID);

		// (200) or (204) OK
		if (AADResponse != null) {
			// On 200 or 204 the matching pending delete actions for this user and group are
			// removed from the database.
			if (AADResponse.getHttpCode() == HttpURLConnection.HTTP_OK ||
					AADResponse.getHttpCode() == HttpURLConnection.HTTP_NO_CONTENT) { // remove the Remaining pending_actions record to that userOID

				try {
					DatabaseUMC.deletePendingActions(userOID, groupOID, null, DatabaseUMC.PENDING_ACTIONS_ACTION_DELETE_USER_FROM_GROUP /*METHOD*/, null);
				} catch (SQLException e) {
					// A failure to clear them is only logged. The Azure result is still returned,
					// so a successful removal is never reported as failed because of this cleanup.
					LOGGER.error("deleteUserfromGroupAsMember. Error deleting the pending_actions record. Error: {}", e.getMessage());
				}
			}
		} else
			LOGGER.error("deleteUserfromGroupAsMember. Empty response object");

		return AADResponse;
	}

	public static Response getMySCCounter(HttpServletRequest request, String opUser) {
		// BEGIN  AUTHENTICATION AND AUTHORIZATION CODE BLOCK */
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build();
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		// END AUTHENTICATION AND AUTHORIZATION CODE BLOCK */

		//get the allowed viewer root partitions
		List<Map<String, Object>> userRootPartitions;

		try {
			// Viewer partitions come from role ids only, so manager rights do not widen the count.
			userRootPartitions = ManagerUMC.getMyAllowedViewerRoleRootPartitionsMethod(httpSession);
		} catch (GenericException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. " + e.getMessage()))
					.build();
		}
		// GenericUtils.objToStr with a "" default guards a missing name. One global partition is
		// enough to count across all partitions.
		boolean hasGlobalPartition = userRootPartitions.stream()
				.anyMatch(userRootPartition -> GenericUtils.objToStr(userRootPartition.get("partition"), "").toUpperCase().endsWith(GLOBAL_PARTITIONS_NAME_SUFFIX));

		Integer countProfileUsers = 0;
		Integer countPendingActions = 0;
		if (hasGlobalPartition) { // This user is a Global partition viewer.
			//count all
			try {
				countProfileUsers = DatabaseUMC.countProfileUsersWithFlags(null); // null means without filtering by partitions
			} catch (Exception e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", "Internal errorError getting the number of profile users. " + e.getMessage()))
						.build();
			}
			try {
				countPendingActions = DatabaseUMC.countPendingActions(null); // null means without filtering by partitions
			} catch (Exception e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", "Internal errorError getting the number of pending actions. " + e.getMessage()))
						.build();
			}
		} else { // This user is not a Global partition viewer. So just filter among his allowed viewer root partions
			// Otherwise the counts are limited to the parent ids of the viewer root partitions;
			// descendant partitions are not added here.
			Set<String> userRootPartitionsParentIds = userRootPartitions.stream()
					.map(entry -> String.valueOf(entry.get("parent")))
					.collect(Collectors.toSet());  // Set of Partitions IDs
			//count filtered by the list of partitions
			try {
				countProfileUsers = DatabaseUMC.countProfileUsersWithFlags(userRootPartitionsParentIds);
			} catch (Exception e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", "Internal errorError getting the number of profile users. " + e.getMessage()))
						.build();
			}
			try {
				countPendingActions = DatabaseUMC.countPendingActions(userRootPartitionsParentIds);
			} catch (Exception e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", "Internal errorError getting the number of pending actions. " + e.getMessage()))
						.build();
			}
		}
		// The response is the sum, for example 3 flagged profile users plus 2 pending actions give
		// {"count":5}.
		Integer countTotal = countProfileUsers + countPendingActions;
		Map<String, Integer> map = new HashMap<>();
		map.put("count", countTotal);

		//Map result to String
		try {
			ObjectMapper mapper = new ObjectMapper();
			String responseText = mapper.writeValueAsString(map);
			return Response.status(Response.Status.OK).entity(responseText).build();
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error mapping the Result info to String. Error: " + e.getMessage()))
					.build();
		}
	}

	public static Response refreshLoggedUserRolesInSessionAndPartionsParentGroupCache(HttpServletRequest request) {
		// BEGIN  AUTHENTICATION AND AUTHORIZATION CODE BLOCK */
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build();
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build();
		}
		// END AUTHENTICATION AND AUTHORIZATION CODE BLOCK */

		Response responseRefreshLoggedUserRolesInSession = refreshLoggedUserRolesInSession(httpSession);

		// invalidate the logged user partitions parent group membership cache
		Response responseInvalidateLoggedUserPartitionsParentGroupsCache = invalidateLoggedUserPartitionsParentGroupsCache(httpSession);

		// Both steps run before either result is checked, so cache invalidation also happens when
		// the role refresh failed. It reads the roles the first step just stored, and the role
		// refresh result is reported first.
		if (responseRefreshLoggedUserRolesInSession.getStatus() != Response.Status.OK.getStatusCode())
			return responseRefreshLoggedUserRolesInSession;

		if (responseInvalidateLoggedUserPartitionsParentGroupsCache.getStatus() != Response.Status.OK.getStatusCode())
			return responseInvalidateLoggedUserPartitionsParentGroupsCache;

		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build();
	}

	private static Response invalidateLoggedUserPartitionsParentGroupsCache(HttpSession pHttpSession) {

		//Get the authorized groups of the user
		List<RoleWithChildMembers> sortedUserRolesFullsetList;
		try {
			// Non-transitive and tokenType 1: only each role's parent id is needed, so no child
			// members are fetched from Azure.
			sortedUserRolesFullsetList = ManagerUMC.getMyAuthorizedGroupsMethod(pHttpSession, false, false, 1); // no cache refresh, no transitive
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error getting the root Partition groups of the user. Message: " + e.getMessage()))
					.build();
		}

		// For each group, invalidate the Membership cache of its parent group
		sortedUserRolesFullsetList.forEach(partition -> {
			// The membership cache of every authorized partition's parent group is invalidated,
			// keyed by group id.
			String groupOID = partition.getParent();
			AADGroups.invalidateGroupMembershipwithUsersCache(groupOID);
		});

		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build();
	}

	private static Response refreshLoggedUserRolesInSession(HttpSession pHttpSession) {

		//Get the Azure groups of the user
		List<String> azureUserGroups = null;
		try {
			// ProviderException is answered with 503, while AuthException, a session or token
			// problem, is answered with 401.
			azureUserGroups = AADUsers.getAzureUserGroupsRefreshingUserTokenIfNeeded(pHttpSession);
		} catch (ProviderException ex) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error getting the Azure groups. Message: " + ex.getMessage()))
					.build();
		} catch (AuthException ex) {
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), "Error with the User session or with the User's Azure token. Message: " + ex.getMessage()))
					.build();
		}

		// to get the user roles
		List<String> userRoleIds;
		try {
			// Role ids and manager ids are both derived before the session is touched, so a
			// failure in either leaves the session's old lists in place.
			userRoleIds = getUserRolesIds(azureUserGroups);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error getting the Roles of the user. Message: " + e.getMessage()))
					.build();
		}
		// to get the user profile manager roles
		List<String> userProfileManagerIds;
		try {
			userProfileManagerIds = getUserProfileManagerIds(azureUserGroups);
		} catch (Exception e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Error getting the Profile manager Roles of the user. Message: " + e.getMessage()))
					.build();
		}

		// The user's object id is needed to invalidate the caches below; without it the session is
		// treated as invalid.
		String userOID = SessionManager.getUserOIDFromSession(pHttpSession);
		if (userOID == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Invalid UMC session"))
					.build();
		}
		//invalidate the user ownership and membership cache
		AADUsers.invalidateUserMembershipwithGroupsCache(userOID);
		// The user's membership and ownership caches are both cleared before the new roles are
		// stored.
		AADUsers.invalidateUserOwnershipwithGroupsCache(userOID);

		// store user roles in the session
		Boolean opStatus = SessionManager.setUserRoleIdsToSession(pHttpSession, userRoleIds);
		// setUserRoleIdsToSession reports failure as false, and in that case the manager ids are
		// not written at all.
		if (!opStatus)
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Invalid UMC session"))
					.build();
		//store user profile manager roles in the session
		opStatus = SessionManager.setProfileManagerIdsToSession(pHttpSession, userProfileManagerIds);
		if (!opStatus)
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Invalid UMC session"))
					.build();

		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build();
	}

	private static List<Map<String, String>> unifyMemberOwnerLoggedownedSorted(List<Map<String, String>> memberList, List<Map<String, String>> ownerList, List<Map<String, String>> loggedOwnerList) throws InternalException {

		List<Map<String, String>> resultList = new ArrayList<>();
		Map<String, String> newEntry;

		try {
			// Members and owners are merged by id. Example: members [{id:A}], owners
			// [{id:A},{id:B}] and logged owners [{id:B}] give A with owner "true" and B as a copy
			// of its owner map with userLoggedOwner "true".
			Map<String, Map<String, String>> combinedMap = new HashMap<>();

			// Add the members to the combined map
			for (Map<String, String> entry : memberList) {
				// Members are copied so the input maps stay unchanged. With repeated ids, the
				// later map replaces the earlier one.
				String id = entry.get("id");
				newEntry = new HashMap<>(entry);
				combinedMap.put(id, newEntry); // put overwrites the entry if exists, i.e. if there is an structure with the same ID, the last is the one that remains.
			}

			// Add the owners to the combined map
			for (Map<String, String> entry : ownerList) {
				String id = entry.get("id");
				// An owner who is also a member is flagged on the member's copy. An owner who is
				// not a member is added as a copy of the owner map.
				if (combinedMap.containsKey(id)) {  // if the owner is a member, he is not a new entry: set the flag
					combinedMap.get(id).put("owner", "true");
				} else { // if the owner is NOT a member, he is a new entry: just add him
					newEntry = new HashMap<>(entry);
					combinedMap.put(id, newEntry);
				}
			}

			// Flag the loggedOwners already in the combined map
			for (Map<String, String> entry : loggedOwnerList) {
				String id = entry.get("id");
				// Logged-user ownership is marked only on entries already present; ids found in
				// neither members nor owners are ignored.
				if (combinedMap.containsKey(id)) {
					combinedMap.get(id).put("userLoggedOwner", "true");
				}
			}

			// Convert the combined map values to a list
			resultList = new ArrayList<>(combinedMap.values());

			//SORT
			resultList.sort(Comparator.comparing(entry -> entry.get("displayName")));
		} catch (Exception e) {
			// A null displayName on any entry makes the sort throw. That, like any other error
			// here, is logged and rethrown as InternalException.
			LOGGER.error("unifyMemberOwnerLoggedownedSorted. Error unifiying the Direct Groups. Error: {}", e.getMessage());
			throw new InternalException("Error unifiying the Direct Groups. Message: " + e.getMessage());
		}
		return resultList;
	}
}
