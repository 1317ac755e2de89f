/*
 * Exchanges Azure AD authorization codes and refresh tokens for tokens by POSTing form-encoded
 * bodies to a configured token endpoint, and keeps the results in the HTTP session under the
 * attributes AADToken, AADRefreshToken, AADTokenExpirationInterval and AADTokenCreationTime.
 * checkAndRefreshHTTPSession is the per-request entry point. It validates the session, the
 * caller's IP and the userId, then asks getAADTokenExpirationStatus whether the stored token is
 * fresh, due for refresh, or close to expiry. Refreshes go through
 * callRefreshTokenAndUpdateSessionSettingFLAG. That method stores a timestamp flag
 * (AADRefreshRunningFlag) so other requests on the same session can see a refresh in progress,
 * runs the refresh, resets the failure counter (AADRefreshTokenKOs) on success and then removes
 * the flag. All configuration lives in static fields shared by every caller, and it has to be
 * populated through the setters before any of the Azure calls or status checks run.
 */
package org.un.dnp.ua.common.bean.AAD;

import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.un.dnp.ua.common.dto.genericReturn.GenericReturn;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.json.JSONUtils;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

/**
 * Every member is static, so the configuration and the helpers act as one shared instance for the
 * whole JVM, and the only per-user state is what sits in the HttpSession passed in.
 */
public class AADAuthBrowserCode {

        ////////////////////////////////////////////
        //LAS PROPIEDADES DE LA APLICACION //
        ////////////////////////////////////////////
        private static final  Logger LOGGER = LoggerFactory.getLogger(AADAuthBrowserCode.class);   
       
        //json response fields
        private static final String ACCESS_TOKEN_JSON_FIELD_NAME="access_token";
        /**
         * Used by getRefreshTokenFromAzureResponseObjectNode; a refresh that returns no
         * refresh_token is treated as a failed refresh (code 2).
         */
        private static final String REFRESH_TOKEN_JSON_FIELD_NAME="refresh_token";
        /**
         * Holds the token lifetime in seconds; it is stored in the session as
         * AADTokenExpirationInterval and later added to AADTokenCreationTime to get the expiry
         * instant.
         */
        private static final String EXPIRATION_JSON_FIELD_NAME="expires_in";
        ///////////////////////////////////////////////
        //CONFIGURABLE VALUES
        ///////////////////////////////////////////////
        static String clientId;
        /**
         * Both the authorization-code exchange and the refresh call POST to this same URL.
         */
        static String getTokenURL; //URL TO CALL AAD SERVICE TO OBTAIN THE TOKEN
        /**
         * Sent as redirect_uri in both requests; only the code exchange may append "/" plus a
         * urlCase suffix to it.
         */
        static String redirectUrl;
        /**
         * URL-encoded before it is put into either form body, because it may contain reserved
         * characters.
         */
        static String clientSecret;
        /**
         * Used only by getAzureResponseFromCode; the refresh request uses grantTypeRefresh
         * instead.
         */
        static String grantType;
        static String scope;
        /**
         * Both timeouts are passed unchanged to HttpUtils.invokeURL by the two Azure calls.
         */
        static Integer webServiceConnTimeout;
        static Integer webServiceReadTimeout;
        static  String grantTypeRefresh; // Grant type to get a new Token through refresh token
        /**
         * Status 0 is returned while more than this many seconds remain before expiry; the
         * status-1 window exists only if this value is larger than
         * secsToStopRefreshBeforeAADExpiration.
         */
        static  Integer secsToRefreshBeforeAADExpiration; //Seconds to refresh before expiration
        /**
         * Once fewer than this many seconds remain, getAADTokenExpirationStatus returns 2 and a
         * failed refresh produces a 403 instead of a normal OK.
         */
        static  Integer secsToStopRefreshBeforeAADExpiration; //Seconds before expiration from which a failed refresh is an error
        /**
         * A flag older than this is reported as expired by isAzureRefreshTokenRunningFLAGExpired,
         * which lets the next request start its own refresh instead of waiting on a refresh that
         * appears to be stuck.
         */
        static  Integer secsRefreshFLAGExpiration; //seconds after which the refreshing flag is considered expired
        /**
         * Compared with a strict greater-than, so with a value of 3 the first three consecutive
         * failures are soft (10301) and the fourth is hard (10302).
         */
        static   Integer maxNumRefreshKOsBeforeHardFailure; //number of continuously refresh KOs before hard failure
        
