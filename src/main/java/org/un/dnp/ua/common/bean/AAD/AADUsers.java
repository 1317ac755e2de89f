/*
 * Wraps the Azure AD Graph calls the program makes about one user. These cover resolving an object
 * id to its sign-in name, listing direct, transitive and owned groups, searching users, finding a
 * user by email, and adding or removing the user as a member or owner of a group. Each endpoint's
 * URL template and timeouts sit in static fields filled through setters, and each call puts ids
 * into the template's placeholder tokens, checking the id format first. Three per-user caches of
 * group arrays share the DataEntry type and expire when read after a set number of milliseconds; a
 * fourth map keeps resolved emails with no expiry. Group lookups read their cache unless a refresh
 * is asked for, then store whatever they fetched, and successful membership or ownership writes
 * drop the affected entries here and in AADGroups.
 */
package org.un.dnp.ua.common.bean.AAD;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.un.dnp.ua.common.dto.AAD.AzureGroupsAndNextLink;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.InternalException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.AAD.AADUtils;
import org.un.dnp.ua.common.utils.generic.GenericUtils;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.json.JSONUtils;

public class AADUsers {
	private static final Logger LOGGER = LoggerFactory.getLogger(AADUsers.class);
	
    /**
     * Placeholder tokens inside the configured URL templates; String.replace swaps every literal
     * occurrence, so a template may hold the same token more than once and all copies get the same
     * value.
     */
    private static final String AAD_USERID_URL_LABEL = "{{{aadUserId}}}";
	private static final String AAD_USEREMAIL_URL_LABEL = "{{{userEmail}}}";
	private static final String AAD_USERSEARCHTEXT_URL_LABEL = "{{{searchText}}}";
    private static final String AAD_GROUPID_URL_LABEL = "{{{aadGroupId}}}";
  
    
    /**
     * Name of the top-level array that holds the result items in a Graph response; both group
     * parsers return null when it is missing or not an array.
     */
    private static final String USERGROUPS_JSON_FIELD_NAME = "value";
    /**
     * Paging field; when a response carries it, its text is the full URL of the next page, and its
     * absence ends the paged transitive-membership loop.
     */
    private static final String USERGROUPS_NEXTLINK_JSON_FIELD_NAME = "@odata.nextLink";
    /**
     * Field read from each object in the transitive-membership array; objects without it are
     * skipped rather than failing the page.
     */
    private static final String GROUPID_JSON_FIELD_NAME = "id";
    /**
     * Field read by getAzureUserEmailFromGraph as the user's email; a response without it raises
     * ProviderException.
     */
    private static final String USEREMAIL_JSON_FIELD_NAME = "userPrincipalName";
    
    /**
     * Drops both the direct-groups and the transitive-groups entry for the user, because adding or
     * removing a membership changes both lists; user_id must not be null, since
     * ConcurrentHashMap.remove rejects null keys and nothing here catches that.
     */
    public static void invalidateUserMembershipwithGroupsCache (String user_id) {
    	invalidateDirecGroupsFromUserDirectGroupsCache(user_id);
    	invalidateTransGroupsWithDataFromUserTransGroupsWithDataCache(user_id);
    }

    /**
     * Only the owned-groups cache depends on ownership, so this clears just that entry for the
     * user; a null id throws from ConcurrentHashMap.remove.
     */
    public static void invalidateUserOwnershipwithGroupsCache (String user_id) {
    	invalidateOwnedGroupsFromUserIdCache(user_id);
    }

    
    /**
     * User id to email map with an initial capacity of 200 and no expiry; entries stay until
     * overwritten, since nothing in this class removes them.
     */
    private static ConcurrentHashMap<String, String> userIdToUserEmailAlreadyResolved = new ConcurrentHashMap<String, String>(200);
    /**
     * Returns the cached email or null on a miss; a null id makes ConcurrentHashMap.get throw,
     * which is caught, logged as a warning and also reported as null, so callers cannot tell the
     * two cases apart.
     */
    public static String getUserEmailFromUserIdCache (String pUserId) {
    	String strResult;

    	try {
    		strResult = userIdToUserEmailAlreadyResolved.get(pUserId);
    	} catch (Exception ex) {
    		LOGGER.warn("getUserEmailFromUserId. Error getting the userId: " + pUserId + ". MSG: " + ex.getMessage());
    		
    		strResult = null;
    	}
    	
    	return strResult;
    }

    /**
     * Stores or overwrites the email for the id and returns true; a null id or null email makes
     * ConcurrentHashMap.put throw, which is caught, logged, and reported as false.
     */
    public static Boolean addUserEmailToUserIdCache (String pUserId, String pUserEmail) {
    	Boolean blResult;
    	try {
    		userIdToUserEmailAlreadyResolved.put(pUserId, pUserEmail);
    		blResult = true;
    	} catch (Exception ex) {
    		LOGGER.warn("addUserEmailFromUserId. Error adding the userId: " + pUserId + " userEmail: " + pUserEmail + ". MSG: " + ex.getMessage());
    		blResult = false;
    	}
    	return blResult;
    }
    
    /************************************
     * **********************************
     * ********** getUserGroups section
     * **********************************
     * **********************************
     */
    static String getUserGroupsURL;

    /**
     * The template set here feeds three paths: getAzureUserGroupsResponse substitutes the user id
     * and POSTs, the session-token variant uses it unchanged, and the transitive-membership first
     * page substitutes the id and sends a GET.
     */
    @Autowired
    public static void setGetUserGroupsURL(String pgetUserGroupsURL) {
        AADUsers.getUserGroupsURL = pgetUserGroupsURL;
    }

    /**
     * Connection timeout shared by every call that uses getUserGroupsURL, including the next-link
     * page fetches of the paged lookup.
     */
    static Integer getUserGroupsConnTimeout;

    @Autowired
    public static void setGetUserGroupsConnTimeout(Integer pgetUserGroupsConnTimeout) {
        AADUsers.getUserGroupsConnTimeout = pgetUserGroupsConnTimeout;
    }

    /**
     * Read timeout paired with the connection timeout above for the same group-listing calls.
     */
    static Integer getUserGroupsReadTimeout;

    @Autowired
    public static void setGetUserGroupsReadTimeout(Integer pgetUserGroupsReadTimeout) {
        AADUsers.getUserGroupsReadTimeout = pgetUserGroupsReadTimeout;
    }

    
    /************************************
     * **********************************
     * ********** getUserDirectGroups section
     * **********************************
     * **********************************
     */

    static String getUserDirectGroupsURL;
    /**
     * Template for one user's direct groups; getAzureUserDirecGroupsFromEndpoint replaces the user
     * id token and hands the URL to the paging helper.
     */
    @Autowired
    public static void setGetUserDirectGroupsURL(String pgetUserDirectGroupsURL) {
        AADUsers.getUserDirectGroupsURL = pgetUserDirectGroupsURL;
    }

    static Integer getUserDirectGroupsConnTimeout;

    @Autowired
    public static void setGetUserDirectGroupsConnTimeout(Integer pgetUserDirectGroupsConnTimeout) {
    	AADUsers.getUserDirectGroupsConnTimeout = pgetUserDirectGroupsConnTimeout;
    }

    static Integer getUserDirectGroupsReadTimeout;

    @Autowired
    public static void setGetUserDirectGroupsReadTimeout(Integer pgetUserDirectGroupsReadTimeout) {
    	AADUsers.getUserDirectGroupsReadTimeout = pgetUserDirectGroupsReadTimeout;
    }

    /**
     * Lifetime in milliseconds of a direct-groups cache entry, added to the current time when the
     * entry is stored; if it is still null then, unboxing throws inside the setter's try and the
     * store is reported as false.
     */
    static Integer getUserDirectGroupsExpirationCacheMs;

    public static Integer getGetUserDirectGroupsExpirationCacheMs() {
        return getUserDirectGroupsExpirationCacheMs;
    }

    public static void setGetUserDirectGroupsExpirationCacheMs(Integer getGetUserDirectGroupsExpirationCacheMs) {
        AADUsers.getUserDirectGroupsExpirationCacheMs = getGetUserDirectGroupsExpirationCacheMs;
    }
    
    
    /************************************
     * **********************************
     * ********** getUserTransGroupsWithData section
     * **********************************
     * **********************************
     */

    static String getUserTransGroupsWithDataURL;
    /**
     * Template for a user's transitive groups with their data; only the user id token is replaced
     * before the paging helper is called.
     */
    @Autowired
    public static void setGetUserTransGroupsWithDataURL(String pgetUserTransGroupsWithDataURL) {
        AADUsers.getUserTransGroupsWithDataURL = pgetUserTransGroupsWithDataURL;
    }

    static Integer getUserTransGroupsWithDataConnTimeout;

    @Autowired
    public static void setGetUserTransGroupsWithDataConnTimeout(Integer pgetUserTransGroupsWithDataConnTimeout) {
    	AADUsers.getUserTransGroupsWithDataConnTimeout = pgetUserTransGroupsWithDataConnTimeout;
    }

    static Integer getUserTransGroupsWithDataReadTimeout;

    @Autowired
    public static void setGetUserTransGroupsWithDataReadTimeout(Integer pgetUserTransGroupsWithDataReadTimeout) {
    	AADUsers.getUserTransGroupsWithDataReadTimeout = pgetUserTransGroupsWithDataReadTimeout;
    }

    /**
     * Lifetime in milliseconds of a transitive-groups cache entry; read through its getter when an
     * entry is stored.
     */
    static Integer getUserTransGroupsWithDataExpirationCacheMs;

    public static Integer getGetUserTransGroupsWithDataExpirationCacheMs() {
        return getUserTransGroupsWithDataExpirationCacheMs;
    }

    @Autowired
    public static void setGetUserTransGroupsWithDataExpirationCacheMs(Integer getUserTransGroupsWithDataExpirationCacheMs) {
    	AADUsers.getUserTransGroupsWithDataExpirationCacheMs = getUserTransGroupsWithDataExpirationCacheMs;
    }
    
    
    
