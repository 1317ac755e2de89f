package org.un.dnp.ua.common.exception;

/**
 * A checked message-only exception that is the common parent of the many input validation
 * subtypes.
 */
public class InputValidationException extends Exception {

	private static final long serialVersionUID = -3067848130426822022L;

	public InputValidationException(String string) {
		super(string);
	}

}
