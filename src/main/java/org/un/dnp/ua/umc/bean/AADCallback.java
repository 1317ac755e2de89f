/*
 * Handles the browser return from Azure AD sign-in and turns an authorization code into a
 * logged-in platform session. A failure target URL and a success target URL are worked out first
 * from an optional Base64 redirect path checked against a configured pattern. The request must
 * then carry an origin IP, a non-empty code and a state that matches the one kept in the current
 * session. The code is exchanged for tokens, and the user's identifiers and Azure groups are read
 * and mapped to platform roles. A user with at least one role gets a new session filled with
 * tokens and identity and is sent to the success target; every other outcome redirects to the
 * failure target with a message.
 */
package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADAuthBrowserCode;
import org.un.dnp.ua.common.bean.AAD.AADUsers;
import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.dto.obs.ObservabilityContext;
import org.un.dnp.ua.common.dto.obs.ObservabilityData;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.InvalidTokenAuthException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.AAD.AADUtils;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.observability.Obs;

/**
 * Stateless holder of the callback logic; both entry points are static and read their settings
 * from the static fields of GlobalConfigUMC.
 */
public class AADCallback {
	
	/** Class Logger */
	private static final Logger LOGGER  = LoggerFactory.getLogger(AADCallback.class);

	/**
	 * Azure callback without a redirect path.
	 */
	public static Response azureCallback(HttpServletRequest request, String code, String azureStateBase64, String azureError) {
		// An empty urlCase skips the redirect parsing, so failures go to the configured error page
		// and success goes to the host environment URL.
		return azureCallback(request, "", code, azureStateBase64, azureError);
	}

