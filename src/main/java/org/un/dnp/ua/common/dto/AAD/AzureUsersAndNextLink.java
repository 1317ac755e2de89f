/*
 * Pairs a list of user strings with one next-link string, as plain public fields.
 */
package org.un.dnp.ua.common.dto.AAD;

import java.util.List;

public class AzureUsersAndNextLink {
	public List<String> users;
	public String nextLink;
}
