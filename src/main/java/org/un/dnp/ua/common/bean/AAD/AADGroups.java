/*
 * Looks up Azure AD groups through Microsoft Graph: a group's mail address and display name, its
 * transitive members, direct members and owners, and a count of its direct member users. Graph
 * URLs and timeouts live in static fields filled by the setters, and the group id is spliced into
 * each URL template at the placeholder before the call. Two call styles coexist. The bearer-token
 * methods call HttpUtils directly, check the HTTP code themselves and follow "@odata.nextLink"
 * pages, while the session-based methods leave the token and paging to
 * AADGraphGenericNextLinkEndpoints. Member and owner arrays are kept in three process-wide
 * expiring caches keyed by group id, read before each fetch unless a refresh is asked for and
 * written after it.
 */
package org.un.dnp.ua.common.bean.AAD;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.un.dnp.ua.common.dto.AAD.AzureUsersAndNextLink;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.InputValidationException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.AAD.AADUtils;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.json.JSONUtils;

/**
 * Every member is static, so the configuration and the caches are shared by all callers in the
 * process. The setters must have run before any lookup, because calling replace on a null URL
 * field throws NullPointerException.
 */
public class AADGroups {
    private static final Logger LOGGER = LoggerFactory.getLogger(AADGroups.class);

    /**
     * Placeholder that every configured URL template must contain. String.replace swaps every
     * occurrence for the group id, so a template ".../groups/{{{aadGroupId}}}/members" becomes
     * ".../groups/<id>/members".
     */
    private static final String AAD_GROUPID_URL_LABEL = "{{{aadGroupId}}}";
    private static final String GROUPEMAIL_JSON_FIELD_NAME = "mail";
    private static final String GROUPMAILENABLED_JSON_FIELD_NAME = "mailEnabled";
    private static final String GROUPDISPLAYNAME_JSON_FIELD_NAME = "displayName";
    /**
     * Graph list responses carry their page of results in the "value" array; a page without it is
     * rejected rather than read as empty.
     */
    private static final String GROUPUSERS_TRANSITIVE_JSON_FIELD_NAME = "value";
    private static final String USEREMAIL_TRANSITIVE_JSON_FIELD_NAME = "userPrincipalName";
    /**
     * Present only when Graph has more pages; its absence ends the paging loop in
     * getAzureGroupUsersTransitiveMemberOf.
     */
    private static final String GROUPUSERS_NEXTLINK_JSON_FIELD_NAME = "@odata.nextLink";

    static String getGroupInfoGraphURL;
    static Integer getGroupInfoGraphConnTimeout;
    static Integer getGroupInfoGraphReadTimeout;
    /**
     * Template for the first page of the bearer-token transitive member listing; later pages come
     * from the links Graph returns.
     */
    static String getGroupTransMembersGraphURL;
    static Integer getGroupTransMembersGraphConnTimeout;
    static Integer getGroupTransMembersGraphReadTimeout;
    /**
     * Template for the session-based transitive members fetch, which reuses the timeouts of the
     * bearer-token transitive listing.
     */
    static String getGroupAllTransMembersGraphURL;
    /**
     * Time to live in milliseconds for both the transitive and the direct member caches, added to
     * the current time when an entry is stored.
     */
    static Integer getGroupAllTransMembersGraphExpirationCacheMs;
    static String getGroupAllDirectMembersGraphURL;
    static String getGroupOwnersGraphURL;
    static Integer getGroupOwnersGraphConnTimeout;
    static Integer getGroupOwnersGraphReadTimeout;
    /**
     * Time to live in milliseconds for owner cache entries.
     */
    static Integer getGroupOwnersGraphExpirationCacheMs;

    @Autowired
    public static void setGetGroupInfoGraphURL(String getGroupInfoGraphURL) {
        AADGroups.getGroupInfoGraphURL = getGroupInfoGraphURL;
    }

    @Autowired
    public static void setGetGroupInfoGraphConnTimeout(Integer getGroupInfoGraphConnTimeout) {
        AADGroups.getGroupInfoGraphConnTimeout = getGroupInfoGraphConnTimeout;
    }

    @Autowired
    public static void setGetGroupInfoGraphReadTimeout(Integer getGroupInfoGraphReadTimeout) {
        AADGroups.getGroupInfoGraphReadTimeout = getGroupInfoGraphReadTimeout;
    }

    @Autowired
    public static void setGetGroupTransMembersGraphURL(String getGroupTransMembersGraphURL) {
        AADGroups.getGroupTransMembersGraphURL = getGroupTransMembersGraphURL;
    }

