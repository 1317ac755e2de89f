package org.un.dnp.ua.common.exception;

/**
 * A checked exception that carries only a message; InvalidTokenAuthException and
 * TokenNotAvailableAuthException extend it.
 */
public class AuthException extends Exception {

	private static final long serialVersionUID = -8343197652493212781L;
	
	public AuthException(String string) {
		super(string);
	}

}
