package org.un.dnp.ua.common.exception;

/**
 * A QueueMgmtException subtype with only a message, so catching the parent also catches it.
 */
public class InsertProducerMsgIntoQueueException extends QueueMgmtException {

	private static final long serialVersionUID = -2414886222726492336L;
	
	public InsertProducerMsgIntoQueueException(String string) {
		super(string);
	}

}
