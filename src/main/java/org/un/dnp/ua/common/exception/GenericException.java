/*
 * A checked exception that carries only the message given to its constructor.
 */
package org.un.dnp.ua.common.exception;

public class GenericException extends Exception {

	private static final long serialVersionUID = 4127309416553828711L;
	
	public GenericException(String string) {
		super(string);
	}

}
