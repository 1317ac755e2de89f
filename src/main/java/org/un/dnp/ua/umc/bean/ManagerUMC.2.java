package org.un.dnp.ua.umc.bean;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADGroups;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.database.DatabaseUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;
import org.un.dnp.ua.umc.dto.Role;

public class ManagerUMC {
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);

	private static List<String> getSortedProfileManagerIdListFromConfig() {
		List<String> idList = null;
		if ((GlobalConfigUMC.configWrapper != null) && (GlobalConfigUMC.configWrapper.getRoles() != null)) {
			try {
				idList = GlobalConfigUMC.configWrapper.getRoles().values().stream()
						.sorted(Comparator.comparing(Role::getPartition)).map(profile -> profile.getProfilemanager())
						.collect(Collectors.toList());
			} catch (Exception e) {
				LOGGER.error(
						"getSortedProfileManagersFromConfig. Error extracting and sorting the Profile Managers from the configuration. Message: {}",
						e.getMessage());
				return null;
			}
		}
		return idList;
	}

	public static Response getGroupDirectUsersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, false, tokenType, "@odata.type", "#microsoft.graph.user");
	}

	public static Response getGroupDirectGrousPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, false, tokenType, "@odata.type", "#microsoft.graph.group");
	}

	public static Response getGroupAllTransMembersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Boolean pTransitive, Integer tokenType) {
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, pTransitive, tokenType, null, null);
	}

	public static Response getGroupAllTransUsersPartitioned(HttpServletRequest request, String pGroupId, Boolean pRefreshCache, Integer tokenType) {
		return getGroupAllTransMembersPartitioned(request, pGroupId, pRefreshCache, true, tokenType, "@odata.type", "#microsoft.graph.user");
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
		temporaryMap.put("id", pGroupId);
		temporaryList.add(temporaryMap);
		try {
			List<Map<String, String>> mergedResultList;
			mergedResultList = mergeWithMyAuthorizedGroups(temporaryList, httpSession, false, tokenType);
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
			allDirectMembersList = getAADDirectMembersFilteredAndSorted(httpSession, pGroupId, pFilterField, pFilterValue, pRefreshCache, tokenType);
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
				allTransMembersList = getAADTransMembersFilteredAndSorted(httpSession, pGroupId, pFilterField, pFilterValue, pRefreshCache, tokenType);
			} catch (ProviderException | InternalException e) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
						"20001", "Internal error." + "getGroupAllTransMembers-getAADTransMembersFilteredAndSorted."
								+ " Error: " + e.getMessage())).build();
			}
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
		
		if (gId == null) return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(
				String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),
				"'gId' parameter cannot be blank")
		).build();

		// Get All Profile - Users related data	
		List<Map<String,Object>> groupProfilesUsersList = null;
		try {
			groupProfilesUsersList = DatabaseUMC.getGroupProfilesWithUsersData(gId);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001",
							"Internal error. Database error. Message: "+e.getMessage()))
					.build();
		}
		
		// Group and nest users inside Profiles
		Set<String> detailKeys = new HashSet<String>(Arrays.asList("pu_user_id", "pu_user_name", "pu_user_email"));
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
		List<Map<String, String>> aadDirectMembersFilteredAndSortedList = convertAndFilterAndSortAADResponseFromArrayNodetoList(aadDirectMembersArrayNode, filterField, filterValue);

		return aadDirectMembersFilteredAndSortedList;
	}

	
	
	
	private static void addDirectFlagToMembers(List<Map<String, String>> allTransMemberList, List<Map<String, String>> allDirectMemberList) {
		// Add the "direct" attribute to all transitive members 
		// that are also present as a Direct membember of the group.
		Set<String> allDirectMemberSetIds = new HashSet<String>();
		for(Map<String, String> directMember: allDirectMemberList) {
			allDirectMemberSetIds.add(directMember.get("id"));
		}
		
		for(Map<String, String> transMember: allTransMemberList) {
			if (allDirectMemberSetIds.contains(transMember.get("id"))) {
				transMember.put("direct", "Direct");
			} else {
				transMember.put("direct", "Transitive");
			}	
		}
	}

	private static void addDirectFlagToDirectValueToMembers(List<Map<String, String>> allDirectMemberList) {
		// Add the "direct" attribute (with value Direct) to all members that are passed 
		for(Map<String, String> transMember: allDirectMemberList) {
			transMember.put("direct", "Direct");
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

		List<Map<String, String>> allTransMembersList;
		try {
			allTransMembersList = getAADUserTransGroupsWithDataSorted(httpSession,
							pUserId, pRefreshCache, tokenType);
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserAllTransGroupsPartitioned-getUserAllTransGroupsPartitionedFilteredAndSorted."
							+ " Error: " + e.getMessage())).build();
		}

		List<Map<String, String>> allDirectMembersList;
		try {
			allDirectMembersList = getAADUserDirectGroupsSorted(httpSession, pUserId, pRefreshCache, tokenType);
		} catch (ProviderException | InternalException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserAllTransGroupsPartitioned-getAADUserDirectGroupsSorted." 
							+ " Error: " + e.getMessage())).build();
		}
		addDirectFlagToMembers(allTransMembersList, allDirectMembersList);


		List<Map<String, String>> mergedResultList;
		try {
			mergedResultList = mergeWithMyAuthorizedGroups(allTransMembersList, httpSession, false, tokenType);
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
		List<Map<String, String>> allDirectGroupsSortedList = ManagerUMC.convertAndFilterAndSortAADResponseFromArrayNodetoList(responseArrayNode, "", "");
		
		return allDirectGroupsSortedList;
	}

	
	
	private static List<Map<String, String>> getAADUserTransGroupsWithDataSorted (HttpSession httpSession, 
			String pUserId, Boolean pRefreshCache, Integer tokenType) 
					throws ProviderException, InternalException {
	
		ArrayNode responseArrayNode = AADUsers.getAzureUserTransGroupsWithData(httpSession, pUserId, pRefreshCache, tokenType);
		List<Map<String, String>> allTransGroupsSortedList = ManagerUMC.convertAndFilterAndSortAADResponseFromArrayNodetoList(responseArrayNode, "", "");
		
		return allTransGroupsSortedList;
	}

	
	
	
	public static Response getUserDirectGroupsMemberPartitioned(HttpServletRequest request, String pUserId, Boolean pRefreshCache, Integer tokenType) {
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
			allDirectGroupsOwnedList = AADUsers.getAzureUserOwnedGroupsList(httpSession, pUserId, true, tokenType);
		} catch (ProviderException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001",
					"Internal error." + "getUserDirectGroupsOwnerPartitioned-getAzureUserOwnedGroupsList." 
							+ " Error: " + e.getMessage())).build();
		}

		List<Map<String, String>> mergedResultList;
		try {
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
	
}
