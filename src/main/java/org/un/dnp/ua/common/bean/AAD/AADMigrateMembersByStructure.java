/*
 * Copies user members from the groups under a source parent group into the matching groups under a
 * parent whose name has a "T-" prefix, and reports the result as JSON. The entry method resolves
 * both parent names to ids and lists each parent's transitive group members. It pairs source group
 * X with target group "T-X" by display name, then adds to the target each direct user of the
 * source who is not already there. Helpers filter Graph member lists by @odata.type, and every
 * Graph call uses the same session. A dry run is the default, and a configurable pause spaces out
 * the calls.
 */
package org.un.dnp.ua.common.bean.AAD;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.un.dnp.ua.common.dto.http.GenericHTTPReturn;
import org.un.dnp.ua.common.exception.AuthException;
import org.un.dnp.ua.common.exception.NotFoundException;
import org.un.dnp.ua.common.exception.ProviderException;
import org.un.dnp.ua.common.utils.AAD.AADUtils;
import org.un.dnp.ua.common.utils.http.HttpUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;

public class AADMigrateMembersByStructure {

    /**
     * This shared mapper is used here only to create the JSON nodes of the report.
     */
    private static final ObjectMapper OM_MIG = new ObjectMapper();

    /**
     * Returns 400 when the name is missing or a parent group cannot be resolved, and 401 when
     * there is no session or no user token. It returns 503 on a ProviderException, 500 on any
     * other exception and 200 with the full report otherwise.
     */
    public static Response migrateUsersByStructure(HttpServletRequest request,
                                                   String sourceParentName,
                                                   Boolean dryRun,
                                                   Double delaySeconds) {

    	// The same token type value is passed to every group-member read in this method.
    	Integer tokenType = 1;
    	
        ObjectNode out = OM_MIG.createObjectNode();
        ArrayNode details = OM_MIG.createArrayNode();
        ArrayNode unmatched = OM_MIG.createArrayNode();
        // Both arrays are attached before any early return, so error responses still carry them,
        // and rows added later show up because the nodes are shared by reference.
        out.set("details", details);
        out.set("unmatchedSourceGroups", unmatched);

        if (sourceParentName == null || sourceParentName.trim().isEmpty()) {
            out.put("error", "sourceParentName query param is required");
            return Response.status(Response.Status.BAD_REQUEST).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        HttpSession session = request.getSession(false);
        if (!SessionManager.existsHttpSession(session)) {
            out.put("error", "No HTTP session");
            return Response.status(Response.Status.UNAUTHORIZED).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        String sourceParentId;
        try {
            sourceParentId = resolveGroupIdFromName(session, sourceParentName);
        } catch (ProviderException | NotFoundException e1) {
            out.put("error", e1.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
        }
        // The target parent's name is derived from the source name, for example "Finance" gives
        // "T-Finance", and it must exist as exactly one group.
        String targetParentName = "T-" + sourceParentName;
        String targetParentId;
        try {
            targetParentId = resolveGroupIdFromName(session, targetParentName);
        } catch (ProviderException | NotFoundException e1) {
            out.put("error", e1.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
        }
        
        
        
        try {
            // A null dryRun means a dry run. The delay defaults to 0.15 s, which is 150 ms, and
            // 0.5 would give 500 ms. A zero or negative value disables the pauses.
            final boolean DRY = (dryRun != null) ? dryRun : true;
            final long delayMs = (long) (((delaySeconds != null) ? delaySeconds : 0.15) * 1000.0);

            // Verifica che il token utente sia presente in sessione
            String userToken = AADAuthBrowserCode.getAzureTokenFromSession(session);
            if (userToken == null || userToken.trim().isEmpty()) {
                out.put("error", "User Graph token not found in session");
                return Response.status(Response.Status.UNAUTHORIZED).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
            }

            ArrayNode srcGroups = getTransitiveGroups(session, sourceParentId, tokenType);
            ArrayNode tgtGroups = getTransitiveGroups(session, targetParentId, tokenType);

            out.put("sourceGroupsCount", srcGroups == null ? 0 : srcGroups.size());
            out.put("targetGroupsCount", tgtGroups == null ? 0 : tgtGroups.size());
            out.put("dryRun", DRY);


            // This maps display name to id. If two target groups share a name, the one seen last
            // wins.
            Map<String, String> targetByName = new HashMap<>();
            if (tgtGroups != null) {
                for (JsonNode g : tgtGroups) {
                    String name = g.path("displayName").asText();
                    String id = g.path("id").asText();
                    // Entries that lack displayName or id come back from path().asText() as empty
                    // strings, so they are skipped here.
                    if (name != null && !name.isEmpty() && id != null && !id.isEmpty()) {
                        targetByName.put(name, id);
                    }
                }
            }

            // Match per displayName
            if (srcGroups != null) {
                for (JsonNode sg : srcGroups) {
                    String sName = sg.path("displayName").asText();
                    String sId = sg.path("id").asText();

                    // For example, the source group "Team-A" expects a target group named
                    // "T-Team-A" among the target parent's transitive groups.
                    String targetName = "T-" + sName;
                    String tId = targetByName.get(targetName);

                    ObjectNode row = OM_MIG.createObjectNode();
                    row.put("sourceId", sId);
                    row.put("sourceName", sName);
                    row.put("targetNameExpected", targetName);

                    // An unmatched source is reported twice: as a details row with status
                    // target-not-found, and in unmatchedSourceGroups.
                    if (tId == null) {
                        row.put("status", "target-not-found");
                        details.add(row);

                        ObjectNode um = OM_MIG.createObjectNode();
                        um.put("sourceId", sId);
                        um.put("sourceName", sName);
                        unmatched.add(um);
                        continue;
                    }

                    row.put("targetId", tId);
                    row.put("status", "matched");
                    // The pause comes before each Graph call for this pair, to space out requests.
                    sleep(delayMs);

                    // Utenti diretti nel source (solo users)
                    ArrayNode sourceUsers = getDirectUsersOfGroup(session, sId, tokenType);
                    int migrated = 0, already = 0, errors = 0;
                    ArrayNode errorUsers = OM_MIG.createArrayNode();

                    if (sourceUsers == null || sourceUsers.size() == 0) {
                        // nessun membro utente nel source: niente da migrare
                    } else {
                        sleep(delayMs);
                        // membri utenti già presenti nel target
                        Set<String> existingTargetUsers = getUserIdsOfGroup(session, tId, tokenType);
                        for (JsonNode u : sourceUsers) {
                            String uid = u.path("id").asText();
                            if (uid == null || uid.isEmpty()) continue;

                            if (existingTargetUsers.contains(uid)) {
                                already++;
                                continue;
                            }

                            // In a dry run, usersMigrated counts users who would be added, and
                            // nothing is sent to Graph.
                            if (DRY) {
                                migrated++;
                                continue;
                            }

                            sleep(delayMs);
                            // A failure for one user is recorded with its message and the loop
                            // continues with the next user.
                            try {
                                addUserToGroup(session, uid, tId);
                                migrated++;
                                existingTargetUsers.add(uid);
                            } catch (Exception ex) {
                                errors++;
                                ObjectNode eu = OM_MIG.createObjectNode();
                                eu.put("userId", uid);
                                eu.put("error", ex.getMessage());
                                errorUsers.add(eu);
                            }
                        }
                    }

                    row.put("usersMigrated", migrated);
                    row.put("usersAlreadyPresent", already);
                    row.put("userAddErrors", errors);
                    // The errorUsers list appears on the row only when at least one add failed.
                    if (errors > 0) row.set("errorUsers", errorUsers);

                    details.add(row);
                }
            }

            return Response.ok(out.toString()).type(MediaType.APPLICATION_JSON).build();

        } catch (ProviderException e) {
            out.put("error", e.getMessage());
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            out.put("error", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(out.toString()).type(MediaType.APPLICATION_JSON).build();
        }
    }

    // transitive/groups -> solo gruppi
    private static ArrayNode getTransitiveGroups(HttpSession session, String parentGroupId, Integer tokenType)
            throws ProviderException {
    	
        // Transitive members include nested members of any type. Only entries whose @odata.type
        // ends with "group" are kept, and an empty array is returned when the read yields null.
        ArrayNode members = AADGroups.getAzureGroupTransitiveMembersFromEndpoint(session, parentGroupId, tokenType);
        	    
        ArrayNode onlyGroups = OM_MIG.createArrayNode();
        if (members != null) {
            for (JsonNode n : members) {
                String t = n.path("@odata.type").asText("");
                if (t.endsWith("group")) onlyGroups.add(n);
            }
            return onlyGroups;
        }
        return onlyGroups;
    }

    // members -> solo utenti
    private static ArrayNode getDirectUsersOfGroup(HttpSession session, String groupId, Integer tokenType)
            throws ProviderException {
        // Only direct members are read here, and an entry is kept when its @odata.type ends with
        // "user".
        ArrayNode onlyUsers = OM_MIG.createArrayNode();
        ArrayNode members = AADGroups.getAzureGroupDirectMembersFromEndpoint(session, groupId, tokenType);
        if (members != null) {
            for (JsonNode n : members) {
                String t = n.path("@odata.type").asText("");
                if (t.endsWith("user")) onlyUsers.add(n);
            }
            return onlyUsers;
        }
        return onlyUsers;       
    }

    /**
     * The ids come back in a mutable HashSet, so the caller can look up users quickly and add ids
     * as they are migrated.
     */
    private static Set<String> getUserIdsOfGroup(HttpSession session, String groupId, Integer tokenType)
            throws ProviderException {
        Set<String> ids = new HashSet<>();
        ArrayNode members = AADGroups.getAzureGroupDirectMembersFromEndpoint(session, groupId, tokenType);
        if (members != null) {
            for (JsonNode n : members) {
                String t = n.path("@odata.type").asText("");
                if (t.endsWith("user")) {
                    String id = n.path("id").asText();
                    if (id != null && !id.isEmpty()) ids.add(id);
                }
            }
            return ids;
        }
        return ids;
    }
    
    private static String resolveGroupIdFromName(HttpSession session, String groupName) throws ProviderException, NotFoundException {
    	
    	// If the single match has no id, this empty string is what gets returned.
    	String groupId = "";
    	
    	Integer tokenType = 1;
    	// apici raddoppiati per l'escape nel filtro OData
    	String groupNameURLEncoded = HttpUtils.URLencodeValue(groupName.replace("'", "''"));
        
        // The filter asks for an exact displayName match, with %20 as a space and %27 as a quote
        // around the value, and selects only id and displayName.
        String url = AADUtils.AAD_GRAPH_BASE + "/groups"
               + "?$filter=displayName%20eq%20%27" + groupNameURLEncoded + "%27"
               + "&$select=id,displayName";

    	
	    ArrayNode AADResponseJSonNode = AADGraphGenericNextLinkEndpoints.getAADResponseArrayNodeWithAutoBearer(session, url, 5000, 15000, null,  tokenType); 

		// Zero matches and more than one match both raise NotFoundException, so an ambiguous name
		// is rejected instead of picking one.
		if (AADResponseJSonNode != null && AADResponseJSonNode.size()!=0 ) {
			if (AADResponseJSonNode.size() > 1) {
				throw new NotFoundException("The group " + groupName + " exists more than one time");
			}else {
			    JsonNode firstItem = AADResponseJSonNode.path(0);
	
			    if (firstItem != null) {
			    	groupId = firstItem.path("id").asText();
				}
				
			}
			return groupId;

		}else {
			throw new NotFoundException("The group " + groupName + " does not existst");
		}
    }

    private static void addUserToGroup(HttpSession session, String userId, String groupId)
            throws AuthException, ProviderException {
    	
        GenericHTTPReturn ret = AADUsers.addUsertoGroupAsMemberFromEndpoint(session, userId, groupId);
        // A missing HTTP code becomes -1, which counts as a failure below.
        int code = (ret.getHttpCode() != null) ? ret.getHttpCode() : -1;

        // Both 204 and 201 count as success. A 400 whose body contains "already exist" is treated
        // as the user already being a member.
        if (code != 204 && code != 201) {
            String content = ret.getContent();
            if (code == 400 && content != null && content.contains("already exist")) {
                return; // già membro -> ignora
            }
            throw new ProviderException("POST add user failed: " + code + " - " + content);
        }
    }


    /**
     * A non-positive value skips the pause, and an interruption just ends the pause early while
     * the migration carries on.
     */
    private static void sleep(long ms) {
        if (ms <= 0) return;
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
