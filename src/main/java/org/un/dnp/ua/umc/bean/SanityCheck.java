/*
 * Checks the request's session through SessionManager and hands back that check's rejection
 * response, or null when the session passes.
 */
package org.un.dnp.ua.umc.bean;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;

public class SanityCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(SanityCheck.class);
    public static Response getStoredSanityChecks(HttpServletRequest request, Boolean returnCountOnly) {
        Response sessionValidationResponse = SessionManager.sessionValidation(request);
        // A non-null result from sessionValidation is already the rejection to return unchanged.
        if(sessionValidationResponse!=null){
            return sessionValidationResponse;
        }
        // When the session check passes, callers receive null rather than a Response.
        return null;
    }
}