        /**
         * Each setter overwrites the shared static value for every caller, so a change made at
         * runtime affects all sessions immediately.
         */
        @Autowired 
        public static void setClientId(String clientId) {
            AADAuthBrowserCode.clientId = clientId;
        }       
        public static String getClientId() {
            return AADAuthBrowserCode.clientId;
        }

        @Autowired
        public static void setGetTokenURL(String getTokenURL) {
            AADAuthBrowserCode.getTokenURL = getTokenURL;
        }

        @Autowired
        public static void setRedirectUrl(String redirectUrl) {
            AADAuthBrowserCode.redirectUrl = redirectUrl;
        }

        @Autowired
        public static void setClientSecret(String clientSecret) {
            AADAuthBrowserCode.clientSecret = clientSecret;
        }

        @Autowired
        public static void setGrantType(String grantType) {
            AADAuthBrowserCode.grantType = grantType;
        }

        @Autowired
        public static void setScope(String scope) {
            AADAuthBrowserCode.scope = scope;
        }      
        
        @Autowired
        public static void setWebServiceConnTimeout(Integer webServiceConnTimeout) {
            AADAuthBrowserCode.webServiceConnTimeout = webServiceConnTimeout;
        }
        
        @Autowired
        public static void setWebServiceReadTimeout(Integer webServiceReadTimeout) {
            AADAuthBrowserCode.webServiceReadTimeout = webServiceReadTimeout;
        }


        @Autowired
        public static void setGrantTypeRefresh(String grantTypeRefresh) {
            AADAuthBrowserCode.grantTypeRefresh = grantTypeRefresh;
        }

        @Autowired
        public static void setSecsToRefreshBeforeAADExpiration(Integer secsToRefreshBeforeAADExpiration) {
            AADAuthBrowserCode.secsToRefreshBeforeAADExpiration = secsToRefreshBeforeAADExpiration;
        }
        
        @Autowired
        public static void setSecsToStopRefreshBeforeAADExpiration(Integer secsToStopRefreshBeforeAADExpiration) {
            AADAuthBrowserCode.secsToStopRefreshBeforeAADExpiration = secsToStopRefreshBeforeAADExpiration;
        }
        
        @Autowired
        public static void setSecsRefreshFLAGExpiration(Integer secsRefreshFLAGExpiration) {
            AADAuthBrowserCode.secsRefreshFLAGExpiration = secsRefreshFLAGExpiration;
        }
        
        @Autowired
        public static void setMaxNumRefreshKOsBeforeHardFailure(Integer maxNumRefreshKOsBeforeHardFailure) {
            AADAuthBrowserCode.maxNumRefreshKOsBeforeHardFailure = maxNumRefreshKOsBeforeHardFailure;
        }
        


        /**
         * Returns the raw HTTP result of the authorization_code exchange without checking the
         * status code or parsing the body; the caller has to do both, for example with
         * getObjectNodeFromAzureResponse and the field getters below.
         */
        public static GenericHTTPReturn getAzureResponseFromCode(
                String code /*Code obtained in front end from azure*/, 
                String urlCase /*valor extra para añadir a la redirecturl*/
                ) throws ProviderException {
           
            /////////////////////////////////////////////////////////
            // OBTAIN THE REDIRECT URL        
            //////////////////////////////////////////////////////////
            String encodedRedirectUrl; //la redirect url enconded
            String urlParamsStr;   
            
            // A null, empty or whitespace-only urlCase is ignored. For example, a redirectUrl of
            // base with a urlCase of x is sent as base/x, encoded as a single value.
            if ((urlCase != null) && (!urlCase.trim().equals("")) ) {
                // The slash and the suffix are joined before encoding, so the whole redirect_uri
                // is encoded in one pass.
                encodedRedirectUrl = HttpUtils.URLencodeValue(redirectUrl.concat("/".concat(urlCase)));
            }else {
                encodedRedirectUrl=HttpUtils.URLencodeValue(redirectUrl);
            }
        String encodedURLScope; // el scope enconded
        String encodedURLClientSecret; //el clientsecret enconded
        //perform each of the encodings
        encodedURLScope=HttpUtils.URLencodeValue(scope);            
        encodedURLClientSecret=HttpUtils.URLencodeValue(clientSecret);

        // clientId, code and grantType are inserted as given; redirect_uri, client_secret and
        // scope use the encoded copies built above.
        urlParamsStr=String.format("client_id=%s&code=%s&redirect_uri=%s&client_secret=%s&grant_type=%s&scope=%s",
                    clientId, code, encodedRedirectUrl, encodedURLClientSecret, grantType, encodedURLScope);
            
            //make the call to grant_type= authorization_code
            return HttpUtils.invokeURL("POST", getTokenURL, urlParamsStr,  null,null,null,
                    webServiceConnTimeout,webServiceReadTimeout);
             
        }

