package org.un.dnp.ua.common.exception;

/**
 * A checked exception that carries only a message and has no subtypes here.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = -8343197652493212781L;
	
	public NotFoundException(String string) {
		super(string);
	}

}
