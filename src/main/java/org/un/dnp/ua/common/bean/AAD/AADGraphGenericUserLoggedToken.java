/*
 * Sends an HTTP request carrying the signed-in user's bearer token, which is kept in the HTTP
 * session. It first reads the token's expiration status from the session, and any nonzero status
 * triggers a refresh that updates the session. Only after that is the token read back and passed
 * to HttpUtils for the actual call.
 */
package org.un.dnp.ua.common.bean.AAD;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.genericReturn.GenericReturn;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.http.HttpUtils;

public class AADGraphGenericUserLoggedToken {

	private static final Logger LOGGER = LoggerFactory.getLogger(AADGraphGenericUserLoggedToken.class);
	
	public static GenericHTTPReturn doCallWithUserAutoBearer(HttpSession pHttpSession, String httpMethod, String locUrl, String urlParamsStr, String bodyContent, String bodyContentType,
			int webServiceConnTimeout, int webServiceReadTimeout, Map<String, String> requestHeaders) throws AuthException, ProviderException {

		// A null status means the session holds no token data, so the call fails with
		// AuthException rather than going out without a bearer.
		Integer aadTokenExpirationStatus = AADAuthBrowserCode.getAADTokenExpirationStatus(pHttpSession);
		if (aadTokenExpirationStatus == null) {
			throw new AuthException("doCallWithUserAutoBearer. The user azure token expiration does not exist in the session");
		}else {

			if (aadTokenExpirationStatus != 0) {
				
				GenericReturn result = AADAuthBrowserCode.callRefreshTokenAndUpdateSession(pHttpSession);
				// A failed refresh is only logged, and the call goes on with whatever token the
				// session still holds.
				if (!result.getCode().equals("0")) {
					LOGGER.error(
							"doCallWithUserAutoBearer. Error calling Azure using the Refresh token. Error: " + result.getMessage());
				}

			}
		}
		
		// This is read after the refresh so that a newly stored token is the one used.
		String UserAADGRAPHToken = AADAuthBrowserCode.getAzureTokenFromSession(pHttpSession);

		if (UserAADGRAPHToken == null) {
			throw new AuthException("doCallWithUserAutoBearer. The user session token does not exist");
		}else {
			return HttpUtils.invokeURLWithHeaders(httpMethod, locUrl, urlParamsStr, bodyContent, bodyContentType, UserAADGRAPHToken, webServiceConnTimeout, webServiceReadTimeout, requestHeaders);
		}
		
	}
}
