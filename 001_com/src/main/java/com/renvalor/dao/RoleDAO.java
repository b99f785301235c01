package com.renvalor.dao;

import com.renvalor.entity.Role;

/**
 * The role table.
 */
public interface RoleDAO {

	/**
	 * The role named roleName (a RoleEnum name), or null when there is none.
	 */
	Role selectByRole(String roleName);
}
