package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.un.dnp.ua.common.bean.AAD.AADAuthBrowserCode;
import org.un.dnp.ua.common.utils.AAD.AADUtils;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;

/**
 * GroupsAutoNesting
 *
 * Endpoint que empareja grupos huérfanos (sin relación) e intenta agregarlos
 * como miembros de grupos padre cuyo displayName sea exactamente el prefijo
 * del nombre del grupo hijo (p. ej. "FSR_Viewer-world" -> parent "FSR_Viewer").
 *
 * IMPORTANTE:
 * - En v1, las propiedades de los GET se recuperan con $select para reducir payload.
 * - Si tienes muchos grupos, considera planear batching o limita filtros.
 *
 * Request JSON:
 * { "prefix": "FSR", "dryRun": true, "delaySeconds": 0.15 }
 */
public class GroupsAutoNesting {

    private static final String GRAPH_BASE = AADUtils.AAD_GRAPH_BASE;
    private static final ObjectMapper om = new ObjectMapper();
 

    
    /**
     * For each security, non-mail group whose displayName starts with prefix, writes exactly one
     * entry to "actions". Groups that already belong to a group are only reported. Other groups
     * get a parent name derived from their own name, and a write happens only when dryRun is
     * explicitly false.
     */
    public static Response setGroupsAutoNesting(HttpServletRequest request, String prefix, Boolean pDryRun, Double pDelaySeconds) {
        // false keeps this call from creating a session, so a request without one fails the check
        // below.
        HttpSession httpSession = request.getSession(false);

        if (!SessionManager.existsHttpSession(httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
        }

        if (!SessionManager.isRequestIPSameAsSessionIP(request, httpSession)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10203", "The IP origin of the request does not match the IP stored in the session")).build();
        }
        
        // The array is attached before it is filled, so entries added later still show up,
        // including in the 500 body.
        final ObjectNode respRoot = om.createObjectNode();
        final ArrayNode actions = om.createArrayNode();
        respRoot.set("actions", actions);

        // data from body
        if (prefix == null || prefix.trim().isEmpty()) {
            // Only a blank prefix is rejected; a non-blank one goes into the filter untrimmed, so
            // " FSR" keeps its leading space.
            respRoot.put("error", "prefix is required in the request body");
            return Response.status(Response.Status.BAD_REQUEST).entity(respRoot.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        // A missing flag means dry run, so leaving it out never changes memberships.
        boolean dryRun = (pDryRun != null) ? pDryRun : true;
        double delaySeconds = (pDelaySeconds != null) ? pDelaySeconds : 0.15;
        // The cast truncates: 0.15 s gives 150 ms, 0.0004 s gives 0. Zero or negative values skip
        // every sleep.
        final long delayMillis = (long) (delaySeconds * 1000);

        // get token from session
        String token = extractTokenFromSessionOrHeader(httpSession);
        if (token == null || token.trim().isEmpty()) {
            respRoot.put("error", "Graph token not found in session");
            return Response.status(Response.Status.UNAUTHORIZED).entity(respRoot.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        try {
            // 1) obtener grupos con prefijo (para comportamiento v1)
            List<JsonNode> groups = getGroupsByPrefix(prefix, token);
            respRoot.put("foundGroups", groups.size());

            // 2) recorrer hijos
            for (JsonNode g : groups) {
                String gid = g.path("id").asText();
                String name = g.path("displayName").asText();
                ObjectNode action = om.createObjectNode();
                action.put("groupId", gid);
                action.put("groupName", name);

                // Up to three sleeps per group, one before each lookup stage. At the 150 ms
                // default, a group that reaches the add step waits 450 ms. An interrupt lands in
                // the outer catch and ends the run with 500.
                if (delayMillis > 0) Thread.sleep(delayMillis);

                List<JsonNode> parents = groupMemberOf(gid, token);
                if (parents != null && !parents.isEmpty()) {
                    action.put("status", "hasParent");
                    ArrayNode pnames = om.createArrayNode();
                    for (JsonNode p : parents) pnames.add(p.path("displayName").asText());
                    action.set("parents", pnames);
                    actions.add(action);
                    continue;
                }

                // exclude suffix "-ALL"
                if (name.endsWith("-ALL")) {
                    action.put("status", "excluded-ALL");
                    actions.add(action);
                    continue;
                }

                // compute parent name = cut at last '-'
                if (!name.contains("-")) {
                    action.put("status", "no-separator");
                    actions.add(action);
                    continue;
                }
                // Cuts at the last '-' only, e.g. "FSR_Viewer-world-eu" gives "FSR_Viewer-world".
                String parentName = name.substring(0, name.lastIndexOf('-'));
                action.put("derivedParentName", parentName);

                if (delayMillis > 0) Thread.sleep(delayMillis);
                List<JsonNode> parentCandidates = findParentByName(parentName, token);
                if (parentCandidates == null || parentCandidates.isEmpty()) {
                    action.put("status", "parent-not-found");
                    actions.add(action);
                    continue;
                }

                // tomar el primero (asumimos uno)
                JsonNode parent = parentCandidates.get(0);
                String parentId = parent.path("id").asText();
                String parentDisplay = parent.path("displayName").asText();
                action.put("parentId", parentId);
                action.put("parentName", parentDisplay);

                if (delayMillis > 0) Thread.sleep(delayMillis);

                // A dry run still performs every lookup; only the POST is skipped.
                if (dryRun) {
                    action.put("status", "dry-run-would-add");
                    actions.add(action);
                } else {
                    // A failed add is recorded on this group and the loop goes on. Any other
                    // exception aborts the whole run.
                    try {
                        addChildToParent(parentId, gid, token);
                        action.put("status", "added");
                        actions.add(action);
                    } catch (Exception ex) {
                        action.put("status", "error-adding");
                        action.put("error", ex.getMessage());
                        actions.add(action);
                    }
                }
            } // fin for hijos

        } catch (Exception ex) {
            respRoot.put("error", "exception: " + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(respRoot.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        // Set only on success; error responses never carry this field.
        respRoot.put("dryRun", dryRun);
        return Response.ok(respRoot.toString()).type(MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * Reads the token from the session only. A null or blank result makes the caller answer 401.
     */
    private static String extractTokenFromSessionOrHeader(HttpSession pHttpSession) {
        String UserAADGRAPHToken = "";
        UserAADGRAPHToken = AADAuthBrowserCode.getAzureTokenFromSession(pHttpSession);
        return UserAADGRAPHToken;
    }

    // ------------------------ Helpers HTTP / Graph ------------------------

    private static String readStream(InputStream in) throws Exception {
        // A null stream, e.g. an error status without a body, yields "". Every line gets '\n'
        // appended, including the last.
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line).append('\n');
        return sb.toString();
    }

    private static HttpURLConnection openGet(String urlStr, String token) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        // 30 s each for connect and read, so one stalled call can block the loop for up to a
        // minute.
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        return c;
    }

    private static HttpURLConnection openPost(String urlStr, String body, String token) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Content-Type", "application/json");
        c.setConnectTimeout(30000);
        c.setReadTimeout(30000);
        // Fixed-length mode needs the exact byte count, so the length is taken from the UTF-8
        // bytes, not the characters.
        if (body != null && !body.isEmpty()) {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(out.length);
            c.connect();
            OutputStream os = c.getOutputStream();
            os.write(out);
            os.flush();
            os.close();
        } else {
            c.connect();
        }
        return c;
    }

    /**
     * Helper que realiza GET y devuelve JsonNode (root). Lanza excepción si status >= 400.
     */
    private static JsonNode httpGetJson(String url, String token) throws Exception {
        HttpURLConnection c = openGet(url, token);
        int code = c.getResponseCode();
        // For status >= 400, getInputStream throws, so the body has to be read from the error
        // stream.
        InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        String body = readStream(is);
        if (code >= 400) {
            throw new RuntimeException("GET " + url + " -> " + code + " : " + body);
        }
        return om.readTree(body);
    }

    /**
     * GET que soporta @odata.nextLink y devuelve la lista concatenada de items
     * usando el campo "value". Solo se usa para endpoints que devuelven "value" + nextLink.
     */
    private static List<JsonNode> pagedGetItems(String initialUrl, String token) throws Exception {
        List<JsonNode> items = new ArrayList<>();
        String cur = initialUrl;
        // Follows @odata.nextLink as an absolute URL until it is missing or not text. A page
        // without "value" adds nothing.
        while (cur != null && !cur.isEmpty()) {
            JsonNode root = httpGetJson(cur, token);
            JsonNode val = root.get("value");
            if (val != null && val.isArray()) {
                for (JsonNode n : val) items.add(n);
            }
            JsonNode next = root.get("@odata.nextLink");
            cur = (next != null && next.isTextual()) ? next.asText() : null;
        }
        return items;
    }

    // ------------------------ Graph helper funcs (v1) ------------------------

    /**
     * Encodificación segura (UTF-8) para query params.
     */
    private static String encode(String s) throws Exception {
        // Form encoding: spaces become '+' and the quotes inside the filter are percent-encoded.
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Escapa comillas simples para literales de cadena en $filter (OData).
     */
    private static String escapeODataLiteral(String s) {
        // Doubles quotes per the OData literal rule, e.g. O'Brien becomes O''Brien.
        return s.replace("'", "''");
    }

    /**
     * Busca grupos cuyo displayName empieza con prefix (solo grupos asegurables).
     * Ejemplo de $filter usado:
     * startswith(displayName,'FSR') and securityEnabled eq true and mailEnabled eq false
     *
     * Se agrega $select=id,displayName para reducir payload.
     */
    private static List<JsonNode> getGroupsByPrefix(String prefix, String token) throws Exception {
        String filter = "startswith(displayName,'" + escapeODataLiteral(prefix) + "') and securityEnabled eq true and mailEnabled eq false";
        // Only the filter value is encoded; the $filter and $select names stay literal.
        String url = GRAPH_BASE + "/groups?$filter=" + encode(filter) + "&$select=id,displayName";
        return pagedGetItems(url, token);
    }

    /**
     * Devuelve los grupos en los que está registrado el grupo groupId (memberOf).
     */
    private static List<JsonNode> groupMemberOf(String groupId, String token) throws Exception {
        String url = GRAPH_BASE + "/groups/" + groupId + "/memberOf";
        List<JsonNode> items = pagedGetItems(url, token);
        // se filtran solo los items que corresponden a grupos
        List<JsonNode> groups = new ArrayList<>();
        for (JsonNode it : items) {
            JsonNode t = it.get("@odata.type");
            // Keeps only entries whose type ends in "group", so membership in a directory role
            // alone still counts as orphan.
            if (t != null && t.isTextual() && t.asText().endsWith("group")) {
                groups.add(it);
            }
        }
        return groups;
    }

    /**
     * Busca grupos (padres) con displayName exactamente igual a parentName.
     */
    private static List<JsonNode> findParentByName(String parentName, String token) throws Exception {
        // Exact match, restricted like the prefix search, so a mail-enabled group with the same
        // name is never a candidate.
        String filter = "displayName eq '" + escapeODataLiteral(parentName) + "' and securityEnabled eq true and mailEnabled eq false";
        String url = GRAPH_BASE + "/groups?$filter=" + encode(filter) + "&$select=id,displayName";
        return pagedGetItems(url, token);
    }

    /**
     * Intenta verificar si el childId está ya en la colección de miembros del parentId.
     * 1) Intenta el filtro por id.
     * 2) Si devuelve 400 o 501, hace fallback a paginación completa de /members en busca del id.
     *
     * Esto siempre hace al menos una llamada GET a /members.
     */
    private static boolean isChildAlreadyInParent(String parentId, String childId, String token) throws Exception {
        // 1) Intento con filter id eq '...'
        String filter = "id eq '" + childId + "'";
        String url = GRAPH_BASE + "/groups/" + parentId + "/members?$filter=" + encode(filter) + "&$select=id";
        HttpURLConnection c = openGet(url, token);
        int code = c.getResponseCode();
        String resp = readStream((code >= 400) ? c.getErrorStream() : c.getInputStream());
        if (code == 200) {
            JsonNode root = om.readTree(resp);
            JsonNode val = root.get("value");
            if (val != null && val.isArray() && val.size() > 0) return true;
            return false;
        }

        // 2) Si no soporta $filter (400 / no implementado), fallback a paginación completa de /members
        if (code == 400 || code == 501) {
            // The fallback reads every page of members, so its cost grows with the size of the
            // parent.
            List<JsonNode> members = pagedGetItems(GRAPH_BASE + "/groups/" + parentId + "/members?$select=id", token);
            for (JsonNode m : members) {
                JsonNode idn = m.get("id");
                if (idn != null && childId.equals(idn.asText())) return true;
            }
            return false;
        }

        // Si otro código de error, lo lanzamos para diagnosticar
        throw new RuntimeException("GET members filtered failed: " + code + " - " + resp);
    }

    /**
     * Añade el child (grupo) como miembro del parentId con POST /members/$ref.
     * Cualquier código distinto de 201/204 lanza excepción; caller debe capturar y registrar.
     */
    private static void addChildToParent(String parentId, String childId, String token) throws Exception {
        String url = GRAPH_BASE + "/groups/" + parentId + "/members/$ref";
        // El body debe apuntar al endpoint de directoryObjects
        String body = "{\"@odata.id\":\"" + GRAPH_BASE + "/directoryObjects/" + childId + "\"}";
        HttpURLConnection c = openPost(url, body, token);
        int code = c.getResponseCode();
        // Only 201 and 204 count as success; any other status, including other 2xx codes, throws.
        if (code == 204 || code == 201) return;
        // lanzar excepción con detalle para registrar
        String resp = readStream(c.getErrorStream());
        throw new RuntimeException("POST add child failed: " + code + " - " + resp);
    }
}