    @Autowired
    public static void setGetGroupTransMembersGraphConnTimeout(Integer getGroupTransMembersGraphConnTimeout) {
        AADGroups.getGroupTransMembersGraphConnTimeout = getGroupTransMembersGraphConnTimeout;
    }

    @Autowired
    public static void setGetGroupTransMembersGraphReadTimeout(Integer getGroupTransMembersGraphReadTimeout) {
        AADGroups.getGroupTransMembersGraphReadTimeout = getGroupTransMembersGraphReadTimeout;
    }

    @Autowired
    public static void setGetGroupAllTransMembersGraphURL(String getGroupAllTransMembersGraphURL) {
        AADGroups.getGroupAllTransMembersGraphURL = getGroupAllTransMembersGraphURL;
    }

    /**
     * Read by both member-cache setters. A null value makes the addition there throw
     * NullPointerException on unboxing, inside their try block.
     */
    public static Integer getGetGroupAllTransMembersGraphExpirationCacheMs() {
        return AADGroups.getGroupAllTransMembersGraphExpirationCacheMs;
    }

    @Autowired
    public static void setGetGroupAllTransMembersGraphExpirationCacheMs(Integer getGroupAllTransMembersGraphExpirationCacheMs) {
        AADGroups.getGroupAllTransMembersGraphExpirationCacheMs = getGroupAllTransMembersGraphExpirationCacheMs;
    }

    @Autowired
    public static void setGetGroupAllDirectMembersGraphURL(String getGroupAllDirectMembersGraphURL) {
        AADGroups.getGroupAllDirectMembersGraphURL = getGroupAllDirectMembersGraphURL;
    }

    @Autowired
    public static void setGetGroupOwnersGraphURL(String getGroupOwnersGraphURL) {
        AADGroups.getGroupOwnersGraphURL = getGroupOwnersGraphURL;
    }

    @Autowired
    public static void setGetGroupOwnersGraphConnTimeout(Integer getGroupOwnersGraphConnTimeout) {
        AADGroups.getGroupOwnersGraphConnTimeout = getGroupOwnersGraphConnTimeout;
    }

    @Autowired
    public static void setGetGroupOwnersGraphReadTimeout(Integer getGroupOwnersGraphReadTimeout) {
        AADGroups.getGroupOwnersGraphReadTimeout = getGroupOwnersGraphReadTimeout;
    }

    @Autowired
    public static void setGetGroupOwnersGraphExpirationCacheMs(Integer getGroupOwnersGraphExpirationCacheMs) {
        AADGroups.getGroupOwnersGraphExpirationCacheMs = getGroupOwnersGraphExpirationCacheMs;
    }

    /**
     * A membership change clears both member caches for the group, since a direct member also
     * appears in the transitive list; the owner cache is left alone.
     */
    public static void invalidateGroupMembershipwithUsersCache(String groupId) {
        invalidateTransitiveMembersFromGroupIdCache(groupId);
        invalidateDirectMembersFromGroupIdCache(groupId);
    }

    public static void invalidateGroupOwnnershipwithUsersCache(String groupId) {
        invalidateOwnersFromGroupIdCache(groupId);
    }

    /**
     * Cache entry holding an absolute expiry time in epoch milliseconds together with the cached
     * array; readers treat a null in either field as a miss.
     */
    public static class DataEntry {
        private Long expirationts;
        private ArrayNode value;

        public DataEntry(Long expirationts,ArrayNode value) {
            this.expirationts = expirationts;
            this.value = value;
        }

        public Long getExpirationts() {
            return this.expirationts;
        }

        public void setExpirationts(Long expirationts) {
            this.expirationts = expirationts;
        }

        public ArrayNode getValue() {
            return this.value;
        }

        public void setValue(ArrayNode value) {
            this.value = value;
        }
    }

    /**
     * Transitive member arrays per group id, with initial capacity 200 and no size bound. An entry
     * is replaced by the next store for its group and is otherwise removed only when a read finds
     * it expired or an invalidate call runs.
     */
    private static ConcurrentHashMap<String, DataEntry> groupIdToTransitiveMembersAlreadyResolved = new ConcurrentHashMap<String, DataEntry>(200);

