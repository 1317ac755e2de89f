package org.un.dnp.ua.umc.bean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.GenericException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;
import org.un.dnp.ua.umc.dto.RoleWithChildMembers;

public class ManagerUMC {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);

	public static Response getPendingActionsInUserLoggedPartitions(HttpServletRequest request, Boolean pRefreshCache) {
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) {
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build());
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build());
		}

		List<Map<String, Object>> profileUsersList;
		try {
			profileUsersList = getPendingActionsInUserLoggedPartitionsMethod(httpSession, pRefreshCache);
		} catch (Exception e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001",
							new StringBuilder("Internal error. getPendingActionsInUserLoggedPartitions. Error: ")
									.append(e.getMessage()).toString()))
					.build());
		}

		String mapStr;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapStr = mapper.writeValueAsString(profileUsersList);
		} catch (Exception e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001",
							new StringBuilder(
									"Internal error.getPendingActionsInUserLoggedPartitions. Error mapping the Result info to String. Error: ")
									.append(e.getMessage()).toString()))
					.build());
		}

		return (Response.status(Response.Status.OK).entity(mapStr).build());
	}

	private static List<Map<String, Object>> getPendingActionsInUserLoggedPartitionsMethod(HttpSession httpSession,
																						   Boolean pRefreshCache) throws GenericException, SQLException {
		List<Map<String, Object>> userPartitions = ManagerUMC.getMyAllowedPartitionsMethod(httpSession, pRefreshCache); // gets the logged user's allowed partitions
		Set<String> userPartitionsParentIds = userPartitions.stream()
				.map(entry -> String.valueOf(entry.get("parent")))
				.collect(Collectors.toSet());  // Set of Partitions IDs
		return DatabaseUMC.getPendingActionsJoinedWithParentIdListAugWithPartitionName(userPartitionsParentIds);
	}

	public static GenericHTTPReturn deleteUserfromGroupAsMember(HttpSession pHttpSession, String userOID, String groupOID) throws AuthException, ProviderException {

		//delete a member from Group
		GenericHTTPReturn AADResponse = AADUsers.deleteUserfromGroupAsMemberFromEndpoint(pHttpSession, userOID, groupOID);

		// (200) or (204) OK
		if (AADResponse != null) {
			if (AADResponse.getHttpCode() == 200 ||
					AADResponse.getHttpCode() == 204) { // remove the Remaining pending_actions record to that userOID

				try {
					DatabaseUMC.deletePendingActions(userOID, groupOID, null, "delete_user_from_group" /*METHOD*/, null);
				} catch (SQLException e) {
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
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build());
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build());
		}
		// END AUTHENTICATION AND AUTHORIZATION CODE BLOCK */

		//get the allowed viewer root partitions
		List<Map<String, Object>> userRootPartitions;

		try {
			userRootPartitions = ManagerUMC.getMyAllowedViewerRoleRootPartitionsMethod(httpSession);
		} catch (GenericException e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. ").append(e.getMessage()).toString()))
					.build());
		}
		boolean hasGlobalPartition = userRootPartitions.stream()
				.anyMatch(userRootPartition -> GenericUtils.objToStr(userRootPartition.get("partition"), "").toUpperCase().endsWith("-GLOBAL"));

		Integer countProfileUsers = 0;
		Integer countPendingActions = 0;
		if (Boolean.TRUE.equals(hasGlobalPartition)) { // This user is a Global partition viewer.
			//count all
			try {
				countProfileUsers = DatabaseUMC.countProfileUsersWithFlags(null); // null means without filtering by partitions
			} catch (Exception e) {
				return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal errorError getting the number of profile users. ").append(e.getMessage()).toString()))
						.build());
			}
			try {
				countPendingActions = DatabaseUMC.countPendingActions(null); // null means without filtering by partitions
			} catch (Exception e) {
				return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal errorError getting the number of pending actions. ").append(e.getMessage()).toString()))
						.build());
			}
		} else { // This user is not a Global partition viewer. So just filter among his allowed viewer root partions
			Set<String> userRootPartitionsParentIds = userRootPartitions.stream()
					.map(entry -> String.valueOf(entry.get("parent")))
					.collect(Collectors.toSet());  // Set of Partitions IDs
			//count filtered by the list of partitions
			try {
				countProfileUsers = DatabaseUMC.countProfileUsersWithFlags(userRootPartitionsParentIds);
			} catch (Exception e) {
				return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal errorError getting the number of profile users. ").append(e.getMessage()).toString()))
						.build());
			}
			try {
				countPendingActions = DatabaseUMC.countPendingActions(userRootPartitionsParentIds);
			} catch (Exception e) {
				return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal errorError getting the number of pending actions. ").append(e.getMessage()).toString()))
						.build());
			}
		}
		Integer countTotal = countProfileUsers + countPendingActions;
		Map<String, Integer> map = new HashMap<>();
		map.put("count", countTotal);

		//Map result to String
		try {
			ObjectMapper mapper = new ObjectMapper();
			String responseText = mapper.writeValueAsString(map);
			return (Response.status(Response.Status.OK).entity(responseText).build());
		} catch (Exception e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error mapping the Result info to String. Error: ").append(e.getMessage()).toString()))
					.build());
		}
	}

	public static Response refreshLoggedUserRolesInSessionAndPartionsParentGroupCache(HttpServletRequest request) {
		// BEGIN  AUTHENTICATION AND AUTHORIZATION CODE BLOCK */
		HttpSession httpSession = request.getSession(false);
		if (!SessionManager.existsHttpSession(httpSession)) {
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"There is no established session with the platform"))
					.build());
		}
		if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()),
							"The IP origin of the request does not match the IP stored in the session"))
					.build());
		}
		// END AUTHENTICATION AND AUTHORIZATION CODE BLOCK */

		Response responseRefreshLoggedUserRolesInSession = refreshLoggedUserRolesInSession(httpSession);

		// invalidate the logged user partitions parent group membership cache
		Response responseInvalidateLoggedUserPartitionsParentGroupsCache = invalidateLoggedUserPartitionsParentGroupsCache(httpSession);

		if (responseRefreshLoggedUserRolesInSession.getStatus() != Response.Status.OK.getStatusCode())
			return responseRefreshLoggedUserRolesInSession;

		if (responseInvalidateLoggedUserPartitionsParentGroupsCache.getStatus() != Response.Status.OK.getStatusCode())
			return responseInvalidateLoggedUserPartitionsParentGroupsCache;

		return (Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build());
	}

	private static Response invalidateLoggedUserPartitionsParentGroupsCache(HttpSession pHttpSession) {

		//Get the authorized groups of the user
		List<RoleWithChildMembers> sortedUserRolesFullsetList;
		try {
			sortedUserRolesFullsetList = ManagerUMC.getMyAuthorizedGroupsMethod(pHttpSession, false, false, 1); // no cache refresh, no transitive
		} catch (Exception e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error getting the root Partition groups of the user. Message: ").append(e.getMessage()).toString()))
					.build());
		}

		// For each group, invalidate the Membership cache of its parent group
		sortedUserRolesFullsetList.forEach(partition -> {
			String groupOID = partition.getParent();
			AADGroups.invalidateGroupMembershipwithUsersCache(groupOID);
		});

		return (Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build());
	}

	private static Response refreshLoggedUserRolesInSession(HttpSession pHttpSession) {

		//Get the Azure groups of the user
		List<String> azureUserGroups = null;
		try {
			azureUserGroups = AADUsers.getAzureUserGroupsRefreshingUserTokenIfNeeded(pHttpSession);
		} catch (ProviderException ex) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error getting the Azure groups. Message: ").append(ex.getMessage()).toString()))
					.build());
		} catch (AuthException ex) {
			return (Response.status(Response.Status.UNAUTHORIZED)
					.entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode()), new StringBuilder("Error with the User session or with the User's Azure token. Message: ").append(ex.getMessage()).toString()))
					.build());
		}

		// to get the user roles
		List<String> userRoleIds;
		try {
			userRoleIds = getUserRolesIds(azureUserGroups);
		} catch (Exception e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error getting the Roles of the user. Message: ").append(e.getMessage()).toString()))
					.build());
		}
		// to get the user profile manager roles
		List<String> userProfileManagerIds;
		try {
			userProfileManagerIds = getUserProfileManagerIds(azureUserGroups);
		} catch (Exception e) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", new StringBuilder("Internal error. Error getting the Profile manager Roles of the user. Message: ").append(e.getMessage()).toString()))
					.build());
		}

		String userOID = SessionManager.getUserOIDFromSession(pHttpSession);
		if (userOID == null) {
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Invalid UMC session"))
					.build());
		}
		//invalidate the user ownership and membership cache
		AADUsers.invalidateUserMembershipwithGroupsCache(userOID);
		AADUsers.invalidateUserOwnershipwithGroupsCache(userOID);

		// store user roles in the session
		Boolean opStatus = SessionManager.setUserRoleIdsToSession(pHttpSession, userRoleIds);
		if (!opStatus)
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Invalid UMC session"))
					.build());
		//store user profile manager roles in the session
		opStatus = SessionManager.setProfileManagerIdsToSession(pHttpSession, userProfileManagerIds);
		if (!opStatus)
			return (Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(CodeTextResponse.convertToJSON("20001", "Internal error. Invalid UMC session"))
					.build());

		return (Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "OK")).build());
	}

	private static List<Map<String, String>> unifyMemberOwnerLoggedownedSorted(List<Map<String, String>> memberList, List<Map<String, String>> ownerList, List<Map<String, String>> loggedOwnerList) throws InternalException {

		List<Map<String, String>> resultList = new ArrayList<>();
		Map<String, String> newEntry;

		try {
			Map<String, Map<String, String>> combinedMap = new HashMap<>();

			// Add the members to the combined map
			for (Map<String, String> entry : memberList) {
				String id = entry.get("id");
				newEntry = new HashMap<>(entry);
				combinedMap.put(id, newEntry); // put overwrites the entry if exists, i.e. if there is an structure with the same ID, the last is the one that remains.
			}

			// Add the owners to the combined map
			for (Map<String, String> entry : ownerList) {
				String id = entry.get("id");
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
				if (combinedMap.containsKey(id)) {
					combinedMap.get(id).put("userLoggedOwner", "true");
				}
			}

			// Convert the combined map values to a list
			resultList = new ArrayList<>(combinedMap.values());

			//SORT
			resultList.sort(Comparator.comparing(entry -> entry.get("displayName")));
		} catch (Exception e) {
			LOGGER.error("unifyMemberOwnerLoggedownedSorted. Error unifiying the Direct Groups. Error: {}", e.getMessage());
			throw new InternalException(new StringBuilder("Error unifiying the Direct Groups. Message: ").append(e.getMessage()).toString());
		}
		return resultList;
	}
}
