/*
 * Carries the result of one HTTP call: the status code, the body as text, as raw bytes and as a
 * parsed GenericReturn, and the response headers. Jackson reads and writes each value under the
 * same key as its field name. The fields are public and also have plain getters and setters that
 * do no checks.
 */
package org.un.dnp.ua.common.dto.http;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.un.dnp.ua.common.dto.genericReturn.GenericReturn;

public class GenericHTTPReturn {

	@JsonProperty("httpCode")
	public Integer httpCode;
	
	@JsonProperty("content")
	public String content;
	
	@JsonProperty("contentObj")
	public GenericReturn contentObj;

	/**
	 * Each header name maps to a list because one header can appear several times with different
	 * values.
	 */
	@JsonProperty("headers")
	public Map<String, List<String>> headers;
	
	/**
	 * Jackson writes a byte array as one Base64 string and reads it back the same way.
	 */
	@JsonProperty("contentRaw")
	public byte[] contentRaw;

	/**
	 * Builds the text by reflection over this object's fields, so fields added later need no
	 * change here.
	 */
	public String toString() {
		return ReflectionToStringBuilder.toStringExclude(this, "");
	}
	
	public Integer getHttpCode() {
		return this.httpCode;
	}
	
	public void setHttpCode(Integer httpCode) {
		this.httpCode = httpCode;
	}

	public GenericReturn getContentObj() {
		return this.contentObj;
	}
	
	public void setContentObj(GenericReturn contentObj) {
		this.contentObj = contentObj;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContent() {
		return this.content;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}
	
	public byte[] getContentRaw() {
		return contentRaw;
	}

	public void setContentRaw(byte[] contentRaw) {
		this.contentRaw = contentRaw;
	}

}