        /**
         * Builds the same form body as the code exchange, but with refresh_token in place of code
         * and grantTypeRefresh as grant_type. It returns the raw HTTP result, and
         * callRefreshTokenAndUpdateSession interprets it.
         */
        public static GenericHTTPReturn getAzureResponseFromRefreshToken(
                String refreshToken /*token for refresh*/ 
                ) throws ProviderException {
           
            /////////////////////////////////////////////////////////
            // OBTAIN THE REDIRECT URL            
            //////////////////////////////////////////////////////////
            String encodedRedirectUrl; //la redirect url enconded
            String urlParamsStr;   
            // Unlike the code exchange, no urlCase suffix is possible here; the base redirectUrl
            // is sent.
            encodedRedirectUrl=HttpUtils.URLencodeValue(redirectUrl);
            String encodedURLScope=HttpUtils.URLencodeValue(scope);
            String encodedURLClientSecret=HttpUtils.URLencodeValue(clientSecret);

            urlParamsStr=String.format("client_id=%s&refresh_token=%s&redirect_uri=%s&client_secret=%s&grant_type=%s&scope=%s",
                    clientId, refreshToken, encodedRedirectUrl, encodedURLClientSecret, grantTypeRefresh, encodedURLScope);
            
            //make the call to grant_type= refresh token
            return HttpUtils.invokeURL("POST", getTokenURL, urlParamsStr,  null,null,null,
                    webServiceConnTimeout,webServiceReadTimeout);
             
        }

        /**
         * Delegates parsing to JSONUtils; callRefreshTokenAndUpdateSession treats a null result as
         * an invalid JSON response (code 2).
         */
        public static ObjectNode getObjectNodeFromAzureResponse(String azureResponseJSON){
            return JSONUtils.getObjectNodeFromJSONString(azureResponseJSON);
        }  
        /**
         * Returns null only when the access_token key is absent; asText turns a present value that
         * is not text into Jackson's text form instead of returning null.
         */
        public static String getAADTokenFromAzureResponseObjectNode(ObjectNode azureResponseObj){
            String AADToken=null;
            if(azureResponseObj.has(AADAuthBrowserCode.ACCESS_TOKEN_JSON_FIELD_NAME))            
                AADToken=azureResponseObj.get(AADAuthBrowserCode.ACCESS_TOKEN_JSON_FIELD_NAME).asText();
          return AADToken;
        }
       /**
        * Same pattern as the access token: null only when the refresh_token key is missing.
        */
       public static String getRefreshTokenFromAzureResponseObjectNode(ObjectNode azureResponseObj){
            String AADRefreshToken=null;
            if(azureResponseObj.has(AADAuthBrowserCode.REFRESH_TOKEN_JSON_FIELD_NAME))            
                AADRefreshToken=azureResponseObj.get(AADAuthBrowserCode.REFRESH_TOKEN_JSON_FIELD_NAME).asText();
          return AADRefreshToken;
        }
       /**
        * asInt converts a numeric string such as "3600" to 3600 and gives 0 for a value that
        * cannot be converted, so only a missing key yields null.
        */
       public static Integer getExpirationFromAzureResponseObjectNode(ObjectNode azureResponseObj){
            Integer AADTokenExpiration=null;
            if(azureResponseObj.has(AADAuthBrowserCode.EXPIRATION_JSON_FIELD_NAME))            
                AADTokenExpiration=azureResponseObj.get(AADAuthBrowserCode.EXPIRATION_JSON_FIELD_NAME).asInt();
             return AADTokenExpiration;
        }
        /**
         * Reads the counter through getAzureRefreshTokenKOs, so a missing attribute counts as 0
         * and the first failure stores 1. Returns null when the session is null, the attribute
         * cannot be read, or writing it back throws.
         */
        public static Integer incrementAzureRefreshTokenKOs(HttpSession session) {           
            if (session == null){
                return null;
            }
            Integer numKOs = getAzureRefreshTokenKOs(session);
            if (numKOs == null){
                return null;
            }
            // The incremented value is a new Integer, so it has to be written back to the session
            // for the change to persist.
            numKOs++;
            try {
                session.setAttribute("AADRefreshTokenKOs",numKOs);
            } catch (Exception ex) {
                return null;
            }
            return numKOs;
        }            

