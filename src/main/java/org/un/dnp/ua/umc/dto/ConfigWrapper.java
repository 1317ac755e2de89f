package org.un.dnp.ua.umc.dto;

import java.util.HashMap;

/**
 * Content of the roles file: AAD group id of each role -> its partition data
 */
public class ConfigWrapper {

    private HashMap<String, Role> roles;

    public HashMap<String, Role> getRoles() {
        return roles;
    }

    public void setRoles(HashMap<String, Role> roles) {
        this.roles = roles;
    }

}
