/*
 * Returns a fresh PostgreSQL-backed RoleDAO on every call; nothing is cached.
 */
package com.renvalor.dao;

public class RoleDAOFactory {

	public static RoleDAO getRoleDAO() {
		return new RolePostGresDAO();
	}
}
