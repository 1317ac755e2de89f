package org.un.dnp.ua.common.exception;

/**
 * A ProcessingException subtype with only a message, caught by any handler of the parent.
 */
public class InternalESBCommunicationException extends ProcessingException {

	private static final long serialVersionUID = 1L;

	public InternalESBCommunicationException(String string) {
		super(string);
	}

}
