/*
 * Declares a public class with no fields or methods.
 */
package org.un.dnp.ua.umc.sanity.utils;

public class SCUtils {
	
}
