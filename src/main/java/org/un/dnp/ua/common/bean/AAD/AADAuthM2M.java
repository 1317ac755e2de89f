package org.un.dnp.ua.common.bean.AAD;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.json.JSONUtils;

/**
 * Static holder for the token-endpoint settings and two cached M2M tokens, one for Graph and one
 * for the generic scope. This state is shared by every caller in the JVM. A cached token stays
 * until a clear method or setter replaces it; nothing here checks expiry.
 */
public class AADAuthM2M {
    private static final Logger LOGGER = LoggerFactory.getLogger(AADAuthM2M.class);

    private static final String ACCESS_TOKEN_JSON_FIELD_NAME = "access_token";

    //constants to indicate where the token has been gotten from
    public static final String MEMORY_M2MTOKEN_ORIGIN_LABEL = "MEMORY";
    public static final String AZURE_M2MTOKEN_ORIGIN_LABEL = "AZURE";

    //parameters to get the tokens
    static String getTokenURL;
    static String getTokenGrantType;
    static String getTokenScope;
    static String getTokenClientId;
    static String getTokenClientSecret;
    static Integer getTokenConnTimeout;
    static Integer getTokenReadTimeout;
    static String getGenericTokenScope;


    @Autowired
    public static void setGetTokenURL(String pGetTokenURL) {
        AADAuthM2M.getTokenURL = pGetTokenURL;
    }

    @Autowired
    public static void setGetTokenGrantType(String getTokenGrantType) {
        AADAuthM2M.getTokenGrantType = getTokenGrantType;
    }

    @Autowired
    public static void setGetTokenScope(String getTokenScope) {
        AADAuthM2M.getTokenScope = getTokenScope;
    }

    @Autowired
    public static void setGetTokenClientId(String getTokenClientId) {
        AADAuthM2M.getTokenClientId = getTokenClientId;
    }

    @Autowired
    public static void setGetTokenClientSecret(String getTokenClientSecret) {
        AADAuthM2M.getTokenClientSecret = getTokenClientSecret;
    }

    @Autowired
    public static void setGetTokenConnTimeout(Integer getTokenConnTimeout) {
        AADAuthM2M.getTokenConnTimeout = getTokenConnTimeout;
    }

    @Autowired
    public static void setGetTokenReadTimeout(Integer getTokenReadTimeout) {
        AADAuthM2M.getTokenReadTimeout = getTokenReadTimeout;
    }

    @Autowired
    public static void setGetGenericTokenScope(String getGenericTokenScope) {
        AADAuthM2M.getGenericTokenScope = getGenericTokenScope;
    }

    //AAD Graph
    static String platformAADM2MTokenInMemory = null;

    public static void setPlatformAADM2MTokenInMemory(String platformAADM2MTokenInMemory) {
        AADAuthM2M.platformAADM2MTokenInMemory = platformAADM2MTokenInMemory;
    }

    private static String getPlatformAADM2MTokenInMemory() {
        return platformAADM2MTokenInMemory;
    }

    public static void clearPlatformAADM2MTokenInMemory() {
        setPlatformAADM2MTokenInMemory(null);
    }

    //AAD Generic
    static String platformAADGenericM2MTokenInMemory = null;
    public static void setPlatformAADGenericM2MTokenInMemory(String platformAADGenericM2MTokenInMemory) {
        AADAuthM2M.platformAADGenericM2MTokenInMemory = platformAADGenericM2MTokenInMemory;
    }

    private static String getPlatformAADGenericM2MTokenInMemory() {
        return platformAADGenericM2MTokenInMemory;
    }

    public static void clearPlatformAADGenericM2MTokenInMemory() {
        setPlatformAADGenericM2MTokenInMemory(null);
    }

