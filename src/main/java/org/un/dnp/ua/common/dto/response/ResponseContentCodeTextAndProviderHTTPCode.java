package org.un.dnp.ua.common.dto.response;

/**
 * A code and a text, plus the provider's HTTP code, held as a String.
 */
public class ResponseContentCodeTextAndProviderHTTPCode {

	public String code;
	
	public String text;

	public String providerHttpCode;

}