        /**
         * Removing the attribute resets the count, because getAzureRefreshTokenKOs reads a missing
         * value as 0. Returns null on a null session or a failure, and true otherwise.
         */
        public static Boolean deleteAzureRefreshTokenKOs(HttpSession session) {           
            if (session == null){
                return null;
            }
            try {
                session.removeAttribute("AADRefreshTokenKOs");
            } catch (Exception ex) {
                return null;
            }
            return true;            
        }        
        /**
         * Returns null for a null session, a missing attribute, or an attribute that cannot be
         * read or cast to String, since the ClassCastException is caught as well.
         */
        public static String getAzureTokenFromSession(HttpSession session) {           
            if (session == null){
                return null;
            }
            String result=null;
            try {
                result = (String)session.getAttribute("AADToken");            
            } catch (Exception ex) {
                return null;
            }
            return result;
        }        
        /**
         * A missing attribute is reported as 0, so null here means only a null session or a value
         * that could not be read or cast to Integer.
         */
        public static Integer getAzureRefreshTokenKOs(HttpSession session) {           
            if (session == null){
                return null;
            }
            Integer result=null;
            try {
                result = (Integer)session.getAttribute("AADRefreshTokenKOs");            
                // Normalising absent to 0 lets callers treat "never failed" and "counter reset"
                // the same way.
                if (result == null) result=0;
            } catch (Exception ex) {
                return null;
            }
            return result;
        }

    /**
     * Unlike the other helpers, this one reports a null session or a failed removal as false
     * rather than null.
     */
    public static Boolean deleteAzureRefreshTokenFLAG(HttpSession session) {           
            if (session == null){
                return false;
            }
            try {
                session.removeAttribute("AADRefreshRunningFlag");
            } catch (Exception ex) {
                return false;
            }
            return true;            
        }

    /**
     * The stored value does two jobs: it marks a refresh as running and it records when that
     * refresh started, in epoch seconds.
     */
    public static Boolean setAzureRefreshTokenFLAG(HttpSession session) {
            if (session == null) {
                return null;
            }
            try {
                // Dividing the long millisecond value by 1000L keeps the result a long, so it is
                // boxed as a Long, matching the Long cast in getAzureRefreshTokenFLAG.
                session.setAttribute("AADRefreshRunningFlag", System.currentTimeMillis() / 1000L);                    
            } catch (Exception ex) {
                return null;
            }
            return true;
        }

    /**
     * Returns 0 when no flag is stored (no refresh running), the start time in epoch seconds when
     * one is, and null on a null session or a value that cannot be read as a Long.
     */
    public static Long getAzureRefreshTokenFLAG(HttpSession session) {           
            if (session == null){
                return null;
            }
            Long result=null;
            try {
                result = (Long)session.getAttribute("AADRefreshRunningFlag");            
                if (result == null) result=0L;
            } catch (Exception ex) {
                return null;
            }
            return result;
        }

