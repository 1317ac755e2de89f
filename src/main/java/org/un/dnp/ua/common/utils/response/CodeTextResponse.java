/*
 * Holds the platform's response codes and texts and turns them into JSON strings for clients. Each
 * convert method fills a response DTO, serializes it with a fresh ObjectMapper, logs the result at
 * info level and returns it. On a JsonProcessingException, the code-and-text methods return a
 * hand-formatted object carrying CODE_ERROR_INTERNAL instead, while the list method returns null.
 * contentForPageAfterAzureRedirection builds on convertToJSON to produce an HTML script that posts
 * the result to the windows around the page.
 */
package org.un.dnp.ua.common.utils.response;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeAndText;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeAndTextAndUserId;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeTextAndProviderHTTPCode;
import org.un.dnp.ua.common.dto.response.ResponseContentCodeTextIdAndName;

public class CodeTextResponse {
	private static final Logger LOGGER = LoggerFactory.getLogger(CodeTextResponse.class);
	// Global
	
	public static final String CODE_ERROR_INTERNAL = "20001";
	public static final String TEXT_ERROR_INTERNAL = "Internal error";
	
	public static final String CODE_ERROR_INSERTING_MSG_IN_AMQ = "20001";
	public static final String TEXT_ERROR_INSERTING_MSG_IN_AMQ = "Error inserting message in the Queues Manager";
	
	// The service is correctly completed
	public static final String CODE_OK = "10000";
	public static final String TEXT_OK = "OK";

	// Client errors for everybody UCs
	public static final String CODE_INVALID_PARAMETER = "10103";

	
	/**
	 * Code and text pairs are passed together to the convert methods. Codes are kept as strings,
	 * so they appear quoted in the JSON output.
	 */
	public static final String CODE_NO_HTTPSESSION = "10201";
	public static final String TEXT_NO_HTTPSESSION = "There is no established session with the platform";
	public static final String CODE_NO_IP_HEADER = "10202";
	public static final String TEXT_NO_IP_HEADER = "There is no IP origin in the request header";
	public static final String CODE_MISMATCH_IP = "10203";
	public static final String TEXT_MISMATCH_IP = "The IP origin of the request does not match the IP stored in the session";
	public static final String CODE_NO_RECEIVED_USERID = "10209";
	public static final String TEXT_NO_RECEIVED_USERID = "No userId parameter received";
	public static final String CODE_INVALID_PROXYURL = "10101";
	public static final String TEXT_INVALID_PROXYURL = "Invalid proxy URL";
	public static final String CODE_NOTALLOWED_PROXYURL = "10102";
	public static final String TEXT_NOTALLOWED_PROXYURL = "The proxy URL is not allowed";
	public static final String CODE_MISMATCH_USERID = "10208";
	public static final String TEXT_MISMATCH_USERID = "The userID of the request does not match the userID stored in the session";
	public static final String CODE_INVALID_ACCOUNT = "10211";
	public static final String TEXT_INVALID_ACCOUNT = "Invalid account";
	public static final String CODE_NO_RECEIVED_AZURE_CODE = "10204";
	public static final String TEXT_NO_RECEIVED_AZURE_CODE = "No Azure code parameter received";
	public static final String CODE_NO_RECEIVED_AZURE_STATE = "10205";
	public static final String TEXT_NO_RECEIVED_AZURE_STATE = "No Azure state parameter received";
	/**
	 * Several codes, such as this one, 10401 to 10404, 10501, 10502, 10600 and 10601, have no
	 * matching text constant, so callers supply their own text.
	 */
	public static final String CODE_ERROR_RESOLVING_AZURE_CODE = "10206";
	public static final String CODE_NO_USERID_IN_AADTOKEN = "10207";
	public static final String TEXT_NO_USERID_IN_AADTOKEN = "The AADTOKEN does not contain the UserId property";
	public static final String CODE_EXPIRED_TOKEN = "10210";
	public static final String TEXT_EXPIRED_TOKEN = "Token expired";
	public static final String CODE_ERROR_SOFT_AZURE_REFRESH_TOKEN = "10301";
	public static final String TEXT_ERROR_SOFT_AZURE_REFRESH_TOKEN = "Soft error trying to refresh the azure token";
	public static final String CODE_ERROR_HARD_AZURE_REFRESH_TOKEN = "10302";
	public static final String TEXT_ERROR_HARD_AZURE_REFRESH_TOKEN = "Hard error trying to refresh the azure token";
	public static final String CODE_ERROR_GETTING_AZURE_M2M = "10401";
	public static final String CODE_ERROR_INVALID_AZURE_M2M = "10402";
	public static final String CODE_UNAUTHORIZED_CHANNEL = "10403";
	public static final String CODE_ERROR_CHANNEL_NOT_SUPPORTED = "10404";
	
	public static final String CODE_ERROR_GETTING_AZURE_GROUPS = "10501";
	public static final String CODE_ERROR_GETTING_AZURE_EMAIL_ADDRESS = "10502";
	
	
	public static final String CODE_PROVIDER_ERROR = "10600";
	public static final String CODE_GETESB_TOKEN_ERROR = "10601";
	
	public static final String CODE_ERROR_SENDING_AZURE_EMAIL = "10701";
	public static final String TEXT_ERROR_SENDING_AZURE_EMAIL = "Error calling Azure for sending an Email";
	
