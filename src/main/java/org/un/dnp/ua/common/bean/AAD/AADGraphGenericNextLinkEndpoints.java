package org.un.dnp.ua.common.bean.AAD;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.genericReturn.GenericReturn;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.json.JSONUtils;

public class AADGraphGenericNextLinkEndpoints {

    private static final Logger LOGGER = LoggerFactory.getLogger(AADGraphGenericNextLinkEndpoints.class);

    private static final String VALUE_JSON_FIELD_NAME = "value";
    private static final String NEXTLINK_JSON_FIELD_NAME = "@odata.nextLink";

    /**
     * DO A GET to one MS Azure Graph Endpoint.
     * @param AADEndpointURL URL of the Azure Graph endpoint
     * @param bearerToken The Bearer Token to access the Graph API
     * @param AADConnTimeout Timeout for the Graph endpoint call
     * @param AADReadTimeout -
     * @param requestHeaders -
     * @param pRootFieldName The root field name in the respone from azure to return the value. Default "value" that will
     *                       iterate all the paged responses
     * @return
     * @throws ProviderException
     * @throws AuthException
     */
    public static JsonNode getAADResponseJSonNode(String AADEndpointURL, 
            String bearerToken, 
            Integer AADConnTimeout,
            Integer AADReadTimeout,
            Map<String, String> requestHeaders,
            String pRootFieldName) 
            throws ProviderException, AuthException, NotFoundException {
        
        ObjectMapper objectMapper = new ObjectMapper();
        ArrayNode jsonNodeResponse = objectMapper.createArrayNode();

        String AADEndpointURLNextLink = null;
        GenericHTTPReturn AADPageResponse = null;
        JsonNode AADPageResponseJsonNodeValuefield = null;
        
        // The loop ends only by a return or a throw: on the first non-array result, on the first
        // page without a nextLink, or on any error.
        while (true) {
            try {
                // From the second request on, the nextLink is used as the full URL, so the
                // original query is not re-sent. The same bearer token and headers go with every
                // page. Error messages therefore name the page URL that failed.
                if (AADEndpointURLNextLink!=null) {                    
                    AADEndpointURL = AADEndpointURLNextLink;
                }
                AADPageResponse = doAADEndpointCall(AADEndpointURL, 
                        bearerToken, 
                        AADConnTimeout,
                        AADReadTimeout,
                        requestHeaders);
            } catch (ProviderException ex) {
                throw new ProviderException("getAADResponseJSonNode. Error calling Azure service. Endpoint: " + AADEndpointURL + ". Message:" + ex.getMessage());
            }
            
            if (AADPageResponse==null) {
                throw new ProviderException("getAADResponseJSonNode. Error calling Azure service");
            } else if (AADPageResponse.getHttpCode() != 200) {
                if (AADPageResponse.getHttpCode() == 401) {
                    throw new AuthException("getAADResponseJSonNode. Invalid response from Azure. HTTP Code:" + AADPageResponse.getHttpCode());
                } else if (AADPageResponse.getHttpCode() == 404) {
                    throw new NotFoundException("getAADResponseJSonNode. Azure returned Not Found. HTTP Code:" + AADPageResponse.getHttpCode());
                } else {
                    // Unlike 401 and 404, other failures include the response body in the message.
                    throw new ProviderException("getAADResponseJSonNode. Invalid response from Azure. HTTP Code:" + AADPageResponse.getHttpCode()+ ". Response content:" + AADPageResponse.getContent());
                }
            } else {
                /**
                 * Parse AAD page response to JsonNode
                 */
                JsonNode AADPageResponseJsonNode = AADGraphGenericNextLinkEndpoints.getJsonNodeFromAADResponse(AADPageResponse.getContent());

                if (AADPageResponseJsonNode==null) {
                    throw new ProviderException("getAADResponseJSonNode. Invalid JSON format of the response from azure. Content: " + AADPageResponse.getContent());
                } else {
                    //We get the field that we will return
                    AADPageResponseJsonNodeValuefield = AADGraphGenericNextLinkEndpoints.getAADValuefieldFromJsonNode(AADPageResponseJsonNode, pRootFieldName);

                    // A non-array result is possible only when pRootFieldName is null or empty. In
                    // that case the whole first page is returned and any nextLink is ignored.
                    if (AADPageResponseJsonNodeValuefield.isArray()==false) {
                        return AADPageResponseJsonNodeValuefield;
                    } else {
                        /**
                         * Look if there is a nextLink
                         */
                        AADEndpointURLNextLink = AADGraphGenericNextLinkEndpoints.getAADNextLinkFromJsonNode(AADPageResponseJsonNode);
                        
                        try {
                            jsonNodeResponse.addAll((ArrayNode) AADPageResponseJsonNodeValuefield);
                        } catch (Exception e) {
                            throw new ProviderException("getAADResponseJSonNode. Error converting the Azure response to ArrayNode. Message:" + e.getMessage());
                        }
                        
                        //If not nextLink is present no more calls to azure are necessary
                        if (AADEndpointURLNextLink==null) {
                            return jsonNodeResponse;
                        }
                    }
                }               
            }
        }
    }
    
