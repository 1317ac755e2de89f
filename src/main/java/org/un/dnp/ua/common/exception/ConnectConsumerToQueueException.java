package org.un.dnp.ua.common.exception;

/**
 * A QueueMgmtException subtype with only a message, so catching the parent also catches it.
 */
public class ConnectConsumerToQueueException extends QueueMgmtException {
	
	private static final long serialVersionUID = 9039224938318122150L;

	public ConnectConsumerToQueueException(String string) {
		super(string);
	}

}
