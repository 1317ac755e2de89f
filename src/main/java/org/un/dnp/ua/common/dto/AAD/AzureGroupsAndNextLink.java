/*
 * Pairs a list of group strings with one next-link string, as plain public fields.
 */
package org.un.dnp.ua.common.dto.AAD;

import java.util.List;

public class AzureGroupsAndNextLink {
	public List<String> groups;
	public String nextLink;
}