    /**
     * GRAPH Token. Gets the M2M Token of this platform
     * @return The M2M Access Token
     * @throws ProviderException 
     * @throws AuthException 
     */
    public static Pair<String,String> getAzureM2MToken() throws ProviderException, AuthException {
        
        // A non-null cache is returned without contacting Azure. The MEMORY label tells callers
        // that a 401 may come from a stale token worth retrying, while an AZURE-labelled token was
        // just issued.
        if (getPlatformAADM2MTokenInMemory() != null) {
            LOGGER.info("getAzureM2MToken. Getting GRAPH M2MToken from memory");
            return  Pair.of(
                    MEMORY_M2MTOKEN_ORIGIN_LABEL, 
                    getPlatformAADM2MTokenInMemory());
        }
        
        LOGGER.info("Getting GRAPH M2MToken from Azure");
        String azureM2MToken = getAzureM2MTokenFromAzure();
        // Cached only after a successful fetch. Every failure path throws before this line, so the
        // cache is never set from a failed call.
        setPlatformAADM2MTokenInMemory(azureM2MToken);
        
        return Pair.of(AZURE_M2MTOKEN_ORIGIN_LABEL, azureM2MToken);
    }


    /**
     * Generic Token. Gets the Generic M2M Token of this platform
     * @return The Generic M2M Access Token
     * @throws ProviderException
     * @throws AuthException
     */
    public static Pair<String,String> getAzureGenericM2MToken() throws ProviderException, AuthException {
        
        if (getPlatformAADGenericM2MTokenInMemory() != null) {
            LOGGER.info("getAzureGenericM2MToken. Getting M2MToken from memory");
            return  Pair.of(
                    MEMORY_M2MTOKEN_ORIGIN_LABEL, 
                    getPlatformAADGenericM2MTokenInMemory());
        }
                
        LOGGER.info("getAzureGenericM2MToken. Getting M2MToken from Azure");
        String azureGenericM2MToken = getAzureGenericM2MTokenFromAzure();
        // Same cache rule as the Graph token, but kept in a separate field because the two tokens
        // carry different scopes.
        setPlatformAADGenericM2MTokenInMemory(azureGenericM2MToken);

        return  Pair.of(AZURE_M2MTOKEN_ORIGIN_LABEL, azureGenericM2MToken);
    }


    /**
     * Called to get the GRAPH M2M Token to access Azure GRAPH
     * @return The Access Token
     * @throws ProviderException
     * @throws AuthException 
     */
    private static String getAzureM2MTokenFromAzure() throws ProviderException, AuthException {        
        return getAzureM2MTokenFromAzure("GRAPH");
    }

    /**
     * Called to get the Generic M2M Token to access Generic services
     * @return The Generic Access Token
     * @throws ProviderException
     * @throws AuthException
     */
    private static String getAzureGenericM2MTokenFromAzure() throws ProviderException, AuthException {
        return getAzureM2MTokenFromAzure("GENERIC");
    }

    /**
     * Called to get the M2M Token (GRAPH or Generic) from Azure
     * @return The Access Token
     * @param tokenType "GRAPH" or "GENERIC"
     * @throws ProviderException
     * @throws AuthException 
     */
    private static String getAzureM2MTokenFromAzure(String tokenType) throws ProviderException, AuthException {
        // tokenType must be "GRAPH" or "GENERIC". Any other value leaves the response null and
        // ends in the generic "Error calling Azure service" exception. A null tokenType throws
        // NullPointerException.
        String AADM2MToken = ""; 
        GenericHTTPReturn azureM2MResponse = null;
       
        try {
            if (tokenType.equals("GRAPH")) {
                azureM2MResponse = getAzureGraphM2MTokenResponse();
            } else if (tokenType.equals("GENERIC")) {
                azureM2MResponse = getAzureGenericM2MTokenResponse();
            }
        } catch (ProviderException ex) {
            throw new ProviderException("Error calling Azure service. Message:" + ex.getMessage());
        }        
   
        if (azureM2MResponse!=null) {    
            if (azureM2MResponse.getHttpCode() == 200) {
                JsonNode azureM2MResponseJsonNode = AADAuthM2M.getJsonNodeFromAzureResponse(azureM2MResponse.getContent());
                if (azureM2MResponseJsonNode==null) {
                    throw new ProviderException("Invalid JSON format of the response from azure");
                } else {
                    AADM2MToken = AADAuthM2M.getAADTokenFromAzureResponseJsonNode(azureM2MResponseJsonNode);
                    if (AADM2MToken==null) {
                        throw new ProviderException("Invalid JSON format or inexistent '"+ACCESS_TOKEN_JSON_FIELD_NAME+"' field in the response from azure");
                    }
                    
                    return AADM2MToken;
                }
            } else if (azureM2MResponse.getHttpCode() == 401) {
                throw new AuthException("Invalid response from Azure. HTTP Code:" + azureM2MResponse.getHttpCode());
            } else {
                throw new ProviderException("Invalid response from Azure. HTTP Code:" + azureM2MResponse.getHttpCode());
            }    
        } else {
            throw new ProviderException("Error calling Azure service");
        }            
    }