    /**
     * Get the field to return from the Azure response. With a field name it must be an array,
     * without it the whole node is returned if it is an object or a value
     * @param azureResponseJsonNode
     * @return The JSONNode with the information from the response
     */
    private static JsonNode getAADValuefieldFromJsonNode(JsonNode azureResponseJsonNode, String pFieldName) throws ProviderException {
        // Without a field name, the page itself is returned if it is an object or a scalar, and a
        // top-level array is rejected. With a field name, the field must exist and be an array.
        JsonNode arrayNode;

        //If there is a field name we search that field
        if (pFieldName==null || "".equals(pFieldName)){
            if (azureResponseJsonNode.isObject()) {
                return azureResponseJsonNode;
            } else if (azureResponseJsonNode.isValueNode()) {
                return azureResponseJsonNode;
            } else {
                throw new ProviderException("getAADValuefieldFromJsonNode. Invalid JSON format in the response from azure. It is not an Object");
            }
        } else {
            if (azureResponseJsonNode.has(pFieldName)) {

                Boolean isAnArray = false;
                try {
                    // The cast throws ClassCastException for any other node type, including an
                    // explicit JSON null, which has() counts as present. That exception is
                    // reported as a ProviderException.
                    arrayNode = (ArrayNode) azureResponseJsonNode.get(pFieldName);

                    isAnArray = arrayNode.isArray();
                } catch (Exception e) {
                    throw new ProviderException("getAADValuefieldFromJsonNode. Invalid JSON format in the response from azure. Field " + pFieldName + ".  " + e.getMessage());
                }

                if (isAnArray==false){
                    throw new ProviderException("getAADValuefieldFromJsonNode. Invalid JSON format in the response from azure. Field " + pFieldName + ". It is not an array");
                } else {
                    return arrayNode;
                }
            } else {
                throw new ProviderException("getAADValuefieldFromJsonNode. Invalid JSON format in the response from azure. Field " + pFieldName + " is not present");
            }
        }
    }
    
    /**
     * Get the nextLink from the Azure response
     * @param azureResponseJsonNode
     * @return The nextLink, or null if it is not present
     */
    private static String getAADNextLinkFromJsonNode(JsonNode azureResponseJsonNode) throws ProviderException {
        String nextLink = null;

        // An absent field returns null, which the paging loop treats as the last page.
        if (azureResponseJsonNode.has(NEXTLINK_JSON_FIELD_NAME)) {
            try {
                nextLink = azureResponseJsonNode.get(NEXTLINK_JSON_FIELD_NAME).asText();
            } catch (Exception e) {
                throw new ProviderException("getAADNextLinkFromJsonNode. Invalid JSON format in the response from azure. Field " + NEXTLINK_JSON_FIELD_NAME + ". Message: " + e.getMessage());
            }   
        }

        return nextLink;
    }

    /**
     * Do A GET to the Azure endpoint
     * @param AADEndpointURL
     * @param bearerToken
     * @param AADConnTimeout
     * @param AADReadTimeout
     * @param requestHeaders
     * @return
     * @throws ProviderException
     */
    private static GenericHTTPReturn doAADEndpointCall(String AADEndpointURL, 
            String bearerToken, 
            Integer AADConnTimeout,
            Integer AADReadTimeout,
            Map<String, String> requestHeaders) 
            throws ProviderException {

        // GET with an empty body; the bearer token and extra headers are passed on for every page.
        return HttpUtils.invokeURLWithHeaders(
                "GET", 
                AADEndpointURL,
                "", 
                null, 
                null, 
                bearerToken,
                AADConnTimeout,
                AADReadTimeout,
                requestHeaders);
    }

