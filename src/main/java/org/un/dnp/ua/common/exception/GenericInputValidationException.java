package org.un.dnp.ua.common.exception;

/**
 * An InputValidationException subtype with only a message, caught by any handler of the parent.
 */
public class GenericInputValidationException extends InputValidationException {
	
	private static final long serialVersionUID = 1L;

	public GenericInputValidationException(String string) {
		super(string);
	}

}