    /**
     * Do A POST to ask for the GRAPH M2M Token of this platform in order to obtain
     * access to Azure Graph.
     * @return The HTTP response containing the Access Token
     * @throws ProviderException
     */
    private static GenericHTTPReturn getAzureGraphM2MTokenResponse() throws ProviderException {
        
        // Form-encoded body for the client-credentials request. Each value is encoded on its own
        // so that only the literal & and = here separate the fields. Only the scope differs from
        // the generic request.
        String urlParamsStr = String.format(
                "client_id=%s&client_secret=%s&grant_type=%s&scope=%s", 
                HttpUtils.URLencodeValue(getTokenClientId),
                HttpUtils.URLencodeValue(getTokenClientSecret),
                HttpUtils.URLencodeValue(getTokenGrantType),
                HttpUtils.URLencodeValue(getTokenScope)
                );        
            
        return getAzureM2MTokenResponse(urlParamsStr);
    }


    /**
     * Do A POST to ask for the Generic M2M Token of this platform in order to obtain
     * access to Generic services.
     *
     * @return The HTTP response containing the Access Token
     * @throws ProviderException
     */
    private static GenericHTTPReturn getAzureGenericM2MTokenResponse() throws ProviderException {

        String urlParamsStr = String.format(
                "client_id=%s&client_secret=%s&grant_type=%s&scope=%s",
                HttpUtils.URLencodeValue(getTokenClientId),
                HttpUtils.URLencodeValue(getTokenClientSecret),
                HttpUtils.URLencodeValue(getTokenGrantType),
                HttpUtils.URLencodeValue(getGenericTokenScope)
        );

        return getAzureM2MTokenResponse(urlParamsStr);
    }

    /**
     * Gets the M2M Token of this platform
     * @return The JSON response containing the Access Token
     * @throws ProviderException 
     */
    private static GenericHTTPReturn getAzureM2MTokenResponse(String urlParamsStr) throws ProviderException {
        // Both token requests share the URL and the connect and read timeouts; only the body
        // differs.
        return HttpUtils.invokeURL("POST", 
                getTokenURL, 
                urlParamsStr, 
                null, 
                null, 
                null, 
                getTokenConnTimeout, 
                getTokenReadTimeout);
    }

    /**
     * Parses the Azure response into a JsonNode
     * @return The JSONNode with the information from the response
     */
    public static JsonNode getJsonNodeFromAzureResponse(String azureResponseJSON) {
        return JSONUtils.getJSONNodeFromJSONString(azureResponseJSON);
    }
    
    /**
     * Get the Azure Token from the Azure Response JSON node
     * @param azureResponseJsonNode The JSON node of the response
     * @return The Azure Token
     */
    public static String getAADTokenFromAzureResponseJsonNode(JsonNode azureResponseJsonNode) {
        // Returns null only when access_token is absent; a present field is converted by asText
        // whatever its JSON type. The node must not be null, and the caller checks that first.
        String AADToken = null;
        if (azureResponseJsonNode.has(ACCESS_TOKEN_JSON_FIELD_NAME)) {
            AADToken = azureResponseJsonNode.get(ACCESS_TOKEN_JSON_FIELD_NAME).asText();
        }
        
        return AADToken;
    }
    
}
