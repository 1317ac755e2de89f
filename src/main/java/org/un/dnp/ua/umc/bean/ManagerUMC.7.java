package org.un.dnp.ua.umc.bean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import org.un.dnp.ua.common.exception.GenericException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;
import org.un.dnp.ua.umc.dto.ConfigWrapper;
import org.un.dnp.ua.umc.dto.Role;

// Answers requests about the profiles and partitions a user may see or manage, and holds the
// helper checks that decide whether a user has a role or manager rights on a partition.
public class ManagerUMC {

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
        new StringBuilder("Internal error. ").append(e1.getMessage()).toString()
      )).build();
  	}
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
        new StringBuilder("Internal error. Database error. Message: ").append(e.getMessage()).toString()
      )).build();
    }

    //Add the information of the user's partition to each selected Profile
    for (Map<String, Object> profile : allProfilesListScoped){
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
        new StringBuilder("Internal error.allProfiles. Error mapping the Result info to String. Error: ")
          .append(e.getMessage()).toString()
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
      allProfilesList = DatabaseUMC.getAllOrSingleProfileJoinedWithPartitionConfig(profileId);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        new StringBuilder("Internal error. Database error. Message: ").append(e.getMessage()).toString()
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
        new StringBuilder("Internal error. ").append(e.getMessage()).toString()
      )).build();
    }
    String mapStr;
    try {
       ObjectMapper mapper = new ObjectMapper();
       mapStr = mapper.writeValueAsString(result);
    } catch (Exception e) {
      return Response.status(Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(
        "20001",
        new StringBuilder("Internal error.allProfiles. Error mapping the Result info to String. Error: ")
          .append(e.getMessage()).toString()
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
        boolean isRoleMatched = sortedRoleIdsListIntersectedUserWithConfig.contains(role);
        boolean isProfileManagerMatched = sortedProfileManagerIdsListIntersectedUserWithConfig.contains(profilemanager);
        if (isRoleMatched || isProfileManagerMatched) {
          profile.put("userHasRole", isRoleMatched);
          profile.put("userHasProfileManager", isProfileManagerMatched);
          filteredProfilesList.add(profile);
        }
      }
    } catch (Exception e) {
      throw new InternalException(new StringBuilder("Error filtering the Profiles for the user. Message: ").append(e.getMessage()).toString());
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
      for (Map.Entry<String, Role> entry : partitionConfig.getRoles().entrySet()) {
        String roleId = entry.getKey();
        Role role = entry.getValue();
        String roleParent = role.getParent(); // Groupid
        // Check if the roleParent matches any group id within the transGroups
        for (Map<String, Object> rootPartition : rootPartitionsWithGroups) {
          @SuppressWarnings("unchecked")
          List<Map<String, String>> transGroups = (List<Map<String, String>>) rootPartition.get("transGroups");

          if (transGroups != null) {
            boolean parentMatched = transGroups.stream()
              .anyMatch(group -> roleParent != null && roleParent.equals(group.get("id")));
            if (parentMatched) {
              // Check if the roleParent already exists in rootPartitionsWithGroups to avoid duplicating a partition
              boolean alreadyExistsInRootPartitions = rootPartitionsWithGroups.stream()
                .anyMatch(lRootPartition -> roleParent != null
                  && roleParent.equals(lRootPartition.get("parent")));
              if (!alreadyExistsInRootPartitions) {
                Map<String, Object> partitionInfo = new HashMap<>();
                partitionInfo.put("role", roleId);
                partitionInfo.put("partition", role.getPartition());
                partitionInfo.put("parent", role.getParent());
                partitionInfo.put("profilemanager", role.getProfilemanager());
                partitionInfo.put("userHasRole", rootPartition.get("userHasRole"));
                partitionInfo.put("userHasProfileManager", rootPartition.get("userHasProfileManager"));
                partitionInfo.put("rootParent", rootPartition.get("parent"));
                filteredPartitionList.add(partitionInfo);
              }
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
      throw new InternalException(new StringBuilder("Internal error. ").append(e1.getMessage()).toString());
    }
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
      profileData = DatabaseUMC.getProfileData(profileId);
    } catch (Exception e) {
      throw new SQLException("Error executing or processing the query to get the PartitionId of the ProfileId");
    }
    String partitionId = (String) profileData.get("partition_id");
    if (partitionId == null)
      throw new InputValidationException(
        new StringBuilder("The profileId ").append(profileId).append(" does not exist").toString()
      );

    if (isUserProfileManagerOfThePartition(httpSession, partitionId, pRefreshCache))
      return partitionId;
    return null;
  }

  private static Boolean isUserRoleOfThePartition(
    HttpSession httpSession, String partitionId, Boolean pRefreshCache
  ) throws InternalException {
    List<Map<String, Object>> userPartitions;
    try {
      userPartitions = getMyAllowedPartitionsMethod(httpSession, pRefreshCache);
    } catch (GenericException e1) {
      throw new InternalException(new StringBuilder("Internal error. ").append(e1.getMessage()).toString());
    }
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
	  profileData = DatabaseUMC.getProfileData(profileId);
	} catch (Exception e) {
	  throw new SQLException("Error executing or processing the query to get the PartitionId of the ProfileId");
	}
	String partitionId = (String) profileData.get("partition_id");
	if (partitionId == null)
	  throw new InputValidationException(
		new StringBuilder("The profileId ").append(profileId).append(" does not exist").toString()
	  );
	if (isUserRoleOfThePartition(httpSession, partitionId, pRefreshCache))
	  return partitionId;
	return null;
  }
}
