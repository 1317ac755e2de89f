/*
 * STAND-IN, not part of the product: the in-memory directory behind AzureStandIn (Azure AD and Microsoft Graph
 * replacement). Users and groups come from a JSON file {"users": [...], "groups": [{..., "members": [ids],
 * "owners": [ids]}]}; members and owners can change while it runs.
 */
package org.un.dnp.ua.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.un.dnp.ua.stubs.AzureStandIn.GraphError;

class Directory {

	private static final String USER_TYPE = "#microsoft.graph.user";
	private static final String GROUP_TYPE = "#microsoft.graph.group";
	private static final Pattern EQ = Pattern.compile("^(\\w+)\\s+eq\\s+('((?:[^']|'')*)'|true|false)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern STARTSWITH = Pattern.compile("^startswith\\((\\w+),\\s*'((?:[^']|'')*)'\\)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern SEARCH = Pattern.compile("\"(\\w+):([^\"]*)\"");

	private final Map<String, ObjectNode> objects = new LinkedHashMap<>();
	private final Map<String, Set<String>> members = new LinkedHashMap<>();
	private final Map<String, Set<String>> owners = new LinkedHashMap<>();

	Directory(JsonNode json) {
		for (JsonNode user : json.path("users")) {
			ObjectNode node = ((ObjectNode) user.deepCopy()).put("@odata.type", USER_TYPE);
			objects.put(node.get("id").asText(), node);
		}
		for (JsonNode group : json.path("groups")) {
			ObjectNode node = ((ObjectNode) group.deepCopy()).put("@odata.type", GROUP_TYPE);
			node.remove("members");
			node.remove("owners");
			String id = node.get("id").asText();
			objects.put(id, node);
			members.put(id, ids(group.path("members")));
			owners.put(id, ids(group.path("owners")));
		}
	}

	private static Set<String> ids(JsonNode array) {
		Set<String> set = new LinkedHashSet<>();
		array.forEach(id -> set.add(id.asText()));
		return set;
	}

	synchronized JsonNode byId(String id) {
		return objects.get(id);
	}

	/** A user by id or userPrincipalName, a group by id */
	synchronized JsonNode byIdOrName(String key, String collection) {
		String type = collection.equals("users") ? USER_TYPE : GROUP_TYPE;
		for (ObjectNode o : objects.values()) {
			if (type.equals(o.get("@odata.type").asText()) && (o.get("id").asText().equalsIgnoreCase(key)
					|| (type.equals(USER_TYPE) && o.path("userPrincipalName").asText().equalsIgnoreCase(key)))) {
				return o;
			}
		}
		return null;
	}

	/** The user who signs in with this user name (userPrincipalName or mail) */
	synchronized JsonNode findUser(String userName) {
		for (ObjectNode o : objects.values()) {
			if (USER_TYPE.equals(o.get("@odata.type").asText()) && (o.path("userPrincipalName").asText().equalsIgnoreCase(userName)
					|| o.path("mail").asText().equalsIgnoreCase(userName))) {
				return o;
			}
		}
		return null;
	}

	synchronized List<JsonNode> query(String collection, String filter, String search) {
		List<JsonNode> all = ofType(new ArrayList<>(objects.values()), collection.equals("users") ? "microsoft.graph.user" : "microsoft.graph.group");
		return search(filter(all, filter), search);
	}

	synchronized List<JsonNode> members(String groupId, boolean transitive) {
		Set<String> found = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>(List.of(groupId));
		while (!pending.isEmpty()) {
			for (String member : members.getOrDefault(pending.pop(), Set.of())) {
				if (found.add(member) && transitive) {
					pending.add(member);
				}
			}
		}
		return resolve(found);
	}

	synchronized List<JsonNode> owners(String groupId) {
		return resolve(owners.getOrDefault(groupId, Set.of()));
	}

	synchronized List<JsonNode> memberOf(String id, boolean transitive) {
		Set<String> found = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>(List.of(id));
		while (!pending.isEmpty()) {
			String current = pending.pop();
			members.forEach((group, set) -> {
				if (set.contains(current) && found.add(group) && transitive) {
					pending.add(group);
				}
			});
		}
		return resolve(found);
	}

	synchronized List<JsonNode> ownedBy(String id) {
		return resolve(owners.entrySet().stream().filter(e -> e.getValue().contains(id)).map(Map.Entry::getKey)
				.collect(Collectors.toCollection(LinkedHashSet::new)));
	}

	synchronized void addRelation(String groupId, String relation, String objectId) {
		JsonNode object = objects.get(objectId);
		// Only users can become owners here; Graph also accepts service principals as group
		// owners.
		if (object == null || (relation.equals("owners") && !USER_TYPE.equals(object.get("@odata.type").asText()))) {
			throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + objectId + "' does not exist or is not a valid " + relation + " reference");
		}
		refuseMailEnabledMembers(groupId, relation);
		Set<String> set = (relation.equals("members") ? members : owners).get(groupId);
		if (!set.add(objectId)) {
			throw new GraphError(400, "Request_BadRequest", "One or more added object references already exist for the following modified properties: '" + relation + "'.");
		}
	}

	synchronized void removeRelation(String groupId, String relation, String objectId) {
		refuseMailEnabledMembers(groupId, relation);
		if (!(relation.equals("members") ? members : owners).get(groupId).remove(objectId)) {
			throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + objectId + "' is not in the " + relation + " of '" + groupId + "'");
		}
	}

	/** As in Azure AD, the members of a mail-enabled group other than a Microsoft 365 one are managed in Exchange */
	private void refuseMailEnabledMembers(String groupId, String relation) {
		JsonNode group = objects.get(groupId);
		if (relation.equals("members") && group.path("mailEnabled").asBoolean() && !group.path("groupTypes").toString().contains("Unified")) {
			throw new GraphError(400, "Request_BadRequest", "Cannot Update a mail-enabled security groups and or distribution list.");
		}
	}

	private List<JsonNode> resolve(Set<String> ids) {
		return ids.stream().map(objects::get).filter(o -> o != null).collect(Collectors.toList());
	}

	static List<JsonNode> ofType(List<JsonNode> list, String castSegment) {
		String type = "#" + castSegment;
		return list.stream().filter(o -> type.equals(o.path("@odata.type").asText())).collect(Collectors.toList());
	}

	/** $filter with eq and startswith clauses joined by and / or (and binds first) */
	static List<JsonNode> filter(List<JsonNode> list, String filter) {
		if (filter == null || filter.isBlank()) {
			return list;
		}
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode o : list) {
			boolean any = false;
			for (String alternative : filter.trim().split("(?i)\\s+or\\s+")) {
				boolean all = true;
				for (String clause : alternative.split("(?i)\\s+and\\s+")) {
					all &= matches(o, clause.trim());
				}
				any |= all;
			}
			if (any) {
				result.add(o);
			}
		}
		return result;
	}

	private static boolean matches(JsonNode o, String clause) {
		Matcher eq = EQ.matcher(clause);
		if (eq.matches()) {
			String expected = eq.group(3) != null ? eq.group(3).replace("''", "'") : eq.group(2);
			return o.path(eq.group(1)).asText().equalsIgnoreCase(expected);
		}
		Matcher sw = STARTSWITH.matcher(clause);
		if (sw.matches()) {
			return o.path(sw.group(1)).asText().toLowerCase(Locale.ROOT).startsWith(sw.group(2).replace("''", "'").toLowerCase(Locale.ROOT));
		}
		// Only eq and startswith clauses joined by and or or are understood, so parentheses and
		// any other operator, such as in, give a 400 here, though Graph accepts in and
		// parentheses.
		throw new GraphError(400, "Request_UnsupportedQuery", "Unsupported filter clause: " + clause);
	}

	/** $search "property:term" clauses joined by OR: a word of the property starts with the term */
	private static List<JsonNode> search(List<JsonNode> list, String search) {
		if (search == null || search.isBlank()) {
			return list;
		}
		Matcher m = SEARCH.matcher(search);
		List<String[]> clauses = new ArrayList<>();
		while (m.find()) {
			clauses.add(new String[] { m.group(1), m.group(2).toLowerCase(Locale.ROOT) });
		}
		if (clauses.isEmpty()) {
			throw new GraphError(400, "Request_UnsupportedQuery", "Unsupported $search: " + search);
		}
		return list.stream().filter(o -> clauses.stream().anyMatch(c -> {
			for (String word : o.path(c[0]).asText().toLowerCase(Locale.ROOT).split("[\\s@._-]+")) {
				if (word.startsWith(c[1])) {
					return true;
				}
			}
			return false;
		})).collect(Collectors.toList());
	}

	/** A copy with only the $select properties (and the type) */
	static JsonNode select(JsonNode o, String select) {
		if (select == null || select.isBlank()) {
			return o;
		}
		ObjectNode copy = ((ObjectNode) o).objectNode();
		copy.set("@odata.type", o.get("@odata.type"));
		for (String property : select.split(",")) {
			copy.set(property.trim(), o.get(property.trim()));
		}
		return copy;
	}
}
