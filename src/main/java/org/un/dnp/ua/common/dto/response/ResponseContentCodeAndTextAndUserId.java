package org.un.dnp.ua.common.dto.response;

/**
 * A code, a text and a userId string as public fields.
 */
public class ResponseContentCodeAndTextAndUserId {

	public String code;
	public String text;
	public String userId;
}