    /**
     * Parses the Azure response into a JsonNode
     *
     * @param azureResponseJSON
     * @return The JSONNode with the information from the response
     */
    private static JsonNode getJsonNodeFromAADResponse(String azureResponseJSON) {
        return JSONUtils.getJSONNodeFromJSONString(azureResponseJSON);
    }

    /**
     * Get data from Azure. Iterates over the nextlink and Returns a JSONNode from a GRAPH API call. It does the call with the M2M Token
     * @param AADEndpointURL URL to call in Azure
     * @param AADConnTimeout Param Azure
     * @param AADReadTimeout Param Azure
     * @param requestHeaders Request Headers
     * @return The JSONNode with results from the Azure call
     */
    public static ArrayNode getAADResponseArrayNodeWithAutoBearer(
            String AADEndpointURL,
            Integer AADConnTimeout,
            Integer AADReadTimeout,
            Map<String, String> requestHeaders) throws ProviderException {
        // A null session with type 0 selects the platform M2M token, which needs no session.
        HttpSession httpSession = null;
        Integer tokenType = 0;
        return getAADResponseArrayNodeWithAutoBearer(httpSession, AADEndpointURL, AADConnTimeout, AADReadTimeout, requestHeaders, tokenType);
    }

    /**
     * Get data from Azure. Iterates over the nextlink and Returns a JSONNode from a GRAPH API call. It does the call with the Bearer of the User token or M2M Token
     * @param pHttpSession Session
     * @param AADEndpointURL URL to call in Azure
     * @param AADConnTimeout Param Azure
     * @param AADReadTimeout Param Azure
     * @param requestHeaders Request Headers
     * @param pTokenType Type of Token to use: 0 for the M2M Token, otherwise the User Token
     * @return The JSONNode with results from the Azure call
     */
    public static ArrayNode getAADResponseArrayNodeWithAutoBearer(
            HttpSession pHttpSession,
            String AADEndpointURL,
            Integer AADConnTimeout,
            Integer AADReadTimeout,
            Map<String, String> requestHeaders,
            Integer pTokenType) throws ProviderException {

        JsonNode result = null;

        try {
            result = getAADResponseJSonNodeWithAutoBearer(
                    pHttpSession,
                    AADEndpointURL,
                    AADConnTimeout,
                    AADReadTimeout,
                    requestHeaders,
                    VALUE_JSON_FIELD_NAME,
                    pTokenType);
        } catch (NotFoundException e) {
            // NotFoundException is turned into ProviderException so this overload declares only
            // ProviderException; the 404 detail message is dropped.
            throw new ProviderException("getAADResponseJSonNodeWithAutoBearer. Azure returned Not Found.");
        }

        try {
            // With the "value" root field, every successful return is a merged array, so this cast
            // holds.
            return (ArrayNode) result;
        } catch (Exception e) {
            throw new ProviderException("getAADResponseJSonNodeWithAutoBearer. Error converting the Azure response to ArrayNode. Message:" + e.getMessage());
        }
    }


    /**
     * Iterates over the nextlink and Returns a JSONNode from a GRAPH API call. It does the call with the Bearer of the User token or M2M Token
     * @param pHttpSession
     * @param AADEndpointURL URL to call in Azure
     * @param AADConnTimeout Param Azure
     * @param AADReadTimeout Param Azure
     * @param requestHeaders Request Headers
     * @param rootFieldName The root field name in the respone from azure to return the value. Default "value" that will
     *                       iterate all the paged responses
     * @param pType Type of the auth token: 0 for the M2M Token, otherwise the User Token
     * @return The JSONNode with results from the Azure call
     * @throws ProviderException
     * @throws NotFoundException
     */
    public static JsonNode getAADResponseJSonNodeWithAutoBearer(
            HttpSession pHttpSession, 
            String AADEndpointURL, 
            Integer AADConnTimeout, 
            Integer AADReadTimeout, 
            Map<String, String> requestHeaders,
            String rootFieldName,
            Integer pType) 
            throws ProviderException, NotFoundException {
        
        //We do the call with the correct Bearer (User Token or M2M Token)
        if (pType == 0) {
            JsonNode aadAppResponseJSonNode = getAADResponseJSonNodeWithAutoBearer(
                    AADEndpointURL, 
                    AADConnTimeout, 
                    AADReadTimeout, 
                    requestHeaders,
                    rootFieldName);
            return aadAppResponseJSonNode;
        } else { //The Token of the logged User
            JsonNode aadUserResponseJSonNode = getAADResponseJSonNodeWithUserAutoBearer(
                    pHttpSession, 
                    AADEndpointURL, 
                    AADConnTimeout, 
                    AADReadTimeout, 
                    requestHeaders,
                    rootFieldName);
            return aadUserResponseJSonNode;
        }
    }
    
