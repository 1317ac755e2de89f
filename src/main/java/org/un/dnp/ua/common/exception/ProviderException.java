package org.un.dnp.ua.common.exception;

/**
 * A checked message-only exception and the parent of TimeoutWSConnectReadException.
 */
public class ProviderException extends Exception {

	private static final long serialVersionUID = -3648948608180528479L;
	
	public ProviderException(String string) {
		super(string);
	}

}