	/**Login method
	 * 
	 * urlCase: optional path that may contain "redirect/" followed by a Base64 URL to redirect to after login
	 * code: AAD code response
	 * 
	 * Validate the code with Azure service in order to get the token
	 * Must exists in the AAD token the 'userOID' and 'userID' fields
	 * 
	 * UserRoles: The Azure groups of the user are mapped to platform roles.
	 * If the user has no role in the platform, his attempt to access is denied
	 * 
	 */ 
	public static Response azureCallback(HttpServletRequest request, String urlCase, String code, String azureStateBase64, String azureError) {

		// Every failure branch below logs through this one observability record before
		// redirecting, so it is built before any check can fail.
		ObservabilityData obsData = new ObservabilityData();
		obsData.setContext(new ObservabilityContext());
		Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
		
		// These fixed context values are set after the header copy, so they replace anything that
		// copy put in the same fields.
		obsData.getContext().setClass_("businesslogic");
		obsData.getContext().setSubclass("azureCallback");
		obsData.getContext().setType("hit");
		obsData.getContext().setApiApiCall(true);
		obsData.getContext().setHttpRequestMethod("GET");
		obsData.getContext().setClientSource("api");
		
		//Starting in a trusted URL by developer because of security checks
		String redirectURLAfterError = GlobalConfigUMC.internalRedirectUrlAfterLoginError;
		// Failure target; it is replaced only when a valid redirect path yields a base URL.
		String redirectURL = GlobalConfigUMC.internalRedirectUrlAfterLoginErrorWithoutMission;
		// Success target; a decoded redirect path replaces it, otherwise success lands on the host
		// environment root.
		String redirectURLDecoded = GlobalConfigUMC.gethostEnvironment();
		if (urlCase != null && !urlCase.trim().equals("")) {
			String redirectBase64URL = "";
			// Only text after the first "redirect/" is used, including any slashes, e.g.
			// "a/redirect/XYZ" gives "XYZ"; a urlCase without "redirect/" keeps both defaults.
			int index = urlCase.indexOf("redirect/");
			if (index != -1) {
				int startIndex = index + "redirect/".length();
				redirectBase64URL = urlCase.substring(startIndex);
				redirectURLDecoded = HttpUtils.base64URLDecode(redirectBase64URL);
				// A decode failure returns before the pattern check, so the default error page is
				// used.
				if (redirectURLDecoded == null) {
					Obs.log("ERROR", obsData, "Error decoding the 'redirectBase64URL'");
					return HttpUtils.redirectToURLWithParams(redirectURL, "Error decoding the 'redirectURI");
				}
				String redirectURLAllowedRegExp = GlobalConfigUMC.internalRedirectUrlAfterLoginAllowed;
				// The decoded URL becomes the success target only if it passes the configured
				// allow pattern.
				Boolean urlPassedFilter = HttpUtils.urlMatchesAllowedFilters(redirectURLDecoded, redirectURLAllowedRegExp, "");
				if (!urlPassedFilter) {
					Obs.log("ERROR", obsData, "The redirectURL does not match the Whitelist/BlackList");
					return HttpUtils.redirectToURLWithParams(redirectURL, "redirectURI does not match the Whitelist/BlackList");
				}
				Pattern pattern = Pattern.compile("(https?://[^/]+/[^/]+/[^/]+)");
				Matcher matcher = pattern.matcher(redirectURLDecoded);
				if (matcher.find()) {
					String matchedPart = matcher.group(1);
					redirectURL = matchedPart + redirectURLAfterError;
				}
			}
		}
		
		String OriginIP = SessionManager.getOriginIPFromHeaders(request);
		if (("").equals(OriginIP)) {
			Obs.log("ERROR", obsData, "There is no IP origin in the request header");
			return HttpUtils.redirectToURLWithParams(redirectURL, "There is no IP origin in the request header");
		}

		if (("").equals(code)) {
			Obs.log("ERROR", obsData, "No Azure code parameter received:" + azureError);
			return HttpUtils.redirectToURLWithParams(redirectURL, "No Azure code parameter received:" + azureError);
		}

		HttpSession loginSession = request.getSession(false);
		// The returned state must equal the "AADLoginState" attribute of an already existing
		// session; getSession(false) never creates one, so a request without a session is
		// rejected.
		if (loginSession == null || !azureStateBase64.equals(loginSession.getAttribute("AADLoginState"))) {
			Obs.log("ERROR", obsData, "The Azure state parameter does not match the one of the login");
			return HttpUtils.redirectToURLWithParams(redirectURL, "The Azure state parameter does not match the one of the login");
		}

		String AADToken = "";
		String AADRefreshToken = "";
		// Left unassigned here; the catch below always returns, so the compiler treats it as
		// assigned after the try.
		Integer AADTokenExpiration;

		try {

			// The same urlCase is passed to the code exchange along with the code.
			GenericHTTPReturn azureResponse = AADAuthBrowserCode.getAzureResponseFromCode(code, urlCase);
			if (azureResponse == null) {
				Obs.log("ERROR", obsData, "Error calling Azure service");
				return HttpUtils.redirectToURLWithParams(redirectURL, "Error calling Azure service");
			}
			LOGGER.info("azureCallback. Azure response resolving the code. HTTP Code:{}", azureResponse.getHttpCode());
			// Any status other than 200, including other 2xx codes, counts as a failure.
			if (azureResponse.getHttpCode() != 200) {
				Obs.log("ERROR", obsData, "Invalid response from Azure. HTTP Code:" + azureResponse.getHttpCode());
				return HttpUtils.redirectToURLWithParams(redirectURL,
						"Invalid response from Azure. HTTP Code:" + azureResponse.getHttpCode());
			}

			ObjectNode azureResponseJSONObjectNode = AADAuthBrowserCode
					.getObjectNodeFromAzureResponse(azureResponse.getContent());
			if (azureResponseJSONObjectNode == null) {
				Obs.log("ERROR", obsData, "Invalid JSON format of the response from azure");
				return HttpUtils.redirectToURLWithParams(redirectURL, "Invalid JSON format of the response from azure");
			}

			// The access token, refresh token and expiry are checked in that order, and the first
			// missing one ends the login with its own message.
			AADToken = AADAuthBrowserCode.getAADTokenFromAzureResponseObjectNode(azureResponseJSONObjectNode);
			if (AADToken == null) {
				Obs.log("ERROR", obsData,
						"Invalid JSON format or inexistent 'access_token' field in the response from azure");
				return HttpUtils.redirectToURLWithParams(redirectURL,
						"Invalid JSON format or inexistent 'access_token' field in the response from azure");
			}

			AADRefreshToken = AADAuthBrowserCode
					.getRefreshTokenFromAzureResponseObjectNode(azureResponseJSONObjectNode);
			if (AADRefreshToken == null) {
				Obs.log("ERROR", obsData,
						"Invalid JSON format or inexistent 'refresh_token' field in the response from azure");
				return HttpUtils.redirectToURLWithParams(redirectURL,
						"Invalid JSON format or inexistent 'refresh_token' field in the response from azure");
			}

			AADTokenExpiration = AADAuthBrowserCode
					.getExpirationFromAzureResponseObjectNode(azureResponseJSONObjectNode);
			if (AADTokenExpiration == null) {
				Obs.log("ERROR", obsData,
						"Invalid JSON format or inexistent 'expires_in' field in the response from azure");
				return HttpUtils.redirectToURLWithParams(redirectURL,
						"Invalid JSON format or inexistent 'expires_in' field in the response from azure");
			}

		} catch (ProviderException ex) {
			Obs.log("ERROR", obsData, "Error calling Azure service. Detected inside catch");
			return HttpUtils.redirectToURLWithParams(redirectURL, "Error calling Azure service. Message:" + ex.getMessage());
		}

		String userOID;
		try {
			userOID = AADUtils.getUserOidFromAADToken(AADToken);
			// A blank or whitespace-only OID is handled the same way as a missing one.
			if (userOID == null || userOID.trim().equals("")) {
				Obs.log("ERROR", obsData, "The AADTOKEN does not contain the UserId property");
				return HttpUtils.redirectToURLWithParams(redirectURL, "The AADTOKEN does not contain the UserId property");
			}
		} catch (InvalidTokenAuthException e) {
			Obs.log("ERROR", obsData, "The AADToken has an invalid format");
			return HttpUtils.redirectToURLWithParams(redirectURL, "The AADToken has an invalid format");
		}
		
		
		String userID;
		try {
			userID = AADUtils.getUserIdFromAADToken(AADToken);
			if (userID == null || userID.trim().equals("")) {
				Obs.log("ERROR", obsData, "The AADTOKEN does not contain the UserId property");
				return HttpUtils.redirectToURLWithParams(redirectURL, "The AADTOKEN does not contain the UserId property");
			}
		} catch (InvalidTokenAuthException e1) {
			Obs.log("ERROR", obsData, "The AADToken has an invalid format");
			return HttpUtils.redirectToURLWithParams(redirectURL, "The AADToken has an invalid format");
		}
		// From here on, log entries carry the user ID; the earlier failures are logged without it.
		obsData.getContext().setUserEmail(userID);
		
		List<String> azureUserGroups = null;
		
		try {
			// The groups are fetched with the Azure access token just obtained, and both role and
			// profile-manager lookups below use this same list.
			azureUserGroups = AADUsers.getAzureUserGroups("", AADToken);
			LOGGER.info("Gathered the Azure groups of the user");
		} catch (ProviderException ex) {
			Obs.log("ERROR", obsData, "Error getting the Azure groups");
			return HttpUtils.redirectToURLWithParams(redirectURL, "Error getting the Azure groups. " + ex.getMessage());
		} catch (AuthException ex) {
			Obs.log("ERROR", obsData,"Error getting the Azure groups. AuthException");
			return HttpUtils.redirectToURLWithParams(redirectURL,
					"Error getting Azure groups. AuthException: " + ex.getMessage());
		}
		
		List<String> userRoleIds;
		try {
			// Any exception while mapping groups to roles becomes a redirect to the failure target
			// with the exception text.
			userRoleIds = ManagerUMC.getUserRolesIds(azureUserGroups);
		} catch (Exception e) {
			return HttpUtils.redirectToURLWithParams(redirectURL,
					"Error getting the Roles of the user. Message: " + e.getMessage());
		}
		
		List<String> userProfileManagerIds;
		try {
			userProfileManagerIds = ManagerUMC.getUserProfileManagerIds(azureUserGroups);
		} catch (Exception e) {
			return HttpUtils.redirectToURLWithParams(redirectURL,
					"Error getting the Profile manager Ids of the user. Message: " + e.getMessage());
		}
		
		// This runs before the role check, so the previous session is dropped whether or not
		// access is granted.
		HttpSession previousSession = request.getSession(false); // Obtains the current session if one exists
		SessionManager.invalidateSession(previousSession); //Invalidate current session if exists

		// A null or empty role list skips session creation and falls through to the "not
		// authorized" redirect.
		if (userRoleIds != null && !userRoleIds.isEmpty()) {

			// Because the previous session was invalidated, this creates a fresh session with a
			// new ID.
			HttpSession session = request.getSession(true); // true to create a new session if does not exists one
			try {
				session.setAttribute("IPOrigin", OriginIP);
				// Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000; this and the
				// token creation time are read separately, so they can differ by a second.
				session.setAttribute("sessionCreationTime", System.currentTimeMillis() / 1000L);
				session.setAttribute("UserId", userID);
				session.setAttribute("UserOid", userOID);
				session.setAttribute("AADToken", AADToken);
				session.setAttribute("AADRefreshToken", AADRefreshToken);
				// Stored next to the token creation time so that together they give the moment the
				// access token stops being valid.
				session.setAttribute("AADTokenExpirationInterval", AADTokenExpiration);
				session.setAttribute("AADTokenCreationTime", System.currentTimeMillis() / 1000L);
				session.setAttribute("UserRoles", userRoleIds);
				session.setAttribute("UserProfileManagerIds", userProfileManagerIds);
				// Same value as "UserId", kept under a second key.
				session.setAttribute("username", userID);
			} catch (Exception ex) {
				Obs.log("ERROR", obsData, "Error populating the session");
				return HttpUtils.redirectToURLWithParams(redirectURL, "Error populating the session");
			}
			LOGGER.info("cxf endpoint: azureCallback AADToken stored. HTTPSessionId:{}", session.getId());
			LOGGER.info("cxf endpoint: azureCallback end");
			LOGGER.info("User:'{}'. Azure callback. Created a new session with the platform using Azure Callback",
					userID);
			Obs.log("INFO", obsData, "AzureCallback was executed successfully");
			// Only this path uses the success target, with an empty message; every other return
			// uses the failure target.
			return HttpUtils.redirectToURLWithParams(redirectURLDecoded, "");
		}
		// Reached when the user's groups map to no platform role.
		return HttpUtils.redirectToURLWithParams(redirectURL, "You are not authorized to use this application");
	}

}
