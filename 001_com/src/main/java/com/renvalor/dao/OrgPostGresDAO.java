/*
 * Reads teams from the org table over JDBC, taking a new connection from PostgresDBCreator per
 * call and turning each row into an Org through mapAll. Both queries log any failure with its
 * details and rethrow it as an IllegalStateException, so callers never see a SQLException.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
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

public class OrgPostGresDAO implements OrgDAO {
	private static final Logger s_logger = LogManager.getLogger(OrgPostGresDAO.class);

	private static String SELECT_ALL_ORG_SQL = "SELECT * FROM org";
	private static String SELECT_ORG_BY_ID_SQL = "SELECT * FROM org WHERE org_id = ?";

	@Override
	public List<Org> selectAll() {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_SQL)) {
				// The rows are mapped before the statement and connection close, since a ResultSet
				// cannot be read after that.
				return mapAll(statement.executeQuery());
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to select all orgs, because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the orgs.");
		}
	}

	@Override
	public Org selectByOrgId(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ID_SQL)) {
				statement.setInt(1, orgId);
				List<Org> orgs = mapAll(statement.executeQuery());
				// When no row has the id the result is null; when several do, the first row
				// returned wins.
				return orgs.isEmpty() ? null : orgs.get(0);
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to select org " + orgId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the org " + orgId);
		}
	}

	/**
	 * Reads org_id, org_name and is_idp_group from each row; a query with no rows gives an empty
	 * list, never null.
	 */
	private static List<Org> mapAll(ResultSet resultSet) throws SQLException {
		List<Org> orgs = new ArrayList<>();
		while (resultSet.next()) {
			orgs.add(new Org(resultSet.getInt("org_id"), resultSet.getString("org_name"), resultSet.getBoolean("is_idp_group")));
		}
		return orgs;
	}
}
