package org.un.dnp.ua.common.exception;

/**
 * An AuthException subtype with only a message, caught by any handler of the parent.
 */
public class InvalidTokenAuthException extends AuthException {

	private static final long serialVersionUID = 1366919123875547836L;

	public InvalidTokenAuthException(String string) {
		super(string);
	}

}
