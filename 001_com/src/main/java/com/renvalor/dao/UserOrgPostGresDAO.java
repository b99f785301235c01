/*
 * Implements the membership queries over JDBC. Every public method hands its SQL and arguments to
 * select or execute. Those open a connection per call, bind the arguments in order through
 * prepare, and wrap any failure in an IllegalStateException after logging it. Reads share one
 * join, so each UserOrg carries the member's email.
 */
package com.renvalor.dao;

import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserOrgPostGresDAO implements UserOrgDAO {
	private static final Logger s_logger = LogManager.getLogger(UserOrgPostGresDAO.class);

	/**
	 * This is an inner join, so a user_org row whose user_id has no user_ee row is left out of the
	 * results.
	 */
	private static String SELECT_JOINED_BY_ORG_ID_SQL =
			"SELECT uo.user_id, uo.org_id, u.email FROM user_org uo JOIN user_ee u ON u.user_id = uo.user_id"
			+ " WHERE uo.org_id = ?";
	/**
	 * Appends to the WHERE clause, so its placeholders are org_id first, then user_id.
	 */
	private static String SELECT_BY_USER_ID_ORG_ID_SQL = SELECT_JOINED_BY_ORG_ID_SQL + " AND uo.user_id = ?";
	private static String UPDATE_ADMIN_SQL = "UPDATE user_org SET role_id = ?, is_admin = ? WHERE user_id = ? AND org_id = ?";
	private static String UPDATE_INVITATION_STATUS_SQL = "UPDATE user_org SET invitation_status = ? WHERE user_id = ? AND org_id = ?";
	private static String INSERT_USER_ORG_SQL =
			"INSERT INTO user_org (user_id, org_id, is_admin, invitation_status, role_id) VALUES (?, ?, ?, ?, ?)";

	@Override
	public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
		return select(SELECT_JOINED_BY_ORG_ID_SQL, orgId);
	}

	@Override
	public UserOrg selectByUserIdOrgId(int userId, int orgId) {
		// orgId goes before userId to match that placeholder order; swapping them would look up
		// the wrong pair without any error.
		List<UserOrg> userOrgs = select(SELECT_BY_USER_ID_ORG_ID_SQL, orgId, userId);
		return userOrgs.isEmpty() ? null : userOrgs.get(0);
	}

	@Override
	public void updateAdminByUserId(int roleId, boolean admin, int userId, int orgId) {
		execute(UPDATE_ADMIN_SQL, roleId, admin, userId, orgId);
	}

	@Override
	public void updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
		execute(UPDATE_INVITATION_STATUS_SQL, invitationStatus, userId, orgId);
	}

	@Override
	public void insert(int userId, int orgId, boolean admin, String invitationStatus, int roleId) {
		execute(INSERT_USER_ORG_SQL, userId, orgId, admin, invitationStatus, roleId);
	}

	/**
	 * Only user_id, org_id and email are read from the rows; no row gives an empty list.
	 */
	private static List<UserOrg> select(String sql, Object... values) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = prepare(cxn, sql, values)) {
				ResultSet resultSet = statement.executeQuery();
				List<UserOrg> userOrgs = new ArrayList<>();
				while (resultSet.next()) {
					userOrgs.add(new UserOrg(resultSet.getInt("user_id"), resultSet.getInt("org_id"), resultSet.getString("email")));
				}
				return userOrgs;
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to select user_org data, because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the user_org data.");
		}
	}

	private static void execute(String sql, Object... values) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = prepare(cxn, sql, values)) {
				// The row count is ignored, so an UPDATE that matches no membership completes
				// without error.
				statement.executeUpdate();
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to write user_org data, because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't write the user_org data.");
		}
	}

	/**
	 * JDBC numbers placeholders from 1, hence i + 1. The values must come in the order of the
	 * SQL's question marks, e.g. UPDATE_ADMIN_SQL takes roleId, admin, userId, orgId.
	 */
	private static PreparedStatement prepare(Connection cxn, String sql, Object... values) throws SQLException {
		PreparedStatement statement = cxn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}
}
