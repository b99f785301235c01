/*
 * Immutable wrapper around a role row's id.
 */
package com.renvalor.entity;

/**
 * A row of the role table.
 */
public class Role {

    private final int roleId;

    public Role(int roleId) {
        this.roleId = roleId;
    }

    public int getRoleId() {
        return roleId;
    }
}
