/*
 * Holds one observability event whose JSON keys are dotted names such as user.email and
 * host.hostname. Jackson writes these as flat literal keys, not as nested objects. Each private
 * field carries the same key as its getter and setter, so Jackson treats the three as one
 * property. Only the class key needs renamed accessors; every other property is a plain get and
 * set with no checks.
 */
package org.un.dnp.ua.common.dto.obs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ObservabilityContext {

	/**
	 * The underscore is needed because class is a reserved word in Java; the annotation restores
	 * the JSON key class.
	 */
	@JsonProperty("class")
	private String _class;

    @JsonProperty("type")
	private String type;
    
    @JsonProperty("subclass")
	private String subclass;
	
	/**
	 * This is a primitive long, so a missing timestamp reads back as 0, while the String and
	 * Boolean fields stay null.
	 */
	@JsonProperty("timestamp")
	private long timestamp;

    @JsonProperty("user.email")
	private String userEmail;
    
    @JsonProperty("host.environment")
	private String hostEnvironment;

    @JsonProperty("host.instance")
	private String hostInstance;
	
    @JsonProperty("host.hostname")
	private String hostHostname;

    @JsonProperty("http.request.method")
	private String httpRequestMethod;

    @JsonProperty("client.ip")
    private String clientIp;

    @JsonProperty("client.xforwardedfor")
    private String clientXforwardedfor;

    /**
     * A boxed Boolean has three states: true, false, or null when the key is absent.
     */
    @JsonProperty("client.webproxy")
    private Boolean clientWebproxy;
	
    @JsonProperty("client.source")
    private String clientSource;

    @JsonProperty("url.path")
    private String urlPath;
    
    @JsonProperty("api.api_call")
    private Boolean apiApiCall;
	
	@JsonProperty("user_agent.original")
    private String userAgentOriginal;
	
    /**
     * This cannot be named getClass, because Object.getClass is final; the trailing underscore
     * avoids the clash, and the annotation keeps the key as class.
     */
    @JsonProperty("class")
	public String getClass_() {
		return this._class;
	}

    /**
     * This must carry the same key as the getter so that incoming JSON with a class key is stored
     * in _class.
     */
    @JsonProperty("class")
	public void setClass_(String _class) {
		this._class = _class;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}
	
	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}
	
	@JsonProperty("subclass")
	public String getSubclass() {
		return subclass;
	}

	@JsonProperty("subclass")
	public void setSubclass(String subclass) {
		this.subclass = subclass;
	}

	/**
	 * Accepts any long; no unit or range is enforced here.
	 */
	@JsonProperty("timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("user.email")
	public String getUserEmail() {
		return userEmail;
	}
	
	@JsonProperty("user.email")
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	
	@JsonProperty("host.environment")
	public String getHostEnvironment() {
		return hostEnvironment;
	}
	
	@JsonProperty("host.environment")
	public void setHostEnvironment(String hostEnvironment) {
		this.hostEnvironment = hostEnvironment;
	}

	@JsonProperty("host.instance")
	public String getHostInstance() {
		return hostInstance;
	}
	
	@JsonProperty("host.instance")
	public void setHostInstance(String hostInstance) {
		this.hostInstance = hostInstance;
	}

	@JsonProperty("host.hostname")
	public String getHostHostname() {
		return hostHostname;
	}
	
	@JsonProperty("host.hostname")
	public void setHostHostname(String hostHostname) {
		this.hostHostname = hostHostname;
	}

	@JsonProperty("http.request.method")
	public String getHttpRequestMethod() {
		return httpRequestMethod;
	}
	
	@JsonProperty("http.request.method")
	public void setHttpRequestMethod(String httpRequestMethod) {
		this.httpRequestMethod = httpRequestMethod;
	}

	@JsonProperty("client.ip")
	public String getClientIp() {
		return clientIp;
	}
	
	@JsonProperty("client.ip")
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	@JsonProperty("client.xforwardedfor")
	public String getClientXforwardedfor() {
		return clientXforwardedfor;
	}
	
	@JsonProperty("client.xforwardedfor")
	public void setClientXforwardedfor(String clientXforwardedfor) {
		this.clientXforwardedfor = clientXforwardedfor;
	}

	@JsonProperty("client.webproxy")
	public Boolean getClientWebproxy() {
		return clientWebproxy;
	}
	
	@JsonProperty("client.webproxy")
	public void setClientWebproxy(Boolean clientWebproxy) {
		this.clientWebproxy = clientWebproxy;
	}

	@JsonProperty("client.source")
	public String getClientSource() {
		return clientSource;
	}
	
	@JsonProperty("client.source")
	public void setClientSource(String clientSource) {
		this.clientSource = clientSource;
	}

	@JsonProperty("url.path")
	public String getUrlPath() {
		return urlPath;
	}
	
	@JsonProperty("url.path")
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	
	@JsonProperty("api.api_call")
	public Boolean getApiApiCall() {
		return apiApiCall;
	}
	
	@JsonProperty("api.api_call")
	public void setApiApiCall(Boolean apiApiCall) {
		this.apiApiCall = apiApiCall;
	}
	
	@JsonProperty("user_agent.original")
	public String getUserAgentOriginal() {
		return userAgentOriginal;
	}

	@JsonProperty("user_agent.original")
	public void setUserAgentOriginal(String userAgentOriginal) {
		this.userAgentOriginal = userAgentOriginal;
	}
}
