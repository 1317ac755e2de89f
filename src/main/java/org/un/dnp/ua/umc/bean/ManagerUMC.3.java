package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class ManagerUMC {

	// Marks each group with "userLoggedOwner" = "true" when its id is in the list of groups owned by the logged user, "false" otherwise
	private static void addUserLoggedOwnerFlagToGroups(List<Map<String, String>> pGroupList, List<Map<String, String>> pLoggedOwnerList) {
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
		if ((pSearchText==null)||(pSearchText.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON("10103","getUserSearch. Error. searchText parameter cannot be blank")).build();			
		}
		List<Map<String, String>> userSearchResultList = null;
		try {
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

	   	for (JsonNode node : pArrayNode) {
	           Map<String, String> aMap = new HashMap<>();				            
	           aMap.put("id", node.path("id").asText());
	           aMap.put("displayName",  node.path("displayName").asText());
	           aMap.put("mail",  node.path("mail") != null ? node.get("mail").asText() :  null);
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
		if(!GenericUtils.isValidEmail(pEmail)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON("10103","getUserDataFromEmail. Error. User email parameter format is invalid")).build();			
		}

		Map<String, String> userDataResultMap = null;
		try {
			userDataResultMap = AADUsers.getAzureUserDataFromEmail(aHTTPSession, pEmail, pTokenType);			
		} catch (NotFoundException e) {
			// Si el usuario no se encontró, intentar con una API alternativa
			try {
				userDataResultMap = AADUsers.getAzureUserDataFromEmailAlternative(aHTTPSession, pEmail, pTokenType);			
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

	private static String getErrorMessage(String json) {
		try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(json);
            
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
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"uId parameter cannot be blank")).build();			
		}
		if ((groupOID==null)||(groupOID.trim().equals(""))) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.BAD_REQUEST.getStatusCode()),"gId parameter cannot be blank")).build();			
		}
		
		// Calls the API
		GenericHTTPReturn AADResponse = null;
		try {
			AADResponse = AADUsers.addUsertoGroupAsMemberFromEndpoint(aHTTPSession, userOID, groupOID);
		} catch (AuthException e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), "Error gathering the Azure token of the user")).build();
		} catch (Exception e1) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()), e1.getMessage())).build();
		}
		if (AADResponse == null) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.SERVICE_UNAVAILABLE.getStatusCode()),"Error calling Azure service")).build();
		}
		
		// Verifies the API result was correct (200 OK or 204 No Content)
		if ((AADResponse.getHttpCode().intValue()!=200)&&(AADResponse.getHttpCode().intValue()!=204)) {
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
		if ((AADResponse.getHttpCode().intValue() != 200) && (AADResponse.getHttpCode().intValue() != 204)) {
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
			userInProfileWithThatGroup = DatabaseUMC.existsProfileForUserGroup(userOID, groupOID);
		} catch (SQLException e) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON("20001", "Internal error. Database error. Message: " + e.getMessage())).build();
		}
		if (Boolean.TRUE.equals(userInProfileWithThatGroup)) {
			return Response.status(Response.Status.CONFLICT).entity(CodeTextResponse.convertToJSON(String.valueOf(Response.Status.CONFLICT.getStatusCode()), "The user cannot be unassigned from the group because this user is member of a Profile that contains this Group")).build();			
		}
		
		// Calls the API
		GenericHTTPReturn AADResponse = null;
		try {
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
		if ((AADResponse.getHttpCode().intValue() != 200) && (AADResponse.getHttpCode().intValue()!=204)){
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
		if ((AADResponse.getHttpCode().intValue() != 200) && (AADResponse.getHttpCode().intValue() != 204)){
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(),ManagerUMC.getErrorMessage(AADResponse.getContent()))).build();
		} 

		// The process ends
		return Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON(AADResponse.getHttpCode().toString(), "Done")).build();
	}

}
