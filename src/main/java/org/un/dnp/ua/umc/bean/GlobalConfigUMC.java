package org.un.dnp.ua.umc.bean;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.un.dnp.ua.umc.dto.ConfigWrapper;

/**
 * Holds the module configuration in static fields. The constructor loads the JSON file into
 * configWrapper, and the static setters fill the URL and Azure settings that AADCallback reads
 * directly.
 */
public class GlobalConfigUMC {
	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalConfigUMC.class);

	public static ConfigWrapper configWrapper;
	public GlobalConfigUMC(String filePath) {
		
		ObjectMapper mapper = new ObjectMapper();
        try {
			// Jackson maps the whole file to ConfigWrapper. Any read or mapping failure leaves
			// configWrapper null, so readers must handle null. Each new instance overwrites the
			// shared static value.
			configWrapper =  mapper.readValue(new File(filePath), ConfigWrapper.class);
		} catch (Exception e) {
			LOGGER.error(
					"GlobalConfigPartitions. Error converting from config file to the config Object. {}",
					e.getMessage());
			configWrapper = null;
		}
	}
	
	/**
	 * Root URL of the Platform
	 */
	static String hostEnvironment;


	/**
	 *  Web platform URL to redirect the user when a error happens with the login attempt
	 */
	static String internalRedirectUrlAfterLoginErrorWithoutMission;
	
	/**
	 * Path appended to the base of the redirect URL to redirect the user when the login attempt fails
	 */
	static String internalRedirectUrlAfterLoginError;
	
	/**
	 * Platform URL whitelist. All the redirect URL are validated against the RegExp pattern stored here
	 */
	static String internalRedirectUrlAfterLoginAllowed;
	
	/**
	 * Azure URL 
	 */
	static String azureAuthUrl;
	
	/**
	 * Azure Call back 
	 */
	static String azureAuthredirectUrl;
	
	/**
	 * Azure clientID
	 */
	static String azureClientId;
	
	/**
	 * Azure scope
	 */
	static String azureScope;

	
	
	
	
    /**
     * @return the hostEnvironment
     */
    public static String gethostEnvironment() {
        // Null until the setter has been called. AADCallback uses it as the success redirect when
        // no redirect URL is given.
        return hostEnvironment;
    }

    /**
     * @param hostEnvironment
     *            the hostEnvironment to set
     */
    @Autowired
    public static void sethostEnvironment(String hostEnvironment) {
    	GlobalConfigUMC.hostEnvironment = hostEnvironment;
    }

    @Autowired
	public static void setInternalRedirectUrlAfterLoginErrorWithoutMission(String internalRedirectUrlAfterLoginErrorWithoutMission) {
		// This is the error destination when no redirect URL was given or when it failed decoding
		// or filtering.
		GlobalConfigUMC.internalRedirectUrlAfterLoginErrorWithoutMission = internalRedirectUrlAfterLoginErrorWithoutMission;
	}

    @Autowired
	public static void setInternalRedirectUrlAfterLoginError(String internalRedirectUrlAfterLoginError) {
		GlobalConfigUMC.internalRedirectUrlAfterLoginError = internalRedirectUrlAfterLoginError;
	}

    @Autowired
	public static void setInternalRedirectUrlAfterLoginAllowed(String internalRedirectUrlAfterLoginAllowed) {
		// This is the filter applied to every decoded redirect URL before it is used for success
		// or error redirects.
		GlobalConfigUMC.internalRedirectUrlAfterLoginAllowed = internalRedirectUrlAfterLoginAllowed;
	}
	
	/**
	 * @return the azureAuthUrl
	 */
	public static String getAzureAuthUrl() {
		return azureAuthUrl;
	}

	@Autowired
	public static void setAzureAuthUrl(String azureAuthUrl) {
		GlobalConfigUMC.azureAuthUrl = azureAuthUrl;
	}

	
	/**
	 * @return the azureAuthredirectUrl
	 */
	public static String getAzureAuthredirectUrl() {
		return azureAuthredirectUrl;
	}

	@Autowired
	public static void setAzureAuthredirectUrl(String azureAuthredirectUrl) {
		GlobalConfigUMC.azureAuthredirectUrl = azureAuthredirectUrl;
	}

	/**
	 * @return the azureClientId
	 */
	public static String getAzureClientId() {
		return azureClientId;
	}

	@Autowired
	public static void setAzureClientId(String azureClientId) {
		GlobalConfigUMC.azureClientId = azureClientId;
	}

	/**
	 * @return the azureScope
	 */
	public static String getAzureScope() {
		return azureScope;
	}

	@Autowired
	public static void setAzureScope(String azureScope) {
		GlobalConfigUMC.azureScope = azureScope;
	}



}