    /************************************
     * **********************************
     * ********** getUsersearch section
     * **********************************
     * **********************************
     */
    static String getUserSearchGraphURL;
    /**
     * Unlike most sections, the search settings are read through these getters rather than by
     * direct field access.
     */
    public static String getGetUserSearchGraphURL() {
		return getUserSearchGraphURL;
	}
    @Autowired
	public static void setGetUserSearchGraphURL(String pgetUserSearchGraphURL) {
		AADUsers.getUserSearchGraphURL = pgetUserSearchGraphURL;
	}

    static Integer getUserSearchGraphConnTimeout;
    public static Integer getGetUserSearchGraphConnTimeout() {
		return getUserSearchGraphConnTimeout;
	}
    @Autowired
	public static void setGetUserSearchGraphConnTimeout(Integer pgetUserSearchGraphConnTimeout) {
		AADUsers.getUserSearchGraphConnTimeout = pgetUserSearchGraphConnTimeout;
	}

    static Integer getUserSearchGraphReadTimeout;
    public static Integer getGetUserSearchGraphReadTimeout() {
		return getUserSearchGraphReadTimeout;
	}
    @Autowired
	public static void setGetUserSearchGraphReadTimeout(Integer pgetUserSearchGraphReadTimeout) {
		AADUsers.getUserSearchGraphReadTimeout = pgetUserSearchGraphReadTimeout;
	}

    
    
    
    /************************************
     * **********************************
     * ********** getUserInfo section
     * **********************************
     * **********************************
     */

   static String getUserInfoGraphURL;
    /**
     * Template for the single-user info lookup; both the raw-token and the session-based info
     * calls substitute the user id into it.
     */
    @Autowired
    public static void setGetUserInfoGraphURL(String pgetUserInfoGraphURL) {
        AADUsers.getUserInfoGraphURL = pgetUserInfoGraphURL;
    }

    static Integer getUserInfoGraphConnTimeout;

    @Autowired
    public static void setGetUserInfoGraphConnTimeout(Integer pgetUserInfoGraphConnTimeout) {
        AADUsers.getUserInfoGraphConnTimeout = pgetUserInfoGraphConnTimeout;
    }

    static Integer getUserInfoGraphReadTimeout;

    @Autowired
    public static void setGetUserInfoGraphReadTimeout(Integer pgetUserInfoGraphReadTimeout) {
        AADUsers.getUserInfoGraphReadTimeout = pgetUserInfoGraphReadTimeout;
    }
    
    
    
    
    /*******************************************************
	 *                      AAD GetOwnedGroups Endpoint 
	 ******************************************************/
    static String getOwnedGroupsGraphURL;

    /**
     * Template for the groups a user owns; the user id token is replaced before the paging helper
     * fetches every page.
     */
    @Autowired
    public static void setgetOwnedGroupsGraphURL(String pgetOwnedGroupsGraphURL) {
        AADUsers.getOwnedGroupsGraphURL = pgetOwnedGroupsGraphURL;
    }

    static Integer getOwnedGroupsGraphReadTimeout;

    @Autowired
    public static void setgetOwnedGroupsGraphReadTimeout(Integer pgetOwnedGroupsGraphReadTimeout) {
        AADUsers.getOwnedGroupsGraphReadTimeout = pgetOwnedGroupsGraphReadTimeout;
    }

    static Integer getOwnedGroupsGraphConnTimeout;

    @Autowired
    public static void setgetOwnedGroupsGraphConnTimeout(Integer pgetOwnedGroupsGraphConnTimeout) {
        AADUsers.getOwnedGroupsGraphConnTimeout = pgetOwnedGroupsGraphConnTimeout;
    }
 
    /**
     * Lifetime in milliseconds of an owned-groups cache entry; setOwnedGroupsFromUserIdCache reads
     * the field directly rather than through this getter.
     */
    static Integer getOwnedGroupsGraphExpirationCacheMs;

    public static Integer getGetOwnedGroupsGraphExpirationCacheMs() {
        return getOwnedGroupsGraphExpirationCacheMs;
    }

    @Autowired
    public static void setGetOwnedGroupsGraphExpirationCacheMs(Integer getOwnedGroupsGraphExpirationCacheMs) {
    	AADUsers.getOwnedGroupsGraphExpirationCacheMs = getOwnedGroupsGraphExpirationCacheMs;
    }
    
    
    
    
    /************************************
     * **********************************
     * ********** getUserDataFromEmail section
     * **********************************
     * **********************************
     */
   static String getUserDataFromEmailGraphURL;
    /**
     * Template for the single-object email lookup; the email is substituted for the userEmail
     * token as given, after getAzureUserDataFromEmail has checked its format.
     */
    @Autowired
    public static void setGetUserDataFromEmailGraphURL(String pgetUserDataFromEmailGraphURL) {
    	AADUsers.getUserDataFromEmailGraphURL = pgetUserDataFromEmailGraphURL;
    }

    static Integer getUserDataFromEmailGraphConnTimeout;

    @Autowired
    public static void setGetUserDataFromEmailGraphConnTimeout(Integer pgetUserDataFromEmailGraphConnTimeout) {
    	AADUsers.getUserDataFromEmailGraphConnTimeout = pgetUserDataFromEmailGraphConnTimeout;
    }

    static Integer getUserDataFromEmailGraphReadTimeout;

    @Autowired
    public static void setGetUserDataFromEmailGraphReadTimeout(Integer pgetUserDataFromEmailGraphReadTimeout) {
    	AADUsers.getUserDataFromEmailGraphReadTimeout = pgetUserDataFromEmailGraphReadTimeout;
    }

    /************************************
     * **********************************
     * ********** getUserDataFromEmailAlt section
     * **********************************
     * **********************************
     */
   static String getUserDataFromEmailAltGraphURL;
    /**
     * Template for the list-returning email lookup used by the Alternative methods; the first
     * array element is taken as the user.
     */
    @Autowired
    public static void setGetUserDataFromEmailAltGraphURL(String pgetUserDataFromEmailAltGraphURL) {
    	AADUsers.getUserDataFromEmailAltGraphURL = pgetUserDataFromEmailAltGraphURL;
    }

    static Integer getUserDataFromEmailAltGraphConnTimeout;

    @Autowired
    public static void setGetUserDataFromEmailAltGraphConnTimeout(Integer pgetUserDataFromEmailAltGraphConnTimeout) {
    	AADUsers.getUserDataFromEmailAltGraphConnTimeout = pgetUserDataFromEmailAltGraphConnTimeout;
    }

    static Integer getUserDataFromEmailAltGraphReadTimeout;

    @Autowired
    public static void setGetUserDataFromEmailAltGraphReadTimeout(Integer pgetUserDataFromEmailAltGraphReadTimeout) {
    	AADUsers.getUserDataFromEmailAltGraphReadTimeout = pgetUserDataFromEmailAltGraphReadTimeout;
    }
    
    
    
    /************************************
     * **********************************
     * ********** add a User to a Group as an Owner (Graph)
     * **********************************
     * **********************************
     */
    static String addUsertoGroupAsOwnerGraphURL;
   /**
    * Template for adding an owner; only the group id token is replaced, because the user goes in
    * the request body.
    */
   @Autowired
   public static void setAddUsertoGroupAsOwnerGraphURL(String paddUsertoGroupAsOwnerGraphURL) {
	   AADUsers.addUsertoGroupAsOwnerGraphURL = paddUsertoGroupAsOwnerGraphURL;
   }

   static Integer addUsertoGroupAsOwnerGraphConnTimeout;

   @Autowired
   public static void setAddUsertoGroupAsOwnerGraphConnTimeout(Integer paddUsertoGroupAsOwnerGraphConnTimeout) {
	   AADUsers.addUsertoGroupAsOwnerGraphConnTimeout = paddUsertoGroupAsOwnerGraphConnTimeout;
   }

   static Integer addUsertoGroupAsOwnerGraphReadTimeout;

   @Autowired
   public static void setAddUsertoGroupAsOwnerGraphReadTimeout(Integer paddUsertoGroupAsOwnerGraphReadTimeout) {
	   AADUsers.addUsertoGroupAsOwnerGraphReadTimeout = paddUsertoGroupAsOwnerGraphReadTimeout;
   }
    
   
   /************************************
    * **********************************
    * ********** add a User to a Group as a Member (Graph)
    * **********************************
    * **********************************
    */
   static String addUsertoGroupAsMemberGraphURL;
  /**
   * Template for adding a member; like the owner variant, the user id goes in the body and only
   * the group id is substituted.
   */
  @Autowired
  public static void setAddUsertoGroupAsMemberGraphURL(String paddUsertoGroupAsMemberGraphURL) {
	   AADUsers.addUsertoGroupAsMemberGraphURL = paddUsertoGroupAsMemberGraphURL;
  }

  static Integer addUsertoGroupAsMemberGraphConnTimeout;

  @Autowired
  public static void setAddUsertoGroupAsMemberGraphConnTimeout(Integer paddUsertoGroupAsMemberGraphConnTimeout) {
	   AADUsers.addUsertoGroupAsMemberGraphConnTimeout = paddUsertoGroupAsMemberGraphConnTimeout;
  }

  static Integer addUsertoGroupAsMemberGraphReadTimeout;

  @Autowired
  public static void setAddUsertoGroupAsMemberGraphReadTimeout(Integer paddUsertoGroupAsMemberGraphReadTimeout) {
	   AADUsers.addUsertoGroupAsMemberGraphReadTimeout = paddUsertoGroupAsMemberGraphReadTimeout;
  }
   
  /************************************
   * **********************************
   * ********** delete a User from a Group as an Owner (Graph)
   * **********************************
   * **********************************
   */
  static String delUserfromGroupAsOwnerGraphURL;
 /**
  * Template for removing an owner; both group and user id tokens are replaced, since the user is
  * part of the DELETE URL.
  */
 @Autowired
 public static void setDelUserfromGroupAsOwnerGraphURL(String pdelUserfromGroupAsOwnerGraphURL) {
	 AADUsers.delUserfromGroupAsOwnerGraphURL = pdelUserfromGroupAsOwnerGraphURL;
 }

