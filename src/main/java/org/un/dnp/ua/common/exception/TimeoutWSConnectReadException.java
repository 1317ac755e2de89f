package org.un.dnp.ua.common.exception;

/**
 * A ProviderException subtype with only a message, caught by any handler of the parent.
 */
public class TimeoutWSConnectReadException extends ProviderException {
	
	private static final long serialVersionUID = 1L;

	public TimeoutWSConnectReadException(String string) {
		super(string);
	}

}