    /**
     * Calls with the platform Graph M2M token, at most twice. A 401 with a cached token clears the
     * cache and retries with a fresh one from Azure. A 401 with a token just fetched from Azure
     * fails at once, since the retry exists only for stale cached tokens.
     */
    private static JsonNode getAADResponseJSonNodeWithAutoBearer(
            String AADEndpointURL, 
            Integer AADConnTimeout, 
            Integer AADReadTimeout, 
            Map<String, String> requestHeaders,
            String rootFieldName) 
            throws ProviderException, NotFoundException {
        
        JsonNode AADResponseJSonNode = null;
        Integer loops = 1;
        String NPAADGRAPHM2MTokenOrigin = "";
        String NPAADGRAPHM2MToken = "";

        while (loops<=2) {
            //We get the M2M Token from this App to call Azure            
            try {  
                Pair<String,String> AADM2MTokenPair = AADAuthM2M.getAzureM2MToken(); //If the token was in memory we try using it
                NPAADGRAPHM2MTokenOrigin = AADM2MTokenPair.getLeft();
                NPAADGRAPHM2MToken = AADM2MTokenPair.getRight();
            } catch (ProviderException | AuthException e) {
                throw new ProviderException("getAADResponseJSonNodeWithAutoBearer. Error getting Azure GRAPH M2M token of this platform. Error: " + e.getMessage());
            }
            LOGGER.debug("GRAPHM2MToken obtained. Origin:{}", NPAADGRAPHM2MTokenOrigin);

            //We call Azure
            try {
                AADResponseJSonNode =
                        //We call the Azure Endpoint and iterate over the nextlink
                        getAADResponseJSonNode(
                                AADEndpointURL,
                                NPAADGRAPHM2MToken,
                                AADConnTimeout,
                                AADReadTimeout,
                                requestHeaders,
                                rootFieldName);
                return AADResponseJSonNode;
            } catch (AuthException ex) {
                //We clean the cache so that a new M2M Token is generated next time
                AADAuthM2M.clearPlatformAADM2MTokenInMemory();
                if (NPAADGRAPHM2MTokenOrigin.equals(AADAuthM2M.AZURE_M2MTOKEN_ORIGIN_LABEL)) {
                    throw new ProviderException("getAADResponseJSonNodeWithAutoBearer. Azure rejected the GRAPH M2M token of this platform even though it was just taken from Azure. Error: " + ex.getMessage());
                } else {             
                    LOGGER.info("getAADResponseJSonNodeWithAutoBearer. Response from Azure with HTTP Code 401 using a cached GRAPH M2M token of this platform. Going to retry using a new regenerated token from Azure");
                }
            } 

            loops++;
        }
        
        // Reached only when both attempts used a token labelled MEMORY, that is, when the cache
        // was filled again between the clear and the second fetch.
        throw new ProviderException("getAADResponseJSonNodeWithAutoBearer. Azure rejected the GRAPH M2M token of this platform");
    }
        
