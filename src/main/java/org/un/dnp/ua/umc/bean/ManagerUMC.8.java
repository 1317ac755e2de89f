package org.un.dnp.ua.umc.bean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.exception.GenericAzureException;
import org.un.dnp.ua.common.exception.GenericException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.database.DatabaseUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class ManagerUMC{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagerUMC.class);
	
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
			transMembersList = getAADTransMembersFilteredAndSorted(httpSession, partitionId, "@odata.type","#microsoft.graph.group", pRefreshCache, true, tokenType );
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
                        String partitionIdStr = partitionId != null ? String.valueOf(partitionId) : "";
                        
                        boolean isInScope = loggedUserPartitions.stream()
                            .anyMatch(p -> {
                                Object parent = p.get("parent");
                                if (parent != null && partitionIdStr.equals(String.valueOf(parent))) {
                                    return true;
                                }
                                return false;
                            });
                        
                        profile.put("profile_in_userlogged_scope", isInScope);
                        return profile;
                    })
                    .collect(Collectors.toList());
            }
            userProfilesGroupsList = filteredProfilesGroups;
        }

        // Define detail keys based on returnBasicFields parameter
        Set<String> detailKeys;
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

}
