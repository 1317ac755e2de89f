package org.un.dnp.ua.common.exception;

/**
 * A QueueMgmtException subtype with only a message, caught by any handler of the parent.
 */
public class GetQueueContentException extends QueueMgmtException {

	private static final long serialVersionUID = 6499639499363819612L;
	
	public GetQueueContentException(String string) {
		super(string);
	}

}
