/*
 * Reads the log error rules stored for an API key from the Postgres table yc_log_error_settings.
 * selectAllByApiKey takes a connection from PostgresDBCreator, queries by api_key and copies each
 * row's columns onto a YcLogErrorSettings; the columns are found by the names held in the static
 * fields. Any failure is logged and returned as null.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.entity.YcLogErrorSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The yc_log_error_settings table; its DDL is yc_log_error_settings.sql in the main resources.
 */
public class YcLogErrorSettingsDAO {
	private static final Logger s_logger = LogManager.getLogger(YcLogErrorSettingsDAO.class);

	public static String LOG_ERROR_SETTINGS_TABLE = "yc_log_error_settings";
	public static String API_KEY = "api_key";
	public static String APP_NAME = "app_name";
	public static String MATCH_PATTERN = "match_pattern";
	public static String MATCH_CRITERIA = "match_criteria";
	public static String COUNT = "count";
	public static String TIME_WINDOW = "time_window";

	/**
	 * Built from the column-name fields when the class loads, so changing those fields later
	 * leaves this query as it was.
	 */
	private static String SELECT_ALL_BY_API_KEY_SQL =
			"SELECT * from " + LOG_ERROR_SETTINGS_TABLE
			+ " WHERE "
			+ API_KEY + " = ?";

	/**
	 * The rows stored for the API key; null when they cannot be read.
	 */
	public static List<YcLogErrorSettings> selectAllByApiKey(String apiKey) {
		// try-with-resources closes the connection and the statement on success and on failure.
		try (Connection ctx = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_BY_API_KEY_SQL)) {
				statement.setString(1, apiKey);
				ResultSet resultSet = statement.executeQuery();
				List<YcLogErrorSettings> list = new ArrayList<>();
				while (resultSet.next()) {
					YcLogErrorSettings settings = new YcLogErrorSettings();
					settings.setAppName(resultSet.getString(APP_NAME));
					settings.setMatchPattern(resultSet.getString(MATCH_PATTERN));
					settings.setMatchCriteria(resultSet.getString(MATCH_CRITERIA));
					// getInt gives 0 for a SQL NULL count.
					settings.setCount(resultSet.getInt(COUNT));
					settings.setTimeWindow(resultSet.getString(TIME_WINDOW));
					list.add(settings);
				}
				// An API key with no rows gives an empty list rather than null, so null means only
				// that the read failed.
				return list;
			}
		} catch (Exception e) {
			//Catch *all* exceptions
			s_logger.error("Failed to select " + LOG_ERROR_SETTINGS_TABLE + " records " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
