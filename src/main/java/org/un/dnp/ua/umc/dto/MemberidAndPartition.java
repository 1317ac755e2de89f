/*
 * Mutable holder pairing a member id with a partition string; both fields start null, and the
 * no-argument constructor leaves them so.
 */
package org.un.dnp.ua.umc.dto;

public class MemberidAndPartition {

    private String memberId;

    private String partition;

    public MemberidAndPartition() {
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }
}