	public static final String CODE_ERROR_RETIEVING_FROM_SESSION = "10801";
	public static final String TEXT_ERROR_RETIEVING_FROM_SESSION = "Error retrieving a value from the session";

	
	
	
		
	/**
	 * For ("10000", "OK") this yields an object with code 10000 and text OK, both as strings. The
	 * fallback text is fixed, so String.format embeds no caller data in it.
	 */
	public static String convertToJSON(String code, String text) {
		
		ResponseContentCodeAndText  responseContentCodeAndText = new ResponseContentCodeAndText ();
		
		responseContentCodeAndText.code = code;
		responseContentCodeAndText.text = text;
		
		String jsonString = null;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	jsonString = mapper.writeValueAsString(responseContentCodeAndText);
        }
        catch (JsonProcessingException e) {
        	// The fallback reports the internal-error code, not the code passed in, so callers
        	// still receive a well-formed object when serialization fails.
        	jsonString = String.format("{\"code\":\"%s\", \"text\":\"%s\"}",
        			CODE_ERROR_INTERNAL,
        			"Error converting the platform Code and Text response to JSON"); 	 
        }
        LOGGER.info("convertToJSON. {}",jsonString);	
        return jsonString;
	}
	
	
	/**
	 * Works like convertToJSON but adds a userId field. The fallback keeps the caller's userId
	 * next to the internal-error code.
	 */
	public static String convertToJSONAlsoWithUserId(String code, String text, String userId) {
		
		ResponseContentCodeAndTextAndUserId  responseContentCodeAndTextAndUserId = new ResponseContentCodeAndTextAndUserId ();
		
		responseContentCodeAndTextAndUserId.code = code;
		responseContentCodeAndTextAndUserId.text = text;
		responseContentCodeAndTextAndUserId.userId = userId;
		
		String jsonString = null;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	jsonString = mapper.writeValueAsString(responseContentCodeAndTextAndUserId);
        }
        catch (JsonProcessingException e) {
        	jsonString = String.format("{\"code\":\"%s\", \"text\":\"%s\", \"userId\":\"%s\"}",
        			CODE_ERROR_INTERNAL,
        			"Error converting the platform Code and Text and UserId response to JSON",
        			userId); 	 
        }
        LOGGER.info("convertToJSON. {}",jsonString);	
        return jsonString;
	}
	
	
	/**
	 * Adds the provider's HTTP code, passed as a string, to the response. The fallback object
	 * carries only code and text.
	 */
	public static String convertToJSONWithProviderHttpCode(String code, String text, String providerHttpCode) {
		
		ResponseContentCodeTextAndProviderHTTPCode  responseContentCodeTextAndProviderHTTPCode = new ResponseContentCodeTextAndProviderHTTPCode ();
		
		responseContentCodeTextAndProviderHTTPCode.code = code;
		responseContentCodeTextAndProviderHTTPCode.text = text;
		responseContentCodeTextAndProviderHTTPCode.providerHttpCode = providerHttpCode;

		String jsonString = null;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	jsonString = mapper.writeValueAsString(responseContentCodeTextAndProviderHTTPCode);
        }
        catch (JsonProcessingException e) {
        	jsonString = String.format("{\"code\":\"%s\", \"text\":\"%s\"}",
        			CODE_ERROR_INTERNAL,
        			"Error converting the platform Code, Text and ProviderHTTPCode response to JSON"); 	 
        }
        LOGGER.info("convertToJSON. {}",jsonString);	
        return jsonString;
	}
	
		
	/**
	 * Serializes the list as a JSON array, so an empty list gives "[]" and a null list is written
	 * as the text null. A serialization failure returns an actual null, which the log line also
	 * shows as null.
	 */
	public static String convertToJSONCodeTextIdAndNameList(List<ResponseContentCodeTextIdAndName> responseContentCodeTextIdAndNameList) {
		
		String jsonString = null;
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	jsonString = mapper.writeValueAsString(responseContentCodeTextIdAndNameList);
        }
        catch (JsonProcessingException e) {
        	jsonString=null;
        }
        LOGGER.info("convertToJSONCodeTextIdAndNameList. {}",jsonString);	
        return jsonString;
	}
	
	
	/**
	 * Returns an HTML script, not JSON. On window load it posts the code-and-text object to
	 * window.opener, window.top and window.parent, each only if present, with target origin '*'.
	 * In a page that is not framed, top and parent are the page itself, so that page also receives
	 * its own message.
	 */
	public static String contentForPageAfterAzureRedirection(String code, String text) { 

		String jsonString = convertToJSON(code, text);
		// Escape '<' so the JSON cannot close the surrounding script element
		String scriptSafeJson = jsonString.replace("<", "\\u003c");
		String content		 = String.format(""
				+"<script>"
				+"    window.onload = function() {"
				+"        if (window.opener) {"
				+"            window.opener.postMessage(%s, '*');"
				+"        }"
				+"        if (window.top) {"
				+"            window.top.postMessage(%s, '*');"
				+"        }"
				+"            if (window.parent) {"
				+"            window.parent.postMessage(%s, '*');"
				+"        }"

				+"    }"
				+"</script>"
				+"",
				scriptSafeJson,scriptSafeJson,scriptSafeJson
				);
		
		// convertToJSON has already logged the JSON, so each call writes two info lines, and this
		// one records the raw code and text.
		LOGGER.info("AFTER AAD REDIRECTION. POSTMESSAGE. CODE:{}. TEXT:{}",code,text);
		
	    return content;
	}	

	
	
}
