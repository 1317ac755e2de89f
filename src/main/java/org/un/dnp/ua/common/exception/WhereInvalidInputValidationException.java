package org.un.dnp.ua.common.exception;

/**
 * An InputValidationException subtype with only a message, so catching the parent also catches it.
 */
public class WhereInvalidInputValidationException extends InputValidationException {

	private static final long serialVersionUID = 1L;

	public WhereInvalidInputValidationException(String string) {
		super(string);
	}

}