    /**
     * Iterates over the nextlink and Returns a JSONNode from a GRAPH API call. It does the call with the Bearer of the User token
     * @param AADEndpointURL URL to call in Azure
     * @param AADConnTimeout -
     * @param AADReadTimeout -
     * @param requestHeaders -
     * @param rootFieldName The root field name in the respone from azure to return the value. Default "value" that will
     *                       iterate all the paged responses
     * @param pHttpSession -
     * @return The JSONNode with results from the Azure call
     * @throws ProviderException
     * @throws NotFoundException
     */
    private static JsonNode getAADResponseJSonNodeWithUserAutoBearer(
            HttpSession pHttpSession,
            String AADEndpointURL, 
            Integer AADConnTimeout, 
            Integer AADReadTimeout, 
            Map<String, String> requestHeaders,
            String rootFieldName) 
            throws ProviderException, NotFoundException {
        
        JsonNode AADResponseJSonNode = null;
        String UserAADGRAPHToken = "";
      
        //We get the Azure Token from the logged-in user
        try {                
            //We get the Token Expiration from the session
            Integer aadTokenExpirationStatus = AADAuthBrowserCode.getAADTokenExpirationStatus(pHttpSession);
            // null means there is no expiration entry in the session; any non-zero status triggers
            // a refresh. A failed refresh is only logged, and the call goes on with whatever token
            // the session holds, so Azure may then reject it.
            if (aadTokenExpirationStatus == null) {
                throw new ProviderException("The user azure token expiration does not exist in the session");
            } else if (aadTokenExpirationStatus != 0) {
                //We call to refresh the token
                GenericReturn result = AADAuthBrowserCode.callRefreshTokenAndUpdateSession(pHttpSession);
                if (!result.getCode().equals("0")) {
                    LOGGER.error("getAADResponseJSonNodeWithUserAutoBearer. Error calling Azure using the Refresh token. Error: " + result.getMessage());
                }
            }

            UserAADGRAPHToken = AADAuthBrowserCode.getAzureTokenFromSession(pHttpSession);

            // AuthException thrown here or by the session helpers is rewrapped below as
            // ProviderException.
            if (UserAADGRAPHToken==null) {
                throw new AuthException("The user session token does not exist");
            }

        } catch (AuthException e) {
            throw new ProviderException("getAADResponseJSonNodeWithUserAutoBearer. Error getting Azure GRAPH token of the logged User. Error: " + e.getMessage());
        }
        LOGGER.debug("GRAPHUserLoginToken obtained from the session");

        //We call Azure
        try {
            //We call the Azure Endpoint and iterate over the nextlink
            AADResponseJSonNode = getAADResponseJSonNode(
                    AADEndpointURL,
                    UserAADGRAPHToken,
                    AADConnTimeout,
                    AADReadTimeout,
                    requestHeaders,
                    rootFieldName);
            return AADResponseJSonNode;
        } catch (AuthException ex) {
            // Unlike the M2M path, there is no retry: a rejected user token becomes a
            // ProviderException at once.
            throw new ProviderException("getAADResponseJSonNodeWithUserAutoBearer. Azure rejected the GRAPH token of the logged User. Error: " + ex.getMessage());
        }
    }

    /**
     * Get an value from Azure GRAPH API. It does not iterate for next links
     * @param AADEndpointURL URL to call in Azure
     * @param bearerToken Bearer token
     * @param AADConnTimeout -
     * @param AADReadTimeout -
     * @param requestHeaders -
     * @param pRootFieldName  Not used; the whole response is returned.
     * @return The JSONNode with results from the Azure call
     * @throws ProviderException
     * @throws AuthException
     */
    public static JsonNode getAADResponseJSonNodeNoArray(String AADEndpointURL,
                                       String bearerToken,
                                       Integer AADConnTimeout,
                                       Integer AADReadTimeout,
                                       Map<String, String> requestHeaders,
                                       String pRootFieldName)
            throws ProviderException, AuthException {

        // Single request with no paging: the parsed body is returned whole, whatever its type, and
        // pRootFieldName is ignored. A 404 is reported as ProviderException, not
        // NotFoundException.
        GenericHTTPReturn AADPageResponse = null;
        JsonNode AADPageResponseJsonNode = null;

        try {
            AADPageResponse = doAADEndpointCall(AADEndpointURL,
                    bearerToken,
                    AADConnTimeout,
                    AADReadTimeout,
                    requestHeaders);
        } catch (ProviderException ex) {
            throw new ProviderException("getAADResponseJSonNodeNoArray. Error calling Azure service. Endpoint: " + AADEndpointURL + ". Message:" + ex.getMessage());
        }

        if (AADPageResponse!=null) {
            if (AADPageResponse.getHttpCode() == 200) {
                /**
                 * Parse AAD page response to JsonNode
                 */
                AADPageResponseJsonNode = AADGraphGenericNextLinkEndpoints.getJsonNodeFromAADResponse(AADPageResponse.getContent());

                if (AADPageResponseJsonNode == null) {
                    throw new ProviderException("getAADResponseJSonNodeNoArray. Invalid JSON format of the response from azure. Content: " + AADPageResponse.getContent());
                } else {
                    return AADPageResponseJsonNode;
                }
            } else if (AADPageResponse.getHttpCode() == 401) {
                throw new AuthException("getAADResponseJSonNodeNoArray. Invalid response from Azure. HTTP Code:" + AADPageResponse.getHttpCode());
            } else {
                throw new ProviderException("getAADResponseJSonNodeNoArray. Invalid response from Azure. HTTP Code:" + AADPageResponse.getHttpCode()+ ". Response content:" + AADPageResponse.getContent());
            }
        } else {
            throw new ProviderException("getAADResponseJSonNodeNoArray. Error calling Azure service");
        }
    }

}