        /**
         * Strictly later than start plus the configured age. With a start of 1000 and an age of
         * 30, the flag is not expired at 1030 and is expired at 1031.
         */
        public static Boolean isAzureRefreshTokenRunningFLAGExpired(Long creationTimestamp){
            if (System.currentTimeMillis()/1000L > creationTimestamp + AADAuthBrowserCode.secsRefreshFLAGExpiration) return true;
            return false;
        }


        //return 0 if everying is ok
        //return 1 if we are in the gray interval between refresh and max time to request refresh
        //return 2 if we are after the gray interval
        //return null if there is no AADToken in the session
        public static Integer getAADTokenExpirationStatus(HttpSession session) {
            if (session == null){
                return null;
            }      
            Integer aadTokenExpirationInterval;
            Long aadTokenCreationTime;
            try {
                // These casts must match the types written by callRefreshTokenAndUpdateSession
                // (Integer interval, Long creation time); a mismatch throws, and the catch turns
                // it into null.
                aadTokenExpirationInterval = (Integer)session.getAttribute("AADTokenExpirationInterval");            
                aadTokenCreationTime = (Long)session.getAttribute("AADTokenCreationTime");            
            } catch (Exception ex) {
                return null;
            }
            // A session without the two token attributes, for example one where no token was ever
            // stored, is reported as null, which checkAndRefreshHTTPSession answers with 10201.
            if (aadTokenExpirationInterval == null || aadTokenCreationTime == null) {
                return null;
            }
            // Worked example: creation 10000, interval 3600, refresh 300 and stop 60 give an
            // expiry of 13600. The result is 0 before 13300, 1 from 13300 to 13539, and 2 from
            // 13540 on, including any time after expiry.
            Long expirationTimeInSecs = aadTokenCreationTime + aadTokenExpirationInterval;
            Long currentTimeInSecs = System.currentTimeMillis()/1000L;
            if (currentTimeInSecs < expirationTimeInSecs - AADAuthBrowserCode.secsToRefreshBeforeAADExpiration) return 0;
            if (currentTimeInSecs < expirationTimeInSecs - AADAuthBrowserCode.secsToStopRefreshBeforeAADExpiration) return 1;
            return 2;
        }


        /**
         * The flag is set before the refresh so that concurrent requests on the same session see a
         * refresh in progress. The flag is removed whatever the outcome, and the return value of
         * setAzureRefreshTokenFLAG is not checked.
         */
        public static GenericReturn callRefreshTokenAndUpdateSessionSettingFLAG(HttpSession session) {
            setAzureRefreshTokenFLAG(session);
            GenericReturn result=callRefreshTokenAndUpdateSession(session);
            // A failed refresh leaves the counter untouched here; checkAndRefreshHTTPSession is
            // what increments it after a failure at status 2.
            if ("0".equals(result.getCode())) deleteAzureRefreshTokenKOs(session); // The KOs count only while they are consecutive
            deleteAzureRefreshTokenFLAG(session); // Delete the FLAG
            return result;
        }


