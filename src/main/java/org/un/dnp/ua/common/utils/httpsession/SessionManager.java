package org.un.dnp.ua.common.utils.httpsession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.SessionCookieConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.server.HandshakeRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

public class SessionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Fallback cookie name, used when there is no session cookie config or no configured name.
     */
    public static final String COOKIE_DEFAULT_NAME = "JSESSIONID";

    /**
     * Variables stored in the session with the data received from AAD after the validation of the token
     */

    // AAD Refresh token
    public static final String SESSION_KEY_AADREFRESHTOKEN = "AADRefreshToken";
    // AAD Token
    public static final String SESSION_KEY_AADTOKEN = "AADToken";
    // AAD Token Expiration Time.
    public static final String SESSION_KEY_AADTOKEN_EXPIRATION_INTERVAL = "AADTokenExpirationInterval";
    // AAD Token Creation Time.
    public static final String SESSION_KEY_AADTOKEN_CREATION_TIME = "AADTokenCreationTime";
    // AAD User Id
    public static final String SESSION_KEY_AADUSERID = "UserId";
    // AAD User OID
    public static final String SESSION_KEY_AADUSEROID = "UserOid";
    // AAD Token User Groups
    public static final String SESSION_KEY_AADUSERGROUPS = "UserGroups";
    // AAD Token User Roles
    public static final String SESSION_KEY_AADUSERROLES = "UserRoles";
    // AAD Token User Profile Manager Ids
    public static final String SESSION_KEY_AADUSERPROFILEMANAGERIDS = "UserProfileManagerIds";
    // Guessed Username
    public static final String SESSION_KEY_GUESSED_USERNAME = "username";
    // Client IP
    public static final String SESSION_KEY_IP_ORIGIN = "IPOrigin";
    // Tomcat session creation time
    public static final String SESSION_KEY_TOMCAT_SESSION_CREATION_TIME = "sessionCreationTime";
    // Flag marking an AAD refresh in progress for this session
    public static final String SESSION_KEY_FLAG_AADREFRESH_RUNNING = "AADRefreshRunningFlag";
    // AAD refresh token KOs
    public static final String SESSION_KEY_AADREFRESHTOKEN_KOS = "AADRefreshTokenKOs";
    // Segment Subscriptions keys
    public static final String SESSION_KEY_SEGSUBSKEYS = "SegSubsKeys";
    /**
     * Headers obtained from a request
     */

    // x-forwarded-For
    public static final String HEADER_XFORWARDEDFOR = "x-forwarded-for";
    // User agent
    public static final String HEADER_USERAGENT = "User-Agent";
    // Authorization
    public static final String HEADER_AUTHORIZATION = "Authorization";
    // IPOrigin X-UserIP Header
    public static final String HEADER_XUSERIP = "x-real-user-ip";

    /**
     * Invalidates the session, ignoring any error
     */

    public static void invalidateSession(HttpSession session) {
        // invalidate throws IllegalStateException on an already invalidated session. Swallowing it
        // makes repeated calls harmless.
        if (session != null) {
            try {
                session.invalidate();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Obtains userId  from the session or null
     *
     * @param session
     * @return
     */

    public static String getUserIdFromSession(HttpSession session) {
        if (session != null) {
            String userId = null;
            try {
                // A non-String attribute or an invalidated session yields null instead of an
                // exception.
                userId = (String) session.getAttribute(SessionManager.SESSION_KEY_AADUSERID);
            } catch (Exception ex) {
                userId = null;
            }
            return userId;
        }
        return null;
    }

    /**
     * Obtains userOid  from the session or null
     *
     * @param session
     * @return
     */

    public static String getUserOIDFromSession(HttpSession session) {
        if (session != null) {
            String userOid = null;
            try {
                // Same rule as the user id: a wrong type or an invalidated session gives null.
                userOid = (String) session.getAttribute(SessionManager.SESSION_KEY_AADUSEROID);
            } catch (Exception ex) {
                userOid = null;
            }
            return userOid;
        }
        return null;
    }


    /**
     * Returns user Role Ids from Session
     *
     * @param session
     * @return
     */

    public static List<String> getUserRoleIdsFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        try {
            // Only the cast to List is checked at runtime; element types are not. A list holding
            // non-strings fails later, where an element is used.
            return (List<String>) session.getAttribute(SessionManager.SESSION_KEY_AADUSERROLES);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Store the user Role Ids from an Azure Token into the Session
     *
     * @param session
     * @param userRoleIds
     */
    public static Boolean setUserRoleIdsToSession(HttpSession session, List<String> userRoleIds) {
        if (session == null) {
            return false;
        }
        try {
            // Returns false for a null session or when storing fails, for example on an
            // invalidated session. Per the servlet API, passing a null list removes the attribute.
            session.setAttribute(SessionManager.SESSION_KEY_AADUSERROLES, userRoleIds);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }


    /**
     * Returns user Profile Manager Ids from Session
     *
     * @param session
     * @return
     */

    public static List<String> getUserProfileManagerIdsFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        try {
            return (List<String>) session.getAttribute(SessionManager.SESSION_KEY_AADUSERPROFILEMANAGERIDS);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Store the user Profile Manager Ids from an Azure Token into the Session
     *
     * @param session
     * @param userProfileManagerIds
     */
    public static Boolean setProfileManagerIdsToSession(HttpSession session, List<String> userProfileManagerIds) {
        if (session == null) {
            return false;
        }
        try {
            // Same contract as setUserRoleIdsToSession.
            session.setAttribute(SessionManager.SESSION_KEY_AADUSERPROFILEMANAGERIDS, userProfileManagerIds);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Obtain values of a header with a specific key
     *
     * @param request
     * @return
     */

    private static String getValueFromHeadersFromHSRequest(HandshakeRequest request, String headerName, Integer index) {
        // Never returns null: a missing request, header map or header gives "". With index null,
        // all values are joined by commas, e.g. ["a", "b"] gives "a,b". Otherwise only the value
        // at index is returned, which requires the list to have that many entries.
        if (request == null) {
            return "";
        }
        Map<String, List<String>> headers = request.getHeaders();
        if (headers == null) {
            return "";
        }

        String headerValueStr = "";
        List<String> headerValues = headers.get(headerName);
        if (headerValues != null) {
            if (index == null) {
                for (int i = 0; i < headerValues.size(); i++) {
                    if (i != 0) {
                        headerValueStr = headerValueStr.concat(",");
                    }
                    headerValueStr = headerValueStr.concat(headerValues.get(i));
                }
            } else {
                headerValueStr = headerValues.get(index);
            }
        }
        // The selected single value may itself be null.
        if (headerValueStr == null) {
            headerValueStr = "";
        }
        return headerValueStr;
    }

    /**
     * Obtain the user agent header from a handshakerequest
     */
    public static String getUserAgentFromHeadersFromHSRequest(HandshakeRequest request) {
        // Only the first User-Agent value is used.
        return getValueFromHeadersFromHSRequest(request, SessionManager.HEADER_USERAGENT, 0);
    }

    /**
     * Obtain X-forwarded headers from a HandshakeRequest
     */
    public static String getXFwdFromHeadersFromHSRequest(HandshakeRequest request) {
        // All x-forwarded-for values are joined, so the result has the comma-separated form that
        // getOriginIPFromHeaderXFwd splits.
        return getValueFromHeadersFromHSRequest(request, SessionManager.HEADER_XFORWARDEDFOR, null);
    }

    /**
     * Obtain x-real-user-ip headers from a HandshakeRequest
     */
    public static String getOriginIPFromHeadersFromHSRequest(HandshakeRequest request) {
        return getValueFromHeadersFromHSRequest(request, SessionManager.HEADER_XUSERIP, 0);
    }


    /**
     * Obtain values of a header with a specific key from the request object
     */
    private static String getValueFromHeaders(HttpServletRequest request, String headerName) {
        if (request == null) {
            return "";
        }
        // getHeader returns only the first value when the header appears more than once, and null
        // when it is absent, which becomes "".
        String headerValueStr = request.getHeader(headerName);
        if (headerValueStr == null) {
            headerValueStr = "";
        }
        return headerValueStr;
    }

    /**
     * Obtain Authorization
     */
    public static String getAuthorizationFromHeaders(HttpServletRequest request) {
        return getValueFromHeaders(request, SessionManager.HEADER_AUTHORIZATION);
    }


    /**
     * Obtain User-Agent headers from a HttpRequest
     */
    public static String getUserAgentFromHeaders(HttpServletRequest request) {
        return getValueFromHeaders(request, SessionManager.HEADER_USERAGENT);
    }

    /**
     * Obtain X-forwarded headers from a HttpRequest
     */
    public static String getXFwdFromHeaders(HttpServletRequest request) {
        return getValueFromHeaders(request, SessionManager.HEADER_XFORWARDEDFOR);
    }

    /**
     * Obtain X-user-ip headers from a HttpRequest
     */
    public static String getXUserIPHeaders(HttpServletRequest request) {
        return getValueFromHeaders(request, SessionManager.HEADER_XUSERIP);
    }


    /**
     * Obtain IP from the headers
     */
    public static String getOriginIPFromHeaderXFwd(String header) {
        return header.split(",")[0].trim();
    }

    /**
     * Obtain IP from "x-forwarded-for" header
     */
    public static String getOriginIPFromHeadersXFwd(HttpServletRequest request) {
        String IPOriginFullStr = getXFwdFromHeaders(request);
        return SessionManager.getOriginIPFromHeaderXFwd(IPOriginFullStr);
    }

    /**
     * Obtain IP from getAddress
     */
    public static String getOriginIPFromGetAddress(HttpServletRequest request) {
        // The request must be non-null. A null or empty address becomes "".
        String IPOrigin = request.getRemoteAddr();
        if (IPOrigin == null || IPOrigin.isEmpty()) {
            IPOrigin = "";
        }
        return IPOrigin;
    }

    /**
     * Obtain IP from x-real-user-ip Header
     */
    public static String getOriginIPFromXUserIP(HttpServletRequest request) {
        String IPOrigin = SessionManager.getXUserIPHeaders(request);
        // Empty or invalid values are logged and returned as "". Both isIPSameAsSessionIP and
        // ipContainedInIPWhiteListStr treat "" as a failed check.
        if (IPOrigin == null || IPOrigin.isEmpty() || !HttpUtils.isValidIP(IPOrigin)) {
            LOGGER.error("getOriginIPFromXUserIP. Invalid IP Origin received in the {} header. Value: {}",
                    SessionManager.HEADER_XUSERIP, IPOrigin);
            IPOrigin = "";
        }
        return IPOrigin;
    }

    /**
     * Obtain IP from the headers.
     * We use now only a new header "x-real-user-ip" where the origin IP is stores.
     * If this value is not stored correctly, an authentication error will appear
     */
    public static String getOriginIPFromHeaders(HttpServletRequest request) {
        // Only x-real-user-ip is consulted. Neither x-forwarded-for nor the socket address is used
        // for the session IP check.
        return SessionManager.getOriginIPFromXUserIP(request);
    }

    /**
     * Compare IP of Request headers with the value in Session
     */
    public static Boolean isRequestIPSameAsSessionIP(HttpServletRequest request, HttpSession session) {
        if (request == null) {
            return false;
        }
        String RequestIPOrigin = SessionManager.getOriginIPFromHeaders(request); // Obtains the origin IP from the x-real-user-ip header
        return SessionManager.isIPSameAsSessionIP(RequestIPOrigin, session);
    }

    /**
     * Compare received IP with the value in Session
     */

    public static Boolean isIPSameAsSessionIP(String ip, HttpSession session) {
        // An empty IP never matches, even if the session value is also empty.
        if (session == null || ip == null || "".equals(ip)) {
            return false;
        }
        String SessionIPOrigin = null;
        try {
            // Reading an invalidated session throws IllegalStateException, which is reported as a
            // mismatch. The stored value is compared by its toString form, with exact,
            // case-sensitive equality.
            SessionIPOrigin = ((session.getAttribute(SessionManager.SESSION_KEY_IP_ORIGIN) == null) ? "" : session.getAttribute(SessionManager.SESSION_KEY_IP_ORIGIN).toString());
        } catch (Exception ex) {
            return false;
        }
        if ("".equals(SessionIPOrigin) || !SessionIPOrigin.equals(ip)) {
            return false;
        }
        return true;
    }

    public static SessionCookieConfig getSessionCookieConfig(ServletContext servletContext) {
        return servletContext.getSessionCookieConfig();
    }

    public static int getCookieMaxAge(SessionCookieConfig sessionCookieConfig) {
        return sessionCookieConfig.getMaxAge();
    }

    public static boolean isCookieSecure(SessionCookieConfig sessionCookieConfig) {
        return sessionCookieConfig.isSecure();
    }


    public static boolean isCookieHttpOnly(SessionCookieConfig sessionCookieConfig) {
        return sessionCookieConfig.isHttpOnly();
    }

    /**
     * Get the name of the session cookie coming from the configuration.
     * If not present in the configuration "JSESSIONID" is used
     *
     * @param sessionCookieConfig
     * @return
     */
    public static String getCookieName(SessionCookieConfig sessionCookieConfig) {
        // Both a null config and a config without a name fall back to JSESSIONID.
        if (sessionCookieConfig == null) {
            return COOKIE_DEFAULT_NAME;
        }
        String cookieName = sessionCookieConfig.getName();
        cookieName = cookieName == null ? COOKIE_DEFAULT_NAME : cookieName;
        return cookieName;
    }

    public static String getCookiePath(HttpServletRequest request) {
        return request.getContextPath();
    }


    /**
     * Sends a cookie with the configured name, the session id, the context path and the secure and
     * HttpOnly flags from the session cookie config. A null maxAge uses the configured max age.
     * Any failure, including a null session, is only logged, and no cookie is added.
     */
    private static void updateCookieMaxAge(HttpSession session, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, Integer maxAge) {
        try {
            SessionCookieConfig sessionCookieConfig = SessionManager.getSessionCookieConfig(servletContext);
            String cookieName = SessionManager.getCookieName(sessionCookieConfig); // It will be the default name JSESSIONID if not configured in the app
            if (maxAge == null) {
                maxAge = SessionManager.getCookieMaxAge(sessionCookieConfig);
            }
            String cookiePath = SessionManager.getCookiePath(request);
            Cookie cookie = new Cookie(cookieName, session.getId());
            cookie.setMaxAge(maxAge);
            cookie.setPath(cookiePath);
            cookie.setSecure(SessionManager.isCookieSecure(sessionCookieConfig));
            cookie.setHttpOnly(SessionManager.isCookieHttpOnly(sessionCookieConfig));
            response.addCookie(cookie);
        } catch (Exception e) {
            LOGGER.error("updateCookieMaxAge. Error handling the cookie. Msg:{}", e.getMessage());
        }
    }

    /**
     * Delete a session cookie
     *
     * @param session
     * @param request
     * @param response
     * @param servletContext
     */
    public static void deleteCookie(HttpSession session, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        // Max age 0 asks the browser to drop the cookie. The browser matches it to the existing
        // cookie by name and path, which is why updateCookieMaxAge reuses the configured name and
        // the context path.
        updateCookieMaxAge(session, request, response, servletContext, 0);
    }

    /**
     * Refresh Cookie Max age
     *
     * @param session
     * @param request
     * @param response
     * @param servletContext
     */
    public static void refreshCookieMaxAge(HttpSession session, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        // Without a session nothing is sent, unlike deleteCookie.
        if (session != null) {
            updateCookieMaxAge(session, request, response, servletContext, null);
        }
    }

    /**
     * Check Session Object
     *
     * @param httpSession
     * @return
     */
    public static Boolean existsHttpSession(HttpSession httpSession) {
        if (httpSession != null) {
            return true;
        }
        return false;
    }

    /**
     * Check session included into a request object
     *
     * @param request
     * @return
     */
    public static Boolean existsHttpSessionInRequestObj(HttpServletRequest request) {
        // Get session
        HttpSession httpSession = request.getSession(false);
        // getSession(false) above never creates a session, so a missing one reports false instead
        // of starting one. The request must be non-null.
        return SessionManager.existsHttpSession(httpSession);
    }

    /**
     * Obtain a list of the values of the specified headers included in the request
     *
     * @param headersNamesWhiteListStr
     * @param request
     */
    public static Map<String, String> getHeadersMapWhiteListed(String headersNamesWhiteListStr, HttpServletRequest request) {
        // Names are comma-separated and trimmed, e.g. "User-Agent, Accept". Absent or blank
        // headers are left out of the map, which is keyed by the names as written. A null name
        // list throws NullPointerException.
        String[] headersNamesWhiteListArray = headersNamesWhiteListStr.split(",");
        Map<String, String> filteredHeadersMap = new HashMap<String, String>();
        for (int i = 0; i < headersNamesWhiteListArray.length; i++) {
            String headerName = headersNamesWhiteListArray[i].trim();
            String headerValue = getValueFromHeaders(request, headerName);
            if (headerValue != null && !headerValue.trim().equals("")) {
                filteredHeadersMap.put(headerName, headerValue);
            }
        }
        return filteredHeadersMap;
    }

    public static Boolean ipContainedInIPWhiteListStr(HttpServletRequest request, String whiteListStr) {
        if (whiteListStr == null || whiteListStr.trim().equals("")) {
            return false;
        }
        whiteListStr = whiteListStr.replace(" ", ""); // Delete spaces
        // Check if the Request IP is in the whitelist
        String RequestIPOrigin = SessionManager.getOriginIPFromHeaders(request); // Obtains the origin IP from the x-real-user-ip header
        // A request without a valid x-real-user-ip header is never whitelisted.
        if (RequestIPOrigin == null || RequestIPOrigin.trim().equals("")) {
            return false;
        }
        List<String> ipWhitelist = Arrays.asList(whiteListStr.trim().toUpperCase().split(","));
        if (ipWhitelist == null) {
            return false;
        }
        // Exact string match against the list entries; ranges and masks are not supported.
        return ipWhitelist.contains(RequestIPOrigin);
    }

    /**
     * Auxiliary method to coordinate the initial validation of the session
     *
     * @param request
     * @return Null if Ok otherwise a Response object with different codes and associated messages.
     */

    public static Response sessionValidation(HttpServletRequest request) {
        //Check session
        HttpSession httpSession = request.getSession(false);
        // getSession(false) above does not create a session, so a request without one is rejected
        // with code 10201.
        if (!SessionManager.existsHttpSession(httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
        }

        // Check IP
        if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
            // Checked only after a session exists. A missing or invalid x-real-user-ip header also
            // ends here, since its IP becomes "".
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
        }
        // Null means both checks passed. Callers must treat any non-null Response as the reply to
        // return.
        return null;
    }
}
