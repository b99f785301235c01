/*
 * Answers whether problems were detected, in three independent ways: by querying the m3_action
 * table for an org over a connection from H2DBCreatorCore, by whether a list of action history
 * file paths is non-empty, or by reading each listed file through StoreMan and looking for a line
 * that StringUtil.isValid accepts. The methods share no state and can be called in any order.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsServlet {
    private static final Logger s_logger = LogManager.getLogger(M3ActionsServlet.class);

    /**
     * LIMIT 1 stops at the first row, since only existence matters; IS NOT TRUE also counts rows
     * whose flag is NULL as active.
     */
    private static final String ACTIVE_ACTION_SQL =
            "SELECT 1 FROM m3_action WHERE org = ? AND is_discarded_action IS NOT TRUE LIMIT 1";

    /**
     * True when m3_action holds an action of the org that is not discarded.
     */
    public static boolean isProblemsDetected(String org) {
        // Each resource has its own try-with-resources, so the result set, statement and
        // connection close in reverse order even on return or exception.
        try (Connection cxn = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(ACTIVE_ACTION_SQL)) {
                statement.setString(1, org);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next();
                }
            }
        } catch (Exception e) {
            // Any failure, a connection error included, is logged and reported as false, so a
            // caller cannot tell a failed read from an org with no active action.
            s_logger.error("Failed to read m3_action of " + org + ": " + ExceptionUtil.getDetails(e));
            return false;
        }
    }

    /**
     * True when there are actions in the history.
     */
    public static boolean isProblemsDetected(List<String> m3ActionsHistoryFilepaths) {
        // Only the paths are counted, so a listed file with nothing in it still counts, unlike the
        // StoreMan overload.
        return !m3ActionsHistoryFilepaths.isEmpty();
    }

    /**
     * True when one of the stored action history files records an action (a line that is not
     * blank).
     */
    public static boolean isProblemsDetected(StoreMan storeMan, List<String> m3ActionsHistoryFilepaths) {
        for (String path : m3ActionsHistoryFilepaths) {
            List<String> lines = storeMan.readLines(path);
            // A null from readLines is passed over, and the loop stops at the first matching file.
            // Example: with paths [a, b], where a holds only blank lines and b holds one text
            // line, both are read and the result is true.
            if (lines != null && lines.stream().anyMatch(StringUtil::isValid)) {
                return true;
            }
        }
        return false;
    }
}