 static Integer delUserfromGroupAsOwnerGraphConnTimeout;

 @Autowired
 public static void setDelUserfromGroupAsOwnerGraphConnTimeout(Integer pdelUserfromGroupAsOwnerGraphConnTimeout) {
	 AADUsers.delUserfromGroupAsOwnerGraphConnTimeout = pdelUserfromGroupAsOwnerGraphConnTimeout;
 }

 static Integer delUserfromGroupAsOwnerGraphReadTimeout;

 @Autowired
 public static void setDelUserfromGroupAsOwnerGraphReadTimeout(Integer pdelUserfromGroupAsOwnerGraphReadTimeout) {
	 AADUsers.delUserfromGroupAsOwnerGraphReadTimeout = pdelUserfromGroupAsOwnerGraphReadTimeout;
 }

 /************************************
  * **********************************
  * ********** delete a User from a Group as a Member (Graph)
  * **********************************
  * **********************************
  */
 static String delUserfromGroupAsMemberGraphURL;

 /**
  * Template for removing a member; both the group and user tokens are substituted into it.
  */
 public static void setDelUserfromGroupAsMemberGraphURL(String pdelUserfromGroupAsMemberGraphURL) {
	 AADUsers.delUserfromGroupAsMemberGraphURL = pdelUserfromGroupAsMemberGraphURL;
 }

 static Integer delUserfromGroupAsMemberGraphConnTimeout;

 @Autowired
 public static void setDelUserfromGroupAsMemberGraphConnTimeout(Integer pdelUserfromGroupAsMemberGraphConnTimeout) {
	 AADUsers.delUserfromGroupAsMemberGraphConnTimeout = pdelUserfromGroupAsMemberGraphConnTimeout;
 }

 static Integer delUserfromGroupAsMemberGraphReadTimeout;

 @Autowired
 public static void setDelUserfromGroupAsMemberGraphReadTimeout(Integer pdelUserfromGroupAsMemberGraphReadTimeout) {
	 AADUsers.delUserfromGroupAsMemberGraphReadTimeout = pdelUserfromGroupAsMemberGraphReadTimeout;
 }
 
 
    /**********************************
     * **********************************
     * **********************************
     * AAD GET DIRECT GROUPS FUNCTIONS
     * **********************************
     * **********************************
     **********************************
     */
    public static class DataEntry {
    	/**
    	 * Absolute expiry moment as epoch milliseconds, computed as store time plus the section's
    	 * configured lifetime, not a duration.
    	 */
    	private Long  expirationts;	// in miliseconds
    	/**
    	 * The cached Graph result; a null value makes every cache getter report a miss even if the
    	 * entry has not expired.
    	 */
    	private ArrayNode value;
    	
		public DataEntry(Long expirationts, ArrayNode value) {
			super();
			this.expirationts = expirationts;
			this.value = value;
		}
		
		public Long getExpirationts() {
			return expirationts;
		}
		public void setExpirationts(Long expirationts) {
			this.expirationts = expirationts;
		}
		public ArrayNode getValue() {
			return value;
		}
		public void setValue(ArrayNode value) {
			this.value = value;
		}
    	
    }
    
    /**
     * Direct groups cache keyed by user id; entries are added by the setter, removed on expired
     * reads, and removed on membership changes.
     */
    private static ConcurrentHashMap<String, DataEntry> userIdToDirectGroupsAlreadyResolved = new ConcurrentHashMap<String, DataEntry>(200);
    
