/*
 * Builds a JSON object holding two arrays, actions and output logs, using the given Jackson
 * mapper. Callers append entries or merge another result's arrays, and can stamp a string field on
 * every object entry.
 */
package org.un.dnp.ua.umc.sanity.dto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

public class SCResult {
	private final ObjectNode root;
	private final ObjectMapper om;

	public static final String PROP_ACTIONS = "actions";
	public static final String PROP_OUTPUTLOGS = "outputLogs";

	public SCResult(ObjectMapper om) {
		this.om = om;
		// Both arrays are created up front, so the getters find existing arrays rather than create
		// them.
		root = om.createObjectNode();
		root.putArray(PROP_ACTIONS);
		root.putArray(PROP_OUTPUTLOGS);
	}

	public ObjectNode getRoot() {
		return root;
	}

	public ArrayNode getActions() {
		return root.withArray(PROP_ACTIONS);
	}

	public ArrayNode getOutputLogs() {
		return root.withArray(PROP_OUTPUTLOGS);
	}

	public void addAction(ObjectNode action) {
		getActions().add(action);
	}

	public void addOutputLog(ObjectNode outputLog) {
		getOutputLogs().add(outputLog);
	}

	/**
	 * A null or empty map adds nothing; otherwise the mapper turns the map into one object entry,
	 * e.g. {"step": "x"}.
	 */
	public void addOutputLog(Map<String, Object> fields) {
		if (fields == null || fields.isEmpty()) {
			return;
		}
		addOutputLog((ObjectNode) om.valueToTree(fields));

	}

	public int getActionsCount() {
		return root.path(PROP_ACTIONS).size();
	}

	/**
	 * Overwrites the field on object entries already present; entries added afterwards do not get
	 * it.
	 */
	public void addFieldToAllActions(String fieldName, String value) {
		enrichArrayElements(getActions(), fieldName, value);
	}

	public void addFieldToAllOutputLogs(String fieldName, String value) {
		enrichArrayElements(getOutputLogs(), fieldName, value);
	}

	// Sets the field on every object element; non-object elements are skipped.
	private void enrichArrayElements(ArrayNode array, String fieldName, String value) {
		array.forEach(node -> {
			if (node.isObject()) {
				((ObjectNode) node).put(fieldName, value);
			}
		});
	}

	public void accumulateFromAnotherSCResult(SCResult other) {
		if (other != null) {
			getActions().addAll(other.getActions());
			getOutputLogs().addAll(other.getOutputLogs());
		}
	}
}
