/*
 * Stores and reads per-organisation pattern rows, each carrying an API key, in one PostgreSQL
 * table. Every method gets a fresh connection from the PostgresDBCreator singleton and runs one
 * prepared statement built from the shared column-name constants. Try-with-resources closes both
 * the connection and the statement. Any failure is logged with ExceptionUtil details and rethrown
 * as IllegalStateException, so callers only ever handle that one unchecked type. Both select
 * methods hand their result sets to mapAll to build entity objects.
 */
package io.cyrizo.mypatterndao;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppLogMyPatternPostGresDAO implements YCAppLogMyPatternDAO {
	private static final Logger s_logger = LogManager.getLogger(YCAppLogMyPatternPostGresDAO.class);


	/**
	 * These names are public and non-final. The SQL strings below are concatenated from them once,
	 * during class initialisation, so reassigning a name later changes what mapAll reads and what
	 * gets logged but not the SQL already built.
	 */
	public static String ORG_ID = "org_id";
	public static String PATTERN = "pattern";
	public static String PATTERN_TABLE = "yc_applog_my_pattern";
	public static String API_KEY = "api_key";

	 private static String INSERT_MY_PATTERN_DATA_SQL =
			 "INSERT INTO " + PATTERN_TABLE
			 + " ("
			 + ORG_ID +  ", "
			 + PATTERN + ", "
			 + API_KEY + ", "
			 + "last_updated)"
			 + " VALUES (?, ?, ?, now())";


	@Override
	public int insert(int orgid, String pattern, String key) {
		// Only negative ids are rejected and zero passes. An orgid of -1 throws here, before any
		// connection is opened.
		if(orgid < 0){
			throw new IllegalStateException("Org Id can not be less than 0");
		}
		final int status;
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(INSERT_MY_PATTERN_DATA_SQL)) {
				statement.setInt(1, orgid);
				statement.setString(2, pattern);
				statement.setString(3, key);
				// Returns the affected row count, 1 for this single-row insert. The database fills
				// last_updated through now().
				status = statement.executeUpdate();
			}
		}catch (Exception e){
			//Catch *all* exceptions
			 s_logger.error("Failed to insert " + PATTERN_TABLE + " data. : " + orgid
					 + ", because of: " + ExceptionUtil.getDetails(e));
			// The caught exception is not attached as a cause, so its details survive only in the
			// log entry above.
			throw new IllegalStateException("Sorry, couldn't insert the " + PATTERN_TABLE + " data");
		}
		return status;
	}

	 private static String UPDATE_APP_PATTERN_SQL =
			 "UPDATE " + PATTERN_TABLE
			 + " SET "
			 + PATTERN + " = ?"
			 + " WHERE "
			 + ORG_ID  + " = ? AND "
			 + PATTERN + " = ?";

	@Override
	public int update(int orgid, String updatedPattern, String pattern) {
		final int status;
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(UPDATE_APP_PATTERN_SQL)) {
				// The binds follow the SQL order: the new pattern goes into SET, then the org id
				// and the old pattern select the rows. last_updated is left unchanged, and the
				// result is 0 when no row matches.
				statement.setString(1, updatedPattern);
				statement.setInt(2, orgid);
				statement.setString(3, pattern);
				status = statement.executeUpdate();
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to Updated " + PATTERN_TABLE + " data. : " + orgid
					+ ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the " + PATTERN_TABLE + " data");
		}
		return status;
	}

	 public static String DELETE_APP_PATTERN =
			 "delete from " + PATTERN_TABLE
			 + " where "
			 + ORG_ID + " = ? and "
			 + PATTERN + " = ?";
	@Override
	public int delete(int orgid, String pattern) {
		final int status;
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_APP_PATTERN)) {
				statement.setInt(1, orgid);
				statement.setString(2, pattern);
				// Returns the number of rows removed, which is 0 when no row has this org id and
				// pattern.
				status = statement.executeUpdate();
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to delete " + PATTERN_TABLE + " data. : " + orgid
					+ ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the " + PATTERN_TABLE + " data");
		}
		return status;
	}

	 private static String DELETE_APPLOG_MYPATTERN_DATA_SQL = "delete from " + PATTERN_TABLE + "";
	@Override
	public void delete() {
		// DB delete check
		DBDeleteUtil.canDelete();

		try (Connection ctx = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = ctx.prepareStatement(DELETE_APPLOG_MYPATTERN_DATA_SQL)) {
				s_logger.info("Delete method is calling in postgresdao");
				// The statement has no WHERE clause, so it removes the rows of every organisation.
				statement.execute();
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to delete applogmypattern data - "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the applogmypattern data");
		}
	}

	 private static String SELECT_ALL_MY_PATTERN_SQL =
			 "SELECT * from " + PATTERN_TABLE
			 + " WHERE "
			 + ORG_ID + " = ?";

	@Override
	public List<YCAppLogMyPattern> selectAll(int orgId) {
		final List<YCAppLogMyPattern> list;
		try (Connection ctx = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_MY_PATTERN_SQL)) {
				statement.setInt(1, orgId);
				// The result set is not closed separately; JDBC closes it when the enclosing
				// statement is closed, which happens only after mapAll has read it.
				ResultSet resultSet = statement.executeQuery();
				list = mapAll(resultSet);
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to select all "+ PATTERN + " records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all my pattern app log data.");
		}
		return list;
	}

	/**
	 * Columns are read by name, so the column order from SELECT * does not matter. last_updated is
	 * not mapped. An empty result yields an empty list, never null.
	 */
	public static List<YCAppLogMyPattern> mapAll(ResultSet resultSet) throws SQLException {
		List<YCAppLogMyPattern> appLogList = new ArrayList<>();
		while (resultSet.next()) {
			YCAppLogMyPattern applog = new YCAppLogMyPattern();
			applog.setOrgid(resultSet.getInt(ORG_ID));
			applog.setPattern(resultSet.getString(PATTERN));
			applog.setApiKey(resultSet.getString(API_KEY));
			appLogList.add(applog);
		}
		return appLogList;
	}
	private static String DELETE_MY_PATTERNS = "delete from " + PATTERN_TABLE + " WHERE " + ORG_ID + " = ?";
	@Override
	public void deleteByOrgId(int orgId) {
		try (Connection ctx = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = ctx.prepareStatement(DELETE_MY_PATTERNS)) {
				statement.setInt(1, orgId);
				// Uses execute, so no count is reported, and an org id with no rows finishes
				// without error.
				statement.execute();
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to deleteByOrgId  "+ PATTERN_TABLE + " " + orgId + " records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete all " + orgId + " records " + PATTERN_TABLE + " data.");
		}
	}

	 private static String SELECT_ALL_MY_PATTERN_API_KEY_SQL =
			 "SELECT * from " + PATTERN_TABLE
			 + " WHERE "
			 + API_KEY + " = ?";

	@Override
	public List<YCAppLogMyPattern> selectAllAPIKey(String apikey) {
		final List<YCAppLogMyPattern> list;
		try (Connection ctx = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_MY_PATTERN_API_KEY_SQL)) {
				statement.setString(1, apikey);
				ResultSet resultSet = statement.executeQuery();
				list = mapAll(resultSet);
			}
		}catch (Exception e){
			//Catch *all* exceptions
			s_logger.error("Failed to select all "+ PATTERN + " records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all my pattern app log data.");
		}
		return list;
	}
}