    /**
     * Result codes: "0" success; "1" missing session, unreadable attributes, missing refresh token
     * or a failed session write; "2" unusable response body; "3" a non-200 HTTP status; "4" a null
     * result or a ProviderException. The session is written only after all three fields have been
     * extracted.
     */
    public static GenericReturn callRefreshTokenAndUpdateSession(HttpSession session) {        
        String AADToken="";
        String AADRefreshToken="";

        //Verify the session exists
        if (!SessionManager.existsHttpSession(session)){
            return new GenericReturn("1","The session does not exists");
        }
        //Get the refresh token
        String refreshToken=null;
        try {
            refreshToken = (String)session.getAttribute("AADRefreshToken");
        }catch(Exception ex){
            return new GenericReturn("1","The session attributes are not accesible");
        }
        if (refreshToken == null) {
            return new GenericReturn("1","Refresh token not present in the server session");
        }
        //call azure using the refresh token
        GenericHTTPReturn azureResponse;
        ObjectNode azureResponseJSONObjectNode;
        Integer AADTokenExpiration;
        try {
            azureResponse = getAzureResponseFromRefreshToken(refreshToken);
            if (azureResponse == null) {
                return new GenericReturn("4","Error calling Azure service");
            }
            // Any status other than exactly 200 is rejected, including other 2xx codes.
            if (azureResponse.getHttpCode()!=200) {
                return new GenericReturn("3","Invalid response from Azure. HTTP Code:"+azureResponse.getHttpCode());
            }
            // parse the response
            azureResponseJSONObjectNode = getObjectNodeFromAzureResponse(azureResponse.getContent());
            if (azureResponseJSONObjectNode == null) {
                return new GenericReturn("2","Invalid JSON format of the response from azure");
            }
            // obtain the access_token
            AADToken= getAADTokenFromAzureResponseObjectNode(azureResponseJSONObjectNode);
            // Each required field is checked in turn, and the first one missing ends the method
            // before the session is touched, so the previous token values stay in place.
            if (AADToken == null) {
                return new GenericReturn("2","Invalid JSON format or inexistent 'access_token' property in the response from azure");
            }
            // obtain the refresh_token
            AADRefreshToken = getRefreshTokenFromAzureResponseObjectNode(azureResponseJSONObjectNode);
            if (AADRefreshToken == null) {
                return new GenericReturn("2","Invalid JSON format or inexistent 'refresh_token' property in the response from azure");
            }
            // obtain expires_in
            AADTokenExpiration = getExpirationFromAzureResponseObjectNode(azureResponseJSONObjectNode);
            if (AADTokenExpiration == null) {
                return new GenericReturn("2","Invalid JSON format or inexistent 'expires_in' property in the response from azure");
            }

        }catch (ProviderException ex){
            return new GenericReturn("4","Error calling Azure service. Message:"+ex.getMessage());
        }
        //Update the session
        try {
                // The four writes are not atomic. If a later setAttribute throws, the earlier
                // attributes keep their new values while the method returns code "1".
                session.setAttribute("AADToken", AADToken);
                session.setAttribute("AADRefreshToken", AADRefreshToken);
                session.setAttribute("AADTokenExpirationInterval",AADTokenExpiration);               
                // The creation time is taken locally when the response is processed, in epoch
                // seconds as a Long, which is the type getAADTokenExpirationStatus casts it to.
                session.setAttribute("AADTokenCreationTime",System.currentTimeMillis()/1000L);
        }catch(Exception ex){
            return new GenericReturn("1","Error populating the session");
        }
        LOGGER.info("AADTOKEN has been refreshed. HTTPSessionId:{}",session.getId());
        return new GenericReturn("0","");

    }


