/*
 * Returns a fresh PostgreSQL-backed OrgDAO on every call; nothing is cached.
 */
package com.renvalor.dao;

public class OrgDAOFactory {

	public static OrgDAO getOrgDAO() {
		return new OrgPostGresDAO();
	}
}
