package org.un.dnp.ua.common.dto.genericReturn;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of an internal operation: code "0" when it went well, any other code with its message otherwise
 */
public class GenericReturn {

	@JsonProperty("code")
	private String code;

	@JsonProperty("message")
	private String message;

	public GenericReturn(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
