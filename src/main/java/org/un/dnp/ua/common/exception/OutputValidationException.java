package org.un.dnp.ua.common.exception;

/**
 * A checked message-only exception, separate from the InputValidationException hierarchy.
 */
public class OutputValidationException extends Exception {

	private static final long serialVersionUID = -2281229322578215276L;
	
	public OutputValidationException(String string) {
		super(string);
	}

}
