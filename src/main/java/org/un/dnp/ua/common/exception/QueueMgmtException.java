package org.un.dnp.ua.common.exception;

/**
 * A checked message-only exception and the parent of the four queue exceptions.
 */
public class QueueMgmtException extends Exception {
	
	private static final long serialVersionUID = -600655252817287727L;

	public QueueMgmtException(String string) {
		super(string);
	}

}
