/*
 * Declares read access to teams: all rows, or one looked up by id.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;

import java.util.List;

/**
 * The org table: the teams.
 */
public interface OrgDAO {

	List<Org> selectAll();

	/**
	 * The team with the id, or null when there is none.
	 */
	Org selectByOrgId(int orgId);
}
