package org.un.dnp.ua.common.exception;

/**
 * A ProcessingException subtype with only a message, caught by its parent's handlers.
 */
public class ReadConfigException extends ProcessingException {
	
	private static final long serialVersionUID = 1L;

	public ReadConfigException(String string) {
		super(string);
	}

}
