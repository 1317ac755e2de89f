/*
 * Holds one observability log entry as a plain bean. Callers fill it through the setters, and
 * Jackson writes each field under the name given in its @JsonProperty annotation; the getters only
 * hand back what was set.
 */
package org.un.dnp.ua.common.dto.obs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One observability log entry, written as JSON to the "observability" logger
 */
public class ObservabilityData {

	/**
	 * Kept as a String, so its format is whatever the caller sets; nothing here parses or checks
	 * it.
	 */
	@JsonProperty("timestamp")
	private String timestamp;

	/**
	 * A boxed Integer, so an entry whose version was never set holds null, not 0.
	 */
	@JsonProperty("version")
	private Integer version;

	@JsonProperty("level")
	private String level;

	@JsonProperty("type")
	private String type;

	@JsonProperty("channel")
	private String channel;

	@JsonProperty("message")
	private String message;

	@JsonProperty("host")
	private String host;

	/**
	 * Set as one object and serialised under the single context key.
	 */
	@JsonProperty("context")
	private ObservabilityContext context;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public ObservabilityContext getContext() {
		return context;
	}

	public void setContext(ObservabilityContext context) {
		this.context = context;
	}

}