    /**
     * Returns the cached array while its expiry is strictly later than now, else null. For
     * example, an entry stored at 1,000,000 ms with a 60,000 ms TTL expires at 1,060,000, so a
     * read at exactly that moment already misses and removes it.
     */
    public static ArrayNode getTransitiveMembersFromGroupIdCache(String groupId) {
        DataEntry dataEntry = null;
        try {
            dataEntry = groupIdToTransitiveMembersAlreadyResolved.get(groupId);
            if (dataEntry == null || dataEntry.getValue() == null || dataEntry.getExpirationts() == null) return null;
            if (dataEntry.getExpirationts() > System.currentTimeMillis()) return dataEntry.getValue();
            // The two-argument remove deletes the key only if it still maps to this expired entry,
            // so a fresh entry put by another thread between the get and this line survives.
            groupIdToTransitiveMembersAlreadyResolved.remove(groupId, dataEntry);
            return null;
        } catch(Exception ex) {
            LOGGER.error("getTransitiveMembersFromGroupIdCache. Error getting the groupId: " + groupId + ". MSG: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Stores the array with an expiry of now plus the TTL, replacing any previous entry for the
     * group. A null array is stored but reads as a miss.
     */
    public static Boolean setTransitiveMembersToGroupIdCache(String groupId, ArrayNode groupTransitiveMembers) {
        try{
            Long expirationTime = System.currentTimeMillis() + getGetGroupAllTransMembersGraphExpirationCacheMs();
            DataEntry dataEntryToSet = new DataEntry(expirationTime, groupTransitiveMembers);
            groupIdToTransitiveMembersAlreadyResolved.put(groupId, dataEntryToSet);
            return true;
        } catch(Exception ex) {
            LOGGER.error("setTransitiveMembersToGroupIdCache. Error adding the groupId: " + groupId + ". Transitive members: " + groupTransitiveMembers.toString() + ". MSG: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Removes the entry whether or not it has expired, so the next read for the group goes to the
     * endpoint.
     */
    public static void invalidateTransitiveMembersFromGroupIdCache(String groupId) {
        groupIdToTransitiveMembersAlreadyResolved.remove(groupId);
    }

    /**
     * Direct member arrays per group id, with the same layout and lifecycle as the transitive
     * cache.
     */
    private static ConcurrentHashMap<String, DataEntry> groupIdToDirectMembersAlreadyResolved = new ConcurrentHashMap<String, DataEntry>(200);

    public static ArrayNode getDirectMembersFromGroupIdCache(String groupId) {
        DataEntry dataEntry = null;
        try {
            dataEntry = groupIdToDirectMembersAlreadyResolved.get(groupId);
            // Same checks as the transitive read, but an expired entry is removed by key alone.
            if (dataEntry == null || dataEntry.getValue() == null || dataEntry.getExpirationts() == null) return null;
            if (dataEntry.getExpirationts() > System.currentTimeMillis()) return dataEntry.getValue();
            groupIdToDirectMembersAlreadyResolved.remove(groupId);
            return null;
        } catch(Exception ex) {
            LOGGER.error("getDirectMembersFromGroupIdCache. Error getting the groupId: " + groupId + ". MSG: " + ex.getMessage());
            return null;
        }
    }

    public static Boolean setDirectMembersToGroupIdCache(String groupId, ArrayNode groupDirectMembers) {
        try{
            // Uses the transitive members TTL setting; there is no separate expiry for direct
            // members.
            Long expirationTime = System.currentTimeMillis() + getGetGroupAllTransMembersGraphExpirationCacheMs();
            DataEntry dataEntryToSet = new DataEntry(expirationTime, groupDirectMembers);
            groupIdToDirectMembersAlreadyResolved.put(groupId, dataEntryToSet);
            return true;
        } catch(Exception ex) {
            LOGGER.error("setDirectMembersToGroupIdCache. Error adding the groupId: " + groupId + ". Transitive members: " + groupDirectMembers.toString() + ". MSG: " + ex.getMessage());
            return false;
        }
    }

    public static void invalidateDirectMembersFromGroupIdCache(String groupId) {
        groupIdToDirectMembersAlreadyResolved.remove(groupId);
    }

    /**
     * Owner arrays per group id, expiring after the owner TTL.
     */
    private static ConcurrentHashMap<String, DataEntry> groupIdToOwnersAlreadyResolved = new ConcurrentHashMap<String, DataEntry>(200);

    public static ArrayNode getOwnersFromGroupIdCache(String groupId) {
        DataEntry dataEntry = null;
        try {
            dataEntry = groupIdToOwnersAlreadyResolved.get(groupId);
            if (dataEntry == null || dataEntry.getValue() == null || dataEntry.getExpirationts() == null) return null;
            if (dataEntry.getExpirationts() > System.currentTimeMillis()) return dataEntry.getValue();
            groupIdToOwnersAlreadyResolved.remove(groupId);
            return null;
        } catch(Exception ex) {
            LOGGER.error("getOwnersFromGroupIdCache. Error getting the groupId: " + groupId + ". MSG: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Same as the member setters, but reads the owner TTL straight from the field; a null field
     * throws on unboxing inside the try block.
     */
    public static Boolean setOwnersFromGroupIdCache(String groupId, ArrayNode nodeEntry) {
        try{
            Long expirationTime = System.currentTimeMillis() + getGroupOwnersGraphExpirationCacheMs;
            DataEntry dataEntryToSet = new DataEntry(expirationTime, nodeEntry);
            groupIdToOwnersAlreadyResolved.put(groupId, dataEntryToSet);
            return true;
        } catch(Exception ex) {
            LOGGER.error("setOwnersFromGroupIdCache. Error adding the groupId: " + groupId + ". Content: " + nodeEntry.toString() + ". MSG: " + ex.getMessage());
            return false;
        }
    }

    public static void invalidateOwnersFromGroupIdCache(String groupId) {
        groupIdToOwnersAlreadyResolved.remove(groupId);
    }

    /**
     * Returns the group's mail address when the group is mail-enabled, returns null when
     * mailEnabled is false or missing, and throws otherwise. A 401 becomes AuthException so
     * callers can tell an authorization failure apart; any other non-200 code becomes
     * ProviderException carrying the response body.
     */
    public static String getAzureGroupEmail(String groupOID, String bearerToken) throws ProviderException, AuthException {
        String azureGroupEmail = null;
        JsonNode azureGroupEmailResponseJSONObjectNode = null;
        GenericHTTPReturn azureGroupInfoResponse = null;

        try {
            azureGroupInfoResponse = getAzureGroupInfoResponse(groupOID, bearerToken);
        } catch (ProviderException ex) {
            // Rewraps the lower-level failure so the message names this lookup.
            throw new ProviderException("getAzureGroupInfo. Error calling Azure service. Message:" + ex.getMessage());
        }

        if (azureGroupInfoResponse != null) {
            if (azureGroupInfoResponse.getHttpCode() == 200 ) {
                azureGroupEmailResponseJSONObjectNode  = getJsonNodeFromAzureResponse( azureGroupInfoResponse.getContent());
                if (azureGroupEmailResponseJSONObjectNode == null) throw new ProviderException("getAzureGroupEmail. Invalid JSON format of the response from azure");
                Boolean isMailEnabled = false;
                // A response without mailEnabled returns null exactly as mailEnabled false does,
                // so both read as a group without mail.
                if (azureGroupEmailResponseJSONObjectNode.has(GROUPMAILENABLED_JSON_FIELD_NAME)) {
                    try {
                        // Jackson's asBoolean gives true for a boolean true or the text "true" and
                        // false for most other values, so a value of an unexpected type reads as
                        // not mail-enabled and returns null.
                        isMailEnabled = azureGroupEmailResponseJSONObjectNode.get(GROUPMAILENABLED_JSON_FIELD_NAME).asBoolean();
                        if (!isMailEnabled) return null;
                        // This exception and the one thrown by the inner catch are both caught by
                        // the outer catch below. Callers therefore see them rewrapped under the
                        // mailEnabled message, with the inner text appended.
                        if (!azureGroupEmailResponseJSONObjectNode.has(GROUPEMAIL_JSON_FIELD_NAME)) throw new ProviderException("getAzureGroupEmail. Invalid JSON format in the response from azure. Field mail does not exist");
                        try {
                            azureGroupEmail = azureGroupEmailResponseJSONObjectNode.get(GROUPEMAIL_JSON_FIELD_NAME).asText();
                            return azureGroupEmail;
                        } catch (Exception e) {
                            throw new ProviderException("getAzureGroupEmail. Invalid JSON format in the response from azure. Field " + GROUPEMAIL_JSON_FIELD_NAME + ".  " + e.getMessage());
                        }

                    } catch (Exception e) {
                        throw new ProviderException("getAzureGroupEmail. Invalid JSON format in the response from azure. Field " + GROUPMAILENABLED_JSON_FIELD_NAME + ".  " + e.getMessage());
                    }
                } else {
                    return null;
                }

            } else {
                 if (azureGroupInfoResponse.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED)  {
                    throw new AuthException("getAzureGroupEmail. Invalid response from Azure. HTTP Code:" + azureGroupInfoResponse.getHttpCode());
                }
                throw new ProviderException("getAzureGroupEmail. Invalid response from Azure. HTTP Code:" + azureGroupInfoResponse.getHttpCode() + ". Response content:" + azureGroupInfoResponse.getContent());
            }
        }
        // Reached only when the HTTP helper returned null.
        throw new ProviderException("getAzureGroupEmail. Error calling Azure service");
    }

    /**
     * The id is checked before substitution, so only ids in the accepted format reach the URL. A
     * bad id raises ProviderException here, unlike the session-based variant, which throws
     * InputValidationException.
     */
    private static GenericHTTPReturn getAzureGroupInfoResponse(String groupOID, String bearerToken) throws ProviderException {
        if (!AADUtils.isValidAADIdFormat(groupOID)) throw new ProviderException("Invalid groupId format:" + groupOID);
        final String locUrl = getGroupInfoGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
        return HttpUtils.invokeURL("GET", locUrl, "", "", "", bearerToken, getGroupInfoGraphConnTimeout, getGroupInfoGraphReadTimeout);
    }

    /**
     * Convenience overload that passes token type 1 to the three-argument form.
     */
    public static String getAzureGroupName(HttpSession httpSession, String groupOID) throws InputValidationException, ProviderException, NotFoundException {
        Integer tokenType = 1;
        return getAzureGroupName(httpSession, groupOID, tokenType);
    }

    /**
     * Returns the displayName text. A response missing that field and a null response both raise
     * ProviderException, while NotFoundException and InputValidationException from the lookup pass
     * through unchanged.
     */
    public static String getAzureGroupName(HttpSession httpSession, String groupOID, Integer tokenType) throws InputValidationException, ProviderException, NotFoundException {
        JsonNode aadResponseJsonNode = null;
        String name = "";
        aadResponseJsonNode = getAzureGroupInfoResponse(httpSession, groupOID, tokenType);
        if (aadResponseJsonNode != null) {
            if (aadResponseJsonNode.has(GROUPDISPLAYNAME_JSON_FIELD_NAME)) {
                name = aadResponseJsonNode.path(GROUPDISPLAYNAME_JSON_FIELD_NAME).asText();
                return name;
            } else {
                throw new ProviderException("Error calling Azure service gathering the Group name. Invalid JSON format in the response. Field displayName does not exist");
            }
        }
        throw new ProviderException("Error calling Azure service gathering the Group name");
    }

    /**
     * Fetches the single group object through AADGraphGenericNextLinkEndpoints, which gets the
     * bearer token from the session according to tokenType; no extra request headers are passed.
     */
    private static JsonNode getAzureGroupInfoResponse(HttpSession httpSession, String groupOID, Integer tokenType) throws InputValidationException, ProviderException, NotFoundException {
        if (!AADUtils.isValidAADIdFormat(groupOID)) throw new InputValidationException("Invalid groupId format: " + groupOID );
        final String locUrl = getGroupInfoGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
        JsonNode AADResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseJSonNodeWithAutoBearer(httpSession, locUrl, getGroupInfoGraphConnTimeout, getGroupInfoGraphReadTimeout, null, null, tokenType);
        return AADResponseJSonNode;
    }

    /**
     * Returns false only for NotFoundException. Validation and provider errors still propagate, so
     * a failed call is not mistaken for an absent group.
     */
    public static Boolean checkGroupExists(HttpSession httpSession, String groupOID, Integer tokenType) throws InputValidationException, ProviderException {
        try {
            getAzureGroupName(httpSession, groupOID, tokenType);
        } catch (NotFoundException e) {
            return false;
        }
        return true;
    }

    public static List<String> getAzureGroupUsersTransitiveMemberOf(String groupOID, String bearerToken) throws ProviderException, AuthException {
        List<String> azureGroupUserEmails = new ArrayList<String>();
        String nextLink = null;
        AzureUsersAndNextLink locAzureUsersAndNextLink = null;

        do {
            locAzureUsersAndNextLink = getAzureGroupUsersPageTransitiveMemberOf(groupOID, nextLink, bearerToken);
            nextLink = locAzureUsersAndNextLink.nextLink;
            azureGroupUserEmails.addAll(locAzureUsersAndNextLink.users);
            groupOID = null;
        } while (nextLink != null);
        return azureGroupUserEmails;
    }

    /**
     * Fetches one page and returns its user names with the link to the next page, or null if there
     * is none. Only one of groupOID and nextLinkParam is used, and a non-null link wins.
     */
    private static AzureUsersAndNextLink getAzureGroupUsersPageTransitiveMemberOf(String groupOID, String nextLinkParam, String bearerToken) throws ProviderException, AuthException {
        AzureUsersAndNextLink methodReturn = new AzureUsersAndNextLink();
        List<String> azureGroupUsers = null;
        String nextLink = null;
        JsonNode azureGroupUsersPageResponseJSONObjectNode = null;
        GenericHTTPReturn azureGroupUsersPageResponse = null;

        try {
            if (nextLinkParam != null) {
                azureGroupUsersPageResponse = getAzureGroupUsersNextLinkResponseTransitiveMemberOf(nextLinkParam, bearerToken);
            } else {
                azureGroupUsersPageResponse = getAzureGroupUsersFirstPageResponseTransitiveMemberOf(groupOID, bearerToken);
            }
        } catch (ProviderException ex) {
            throw new ProviderException("getAzureGroupUsersPageTransitiveMemberOf. Error calling Azure service. Message:" + ex.getMessage());
        }

        if (azureGroupUsersPageResponse != null) {
            if (azureGroupUsersPageResponse.getHttpCode() == 200 ) {
                azureGroupUsersPageResponseJSONObjectNode  = getJsonNodeFromAzureResponse( azureGroupUsersPageResponse.getContent());
                if (azureGroupUsersPageResponseJSONObjectNode == null) throw new ProviderException( "getAzureGroupUsersPageTransitiveMemberOf. Invalid JSON format of the response from azure");
                azureGroupUsers = getAADGroupUsersFromAzureResponseJsonNodeTransitiveMemberOf(azureGroupUsersPageResponseJSONObjectNode);
                if (azureGroupUsers == null) throw new ProviderException("getAzureGroupUsersPageTransitiveMemberOf. Invalid JSON format or inexistent 'value' field in the response from azure");
                nextLink = getAADGroupUsersNextLinkFromAzureResponseJsonNodeTransitiveMemberOf(azureGroupUsersPageResponseJSONObjectNode);
                methodReturn.users = azureGroupUsers;
                methodReturn.nextLink = nextLink;
                return methodReturn;
            } else {
                // Same mapping as the email lookup: a 401 becomes AuthException, and any other
                // code becomes ProviderException with the body.
                if (azureGroupUsersPageResponse.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new AuthException("getAzureGroupUsersPageTransitiveMemberOf. Invalid response from Azure. HTTP Code:" + azureGroupUsersPageResponse.getHttpCode());
                } else {
                    throw new ProviderException("getAzureGroupUsersPageTransitiveMemberOf. Invalid response from Azure. HTTP Code:" + azureGroupUsersPageResponse.getHttpCode() + ". Response content:" + azureGroupUsersPageResponse.getContent());
                }
            }
        } else {
            throw new ProviderException("getAzureGroupUsersPageTransitiveMemberOf. Error calling Azure service");
        }
    }

    /**
     * The first-page URL comes from the transitive members template with the validated id
     * substituted.
     */
    private static GenericHTTPReturn getAzureGroupUsersFirstPageResponseTransitiveMemberOf(String groupOID, String bearerToken) throws ProviderException {
        if (!AADUtils.isValidAADIdFormat(groupOID)) throw new ProviderException("Invalid groupId format:" + groupOID);
        final String locUrl = getGroupTransMembersGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
        return HttpUtils.invokeURL("GET", locUrl, "", null, null, bearerToken, getGroupTransMembersGraphConnTimeout, getGroupTransMembersGraphReadTimeout);
    }

    /**
     * The link from Graph is used as the complete URL without an id check, with the same timeouts
     * as the first page.
     */
    private static GenericHTTPReturn getAzureGroupUsersNextLinkResponseTransitiveMemberOf(String nexLinkURL, String bearerToken) throws ProviderException {
        return HttpUtils.invokeURL("GET", nexLinkURL, "", null, null, bearerToken, getGroupTransMembersGraphConnTimeout, getGroupTransMembersGraphReadTimeout);
    }

    /**
     * Builds the list from each entry of the "value" array that has userPrincipalName and skips
     * entries without it, so three entries of which one lacks the field yield two names. A missing
     * or non-array "value" throws ProviderException.
     */
    private static List<String> getAADGroupUsersFromAzureResponseJsonNodeTransitiveMemberOf(JsonNode azureResponseJsonNode) throws ProviderException {
        List<String> usersArray = new ArrayList<String>();
        if (azureResponseJsonNode.has(GROUPUSERS_TRANSITIVE_JSON_FIELD_NAME)) {
            Boolean isAnArray = false;
            JsonNode arrNode = null;
            try {
                arrNode = azureResponseJsonNode.get(GROUPUSERS_TRANSITIVE_JSON_FIELD_NAME);
                isAnArray = arrNode.isArray();
            } catch (Exception e) {
                throw new ProviderException("getAzureGroupUsersTransitive. Invalid JSON format in the response from azure. Field " + GROUPUSERS_TRANSITIVE_JSON_FIELD_NAME + ".  " + e.getMessage());
            }
            if (!isAnArray) throw new ProviderException("getAzureGroupUsersTransitive. Invalid JSON format in the response from azure. Field " + GROUPUSERS_TRANSITIVE_JSON_FIELD_NAME + ". It is not an array");

            for (final JsonNode objNode : arrNode) {
                if (objNode.has(USEREMAIL_TRANSITIVE_JSON_FIELD_NAME)) {
                    try {
                        usersArray.add(objNode.get(USEREMAIL_TRANSITIVE_JSON_FIELD_NAME).asText());
                    } catch (Exception e) {
                        throw new ProviderException("getAzureGroupUsersTransitive. Invalid JSON format in the response from azure. Field " + USEREMAIL_TRANSITIVE_JSON_FIELD_NAME + ".  " + e.getMessage());
                    }
                }
            }
            return usersArray;
        } else {
            throw new ProviderException("getAzureGroupUsersTransitive. Invalid JSON format in the response from azure. Field value is not present");
        }
    }

    /**
     * Returns null when the page carries no nextLink, which ends paging.
     */
    private static String getAADGroupUsersNextLinkFromAzureResponseJsonNodeTransitiveMemberOf(JsonNode azureResponseJsonNode) throws ProviderException {
        String nextLink = null;
        if (azureResponseJsonNode.has(GROUPUSERS_NEXTLINK_JSON_FIELD_NAME)) {
            try {
                nextLink = azureResponseJsonNode.get(GROUPUSERS_NEXTLINK_JSON_FIELD_NAME).asText();
            } catch (Exception e) {
                throw new ProviderException("getAzureGroupUsersNextLinkTransitive. Invalid JSON format in the response from azure. Field " + GROUPUSERS_NEXTLINK_JSON_FIELD_NAME + ".  " + e.getMessage());
            }
        }
        return nextLink;
    }

    /**
     * Delegates parsing to JSONUtils; callers treat a null result as malformed JSON.
     */
    private static JsonNode getJsonNodeFromAzureResponse(String azureResponseJSON) {
        return JSONUtils.getJSONNodeFromJSONString(azureResponseJSON);
    }

    /**
     * Cache-aside read. Unless pRefreshCache is TRUE (null counts as false), the cache is tried
     * first; on a miss or a forced refresh, the endpoint result is fetched and stored. The cache
     * setter's return value is ignored, so the fetched array is returned even if storing it fails.
     */
    public static ArrayNode getAzureGroupTransitiveMembers(HttpSession httpSession, String groupOID, Boolean pRefreshCache, Integer tokenType) throws ProviderException {
        ArrayNode groupTransitiveMembers = null;
        if (!Boolean.TRUE.equals(pRefreshCache)) groupTransitiveMembers = getTransitiveMembersFromGroupIdCache(groupOID);
        if (groupTransitiveMembers == null) {
            groupTransitiveMembers = getAzureGroupTransitiveMembersFromEndpoint(httpSession, groupOID,tokenType);
            setTransitiveMembersToGroupIdCache(groupOID,groupTransitiveMembers);
        }
        return groupTransitiveMembers;
    }

    /**
     * Substitutes the group id into the all-transitive-members template and lets
     * AADGraphGenericNextLinkEndpoints fetch it as an array, using the transitive members
     * timeouts.
     */
    public static ArrayNode getAzureGroupTransitiveMembersFromEndpoint(HttpSession httpSession, String groupOID, Integer tokenType) throws ProviderException {
        final String AADEndpointURL = getGroupAllTransMembersGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
        return AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(httpSession, AADEndpointURL, getGroupTransMembersGraphConnTimeout, getGroupTransMembersGraphReadTimeout,null,tokenType);
    }

    /**
     * Same cache-aside flow as the transitive lookup, over the direct members cache.
     */
    public static ArrayNode getAzureGroupDirectMembers (HttpSession httpSession, String groupOID, Boolean pRefreshCache, Integer tokenType) throws ProviderException {
        ArrayNode groupDirectMembers = null;
        if (!Boolean.TRUE.equals(pRefreshCache)) groupDirectMembers = getDirectMembersFromGroupIdCache(groupOID);
        if (groupDirectMembers == null) {
            groupDirectMembers = getAzureGroupDirectMembersFromEndpoint(httpSession, groupOID,tokenType);
            setDirectMembersToGroupIdCache(groupOID,groupDirectMembers);
        }
        return groupDirectMembers;
    }

    /**
     * Uses the direct members URL template but the transitive members timeouts.
     */
    public static ArrayNode getAzureGroupDirectMembersFromEndpoint(HttpSession httpSession, String groupOID, Integer tokenType) throws ProviderException {
        final String AADEndpointURL = getGroupAllDirectMembersGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
        return AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(httpSession, AADEndpointURL, getGroupTransMembersGraphConnTimeout, getGroupTransMembersGraphReadTimeout,null,tokenType);
    }

    /**
     * Owners come from the owner cache or the endpoint, as in the member lookups. They are then
     * converted into new maps on every call, so callers can change the maps without touching the
     * cached array.
     */
    public static List<Map<String, String>> getAzureGroupOwnersList(HttpSession httpSession, String groupOID, Boolean pRefreshCache, Integer tokenType) throws ProviderException {
        ArrayNode aadResponseArrayNode = null;
        if (!Boolean.TRUE.equals(pRefreshCache)) aadResponseArrayNode = getOwnersFromGroupIdCache(groupOID);
        if (aadResponseArrayNode == null) {
            aadResponseArrayNode = getAzureGroupOwnersFromEndpoint(httpSession, groupOID,tokenType);
            setOwnersFromGroupIdCache(groupOID,aadResponseArrayNode);
        }
        return convertGroupOwnersResponseFromArrayNodetoList(aadResponseArrayNode);
    }

    private static ArrayNode getAzureGroupOwnersFromEndpoint(HttpSession httpSession, String groupOID, Integer tokenType) throws ProviderException{
        final String locUrl = getGroupOwnersGraphURL.replace(AAD_GROUPID_URL_LABEL, groupOID);
        ArrayNode AADResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(httpSession, locUrl, getGroupOwnersGraphConnTimeout, getGroupOwnersGraphReadTimeout,null,tokenType);
        return AADResponseJSonNode;
    }

    /**
     * Each owner becomes a map with the keys id, displayName, mail and department. Because path()
     * yields empty text for a missing field, id, displayName and department are "" when absent,
     * while mail uses get() and is null when absent.
     */
    private static List<Map<String, String>> convertGroupOwnersResponseFromArrayNodetoList(ArrayNode arrayNode) {
        List<Map<String, String>> mapList = new ArrayList<>();
        for (JsonNode node : arrayNode) {
            Map<String, String> map = new HashMap<>();
            map.put("id", node.path("id").asText());
            map.put("displayName", node.path("displayName").asText());
            map.put("mail",node.get("mail") != null ? node.get("mail").asText() : null );
            map.put("department", node.path("department").asText());
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * Each "%%" in the pattern emits a literal "%", so the filter arrives already URL-encoded. The
     * result is
     * "<base>/groups/<id>/members/microsoft.graph.user/$count?$filter=userType%20eq%20'Member'",
     * counting only user members whose userType is Member.
     */
    private static String getGroupDirectUsersCountUrl(String groupId) {
        return String.format("%s/groups/%s/members/microsoft.graph.user/$count?$filter=userType%%20eq%%20'Member'", AADUtils.AAD_GRAPH_BASE, groupId);
    }

    public static Integer getAzureGroupDirectUsersCountFromEndpoint(HttpSession httpSession, String pGroupId, Integer tokenType) throws ProviderException, NotFoundException, InputValidationException {
        String locUrl = AADGroups.getGroupDirectUsersCountUrl(pGroupId);
        Map<String, String> requestHeaders = new HashMap<>();
        // Microsoft Graph requires the ConsistencyLevel eventual header for $count and $filter
        // advanced queries; without it the request is rejected.
        requestHeaders.put("ConsistencyLevel", "eventual");
        // Fixed timeouts rather than configured ones: 300 seconds to read and 5 seconds to
        // connect.
        int readTimeout = 300000;
        int connTimeout = 5000;
        JsonNode AADResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseJSonNodeWithAutoBearer(httpSession, locUrl, connTimeout, readTimeout, requestHeaders, null, tokenType );
        // The count endpoint answers with a single number, which JSONUtils turns into the Integer
        // result.
        return JSONUtils.parseJSonNodeAsStrictInteger(AADResponseJSonNode);
    }
}
