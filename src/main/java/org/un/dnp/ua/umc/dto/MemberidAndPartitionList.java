/*
 * Wraps a list of member-id/partition pairs; the constructor starts it as an empty ArrayList,
 * while the setter replaces it, null included.
 */
package org.un.dnp.ua.umc.dto;

import java.util.ArrayList;
import java.util.List;

public class MemberidAndPartitionList {


    private List<MemberidAndPartition> members;

    public MemberidAndPartitionList() {
        members = new ArrayList<>();
    }

    public List<MemberidAndPartition> getMembers() {
        return members;
    }

    public void setMembers(List<MemberidAndPartition> members) {
        this.members = members;
    }
}
