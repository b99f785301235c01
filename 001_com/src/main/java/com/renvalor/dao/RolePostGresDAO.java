/*
 * Looks up a role's id by its name in the role table over a connection opened and closed per call,
 * logging any failure and rethrowing it as an IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RolePostGresDAO implements RoleDAO {
	private static final Logger s_logger = LogManager.getLogger(RolePostGresDAO.class);

	/**
	 * Only role_id is selected, so the Role built holds nothing but the id.
	 */
	private static String SELECT_BY_ROLE_SQL = "SELECT role_id FROM role WHERE role_name = ?";

	@Override
	public Role selectByRole(String roleName) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ROLE_SQL)) {
				statement.setString(1, roleName);
				ResultSet resultSet = statement.executeQuery();
				// Only the first matching row is read; no match gives null.
				return resultSet.next() ? new Role(resultSet.getInt("role_id")) : null;
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to select role " + roleName + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the role " + roleName);
		}
	}
}
