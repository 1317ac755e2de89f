package org.un.dnp.ua.common.exception;

/**
 * A QueueMgmtException subtype with only a message, so a catch of the parent type also catches it.
 */
public class GlobalConnectionNotConnectedException extends QueueMgmtException {
	
	private static final long serialVersionUID = -2477404586842625018L;

	public GlobalConnectionNotConnectedException(String string) {
		super(string);
	}

}
