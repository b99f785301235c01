/*
 * Defines the role names that RoleDAO.selectByRole looks up.
 */
package com.renvalor.framework.entity;

/**
 * The roles a user can hold in a team; PostgresDBCreator.insertRoles stores one role row for each.
 */
public enum RoleEnum {
    SUPER_ADMIN,
    ADMIN,
    USER
}
