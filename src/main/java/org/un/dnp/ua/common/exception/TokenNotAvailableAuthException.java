package org.un.dnp.ua.common.exception;

/**
 * An AuthException subtype with only a message, so a catch of AuthException also catches it.
 */
public class TokenNotAvailableAuthException extends AuthException {

	private static final long serialVersionUID = 2726082373633061607L;

	public TokenNotAvailableAuthException(String string) {
		super(string);
	}

}
