/*
 * Extends Role with child members, each a string-to-string map; the list is null until
 * setChildMembers is called, since the constructor leaves it unset.
 */
package org.un.dnp.ua.umc.dto;

import java.util.List;
import java.util.Map;

public class RoleWithChildMembers extends Role {

    private List<Map<String, String>> childMembers;

    public RoleWithChildMembers() {
    }

    public List<Map<String, String>> getChildMembers() {
        return childMembers;
    }

    public void setChildMembers(List<Map<String, String>> childMembers) {
        this.childMembers = childMembers;
    }
}
