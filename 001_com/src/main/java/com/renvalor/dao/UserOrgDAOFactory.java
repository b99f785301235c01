/*
 * Returns a fresh PostgreSQL-backed UserOrgDAO on every call; nothing is cached.
 */
package com.renvalor.dao;

public class UserOrgDAOFactory {

	public static UserOrgDAO getUserOrgDAO() {
		return new UserOrgPostGresDAO();
	}
}