    /**
     * Returns the cached array only when an entry exists, has both fields set and its expiry is
     * still in the future; otherwise it returns null so callers fetch again.
     */
    public static ArrayNode getDirecGroupsFromUserDirectGroupsCache (String pUserId) {
		DataEntry locDataEntry = null;
		try {
			locDataEntry = userIdToDirectGroupsAlreadyResolved.get(pUserId);
			if (	(locDataEntry == null)||
					(locDataEntry.getValue() == null)||
					(locDataEntry.getExpirationts() == null))
				return null;
			else {
				// Strict comparison: with a lifetime of 60000 ms stored at 1,000,000, a read at
				// 1,059,999 hits and a read at 1,060,000 misses and removes the entry.
				if (locDataEntry.getExpirationts() > System.currentTimeMillis()) {
					return locDataEntry.getValue();
				}
				else {
					// Delete entry from the hashMap to clean memory
					userIdToDirectGroupsAlreadyResolved.remove(pUserId);
					
					// Expired entries are only removed here, when someone reads them; an entry
					// never read again stays in the map.
					return null;
				}
			}
		} catch (Exception ex) {
			// A null user id lands here, because ConcurrentHashMap.get rejects null keys; the
			// failure is logged and reported as a plain miss.
			LOGGER.error("getDirecGroupsFromUserDirectGroupsCache." +
							" Error getting the userId: " + pUserId + 
							". MSG: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Stores the array with an expiry of now plus the configured lifetime and returns true, or
	 * false if anything in the try throws; the caller in this class ignores the result.
	 */
	public static Boolean setDirecGroupsFromUserDirectGroupsCache (String pUserId, ArrayNode userDirectGroups) {
		Boolean blResult;

		try {
			// The "AADUsers.getUserDirectGroupsExpirationCacheMs" milliseconds indicates how long group content will be valid
			
			Long expirationTime = System.currentTimeMillis() + AADUsers.getGetUserDirectGroupsExpirationCacheMs();
			
			// Example: now = 1,000,000 ms and a lifetime of 300000 ms give an expiry of 1,300,000;
			// a null array is stored too, but the getter treats it as a miss.
			DataEntry dataEntryToSet = new DataEntry(expirationTime, userDirectGroups);
			
			// Overwrites any earlier entry for the user, so a forced refresh replaces the old
			// array and resets its expiry.
			userIdToDirectGroupsAlreadyResolved.put(pUserId, dataEntryToSet);
			blResult = true;
		} catch (Exception ex) {
			LOGGER.error("setDirecGroupsFromUserDirectGroupsCache." +
							" Error adding the userId: " + pUserId + 
							". Content: " + userDirectGroups.toString() +
							". MSG: " + ex.getMessage());
			blResult = false;
		}

		return blResult;

	}
	
    /**
     * Called from invalidateUserMembershipwithGroupsCache after a successful member add or delete;
     * the next lookup goes back to Graph.
     */
    public static void invalidateDirecGroupsFromUserDirectGroupsCache (String user_id) {
    	userIdToDirectGroupsAlreadyResolved.remove(user_id);
    }

    /**********************************
     * **********************************
     * **********************************
     * AAD GET TRANS GROUPS WITH DATA FUNCTIONS
     * **********************************
     * **********************************
     **********************************
     */

    private static ConcurrentHashMap<String, DataEntry> userIdToTransGroupsWithDataAlreadyResolved = new ConcurrentHashMap<String, DataEntry>(200);
    
    /**
     * Same expiry rules as the direct-groups getter, applied to the transitive-groups map: null,
     * incomplete or expired entries give null, and expired ones are removed.
     */
    public static ArrayNode getTransGroupsWithDataFromUserTransGroupsWithDataCache (String pUserId) {
		DataEntry locDataEntry = null;
		try {
			locDataEntry = userIdToTransGroupsWithDataAlreadyResolved.get(pUserId);
			if (	(locDataEntry == null)||
					(locDataEntry.getValue() == null)||
					(locDataEntry.getExpirationts() == null))
				return null;
			else {
				// Expiry must be strictly later than the current time for a hit; an entry whose
				// expiry equals now is already treated as stale.
				if (locDataEntry.getExpirationts() > System.currentTimeMillis()) {
					return locDataEntry.getValue();
				}
				else {
					// Delete entry from the hashMap to clean memory
					userIdToTransGroupsWithDataAlreadyResolved.remove(pUserId);
					
					// Null tells getAzureUserTransGroupsWithData to call the endpoint and store a
					// fresh entry.
					return null;
				}
			}
		} catch (Exception ex) {
			// Null keys reach this catch through ConcurrentHashMap.get and end as a cache miss.
			LOGGER.error("getTransGroupsWithDataFromUserDirectGroupsCache." +
							" Error getting the userId: " + pUserId + 
							". MSG: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Expiry is now plus getUserTransGroupsWithDataExpirationCacheMs; a null lifetime throws while
	 * unboxing and the store returns false.
	 */
	public static Boolean setTransGroupsWithDataFromUserTransGroupsWithDataCache (String pUserId, ArrayNode userDirectGroups) {
		Boolean blResult;

		try {
			// The "AADUsers.getUserTransGroupsWithDataExpirationCacheMs" milliseconds indicates how long group content will be valid
			
			Long expirationTime = System.currentTimeMillis() + getGetUserTransGroupsWithDataExpirationCacheMs();
			
			// Wraps the array and its absolute expiry; the map then holds the latest entry per
			// user.
			DataEntry dataEntryToSet = new DataEntry(expirationTime, userDirectGroups);
			
			userIdToTransGroupsWithDataAlreadyResolved.put(pUserId, dataEntryToSet);
			blResult = true;
		} catch (Exception ex) {
			LOGGER.error("setTransGroupsWithDataFromUserDirectGroupsCache." +
							" Error adding the userId: " + pUserId + 
							". Content: " + userDirectGroups.toString() +
							". MSG: " + ex.getMessage());
			blResult = false;
		}

		return blResult;

	}
	
    /**
     * Used on membership changes because a new direct membership can change the transitive list as
     * well.
     */
    public static void invalidateTransGroupsWithDataFromUserTransGroupsWithDataCache (String user_id) {
    	userIdToTransGroupsWithDataAlreadyResolved.remove(user_id);
    }

    /**********************************
     * **********************************
     * **********************************
     * AAD GET OWNED GROUPS FUNCTIONS
     * **********************************
     * **********************************
     **********************************
     */

    private static ConcurrentHashMap<String, DataEntry> userIdToOwnedGroupsAlreadyResolved = new ConcurrentHashMap<String, DataEntry>(200);

    /**
     * Same hit, miss and expiry-on-read logic as the other two group caches, applied to owned
     * groups.
     */
    public static ArrayNode getOwnedGroupsFromUserIdCache (String pUserId) {
		DataEntry locDataEntry = null;
		try {
			locDataEntry = userIdToOwnedGroupsAlreadyResolved.get(pUserId);
			if (	(locDataEntry == null)||
					(locDataEntry.getValue() == null)||
					(locDataEntry.getExpirationts() == null))
				return null;
			else {
				// Hit only while the stored expiry is strictly in the future.
				if (locDataEntry.getExpirationts() > System.currentTimeMillis()) {
					return locDataEntry.getValue();
				}
				else {
					// Delete entry from the hashMap to clean memory
					userIdToOwnedGroupsAlreadyResolved.remove(pUserId);
					
					return null;
				}
			}
		} catch (Exception ex) {
			// Reached when the user id is null, since the concurrent map cannot look up a null
			// key; the result is a miss.
			LOGGER.error("getOwnedGroupsFromUserIdCache." +
							" Error getting the userId: " + pUserId + 
							". MSG: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Reads the lifetime field directly; with a lifetime of 120000 ms and now = 5,000,000 the
	 * entry expires at 5,120,000.
	 */
	public static Boolean setOwnedGroupsFromUserIdCache (String pUserId, ArrayNode nodeEntry) {
		Boolean blResult;

		try {
			// The "AADUsers.getOwnedGroupsGraphExpirationCacheMs" milliseconds indicates how long group content will be valid
			
			Long expirationTime = System.currentTimeMillis() + AADUsers.getOwnedGroupsGraphExpirationCacheMs;
			
			// A null nodeEntry is stored as well; the getter then reports a miss for it.
			DataEntry dataEntryToSet = new DataEntry(expirationTime, nodeEntry);
			
			userIdToOwnedGroupsAlreadyResolved.put(pUserId, dataEntryToSet);
			blResult = true;
		} catch (Exception ex) {
			LOGGER.error("setOwnedGroupsFromUserIdCache." +
							" Error adding the userId: " + pUserId + 
							". Content: " + nodeEntry.toString() +
							". MSG: " + ex.getMessage());
			blResult = false;
		}

		return blResult;

	}
	
    /**
     * Cleared after a successful owner add or delete so the next owned-groups lookup fetches
     * again.
     */
    public static void invalidateOwnedGroupsFromUserIdCache (String user_id) {
    	userIdToOwnedGroupsAlreadyResolved.remove(user_id);
    }
    
    
  /**
   * Resolves an object id to its userPrincipalName with the given bearer token; a 200 with that
   * field returns its text, a 401 becomes AuthException, and any other status, unparsable body or
   * missing field becomes ProviderException.
   */
  public static String getAzureUserEmailFromGraph(String userOID, String bearerToken) throws ProviderException, AuthException {

		String azureUserEmail = null;
		GenericHTTPReturn azureUserInfoResponse = null;
		// The id format check in getAzureUserInfoResponse throws ProviderException, which is
		// caught and rethrown with this method's prefix added to the message.
		try {
			azureUserInfoResponse = getAzureUserInfoResponse(userOID, bearerToken);
		} catch (ProviderException ex) {
			throw new ProviderException(  "getAzureUserInfo. Error calling Azure service. Message:"
					+ ex.getMessage());
		}

		if (azureUserInfoResponse != null) {
			// Only 200 counts as success; other 2xx codes fall into the generic error branch
			// below.
			if (azureUserInfoResponse.getHttpCode() == 200) {
				JsonNode azureUserEmailResponseJSONObjectNode = getJsonNodeFromAzureResponse(azureUserInfoResponse.getContent());
				if (azureUserEmailResponseJSONObjectNode == null) {

					throw new ProviderException(
							"getAzureUserEmail. Invalid JSON format of the response from azure");
				}
				// The field must exist; if present, asText turns even a non-string value into text
				// rather than failing.
				if (azureUserEmailResponseJSONObjectNode.has(USEREMAIL_JSON_FIELD_NAME)) {
					try {
						azureUserEmail = azureUserEmailResponseJSONObjectNode.get(USEREMAIL_JSON_FIELD_NAME).asText();
					} catch (Exception e) {
						throw new ProviderException(
								"getAzureUserEmail. Invalid JSON format in the response from azure. " + "Field "
										+ USEREMAIL_JSON_FIELD_NAME + ".  " + e.getMessage());
					}
				} else {
					throw new ProviderException(
							"getAzureUserEmail. Invalid JSON format in the response from azure. " + "Field "
									+ USEREMAIL_JSON_FIELD_NAME + " does not exist");
				}
			} else if (azureUserInfoResponse.getHttpCode() == 401) {
				// Unauthorized
				throw new AuthException("getAzureUserEmail. Invalid response from Azure. HTTP Code:"
						+ azureUserInfoResponse.getHttpCode());
			} 
			else {
				// Non-401 failures carry the status and the full response content in the message
				// to help diagnosis.
				throw new ProviderException("getAzureUserEmail. Invalid response from Azure. HTTP Code:"
						+ azureUserInfoResponse.getHttpCode() + ". Response content:" + azureUserInfoResponse.getContent());
			}
			
		} else {
			// A null return from the HTTP helper is treated as a failed call rather than an empty
			// result.
			throw new ProviderException("getAzureUserEmail. Error calling Azure service");
		}
		return azureUserEmail;
	}

	/**
	 * Checks the id format before the id is put into the URL, then sends a GET with the caller's
	 * token and the user-info timeouts.
	 */
	private static GenericHTTPReturn getAzureUserInfoResponse(String userOID, String bearerToken) throws ProviderException {


		if (!AADUtils.isValidAADIdFormat(userOID)) {
			throw new ProviderException("Invalid userId format: " + userOID);
		}

		// Need to replace the variable in the URL
		String locUrl = getUserInfoGraphURL.replace(AAD_USERID_URL_LABEL, userOID);

		// No body or content type is sent; the two timeouts come from the getUserInfo section.
		GenericHTTPReturn invokeURL = HttpUtils.invokeURL( "GET", locUrl, "", "","", bearerToken, AADUsers.getUserInfoGraphConnTimeout,AADUsers.getUserInfoGraphReadTimeout);
		return invokeURL;
	}
	
	/**
	 * Convenience entry that fixes the token type to 1 and returns the parsed user object.
	 */
	public static JsonNode getAzureUserInfoWithUserLoggedAzureTokenResponse(HttpSession httpSession, String userOID) throws InputValidationException, ProviderException, NotFoundException {
		// Token type 1: the logged user's token
		Integer tokenType= 1;
		return getAzureUserInfoResponseJSonNode(httpSession,userOID, tokenType);
	}

	/**
	 * Session-based user info lookup: the id is checked, substituted into the info template, and
	 * the shared helper attaches a bearer token chosen by tokenType and returns the parsed JSON.
	 */
	public static JsonNode getAzureUserInfoResponseJSonNode(HttpSession httpSession,String userOID, Integer tokenType) throws InputValidationException, ProviderException, NotFoundException {


		// A bad id here raises InputValidationException, unlike the raw-token path, which raises
		// ProviderException for the same check.
		if (!AADUtils.isValidAADIdFormat(userOID)) {
			throw new InputValidationException("Invalid userId format: " + userOID);
		}

		// Need to replace the variable in the URL
		String locUrl = getUserInfoGraphURL.replace(AAD_USERID_URL_LABEL, userOID);

		// The two nulls fill helper options this lookup does not use; any NotFoundException from
		// the helper propagates to the caller.
		JsonNode AADResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseJSonNodeWithAutoBearer(
																			httpSession, 
																			locUrl,  
																			AADUsers.getUserInfoGraphConnTimeout,
																			AADUsers.getUserInfoGraphReadTimeout,
																			null,
																			null,
																			tokenType);

		return AADResponseJSonNode;
	}

	/**
	 * Lists group ids through the POST-based group call with the caller's token; the response must
	 * be 200 with a value array, else ProviderException, or AuthException on 401.
	 */
	public static List<String> getAzureUserGroups(String userOID, String bearerToken) throws ProviderException, AuthException {

		List<String> azureUserGroups = null;
		GenericHTTPReturn azureUserGroupsResponse = null;
		try {
			// Format errors and call failures from the response helper are rewrapped with this
			// method's name in the message.
			azureUserGroupsResponse = getAzureUserGroupsResponse(userOID, bearerToken);
		} catch (ProviderException ex) {
			throw new ProviderException(  "getAzureUserGroups. Error calling Azure service. Message:"
					+ ex.getMessage());
		}

		if (azureUserGroupsResponse != null) {
			// Success requires exactly 200; the body is then parsed, and a body that is not JSON
			// raises ProviderException.
			if (azureUserGroupsResponse.getHttpCode() == 200) {
				JsonNode azureUserGroupsResponseJSONObjectNode = getJsonNodeFromAzureResponse(azureUserGroupsResponse.getContent());
				if (azureUserGroupsResponseJSONObjectNode == null) {

					throw new ProviderException(
							"IgetAzureUserGroups. Invalid JSON format of the response from azure");
				}
				// Null from the parser means value was missing or not an array, which is reported
				// as an invalid format.
				azureUserGroups = AADUsers.getAADUserGroupsFromAzureResponseJsonNode( azureUserGroupsResponseJSONObjectNode);
				if (azureUserGroups == null) {
					throw new ProviderException(
							"getAzureUserGroups. Invalid JSON format in the response from azure");
				}
			} else if (azureUserGroupsResponse.getHttpCode() == 401) {
				// Unauthorized
				throw new AuthException(
						"getAzureUserGroups. Invalid response from Azure. HTTP Code:" + azureUserGroupsResponse.getHttpCode());
			} 
			else {
				throw new ProviderException(
						"getAzureUserGroups. Invalid response from Azure. HTTP Code:" + azureUserGroupsResponse.getHttpCode() + ". Response content:" + azureUserGroupsResponse.getContent());
			}
			
		} else {
			throw new ProviderException(
					"getAzureUserGroups. Error calling Azure service");
		}
		return azureUserGroups;
	}
	/**
	 * The format check runs only for a non-null, non-empty id; an empty id skips it and,
	 * substituted as an empty string, simply deletes the token from the URL.
	 */
	private static GenericHTTPReturn getAzureUserGroupsResponse(String userOID, String bearerToken) throws ProviderException {


		if ((userOID!= null)&&(!userOID.equals(""))&&(!AADUtils.isValidAADIdFormat(userOID))) {
			throw new ProviderException("Invalid userId format: " + userOID);
		}

		// Need to replace the variable in the URL
		String locUrl = getUserGroupsURL.replace(AAD_USERID_URL_LABEL, userOID);

		// POSTs the body with securityEnabledOnly set to false as JSON, using the caller's token
		// and the group-listing timeouts.
		GenericHTTPReturn invokeURL = HttpUtils.invokeURL("POST", locUrl,
				"", "{\"securityEnabledOnly\": false}", "application/json",
				bearerToken, AADUsers.getUserGroupsConnTimeout, AADUsers.getUserGroupsReadTimeout);

		return invokeURL;
	}
	
	// Obtains the user groups using the session user's token, refreshing it if needed
	public static List<String> getAzureUserGroupsRefreshingUserTokenIfNeeded (HttpSession pHttpSession) throws ProviderException, AuthException {

		// Same result handling as getAzureUserGroups, but the request goes through the
		// session-token helper, so both ProviderException and AuthException from it are rewrapped
		// with this method's name.
		List<String> azureUserGroups = null;
		GenericHTTPReturn azureUserGroupsResponse = null;
		try {
			azureUserGroupsResponse = getAzureUserGroupsRefreshingUserTokenIfNeededResponse(pHttpSession);
		} catch (ProviderException ex) {
			throw new ProviderException(  "getAzureUserGroupsRefreshingUserTokenIfNeeded. Error calling Azure service. Message:"
					+ ex.getMessage());
		} catch (AuthException ex) {
			// Auth failures while obtaining or renewing the session user's token come through here
			// before any HTTP status is checked.
			throw new AuthException(  "getAzureUserGroupsRefreshingUserTokenIfNeeded. Error with the User's Azure token. Message:"
					+ ex.getMessage());
		}

		if (azureUserGroupsResponse != null) {
			// A 200 still needs a JSON body with a value array; either failure raises
			// ProviderException.
			if (azureUserGroupsResponse.getHttpCode() == 200) {
				JsonNode azureUserGroupsResponseJSONObjectNode = getJsonNodeFromAzureResponse(azureUserGroupsResponse.getContent());
				if (azureUserGroupsResponseJSONObjectNode == null) {

					throw new ProviderException(
							"getAzureUserGroupsRefreshingUserTokenIfNeeded. Invalid JSON format of the response from azure");
				}
				azureUserGroups = AADUsers.getAADUserGroupsFromAzureResponseJsonNode( azureUserGroupsResponseJSONObjectNode);
				if (azureUserGroups == null) {
					throw new ProviderException(
							"getAzureUserGroupsRefreshingUserTokenIfNeeded. Invalid JSON format in the response from azure");
				}
			} else if (azureUserGroupsResponse.getHttpCode() == 401) {
				// Unauthorized
				throw new AuthException(
						"getAzureUserGroupsRefreshingUserTokenIfNeeded. Invalid response from Azure. HTTP Code:" + azureUserGroupsResponse.getHttpCode());
			} 
			else {
				throw new ProviderException(
						"getAzureUserGroupsRefreshingUserTokenIfNeeded. Invalid response from Azure. HTTP Code:" + azureUserGroupsResponse.getHttpCode() + ". Response content:" + azureUserGroupsResponse.getContent());
			}
			
		} else {
			throw new ProviderException(
					"getAzureUserGroupsRefreshingUserTokenIfNeeded. Error calling Azure service");
		}
		return azureUserGroups;
	}
	
	/**
	 * Builds the POST with the same JSON body as the raw-token call but sends the group-listing
	 * template unchanged, with no user id substituted, and lets the session helper supply the
	 * bearer.
	 */
	public static GenericHTTPReturn getAzureUserGroupsRefreshingUserTokenIfNeededResponse(HttpSession pHttpSession) throws ProviderException, AuthException {

		// -----------------------
		// Calculate the parameters
		// -----------------------
		String locUrl = getUserGroupsURL;
		String httpMethod = "POST";
		String urlParamsStr = "";
		String bodyContent = "{\"securityEnabledOnly\": false}";
		String bodyContentType = "application/json";
		
		// The trailing null fills a helper option this call does not use; the helper's result is
		// returned as is for the caller to classify.
		GenericHTTPReturn locGenericHTTPReturn=
				AADGraphGenericUserLoggedToken.doCallWithUserAutoBearer(
						pHttpSession, httpMethod, 
						locUrl, urlParamsStr, 
						bodyContent, bodyContentType, 
						AADUsers.getUserGroupsConnTimeout, AADUsers.getUserGroupsReadTimeout, null );
		
		return locGenericHTTPReturn;

	}
	
	/**
	 * Turns each element of the value array into text with asText, so string elements give their
	 * value; object elements would give empty strings because Jackson's container nodes return ""
	 * from asText.
	 */
	private static List<String> getAADUserGroupsFromAzureResponseJsonNode(
			JsonNode azureResponseJsonNode) {
		List<String> groupsArray = new ArrayList<>();
		// Both conditions are needed: has alone would accept a value field that is a scalar or
		// null.
		if (azureResponseJsonNode.has(USERGROUPS_JSON_FIELD_NAME)
				&& azureResponseJsonNode.get(USERGROUPS_JSON_FIELD_NAME).isArray()) {
			JsonNode arrNode = azureResponseJsonNode.get(USERGROUPS_JSON_FIELD_NAME);
			for (JsonNode objNode : arrNode) {
				// Order of the response array is kept, and duplicates are not removed.
				groupsArray.add(objNode.asText());
			}
		} else {
			// Null, not an empty list, signals a malformed response; an empty value array still
			// yields an empty list.
			groupsArray = null;
		}
		return groupsArray;
	}

	/**
	 * Returns whatever JSONUtils produces; each caller treats a null result as an unparsable body.
	 */
	private static JsonNode getJsonNodeFromAzureResponse(String azureResponseJSON) {
		return JSONUtils.getJSONNodeFromJSONString(azureResponseJSON);
	}
	
	/**
	 * Cached direct-groups lookup: unless pRefreshCache is TRUE the cache is tried first, and on a
	 * miss or a refresh the endpoint result is fetched and stored.
	 */
	public static ArrayNode getAzureUserDirectGroups(HttpSession httpSession, String userId, Boolean pRefreshCache, Integer tokenType) throws ProviderException {
		ArrayNode AADUserDirectGroupsResponseJSonNode = null;
		
		// Boolean.TRUE.equals makes a null flag behave like false, so only an explicit TRUE
		// bypasses the cache.
		if (!Boolean.TRUE.equals(pRefreshCache)) {
			// Search in cache
			AADUserDirectGroupsResponseJSonNode = AADUsers.getDirecGroupsFromUserDirectGroupsCache(userId);
		}
		// On a refresh this variable is still null, so the branch always runs and refetches.
		if (AADUserDirectGroupsResponseJSonNode == null) {
			AADUserDirectGroupsResponseJSonNode = getAzureUserDirecGroupsFromEndpoint(httpSession, userId, tokenType);
			// The fetched array replaces the old entry even when it is null; a null entry then
			// counts as a miss on the next read.
			AADUsers.setDirecGroupsFromUserDirectGroupsCache(userId, AADUserDirectGroupsResponseJSonNode);
		}
		
		return AADUserDirectGroupsResponseJSonNode;
	}
	  
	/**
	 * Checks the id, fills the user id token, and lets the paging helper gather the whole result
	 * array with a bearer chosen by tokenType.
	 */
	private static ArrayNode getAzureUserDirecGroupsFromEndpoint(HttpSession httpSession, String userId, Integer tokenType) throws ProviderException {
	// Build the URL
	if (!AADUtils.isValidAADIdFormat(userId)) {
		throw new ProviderException("Invalid userId format: " + userId);
		}
	 
		// Need to replace the variable in the URL
		String AADEndpointURL = AADUsers.getUserDirectGroupsURL.replace(AAD_USERID_URL_LABEL, userId);

		// The null argument fills a helper option this lookup leaves unset, unlike the user
		// search, which passes extra request headers there.
		ArrayNode AADUserDirectGroupsResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(
				httpSession, 
				AADEndpointURL,  
				AADUsers.getUserDirectGroupsConnTimeout,
				AADUsers.getUserDirectGroupsReadTimeout,
				null,
				tokenType);
		return AADUserDirectGroupsResponseJSonNode;
	}
					
	// ********** get user transitive groups with data *****************
	
	public static ArrayNode getAzureUserTransGroupsWithData(HttpSession httpSession, String pUserId,
			Boolean pRefreshCache, Integer tokenType) throws ProviderException {

			// Cached transitive-groups lookup with the same rules as the direct one: TRUE forces a
			// refetch, null or false reads the cache first.
			ArrayNode responseJSonNode = null;
			
			if (!Boolean.TRUE.equals(pRefreshCache)) {
				// Search in cache
				responseJSonNode = AADUsers.getTransGroupsWithDataFromUserTransGroupsWithDataCache(pUserId);
			}
			// Taken on a cache miss and on every forced refresh.
			if (responseJSonNode == null) {
				responseJSonNode = 
						getAzureUserTransGroupsWithDataFromEndpoint(httpSession, pUserId, tokenType);
				// Stores the fresh array and restarts its lifetime, overwriting any previous entry
				// for the user.
				AADUsers.setTransGroupsWithDataFromUserTransGroupsWithDataCache(pUserId,  responseJSonNode);
			}
		
		return responseJSonNode;
	}

	/**
	 * Validates the id before it goes into the URL, since the id becomes part of the request path.
	 */
	private static ArrayNode getAzureUserTransGroupsWithDataFromEndpoint(HttpSession httpSession, String userId, Integer tokenType) throws ProviderException {


			// Need to replace the variable in the URL
			if (!AADUtils.isValidAADIdFormat(userId)) {
				throw new ProviderException("Invalid userId format: " + userId);
			}
			// Only the user id token is replaced; any other placeholder in the template is left as
			// is.
			String AADEndpointURL = AADUsers.getUserTransGroupsWithDataURL.replace(AAD_USERID_URL_LABEL, userId);
			
			// The helper follows paging and returns one combined array; its null option is unused
			// here.
			ArrayNode responseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(
					httpSession, 
					AADEndpointURL,  
					AADUsers.getUserTransGroupsWithDataConnTimeout,
					AADUsers.getUserTransGroupsWithDataReadTimeout,
					null,
					tokenType);
			return responseJSonNode;
		}

	/****************************************************************************************************
	 * AAD getMemberOf Endpoint
	 ****************************************************************************************************/
																							
	public static List<String> getAzureUserGroupsTransitiveMemberOf(String userOID, String bearerToken) throws ProviderException, AuthException {
		// Gathers ids from every page: the first request uses the user id, later ones follow the
		// next link until a page has none. Example: pages with 100, 100 and 37 groups give a list
		// of 237 ids in page order.
		List<String> azureUserGroups = new ArrayList<>();
		String nextLink = null;
		// Runs at least once; the first pass has nextLink null, so the first-page call is made
		// with userOID.
		do {
			AzureGroupsAndNextLink locAzureGroupsAndNextLink = getAzureUserGroupsPageTransitiveMemberOf(userOID, nextLink, bearerToken);
			nextLink = locAzureGroupsAndNextLink.nextLink;
			azureUserGroups.addAll(locAzureGroupsAndNextLink.groups);
			// Cleared after the first page because later pages are fetched from nextLink only; the
			// id is never read again.
			userOID = null;
		} while (nextLink != null);

		return azureUserGroups;
	}
	
	/**
	 * Like the other parser but expects objects, taking the id field of each and skipping elements
	 * without one; missing or non-array value gives null.
	 */
	private static List<String> getAADUserGroupsFromAzureResponseJsonNodeTransitiveMemberOf(
			JsonNode azureResponseJsonNode) {
		List<String> groupsArray = new ArrayList<>();
		if (azureResponseJsonNode.has(USERGROUPS_JSON_FIELD_NAME)
				&& azureResponseJsonNode.get(USERGROUPS_JSON_FIELD_NAME).isArray()) {
			JsonNode arrNode = azureResponseJsonNode.get(USERGROUPS_JSON_FIELD_NAME);
			for (JsonNode objNode : arrNode) {
				// Elements lacking an id are dropped silently, so a page can contribute fewer ids
				// than it has elements.
				if (objNode.has(GROUPID_JSON_FIELD_NAME)) {
					String groupID = objNode.get(GROUPID_JSON_FIELD_NAME).asText();
					groupsArray.add(groupID);
				}
			}
		} else {
			groupsArray = null;
		}
		return groupsArray;
	}

	/**
	 * Fetches one page, by next link if given or else by user id, and returns its ids with the
	 * following next link; 401 gives AuthException, other failures ProviderException.
	 */
	private static AzureGroupsAndNextLink getAzureUserGroupsPageTransitiveMemberOf(String userOID,
			String nextLinkParam, String bearerToken) throws ProviderException, AuthException {

		AzureGroupsAndNextLink methodReturn = new AzureGroupsAndNextLink();
		List<String> azureUserGroups = null;
		String nextLink = null;
		GenericHTTPReturn azureUserGroupsPageResponse = null;
		try {
			// A non-null next link takes precedence, and the user id is ignored on that path.
			if (nextLinkParam != null) {
				azureUserGroupsPageResponse = getAzureUserGroupsNextLinkResponseTransitiveMemberOf(nextLinkParam,
						bearerToken);
			} else {
				azureUserGroupsPageResponse = getAzureUserGroupsFirstPageResponseTransitiveMemberOf(userOID,
						bearerToken);
			}
		} catch (ProviderException ex) {
			throw new ProviderException("Error calling Azure service. Message:" + ex.getMessage());
		}

		if (azureUserGroupsPageResponse != null) {
			if (azureUserGroupsPageResponse.getHttpCode() == 200) {
				JsonNode azureUserGroupsPageResponseJSONObjectNode = getJsonNodeFromAzureResponse(
						azureUserGroupsPageResponse.getContent());
				if (azureUserGroupsPageResponseJSONObjectNode == null) {
					throw new ProviderException("Invalid JSON format of the response from azure");
				}
				azureUserGroups = getAADUserGroupsFromAzureResponseJsonNodeTransitiveMemberOf(
						azureUserGroupsPageResponseJSONObjectNode);
				// A page without a value array aborts the whole loop; ids collected from earlier
				// pages are lost with the exception.
				if (azureUserGroups == null) {
					throw new ProviderException("Invalid JSON format or inexistent 'value' field in the response from azure");
				}
				// Null when the page has no next link field, which ends the caller's loop.
				nextLink = getAADUserGroupsNextLinkFromAzureResponseJsonNodeTransitiveMemberOf(
						azureUserGroupsPageResponseJSONObjectNode);

				methodReturn.groups = azureUserGroups;
				methodReturn.nextLink = nextLink;

			} else if (azureUserGroupsPageResponse.getHttpCode() == 401) {
				// Unauthorized
				throw new AuthException(
						"Invalid response from Azure. HTTP Code:" + azureUserGroupsPageResponse.getHttpCode());
			} else {
				// Unlike the other lookups, this message carries only the status code, not the
				// response content.
				throw new ProviderException("Invalid response from Azure. HTTP Code:" + azureUserGroupsPageResponse.getHttpCode());
			}
		} else {
			throw new ProviderException("Error calling Azure service");
		}
		return methodReturn;
	}

	/**
	 * First page GET on the group-listing template with the user id substituted and the caller's
	 * token.
	 */
	private static GenericHTTPReturn getAzureUserGroupsFirstPageResponseTransitiveMemberOf(String userOID,
			String bearerToken) throws ProviderException {
		// Need to replace the variable in the URL
		String locUrl = getUserGroupsURL.replace(AAD_USERID_URL_LABEL, userOID);

		// No body or content type is sent; the timeouts are those of the group-listing section.
		GenericHTTPReturn invokeURL = HttpUtils.invokeURL(
				"GET", locUrl,
				"", null, null,
				bearerToken, AADUsers.getUserGroupsConnTimeout, AADUsers.getUserGroupsReadTimeout);

		return invokeURL;

	}
	/**
	 * The next link is used as the complete URL, with no substitution, and the same token and
	 * timeouts as the first page.
	 */
	private static GenericHTTPReturn getAzureUserGroupsNextLinkResponseTransitiveMemberOf(String nexLinkURL,
			String bearerToken) throws ProviderException {

		GenericHTTPReturn invokeURL = HttpUtils.invokeURL("GET", nexLinkURL,
				"", null, null,
				bearerToken, AADUsers.getUserGroupsConnTimeout, AADUsers.getUserGroupsReadTimeout);

		return invokeURL;
	}

	/**
	 * Returns the next link's text when the field exists, else null; a JSON null value would come
	 * back as the text "null" through asText.
	 */
	private static String getAADUserGroupsNextLinkFromAzureResponseJsonNodeTransitiveMemberOf(
			JsonNode azureResponseJsonNode) {
		String nextLink = null;
		if (azureResponseJsonNode.has(USERGROUPS_NEXTLINK_JSON_FIELD_NAME)) {
			nextLink = azureResponseJsonNode.get(USERGROUPS_NEXTLINK_JSON_FIELD_NAME).asText();
		}
		return nextLink;
	}
	


	// from user id to user email (no session required)
	public static String fromUserId2UserEmail(String userId) throws ProviderException, AuthException {
		// Resolves an email with the platform's machine token rather than a user session, retrying
		// once with a new token when a cached token is rejected.
		String aadUserEmail=null;
		String AADM2MTokenSource;
		String AADM2MToken;
		
		AADM2MTokenSource = "";
		AADM2MToken = "";
		
		// The pair holds the token's source label on the left and the token on the right; any
		// failure to get it becomes ProviderException.
		try {
			Pair<String, String> AADM2MTokenPair = AADAuthM2M.getAzureM2MToken();
			AADM2MTokenSource = AADM2MTokenPair.getLeft();
			AADM2MToken = AADM2MTokenPair.getRight();

		} catch ( ProviderException | AuthException e) {
			throw new ProviderException("Error getting Azure M2M token of this platform. Error: "
					+ e.getMessage());
		} 
		// A ProviderException from the lookup is not caught here and goes straight to the caller;
		// only AuthException triggers the retry logic.
		try {
			aadUserEmail = getAzureUserEmailFromGraph(userId, AADM2MToken);

		} catch (AuthException e) {
			// A token fetched fresh from Azure that is still rejected cannot be fixed by retrying,
			// so the error is passed on unchanged.
			if (AADM2MTokenSource.equals(AADAuthM2M.AZURE_M2MTOKEN_ORIGIN_LABEL)) {
				// The token was obtained from Azure.
				// There is nothing more to do. Throw the error to the upper layer
				throw e;
			} else {
				// A token served from memory may be stale; it is cleared so that the next
				// getAzureM2MToken call has to fetch a new one.
				if (AADM2MTokenSource.equals(AADAuthM2M.MEMORY_M2MTOKEN_ORIGIN_LABEL)) {
					// The token was obtained from the "memory".
					// Clear the current token in the memory, obtain a new one from azure
					// and retry the operation
					AADAuthM2M.clearPlatformAADM2MTokenInMemory();
					AADM2MTokenSource = "";
					AADM2MToken = "";
					try {
						Pair<String, String> AADM2MTokenPair = AADAuthM2M.getAzureM2MToken();
						AADM2MTokenSource = AADM2MTokenPair.getLeft();
						AADM2MToken = AADM2MTokenPair.getRight();

					} catch ( ProviderException | AuthException e2) {
						throw new ProviderException(
								"Error getting Azure M2M token of this platform. Error: " + e2.getMessage());
					}
					// Single retry: if the new token is also rejected, this AuthException
					// propagates. With a source label matching neither constant, the first
					// AuthException is absorbed and the method returns null.
					aadUserEmail = getAzureUserEmailFromGraph(userId, AADM2MToken);
				}
			}
		}
		// Null only in the absorbed-exception case above; a successful lookup returns the
		// userPrincipalName text.
		return aadUserEmail;
	}
	
	
	/**
	 * Searches users by free text: the text is URL-encoded, put into the search template, and the
	 * paging helper returns every matching item with a bearer chosen by tokenType.
	 */
	public static ArrayNode getAzureUserSearchFromEndpoint(HttpSession httpSession, String pSearchText, Integer tokenType)
			throws ProviderException {

		Map<String, String> requestHeaders = new HashMap<> ();
		// Graph's advanced queries, such as $search, need the ConsistencyLevel eventual header;
		// the map is passed through the helper's header argument.
		requestHeaders.put("ConsistencyLevel", "eventual");

		// Encoding keeps spaces, ampersands and similar characters in the search text from
		// breaking the query string after substitution.
		String searchTextEncoded = HttpUtils.URLencodeValue(pSearchText);
		// Need to replace the variable in the URL
		String AADEndpointURL = AADUsers.getGetUserSearchGraphURL()
				.replace(AAD_USERSEARCHTEXT_URL_LABEL, searchTextEncoded);

		// Settings come through the getters of the search section; the header map takes the slot
		// the other paged lookups fill with null.
		ArrayNode AADUserSearchResponseJSonNode = AADGraphGenericNextLinkEndpoints
				.getAADResponseArrayNodeWithAutoBearer(
						httpSession, 
						AADEndpointURL, 
						AADUsers.getGetUserSearchGraphConnTimeout(),
						AADUsers.getGetUserSearchGraphReadTimeout(), 
						requestHeaders,
						tokenType);

		return AADUserSearchResponseJSonNode;
	}
	
	/**
	 * Looks a user up by email and flattens five fields of the reply into a map; a malformed email
	 * is rejected before any network call.
	 */
	public static Map<String,String> getAzureUserDataFromEmail(HttpSession httpSession, String pEmail, Integer tokenType) throws InputValidationException, ProviderException, NotFoundException {
		if (!GenericUtils.isValidEmail(pEmail)) {
			throw new InputValidationException(
					"getAzureUserDataFromEmail. Invalid email format. Email: " + pEmail);
		}
		JsonNode aadResponseJsonNode = null;

		// NotFoundException from the helper is not caught here and reaches the caller.
		aadResponseJsonNode = getAzureUserDataFromEmailFromEndpoint(httpSession, pEmail,  tokenType);
		
		return convertUserDataFromEmailFromJsonNodetoList(aadResponseJsonNode);
	}
	/**
	 * Puts the email into the template as given and asks the shared helper for a single JSON
	 * object, with a bearer chosen by tokenType.
	 */
	private static JsonNode getAzureUserDataFromEmailFromEndpoint(HttpSession httpSession, String pEmail, Integer tokenType) throws ProviderException, NotFoundException {

		// Need to replace the variable in the URL
		String locUrl = getUserDataFromEmailGraphURL.replace(AAD_USEREMAIL_URL_LABEL, pEmail);
		// The two nulls fill helper options this lookup does not use, as in the session-based user
		// info call.
		JsonNode AADResponseJSonNode =  AADGraphGenericNextLinkEndpoints.getAADResponseJSonNodeWithAutoBearer(
				httpSession, 
				locUrl, 
				AADUsers.getUserDataFromEmailGraphConnTimeout, 
				AADUsers.getUserDataFromEmailGraphReadTimeout, 
				null, 
				null,
				tokenType);

		return AADResponseJSonNode;
}
	/**
	 * Copies id, displayName, mail, userPrincipalName and department; a null node gives an empty
	 * map.
	 */
	private static Map<String,String> convertUserDataFromEmailFromJsonNodetoList(JsonNode item) {
		Map<String, String> map = new HashMap<>();
		if (item != null) {
		  // path returns a missing node for an absent field and its asText is "", so absent fields
		  // become empty strings, never Java null.
		  map.put("id", item.path("id").asText());
		  map.put("displayName", item.path("displayName").asText());
		  map.put("mail", item.path("mail").asText());
		  map.put("userPrincipalName", item.path("userPrincipalName").asText());
		  map.put("department",	item.path("department").asText());
		}
		return map;
	}
	// Alternative functions: the endpoint returns a list and the first entry is used
	public static Map<String,String> getAzureUserDataFromEmailAlternative(HttpSession httpSession, String pEmail, Integer tokenType) throws InputValidationException, ProviderException, NotFoundException {
		// Same email format check as the single-object variant, and the same message text.
		if (!GenericUtils.isValidEmail(pEmail)) {
			throw new InputValidationException(
					"getAzureUserDataFromEmail. Invalid email format. Email: " + pEmail);
		}
		ArrayNode aadResponseJsonArray = null;

		// The endpoint answers with an array; only its first element is used.
		aadResponseJsonArray = getAzureUserDataFromEmailFromEndpointAlternative(httpSession, pEmail,  tokenType);
		
		return convertUserDataFromEmailFromJsonArraytoListAlternative(aadResponseJsonArray);
	   }

	
	
	/**
	 * Same substitution as the single-object lookup but on the Alt template, with the paging
	 * helper collecting the whole array.
	 */
	private static ArrayNode getAzureUserDataFromEmailFromEndpointAlternative(HttpSession httpSession, String pEmail, Integer tokenType) throws ProviderException, NotFoundException {


				// Need to replace the variable in the URL
				String locUrl = getUserDataFromEmailAltGraphURL.replace(AAD_USEREMAIL_URL_LABEL, pEmail);
				ArrayNode AADResponseJSonNode =  AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(
						httpSession, 
						locUrl, 
						AADUsers.getUserDataFromEmailAltGraphConnTimeout, 
						AADUsers.getUserDataFromEmailAltGraphReadTimeout, 
						null, 
						tokenType);

				return AADResponseJSonNode;
		}

				/**
				 * Builds the same five-key map from the first array element.
				 */
				private static Map<String,String> convertUserDataFromEmailFromJsonArraytoListAlternative(ArrayNode valueArray) {

			        Map<String, String> map = new HashMap<>();

			        // path(0) on an empty array returns a missing node, not null, so the map still
			        // gets all five keys, each with an empty string.
			        JsonNode firstItem = valueArray.path(0); // Get the first element of the array
					if (firstItem != null) {
						map.put("id", firstItem.path("id").asText());
						map.put("displayName", firstItem.path("displayName").asText());
						map.put("mail", firstItem.path("mail").asText());
						map.put("userPrincipalName", firstItem.path("userPrincipalName").asText());
						map.put("department",	firstItem.path("department").asText());
					}

			        return map;
			    }
	
	//add user to group as a member 
			public static GenericHTTPReturn addUsertoGroupAsMemberFromEndpoint(HttpSession pHttpSession, String userOID, String groupOID) throws AuthException, ProviderException {

				// -----------------------
				// Calculate the parameters
				// -----------------------
				if (!AADUtils.isValidAADIdFormat(userOID)) {
					throw new ProviderException("Invalid userId format: " + userOID);
				}
				if (!AADUtils.isValidAADIdFormat(groupOID)) {
					throw new ProviderException("Invalid groupId format: " + groupOID);
				}
				// Only the group id goes into the URL; the user is sent in the body as a directory
				// object reference.
				String locUrl = addUsertoGroupAsMemberGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
				String httpMethod = "POST";
				String urlParamsStr = "";
				// The body is a single @odata.id reference to the user's directoryObjects entry,
				// built from the already checked id.
				String bodyContent = "{ \"@odata.id\": \"https://graph.microsoft.com/v1.0/directoryObjects/" + userOID + "\"}";
				String bodyContentType = "application/json";
				
				// Sent with the session user's token, so the change is made with the logged-in
				// user's rights; the trailing null fills an option not used here.
				GenericHTTPReturn AADResponse=
						AADGraphGenericUserLoggedToken.doCallWithUserAutoBearer(
								pHttpSession, httpMethod, 
								locUrl, urlParamsStr, 
								bodyContent, bodyContentType, 
								AADUsers.addUsertoGroupAsMemberGraphConnTimeout, AADUsers.addUsertoGroupAsMemberGraphReadTimeout, null );
				
				
				// Invalidate cache if needed
				if ((AADResponse != null)&&
						((AADResponse.getHttpCode() == 200) || (AADResponse.getHttpCode() == 204))	) {
					LOGGER.debug("addUsertoGroupAsMemberFromEndpoint. Cache invalidated for the User:{} and Group:{}", userOID, groupOID );
					// Only a 200 or 204 clears caches: the user's direct and transitive group
					// entries here and the group's member entries in AADGroups. Failed calls leave
					// the caches as they were.
					AADUsers.invalidateUserMembershipwithGroupsCache(userOID);
					AADGroups.invalidateGroupMembershipwithUsersCache(groupOID);
				}
				return AADResponse;
			}
		//add user to group as a owner
			public static GenericHTTPReturn addUsertoGroupAsOwnerFromEndpoint(HttpSession pHttpSession, String userOID, String groupOID) throws AuthException, ProviderException {

				// -----------------------
				// Calculate the parameters
				// -----------------------
				if (!AADUtils.isValidAADIdFormat(userOID)) {
					throw new ProviderException("Invalid userId format: " + userOID);
				}
				if (!AADUtils.isValidAADIdFormat(groupOID)) {
					throw new ProviderException("Invalid groupId format: " + groupOID);
				}
				// Group id only in the URL; the new owner is given in the body.
				String locUrl = addUsertoGroupAsOwnerGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
				String httpMethod = "POST";
				String urlParamsStr = "";
				// The owner reference points at the users collection, unlike the member add, which
				// uses directoryObjects.
				String bodyContent = "{ \"@odata.id\": \"https://graph.microsoft.com/v1.0/users/" + userOID + "\"}";
				String bodyContentType = "application/json";

				GenericHTTPReturn AADResponse=
						AADGraphGenericUserLoggedToken.doCallWithUserAutoBearer(
								pHttpSession, httpMethod, 
								locUrl, urlParamsStr, 
								bodyContent, bodyContentType, 
								AADUsers.addUsertoGroupAsOwnerGraphConnTimeout, AADUsers.addUsertoGroupAsOwnerGraphReadTimeout, null );
				
				
				// Invalidate cache if needed
				if ((AADResponse != null)&&
						((AADResponse.getHttpCode() == 200) || (AADResponse.getHttpCode() == 204))	) {
					LOGGER.debug("addUsertoGroupAsOwnerFromEndpoint. Cache invalidated for the User:{} and Group:{}", userOID, groupOID );
					// After a 200 or 204 the user's owned-groups entry and the group's owner
					// entries in AADGroups are dropped; membership caches are not touched.
					AADUsers.invalidateUserOwnershipwithGroupsCache(userOID);
					AADGroups.invalidateGroupOwnnershipwithUsersCache(groupOID);
				}
				return AADResponse;
		
			}
		//delete user from group as a member
			
			public static GenericHTTPReturn deleteUserfromGroupAsMemberFromEndpoint(HttpSession pHttpSession, String userOID, String groupOID) throws AuthException, ProviderException {


				// -----------------------
				// Calculate the parameters
				// -----------------------
				if (!AADUtils.isValidAADIdFormat(userOID)) {
					throw new ProviderException("Invalid userId format: " + userOID);
				}
				if (!AADUtils.isValidAADIdFormat(groupOID)) {
					throw new ProviderException("Invalid groupId format: " + groupOID);
				}
				// Removal puts both ids in the URL: the group first, then the user on the next
				// line.
				String locUrl = delUserfromGroupAsMemberGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
				locUrl = locUrl.replace(AAD_USERID_URL_LABEL, userOID);
				// DELETE with an empty body and content type, because the target is fully named by
				// the URL.
				String httpMethod = "DELETE";
				String urlParamsStr = "";
				String bodyContent = "";
				String bodyContentType = "";

				// Session user's token again; the helper's result is returned unchanged so callers
				// can read the status themselves.
				GenericHTTPReturn AADResponse = AADGraphGenericUserLoggedToken.doCallWithUserAutoBearer(
						pHttpSession, 
						httpMethod, 
						locUrl, 
						urlParamsStr, 
						bodyContent, 
						bodyContentType, 
						AADUsers.delUserfromGroupAsMemberGraphConnTimeout, 
						AADUsers.delUserfromGroupAsMemberGraphReadTimeout, 
						null );
				
				// Invalidate cache if needed
				if ((AADResponse != null)&&
						((AADResponse.getHttpCode() == 200) || (AADResponse.getHttpCode() == 204))	) {
					LOGGER.debug("deleteUserfromGroupAsMemberFromEndpoint. Cache invalidated for the User:{} and Group:{}", userOID, groupOID );
					// Same invalidation as the member add, since removing a member changes both
					// the direct and transitive lists.
					AADUsers.invalidateUserMembershipwithGroupsCache(userOID);
					AADGroups.invalidateGroupMembershipwithUsersCache(groupOID);
				}
				return AADResponse;
			}
			//delete user from group as a owner

			public static GenericHTTPReturn deleteUserfromGroupAsOwnerFromEndpoint(HttpSession pHttpSession, String userOID, String groupOID) throws AuthException, ProviderException {

				// -----------------------
				// Calculate the parameters
				// -----------------------
				if (!AADUtils.isValidAADIdFormat(userOID)) {
					throw new ProviderException("Invalid userId format: " + userOID);
				}
				if (!AADUtils.isValidAADIdFormat(groupOID)) {
					throw new ProviderException("Invalid groupId format: " + groupOID);
				}
				// Both group and user tokens are replaced, as in the member removal.
				String locUrl = delUserfromGroupAsOwnerGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
				locUrl = locUrl.replace(AAD_USERID_URL_LABEL, userOID);
				String httpMethod = "DELETE";
				String urlParamsStr = "";
				String bodyContent = "";
				String bodyContentType = "";

				GenericHTTPReturn AADResponse = AADGraphGenericUserLoggedToken.doCallWithUserAutoBearer(
						pHttpSession, 
						httpMethod, 
						locUrl, 
						urlParamsStr, 
						bodyContent, 
						bodyContentType, 
						AADUsers.delUserfromGroupAsOwnerGraphConnTimeout, 
						AADUsers.delUserfromGroupAsOwnerGraphReadTimeout, 
						null );
				
				// Invalidate cache if needed
				if ((AADResponse != null)&&
						((AADResponse.getHttpCode() == 200) || (AADResponse.getHttpCode() == 204))	) {
					LOGGER.debug("deleteUserfromGroupAsOwnerFromEndpoint. Cache invalidated for the User:{} and Group:{}", userOID, groupOID );
					// Owner removal only affects ownership caches, so the membership entries stay.
					AADUsers.invalidateUserOwnershipwithGroupsCache(userOID);
					AADGroups.invalidateGroupOwnnershipwithUsersCache(groupOID);
				}
				return AADResponse;
			}
				//                       ***************************************************************************************
							//                       ******************* AAD GetOwnerGroups Endpoint *************************************
							//                       ***************************************************************************************

							/***************************************************************************************
							 * Retrieve list of users owned groups. It is necessary to pass AAD user object id
							 * (OID)
							 **************************************************************************************/
							public static List<Map<String, String>> getAzureUserOwnedGroupsList(HttpSession httpSession, String userOID,Boolean pRefreshCache, Integer tokenType) throws ProviderException  {

								// Cached owned-groups lookup: TRUE refetches, null or false tries
								// the cache first, and the array is always converted into a list
								// of maps before returning.
								ArrayNode aadResponseArrayNode = null;

								if (!Boolean.TRUE.equals(pRefreshCache)) {
									// Search in cache
									aadResponseArrayNode = AADUsers.getOwnedGroupsFromUserIdCache(userOID);
								}

				
								// Taken on a miss or a forced refresh; the fetched array is stored
								// and its lifetime restarted.
								if (aadResponseArrayNode == null) {
									aadResponseArrayNode = getAzureUserOwnedGroupsFromEndpoint(httpSession, userOID, tokenType);
									AADUsers.setOwnedGroupsFromUserIdCache(userOID, aadResponseArrayNode);
								}
								
								// Conversion runs on every call, so callers get new maps each
								// time, even on a cache hit.
								return convertUserOwnedGroupsResponseFromArrayNodetoList(aadResponseArrayNode);

							}


	/**
	 * Validates the id, fills the user token in the owned-groups template, and fetches all pages
	 * with a bearer chosen by tokenType.
	 */
	private static ArrayNode getAzureUserOwnedGroupsFromEndpoint(HttpSession httpSession, String userOID, Integer tokenType) throws ProviderException {

		if (!AADUtils.isValidAADIdFormat(userOID)) {
			throw new ProviderException("Invalid userId format: " + userOID);
		}

		// Only the user id placeholder is substituted into the owned-groups URL.
		String locUrl = getOwnedGroupsGraphURL.replace(AAD_USERID_URL_LABEL, userOID);

		ArrayNode AADResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(
				httpSession, 
				locUrl, 
				AADUsers.getOwnedGroupsGraphConnTimeout,
				AADUsers.getOwnedGroupsGraphReadTimeout,
				null,
				tokenType);

		return AADResponseJSonNode;
	}

				/**
				 * Builds one map per array element with id, displayName and mail, keeping array
				 * order.
				 */
				private static List<Map<String, String>> convertUserOwnedGroupsResponseFromArrayNodetoList(ArrayNode arrayNode) {
				    List<Map<String, String>> mapList = new ArrayList<>();

				    for (JsonNode node : arrayNode) {
				        Map<String, String> map = new HashMap<>();
				        map.put("id", node.path("id").asText());
				        map.put("displayName", node.path("displayName").asText());
				        // get, unlike path, returns null for an absent field, so a group without
				        // mail maps to Java null while missing id or displayName give ""; a JSON
				        // null mail gives the text "null".
				        map.put("mail", node.get("mail")!=null?node.get("mail").asText():null);
				        mapList.add(map);
				    }

				    return mapList;
				}
	
		//Implementation of the function that retrieve the owned groups of the current user taken its 
				//Session                            
				
				public static List<Map<String, String>> getAzureUserLoggedOwnedGroupsList( HttpSession pHttpSession,Boolean pRefreshCache, Integer tokenType) throws ProviderException, InternalException {
					// The logged-in user's object id is taken from the session; a missing or blank
					// id raises InternalException before any lookup.
					String locUserOID = SessionManager.getUserOIDFromSession(pHttpSession);
					if ((locUserOID == null) || (locUserOID.trim().equals("")))
						throw new InternalException("getUserIdFromSession. Error. The user's session or the UserOID key does not exist");

					// Delegates with the session's own id, so the cache, refresh and token rules
					// are those of getAzureUserOwnedGroupsList.
					return getAzureUserOwnedGroupsList( pHttpSession, locUserOID,pRefreshCache, tokenType);
				}
}
