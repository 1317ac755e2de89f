/*
 * Reads claims from Azure AD JWTs and splits requested channels by the token's roles. The token
 * getters either decode a raw token string or take a DecodedJWT. Where claim names differ by token
 * version, they pick the name from the "ver" claim. They log any failure at info level and rethrow
 * it as a generic InvalidTokenAuthException. The Graph base URL is a mutable static shared by
 * every caller in the JVM.
 */
package org.un.dnp.ua.common.utils.AAD;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.producer.ProducerInputChannels;
import org.un.dnp.ua.common.exception.InvalidTokenAuthException;

/**
 * Manage AAD request results.
 */

public class AADUtils {

    /**
     * Public and non-final, so setAadGraphBase replaces it for all callers at once, not per
     * request.
     */
    public static String AAD_GRAPH_BASE = "https://graph.microsoft.com/v1.0";

    public static void setAadGraphBase(String aadGraphBase) {
        AADUtils.AAD_GRAPH_BASE = aadGraphBase;
    }

    /**
     * matches() must cover the whole input, so trailing text after the last group fails despite
     * the missing end anchor. Only lowercase hex is accepted, so an upper-case GUID returns false.
     */
    private static final String AADID_REGEX = "^[a-f\\d]{8}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{12}";

    public static Boolean isValidAADIdFormat(String aadId) {
        try {
            // Null yields false; the catch can only fire if the constant pattern itself were
            // malformed.
            return aadId != null &&
                    aadId.matches(AADID_REGEX);
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AADUtils.class);

    /* AAD User JWT*/

    private static final String AADTOKEN_USERID_FIELD_NAME_V1 = "unique_name"; // old version

    private static final String AADTOKEN_USERID_FIELD_NAME_V2 = "preferred_username"; // new version

    private static final String AADTOKEN_USEROID_FIELD_NAME = "oid";

    private static final String AADTOKEN_VERSION = "ver";

    private static final String AADTOKEN_SUB_FIELD_NAME = "sub";
    /* AAD M2M JWT*/
    private static final String M2MTOKEN_APPID_FIELD_NAME_V1 = "appid"; // old version
    private static final String M2MTOKEN_APPID_FIELD_NAME_V2 = "azp"; // new version

    public static List<String> getRolesFromJWT(DecodedJWT decodedValidjwt) {
        try {
            // Any failure reading the claim yields null instead of an exception; getChannelsAuth
            // treats a null role list like an empty one.
            return decodedValidjwt.getClaim("roles").asList(String.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This function calculates the difference between paramChannelList (Authorization requeriments)
     * and roles (User roles)
     * relative Complement of  roles with respect to paramChannelList
     * returns the channels that are not present in the roles:  returned set elements are paramChannelList that are not present in roles
     * When there is no roles, all the paramChannelList are not authorized
     * relative complement with no roles gives   paramChannelList
     *
     * @param paramChannelList
     * @param rolesJWT
     * @return
     */
    public static ProducerInputChannels getChannelsAuth(List<String> paramChannelList, List<String> rolesJWT) {
        ProducerInputChannels validationResults = new ProducerInputChannels();
        if (rolesJWT == null || rolesJWT.isEmpty()) {
            // The caller's list object itself is stored as the unauthorized set, not a copy.
            validationResults.setUnauthorizedChannels(paramChannelList);
            validationResults.setAuthorizedChannels(new ArrayList<>());
        } else {
            // distinct keeps the authorized list free of duplicates. The unauthorized copy keeps
            // them, and removeAll drops every occurrence of an authorized value. Example: params
            // [a,b,a,c] with roles [a] give authorized [a] and unauthorized [b,c].
            List<String> authChannels = paramChannelList.stream()
                    .distinct()
                    .filter(rolesJWT::contains)
                    .collect(Collectors.toList());
            List<String> unAuthChannels = new ArrayList<>(paramChannelList);
            unAuthChannels.removeAll(authChannels);
            validationResults.setAuthorizedChannels(authChannels);
            validationResults.setUnauthorizedChannels(unAuthChannels);
        }

        return validationResults;
    }

    /**
     * Get the sub claim of a JWT
     */
    public static String getSubFromJWTToken(DecodedJWT jwt)
            throws InvalidTokenAuthException {
        try {
            // Any exception while reading the claim is logged and replaced by
            // InvalidTokenAuthException, so callers see only the generic message.
            return jwt.getClaim(AADTOKEN_SUB_FIELD_NAME).asString();
        } catch (Exception e) {
            LOGGER.info("getSubFromJWTToken. Invalid Azure JWT token. Message:{}", e.getMessage());
            throw new InvalidTokenAuthException("Invalid Azure JWT token");
        }
    }

    /**
     * Get M2M Token AppID
     */
    public static String getAppIdFromM2MToken(DecodedJWT jwt)
            throws InvalidTokenAuthException {
        try {
            String appId = "";
            // Get Token Version
            String AADTokenVersion = jwt.getClaim(AADTOKEN_VERSION).asString();
            if (AADTokenVersion == null) {
                // Thrown inside the try, so the catch below rewraps it; this specific text reaches
                // only the log.
                throw new InvalidTokenAuthException("Invalid Azure token. No version property");
            }
            // Only the exact string "1.0" selects the appid claim; any other version, such as
            // "2.0", reads azp.
            if ("1.0".equals(AADTokenVersion)) {
                appId = jwt.getClaim(M2MTOKEN_APPID_FIELD_NAME_V1).asString();
            } else {
                appId = jwt.getClaim(M2MTOKEN_APPID_FIELD_NAME_V2).asString();
            }
            return appId;
        } catch (Exception e) {
            LOGGER.info("getAppIdFromM2MToken. Invalid Azure M2M token. Message:{}", e.getMessage());
            throw new InvalidTokenAuthException("Invalid Azure m2M token");
        }
    }

    /**
     * Get User Token name
     */
    public static String getUserIdFromAADToken(String AADToken)
            throws InvalidTokenAuthException {
        try {
            // JWT.decode only parses the token; it checks neither signature nor expiry.
            DecodedJWT jwt = JWT.decode(AADToken);
            String userId = "";
            // Get Token Version
            String AADTokenVersion = jwt.getClaim(AADTOKEN_VERSION).asString();
            if (AADTokenVersion == null) {
                // Also rewrapped by the catch into "Invalid Azure token".
                throw new InvalidTokenAuthException("Invalid Azure token. No version property. userId property cannot be obtained");
            }
            // Same version rule as for M2M tokens: "1.0" reads unique_name, anything else reads
            // preferred_username.
            if ("1.0".equals(AADTokenVersion)) {
                userId = jwt.getClaim(AADTOKEN_USERID_FIELD_NAME_V1).asString();
            } else {
                userId = jwt.getClaim(AADTOKEN_USERID_FIELD_NAME_V2).asString();
            }
            return userId;
        } catch (Exception e) {
            LOGGER.info("getUserIdFromAADToken. Invalid Azure token. Message:{}", e.getMessage());
            throw new InvalidTokenAuthException("Invalid Azure token");
        }
    }

    /**
     * Get User Token Oid
     */
    public static String getUserOidFromAADToken(String AADToken)
            throws InvalidTokenAuthException {
        try {
            DecodedJWT jwt = JWT.decode(AADToken);
            // The oid claim is read without checking "ver", unlike the user id lookup.
            return jwt.getClaim(AADTOKEN_USEROID_FIELD_NAME).asString();
        } catch (Exception e) {
            LOGGER.info("getUserOidFromAADToken. Invalid Azure token. Message:{}", e.getMessage());
            throw new InvalidTokenAuthException("Invalid Azure token");
        }
    }
}
