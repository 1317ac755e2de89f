package org.un.dnp.ua.common.exception;

/**
 * A checked message-only exception, the parent of the ESB, config and transformation exceptions.
 */
public class ProcessingException extends Exception {

	private static final long serialVersionUID = 8205051750619177014L;
	
	public ProcessingException(String string) {
		super(string);
	}

}
