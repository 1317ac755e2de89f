package org.un.dnp.ua.common.exception;

/**
 * A checked exception that carries only a message and has no subtypes here.
 */
public class InternalException extends Exception {

	private static final long serialVersionUID = -6028438709270556905L;
	
	public InternalException(String string) {
		super(string);
	}

}
