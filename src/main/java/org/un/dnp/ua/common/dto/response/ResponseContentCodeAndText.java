package org.un.dnp.ua.common.dto.response;

/**
 * A code and a text string as public fields.
 */
public class ResponseContentCodeAndText {

	public String code;
	public String text;
}