    /**
     * Runs the checks in order (session, IP, decoded userId, session userId, matching userId,
     * token status), and each failed check returns 401 with its own code. It then branches on the
     * status: 0 returns OK; 1 refreshes but serves the request whatever the outcome; 2 returns a
     * 403 soft or hard error when the refresh fails.
     */
    public static Response checkAndRefreshHTTPSession(
        HttpServletRequest request,
        String userIdParamBase64    
    ){
        //VERIFY THE EXISTENCE OF THE HTTP SESSION
        HttpSession httpSession = request.getSession(false);
        if (!SessionManager.existsHttpSession(httpSession)){
            return Response.
            status(Response.Status.UNAUTHORIZED).
            entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build(); 
        }                                              
        //VERIFY THE ORIGIN OF THE REQUEST
        if (!SessionManager.isRequestIPSameAsSessionIP(request,httpSession)){
            return Response.
            status(Response.Status.UNAUTHORIZED).
            entity(CodeTextResponse.convertToJSON("10203","The IP origin of the request does not match the IP stored in the session")).build(); 
        }   
        //OBTAIN THE USERID PARAM
        String userIdParamStr=HttpUtils.base64URLDecode(userIdParamBase64);
        if (userIdParamStr == null){
            return Response.
            status(Response.Status.UNAUTHORIZED).
            entity(CodeTextResponse.convertToJSON("10209","Error base64 decoding the userId field received in the request")).build(); 
        }
        //OBTAIN THE USERID FROM THE SESSION
        String userIdSession=SessionManager.getUserIdFromSession(httpSession);
        // This failure builds its body with contentForPageAfterAzureRedirection instead of
        // convertToJSON, unlike the other 401 responses here.
        if ((userIdSession == null) || (userIdSession.trim().equals(""))){
            return Response.
            status(Response.Status.UNAUTHORIZED).
            entity(CodeTextResponse.contentForPageAfterAzureRedirection("10201","No http session or the userId is not in the session properties")).build(); 
        }            
        //VERIFY THAT THE USERID PARAM AND THE ONE STORED IN THE SESSION ARE THE SAME
        if (!(userIdParamStr.trim().equals("")) && !(userIdParamStr.trim().equals(userIdSession))) {
                 return Response.
                     status(Response.Status.UNAUTHORIZED).
                entity(CodeTextResponse.convertToJSON("10208","The userID of the request does not match the userID stored in the session")).build(); 
            }
        //VERIFY IF THE AADTOKEN STATUS
        Integer aadTokenExpirationStatus=AADAuthBrowserCode.getAADTokenExpirationStatus(httpSession);
        // Null covers a missing session, unreadable attributes, and a session that has no stored
        // token timing.
        if(aadTokenExpirationStatus == null){
            return Response.
            status(Response.Status.UNAUTHORIZED).
            entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build(); 
        }
        
        /////////////////////////////////////////////////
        //IF TOKEN EXPIRATION IS CORRECT
        ////////////////////////////////////////////////
        if (aadTokenExpirationStatus == 0){
            return Response.ok().
                entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000", "OK",userIdSession)).build(); 
        }
        
        //////////////////////////////////////////////
        //IF TOKEN EXPIRATION IS ACCEPTABLE BUT SHOULD BE REFRESHED; NO LOGIN REQUIRED
        //////////////////////////////////////////////
        if (aadTokenExpirationStatus == 1){
            //READ THE REFRESHING FLAG
            Long azureRefreshTokenFLAG=getAzureRefreshTokenFLAG(httpSession);
            // Null means the flag attribute exists but could not be read as a Long; a missing flag
            // comes back as 0.
            if (azureRefreshTokenFLAG == null){
                return Response.
                status(Response.Status.UNAUTHORIZED).
                entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build(); 
            }
            //IF NO REFRESH IS RUNNING, REFRESH THE TOKEN
            if (azureRefreshTokenFLAG == 0){
                // The refresh result is discarded, because at status 1 the current token is still
                // outside the stop window and the request can be served with it.
                callRefreshTokenAndUpdateSessionSettingFLAG(httpSession);
                return Response.
                ok().
                entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000","OK",userIdSession)).build(); 
            } else {
                // THERE EXISTS THE FLAG, AN REFRESHING IS RUNNING AT THE MOMENT
                // CHECK IF THE FLAG HAS EXPIRED
                Boolean isFLAGExpired=isAzureRefreshTokenRunningFLAGExpired(azureRefreshTokenFLAG);
                // A fresh flag means another request on this session started a refresh within
                // secsRefreshFLAGExpiration seconds; this request returns at once instead of
                // waiting for it.
                if (!isFLAGExpired) {
                    // NO EXPIRADO. OTRA PETICION ESTA GESTIONANDO EL REFRESCO.
                    // Devolver una respuesta indicando que ya hay otro proceso de refresco en marcha para el token 
                    //pero como todavia es valido, podemos atender a la peticion
                    return Response.ok().
                    entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000","Another process for managing the refresh token is already running",userIdSession)).build(); 
                } else {
                    // EXPIRADO. SE FUERZA UN REFRESCO
                    callRefreshTokenAndUpdateSessionSettingFLAG(httpSession);
                    // The flag is treated as stale, so a new refresh is forced; as elsewhere at
                    // status 1, its result does not change the OK response.
                    return Response.ok().
                    entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000", "OK",userIdSession)).build(); 
                }                    
            }
        }
        //////////////////////////////////////////////////
        // IF TOKEN EXPIRATION IS CRITICAL; A FAILED REFRESH IS AN ERROR
        //////////////////////////////////////////////////
        if (aadTokenExpirationStatus == 2){
            //READ THE REFRESHING FLAG
            Long azureRefreshTokenFLAG=getAzureRefreshTokenFLAG(httpSession);
            // Logs the raw flag value: 0 when no refresh is running, or the start time in epoch
            // seconds.
            LOGGER.info("FLAG:"+azureRefreshTokenFLAG);
            if (azureRefreshTokenFLAG == null){
                return Response.
                status(Response.Status.UNAUTHORIZED).
                entity(CodeTextResponse.convertToJSON("10201","There is no established session with the platform")).build(); 
            }
            //IF NO REFRESH IS RUNNING, REFRESH THE TOKEN
            if (azureRefreshTokenFLAG == 0){
                // At status 2 the refresh outcome decides the response, since the stored token is
                // too close to expiry to rely on.
                GenericReturn refreshTokenResponse = callRefreshTokenAndUpdateSessionSettingFLAG(httpSession);
                if (refreshTokenResponse.getCode().equals("0")) //the new token has been updated
                {
                    return Response.ok().
                    entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000","OK",userIdSession)).build(); 
                } else { //SOMETHING HAS GONE WRONG
                    // The counter is incremented before the comparison. With a maximum of 2,
                    // consecutive failures return counts 1 and 2 (soft, 10301) and then 3 (hard,
                    // 10302); both errors use HTTP 403.
                    Integer numKOs = incrementAzureRefreshTokenKOs(httpSession);               
                    if (numKOs > AADAuthBrowserCode.maxNumRefreshKOsBeforeHardFailure) {
                    return Response.
                    status(Response.Status.FORBIDDEN).
                    entity(CodeTextResponse.convertToJSON("10302","Hard error trying to refresh the azure token")).build(); 
                    } else {
                    return Response.
                    status(Response.Status.FORBIDDEN).
                    entity(CodeTextResponse.convertToJSON("10301","Soft error trying to refresh the azure token")).build(); 
                    }
                }
                
            } else {
            ////////////////////////////////////////////////
            // THERE EXISTS THE FLAG, AN REFRESHING IS RUNNING AT THE MOMENT
            ////////////////////////////////////////////////
                // CHECK IF THE FLAG HAS EXPIRED
                Boolean isFLAGExpired=isAzureRefreshTokenRunningFLAGExpired(azureRefreshTokenFLAG);
                // Same as at status 1: a recent flag means another request is refreshing, so this
                // one is served with the current token.
                if (!isFLAGExpired) {
                    // NO EXPIRADO. OTRA PETICION ESTA GESTIONANDO EL REFRESCO.
                    // Devolver una respuesta indicando que ya hay otro proceso de refresco en marcha para el token
                     return Response.ok().
                    entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000","Another process for managing the refresh token is already running",userIdSession)).build(); 
                } else {
                    // EXPIRADO. SE INTENTA OBTENER UN REFRESCO
                    GenericReturn refreshTokenResponse = callRefreshTokenAndUpdateSessionSettingFLAG(httpSession);
                    if (refreshTokenResponse.getCode().equals("0")) //the new token has been updated
                    {
                         return Response.ok().
                         entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000","OK",userIdSession)).build(); 
                    } else { //SOMETHING HAS GONE WRONG

                        // Same counting as the no-flag branch; only a success through
                        // callRefreshTokenAndUpdateSessionSettingFLAG resets this counter.
                        Integer numKOs = incrementAzureRefreshTokenKOs(httpSession);
                            
                        if (numKOs > AADAuthBrowserCode.maxNumRefreshKOsBeforeHardFailure) {
                            return Response.
                            status(Response.Status.FORBIDDEN).
                            entity(CodeTextResponse.convertToJSON("10302","Hard error trying to refresh the azure token")).build(); 
                        } else {
                            return Response.
                            status(Response.Status.FORBIDDEN).
                            entity(CodeTextResponse.convertToJSON("10301","Soft error trying to refresh the azure token")).build(); 
                        }
                    }
                }     
            }
        }
        // Fallback OK response for any status value other than null, 0, 1 or 2.
        return Response.ok().
        entity(CodeTextResponse.convertToJSONAlsoWithUserId("10000","OK",userIdSession)).build(); 
    }//checkAndRefreshHTTPSession
    
}//public class AADAuthBrowserCode
