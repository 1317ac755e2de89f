/*
 * Holds two lists of channel names and one message string, serialized through its annotated
 * getters.
 */
package org.un.dnp.ua.common.dto.producer;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ProducerInputChannels {

	/**
	 * The fields are package-private, so Jackson writes them through the annotated getters and
	 * fills them through the setters, which it matches by name.
	 */
	List<String> authorizedChannels;

	List<String> unauthorizedChannels;

	String unauthorizedChannelsMsg;

	@JsonProperty("authorizedChannels")
	public List<String> getAuthorizedChannels() {
		return authorizedChannels;
	}

	public void setAuthorizedChannels(List<String> authorizedChannels) {
		this.authorizedChannels = authorizedChannels;
	}

	@JsonProperty("unauthorizedChannels")
	public List<String> getUnauthorizedChannels() {
		return unauthorizedChannels;
	}

	public void setUnauthorizedChannels(List<String> unauthorizedChannels) {
		this.unauthorizedChannels = unauthorizedChannels;
	}

	@JsonProperty("unauthorizedChannelsMsg")
	public String getUnauthorizedChannelsMsg() {
		return unauthorizedChannelsMsg;
	}

	public void setUnauthorizedChannelsMsg(String unauthorizedChannelsMsg) {
		this.unauthorizedChannelsMsg = unauthorizedChannelsMsg;
	}
}
