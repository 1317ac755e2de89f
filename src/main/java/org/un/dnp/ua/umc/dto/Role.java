/*
 * Mutable holder for four string properties of a role, partition, parent, emailfrom and
 * profilemanager, each exposed through a plain getter and setter.
 */
package org.un.dnp.ua.umc.dto;

public class Role {

    /**
     * All four fields stay null until their setters are called, since the class declares no
     * constructor and no defaults.
     */
    private String partition;

    private String parent;

    private String emailfrom;

    private String profilemanager;

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getEmailfrom() {
        return emailfrom;
    }

    public void setEmailfrom(String emailfrom) {
        this.emailfrom = emailfrom;
    }

    public String getProfilemanager() {
        return profilemanager;
    }

    public void setProfilemanager(String profilemanager) {
        this.profilemanager = profilemanager;
    }

}
