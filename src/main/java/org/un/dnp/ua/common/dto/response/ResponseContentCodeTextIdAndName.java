package org.un.dnp.ua.common.dto.response;

/**
 * A code, a text, an id and a name as public strings.
 */
public class ResponseContentCodeTextIdAndName {

	public String code;
	public String text;
	public String id;
	public String name;
}
